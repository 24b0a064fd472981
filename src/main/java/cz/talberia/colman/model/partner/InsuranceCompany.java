/*
 * Partner role of an insurer on an insurance, loaded for discriminator value INSURANCE_COMPANY.
 * Besides the lazily read Insurance link, it keeps the insurer as free text. The text and the
 * partner behind the role are two separate values, and nothing in this class keeps them in step.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.insurance.Insurance;
import javax.persistence.*;

@Entity
@DiscriminatorValue("INSURANCE_COMPANY")
public class InsuranceCompany extends PartnerRole {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "INSURANCE_COMPANY_INSURANCE_ID")
    private Insurance insurance;

    @Column(name = "INSURANCE_COMPANY_INSURANCE_COMPANY", length = 4000)
    private String insuranceCompany;

    public Insurance getInsurance() {
        return insurance;
    }

    public void setInsurance(Insurance insurance) {
        this.insurance = insurance;
    }

    public String getInsuranceCompany() {
        return insuranceCompany;
    }

    public void setInsuranceCompany(String insuranceCompany) {
        this.insuranceCompany = insuranceCompany;
    }
}
