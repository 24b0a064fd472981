/*
 * Local EJB contract with shared helpers for batch jobs: generic entity queries, and saves and
 * deletes keyed by class and cluid. It also covers staging table upkeep, working-day and system
 * date handling, processing flags on entities, failure counting and error handling. A few
 * post-processing and cache refresh calls complete it. Most methods are generic over
 * AuditedEntity, so one bean serves many entity classes.
 */
package cz.talberia.colmanapi.batch;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.batchprocessing.CSBatchItemsProcessingLog;
import cz.talberia.colman.model.partner.Partner;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.ejb.Local;
import javax.persistence.metamodel.EntityType;

/**
 * Business interface of {@code CSBatchManagerBean}.
 */
@Local
public interface CSBatchManager {

    MethodExecutionContext getMethodExecutionContext();

    <T extends AuditedEntity<?>> List<T> findBusinessData(Class<T> clazz, Date businessDataFrom, Date businessDataTo);

    <T extends AuditedEntity<?>> List<T> findBusinessData(Class<T> clazz);

    <T extends AuditedEntity<?>> List<T> findBusinessData(Class<T> clazz, String state);

    <T extends AuditedEntity<?>> List<T> findAllNotDeleted(Class<T> clazz);

    <E extends AuditedEntity<?>> E saveEntity(E entity, MethodExecutionContext executionContext);

    <E extends AuditedEntity<?>> E getEntityByClassAndCluId(E entity, Object cluid);

    <E extends AuditedEntity<?>> E getEntityByClassAndCluId(Class<E> entityClass, Object cluid);

    <E extends AuditedEntity<?>> void deleteEntityByClassAndCluId(E entity, Object cluid);

    Partner getPartner(String cluid);

    <E extends AuditedEntity<?>> List<E> runJPQLQuery(String jpql, int firstResult, int numberOfResults, Class<E> clazz, Object... params);

    /**
     * Together with the next method, this maps an entity name to its JPA metamodel type and then
     * to the table name behind it.
     */
    EntityType<?> getEntityTypeByEntityName(String entityName);

    String getDbTableNameByJavaType(EntityType<?> entityType);

    void truncateStageTable(String stageTableEntityName);

    void logBatchItemLogList(List<CSBatchItemsProcessingLog> batchItemsLogList);

    /**
     * Both date methods take a tentative date and the system date; the names say this one moves
     * back to a working day and the next one moves forward.
     */
    Date getPreviousWorkingDayIfHoliday(Date tentativeDate,Date sysdate);

    Date getNextWorkingDayIfHoliday(Date tentativeDate,Date sysdate);

    CSBatchExecutionLogManager.BatchJobExitCode doClearAllProcessingFlagsTask();

    Date getSystemDate();

    Date getSysdateWithTime();

    void setSystemDate(Date systemDate);

    int getFailedItemCount();

    /**
     * Declared to throw Exception, so each caller must catch or rethrow it; abortAfterFailureCount
     * is the same limit that the batch task methods take.
     */
    void handleError(Exception exc, String message, int abortAfterFailureCount, String taskName, Object entity) throws Exception;

    String getProcessingFlagLike(String processingFlag);

    /**
     * Add, remove and check work together on one flag string per entity.
     */
    void addProcessingFlag(String processingFlag, CSDynamicBaseEntity entity);

    void removeProcessingFlag(String processingFlag, CSDynamicBaseEntity entity);

    boolean hasProcessingFlag(String processingFlag, CSDynamicBaseEntity entity);

    <T extends BusinessEntityHolder> T getImplementation(T businessEntityHolder);

    String getBaseCurrency();

    void deleteFromStageByState(String stageTableEntityName, String state);

    void fireLoanPostProcessRule(MethodExecutionContext executionContext, Long loanId);

    void refreshUICaches();

    /** Inherited from the bean's CRUD base: loads an entity by class and id. */
    <ID extends Serializable, E extends AuditedEntity<?>> E find(Class<E> clazz, ID id);
}
