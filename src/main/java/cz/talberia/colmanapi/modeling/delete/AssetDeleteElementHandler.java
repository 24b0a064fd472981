/*
 * Delete handler for collateral assets that fixes E to CollateralAsset, with an extra path for an
 * asset whose collateral would be left orphaned.
 */
package cz.talberia.colmanapi.modeling.delete;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code AssetDeleteElementHandlerBean}.
 */
@Local
public interface AssetDeleteElementHandler extends AbstractDeleteElementHandler<CollateralAsset> {

    /**
     * Separate entry for the orphan-collateral case.
     */
    AllocationGraph deleteAssetForOrphanCollateral(CollateralAsset asset, ModelingEntity model, MethodExecutionContext ctx);

    AllocationGraph deleteElement(CollateralAsset asset, ModelingEntity model, MethodExecutionContext ctx);
}
