/*
 * Declares one local operation that records history for a collateral asset history item, given its
 * transition, a description text and the execution context.
 */
package cz.talberia.colmanapi.history;

import cz.talberia.colman.model.CollateralAssetHistoryItem;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code CollaterealAssetHistoryManagerBean}.
 */
@Local
public interface CollateralAssetHistoryManager {

    void createCollateralAssetHistory(CollateralAssetHistoryItem item, CollateralAssetHistoryItem.TransitionsForHistory transition, String description, MethodExecutionContext ctx);
}
