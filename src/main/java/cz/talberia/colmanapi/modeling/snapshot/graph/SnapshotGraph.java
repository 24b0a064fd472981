package cz.talberia.colmanapi.modeling.snapshot.graph;

import cz.talberia.colmanapi.allocation.graph.ColmanDefaultGraph;

import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.EdgeFactory;
import org.graphstream.graph.NodeFactory;
import org.graphstream.graph.implementations.AbstractGraph;
import org.graphstream.graph.implementations.AbstractNode;

/**
 * A saved picture of a modeling's allocation graph: the same nodes, edges and drawing attributes,
 * with snapshot copies (DTOs) of the entities instead of the entities. It is stored as XML.
 */
public class SnapshotGraph extends ColmanDefaultGraph {

    public SnapshotGraph(String id) {
        super(id, false, false);
        setNodeFactory(new NodeFactory<SnapshotGraphNode>() {
            @Override
            public SnapshotGraphNode newInstance(String nodeId, Graph graph) {
                return new SnapshotGraphNode((AbstractGraph) graph, nodeId);
            }
        });
        setEdgeFactory(new EdgeFactory<SnapshotGraphEdge>() {
            @Override
            public SnapshotGraphEdge newInstance(String edgeId, Node source, Node target, boolean directed) {
                return new SnapshotGraphEdge(edgeId, (AbstractNode) source, (AbstractNode) target, directed);
            }
        });
    }
}
