/*
 * Partner role tying a partner to an OtherAsset, chosen by discriminator value OTHER_ASSET_OWNER,
 * that also records the partner's share of the asset.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.collateralsandassets.other.OtherAsset;
import javax.persistence.*;

@Entity
@DiscriminatorValue("OTHER_ASSET_OWNER")
public class OtherAssetOwner extends PartnerRole {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "OTHER_ASSET_OWNER_OTHER_ASSET_ID")
    private OtherAsset otherAsset;

    /**
     * The share is kept as free text, not a number, so no arithmetic or range check is done on it
     * here, such as summing the shares to a whole.
     */
    @Column(name = "OTHER_ASSET_OWNER_OWNER_SHARE", length = 4000)
    private String ownerShare;

    public OtherAsset getOtherAsset() {
        return otherAsset;
    }

    public void setOtherAsset(OtherAsset otherAsset) {
        this.otherAsset = otherAsset;
    }

    public String getOwnerShare() {
        return ownerShare;
    }

    public void setOwnerShare(String ownerShare) {
        this.ownerShare = ownerShare;
    }
}
