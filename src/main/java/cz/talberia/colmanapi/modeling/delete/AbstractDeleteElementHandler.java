/*
 * Generic delete contract shared by the per-type handlers: remove one element of type E from a
 * ModelingEntity and return the resulting AllocationGraph.
 */
package cz.talberia.colmanapi.modeling.delete;

import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

/**
 * Business interface of {@code AbstractDeleteElementHandlerBean}.
 */
public interface AbstractDeleteElementHandler<E extends AttachableToModel<?>> {

    AllocationGraph deleteElement(E rel, ModelingEntity modelingEntity, MethodExecutionContext ctx);
}
