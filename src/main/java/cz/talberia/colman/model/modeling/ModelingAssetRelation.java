/*
 * ModelingElementRelation subtype that ties a modeling to one collateral asset through ASSET_ID.
 * It exposes a setter only.
 */
package cz.talberia.colman.model.modeling;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import javax.persistence.*;

/** An asset shown in a modeling. */
@Entity
public class ModelingAssetRelation extends ModelingElementRelation {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ASSET_ID")
    private CollateralAsset collateralAsset;

    public void setCollateralAsset(CollateralAsset collateralAsset) {
        this.collateralAsset = collateralAsset;
    }
}
