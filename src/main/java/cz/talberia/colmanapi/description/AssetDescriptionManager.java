/*
 * Local EJB contract that builds a text description of a collateral asset in a given language,
 * formats a set of property certificates as a string, and fetches an asset for that work.
 */
package cz.talberia.colmanapi.description;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;

import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code AssetDescriptionManagerBean}.
 */
@Local
public interface AssetDescriptionManager {

    String calculateDescription(CollateralAsset asset, String language, boolean onlyActives);

    String calculateDescription(CollateralAsset asset, String language);

    String getPropertyCertificates(Set<PropertyCertificate> propertyCertificates);

    CollateralAsset fetchAsset(CollateralAsset asset);
}
