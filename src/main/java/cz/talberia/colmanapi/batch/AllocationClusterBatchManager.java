/*
 * Local EJB contract for allocation cluster batches. Refreshing all clusters or the unsecured
 * loans reports a BatchJobExitCode, while the per-cluster steps each take a cluster and return
 * one.
 */
package cz.talberia.colmanapi.batch;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.AllocationRunBatch;

import javax.ejb.Local;

/**
 * Business interface of {@code AllocationClusterBatchManagerBean}.
 */
@Local
public interface AllocationClusterBatchManager {

    CSBatchExecutionLogManager.BatchJobExitCode doRefreshClusters();

    AllocationCluster doLoadCluster(Long clusterId);

    CSBatchExecutionLogManager.BatchJobExitCode doRefreshUnsecuredLoans();

    /**
     * Each per-cluster step returns a cluster, so pass the returned one into the next step.
     */
    AllocationCluster doRefreshLoans(AllocationCluster cluster);

    AllocationCluster doRefreshAssets(AllocationCluster cluster);

    AllocationCluster doRunAllocation(AllocationCluster cluster, AllocationRunBatch batch);

    void cleanupAllocRunRefs(Long allocationRunBatchId);
}
