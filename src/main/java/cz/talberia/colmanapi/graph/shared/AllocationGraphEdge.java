package cz.talberia.colmanapi.graph.shared;

/**
 * An edge of a drawn allocation graph between two drawn nodes, with the labels of its deletion
 * menu item and confirmation.
 */
public class AllocationGraphEdge extends AllocationGraphElement {

    private static final long serialVersionUID = 1L;

    public final AllocationGraphNode source;
    public final AllocationGraphNode target;
    /** "left2right" or "right2left". */
    public String direction;
    public String deletionLabel;
    public String deletionConfirmationLabel;

    public AllocationGraphEdge(String id, AllocationGraphNode source, AllocationGraphNode target) {
        super(id);
        this.source = source;
        this.target = target;
    }
}
