package cz.talberia.colmanapi.allocation;

import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;

import java.util.Set;

/**
 * Gives the allocation results to show for assets, collaterals and loans: the legal results, or
 * those of a modeling.
 */
public interface AllocationResultProvider {

    AssetAllocationResult getActualResult(CollateralAsset asset);

    CollateralAllocationResult getActualResult(Collateral collateral);

    LoanAllocationResult getActualResult(BasicLoan loan);

    /** The newest result of the loan on the asset, or null when there is none. */
    LoanAssetAllocationResult getResultForExportSheet(CollateralAsset asset, BasicLoan loan, Set<ModelingEntity> modelingEntities);
}
