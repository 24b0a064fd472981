package cz.talberia.colmanejb.modeling.integration.graph;

import org.graphstream.graph.implementations.AbstractGraph;
import org.graphstream.graph.implementations.SingleNode;

/**
 * Node of {@link RegisterCollateralGraph}: a loan, collateral or asset of the register request,
 * held in the attribute "graphElementData" with its {@link ElementType} in "type".
 */
public class RegisterCollateralGraphNode extends SingleNode {

    public RegisterCollateralGraphNode(AbstractGraph graph, String id) {
        super(graph, id);
    }
}
