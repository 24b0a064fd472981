package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;

@Entity
public class RealEstateProtectionREAI extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    private RealEstateAssetItem realEstateAssetItem;

    public RealEstateAssetItem getRealEstateAssetItem() {
        return realEstateAssetItem;
    }

    public void setRealEstateAssetItem(RealEstateAssetItem realEstateAssetItem) {
        this.realEstateAssetItem = realEstateAssetItem;
    }
}
