/*
 * Reads Hibernate Envers audit data through the bean's EntityManager: an entity's state at a
 * revision, the revision for a date, the current revision's date, and an entity's latest or next
 * revision number. Each of these reader methods saves the current flush mode, switches to COMMIT,
 * queries through a fresh AuditReader and then puts the old mode back. loadHistoryEntity instead
 * reloads a history record with the inherited find and returns the entity it records.
 */
package cz.talberia.colmanejb.history;

import cz.talberia.colman.model.audit.BusinessHistoryInterface;
import cz.talberia.colmanapi.history.CSHistoryManager;

import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.RevisionInfo;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BaseEntity;

import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;

import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager used for auditing
 *
 */
@Stateless()
public class CSHistoryManagerBean extends AbstractManager implements CSHistoryManager {
    private static final Logger logger = LoggerFactory.getLogger(CSHistoryManagerBean.class);

    public BaseEntity getEntityByRevisionNumber(Class<? extends BaseEntity> entityClass, Long entityId, Long revisionId) {
        final EntityManager entityManager = getEntityManager();
        final FlushModeType previousFlushModeType = entityManager.getFlushMode();
        // Under COMMIT the persistence context is not required to flush pending changes before the
        // audit query runs.
        entityManager.setFlushMode(FlushModeType.COMMIT);
        AuditReader reader = AuditReaderFactory.get(entityManager);
        BaseEntity result = reader.find(entityClass, entityId, revisionId);
        entityManager.setFlushMode(previousFlushModeType);
        return result;
    }

    /**
     * Envers resolves the date to the highest revision created on or before it; the cast assumes
     * revision numbers are Long.
     */
    public Long getRevisionNumberByDate(Date date) {
        final EntityManager entityManager = getEntityManager();
        final FlushModeType previousFlushModeType = entityManager.getFlushMode();
        entityManager.setFlushMode(FlushModeType.COMMIT);
        AuditReader reader = AuditReaderFactory.get(entityManager);
        Long revNo = (Long) reader.getRevisionNumberForDate(date);
        entityManager.setFlushMode(previousFlushModeType);
        return revNo;
    }


    /**
     * Returns the date of the current revision.
     */
    public Date getCurrentRevisionDate() {
        final EntityManager entityManager = getEntityManager();
        final FlushModeType previousFlushModeType = entityManager.getFlushMode();
        entityManager.setFlushMode(FlushModeType.COMMIT);
        AuditReader reader = AuditReaderFactory.get(entityManager);
        // Passing true makes Envers persist the current transaction's revision entity if it is not
        // persisted yet.
        RevisionInfo revisionEntity = reader.getCurrentRevision(RevisionInfo.class, true);
        entityManager.setFlushMode(previousFlushModeType);
        return revisionEntity.getRevisionDate();
    }

    /**
     * Reloads the given history record and returns the entity it belongs to.
     */
    public BaseEntity loadHistoryEntity(BusinessHistoryInterface<?> businessHistoryInterface) {
        // Precondition: the argument must implement AuditedEntity with a Long id, and the reloaded
        // record must implement BusinessHistoryInterface, otherwise a cast fails.
        AuditedEntity<Long> entity = (AuditedEntity) businessHistoryInterface;
        entity = super.find(entity.getClass(), entity.getId());
        BusinessHistoryInterface businessHistory = (BusinessHistoryInterface) entity;
        final BaseEntity baseEntity = businessHistory.getEntity();
        // These return values are discarded; the calls only touch the recorded entity before it is
        // handed back.
        baseEntity.getId();
        baseEntity.getCreateTime();
        baseEntity.getClass();
        return baseEntity;
    }

    @Override
    public Long getMostRecentRevisionForEntity(AuditedEntity<?> auditedEntity) {
        // An entity without an id has no revisions to read, so null is returned before the flush
        // mode is touched.
        if (auditedEntity == null || auditedEntity.getId() == null) {
            return null;
        }

        final EntityManager entityManager = getEntityManager();
        final FlushModeType previousFlushModeType = entityManager.getFlushMode();
        entityManager.setFlushMode(FlushModeType.COMMIT);
        AuditReader reader = AuditReaderFactory.get(entityManager);
        try {
            if (auditedEntity.getId() == null) {
                return null;
            }
            // Envers lists revision numbers in ascending order, so the last one is the latest; for
            // [3, 7, 12] the result is 12.
            List<Number> revNumbers = reader.getRevisions(auditedEntity.getClass(), auditedEntity.getId());
            if (revNumbers == null || revNumbers.size() == 0) {
                return null;
            }
            return (Long) revNumbers.get(revNumbers.size() -1);
        } catch (RuntimeException re) {
            logger.error("Error getting revision:", re);
            return null;
        } finally {
            // Restoring in finally covers every exit, including the early null returns.
            entityManager.setFlushMode(previousFlushModeType);
        }
    }

    public <T> Long getNextRevisionForEntity(Class< ? extends AuditedEntity<?>> entityClass, T entityId, Long revision) {
        final EntityManager entityManager = getEntityManager();
        final FlushModeType previousFlushModeType = entityManager.getFlushMode();
        entityManager.setFlushMode(FlushModeType.COMMIT);
        AuditReader reader = AuditReaderFactory.get(entityManager);
        try {
            if (entityId == null) {
                return null;
            }
            List<Number> revNumbers = reader.getRevisions(entityClass, entityId);
            if (revNumbers == null || revNumbers.size() == 0) {
                return null;
            }
            // indexOf matches by equals, so the given revision must equal a listed number of the
            // same type. With [3, 7, 12], revision 7 is at index 1 and yields 12; revision 12 is
            // last and revision 5 is absent, and both yield null.
            int revisionIndex = revNumbers.indexOf(revision);
            if (revisionIndex == -1 || revisionIndex == revNumbers.size() -1) {
                return null;
            }
            return (Long) revNumbers.get(revisionIndex + 1);
        } catch (RuntimeException re) {
            logger.error("Error getting next revision:", re);
            return null;
        } finally {
            entityManager.setFlushMode(previousFlushModeType);
        }
    }
}
