/*
 * Serves allocation results recorded outside any modeling. Each getActualResult overload returns
 * the result the entity already holds, and null for a null entity. The export-sheet lookup instead
 * queries the stored loan-asset results through the container's CrudManager.
 */
package cz.talberia.colmanapi.allocation;

import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.EJBHelper;

import java.util.List;
import java.util.Set;

/**
 * Results of the legal (not modeled) allocation: the actual result each entity holds.
 */
public class LegalResultProvider implements AllocationResultProvider {

    @Override
    public AssetAllocationResult getActualResult(CollateralAsset asset) {
        // A null asset gives null instead of failing, which ModelingResultProvider relies on when
        // it falls back here for a null entity.
        return asset == null ? null : asset.getActualResult();
    }

    @Override
    public CollateralAllocationResult getActualResult(Collateral collateral) {
        return collateral == null ? null : collateral.getActualResult();
    }

    @Override
    public LoanAllocationResult getActualResult(BasicLoan loan) {
        return loan == null ? null : loan.getActualResult();
    }

    /** The newest loan-asset result that belongs to no modeling; the modelings are not used. */
    @Override
    public LoanAssetAllocationResult getResultForExportSheet(CollateralAsset asset, BasicLoan loan, Set<ModelingEntity> modelingEntities) {
        // The class is plain and not container-managed, so the CrudManager bean is looked up on
        // every call.
        CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
        // Requiring modelingEntity to be null keeps modeled results out. The two parameters bind
        // in order to loan and asset, and the descending createTime order puts the newest row
        // first.
        List<LoanAssetAllocationResult> results = crudManager.runJPQLQuery(
                "select x from " + LoanAssetAllocationResult.class.getSimpleName() + " x"
                        + " where x.modelingEntity is null and x.loanProduct = ? and x.collateralAsset = ?"
                        + " order by x.createTime desc",
                LoanAssetAllocationResult.class, loan, asset);
        // A null or empty list gives null; otherwise the first row, the newest one, is returned.
        return results == null || results.isEmpty() ? null : results.get(0);
    }
}
