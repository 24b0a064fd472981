package cz.talberia.colmanapi.allocation.graph;

import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colmanapi.graph.shared.AllocationGraphSection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Element;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.DefaultGraph;

/**
 * Graph of loans, collaterals and assets. Each node carries its kind ({@link GraphElement}) in the
 * attribute "type" and its entity in "graphElementData". Edges run from a loan to a collateral it
 * is linked to (loan-collateral link), from a loan to its MPL (loan-parent-loan) and from an asset
 * to a collateral it secures.
 */
public class ColmanDefaultGraph extends DefaultGraph {

    public static final String TYPE = "type";
    public static final String DATA = "graphElementData";
    public static final String STATE = "state";
    public static final String SECTION = "section";
    /** CSS classes the node is drawn with (a list of strings). */
    public static final String CLASSES = "classes";

    public ColmanDefaultGraph(String id) {
        super(id);
    }

    public ColmanDefaultGraph(String id, boolean strictChecking, boolean autoCreate) {
        super(id, strictChecking, autoCreate);
    }

    /** The kind of a node, or of an edge (given, or derived from the kinds of its ends). */
    public static GraphElement typeOf(Element element) {
        if (element == null) {
            return null;
        }
        Object type = element.getAttribute(TYPE);
        if (type instanceof GraphElement) {
            return (GraphElement) type;
        }
        if (element instanceof Edge) {
            GraphElement source = typeOf(((Edge) element).getSourceNode());
            GraphElement target = typeOf(((Edge) element).getTargetNode());
            if (GraphElement.GRAPH_LOANS.contains(source) && GraphElement.GRAPH_LOANS.contains(target)) {
                return GraphElement.LOAN_PARENT_LOAN;
            }
            if (GraphElement.GRAPH_LOANS.contains(source) && target == GraphElement.COLLATERAL
                    || GraphElement.GRAPH_LOANS.contains(target) && source == GraphElement.COLLATERAL) {
                return GraphElement.LOAN_COLLATERAL_LINK;
            }
        }
        return null;
    }

    /** Nodes of the kind; GRAPH_LOANS gives loans and MPLs. */
    public <T extends Node> Iterable<T> getEachNode(GraphElement graphElement) {
        List<T> result = new ArrayList<T>();
        for (Node node : getNodeSet()) {
            if (graphElement.contains(typeOf(node))) {
                @SuppressWarnings("unchecked")
                T t = (T) node;
                result.add(t);
            }
        }
        return result;
    }

    /** Loan and MPL nodes. */
    public <T extends Node> Iterable<T> getEachLoanNode() {
        return getEachNode(GraphElement.GRAPH_LOANS);
    }

    private <T extends Edge> List<T> edgesOf(Node node, GraphElement edgeType) {
        List<T> result = new ArrayList<T>();
        if (node == null) {
            return result;
        }
        for (Edge edge : node.getEdgeSet()) {
            if (typeOf(edge) == edgeType) {
                @SuppressWarnings("unchecked")
                T t = (T) edge;
                result.add(t);
            }
        }
        return result;
    }

    /** The loan-collateral link edges at the node. */
    public <T extends Edge> Iterable<T> getEachLoanCollateralLink(Node node) {
        return edgesOf(node, GraphElement.LOAN_COLLATERAL_LINK);
    }

    /** The edges between the MPL node and its child loans. */
    public <T extends Edge> Iterable<T> getEachLoanByMPL(Node mplNode) {
        List<T> result = new ArrayList<T>();
        if (typeOf(mplNode) != GraphElement.MPL) {
            return result;
        }
        for (T edge : this.<T>edgesOf(mplNode, GraphElement.LOAN_PARENT_LOAN)) {
            if (edge.getOpposite(mplNode) != mplNode) {
                result.add(edge);
            }
        }
        return result;
    }

    /** The MPL node the loan node hangs under, or null. */
    public Node getParentLoanNode(Node loanNode) {
        return getParentLoanNode(loanNode, false);
    }

    /**
     * The MPL node the loan node hangs under, or null; an MPL has none. Unless
     * {@code withDeleted}, a link to the MPL that the modeling marked deleted does not count.
     */
    public Node getParentLoanNode(Node loanNode, boolean withDeleted) {
        if (typeOf(loanNode) != GraphElement.LOAN) {
            return null;
        }
        for (Edge edge : this.<Edge>edgesOf(loanNode, GraphElement.LOAN_PARENT_LOAN)) {
            Node other = edge.getOpposite(loanNode);
            if (typeOf(other) == GraphElement.MPL
                    && (withDeleted || edge.getAttribute(STATE) != cz.talberia.colmanapi.graph.shared.AllocationGraphElement.State.DELETED)) {
                return other;
            }
        }
        return null;
    }

    /** Removes the nodes with the given ids (and their edges); unknown ids are skipped. */
    public void removeNodes(Collection<String> nodeIds) {
        for (String id : new ArrayList<String>(nodeIds)) {
            if (getNode(id) != null) {
                removeNode(id);
            }
        }
    }

    /** Each loan node is drawn in the section of its own kind (MPL or loan). */
    public void setLoanSectionsAsMplOrLoan() {
        for (Node node : getEachLoanNode()) {
            node.setAttribute(SECTION, new AllocationGraphSection(typeOf(node)));
        }
    }
}
