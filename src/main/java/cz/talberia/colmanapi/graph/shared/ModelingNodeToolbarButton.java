/*
 * Holds one toolbar button of a graph node, set once by the constructor as public final fields and
 * collected in AllocationGraphNode.buttons.
 */
package cz.talberia.colmanapi.graph.shared;

import java.io.Serializable;

/**
 * A button in the toolbar of a modeling graph node.
 */
public class ModelingNodeToolbarButton implements Serializable {

    private static final long serialVersionUID = 1L;

    public final ModelingNodeToolbarAction action;
    public final String cssClass;
    public final String label;
    public final boolean enabled;

    public ModelingNodeToolbarButton(ModelingNodeToolbarAction action, String cssClass, String label, boolean enabled) {
        this.action = action;
        this.cssClass = cssClass;
        this.label = label;
        this.enabled = enabled;
    }
}
