/*
 * Delete handler for collaterals that fixes E to Collateral and returns the AllocationGraph that
 * results from the removal.
 */
package cz.talberia.colmanapi.modeling.delete;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code CollateralDeleteElementHandlerBean}.
 */
@Local
public interface CollateralDeleteElementHandler extends AbstractDeleteElementHandler<Collateral> {

    AllocationGraph deleteElement(Collateral collateral, ModelingEntity modelingEntity, MethodExecutionContext ctx);
}
