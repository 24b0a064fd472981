/*
 * A partner role under the POLICY_HOLDER discriminator that links the partner to one Insurance
 * through a lazy foreign key. PartnerRole.isSameRole compares two policy holders by that
 * insurance's id.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.insurance.Insurance;
import javax.persistence.*;

@Entity
@DiscriminatorValue("POLICY_HOLDER")
public class PolicyHolder extends PartnerRole {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "POLICY_HOLDER_INSURANCE_ID")
    private Insurance insurance;

    public Insurance getInsurance() {
        return insurance;
    }

    public void setInsurance(Insurance insurance) {
        this.insurance = insurance;
    }
}
