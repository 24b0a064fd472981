/*
 * GraphStream SingleNode subclass for SnapshotGraph, so at most one edge joins it to any other
 * node; its constructor only calls super.
 */
package cz.talberia.colmanapi.modeling.snapshot.graph;

import org.graphstream.graph.implementations.AbstractGraph;
import org.graphstream.graph.implementations.SingleNode;

/**
 * A node of a {@link SnapshotGraph}.
 */
public class SnapshotGraphNode extends SingleNode {

    public SnapshotGraphNode(AbstractGraph graph, String id) {
        super(graph, id);
    }
}
