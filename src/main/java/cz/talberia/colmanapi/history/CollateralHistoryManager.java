/*
 * Declares one local operation that records history for a Collateral, using the same transition
 * type as collateral asset history, plus a description and the execution context.
 */
package cz.talberia.colmanapi.history;

import cz.talberia.colman.model.CollateralAssetHistoryItem;
import cz.talberia.colman.model.collateralsandassets.Collateral;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code CollateralHistoryManagerBean}.
 */
@Local
public interface CollateralHistoryManager {

    void createCollateralHistory(Collateral item, CollateralAssetHistoryItem.TransitionsForHistory transition, String description, MethodExecutionContext ctx);
}
