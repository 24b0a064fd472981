/*
 * Stateless EJB that bundles shared helpers for batch jobs: entity lookups and JPQL queries, stage
 * table cleanup, stored procedure calls, the batch system date, working-day shifting and the
 * comma-prefixed processing flags kept on entities. Database procedures run through Hibernate's
 * Session.doWork on the current session's JDBC connection. Each failure there is first written to
 * the batch execution log and then rethrown, so callers get both a log entry and an exception.
 * Per-item failures are counted in a static map keyed by the batchExecutionLogID read from the
 * SLF4J MDC, so handleError can abort a run at its limit no matter which pooled instance handled
 * each item. The system date is read and written through the wdp/sysdate/sysdate system property.
 */
package cz.talberia.colmanejb.batch;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.StageCommon;
import cz.talberia.colman.model.batchprocessing.CSBatchExecutionLog;
import cz.talberia.colman.model.batchprocessing.CSBatchItemsProcessingLog;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.batch.CSBatchItemsProcessingLogManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.exception.CSOperationException;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.util.UrlHelperManager;
import cz.talberia.colmanejb.batch.logging.DbLogProcessor;
import cz.talberia.colmanejb.core.ColmanAbstractManager;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;
import cz.talberia.colmanejb.util.RateHelper;

import hu.appello.rateapi.ejb.HolidayManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.systemproperty.DateResolutionUtil;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyManagerUtil;
import hu.appello.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.model.SystemPropertyEntity;
import hu.appello.webdp.model.businessentity.field.descriptor.DateFieldDescriptor;
import hu.appello.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.WebdpRule;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Table;
import javax.persistence.TypedQuery;
import javax.persistence.metamodel.EntityType;

import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.hibernate.proxy.HibernateProxy;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The container may give any pooled instance to any call, so instance fields here hold only fixed
 * references and the system context; the per-run failure count lives in a static map instead.
 */
@Stateless
public class CSBatchManagerBean extends ColmanAbstractManager implements CSBatchManager {

    /**
     * Read once when the class loads. callStoredProcedureInPackage parses it with Integer.parseInt
     * on every call, so a missing or non-numeric property fails there with NumberFormatException
     * rather than at startup.
     */
    static final String SEQUENCE_STEPPER = ApplicationProperties.getProperty("sequence_stepper");
    public static final String COMMON_PACKAGE_NAME = "cms_common";
    private static final String CLEAR_ALL_PROCESSING_FLAGS_PROC = "clear_all_processing_flags";
    private static final String CS_UTL_DDL_PACKAGE_NAME = "cs_utl_ddl";
    private static final String TRUNCATE_TABLE_PROC_NAME = "truncate_table";
    /**
     * Vendor error code that callStoredProcedureInPackage checks on the SQLException, or on its
     * cause, to recognise a procedure that stopped because its failure limit was reached.
     */
    private static final int TOO_MANY_ERRORS_ERR_CODE = 20132;

    /**
     * Used directly only for metamodel lookups in getEntityTypeByEntityName; the other methods go
     * through getEntityManager().
     */
    @PersistenceContext(unitName="webdp-ejb")
    private EntityManager em;

    private static final Logger logger = LoggerFactory.getLogger(CSBatchManagerBean.class);

    /**
     * Context for the system user. The constructor installs it into the thread-local, and this
     * bean's own saves and property updates run under it.
     */
    MethodExecutionContext methodExecutionContext = new CSMethodExecutionContext(User.SYSTEM_USER, true);

    @EJB
    protected CSBatchExecutionLogManager batchExecutionLogManager;

    @EJB
    protected CSBatchItemsProcessingLogManager batchItemsProcessingLogManager;

    @EJB
    private HolidayManager holidayManager;

    @EJB
    protected SystemPropertyManager systemPropertyManager;

    @EJB
    protected UniversalLanguageManager universalLanguageManager;

    @EJB
    DescriptionManager descriptionManager;

    @EJB
    private RuleExecutor ruleExecutor;

    // Failed items are counted per batch run (the thread's batchExecutionLogID), as the pooled
    // instances of this stateless bean serve whichever run or caller gets them.
    private static final Map<String, Integer> failedItemCounts = new ConcurrentHashMap<>();

    /**
     * Installs this instance's system context only when the constructing thread has none, so a
     * context the caller already set is kept.
     */
    public CSBatchManagerBean() {
        if( MethodExecutionContextTreadLocal.get() == null ) {
            MethodExecutionContextTreadLocal.set(methodExecutionContext);
        }
    }

    /**
     * Returns the same system context for the lifetime of the instance; logBatchItemLogList and
     * setSystemDate run under it.
     */
    public MethodExecutionContext getMethodExecutionContext() {
        return methodExecutionContext;
    }

    /**
     * Both bounds are inclusive, as JPQL BETWEEN is. The fully qualified class name serves as the
     * entity name, and the two dates bind to positions 1 and 2.
     */
    public <T extends AuditedEntity<?>> List<T> findBusinessData(Class<T> clazz, Date businessDataFrom, Date businessDataTo) {
        return runJPQLQuery(String.format("select x from %s x where x.lastTime between ? and ? ", clazz.getName()), clazz,
                new Object[]{businessDataFrom, businessDataTo});
    }

    /**
     * Returns all entities of specified type.
     * Class does not need to extend BusinessData.
     */
    public <T extends AuditedEntity<?>> List<T> findBusinessData(Class<T> clazz) {
        return runJPQLQuery(String.format("select x from %s x ", clazz.getName()), clazz);
    }

    /**
     * Returns every entity whose state equals the given value; the entity must map a state
     * attribute or the query fails when it is created.
     */
    public <T extends AuditedEntity<?>> List<T> findBusinessData(Class<T> clazz, String state) {
        return runJPQLQuery(String.format("select x from %s x where x.state = ?", clazz.getName()), clazz, new Object[]{state});
    }

    /**
     * Uses Hibernate's select-less FROM form; a row counts as live when deleted is either null or
     * false.
     */
    public <T extends AuditedEntity<?>> List<T> findAllNotDeleted(Class<T> clazz) {
        return runJPQLQuery(String.format("FROM %s WHERE deleted is null OR deleted=false", clazz.getName()), clazz);
    }

    public <E extends AuditedEntity<?>> E saveEntity(E entity, MethodExecutionContext executionContext) {
        return save(entity, executionContext);
    }

    /**
     * Only the runtime class of the passed entity is used; none of its fields take part in the
     * lookup.
     */
    public <E extends AuditedEntity<?>> E getEntityByClassAndCluId(E entity, Object cluid) {
        return getEntityByClassAndCluId((Class<E>) entity.getClass(), cluid);
    }

    /**
     * The simple class name is used as the entity name, so this works only for entities that keep
     * the default JPA entity name.
     */
    public <E extends AuditedEntity<?>> E getEntityByClassAndCluId(Class<E> entityClass, Object cluid) {
        return runJPQLQueryWithSingleResult(
                "SELECT entity FROM " + entityClass.getSimpleName() + " entity WHERE entity.cluid = ? ", entityClass, cluid);
    }

    /**
     * A bulk DELETE run through the CRUD manager. Entities already loaded into the persistence
     * context are not updated by it, and the entity argument supplies only its class.
     */
    public <E extends AuditedEntity<?>> void deleteEntityByClassAndCluId(E entity, Object cluid) {
        getCrudManager().executeUpdate(
                "DELETE FROM " + entity.getClass().getSimpleName() + " entity WHERE entity.cluid = ? ", new Object[]{cluid});
    }

    @Override
    public Partner getPartner(String cluid){
        Partner ret;
        // Calling size() on each lazy collection makes Hibernate load it while the session is
        // open, so the returned partner can be read after the transaction ends. For internal
        // documents the signature sections are loaded too. A missing partner returns null and
        // nothing is loaded.
        ret = runJPQLQueryWithSingleResult(
                "FROM " + Partner.class.getSimpleName() + " entity WHERE entity.cluid = ?" , Partner.class, cluid);
        if(ret!=null){
            ret.getPartnerRoles().size();
            ret.getPartnerRolesSjm().size();
            ret.getContacts().size();
            ret.getCosts().size();
            ret.getRealizationRevenues().size();
            ret.getAssignmentRevenues().size();
            ret.getOwnedDocumentsInDms().size();
            for(Document document : ret.getOwnedDocumentsInDms()) {
                if(document instanceof InternalDocument) {
                    InternalDocument iDoc = (InternalDocument) document;
                    iDoc.getPrnSignatureSections().size();
                }
            }
            ret.getModels().size();
            ret.getTaskNotification().size();
            ret.getDcCosts().size();
            ret.getDcRealizationRevenues().size();
            ret.getDcAssignmentRevenues().size();
        }
        return ret;
    }

    public <E extends AuditedEntity<?>> List<E> runJPQLQuery(String jpql, int firstResult, int numberOfResults,
            Class<E> clazz, Object... params) {
        // Paging example: firstResult 20 with numberOfResults 10 returns rows 21 to 30. Parameters
        // bind by position from 1, so params[0] fills the first placeholder; a null array binds
        // nothing.
        TypedQuery<E> query = getEntityManager().createQuery(jpql, clazz);
        query.setMaxResults(numberOfResults);
        query.setFirstResult(firstResult);
        if (params != null) {
            for (int pos=0; pos < params.length; pos++) {
                query.setParameter(pos+1, params[pos]);
            }
        }
        return query.getResultList();
    }

    /**
     * Names are compared without regard to case and the first match is returned, so "loan" finds
     * an entity named "Loan"; returns null when no managed entity has that name.
     */
    public EntityType<?> getEntityTypeByEntityName(String entityName) {
        Set<EntityType<?>> entities = em.getMetamodel().getEntities();
        for (EntityType<?> entity : entities) {
            if (entity.getName().equalsIgnoreCase(entityName)) {
                return entity;
            }
        }
        return null;
    }

    public String getDbTableNameByJavaType(EntityType<?> entityType) {
        Table table = entityType.getJavaType().getAnnotation(Table.class);
        if (table != null) {
            return table.name();
        } else {
            return null;
        }
    }

    public void truncateStageTable(String stageTableEntityName) {
        final EntityType<?> entityType = getEntityTypeByEntityName(stageTableEntityName);
        if (entityType == null) {
            throw new IllegalArgumentException(stageTableEntityName + " entity not found.");
        }
        List<Class> intrfcs = Arrays.asList(entityType.getJavaType().getInterfaces());
        if (!intrfcs.contains(StageCommon.class)) {
            throw new IllegalArgumentException(stageTableEntityName + " entity is not a stage table.");
        }
        final String dbTableName = getDbTableNameByJavaType(entityType);
        if (dbTableName == null) {
            throw new IllegalArgumentException("Table for " + stageTableEntityName + " not found.");
        }
        logger.debug("dbTableName: " + dbTableName);
        final String procName = CS_UTL_DDL_PACKAGE_NAME + "." + TRUNCATE_TABLE_PROC_NAME;
        EntityManager em = getEntityManager();
        Session session = em.unwrap(Session.class);
        // The work runs on the JDBC connection behind the current Hibernate session, so the
        // procedure shares the caller's transaction.
        session.doWork(new Work() {

            public void execute(Connection connection) throws SQLException {

                CallableStatement stmt = null;
                DbLogProcessor dbLogProcessor = null;
                try {
                    // beforeCall runs before the procedure and afterCall runs in the finally
                    // block, so the two stay paired even when the call fails.
                    dbLogProcessor = new DbLogProcessor(connection, session, logger);
                    dbLogProcessor.beforeCall();
                    logger.debug("Stored procedure started:" + procName);

                    // JDBC escape syntax for calling cs_utl_ddl.truncate_table; the table name
                    // goes in as its single string parameter, not spliced into the SQL text.
                    stmt = connection.prepareCall("{ call " + procName + "(?) }");
                    stmt.setString(1, dbTableName);
                    stmt.execute();

                    logger.debug("Stored procedure finished:" + procName);
                } catch (Exception exc) {
                    // The failure is recorded on the execution log first. It is then wrapped in a
                    // SQLException, the only checked exception Work.execute may throw, with the
                    // original kept via initCause.
                    batchExecutionLogManager.updateBatchExecutionLog(CSBatchExecutionLogManager.BatchJobExitCode.CRITICAL_PROCESSING_ERROR, "Table " + dbTableName + " truncate failed.", exc, 0);
                    SQLException sqlExc = new SQLException();
                    sqlExc.initCause(exc);
                    throw sqlExc;
                } finally {
                    if (dbLogProcessor != null) {
                        dbLogProcessor.afterCall();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                }
            }

        });
        logger.info("Database table " + dbTableName + " truncated for entity " + stageTableEntityName + " stage table.");
    }

    /**
     * A null or empty list returns without touching the database; otherwise all entries are saved
     * in one batch under the system context.
     */
    public void logBatchItemLogList(List<CSBatchItemsProcessingLog> batchItemsLogList) {
        if (batchItemsLogList == null || batchItemsLogList.size() == 0) {
            return;
        }
        saveBatch(batchItemsLogList, getMethodExecutionContext(), true);
    }

    /**
     * Both dates are cut to midnight in the default time zone before counting. So 23:00 on one day
     * to 01:00 the next gives 1, a reversed pair gives a negative count, and a null argument gives
     * null.
     */
    protected Integer getDaysBetween(Date fromDate, Date toDate) {
        if (fromDate == null || toDate == null) {
            return null;
        }
        return Days.daysBetween(new DateTime(fromDate).withTimeAtStartOfDay(),
                new DateTime(toDate).withTimeAtStartOfDay()).getDays();
    }

    @Override
    public Date getPreviousWorkingDayIfHoliday(Date tentativeDate,Date sysdate) {
        Date result = new Date(tentativeDate.getTime());
        Calendar previousWorkingDate = Calendar.getInstance();
        previousWorkingDate.setTime(tentativeDate);
        // A date on or before sysdate is pushed forward one day at a time until it is strictly
        // after it. Equality compares exact milliseconds, so a time of day on either argument
        // changes where the loop stops. Both arguments must be non-null.
        while(previousWorkingDate.getTime().before(sysdate) || previousWorkingDate.getTime().equals(sysdate)){
            previousWorkingDate.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Steps back over consecutive holidays, which can carry the date back onto or before
        // sysdate.
        while (holidayManager.isHoliday(previousWorkingDate.getTime())) {
            previousWorkingDate.add(Calendar.DAY_OF_MONTH, -1);
        }
        result = previousWorkingDate.getTime();
        // That case falls back to searching forward. Example: sysdate the 10th, tentative the 9th.
        // The first loop gives the 11th. If the 11th is a holiday and the 10th is not, the second
        // loop stops on the 10th, which equals sysdate, so the 11th goes to
        // getNextWorkingDayIfHoliday and the next workday found from it is returned.
        if(previousWorkingDate.getTime().before(sysdate) || previousWorkingDate.getTime().equals(sysdate)){
            previousWorkingDate.add(Calendar.DAY_OF_MONTH, 1);
            result=getNextWorkingDayIfHoliday(previousWorkingDate.getTime(),sysdate);
        }
        return result;
    }

    @Override
    public Date getNextWorkingDayIfHoliday(Date tentativeDate,Date sysdate) {
        Date nextWorkingDate = new Date(tentativeDate.getTime());
        // A copy of the input comes back unchanged only when it is not a holiday and lies after
        // sysdate; otherwise the holiday manager's next workday after tentativeDate is returned as
        // given.
        if (holidayManager.isHoliday(nextWorkingDate) || nextWorkingDate.before(sysdate) || nextWorkingDate.equals(sysdate)) {
            nextWorkingDate = holidayManager.getNextWorkday(tentativeDate);
        }
        return nextWorkingDate;
    }

    /**
     * Calls the cleanup procedure and turns the outcome into an exit code instead of letting a
     * failure propagate.
     */
    public CSBatchExecutionLogManager.BatchJobExitCode doClearAllProcessingFlagsTask() {
        EntityManager em = getEntityManager();
        Session session = em.unwrap(Session.class);
        try {
            session.doWork(new Work() {
                public void execute(Connection connection) throws SQLException {
                    String procToCall = COMMON_PACKAGE_NAME + "." + CLEAR_ALL_PROCESSING_FLAGS_PROC;
                    CallableStatement stmt = null;
                    try {
                        // No parentheses, since this procedure takes no arguments.
                        stmt = connection.prepareCall("{ call " + procToCall + " }");
                        stmt.execute();
                    } catch (Exception exc) {
                        batchExecutionLogManager.updateBatchExecutionLog(CSBatchExecutionLogManager.BatchJobExitCode.CRITICAL_PROCESSING_ERROR, "Processing flag cleaning error.", exc, 0);
                        SQLException sqlExc = new SQLException();
                        sqlExc.initCause(exc);
                        throw sqlExc;
                    } finally {
                        if (stmt != null) {
                            stmt.close();
                        }
                    }
                }
            });
        } catch (Exception exc) {
            // Any failure inside the work, already written to the execution log above, lands here;
            // the exception itself is dropped and only the exit code reports it.
            return CSBatchExecutionLogManager.BatchJobExitCode.CRITICAL_PROCESSING_ERROR;
        }
        return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
    }

    @Override
    public Date getSystemDate() {
        Date sysdate = null;
        try {
            SystemPropertyEntity property = systemPropertyManager.getSystemProperty("wdp/sysdate/sysdate");
            // actualDate true means the date follows the real clock, which is what
            // setSystemDate(null) stores.
            if (Boolean.TRUE.equals(property.getActualDate())) {
                // Formatting now with the day-resolution format and parsing it back drops the time
                // of day.
                String actualDate = new SimpleDateFormat(DateResolution.DAY.getDateFormat()).format(new Date());
                return DateResolutionUtil.toDate(actualDate);
            }
            sysdate = SystemPropertyManagerUtil.getSystemPropertyValueAsDate(property.getValue());
        } catch (SystemPropertyNotFoundException e) {
            logger.warn("'wdp/sysdate/sysdate' property not found");
        }

        // Covers both a missing property and a stored value that converts to null; either way
        // today's date without time is used.
        if (sysdate == null) {
            String actualDate = new SimpleDateFormat(DateResolution.DAY.getDateFormat()).format(new Date());
            sysdate = DateResolutionUtil.toDate(actualDate);
        }
        return sysdate;
    }

    @Override
    public Date getSysdateWithTime() {
        // Get sysdate from the system property (it may be set to some past date)
        String date = new SimpleDateFormat("yyyy-MM-dd").format(getSystemDate());
        // Actual time of day is used
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date());

        Date sysdateWithTime = null;
        try {
            // Joins the day from getSystemDate with the current clock time, so a stored day D read
            // at 14:05:30 yields D at 14:05:30. A parse failure is rethrown unchecked.
            sysdateWithTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date + " " + time);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        return sysdateWithTime;
    }

    public void setSystemDate(Date systemDate) {
        // A non-null date is stored in the descriptor's resolution with actualDate false. Null
        // clears the value and sets actualDate true, which makes getSystemDate follow the real
        // clock. The update runs under the bean's system context.
        SystemPropertyEntity systemDateProperty = systemPropertyManager.getSystemProperty("wdp", "sysdate", "sysdate");
        DateFieldDescriptor descriptor = (DateFieldDescriptor) systemDateProperty.getDescriptor();
        String sysdate = null;
        if (systemDate != null) {
            sysdate = systemPropertyManager.convertDateValueToString(systemDate, descriptor.getResolution());
            systemDateProperty.setValue(sysdate);
            systemDateProperty.setActualDate(false);
            logger.info("Setting sysdate property finished with the following parameters:value:" + sysdate
                    + ", actualDate:false");
        }
        else {
            systemDateProperty.setValue(sysdate);
            systemDateProperty.setActualDate(true);
            logger.info("Setting sysdate property finished with the following parameters:value:" + sysdate
                    + ", actualDate:true");
        }
        systemPropertyManager.updateSystemProperty(systemDateProperty, getMethodExecutionContext());
    }

    protected void increaseFailedItemCount() {
        // String.valueOf turns a missing MDC key into the text "null", so all calls made without a
        // batchExecutionLogID share one counter. merge adds atomically and starts a new run at 1.
        failedItemCounts.merge(String.valueOf(MDC.get("batchExecutionLogID")), 1, Integer::sum);
    }

    public int getFailedItemCount() {
        // Zero for a run that has not recorded any failure yet, including the shared "null" key.
        return failedItemCounts.getOrDefault(String.valueOf(MDC.get("batchExecutionLogID")), 0);
    }

    /**
     * Each call logs the item and adds one to the run's failure count. When the count reaches
     * abortAfterFailureCount, the original exception is rethrown. With a limit of 3, the third
     * failure aborts, and with a limit of 0 or less, the first one does.
     */
    public void handleError(Exception exc, String message, int abortAfterFailureCount, String taskName, Object entity) throws Exception {
        logger.error("Error in task " + taskName, exc);
        // The item entry carries the message, followed by ":" and the exception text when an
        // exception is given; the check below counts the failure just added.
        batchItemsProcessingLogManager.makeLogEntry(entity, CSBatchExecutionLogManager.BatchJobExitCode.NON_CRITICAL_ERROR, message + (exc != null ? ":" + exc.getMessage() : ""));
        increaseFailedItemCount();
        if (getFailedItemCount() >= abortAfterFailureCount) throw exc;
    }

    /**
     * Builds a SQL LIKE pattern, so "MERGE" becomes "%,MERGE%". Matching is by substring on the
     * stored comma-prefixed list.
     */
    public String getProcessingFlagLike(String processingFlag) {
        //At the beginning "%" is added because one processing flag starting
        //with "," is not found otherwise
        return "%," + processingFlag + "%";
    }

    @Override
    public void addProcessingFlag(String processingFlag, CSDynamicBaseEntity entity) {
        if (!hasProcessingFlag(processingFlag, entity)) {
            // Flags are stored as one string with a comma before each name, such as
            // ",MERGE,POST_PROCESSED". A flag already present is not appended again, and adding
            // MERGE to an empty string gives ",MERGE".
            entity.setProcessingFlags(StringUtils.ifEmpty(entity.getProcessingFlags(), "") + "," + processingFlag);
        }
    }

    @Override
    public void removeProcessingFlag(String processingFlag, CSDynamicBaseEntity entity) {
        if (hasProcessingFlag(processingFlag, entity)) {
            // Splitting a comma-prefixed list yields an empty first token, which the loop skips.
            // Every exact copy of the flag is dropped, so ",A,B,A" without A becomes ",B", and
            // removing the only flag leaves an empty string.
            String[] processingFlags = entity.getProcessingFlags().split(",");
            StringBuilder sb = new StringBuilder();
            for (String currProcessingFlag : processingFlags) {
                if (!currProcessingFlag.isEmpty() && !currProcessingFlag.equals(processingFlag)) {
                    sb.append(",");
                    sb.append(currProcessingFlag);
                }
            }
            entity.setProcessingFlags(sb.toString());
        }
    }

    @Override
    public boolean hasProcessingFlag(String processingFlag, CSDynamicBaseEntity entity) {
        // A null entity, flag list or flag name gives false; otherwise the result is true when
        // ",name" appears anywhere in the stored string.
        return entity != null && entity.getProcessingFlags() != null && processingFlag != null && entity.getProcessingFlags().indexOf("," + processingFlag) >= 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BusinessEntityHolder> T getImplementation(T businessEntityHolder) {
        if (businessEntityHolder instanceof HibernateProxy) {
            // The lazy initializer loads the proxied entity if it is not loaded yet and returns
            // the real object behind it; other holders come back as given.
            return (T)((HibernateProxy)businessEntityHolder).getHibernateLazyInitializer().getImplementation();
        }
        else {
            return businessEntityHolder;
        }
    }

    public String getBaseCurrency() {
        // Delegates to the RateHelper singleton on every call.
        return RateHelper.getInstance().getBaseCurrency();
    }

    /**
     * Delete entities from stage table based on state.
     * @param stageTableEntityName name of the stage table entity
     * @param state state of the rows to delete
     */
    public void deleteFromStageByState(String stageTableEntityName, String state) {
        // Same three stage-table checks as truncateStageTable, each failing with
        // IllegalArgumentException before any SQL runs.
        final EntityType<?> entityType = getEntityTypeByEntityName(stageTableEntityName);
        if (entityType == null) {
            throw new IllegalArgumentException(stageTableEntityName + " entity not found.");
        }
        List<Class> intrfcs = Arrays.asList(entityType.getJavaType().getInterfaces());
        if (!intrfcs.contains(StageCommon.class)) {
            throw new IllegalArgumentException(stageTableEntityName + " entity is not a stage table.");
        }
        final String dbTableName = getDbTableNameByJavaType(entityType);
        if (dbTableName == null) {
            throw new IllegalArgumentException("Table for " + stageTableEntityName + " not found.");
        }
        logger.debug("dbTableName: " + dbTableName);

        // quotes in the state are doubled so that it stays a single SQL literal
        String escapedState = state == null ? null : state.replace("'", "''");
        // The statement is built as text and run as native SQL. A null state is formatted as the
        // word null inside quotes, so it matches rows whose state is that text, not rows whose
        // state is SQL NULL.
        executeNativeSql(String.format("DELETE FROM %s WHERE STATE = '%s'", dbTableName, escapedState));

        logger.info("Database table " + dbTableName + " was cleaned for entity " + stageTableEntityName + " stage table from state "
                + state + ".");
    }

    public void fireLoanPostProcessRule(MethodExecutionContext executionContext, Long loanId) {
        BasicLoan loan = find(BasicLoan.class, loanId);
        //fire rule
        WebdpRule.RuleFiringContext ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);
        // Flag order decides the work. MERGE recomputes the description before the product code
        // rule; PRODUCT_CODE_CHANGED or a missing logical product code runs the rule alone; a loan
        // with none of these gets no rule. POST_PROCESSED is then added, only once, and the loan
        // is saved under the caller's context.
        if (hasProcessingFlag("MERGE", loan)) {
            descriptionManager.calculateDescription(loan);
            ruleExecutor.fireRule("ComputeLogicalProductCodeRule", loan, ruleFiringContext);
        } else if (hasProcessingFlag("PRODUCT_CODE_CHANGED", loan)) {
            ruleExecutor.fireRule("ComputeLogicalProductCodeRule", loan, ruleFiringContext);
        } else if (loan.getLogicalProductCode() == null) {
            ruleExecutor.fireRule("ComputeLogicalProductCodeRule", loan, ruleFiringContext);
        }

        addProcessingFlag("POST_PROCESSED", loan);
        save(loan, executionContext);
    }

    protected void callStoredProcedureInPackage(final String packageName, final String procedureName, final int abortAfterFailureCount) {
        // Parsed on every call; see SEQUENCE_STEPPER for what a bad property does here.
        final int sequenceStepper = Integer.parseInt(SEQUENCE_STEPPER);
        EntityManager em = getEntityManager();
        Session session = em.unwrap(Session.class);
        session.doWork(new Work() {
            public void execute(Connection connection) throws SQLException {
                int processedRecordCount = 0;
                String procToCall = packageName + "." + procedureName;
                CallableStatement stmt = null;
                DbLogProcessor dbLogProcessor = null;
                try {
                    dbLogProcessor = new DbLogProcessor(connection, session, logger, batchItemsProcessingLogManager);
                    dbLogProcessor.beforeCall();

                    // The procedure takes the sequence stepper and the failure limit as inputs and
                    // reports the processed record count through its third, OUT parameter.
                    stmt = connection.prepareCall("{ call " + procToCall + "(?, ?, ?) }");

                    stmt.setInt(1, sequenceStepper);
                    stmt.setInt(2, abortAfterFailureCount);
                    stmt.registerOutParameter(3, Types.INTEGER);

                    stmt.execute();

                    processedRecordCount = stmt.getInt(3);

                    // The item count reaches the execution log only after a successful call. If
                    // the call itself fails, the count given in the failure entries stays 0.
                    CSBatchExecutionLog batchExecutionLog = batchExecutionLogManager.findBatchExecutionLog();
                    batchExecutionLog.setItemCount(BigDecimal.valueOf(processedRecordCount));
                    batchExecutionLogManager.updateBatchExecutionLog(batchExecutionLog);

                } catch (Exception exc) {
                    // Only the limit error 20132, arriving as the thrown exception or its cause,
                    // gets the dedicated "max failure limit" log entries. Every other failure
                    // falls through to the generic message below.
                    if (exc instanceof SQLException || exc.getCause() instanceof SQLException) {
                        SQLException cause = exc instanceof SQLException ? (SQLException)exc : (SQLException)exc.getCause();
                        // Example: with a limit of 5, both entries read "Max failure limit (5)
                        // reached." followed by the called procedure's name and "procedure
                        // failed."
                        if (cause.getErrorCode() == TOO_MANY_ERRORS_ERR_CODE) {
                            batchExecutionLogManager.updateBatchExecutionLog(
                                    CSBatchExecutionLogManager.BatchJobExitCode.CRITICAL_PROCESSING_ERROR,
                                    "Max failure limit (" + abortAfterFailureCount + ") reached. " + procToCall +" procedure failed.",
                                    cause,
                                    processedRecordCount);
                            batchItemsProcessingLogManager.makeLogEntry(null, CSBatchExecutionLogManager.BatchJobExitCode.CRITICAL_PROCESSING_ERROR,
                                    "Max failure limit (" + abortAfterFailureCount + ") reached. " + procToCall +" procedure failed.");
                            // CSOperationException can be thrown from execute, which declares only
                            // SQLException, so it is unchecked. Throwing here skips the generic
                            // entry below, so a limit error produces one execution-log update, not
                            // two.
                            throw new CSOperationException(cause);
                        }
                    }
                    batchExecutionLogManager.updateBatchExecutionLog(CSBatchExecutionLogManager.BatchJobExitCode.CRITICAL_PROCESSING_ERROR,
                            "Stored procedure " + procToCall + " failed.",
                            exc,
                            processedRecordCount);
                    throw new CSOperationException(exc);
                } finally {
                    if (dbLogProcessor != null) {
                        dbLogProcessor.afterCall();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                }
            }
        });
    }

    /**
     * Clears the online UI caches.
     */
    public void refreshUICaches() {
        // The UrlHelperManager bean is looked up through EJBHelper on every call rather than
        // injected.
        UrlHelperManager urlHelperManager = EJBHelper.getInstance().getEjb(UrlHelperManager.class);
        urlHelperManager.callOnlineCacheClearURL();
    }
}
