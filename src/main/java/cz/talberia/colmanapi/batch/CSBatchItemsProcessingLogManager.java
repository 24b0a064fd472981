/*
 * Local EJB contract for per-item batch log rows. It builds a log entry from an item, a
 * BatchJobExitCode and error details, stores entries, and counts the entries of a job.
 */
package cz.talberia.colmanapi.batch;

import cz.talberia.colman.model.batchprocessing.CSBatchItemsProcessingLog;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager.BatchJobExitCode;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code CSBatchItemsProcessingLogManagerBean}.
 */
@Local
public interface CSBatchItemsProcessingLogManager {

    MethodExecutionContext getMethodExecutionContext();

    String extractErrorFromException(Throwable t);

    /**
     * Returns the built entry, which save below accepts; the makeLogEntry overloads take the same
     * arguments and return nothing.
     */
    CSBatchItemsProcessingLog buildLogEntry(Object itemContent, BatchJobExitCode exitCode, String errorMessage, String errorCode, String entityName);

    void makeLogEntry(Object itemContent, BatchJobExitCode exitCode, String errorMessage, String errorCode, String entityName);

    void makeLogEntry(Object itemContent, BatchJobExitCode exitCode, String errorMessage);

    /**
     * The Throwable forms take the error from an exception, and extractErrorFromException above
     * turns an exception into text.
     */
    void makeLogEntry(Object itemContent, BatchJobExitCode exitCode, Throwable t, String entityName);

    void makeLogEntry(Object itemContent, BatchJobExitCode exitCode, Throwable t);

    void save(CSBatchItemsProcessingLog logItem);

    long countItemsForJobId(Long jobId);
}
