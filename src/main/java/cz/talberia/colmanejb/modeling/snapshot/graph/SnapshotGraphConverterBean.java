/*
 * A stateless EJB turns a SnapshotGraph into an AllocationGraphStructure. It first checks the
 * nodes' "type" attributes for a collateral or asset and indexes the nodes with GraphOrganizer.
 * For graphs with neither, it relabels the loan sections before the conversion starts. It then
 * adds every node under its "section" attribute, followed by every edge, converting each one
 * through the injected element converter.
 */
package cz.talberia.colmanejb.modeling.snapshot.graph;

import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colmanapi.graph.shared.AllocationGraphSection;
import cz.talberia.colmanapi.graph.shared.AllocationGraphStructure;
import cz.talberia.colmanapi.modeling.snapshot.graph.SnapshotGraph;
import cz.talberia.colmanapi.modeling.snapshot.graph.SnapshotGraphConverter;
import cz.talberia.colmanapi.modeling.snapshot.graph.SnapshotGraphElementConverter;
import cz.talberia.colmanejb.allocation.algorithm.GraphOrganizer;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;

import java.util.Iterator;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;

@Stateless
public class SnapshotGraphConverterBean extends AbstractManager implements SnapshotGraphConverter {

    /**
     * Per-node and per-edge conversion is delegated here; this bean only orders the steps and
     * collects the results.
     */
    @EJB
    private SnapshotGraphElementConverter elementConverter;

    @Override
    public AllocationGraphStructure graphToStructure(SnapshotGraph graph, MethodExecutionContext ctx,
                                                     RuleFiringContextImpl ruleFiringContext) {
        AllocationGraphStructure structure = new AllocationGraphStructure();
        // The flag is computed once and shared by GraphOrganizer and the section relabeling, so
        // both see the same answer.
        boolean graphHasCollaterals = graphHasCollateralsOrAssetts(graph);
        new GraphOrganizer(graph, graphHasCollaterals).indexNodes();
        if (!graphHasCollaterals) {
            graph.setLoanSectionsAsMplOrLoan();
        }
        // Nodes are read only after indexing and relabeling, because their "section" attribute is
        // the key used by addNode.
        for (Node node : graph) {
            structure.addNode((AllocationGraphSection) node.getAttribute("section"),
                    elementConverter.convertNode(node, ctx, ruleFiringContext, null));
        }
        Iterator<Edge> edgeIterator = graph.getEdgeIterator();
        while (edgeIterator.hasNext()) {
            Edge edge = edgeIterator.next();
            structure.addEdge(elementConverter.convertEdge(edge, ctx, ruleFiringContext));
        }
        return structure;
    }

    private boolean graphHasCollateralsOrAssetts(SnapshotGraph graph) {
        // The check reads the "type" attribute and returns on the first COLLATERAL or ASSET node,
        // so an empty graph yields false.
        for (Node node : graph.getNodeSet()) {
            GraphElement type = (GraphElement) node.getAttribute("type");
            if (type == GraphElement.COLLATERAL || type == GraphElement.ASSET) {
                return true;
            }
        }
        return false;
    }

}
