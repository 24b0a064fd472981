/*
 * Persists a link row tied to one RealEstateAssetItem, with no columns of its own beyond what
 * CSDynamicBaseEntity holds. It owns the link that the item's reProtectionsReai set mirrors.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
public class RealEstateProtectionREAI extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATE_ASSET_ITEM_ID")
    private RealEstateAssetItem realEstateAssetItem;

    public RealEstateAssetItem getRealEstateAssetItem() {
        return realEstateAssetItem;
    }

    public void setRealEstateAssetItem(RealEstateAssetItem realEstateAssetItem) {
        this.realEstateAssetItem = realEstateAssetItem;
    }
}
