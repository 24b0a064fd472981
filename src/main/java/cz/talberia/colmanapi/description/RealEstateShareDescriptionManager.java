/*
 * Local EJB contract with one void operation that calculates a description for a given
 * RealEstateShare.
 */
package cz.talberia.colmanapi.description;

import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;

import javax.ejb.Local;

/**
 * Business interface of {@code RealEstateShareDescriptionManagerBean}.
 */
@Local
public interface RealEstateShareDescriptionManager {

    void calculateDescription(RealEstateShare realEstateShare);
}
