/*
 * Writes item-level log entries through the bean under fixed job ids placed in the MDC, then reads
 * the rows back by job id. It checks that a business error nested as a cause supplies the code,
 * item and description. A validation exception must yield one row per message, and a plain
 * technical exception must get the default code.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.MDC;

import cz.talberia.colman.model.batchprocessing.CSBatchItemsProcessingLog;
import cz.talberia.colman.model.documents.Submission;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager.BatchJobExitCode;
import cz.talberia.colmanapi.batch.CSBatchItemsProcessingLogManager;
import cz.talberia.colmanapi.exception.CSIllegalArgumentException;
import cz.talberia.colmanapi.exception.CSMultipleValidationException;
import cz.talberia.colmanapi.exception.CSValidationMessage;
import cz.talberia.colmanapi.exception.CSValidationMessage.ValidationSeverity;
import cz.talberia.colmanejb.ContainerTestSupport;

public class CSBatchItemsProcessingLogManagerBeanTest {

    /**
     * Looked up once per class in setUp, then shared by both tests.
     */
    private static CSBatchItemsProcessingLogManager bean;

    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("CSBatchItemsProcessingLogManagerBean", CSBatchItemsProcessingLogManager.class);
    }

    @After
    public void clearMdc() {
        MDC.remove("batchExecutionLogID");
    }

    /**
     * The job id column is compared as a BigDecimal, so the long id is converted before binding.
     */
    private static List<CSBatchItemsProcessingLog> rowsOfJob(long jobId) throws Exception {
        return ContainerTestSupport.crud().runJPQLQuery("SELECT l FROM CSBatchItemsProcessingLog l WHERE l.jobId = ? ORDER BY l.id",
                CSBatchItemsProcessingLog.class, BigDecimal.valueOf(jobId));
    }

    /**
     * Only the id is set; the logged item id and entity name come from this Submission.
     */
    private static Submission item(long id) {
        return ContainerTestSupport.with(new Submission(), "id", id);
    }

    @Test
    public void businessErrorIsLoggedUnderTheRunningJobWithItsCodeAndItem() throws Exception {
        // Each test uses its own job id so that its rows do not mix with the other test's rows.
        MDC.put("batchExecutionLogID", "930001");

        // No item is passed. The code E-42, the item 77 and the description all come from the
        // CSIllegalArgumentException found as the cause of the outer exception.
        bean.makeLogEntry(null, BatchJobExitCode.CRITICAL_PROCESSING_ERROR,
                new IllegalStateException("loan failed", new CSIllegalArgumentException("E-42", "bad rate", item(77))));

        List<CSBatchItemsProcessingLog> rows = rowsOfJob(930001);
        assertEquals(1, rows.size());
        assertEquals("E-42", rows.get(0).getErrorCode());
        assertEquals("77", rows.get(0).getItemId());
        assertEquals("Submission", rows.get(0).getEntityName());
        assertEquals("ERROR", rows.get(0).getStatus());
        // The description starts with the cause's class name and message followed by a line break,
        // so only the prefix is checked.
        assertTrue(rows.get(0).getErrorDescription().startsWith(CSIllegalArgumentException.class.getName() + ": bad rate\n"));
        assertEquals(1L, bean.countItemsForJobId(930001L));
    }

    @Test
    public void eachValidationMessageGetsItsOwnRowAndATechnicalErrorTheDefaultCode() throws Exception {
        MDC.put("batchExecutionLogID", "930002");

        // Each validation message gets its own row, carrying its own code, description and item,
        // and the WARNING severity is logged too.
        bean.makeLogEntry(null, BatchJobExitCode.NON_CRITICAL_ERROR, new CSMultipleValidationException(Arrays.asList(
                new CSValidationMessage("V-1", "no owner", item(11), ValidationSeverity.ERROR),
                new CSValidationMessage("V-2", "no value", item(12), ValidationSeverity.WARNING))));
        // A technical exception without a code is logged with the default code "1", using the item
        // passed explicitly.
        bean.makeLogEntry(item(13), BatchJobExitCode.CRITICAL_PROCESSING_ERROR, new NullPointerException("rate"));

        List<CSBatchItemsProcessingLog> rows = rowsOfJob(930002);
        assertEquals(3, rows.size());
        // Rows are ordered by id, so the codes appear in the order the entries were written.
        assertEquals(Arrays.asList("V-1", "V-2", "1"), Arrays.asList(rows.get(0).getErrorCode(), rows.get(1).getErrorCode(), rows.get(2).getErrorCode()));
        assertEquals("no value", rows.get(1).getErrorDescription());
        assertEquals("12", rows.get(1).getItemId());
        assertEquals("13", rows.get(2).getItemId());
        assertEquals("ERROR", rows.get(2).getStatus());
    }
}
