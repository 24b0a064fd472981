/*
 * Saves execution log rows through the bean and checks three things. A status update reaches the
 * row whose id is in the MDC. Long error descriptions are cut to 4000 characters. The
 * running-execution lookup returns only unfinished rows of the named job.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.slf4j.MDC;

import cz.talberia.colman.model.batchprocessing.CSBatchExecutionLog;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager.BatchJobExitCode;
import cz.talberia.colmanejb.ContainerTestSupport;

public class CSBatchExecutionLogManagerBeanTest {

    private static CSBatchExecutionLogManager bean() throws Exception {
        return ContainerTestSupport.lookup("CSBatchExecutionLogManagerBean", CSBatchExecutionLogManager.class);
    }

    /**
     * A null finished date marks the row as still running, which is what findRunningBatchExecution
     * filters on.
     */
    private static CSBatchExecutionLog log(String jobName, Date finished) throws Exception {
        CSBatchExecutionLog log = new CSBatchExecutionLog();
        log.setJobName(jobName);
        log.setFinished(finished);
        bean().save(log);
        return log;
    }

    @After
    public void clearMdc() {
        MDC.remove("batchExecutionLogID");
    }

    @Test
    public void failureOfTheRunningJobIsWrittenToItsLogRow() throws Exception {
        CSBatchExecutionLog log = log("T3_FAILING_JOB", null);
        // updateBatchExecutionLog takes no log id; it finds the row through this MDC entry, so the
        // entry must be set first.
        MDC.put("batchExecutionLogID", String.valueOf(log.getId()));

        // A critical processing error is stored as FAILED with the item count of 7. The
        // description joins the message, " Exception details: " and the exception's string form.
        bean().updateBatchExecutionLog(BatchJobExitCode.CRITICAL_PROCESSING_ERROR, "Loans failed.", new IllegalStateException("no rate"), 7);

        CSBatchExecutionLog stored = ContainerTestSupport.crud().find(CSBatchExecutionLog.class, log.getId());
        assertEquals("FAILED", stored.getStatus());
        assertEquals(0, BigDecimal.valueOf(7).compareTo(stored.getItemCount()));
        assertEquals("Loans failed. Exception details: java.lang.IllegalStateException: no rate", stored.getErrorDescription());
    }

    @Test
    public void longErrorDescriptionIsCutTo4000Characters() throws Exception {
        CSBatchExecutionLog log = log("T3_LONG_ERROR_JOB", null);
        MDC.put("batchExecutionLogID", String.valueOf(log.getId()));

        // A 5000-character message with no item count becomes FINISHED_WITH_ERRORS, and only the
        // first 4000 characters are kept.
        bean().updateBatchExecutionLog(BatchJobExitCode.NON_CRITICAL_ERROR, StringUtils.repeat('x', 5000), new RuntimeException());

        CSBatchExecutionLog stored = ContainerTestSupport.crud().find(CSBatchExecutionLog.class, log.getId());
        assertEquals("FINISHED_WITH_ERRORS", stored.getStatus());
        assertEquals(StringUtils.repeat('x', 4000), stored.getErrorDescription());
    }

    @Test
    public void onlyUnfinishedRowsOfTheJobAreRunning() throws Exception {
        // Of the three rows, only the first is both unfinished and named after the queried job.
        CSBatchExecutionLog running = log("T3_RUNNING_JOB", null);
        log("T3_RUNNING_JOB", new Date());
        log("T3_OTHER_JOB", null);

        List<CSBatchExecutionLog> found = bean().findRunningBatchExecution("T3_RUNNING_JOB");

        assertEquals(1, found.size());
        assertEquals(running.getId(), found.get(0).getId());
        assertTrue(bean().findRunningBatchExecution("T3_NO_SUCH_JOB").isEmpty());
    }
}
