/*
 * Declares one local operation that records history for an Insurance, with a
 * CollateralAssetHistoryItem transition, a description and the execution context.
 */
package cz.talberia.colmanapi.history;

import cz.talberia.colman.model.CollateralAssetHistoryItem;
import cz.talberia.colman.model.insurance.Insurance;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code InsuranceHistoryManagerBean}.
 */
@Local
public interface InsuranceHistoryManager {

    void createInsuranceHistory(Insurance item, CollateralAssetHistoryItem.TransitionsForHistory transition, String description, MethodExecutionContext ctx);
}
