/*
 * Keeps the execution-log record of the batch job running on the current thread, found through the
 * SLF4J MDC key batchExecutionLogID. Error updates set the status from the exit code, a truncated
 * error description and optionally the item count, then save under the system user in a new
 * transaction, so the record survives a rollback of the caller's transaction.
 */
package cz.talberia.colmanejb.batch;

import com.google.common.collect.Maps;

import cz.talberia.colman.model.batchprocessing.CSBatchExecutionLog;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.user.User;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@Stateless
public class CSBatchExecutionLogManagerBean extends AbstractManager implements CSBatchExecutionLogManager {

	private static final Logger logger = LoggerFactory.getLogger(CSBatchExecutionLogManagerBean.class);
	/**
	 * One context per bean instance, built for User.SYSTEM_USER, so every save here is audited as
	 * the system user.
	 */
	private final MethodExecutionContext methodExecutionContext = new MethodExecutionContext(User.SYSTEM_USER);

	public MethodExecutionContext getMethodExecutionContext() {
		return methodExecutionContext;
	}

	@Override
	public CSBatchExecutionLog findBatchExecutionLog() {
		// The MDC key must be set on the calling thread first; without it Long.parseLong(null)
		// throws NumberFormatException.
		return find(CSBatchExecutionLog.class, Long.parseLong(MDC.get("batchExecutionLogID")));
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void save(CSBatchExecutionLog batchExecutionLog) {
		save((AuditedEntity) batchExecutionLog, getMethodExecutionContext());
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override
	public void updateBatchExecutionLog(CSBatchExecutionLog batchExecutionLog) {
		save((AuditedEntity) batchExecutionLog, getMethodExecutionContext());
	}

	private CSBatchExecutionLog findAndUpdateExecutionLog(BatchJobExitCode jobExitCode, String errMsg, Exception exc) {
		// The error reaches the application log before the database lookup, so it is kept even if
		// the lookup fails.
		logger.error(errMsg, exc);
		CSBatchExecutionLog batchExecutionLog = findBatchExecutionLog();

		batchExecutionLog.setStatus(jobExitCode.getStatus());

		String errorDescription = errMsg + " Exception details: " + exc.toString();
		// Keeps at most the first 4000 characters; e.g. a 4100-character description loses its
		// last 100.
		batchExecutionLog.setErrorDescription(StringUtils.substring(errorDescription, 0, 4000));
		return batchExecutionLog;
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@Override
	public void updateBatchExecutionLog(BatchJobExitCode jobExitCode, String errMsg, Exception exc, int processedRecordCount) {
		CSBatchExecutionLog batchExecutionLog = findAndUpdateExecutionLog(jobExitCode, errMsg, exc);
		batchExecutionLog.setItemCount(BigDecimal.valueOf(processedRecordCount));
		// A plain call within the bean, not through the container, so it runs in this method's new
		// transaction.
		updateBatchExecutionLog(batchExecutionLog);
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void updateBatchExecutionLog(BatchJobExitCode jobExitCode, String errMsg, Exception exc) {
		CSBatchExecutionLog batchExecutionLog = findAndUpdateExecutionLog(jobExitCode, errMsg, exc);
		updateBatchExecutionLog(batchExecutionLog);
	}

	/**
	 * Returns the logs for jobName with no finished value; an empty list means no such run.
	 */
	public List<CSBatchExecutionLog> findRunningBatchExecution(String jobName) {
		Map<String, Object> params = Maps.newHashMap();
		params.put("jobName", jobName);
		return runJPQLQuery("SELECT log FROM CSBatchExecutionLog log WHERE jobName=:jobName AND finished IS NULL", CSBatchExecutionLog.class, params);
	}
}
