/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.businessmethod;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.common.AuditedEntity;

/** The save method of an entity: {@link #doSave} (by default the {@link CrudManager} save), then {@link #afterSave}. */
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
        return (R) saved;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected E doSave(E entity) {
        return (E) getCrudManager().save((AuditedEntity) entity, getExecutionContext());
    }

    protected void afterSave(E entity) {
    }
}
