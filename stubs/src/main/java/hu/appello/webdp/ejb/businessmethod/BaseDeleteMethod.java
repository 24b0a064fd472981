/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.businessmethod;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.common.AuditedEntity;

/** The delete method of an entity: {@link #doDelete}, by default the {@link CrudManager} delete. */
public abstract class BaseDeleteMethod<E> extends WebdpOperationMethod<Void, E> {

    private static final long serialVersionUID = 1L;

    protected BaseDeleteMethod(String methodKey) {
        super(methodKey);
    }

    @Override
    protected Void doProcess(E entity) {
        doDelete(entity);
        return null;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void doDelete(E entity) {
        getCrudManager().delete((AuditedEntity) entity, getExecutionContext());
    }
}
