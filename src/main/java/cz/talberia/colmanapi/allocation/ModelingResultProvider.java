/*
 * Reads allocation results from a modeling, or falls back to legal results. Each getActualResult
 * resolves a modeling, either the fixed one or the entity's current one. When there is none, it
 * delegates to a LegalResultProvider; otherwise it queries the newest result of that entity in
 * that modeling. The export-sheet lookup ignores the fixed modeling and searches only the
 * modelings passed in.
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
 * Results of a modeling's allocation. Bound to one modeling entity, or, without one, to the
 * modeling each entity is being changed in (its current modeling). An entity outside any modeling
 * gets its legal result.
 */
public class ModelingResultProvider implements AllocationResultProvider {

    /**
     * A null value means every lookup uses the entity's own current modeling.
     */
    private final ModelingEntity modelingEntity;
    /**
     * Used only when no modeling is resolved, which includes a null entity.
     */
    private final LegalResultProvider legal = new LegalResultProvider();

    public ModelingResultProvider() {
        this(null);
    }

    public ModelingResultProvider(ModelingEntity modelingEntity) {
        this.modelingEntity = modelingEntity;
    }

    /**
     * The fixed modeling wins over the entity's. For example, bound to M1, an asset currently in
     * M2 is read in M1. Unbound, it is read in M2, and with no current modeling the method returns
     * null, which sends the caller to the legal result.
     */
    private ModelingEntity modelingOf(ModelingEntity current) {
        return modelingEntity != null ? modelingEntity : current;
    }

    /**
     * The JPQL is built from the result class's simple name and ownerField, so ownerField must be
     * a mapped attribute of that class. The owner and modeling bind to the two parameters in
     * order.
     */
    private static <R> R newest(Class<R> resultClass, String ownerField, Object owner, ModelingEntity modeling) {
        CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
        List<R> results = crudManager.runJPQLQuery(
                "select x from " + resultClass.getSimpleName() + " x where x." + ownerField + " = ? and x.modelingEntity = ?"
                        + " order by x.createTime desc",
                resultClass, owner, modeling);
        // A null or empty list gives null, not the legal result, so an entity with no row yet in
        // its modeling shows nothing.
        return results == null || results.isEmpty() ? null : results.get(0);
    }

    @Override
    public AssetAllocationResult getActualResult(CollateralAsset asset) {
        ModelingEntity modeling = asset == null ? null : modelingOf(asset.getCurrentModeling());
        // The modeling is null both for a null asset and for an asset outside any modeling when
        // the provider is unbound. Both cases go to the legal provider, which returns null for a
        // null asset.
        return modeling == null ? legal.getActualResult(asset) : newest(AssetAllocationResult.class, "collateralAsset", asset, modeling);
    }

    @Override
    public CollateralAllocationResult getActualResult(Collateral collateral) {
        ModelingEntity modeling = collateral == null ? null : modelingOf(collateral.getCurrentModeling());
        return modeling == null ? legal.getActualResult(collateral) : newest(CollateralAllocationResult.class, "collateral", collateral, modeling);
    }

    @Override
    public LoanAllocationResult getActualResult(BasicLoan loan) {
        ModelingEntity modeling = loan == null ? null : modelingOf(loan.getCurrentModeling());
        return modeling == null ? legal.getActualResult(loan) : newest(LoanAllocationResult.class, "loan", loan, modeling);
    }

    /** The newest loan-asset result of the loan on the asset in one of the given modelings. */
    @Override
    public LoanAssetAllocationResult getResultForExportSheet(CollateralAsset asset, BasicLoan loan, Set<ModelingEntity> modelingEntities) {
        // A null or empty set returns null before any query, so no query runs with an empty
        // in-list.
        if (modelingEntities == null || modelingEntities.isEmpty()) {
            return null;
        }
        CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
        // The set binds to the in-list, so results from all given modelings compete and the newest
        // by createTime wins, whichever modeling it belongs to.
        List<LoanAssetAllocationResult> results = crudManager.runJPQLQuery(
                "select x from " + LoanAssetAllocationResult.class.getSimpleName() + " x"
                        + " where x.modelingEntity in (?) and x.loanProduct = ? and x.collateralAsset = ?"
                        + " order by x.createTime desc",
                LoanAssetAllocationResult.class, modelingEntities, loan, asset);
        return results == null || results.isEmpty() ? null : results.get(0);
    }
}
