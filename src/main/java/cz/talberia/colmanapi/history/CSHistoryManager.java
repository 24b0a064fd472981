/*
 * Declares local lookups over audited entity revisions: mapping a date to a revision number,
 * reading an entity of a given class and id at a revision, reading the current revision date, and
 * finding an entity's most recent or next revision.
 */
package cz.talberia.colmanapi.history;

import cz.talberia.colman.model.audit.BusinessHistoryInterface;

import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BaseEntity;

import java.util.Date;

import javax.ejb.Local;

/**
 * Business interface of {@code CSHistoryManagerBean}.
 */
@Local
public interface CSHistoryManager {

    BaseEntity getEntityByRevisionNumber(Class<? extends BaseEntity> entityClass, Long entityId, Long revisionId);

    Long getRevisionNumberByDate(Date date);

    Date getCurrentRevisionDate();

    BaseEntity loadHistoryEntity(BusinessHistoryInterface<?> businessHistoryInterface);

    Long getMostRecentRevisionForEntity(AuditedEntity<?> auditedEntity);

    <T> Long getNextRevisionForEntity(Class< ? extends AuditedEntity<?>> entityClass, T entityId, Long revision);
}
