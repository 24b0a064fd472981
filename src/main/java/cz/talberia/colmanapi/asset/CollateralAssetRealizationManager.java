/*
 * Local EJB contract for computing a collateral asset's realized status. One form is keyed by the
 * asset's id and the other takes an asset entity the caller already holds, each with the caller's
 * execution context.
 */
package cz.talberia.colmanapi.asset;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code CollateralAssetRealizationManagerBean}.
 */
@Local
public interface CollateralAssetRealizationManager {

    void calculateCollateralRealizedStatusWithSave(Long assetId, MethodExecutionContext executionContext);

    void calculateCollateralRealizedStatus(CollateralAsset asset, MethodExecutionContext executionContext);
}
