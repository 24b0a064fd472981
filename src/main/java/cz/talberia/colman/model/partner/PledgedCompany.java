/*
 * A partner role under the PLEDGED_COMPANY discriminator that ties the partner to one
 * OtherAssetItem through a lazy foreign key. PartnerRole.isSameRole compares two such roles by
 * this asset link's id.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.collateralsandassets.other.OtherAssetItem;
import javax.persistence.*;

@Entity
@DiscriminatorValue("PLEDGED_COMPANY")
public class PledgedCompany extends PartnerRole {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PLEDGED_COMPANY_OTHER_ASSET_ITEM_ID")
    private OtherAssetItem otherAssetItem;

    public OtherAssetItem getOtherAssetItem() {
        return otherAssetItem;
    }

    public void setOtherAssetItem(OtherAssetItem otherAssetItem) {
        this.otherAssetItem = otherAssetItem;
    }
}
