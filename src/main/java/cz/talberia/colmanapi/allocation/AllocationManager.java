/*
 * Local EJB business interface that reads allocation results. It returns one list per result kind
 * (asset, loan, loan-asset, collateral) for a modeling entity, and one loan-asset result by ids.
 */
package cz.talberia.colmanapi.allocation;

import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.modeling.ModelingEntity;

import java.util.List;

import javax.ejb.Local;

/**
 * Business interface of {@code AllocationManagerBean}.
 */
@Local
public interface AllocationManager {

    List<AssetAllocationResult> getAssetResultsInModeling(ModelingEntity modelingEntity);

    List<LoanAllocationResult> getLoanResultsInModeling(ModelingEntity modelingEntity);

    List<LoanAssetAllocationResult> getLoanAssetResultsInModeling(ModelingEntity modelingEntity);

    List<CollateralAllocationResult> getCollateralResultsInModeling(ModelingEntity modelingEntity);

    /**
     * Takes plain ids rather than entities, and the second id names a collateral, while the result
     * providers match loan-asset results on loan and collateral asset.
     */
    LoanAssetAllocationResult getLoanAssetAllocationResult(Long loanId, Long collateralId);
}
