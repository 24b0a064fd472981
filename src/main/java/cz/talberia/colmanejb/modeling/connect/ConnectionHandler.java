/*
 * Contract for creating and dropping links between a typed source and target model element within
 * a modeling entity.
 */
package cz.talberia.colmanejb.modeling.connect;

import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ModelingEntity;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.util.List;

public interface ConnectionHandler<S extends AttachableToModel<?>, T extends AttachableToModel<?>> {

    public void createConnection(S source, T target, ModelingEntity modelingEntity, MethodExecutionContext ctx);

    public void dropConnection(S source, T target, ModelingEntity modelingEntity, MethodExecutionContext ctx);

    /**
     * Links one source to several targets in a single call.
     */
    public void createConnections(S source, List<T> targets, ModelingEntity modelingEntity, MethodExecutionContext ctx);
}
