package cz.talberia.colmanejb.allocation.algorithm;

import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;

/**
 * Allocation algorithms interface.
 * 
 */
public interface Algorithm {

	/**
	 * Run method for native allocation algorithm
	 */
	void run(boolean byFineNuance);

	/**
	 * Return all loan allocation results.
	 */
	Iterable<LoanAllocationResult> getLoanAllocationResults();

	/**
	 * Return all asset allocation results.
	 */
	Iterable<AssetAllocationResult> getAssetAllocationResults();

	/**
	 * Return all loan-asset allocation results.
	 */
	Iterable<LoanAssetAllocationResult> getLoanAssetAllocationResults();
	
	/**
	 * Return all collateral allocation results.
	 */
	Iterable<CollateralAllocationResult> getCollateralAllocationResults();
	
	/**
	 * Saves all allocation results.
	 */
	void saveResults(CrudManager crudManager, MethodExecutionContext ctx);
}
