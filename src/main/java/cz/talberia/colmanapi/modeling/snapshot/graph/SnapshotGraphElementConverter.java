/*
 * Local EJB business interface that converts single GraphStream elements: a Node into a
 * SnapshotGraphNode and an Edge into an AllocationGraphEdge, each under the execution and rule
 * firing contexts.
 */
package cz.talberia.colmanapi.modeling.snapshot.graph;

import cz.talberia.colmanapi.graph.shared.AllocationGraphEdge;
import cz.talberia.colmanapi.graph.shared.SnapshotGraphNode;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;

import javax.ejb.Local;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;

/**
 * Business interface of {@code SnapshotGraphElementConverterBean}.
 */
@Local
public interface SnapshotGraphElementConverter {

    /**
     * The imported shared SnapshotGraphNode shadows this package's class of the same name, so the
     * result is that generic type.
     */
    SnapshotGraphNode<?> convertNode(Node sourceNode, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext, Object object);

    AllocationGraphEdge convertEdge(Edge edge, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext);
}
