package cz.talberia.colmanapi.graph.shared;

/**
 * A node of a drawn snapshot graph; it stands for a snapshot copy (DTO) of an entity instead of
 * the entity.
 */
public class SnapshotGraphNode<T> extends AllocationGraphNode {

    private static final long serialVersionUID = 1L;

    public final T data;

    public SnapshotGraphNode(String id, String template, T data) {
        super(id, template, null);
        this.data = data;
    }
}
