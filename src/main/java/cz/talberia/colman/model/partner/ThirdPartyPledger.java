/*
 * Maps a partner role under the THIRD_PARTY_PLEDGER discriminator linking the partner to a
 * third-party pledge. OnDelete makes the generated foreign key ON DELETE CASCADE, so the database
 * itself removes pledger rows; pledger objects already loaded in a session are not told and stay
 * stale there.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import javax.persistence.*;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
@DiscriminatorValue("THIRD_PARTY_PLEDGER")
public class ThirdPartyPledger extends PartnerRole {

    private static final long serialVersionUID = 1L;

    // The pledger goes with its deleted pledge (ThirdPartyPledgeBusinessMethods delete).
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "THIRD_PARTY_PLEDGER_THIRD_PARTY_PLEDGE_ID")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private ThirdPartyPledge thirdPartyPledge;

    public ThirdPartyPledge getThirdPartyPledge() {
        return thirdPartyPledge;
    }

    public void setThirdPartyPledge(ThirdPartyPledge thirdPartyPledge) {
        this.thirdPartyPledge = thirdPartyPledge;
    }
}
