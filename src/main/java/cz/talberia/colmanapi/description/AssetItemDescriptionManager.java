/*
 * Local EJB contract that computes descriptions of collateral asset items, with one overload per
 * item kind. It also has fetch helpers and a real estate description that is returned as a string.
 */
package cz.talberia.colmanapi.description;

import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colman.model.collateralsandassets.other.OtherAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;

import javax.ejb.Local;

/**
 * Business interface of {@code AssetItemDescriptionManagerBean}.
 */
@Local
public interface AssetItemDescriptionManager {

    void calculateDescription(RealEstateAssetItem assetItem);

    /**
     * Unlike the plain form, this takes a prefix and computes a temporary description.
     */
    void calculateTempDescription(RealEstateAssetItem assetItem, String prefix);

    void calculateDescription(MovableAssetItem assetItem);

    void calculateDescription(OtherAssetItem assetItem);

    void calculateDescription(SecurityAssetItem assetItem);

    CollateralAssetItem fetchCollateralAssetItem(CollateralAssetItem collateralAssetItem);

    RealEstate fetchRealEstate(RealEstateAssetItem assetItem);

    /**
     * Returns the text, while the calculateDescription forms return nothing.
     */
    String calculateRealEstateDescription(RealEstateAssetItem assetItem);
}
