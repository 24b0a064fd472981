package cz.talberia.colmanejb.batch;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import org.slf4j.MDC;

import cz.talberia.colman.model.batchprocessing.CSBatchExecutionLog;
import cz.talberia.colman.model.batchprocessing.CSBatchItemsProcessingLog;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.core.ColmanContainer;

/**
 * Test helper for the batch steps that run database procedures: the source systems' load of the stage tables
 * (plain JDBC on the module's database, as the load runs beside the module) and the execution log that the batch
 * driver opens for a job.
 */
public final class BatchFeedSupport {

    private BatchFeedSupport() {
    }

    /** Runs one statement of the load with its values as parameters. */
    public static void load(String sql, Object... params) throws Exception {
        ColmanContainer.get();
        try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:colman", "sa", "");
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.executeUpdate();
        }
    }

    /** A new id of the entities' sequence, for stage rows the load writes. */
    public static long nextId() throws Exception {
        List<Number> ids = ContainerTestSupport.crud().runSQLQuery("SELECT WDP_SEQ.NEXTVAL FROM DUAL");
        return ids.get(0).longValue();
    }

    /** An active loan of a source system that an earlier run merged. */
    public static Loan activeLoan(String sourceSystemId, String loanNumber, String productCode) throws Exception {
        Loan loan = new Loan();
        loan.setSourceSystemId(sourceSystemId);
        loan.setLoanNumber(loanNumber);
        loan.setType(productCode);
        loan.setState("active");
        return ContainerTestSupport.crud().save(loan, ContainerTestSupport.systemContext());
    }

    /** Opens the execution log of a job on this thread, as the batch driver does before the job's steps. */
    public static CSBatchExecutionLog startJob(String jobName) throws Exception {
        CSBatchExecutionLog log = new CSBatchExecutionLog();
        log.setJobName(jobName);
        ContainerTestSupport.lookup("CSBatchExecutionLogManagerBean", CSBatchExecutionLogManager.class).save(log);
        MDC.put("batchExecutionLogID", String.valueOf(log.getId()));
        return log;
    }

    /** The item log rows of a job. */
    public static List<CSBatchItemsProcessingLog> itemLog(CSBatchExecutionLog job) throws Exception {
        return ContainerTestSupport.crud().runJPQLQuery("SELECT l FROM CSBatchItemsProcessingLog l WHERE l.jobId = ? ORDER BY l.id",
                CSBatchItemsProcessingLog.class, BigDecimal.valueOf(job.getId()));
    }
}
