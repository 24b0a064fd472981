/*
 * Local EJB contract for merging daughter-company data. Partners are merged one staging client at
 * a time, while loans and assets are merged by batch tasks that report a BatchJobExitCode.
 */
package cz.talberia.colmanapi.batch;

import cz.talberia.colman.model.daughtercompanies.DCClientStage;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code DaughterCompaniesBatchManagerBean}.
 */
@Local
public interface DaughterCompaniesBatchManager {

    void mergePartners(DCClientStage clientStage);

    CSBatchExecutionLogManager.BatchJobExitCode doMergeDCLoansTask(MethodExecutionContext executionContext, int abortAfterFailureCount);

    /**
     * procedureToCall names the procedure that the asset merge runs.
     */
    CSBatchExecutionLogManager.BatchJobExitCode doMergeDCAssetsTask(MethodExecutionContext executionContext, int abortAfterFailureCount, String procedureToCall);
}
