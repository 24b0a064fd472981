package cz.talberia.colmanapi.batch;

import cz.talberia.colman.model.batchprocessing.CSBatchExecutionLog;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.util.List;

import javax.ejb.Local;

/**
 * Business interface of {@code CSBatchExecutionLogManagerBean}.
 */
@Local
public interface CSBatchExecutionLogManager {

    MethodExecutionContext getMethodExecutionContext();

    CSBatchExecutionLog findBatchExecutionLog();

    void save(CSBatchExecutionLog batchExecutionLog);

    void updateBatchExecutionLog(CSBatchExecutionLog batchExecutionLog);

    void updateBatchExecutionLog(BatchJobExitCode jobExitCode, String errMsg, Exception exc, int processedRecordCount);

    void updateBatchExecutionLog(BatchJobExitCode jobExitCode, String errMsg, Exception exc);

    List<CSBatchExecutionLog> findRunningBatchExecution(String jobName);

    /**
     * Outcome of a batch job or of one processed item: the code written to the item log, the
     * status of the job's execution log row and the status of an item log row.
     */
    enum BatchJobExitCode {
        SUCCESS("0", "FINISHED", "OK"),
        NON_CRITICAL_ERROR("1", "FINISHED_WITH_ERRORS", "WARNING"),
        CRITICAL_PROCESSING_ERROR("2", "FAILED", "ERROR");

        private final String exitCode;
        private final String status;
        private final String itemStatus;

        BatchJobExitCode(String exitCode, String status, String itemStatus) {
            this.exitCode = exitCode;
            this.status = status;
            this.itemStatus = itemStatus;
        }

        public String getExitCode() {
            return exitCode;
        }

        public String getStatus() {
            return status;
        }

        public String getItemStatus() {
            return itemStatus;
        }
    }
}
