/*
 * Local EJB contract that runs the modeling recalculation for one modeling id under the caller's
 * execution context.
 */
package cz.talberia.colmanapi.batch;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code ModelingBatchManagerBean}.
 */
@Local
public interface ModelingBatchManager {

    void doModelingRecalcProcessTask(Long modelingId, MethodExecutionContext methodExecutionContext);
}
