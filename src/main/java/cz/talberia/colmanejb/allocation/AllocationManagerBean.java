/*
 * Runs read-only queries over allocation results. Four methods list asset, loan, loan-asset and
 * collateral results for one modeling entity, each with its related entity fetch-joined. One more
 * looks up the newest loan-asset result that belongs to no modeling entity.
 */
package cz.talberia.colmanejb.allocation;

import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.allocation.AllocationManager;

import hu.appello.webdp.ejb.core.AbstractManager;

import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;

@Stateless
public class AllocationManagerBean extends AbstractManager implements AllocationManager {

	@Override
	public List<AssetAllocationResult> getAssetResultsInModeling(ModelingEntity modelingEntity) {
		// The inner join fetch loads each result's collateralAsset in the same query and drops
		// results that have none.
		return runJPQLQuery(
                "select x from " + AssetAllocationResult.class.getSimpleName() +
                        " x join fetch x.collateralAsset"+
						" where x.modelingEntity = ?"
				, AssetAllocationResult.class, modelingEntity);
	}

    @Override
    public List<LoanAllocationResult> getLoanResultsInModeling(ModelingEntity modelingEntity) {
        return runJPQLQuery(
                "select x from " + LoanAllocationResult.class.getSimpleName()
                        + " x join fetch x.loan"
                        + " where x.modelingEntity = ?"
                , LoanAllocationResult.class, modelingEntity);
    }

    @Override
	public List<LoanAssetAllocationResult> getLoanAssetResultsInModeling(ModelingEntity modelingEntity) {
        // Both loanProduct and collateralAsset are inner fetch joins, so results missing either
        // one are excluded.
        return runJPQLQuery(
                "select x from " + LoanAssetAllocationResult.class.getSimpleName()
                        + " x join fetch x.loanProduct join fetch x.collateralAsset"
                        + " where x.modelingEntity = ?"
                , LoanAssetAllocationResult.class, modelingEntity);
	}

    @Override
    public List<CollateralAllocationResult> getCollateralResultsInModeling(ModelingEntity modelingEntity) {
        return runJPQLQuery(
                "select x from " + CollateralAllocationResult.class.getSimpleName() +
                        " x join fetch x.collateral"+
                        " where x.modelingEntity = ?"
                , CollateralAllocationResult.class, modelingEntity);
    }

    @Override
    public LoanAssetAllocationResult getLoanAssetAllocationResult(Long loanId, Long collateralId) {
        List<LoanAssetAllocationResult> loanAssetAllocationResults = runJPQLQuery(
                "select x from " + LoanAssetAllocationResult.class.getSimpleName() + " x"
                        + " where x.modelingEntity is null and x.loanProduct.id = ? and x.collateralAsset = ?"
                        + " order by x.createTime desc"
                , LoanAssetAllocationResult.class, loanId, find(Collateral.class, collateralId).getCollateralAsset());
        // Keeps the result with the greatest createTime and replaces it only when a later one is
        // strictly newer, so ties keep the earlier row. With the descending sort, times t3 > t2 >
        // t1 arrive as t3, t2, t1 and t3 is kept.
        Date createTime = null;
        LoanAssetAllocationResult result = null;
        if (loanAssetAllocationResults != null) {
            for (LoanAssetAllocationResult loanAssetAllocationResult : loanAssetAllocationResults) {
                if (createTime == null || createTime.compareTo(loanAssetAllocationResult.getCreateTime()) < 0) {
                    createTime = loanAssetAllocationResult.getCreateTime();
                    result = loanAssetAllocationResult;
                }
            }
        }
        return result;
    }

}
