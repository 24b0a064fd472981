/*
 * Records a partner as co-owner under one insurance. It is stored as a partner-role row with
 * discriminator CO_OWNER and a lazy foreign key to that insurance.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.insurance.Insurance;
import javax.persistence.*;

@Entity
@DiscriminatorValue("CO_OWNER")
public class CoOwner extends PartnerRole {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CO_OWNER_INSURANCE_ID")
    private Insurance insurance;

    public Insurance getInsurance() {
        return insurance;
    }

    public void setInsurance(Insurance insurance) {
        this.insurance = insurance;
    }
}
