/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.webdpbusinessmethod;

import hu.appello.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.EJBHelper;

/** A business method that works on the entity through the {@link CrudManager}: {@link #doProcess} does the work. */
public abstract class WebdpOperationMethod<R, E> extends WebdpBusinessMethod<R, E> {

    private static final long serialVersionUID = 1L;

    protected WebdpOperationMethod(String methodKey) {
        super(methodKey);
    }

    protected CrudManager getCrudManager() {
        return EJBHelper.getInstance().getEjb(CrudManager.class);
    }

    @Override
    protected R process(E entity) {
        return doProcess(entity);
    }

    protected abstract R doProcess(E entity);
}
