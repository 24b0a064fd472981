/*
 * Local EJB business interface with one operation that turns a SnapshotGraph into an
 * AllocationGraphStructure, given the method execution context and a rule firing context.
 */
package cz.talberia.colmanapi.modeling.snapshot.graph;

import cz.talberia.colmanapi.graph.shared.AllocationGraphStructure;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;

import javax.ejb.Local;

/**
 * Business interface of {@code SnapshotGraphConverterBean}.
 */
@Local
public interface SnapshotGraphConverter {

    AllocationGraphStructure graphToStructure(SnapshotGraph graph, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext);
}
