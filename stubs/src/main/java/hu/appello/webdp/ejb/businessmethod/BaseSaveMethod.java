/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.businessmethod;

import org.hibernate.Hibernate;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.common.AuditedEntity;

/**
 * The save method of an entity: {@link #doSave} (by default the {@link CrudManager} save), then {@link #afterSave}
 * on the instance doSave hands back; what the method returns is that instance as stored.
 */
public abstract class BaseSaveMethod<R, E> extends WebdpOperationMethod<R, E> {

    private static final long serialVersionUID = 1L;

    protected BaseSaveMethod(String methodKey) {
        super(methodKey);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected R doProcess(E entity) {
        E saved = doSave(entity);
        afterSave(saved);
        return (R) stored(saved);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected E doSave(E entity) {
        return (E) getCrudManager().save((AuditedEntity) entity, getExecutionContext());
    }

    protected void afterSave(E entity) {
    }

    /**
     * The instance as stored: one the persistence context holds, or whose row exists, as it is; one without an id
     * (that doSave handed back unsaved) stays unsaved. One with an id that has no row (a replacing copy that
     * afterSave marks -1) is stored now as a new row under the id the database gives it, by a merge, so that the
     * stored entities it names are taken as they are; the merged instance is handed back.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private E stored(E entity) {
        if (!(entity instanceof AuditedEntity) || getCrudManager().contains(entity)) {
            return entity;
        }
        AuditedEntity audited = (AuditedEntity) entity;
        if (audited.getId() == null || getCrudManager().find(Hibernate.getClass(entity), audited.getId()) != null) {
            return entity;
        }
        audited.setId(null);
        return getCrudManager().merge(entity);
    }
}
