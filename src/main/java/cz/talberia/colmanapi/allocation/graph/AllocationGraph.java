package cz.talberia.colmanapi.allocation.graph;

import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.graph.shared.AllocationGraphElement;
import cz.talberia.colmanapi.graph.shared.AllocationGraphSection;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.EJBHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Element;
import org.graphstream.graph.Node;

/**
 * Allocation graph of loans, collaterals and assets, built from allocation clusters or from a
 * modeling. Node ids are the entity kind and id ({@link GraphElement#getElementId(Object)}); each
 * node holds its entity, its kind and the section it is drawn in. Elements a modeling changes are
 * marked with a {@link AllocationGraphElement.State} in the attribute "state".
 */
public class AllocationGraph extends ColmanDefaultGraph {

    /** Child loans of an MPL that are not terminated. */
    private static final ChildLoansProvider ACTIVE_CHILD_LOANS = new ChildLoansProvider() {
        @Override
        public Iterable<BasicLoan> getChildLoans(BasicLoan parentLoan) {
            List<BasicLoan> result = new ArrayList<BasicLoan>();
            if (parentLoan.getLoans() != null) {
                for (BasicLoan loan : parentLoan.getLoans()) {
                    if (!loan.isTerminated()) {
                        result.add(loan);
                    }
                }
            }
            return result;
        }
    };

    private Set<ModelingEntity> modelingEntitiesWhichCreatedTheGraph;

    public AllocationGraph(String id) {
        super(id, false, false);
    }

    public AllocationGraph(String id, boolean strictChecking, boolean autoCreate) {
        super(id, strictChecking, autoCreate);
    }

    public Set<ModelingEntity> getModelingEntitiesWhichCreatedTheGraph() {
        return modelingEntitiesWhichCreatedTheGraph;
    }

    public void setModelingEntitiesWhichCreatedTheGraph(Set<ModelingEntity> modelingEntitiesWhichCreatedTheGraph) {
        this.modelingEntitiesWhichCreatedTheGraph = modelingEntitiesWhichCreatedTheGraph;
    }

    /** The node of the entity of that kind and id, or null. */
    public Node getNode(Long entityId, GraphElement graphElement) {
        return entityId == null || graphElement == null ? null : getNode(graphElement.getElementId(entityId));
    }

    private Node addEntityNode(Object entity, GraphElement type, Long id) {
        String nodeId = type.getElementId(id);
        Node node = getNode(nodeId);
        if (node == null) {
            node = addNode(nodeId);
            node.setAttribute(TYPE, type);
            node.setAttribute(SECTION, new AllocationGraphSection(type));
            node.setAttribute(CLASSES, new ArrayList<String>());
        }
        node.setAttribute(DATA, entity);
        return node;
    }

    private static GraphElement loanElement(BasicLoan loan) {
        return loan.isMultiPurposeLine() ? GraphElement.MPL : GraphElement.LOAN;
    }

    /** Adds the loan (with its MPL, or, for an MPL, its active child loans); returns its node. */
    public Node addLoanProduct(BasicLoan loan) {
        return addLoanProduct(loan, ACTIVE_CHILD_LOANS);
    }

    /**
     * Adds the loan; an MPL comes with the child loans the provider gives, a child loan with its
     * MPL. Returns the loan's node.
     */
    public Node addLoanProduct(BasicLoan loan, ChildLoansProvider childLoansProvider) {
        Node node = addEntityNode(loan, loanElement(loan), loan.getId());
        if (loan.isMultiPurposeLine()) {
            for (BasicLoan child : childLoansProvider.getChildLoans(loan)) {
                addParentEdge(addEntityNode(child, loanElement(child), child.getId()), node);
            }
        } else if (loan.getMpl() != null) {
            BasicLoan mpl = loan.getMpl();
            addParentEdge(node, addEntityNode(mpl, GraphElement.MPL, mpl.getId()));
        }
        return node;
    }

    /** The edge from the loan to its MPL; its id is the MPL node id followed by the loan node id. */
    private void addParentEdge(Node loanNode, Node mplNode) {
        if (loanNode.getEdgeBetween(mplNode) == null) {
            Edge edge = addEdge(mplNode.getId() + loanNode.getId(), loanNode, mplNode);
            if (edge != null) {
                edge.setAttribute(TYPE, GraphElement.LOAN_PARENT_LOAN);
            }
        }
    }

    public Node addCollateralAsset(CollateralAsset asset) {
        return asset == null ? null : addEntityNode(asset, GraphElement.ASSET, asset.getId());
    }

    public Node addCollateral(Collateral collateral) {
        return collateral == null ? null : addEntityNode(collateral, GraphElement.COLLATERAL, collateral.getId());
    }

    /**
     * Adds a modeling element by its kind: a loan as by {@link #addLoanProduct(BasicLoan)}, a
     * collateral with its asset, an asset alone.
     */
    public Node addElement(AttachableToModel<?> element) {
        GraphElement type = element.getGraphElement();
        if (GraphElement.GRAPH_LOANS.contains(type)) {
            return addLoanProduct((BasicLoan) element);
        }
        if (type == GraphElement.COLLATERAL) {
            Collateral collateral = (Collateral) element;
            Node collateralNode = addCollateral(collateral);
            Node assetNode = addCollateralAsset(collateral.getCollateralAsset());
            if (assetNode != null && assetNode.getEdgeBetween(collateralNode) == null) {
                addEdge("c" + collateralNode.getId() + "a" + assetNode.getId(), assetNode, collateralNode);
            }
            return collateralNode;
        }
        if (type == GraphElement.ASSET) {
            return addCollateralAsset((CollateralAsset) element);
        }
        return null;
    }

    private <E> List<E> entitiesOf(GraphElement type) {
        List<E> result = new ArrayList<E>();
        for (Node node : getNodeSet()) {
            if (type.contains(typeOf(node)) && node.getAttribute(DATA) != null) {
                E entity = node.getAttribute(DATA);
                result.add(entity);
            }
        }
        return result;
    }

    private List<Long> idsOf(GraphElement type) {
        List<Long> result = new ArrayList<Long>();
        for (Node node : getNodeSet()) {
            GraphElement nodeType = typeOf(node);
            if (type.contains(nodeType)) {
                result.add(nodeType.getEntityId(node.getId()));
            }
        }
        return result;
    }

    public List<BasicLoan> getLoans() {
        return entitiesOf(GraphElement.GRAPH_LOANS);
    }

    public List<Collateral> getCollaterals() {
        return entitiesOf(GraphElement.COLLATERAL);
    }

    public List<CollateralAsset> getAssets() {
        return entitiesOf(GraphElement.ASSET);
    }

    public List<Long> getLoanIds() {
        return idsOf(GraphElement.GRAPH_LOANS);
    }

    public List<Long> getCollateralIds() {
        return idsOf(GraphElement.COLLATERAL);
    }

    /** The loan node of the loan with that number, or null. */
    public Node getLoanNodeByLoanNumber(String loanNumber) {
        for (Node node : getEachLoanNode()) {
            BasicLoan loan = node.getAttribute(DATA);
            if (loan != null && loanNumber != null && loanNumber.equals(loan.getLoanNumber())) {
                return node;
            }
        }
        return null;
    }

    /** The collaterals linked to the loan. */
    public List<Collateral> getEachCollaterals(BasicLoan loan) {
        List<Collateral> result = new ArrayList<Collateral>();
        Node loanNode = getNode(loan.getId(), loanElement(loan));
        for (Edge edge : getEachLoanCollateralLink(loanNode)) {
            Collateral collateral = edge.getOpposite(loanNode).getAttribute(DATA);
            if (collateral != null) {
                result.add(collateral);
            }
        }
        return result;
    }

    /** The loans linked to the collateral. */
    public List<BasicLoan> getEachLoans(Collateral collateral) {
        List<BasicLoan> result = new ArrayList<BasicLoan>();
        Node collateralNode = getNode(collateral.getId(), GraphElement.COLLATERAL);
        for (Edge edge : getEachLoanCollateralLink(collateralNode)) {
            BasicLoan loan = edge.getOpposite(collateralNode).getAttribute(DATA);
            if (loan != null) {
                result.add(loan);
            }
        }
        return result;
    }

    private List<Edge> edgesOfType(GraphElement type) {
        List<Edge> result = new ArrayList<Edge>();
        for (Edge edge : getEdgeSet()) {
            if (typeOf(edge) == type) {
                result.add(edge);
            }
        }
        return result;
    }

    public Iterable<Edge> getEachLoanCollateralLinkEdge() {
        return edgesOfType(GraphElement.LOAN_COLLATERAL_LINK);
    }

    /** The edges from loans to their MPLs. */
    public Iterable<Edge> getEachLoanCreditLineEdge() {
        return edgesOfType(GraphElement.LOAN_PARENT_LOAN);
    }

    /** Asset nodes with no edge at all. */
    public List<Node> getAssetNodesWithoutLink() {
        List<Node> result = new ArrayList<Node>();
        for (Node node : getEachNode(GraphElement.ASSET)) {
            if (node.getDegree() == 0) {
                result.add(node);
            }
        }
        return result;
    }

    public List<CollateralAsset> getAssetsWithoutLink() {
        List<CollateralAsset> result = new ArrayList<CollateralAsset>();
        for (Node node : getAssetNodesWithoutLink()) {
            CollateralAsset asset = node.getAttribute(DATA);
            result.add(asset);
        }
        return result;
    }

    /** Asset nodes none of whose collaterals is linked to a loan. */
    public List<Node> getAssetNodesWithoutLoanLink() {
        List<Node> result = new ArrayList<Node>();
        for (Node assetNode : getEachNode(GraphElement.ASSET)) {
            boolean linked = false;
            for (Edge edge : assetNode.getEdgeSet()) {
                Node collateralNode = edge.getOpposite(assetNode);
                if (typeOf(collateralNode) == GraphElement.COLLATERAL && getEachLoanCollateralLink(collateralNode).iterator().hasNext()) {
                    linked = true;
                    break;
                }
            }
            if (!linked) {
                result.add(assetNode);
            }
        }
        return result;
    }

    /** Sets the attribute on every node the node has an edge to. */
    public void markEachOppositeNode(Node node, String attribute, Object value) {
        for (Edge edge : node.getEdgeSet()) {
            edge.getOpposite(node).setAttribute(attribute, value);
        }
    }

    private static boolean hasState(Element element, AllocationGraphElement.State state) {
        return element.getAttribute(STATE) == state;
    }

    /** Edges marked deleted. */
    public List<Edge> getDeletedEdges() {
        List<Edge> result = new ArrayList<Edge>();
        for (Edge edge : getEdgeSet()) {
            if (hasState(edge, AllocationGraphElement.State.DELETED)) {
                result.add(edge);
            }
        }
        return result;
    }

    /** Removes the edges with the ids of the given edges, from whatever graph they come. */
    public void removeEdges(Collection<? extends Edge> edges) {
        for (Edge edge : new ArrayList<Edge>(edges)) {
            if (getEdge(edge.getId()) != null) {
                removeEdge(edge.getId());
            }
        }
    }

    /** Removes the elements marked deleted, nodes included. */
    public void removeDeletedElements() {
        removeDeletedElements(true);
    }

    /** Removes the edges marked deleted, and with {@code withNodes} the nodes marked deleted too. */
    public void removeDeletedElements(boolean withNodes) {
        removeEdges(getDeletedEdges());
        if (withNodes) {
            List<String> nodeIds = new ArrayList<String>();
            for (Node node : getNodeSet()) {
                if (hasState(node, AllocationGraphElement.State.DELETED)) {
                    nodeIds.add(node.getId());
                }
            }
            removeNodes(nodeIds);
        }
    }

    /** Removes the edges and nodes marked terminated and the nodes of terminated entities. */
    public void removeTerminatedElements() {
        List<Edge> edges = new ArrayList<Edge>();
        for (Edge edge : getEdgeSet()) {
            if (hasState(edge, AllocationGraphElement.State.TERMINATED)) {
                edges.add(edge);
            }
        }
        removeEdges(edges);
        List<String> nodeIds = new ArrayList<String>();
        for (Node node : getNodeSet()) {
            Object entity = node.getAttribute(DATA);
            if (hasState(node, AllocationGraphElement.State.TERMINATED)
                    || entity instanceof AttachableToModel && ((AttachableToModel<?>) entity).isTerminated()) {
                nodeIds.add(node.getId());
            }
        }
        removeNodes(nodeIds);
    }

    /**
     * Reloads the entity of every node from the persistence context of the call, so the graph
     * holds the managed instances the modeling works with.
     */
    public void refreshElements(ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
        for (Node node : getNodeSet()) {
            Object entity = node.getAttribute(DATA);
            if (entity instanceof AttachableToModel) {
                AttachableToModel<?> element = (AttachableToModel<?>) entity;
                Object fresh = crudManager.find(element.getJpaClass(), element.getId());
                if (fresh != null) {
                    node.setAttribute(DATA, fresh);
                }
            }
        }
    }
}
