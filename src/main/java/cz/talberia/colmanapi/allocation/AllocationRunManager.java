/*
 * Local EJB business interface that runs allocations and, as a CachingManager, owns caches it can
 * load. Runs take a MethodExecutionContext and cover several scopes: a bulk run over a set of
 * modelings up to an approval level, one clustered entity, one modeling, several clusters, or one
 * cluster inside a run batch. Run batches also serve pseudo allocation and later lookups of
 * results.
 */
package cz.talberia.colmanapi.allocation;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.AllocationRun;
import cz.talberia.colman.model.allocation.AllocationRunBatch;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.allocation.graph.AllocationClusteredEntity;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.allocation.graph.ModelsToExtendedGraphCacheImpl;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.cache.CachingManager;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code AllocationRunManagerBean}.
 */
@Local
public interface AllocationRunManager extends CachingManager {

    /**
     * Returns the same cache type that the three-argument modeling overload accepts, so a bulk
     * run's cache can be handed on to single-modeling runs.
     */
    ModelsToExtendedGraphCacheImpl runBulkAllocation(Set<ModelingEntity> modelingsForPartners, MethodExecutionContext ctx, ModelingEntity.State approvalLevel);

    AllocationRun runAllocation(AllocationClusteredEntity clusteredEntity, MethodExecutionContext ctx);

    AllocationRun runAllocation(ModelingEntity modelingEntity, MethodExecutionContext ctx);

    AllocationRun runAllocation(ModelingEntity modelingEntity, MethodExecutionContext ctx, ModelsToExtendedGraphCacheImpl cache);

    /**
     * Gives no result, unlike the single-cluster overload, which returns its AllocationRun and
     * takes the batch the run belongs to.
     */
    void runAllocation(Iterable<AllocationCluster> clusters, MethodExecutionContext ctx);

    AllocationRun runAllocation(AllocationCluster cluster, MethodExecutionContext ctx, AllocationRunBatch batch);

    void loadCaches();

    String getClientSourceSystemMappingByCluid(String cluid);

    void runPseudoAllocation(AllocationRunBatch runBatch, MethodExecutionContext ctx);

    /**
     * A batch returned here is the kind the batch-keyed result lookups below accept.
     */
    AllocationRunBatch findLastAllocationRunBatch();

    LoanAssetAllocationResult getLastLoanAssetAllocationResultByRunBatch(BasicLoan loan, AllocationRunBatch runBatch);

    List<LoanAssetAllocationResult> getNonPseudoCnbNominalValue(CollateralAsset asset, AllocationRunBatch runBatch);
}
