/*
 * Local EJB contract with two void calculations, one for a RealEstate and one for a
 * RealEstateAssetItem; neither returns a value.
 */
package cz.talberia.colmanapi.description;

import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;

import javax.ejb.Local;

/**
 * Business interface of {@code RealEstateDescriptionManagerBean}.
 */
@Local
public interface RealEstateDescriptionManager {

    void calculateDescription(RealEstate realEstate);

    void calculateREAIDescription(RealEstateAssetItem realEstateAssetItem);
}
