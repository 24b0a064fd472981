/*
 * GraphStream edge type for SnapshotGraph that adds no behaviour and passes all four constructor
 * arguments unchanged to AbstractEdge.
 */
package cz.talberia.colmanapi.modeling.snapshot.graph;

import org.graphstream.graph.implementations.AbstractEdge;
import org.graphstream.graph.implementations.AbstractNode;

/**
 * An edge of a {@link SnapshotGraph}.
 */
public class SnapshotGraphEdge extends AbstractEdge {

    public SnapshotGraphEdge(String id, AbstractNode source, AbstractNode target, boolean directed) {
        super(id, source, target, directed);
    }
}
