/*
 * Declares the local EJB contract that turns a single GraphStream Node or Edge into an
 * AllocationGraphNode or AllocationGraphEdge. convertEdge needs the source and target already as
 * AllocationGraphNode values, so a caller converts an edge's end nodes before the edge itself.
 */
package cz.talberia.colmanapi.allocation.graph;

import cz.talberia.colmanapi.allocation.AllocationResultProvider;
import cz.talberia.colmanapi.graph.shared.AllocationGraphEdge;
import cz.talberia.colmanapi.graph.shared.AllocationGraphNode;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;

import java.util.Set;

import javax.ejb.Local;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;

/**
 * Business interface of {@code AllocationGraphElementConverterBean}.
 */
@Local
public interface AllocationGraphElementConverter {

    /**
     * The set of Long ids and the AllocationResultProvider come in with every call, so this
     * contract keeps no such state between calls.
     */
    AllocationGraphNode convertNode(Node node, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext, Set<Long> collateralsAfterPreactivated, AllocationResultProvider allocationResultProvider);

    AllocationGraphEdge convertEdge(Edge edge, AllocationGraphNode sourceNode, AllocationGraphNode targetNode, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext);
}
