/*
 * Partner role whose rows carry the discriminator value ACCOUNT_OWNER. It links the role to one
 * deposit asset through the prefixed column ACCOUNT_OWNER_DEPOSIT_ID, which is loaded lazily.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import javax.persistence.*;

@Entity
@DiscriminatorValue("ACCOUNT_OWNER")
public class AccountOwner extends PartnerRole {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ACCOUNT_OWNER_DEPOSIT_ID")
    private DepositAsset deposit;

    public DepositAsset getDeposit() {
        return deposit;
    }

    public void setDeposit(DepositAsset deposit) {
        this.deposit = deposit;
    }
}
