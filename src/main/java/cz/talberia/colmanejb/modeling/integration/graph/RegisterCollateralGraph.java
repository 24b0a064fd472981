package cz.talberia.colmanejb.modeling.integration.graph;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collateral;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Loan;
import cz.talberia.colmanapi.allocation.graph.ConditionalElementIterator;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.graphstream.algorithm.Dijkstra;
import org.graphstream.graph.DepthFirstIterator;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.NodeFactory;
import org.graphstream.graph.Path;
import org.graphstream.graph.implementations.AbstractGraph;
import org.graphstream.graph.implementations.SingleGraph;

/**
 * Graph identifying connections between collateral assets and collaterals
 */
public class RegisterCollateralGraph extends SingleGraph {
    /**
     * Edge weight attribute read by Dijkstra. Every edge gets 1, so the shortest path is the one
     * with the fewest hops.
     */
    private static final String LENGTH = "length";
    private static final String SHORTEST_PATH = "shortest_path";
    private Set<Cycle> cycles = Sets.newHashSet();

    public RegisterCollateralGraph() {
        // Strict checking is on and nodes are not auto-created. Edges need both nodes to exist
        // already, and duplicate ids are rejected.
        super("register_collateral_graph", true, false);
        // Nodes are created as RegisterCollateralGraphNode.
        this.setNodeFactory(new GraphNodeFactory());
    }

    /**
     * Add loan node to the graph
     * @param loan to add
     * @return node created from given loan
     */
    public Node addNode(Loan loan) {
        // Idempotent: an existing node with the same id is returned, and the data of the first
        // loan added is kept. The other addNode overloads behave the same way.
        String elementID = ElementType.LOAN.buildId(loan.getLoanid().getEvidenceNumber());
        Node loanNode = this.getNode(elementID);
        if (loanNode == null) {
            loanNode = this.addNode(elementID);
            loanNode.setAttribute("graphElementData", loan);
            loanNode.setAttribute("type", ElementType.LOAN);
        }
        return loanNode;
    }

    /**
     * Add collateral node to the graph
     * @param collateral to add
     * @return node created from given collateral
     */
    public Node addNode(Collateral collateral) {
        String elementID = ElementType.COLLATERAL.buildId(collateral.getSourceCollateralId());
        Node collateralNode = this.getNode(elementID);
        if (collateralNode == null) {
            collateralNode = this.addNode(elementID);
            collateralNode.setAttribute("graphElementData", collateral);
            collateralNode.setAttribute("type", ElementType.COLLATERAL);
        }
        return collateralNode;
    }

    /**
     * Add collateral asset node to the graph
     * @param asset to add
     * @return node created from given asset
     */
    public Node addNode(CollateralAsset asset) {
        String elementID = ElementType.ASSET.buildId(asset.getSourceAssetId());
        Node assetNode = this.getNode(elementID);
        if (assetNode == null) {
            assetNode = this.addNode(elementID);
            assetNode.setAttribute("graphElementData", asset);
            assetNode.setAttribute("type", ElementType.ASSET);
        }
        return assetNode;
    }

    /**
     * Get node from graph for given type and id
     * @param type of desired node
     * @param id of desired node
     * @return desired node with given type and id or null if desired node is not in graph
     */
    public Node getNode(ElementType type, String id) {
        return this.getNode(type.buildId(id));
    }

    /**
     * Adds the edge and records every cycle it closes. End is searched from start without regard
     * to edge direction. If it is already reachable, the new edge closes a loop.
     */
    @Override
    public <T extends Edge> T addEdge(String id, Node start, Node end) {
        DepthFirstIterator<Node> depthFirstIterator = new DepthFirstIterator<Node>(start, false);
        boolean cyclicGraph = false;
        while (depthFirstIterator.hasNext() && !cyclicGraph) {
            Node next = depthFirstIterator.next();
            if (next.getId().equals(end.getId())) {
                cyclicGraph = true;
            }
        }
        Iterable<Path> allPaths = null;
        if (cyclicGraph) {
            // Paths are computed before the new edge exists, so each path found runs through the
            // graph's older edges only.
            Dijkstra dijkstra = new Dijkstra(Dijkstra.Element.EDGE, null, LENGTH);
            dijkstra.init(this);
            dijkstra.setSource(start);
            dijkstra.compute();
            allPaths = dijkstra.getAllPaths(end);
        }
        T edge = super.addEdge(id, start, end);
        // The weight is set after insertion, so the next Dijkstra run sees this edge with length
        // 1.
        edge.setAttribute(LENGTH, 1);
        if (cyclicGraph && allPaths != null) {
            allPaths = Iterables.filter(allPaths, new Predicate<Path>() {
                @Override
                public boolean apply(@Nullable Path input) {
                    return RegisterCollateralGraph.containsAllTypesOfElements(input);
                }
            });
            for (Path path : allPaths) {
                // Appending the new edge (end back to start) turns each path into a closed cycle.
                // The Path object is mutated in place.
                path.add(edge);

                cycles.add(new Cycle(path));
            }
        }
        return edge;
    }

    /**
     * True only when the path visits loan, collateral and asset nodes. For example, L–C1–A–C2–L
     * qualifies, while C1–A1–C2–A2–C1 has only two types and is dropped.
     */
    private static boolean containsAllTypesOfElements(Path input) {
        return Sets.newHashSet(Iterables.transform(input.getEachNode(), new Function<Node, ElementType>() {
            @Override
            public ElementType apply(Node input) {
                return (ElementType) input.getAttribute("type");
            }
        })).size() == 3;
    }

    /**
     * Checks if graph is valid.
     * Graph is valid if and only if all collaterals within each cycle in the graph
     * are assigned to the same set of loans.
     * @return true if graph is valid false otherwise
     */
    public boolean isValid() {
        // Within each cycle, consecutive collateral nodes are compared by their set of loans.
        // Equality carries along the chain, so all collaterals in a cycle must match. Checking
        // stops at the first mismatch. A graph with no cycles, or cycles with fewer than two
        // collaterals, is valid.
        boolean validByRhombus = true;
        Iterator<Cycle> cycleIterator = cycles.iterator();
        while (cycleIterator.hasNext() && validByRhombus) {
            Cycle cycle = cycleIterator.next();
            Iterator<Node> eachCollateral = cycle.<Node>getEachCollateralNode().iterator();
            Node prevCollateralNode = null;
            if (eachCollateral.hasNext()) {
                prevCollateralNode = eachCollateral.next();
            }

            while (eachCollateral.hasNext() && validByRhombus) {
                Node currentCollateralNode = eachCollateral.next();
                // Order and repeated edges do not matter; only the sets of loan nodes are
                // compared.
                validByRhombus = CollectionUtils.isEqualCollection(
                        Sets.<Node>newHashSet(getEachLoanNodeByCollateralNode(prevCollateralNode)),
                        Sets.<Node>newHashSet(getEachLoanNodeByCollateralNode(currentCollateralNode))
                );
                prevCollateralNode = currentCollateralNode;
            }
        }
        return validByRhombus;
    }

    /**
     * Iterates through all nodes in graph by given condition
     * @param elementType condition how to iterate through nodes
     * @param <T> type of node
     * @return iterator through nodes
     */
    public <T extends Node> Iterable<T> getEachNode(final ElementType elementType){
        // A lazy view: every iterator() call filters the live graph by the node's type attribute.
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return new ConditionalElementIterator<T>(
                        new ConditionalElementIterator.Predicate<T>(){
                            public boolean evaluate(T e) {
                                return e.getAttribute("type") == elementType;
                            }
                        },
                        RegisterCollateralGraph.this.<T>getEachNode().iterator()
                );
            }
        };
    }

    /**
     * Returns list of all assets that are in graph
     * @return list of collateral assets
     */
    public List<CollateralAsset> getCollateralAssets() {
        // Relies on graphElementData holding the request object set by the matching addNode.
        return Lists.newArrayList(Iterables.transform(getEachNode(ElementType.ASSET), new Function<Node, CollateralAsset>() {
            @Override
            public CollateralAsset apply(Node input) {
                return (CollateralAsset) input.getAttribute("graphElementData");
            }
        }));
    }

    /**
     * Returns list of all loans that are in graph
     * @return list of loans
     */
    public List<Loan> getLoans() {
        return Lists.newArrayList(Iterables.transform(getEachNode(ElementType.LOAN), new Function<Node, Loan>() {
            @Override
            public Loan apply(Node input) {
                return (Loan) input.getAttribute("graphElementData");
            }
        }));
    }

    /**
     * Returns list of all collaterals that are in graph
     * @return list of collaterals
     */
    public List<Collateral> getCollaterals() {
        return Lists.newArrayList(Iterables.transform(getEachNode(ElementType.COLLATERAL), new Function<Node, Collateral>() {
            @Override
            public Collateral apply(Node input) {
                return (Collateral) input.getAttribute("graphElementData");
            }
        }));
    }

    private static class GraphNodeFactory implements NodeFactory<RegisterCollateralGraphNode> {
        @Override
        public RegisterCollateralGraphNode newInstance(String id, Graph graph) {
            // The factory casts the graph to AbstractGraph, which SingleGraph satisfies.
            return new RegisterCollateralGraphNode((AbstractGraph) graph, id);
        }
    }

    /**
     * Helper method to iterate loan nodes connected to given collateral node
     * @param collateralNode collateral node whose loans are iterated
     * @param <T> type of node
     * @return iterator of nodes
     */
    public static <T extends Node> Iterable<T> getEachLoanNodeByCollateralNode(final Node collateralNode){
        // Lazy view over the collateral's loan-collateral edges; the opposite end of each edge is
        // the loan node.
        return Iterables.transform(new Iterable<Edge>() {
            @Override
            public Iterator<Edge> iterator() {

                return new ConditionalElementIterator<Edge>(
                        new ConditionalElementIterator.Predicate<Edge>(){
                            public boolean evaluate(Edge e) {
                                return e.getAttribute("type") == ElementType.LOAN_COLLATERAL_EDGE;
                            }
                        },
                        collateralNode.<Edge>getEdgeIterator()
                );
            }
        }, new Function<Edge, T>() {
            @Override
            public T apply(Edge input) {
                return (T) input.getOpposite(collateralNode);
            }
        });
    }

    /**
     * Returns set of loans for given collateral.
     *
     * @param loanKeys loans keys for given collateral separated by semicolon
     * @return set of loans connected to collateral
     */
    public Set<Loan> getLoans(String loanKeys) {
        // Keys are full node ids as produced by parseLoanKey, e.g. "LOAN_1;LOAN_2", not bare
        // evidence numbers. Keys with no node are skipped, and equal loans collapse in the set. A
        // null argument throws.
        Set<Loan> loans = Sets.newHashSet();
        for (String loanKey : loanKeys.split(";")) {
            Node loanNode = getNode(loanKey);
            if (loanNode != null) {
                Loan loan = (Loan) loanNode.getAttribute("graphElementData");
                loans.add(loan);
            }

        }
        return loans;
    }

    /**
     * Returns loan keys for given collateral sorted in alphabetical order and separated by semicolon
     * @param collateralNode collateral node whose loan keys are collected
     * @return loan keys joined by semicolon
     */
    public static String parseLoanKey(final Node collateralNode){
        List<String> loans = Lists.newArrayList(Iterables.transform(new Iterable<Edge>() {
            @Override
            public Iterator<Edge> iterator() {

                return new ConditionalElementIterator<Edge>(
                        new ConditionalElementIterator.Predicate<Edge>(){
                            public boolean evaluate(Edge e) {
                                return e.getAttribute("type") == ElementType.LOAN_COLLATERAL_EDGE;
                            }
                        },
                        collateralNode.<Edge>getEdgeIterator()
                );
            }
        }, new Function<Edge, String>() {
            @Override
            public String apply(Edge input) {
                Node loanNode = input.getOpposite(collateralNode);
                return loanNode.getId();
            }
        }));
        // Sorting makes the key independent of edge order, so collaterals with the same loans
        // produce identical strings. The ";" separator matches the split in getLoans.
        Collections.sort(loans);
        return StringUtils.join(loans, ";");
    }

    /**
     * Iterates collateral nodes connected to given asset node.
     *
     * @param assetNode connected to the collateral
     * @param <T> type of node
     * @return iterator of collateral node
     */
    public static <T extends Node> Iterable<T> getEachCollateralNodeByAssetNode(final Node assetNode){
        // Lazy view over the asset's collateral-asset edges; the opposite end of each edge is the
        // collateral node.
        return Iterables.transform(new Iterable<Edge>() {
            @Override
            public Iterator<Edge> iterator() {

                return new ConditionalElementIterator<Edge>(
                        new ConditionalElementIterator.Predicate<Edge>(){
                            public boolean evaluate(Edge e) {
                                return e.getAttribute("type") == ElementType.COLLATERAL_ASSET_EDGE;
                            }
                        },
                        assetNode.<Edge>getEdgeIterator()
                );
            }
        }, new Function<Edge, T>() {
            @Override
            public T apply(Edge input) {
                return (T) input.getOpposite(assetNode);
            }
        });
    }
}
