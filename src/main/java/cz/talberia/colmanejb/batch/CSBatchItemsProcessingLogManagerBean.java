/*
 * Builds and stores one log record per processed batch item. Callers pass an item (a single
 * object, a list of audited entities, or an id), an exit code, and either a message or a
 * Throwable. For a Throwable, the cause chain is searched for a business exception, which supplies
 * the error code and sometimes the item. buildLogEntry fills a CSBatchItemsProcessingLog, cuts
 * text fields to 3000 characters and reads the job id from the SLF4J MDC key
 * "batchExecutionLogID". save passes the record's fields to a stored procedure on the Hibernate
 * session's JDBC connection instead of persisting the entity through JPA.
 */
package cz.talberia.colmanejb.batch;

import cz.talberia.colman.model.batchprocessing.CSBatchItemsProcessingLog;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager.BatchJobExitCode;
import cz.talberia.colmanapi.batch.CSBatchItemsProcessingLogManager;
import cz.talberia.colmanapi.exception.CSIllegalArgumentException;
import cz.talberia.colmanapi.exception.CSMultipleValidationException;
import cz.talberia.colmanapi.exception.CSValidationMessage;
import cz.talberia.integration.CSValidationException;
import cz.talberia.integration.IdentifiableIntegrationObject;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BaseEntity;
import hu.appello.webdp.model.user.User;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.LazyInitializationException;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@Stateless
public class CSBatchItemsProcessingLogManagerBean extends AbstractManager implements CSBatchItemsProcessingLogManager {

	private static final Logger logger = LoggerFactory.getLogger(CSBatchItemsProcessingLogManagerBean.class);

    /**
     * Applied with StringUtils.left to error text, item content and item id; left returns null for
     * null, so a null errorMessage stays null.
     */
    private static final int MAX_ERROR_MSG_LENGTH=3000;

    private static final String LOGGER_PROCEDURE = "cms_logger.create_batch_item_log_entry";

	@EJB
	protected CSBatchExecutionLogManager batchExecutionLogManager;

    @EJB
    private UserManager userManager;

    /**
     * Fixed to the system user; callStoredProcedure resolves its user id to the login name sent as
     * the procedure's second argument.
     */
    private final MethodExecutionContext methodExecutionContext = new CSMethodExecutionContext(User.SYSTEM_USER, true);

    public MethodExecutionContext getMethodExecutionContext() {
       return methodExecutionContext;
    }
    
	/**
	 * Walks the cause chain outermost first and keeps up to four printed stack-trace lines for
	 * each throwable, usually the message line and three frames; an exception with one cause
	 * yields up to eight lines before the 3000-character cut.
	 */
	public String extractErrorFromException(Throwable t) {
		int STACK_TRACE_LINES=4;
		List<Throwable> throwables = ExceptionUtils.getThrowableList(t);
		StringBuilder sb = new StringBuilder();
		for (Throwable throwable : throwables) {
			StringWriter writer = new StringWriter();
			throwable.printStackTrace(new PrintWriter(writer));
			String[] lines = writer.toString().split("\n");
			StringBuilder actualStackTrack = new StringBuilder();
			// print at most 4 lines
			for (int i = 0; i < Math.min(STACK_TRACE_LINES, lines.length); i++) {
				actualStackTrack.append(lines[i]).append("\n");
			}
			sb.append(actualStackTrack.toString());
		}
		return StringUtils.left(sb.toString(), MAX_ERROR_MSG_LENGTH);
	}

	/**
	 * Scans from the outermost throwable and returns the first of the three business types; when
	 * none matches it returns t itself.
	 */
	private Throwable extractCauseFromException(Throwable t) {
		List<Throwable> throwables = ExceptionUtils.getThrowableList(t);
		for (Throwable throwable : throwables) {
			if ((throwable instanceof CSIllegalArgumentException) || (throwable instanceof CSMultipleValidationException)
					||	(throwable instanceof CSValidationException)) {
				return throwable;
			}
		}
		return t; // default for logging exceptions not recognized
	}


	/**
	 * Returns the error code of the Throwable if it is related to data (not technical).
	 */
	private String extractErrorCodeFromException(Throwable t) {
		// Only CSIllegalArgumentException yields a code here; the validation types give null, and
		// buildLogEntry then falls back to the exit code's own code.
		Throwable exc = extractCauseFromException(t);
		if ((exc != null) && (exc instanceof CSIllegalArgumentException)) {
			return ((CSIllegalArgumentException)exc).getErrorCode();
		}
		return null;
	}

	/**
	 * Any exception while describing the item is logged and swallowed, so the record is still
	 * returned with job id, code, description and status. An explicit entityName wins; otherwise a
	 * list gives space-separated simple class names, e.g. two Contract entities give "Contract
	 * Contract ".
	 */
	public CSBatchItemsProcessingLog buildLogEntry(Object itemContent, BatchJobExitCode exitCode, String errorMessage, String errorCode, String entityName) {
		CSBatchItemsProcessingLog batchItemLog = new CSBatchItemsProcessingLog();
		try {
			if (itemContent != null) {
				if ( entityName == null ) {
					if ( itemContent instanceof List ) {
						StringBuffer sb = new StringBuffer();
						for (AuditedEntity<?> entity : (List<AuditedEntity<?>>) itemContent) {
							sb.append(entity.getClass().getSimpleName() + " ");
						}
						batchItemLog.setEntityName(sb.toString());
					} else {
						batchItemLog.setEntityName(itemContent.getClass().getSimpleName());
					}
				} else {
					batchItemLog.setEntityName(entityName);
				}

				// A list takes ids only from BaseEntity elements, each followed by a space, e.g.
				// ids 5 and 7 give "5 7 "; a single item takes its id from a Long, a BaseEntity or
				// an IdentifiableIntegrationObject, and otherwise the id stays empty.
				String itemIdAsString = "";
				String itemContentAsString;
				if (itemContent instanceof List) {
					StringBuffer sbItemContent = new StringBuffer();
					StringBuffer sbItemId = new StringBuffer();
					for (AuditedEntity<?> entity : (List<AuditedEntity<?>>) itemContent) {
						sbItemContent.append(ToStringBuilder.reflectionToString(entity) + " ");
						if (entity instanceof BaseEntity) {
							sbItemId.append(Long.toString(((BaseEntity) entity).getId()) + " ");
						}
					}
					itemContentAsString = sbItemContent.toString();
					itemIdAsString = sbItemId.toString();
				}  else {
					try {
						itemContentAsString = ToStringBuilder.reflectionToString(itemContent);
					} catch (LazyInitializationException e) {
						logger.warn("Failed to build error log content", e);
						itemContentAsString = "";
					}
					if (itemContent instanceof Long) itemIdAsString = Long.toString((Long) itemContent);
					else if (itemContent instanceof BaseEntity) {
						itemIdAsString = Long.toString(((BaseEntity) itemContent).getId());
					} else if (itemContent instanceof IdentifiableIntegrationObject) {
						itemIdAsString = ((IdentifiableIntegrationObject) itemContent).getIntegrationObjectId().toString();
					}
				}
				batchItemLog.setItemContent(StringUtils.left(itemContentAsString, MAX_ERROR_MSG_LENGTH));
				batchItemLog.setItemId(StringUtils.left(itemIdAsString, MAX_ERROR_MSG_LENGTH));
			}
		}catch (Exception e) {
			logger.error("Failed to build error log record", e);
		}

		// The MDC is per thread, so the caller's thread must have set this key or jobId stays
		// unset; a non-numeric value makes BigDecimal throw outside the try above.
		String jobId = MDC.get("batchExecutionLogID");
		if(jobId != null) {
			batchItemLog.setJobId(new BigDecimal(jobId));
		}

		// exitCode must be non-null, since both its code and its item status are read.
		if ( errorCode != null ) {
			batchItemLog.setErrorCode(errorCode);
		}
		else {
			batchItemLog.setErrorCode(exitCode.getExitCode());
		}

		batchItemLog.setErrorDescription(StringUtils.left(errorMessage, MAX_ERROR_MSG_LENGTH));
		batchItemLog.setStatus(exitCode.getItemStatus());
		return batchItemLog;
	}

	@Override
	public void makeLogEntry(Object itemContent, BatchJobExitCode exitCode, String errorMessage, String errorCode, String entityName) {
		CSBatchItemsProcessingLog batchItemLog = buildLogEntry(itemContent, exitCode, errorMessage, errorCode, entityName);
		save(batchItemLog);
	}

	@Override
	public void makeLogEntry(Object itemContent, BatchJobExitCode exitCode, String errorMessage) {
		makeLogEntry(itemContent, exitCode, errorMessage, null, null);
	}

	/**
	 * Uses the item as given and never replaces it with the exception's item; the code comes only
	 * from a CSIllegalArgumentException in the chain.
	 */
	public void makeLogEntry(Object itemContent, BatchJobExitCode exitCode, Throwable t, String entityName) {
		makeLogEntry(itemContent, exitCode, extractErrorFromException(t), extractErrorCodeFromException(t), entityName);
	}

	/**
	 * Method to log exceptions (Throwable) - extracts item content - resolves business data processing errors with error codes
	 *
	 * @param itemContent    OPTIONAL parameter, included in case exception is not about data - CSIllegalArgumentException contains item
	 */
	public void makeLogEntry(Object itemContent, BatchJobExitCode exitCode, Throwable t) {
		// A CSIllegalArgumentException writes one record, preferring the item it carries. A
		// CSMultipleValidationException writes one record per message, using that message's own
		// item, text and code, and writes nothing for an empty list. Anything else,
		// CSValidationException included, writes one record with NON_CRITICAL_ERROR's code while
		// the status still follows exitCode.
		Object loggedItem = itemContent;
		Throwable exc = extractCauseFromException(t);

		if (exc instanceof CSIllegalArgumentException) {
			if ((exc != null) && (((CSIllegalArgumentException) exc).getItem() != null)) {
				loggedItem = ((CSIllegalArgumentException) exc).getItem();
			}
			// Passing exc rather than t starts the stack text at the business exception, dropping
			// the wrapper layers.
			makeLogEntry(loggedItem, exitCode, extractErrorFromException(exc), extractErrorCodeFromException(exc), null);
		}

		// CSMultipleValidationException - log all messages
		else if (exc instanceof CSMultipleValidationException) {
			for (CSValidationMessage validationMessage : ((CSMultipleValidationException) exc).getValidationMessages()) {
				makeLogEntry(validationMessage.getItem(), exitCode, validationMessage.getErrorMessage(), validationMessage.getErrorCode(), null);
			}
		}
		else {
			// exception is not business, use exitCode with default error code
			makeLogEntry(itemContent, exitCode, extractErrorFromException(exc), BatchJobExitCode.NON_CRITICAL_ERROR.getExitCode(), null);
		}
	}

	/**
	 * Each call reaches the database at once through the stored procedure.
	 */
	public void save(CSBatchItemsProcessingLog logItem) {
		saveInAutonomousTransaction(logItem);
	}

	/**
	 * Count execution log entries for given job id
	 */
	public long countItemsForJobId(Long jobId) {
        // Records hold jobId as BigDecimal, so the Long is converted; a null jobId throws
        // NullPointerException while unboxing.
        String jpql = "select count(item.id) from CSBatchItemsProcessingLog item " +
                      "where item.jobId = :jobId";
        TypedQuery<Long> query = getEntityManager().<Long>createQuery(jpql, Long.class);
		query.setParameter("jobId", BigDecimal.valueOf(jobId));
        return query.getSingleResult();
	}

	private void saveInAutonomousTransaction(final CSBatchItemsProcessingLog batchItemLog) {
		callStoredProcedure(batchItemLog);
	}

    private void callStoredProcedure(final CSBatchItemsProcessingLog batchItemLog) {

        // Parsed as an int on every call and sent as the procedure's first argument.
        final int sequenceStepper = Integer.parseInt(CSBatchManagerBean.SEQUENCE_STEPPER);

        logger.debug("batchItemLog.getErrorDescription(): " + batchItemLog.getErrorDescription());

        // If no user is found, the login argument is sent as SQL null.
        final User user = userManager.findUserById(methodExecutionContext.getUserId());

        EntityManager em = getEntityManager();
        Session session = em.unwrap(Session.class);
        // doWork runs on the JDBC connection behind the current EntityManager's session, so the
        // call shares that connection.
        session.doWork( new Work() {
            public void execute(Connection connection) throws SQLException {
                CallableStatement stmt = null;
                try {
                    stmt = connection.prepareCall("{ call " + LOGGER_PROCEDURE  + "(?, ?, ?, ?, ?, ?, ?, ?, ?) }");

                    stmt.setInt(1, sequenceStepper);

                    stmt.setString(2, user == null ? null : user.getLoginName());

                    stmt.setString(3, batchItemLog.getEntityName());

                    stmt.setString(4, batchItemLog.getErrorCode());

                    stmt.setString(5, batchItemLog.getErrorDescription());

                    stmt.setString(6, batchItemLog.getItemContent());

                    stmt.setString(7, batchItemLog.getItemId());

                    // Read again from the same MDC key rather than from the record's jobId, so
                    // both values agree only if the MDC is unchanged since buildLogEntry.
                    stmt.setString(8, MDC.get("batchExecutionLogID"));

                    stmt.setString(9, batchItemLog.getStatus());
                    stmt.execute();

                } catch (Exception exc) {
                    logger.error("", exc);
                } finally {
                    if (stmt != null) {
                        stmt.close();
                    }
                }
            }
        });
   }
}
