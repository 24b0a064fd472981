/*
 * Partner role of the insurer of a life insurance asset, chosen by discriminator value
 * LIFE_INS_INSURANCE_COMPANY. The asset is read lazily through the role's own
 * LIFE_INS_INSURANCE_COMPANY_LIFE_INSURANCE_ID foreign key.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.collateralsandassets.lifeinsurance.LifeInsuranceAsset;
import javax.persistence.*;

@Entity
@DiscriminatorValue("LIFE_INS_INSURANCE_COMPANY")
public class LifeInsInsuranceCompany extends PartnerRole {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "LIFE_INS_INSURANCE_COMPANY_LIFE_INSURANCE_ID")
    private LifeInsuranceAsset lifeInsurance;

    public LifeInsuranceAsset getLifeInsurance() {
        return lifeInsurance;
    }

    public void setLifeInsurance(LifeInsuranceAsset lifeInsurance) {
        this.lifeInsurance = lifeInsurance;
    }
}
