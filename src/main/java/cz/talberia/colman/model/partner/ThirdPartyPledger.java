package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import javax.persistence.*;

@Entity
@DiscriminatorValue("THIRD_PARTY_PLEDGER")
public class ThirdPartyPledger extends PartnerRole {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "THIRD_PARTY_PLEDGER_THIRD_PARTY_PLEDGE_ID")
    private ThirdPartyPledge thirdPartyPledge;

    public ThirdPartyPledge getThirdPartyPledge() {
        return thirdPartyPledge;
    }

    public void setThirdPartyPledge(ThirdPartyPledge thirdPartyPledge) {
        this.thirdPartyPledge = thirdPartyPledge;
    }
}
