/*
 * Orders the nodes of an allocation graph within sections: nodes are filed into sections, each
 * section gets an ordered list, and a node's position in its list is stored as its
 * graph_organizer_y_idx attribute. populateLists files the nodes and tags them with a private
 * section attribute that getNeighborsWithType filters on. With collaterals, direct loans are
 * inserted one by one beside the loan they share most with, scored in a pairwise registry, and the
 * other sections are sorted by the average positions of linked nodes. Without collaterals, credit
 * lines sorted by loan count are each followed by their loans.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colmanapi.allocation.graph.ColmanDefaultGraph;
import cz.talberia.colmanapi.allocation.graph.ConditionalElementIterator;
import cz.talberia.colmanapi.graph.shared.AllocationGraphElement;
import cz.talberia.colmanapi.graph.shared.AllocationGraphSection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;

public class GraphOrganizer {

    /**
     * Attribute under which populateLists stores the section a node was filed in. It can differ
     * from the node's own "type" attribute, since an MPL may be filed as a directly or indirectly
     * secured loan. getNeighborsWithType and the registry filter on this value, so it must be set
     * before any neighbour lookup.
     */
    private static final String NODE_TYPE_ATTR_NAME = "graph_organizer_type";

    /**
     * Holds a node's zero-based position within its section's organized list; every node is first
     * reset to 0, so a node in no organized list keeps 0.
     */
    public static final String NODE_Y_IDX_ATTR_NAME = "graph_organizer_y_idx";

    /**
     * Default for the two-argument getNeighborsWithType: edges whose state is DELETED still count,
     * so ordering also reflects removed links.
     */
    private static final boolean COMPUTE_WITH_DELETED_EDGES = true;

    private static final boolean DEBUG = false;

    /**
     * Each constant carries a number, 0 for INDIRECT_LOAN up to 3 for ASSET, which getX returns;
     * it follows the order in which the constants are declared.
     */
    public static enum NODE_TYPE {
        INDIRECT_LOAN(0), DIRECT_LOAN(1), COLLATERAL(2), ASSET(3);

        private int x;

        private NODE_TYPE(int x) {
            this.x = x;
        }

        public int getX() {
            return x;
        }

    }

    /**
     * Number of times the collateral and asset sorts are repeated at the end of the collateral
     * layout.
     */
    private static final int ORDERING_COUNT = 3;

    /**
     * Weight given to a loan reached only through a collateral's asset when CollateralComparator
     * computes its weighted average position; a direct loan weighs 1.
     */
    private static final double Q1 = 0.2D;

    private static final double Q2 = 0.05D;

    private final ColmanDefaultGraph graph;

    /**
     * Raw nodes per section as found by populateLists; the values are the same list objects as the
     * fields below, so adding to a field shows through the map.
     */
    private Map<GraphElement, List<Node>> nodeMap = new HashMap<GraphElement, List<Node>>();

    /**
     * Ordered nodes per section; rebuildYIndexes reads positions from these lists, and
     * addRemainingObjects pairs them with nodeMap to find nodes left out.
     */
    private Map<GraphElement, List<Node>> organizedNodeMap = new HashMap<GraphElement, List<Node>>();

    /**
     * Pairwise scores between direct loans, filled while addDirectLoan inserts loans and kept for
     * the life of the instance.
     */
    private RelationshipPowerRegistry powerRegistry = new RelationshipPowerRegistry();

    /**
     * Chooses between the collateral-based layout and the plain credit-line layout, both in
     * populateLists and in indexNodes.
     */
    private boolean graphHasCollaterals;

    /**
     * Filled only when the graph has no collaterals. None of these lists is cleared by indexNodes,
     * so a second call on the same instance appends to what the first left.
     */
    private List<Node> creditLines = new ArrayList<Node>();

    private List<Node> simpleLoans = new ArrayList<Node>();

    /**
     * Filled only when the graph has collaterals; may hold MPL and LOAN nodes alike, depending on
     * how populateLists classifies them.
     */
    private List<Node> indirectLoans = new ArrayList<Node>();

    private List<Node> directLoans = new ArrayList<Node>();

    private List<Node> collaterals = new ArrayList<Node>();

    private List<Node> assets = new ArrayList<Node>();

    private List<Node> organizedCreditLines = new ArrayList<Node>();

    private List<Node> organizedSimpleLoans = new ArrayList<Node>();

    private List<Node> organizedIndirectLoans = new ArrayList<Node>();

    private List<Node> organizedDirectLoans = new ArrayList<Node>();

    private List<Node> organizedCollaterals = new ArrayList<Node>();

    private List<Node> organizedAssets = new ArrayList<Node>();

    /**
     * Registers every raw and organized list under its section key. The maps hold references to
     * the field lists, so reassigning a field later would leave the maps pointing at the old list.
     */
    public GraphOrganizer(ColmanDefaultGraph graph, boolean graphHasCollaterals) {
        nodeMap.put(GraphElement.MPL, creditLines);
        nodeMap.put(GraphElement.LOAN, simpleLoans);
        nodeMap.put(GraphElement.INDIRECTLY_SECURED_LOANS, indirectLoans);
        nodeMap.put(GraphElement.DIRECTLY_SECURED_LOANS, directLoans);
        nodeMap.put(GraphElement.COLLATERAL, collaterals);
        nodeMap.put(GraphElement.ASSET, assets);
        organizedNodeMap.put(GraphElement.MPL, organizedCreditLines);
        organizedNodeMap.put(GraphElement.LOAN, organizedSimpleLoans);
        organizedNodeMap.put(GraphElement.INDIRECTLY_SECURED_LOANS, organizedIndirectLoans);
        organizedNodeMap.put(GraphElement.DIRECTLY_SECURED_LOANS, organizedDirectLoans);
        organizedNodeMap.put(GraphElement.COLLATERAL, organizedCollaterals);
        organizedNodeMap.put(GraphElement.ASSET, organizedAssets);

        this.graph = graph;
        this.graphHasCollaterals = graphHasCollaterals;
    }

    /**
     * The steps must run in this order: classification tags nodes for all later lookups, and each
     * comparator reads positions from lists built before it.
     */
    public void indexNodes() {
        populateLists();
        // Resets every node's index to 0, so nodes outside any organized list don't keep a value
        // from an earlier run.
        clearYIndexes();
        if (graphHasCollaterals) {
            // pokud jsou v datech kolaterály zařadit podle logiky M-N relací

            addDirectLoan(getLoanWithMaximumCollaterals());
            // The seed call above places the loan with the most collaterals first. This loop then
            // inserts every direct loan beside its strongest placed partner; the seed's own turn
            // returns early because it is already present.
            for (Node loan : directLoans) {
                addDirectLoan(loan);
            }

            // Collaterals are appended in the order of the first placed direct loan they belong
            // to, skipping repeats, giving a starting order that the later sorts refine.
            for (Node loan : organizedDirectLoans)
                addCollateralsOfLoan(loan);
            // Indirect loans are ranked by the positions of their direct loans, so this must
            // follow the completion of organizedDirectLoans.
            for (Node loan : indirectLoans)
                organizedIndirectLoans.add(loan);
            Collections.sort(organizedIndirectLoans, new IndirectLoansComparator());
            // Appends each new asset of the placed collaterals and then that asset's other
            // collaterals, so a collateral reached only through a shared asset joins the list.
            addAssets();
            // Appends any node no step above reached, such as collaterals linked to no direct loan
            // or asset, in raw order.
            addRemainingObjects();

            // Collaterals are sorted before assets because AssetComparator ranks assets by their
            // collaterals' positions, while CollateralComparator reads only organizedDirectLoans.
            for (int i = 0; i < ORDERING_COUNT; i++) {
                Collections.sort(organizedCollaterals, new CollateralComparator());
                Collections.sort(organizedAssets, new AssetComparator());
            }
        } else {

            // pokud nejsou v datech kolaterály zařadit úvěry jednoduše podle
            // počtu rámců

            // Sort ascending based on number of loans per credit line
            Collections.sort(creditLines, new CreditLineComparator());

            // Each credit line, in ascending order of loan count, is followed by its loans reached
            // over non-deleted edges. The neighbour filter matches here because populateLists
            // tagged these nodes with their own MPL or LOAN type.
            for (Node cl : creditLines) {
                organizedCreditLines.add(cl);
                for (Node loan : getNeighborsWithType(cl, GraphElement.LOAN, false)) {
                    organizedSimpleLoans.add(loan);
                }
            }

            // Appends credit lines and loans not reached above, plus all collaterals and assets,
            // whose organized lists are still empty in this layout.
            addRemainingObjects();
            // Assets are ranked by their collaterals' positions, which in this layout are in raw
            // order.
            Collections.sort(organizedAssets, new AssetComparator());

        }
        // Writes positions for every section returned by GraphElement.getSections; sections with
        // no organized list are skipped.
        rebuildYIndexes();
    }

    /**
     * For each section, appends every node missing from the organized list, keeping raw order.
     * Because contains is a linear scan, this is quadratic in section size.
     */
    private void addRemainingObjects() {

        // check if there are some unindexed nodes and add them to the tail
        for (Map.Entry<GraphElement, List<Node>> entry : this.nodeMap.entrySet()) {
            GraphElement section = entry.getKey();
            List<Node> origList = entry.getValue();
            List<Node> organizedList = organizedNodeMap.get(section);
            for (Node node : origList) {
                if (!organizedList.contains(node))
                    organizedList.add(node);
            }
        }

    }

    /**
     * Without collaterals, MPL and LOAN nodes are filed under their own type. With collaterals,
     * each MPL or LOAN is filed as a directly or indirectly secured loan. Collaterals and assets
     * are always filed under their own type. A type with no case in the switch is left out of
     * every list.
     */
    private void populateLists() {
        AllocationGraphSection indirectLoansSection = new AllocationGraphSection(GraphElement.INDIRECTLY_SECURED_LOANS);
        AllocationGraphSection directLoansSection = new AllocationGraphSection(GraphElement.DIRECTLY_SECURED_LOANS);

        // Records nodes already filed, so a loan filed while its MPL was handled is not classified
        // again when the outer loop reaches it.
        List<Node> allAddedNodes = new ArrayList<Node>();

        for (Node node : graph.getNodeSet()) {
            GraphElement type = node.getAttribute("type");
            if (allAddedNodes.contains(node))
                continue; // It may happen, that node was added in the previous
                          // cycle
            allAddedNodes.add(node);
            switch (type) {
            case MPL:
            case LOAN:
                if (!graphHasCollaterals) {
                    node.setAttribute(NODE_TYPE_ATTR_NAME, type);
                    if (type == GraphElement.MPL)
                        creditLines.add(node);
                    else
                        simpleLoans.add(node);
                    continue;
                }
                // A node with its own collateral link is direct. A LOAN is also direct when it has
                // a live link to an MPL or LOAN and the first such partner has no collateral
                // links; any other node is indirect.
                boolean nodeHasCollateralLink = graph.getEachLoanCollateralLink(node).iterator().hasNext();
                boolean nodeHasIndirectCollaterals = loanHasIndirectCollaterals(node);
                boolean nodeHasLoanLink = nodeHasLoanLink(node, true);
                boolean direct = nodeHasCollateralLink || (type == GraphElement.LOAN && nodeHasLoanLink && !nodeHasIndirectCollaterals);
                if (direct) {
                    // The two section objects are created once per call, so all nodes filed in one
                    // section share the same instance as their "section" attribute.
                    node.setAttribute("section", directLoansSection);
                    node.setAttribute(NODE_TYPE_ATTR_NAME, GraphElement.DIRECTLY_SECURED_LOANS);
                    directLoans.add(node);
                } else {
                    node.setAttribute("section", indirectLoansSection);
                    node.setAttribute(NODE_TYPE_ATTR_NAME, GraphElement.INDIRECTLY_SECURED_LOANS);
                    indirectLoans.add(node);
                }
                if (type == GraphElement.MPL) {
                    // Partners of an MPL that are not yet filed get the section opposite to the
                    // MPL's and are marked as filed, so their own turn in the outer loop is
                    // skipped. For example, an MPL with a collateral becomes direct and its
                    // unfiled loans indirect. Partners seen earlier keep the section they already
                    // have.
                    for (Edge e : Lists.newArrayList(getEachLoanLink(node, true))) {
                        Node l = e.getOpposite(node);
                        if (allAddedNodes.contains(l))
                            continue;
                        if (direct) {
                            l.setAttribute("section", indirectLoansSection);
                            l.setAttribute(NODE_TYPE_ATTR_NAME, GraphElement.INDIRECTLY_SECURED_LOANS);
                            indirectLoans.add(l);
                        } else {
                            l.setAttribute("section", directLoansSection);
                            l.setAttribute(NODE_TYPE_ATTR_NAME, GraphElement.DIRECTLY_SECURED_LOANS);
                            directLoans.add(l);
                        }
                        allAddedNodes.add(l);
                    }
                }

                break;
            case ASSET:
                node.setAttribute(NODE_TYPE_ATTR_NAME, GraphElement.ASSET);
                assets.add(node);

                break;
            case COLLATERAL:
                node.setAttribute(NODE_TYPE_ATTR_NAME, GraphElement.COLLATERAL);
                collaterals.add(node);
                break;
            }
        }

    }

    /**
     * True when the node has at least one non-deleted edge to an MPL or LOAN node.
     */
    private boolean nodeHasLoanLink(Node node, boolean onlyLive) {
        return getEachLoanLink(node, onlyLive).hasNext();
    }

    /**
     * Wraps the node's edge iterator in a filter that keeps non-deleted edges whose far end has
     * type MPL or LOAN. The type is read from the "type" attribute, not from the section tag.
     */
    private Iterator<Edge> getEachLoanLink(final Node node, boolean onlyLive) {
        return new ConditionalElementIterator<Edge>(new ConditionalElementIterator.Predicate<Edge>() {

            @Override
            public boolean evaluate(Edge viewEdge) {
                boolean deleted = viewEdge.getAttribute("state") == AllocationGraphElement.State.DELETED;
                GraphElement type = viewEdge.getOpposite(node).getAttribute("type");
                return !deleted && Lists.newArrayList(GraphElement.MPL, GraphElement.LOAN).contains(type);
            }
        }, node.getEdgeIterator());
    }

    /**
     * Returns the far end of the first such live edge, which by the filter can be a LOAN as well
     * as an MPL, or null when there is none.
     */
    private Node getLiveMpl(Node node) {
        Iterator<Edge> it = getEachLoanLink(node, true);
        return it.hasNext() ? it.next().getOpposite(node) : null;
    }

    /**
     * For an MPL, true when any live MPL or LOAN partner has a collateral link in
     * graph.getEachLoanCollateralLink. For a LOAN, true when its first live partner has one. Other
     * types give false.
     */
    private boolean loanHasIndirectCollaterals(Node node) {
        GraphElement type = (GraphElement) node.getAttribute("type");
        switch (type) {
        case MPL:
            for (Edge e : Lists.newArrayList(getEachLoanLink(node, true))) {
                Node loan = e.getOpposite(node);

                if (graph.getEachLoanCollateralLink(loan).iterator().hasNext())
                    return true;
            }
            return false;
        case LOAN:
            Node mpl = getLiveMpl(node);
            return (mpl != null && Lists.newArrayList(graph.getEachLoanCollateralLink(mpl)).size() > 0);
        }
        return false;
    }

    private void clearYIndexes() {
        for (Node node : graph.getNodeSet()) {
            node.setAttribute(NODE_Y_IDX_ATTR_NAME, 0);
        }
    }

    /**
     * The index is the position within the node's own section, so nodes in different sections can
     * share an index.
     */
    private void rebuildYIndexes() {
        for (GraphElement type : GraphElement.getSections()) {
            List<Node> list = organizedNodeMap.get(type);
            if (list != null)
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).setAttribute(NODE_Y_IDX_ATTR_NAME, i);
                }
        }
    }

    /**
     * Inserts with no chosen neighbour, letting the registry pick the strongest placed partner.
     */
    private void addDirectLoan(Node loanToInsert) {
        addDirectLoan(loanToInsert, null);
    }

    /**
     * Appends the loan's collateral neighbours, deleted edges included, skipping any already
     * placed.
     */
    private void addCollateralsOfLoan(Node directLoan) {
        List<Node> collaterals = getNeighborsWithType(directLoan, GraphElement.COLLATERAL);
        for (Node coll : collaterals) {
            if (!organizedCollaterals.contains(coll))
                organizedCollaterals.add(coll);
        }
    }

    /**
     * Iterates over a snapshot because addCollateralsOfAsset appends to organizedCollaterals while
     * the loop runs; collaterals appended here are not visited by this loop. A collateral with no
     * asset is skipped.
     */
    private void addAssets() {
        for (Node collateral : ImmutableList.copyOf(organizedCollaterals)) {
            Node assett = getAssetOfCollateral(collateral);
            if (assett != null && !organizedAssets.contains(assett)) {
                organizedAssets.add(assett);
                addCollateralsOfAsset(assett);
            }
        }
    }

    /**
     * Appends the asset's collateral neighbours in neighbour order, skipping any already placed.
     */
    private void addCollateralsOfAsset(Node asset) {
        for (Node collateral : getNeighborsWithType(asset, GraphElement.COLLATERAL)) {
            if (!organizedCollaterals.contains(collateral))
                organizedCollaterals.add(collateral);
        }
    }

    /**
     * Scores the loan against every placed loan: 5 for a shared MPL, plus 1 per shared asset, plus
     * 20 per shared collateral. With no chosen neighbour it picks the highest scorer, or appends
     * the loan if every score is 0. Given a neighbour B, the loan goes after B if its score with B
     * beats B's score with its next neighbour, or before B if it beats B's score with the previous
     * one. Otherwise the next-strongest partner is tried.
     */
    private void addDirectLoan(Node loanToAdd, Node desiredNeighbor) {
        if (loanToAdd == null)
            return;
        assert !loanToAdd.equals(desiredNeighbor);
        // If loan is already added
        if (organizedDirectLoans.contains(loanToAdd))
            return;
        if (organizedDirectLoans.isEmpty()) {
            organizedDirectLoans.add(loanToAdd);
            return;
        }
        // Count power of relationship of loanToAdd with all the direct loans
        for (Node loan : organizedDirectLoans) {
            // Scores are recomputed against every placed loan on each call, recursive retries
            // included; registerRelationship overwrites earlier values for a known pair.
            int commonAssets = getCommonAssetsNumber(loanToAdd, loan);
            int commonCollaterals = getCommonCollateralsNumber(loanToAdd, loan);
            int commonMPLs = loansHaveCommonMpl(loanToAdd, loan) ? 5 : 0;
            // Commonality between loans is crucial factor for loans ordering
            powerRegistry.registerRelationship(loan, loanToAdd, commonMPLs + commonAssets + commonCollaterals * 20);
        }
        // If neighbor was not yet specified, take the most powerful
        if (desiredNeighbor == null) {
            // Only a score above 0 is picked, so a loan sharing nothing with any placed loan goes
            // to the end of the list.
            Node mostPowerfulNeighbor = powerRegistry.getMostPowerfulNeighborOfType(loanToAdd);
            if (mostPowerfulNeighbor != null)
                addDirectLoan(loanToAdd, mostPowerfulNeighbor);
            else
                organizedDirectLoans.add(loanToAdd);
            return;
        }
        double powerWithDesiredNeighbor = powerRegistry.getPowerOfRelationship(loanToAdd, desiredNeighbor);
        int indexOfDesiredNeighbor = organizedDirectLoans.indexOf(desiredNeighbor);
        Node prev = indexOfDesiredNeighbor == 0 ? null : organizedDirectLoans.get(indexOfDesiredNeighbor - 1);
        Node next = indexOfDesiredNeighbor < organizedDirectLoans.size() - 1 ? organizedDirectLoans.get(indexOfDesiredNeighbor + 1) : null;
        double prevPower = prev == null ? -1 : powerRegistry.getPowerOfRelationship(prev, desiredNeighbor);
        double nextPower = next == null ? -1 : powerRegistry.getPowerOfRelationship(next, desiredNeighbor);

        // With [A, B, C], score(X,B)=25, score(C,B)=20 and score(A,B)=5, 25 > 20 gives [A, B, X,
        // C]. With score(X,B)=10 that test fails, but 10 > 5 gives [A, X, B, C]. With 3 both tests
        // fail. A missing prev or next counts as -1, so when B is last the loan always goes after
        // it.
        if (powerWithDesiredNeighbor > nextPower) {
            if (next != null)
                organizedDirectLoans.add(indexOfDesiredNeighbor + 1, loanToAdd);
            else
                organizedDirectLoans.add(loanToAdd);
        } else {
            if (powerWithDesiredNeighbor > prevPower)
                organizedDirectLoans.add(indexOfDesiredNeighbor, loanToAdd);
            else {
                addDirectLoan(loanToAdd, powerRegistry.getNextPowerfulNeighbor(loanToAdd, desiredNeighbor));
            }
        }
    }

    /**
     * For every other collateral of this collateral's asset, collects its direct loans that are
     * not linked directly to this collateral. A loan reached through several such collaterals is
     * listed once per collateral, and a collateral with no asset gives an empty list.
     */
    private List<Node> getLoansThroughAssets(Node collateral) {
        Node assett = getAssetOfCollateral(collateral);
        List<Node> directLoans = getNeighborsWithType(collateral, GraphElement.DIRECTLY_SECURED_LOANS);
        List<Node> loans = new ArrayList<Node>();
        if (assett != null) {
            List<Node> collateralsOfAssets = getNeighborsWithType(assett, GraphElement.COLLATERAL);
            for (Node coll : collateralsOfAssets) {
                if (coll.equals(collateral))
                    continue;
                List<Node> loansOfColl = getNeighborsWithType(coll, GraphElement.DIRECTLY_SECURED_LOANS);
                for (Node l : loansOfColl) {
                    if (!directLoans.contains(l))
                        loans.add(l);
                }
            }
        }

        return loans;
    }

    /**
     * The first direct loan with the strictly highest collateral count wins ties. Returns null
     * when there are no direct loans, which addDirectLoan ignores.
     */
    private Node getLoanWithMaximumCollaterals() {
        Node selectedLoan = null;
        int max = -1;
        for (Node node : directLoans) {
            List<Node> neighborsWithType = getNeighborsWithType(node, GraphElement.COLLATERAL);
            int neighborsWithTypeSize = neighborsWithType.size();
            if (neighborsWithTypeSize > max) {
                max = neighborsWithTypeSize;
                selectedLoan = node;
            }
        }
        return selectedLoan;
    }

    /**
     * The first credit line with the highest count from graph.getEachLoanByMPL wins ties; returns
     * null when there are no credit lines.
     */
    private Node getCreditLineWithMaximumLoans() {
        Node selectedCreditLine = null;
        int max = -1;
        for (Node node : creditLines) {
            int num = Lists.newArrayList(graph.getEachLoanByMPL(node)).size();
            if (num > max) {
                max = num;
                selectedCreditLine = node;
            }
        }
        return selectedCreditLine;
    }

    /**
     * Return all neigbours of specified type
     * 
     * @param node
     * @param neighborType
     * @param computeWithDeletedEdges
     *            If false, there will be only nodes connected with non-deleted
     *            edges, if true, all of them
     * @return
     */
    private List<Node> getNeighborsWithType(Node node, GraphElement neighborType, boolean computeWithDeletedEdges) {
        // Matches neighbours on the section tag set by populateLists and compares by identity,
        // which holds for enum constants. Only the edge returned by getEdgeBetween is checked for
        // the DELETED state.
        List<Node> neighborsWithType = new ArrayList<Node>();
        Iterator<Node> it = node.getNeighborNodeIterator();
        while (it.hasNext()) {
            Node neighbor = it.next();
            boolean edgeDeleted = node.getEdgeBetween(neighbor).getAttribute("state") == AllocationGraphElement.State.DELETED;
            if (neighbor.getAttribute(NODE_TYPE_ATTR_NAME) == neighborType && (!edgeDeleted || computeWithDeletedEdges))
                neighborsWithType.add(neighbor);
        }
        return neighborsWithType;
    }

    private List<Node> getNeighborsWithType(Node node, GraphElement neighborType) {
        return getNeighborsWithType(node, neighborType, COMPUTE_WITH_DELETED_EDGES);
    }

    /**
     * Returns the first indirect-loan neighbour, deleted edges included, or null.
     */
    private Node getParentOfDirectLoan(Node directLoan) {
        List<Node> list = getNeighborsWithType(directLoan, GraphElement.INDIRECTLY_SECURED_LOANS);
        return list.isEmpty() ? null : list.get(0);

    }

    /**
     * Maps each loan's collaterals to their assets and counts the assets found for both loans.
     * Using sets keeps an asset reached through several collaterals from counting twice.
     */
    private int getCommonAssetsNumber(Node loan1, Node loan2) {
        // get collateral nodes of each loan
        List<Node> loan1Collaterals = getNeighborsWithType(loan1, GraphElement.COLLATERAL);
        List<Node> loan2Collaterals = getNeighborsWithType(loan2, GraphElement.COLLATERAL);
        Set<Node> loan1Assets = new HashSet<Node>();
        Set<Node> loan2Assets = new HashSet<Node>();
        for (Node col : loan1Collaterals)
            loan1Assets.add(getAssetOfCollateral(col));
        for (Node col : loan2Collaterals)
            loan2Assets.add(getAssetOfCollateral(col));
        Collection<Node> intersection = CollectionUtils.intersection(loan1Assets, loan2Assets);
        return intersection.size();
    }

    /**
     * Counts collaterals linked to both loans, deleted edges included.
     */
    private int getCommonCollateralsNumber(Node directLoan1, Node directLoan2) {
        // get collateral nodes of each loan
        List<Node> loan1Collaterals = getNeighborsWithType(directLoan1, GraphElement.COLLATERAL);
        List<Node> loan2Collaterals = getNeighborsWithType(directLoan2, GraphElement.COLLATERAL);
        return CollectionUtils.intersection(loan1Collaterals, loan2Collaterals).size();
    }

    /**
     * True only when loan1 has exactly one indirect-loan neighbour and loan2 is linked to that
     * same node; a loan1 with two or more such neighbours never matches.
     */
    private boolean loansHaveCommonMpl(Node loan1, Node loan2) {
        List<Node> res1 = getNeighborsWithType(loan1, GraphElement.INDIRECTLY_SECURED_LOANS);
        List<Node> res2 = getNeighborsWithType(loan2, GraphElement.INDIRECTLY_SECURED_LOANS);
        return res1.size() == 1 && CollectionUtils.intersection(res1, res2).size() == 1;
    }

    /**
     * Returns the first ASSET-tagged neighbour, or null for a collateral with no asset.
     */
    private Node getAssetOfCollateral(Node collateral) {
        List<Node> list = getNeighborsWithType(collateral, GraphElement.ASSET);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Ranks indirect loans by the mean zero-based position of their direct-loan neighbours in
     * organizedDirectLoans, and a node with none gets positive infinity and sorts last. For
     * example, loans at positions 0 and 4 give 2.0, which sorts after a single loan at position 1.
     */
    private class IndirectLoansComparator implements Comparator<Node> {

        @Override
        public int compare(Node cl1, Node cl2) {
            List<Node> loans1 = getNeighborsWithType(cl1, GraphElement.DIRECTLY_SECURED_LOANS);
            List<Node> loans2 = getNeighborsWithType(cl2, GraphElement.DIRECTLY_SECURED_LOANS);
            int sumIndex1 = 0, sumIndex2 = 0;
            for (Node loan : loans1) {
                sumIndex1 += organizedDirectLoans.indexOf(loan);
            }
            for (Node loan : loans2) {
                sumIndex2 += organizedDirectLoans.indexOf(loan);
            }
            double avg1 = loans1.size() > 0 ? ((double) sumIndex1 / (double) loans1.size()) : Double.POSITIVE_INFINITY;
            double avg2 = loans2.size() > 0 ? ((double) sumIndex2 / (double) loans2.size()) : Double.POSITIVE_INFINITY;

            return Double.compare(avg1, avg2);
        }
    }

    private class CollateralComparator implements Comparator<Node> {

        /**
         * Positions count from 1, so an average of 0 can only mean an empty list. For example,
         * loans at list positions 0 and 2 give (1 + 3) / 2 = 2.0.
         */
        private double getAverageIndexOfNodes(List<Node> nodes, GraphElement section) {
            int sum = 0;
            for (Node node : nodes) {
                sum += organizedNodeMap.get(section).indexOf(node) + 1;
            }
            return nodes.size() == 0 ? 0 : (double) sum / nodes.size();
        }

        @Override
        public int compare(Node col1, Node col2) {
            List<Node> directLoans1 = getNeighborsWithType(col1, GraphElement.DIRECTLY_SECURED_LOANS);
            List<Node> directLoans2 = getNeighborsWithType(col2, GraphElement.DIRECTLY_SECURED_LOANS);
            double avg1 = getAverageIndexOfNodes(directLoans1, GraphElement.DIRECTLY_SECURED_LOANS);
            double avg2 = getAverageIndexOfNodes(directLoans2, GraphElement.DIRECTLY_SECURED_LOANS);
            // If both of them have direct relations to loans, just compare
            // average index
            int compare = 0;
            // When only one of the two collaterals has direct loans, that one always goes first.
            if (avg1 > 0 && avg2 > 0) {
                compare = Double.compare(avg1, avg2);
            } else if (avg1 > 0 | avg2 > 0) {
                compare = avg1 > 0 ? -1 : 1;
            }
            if (compare != 0)
                return compare;
            // Reached on equal averages or when neither collateral has direct loans; loans reached
            // through the asset join the average at weight Q1. For example, direct loans at 2 and
            // 4 plus one through the asset at 1 give (2 + 4 + 0.2) / 2.2 ≈ 2.82, which beats a
            // single loan at 3. With no loans of either kind the division is 0 by 0, giving NaN,
            // which Double.compare puts after every number.
            List<Node> inDirectLoans1 = getLoansThroughAssets(col1);
            List<Node> inDirectLoans2 = getLoansThroughAssets(col2);

            double sum1 = 0, sum2 = 0, q1 = 0, q2 = 0;
            for (Node loan : directLoans1) {
                sum1 += organizedDirectLoans.indexOf(loan) + 1;
                q1++;
            }
            for (Node loan : directLoans2) {
                sum2 += organizedDirectLoans.indexOf(loan) + 1;
                q2++;
            }
            for (Node loan : inDirectLoans1) {
                sum1 += (organizedDirectLoans.indexOf(loan) + 1) * Q1;
                q1 += Q1;
            }
            for (Node loan : inDirectLoans2) {
                sum2 += (organizedDirectLoans.indexOf(loan) + 1) * Q1;
                q2 += Q1;
            }
            // compute average
            avg1 = sum1 / q1;
            avg2 = sum2 / q2;

            return Double.compare(avg1, avg2);
        }
    }

    /**
     * Ranks assets by the mean zero-based position of their collaterals in organizedCollaterals,
     * with positive infinity for an asset with no collaterals, so it must run after the collateral
     * sort.
     */
    private class AssetComparator implements Comparator<Node> {

        @Override
        public int compare(Node ass1, Node ass2) {
            List<Node> collaterals1 = getNeighborsWithType(ass1, GraphElement.COLLATERAL);
            List<Node> collaterals2 = getNeighborsWithType(ass2, GraphElement.COLLATERAL);
            int sumIndex1 = 0, sumIndex2 = 0;
            for (Node coll : collaterals1) {
                sumIndex1 += organizedCollaterals.indexOf(coll);
            }
            for (Node coll : collaterals2) {
                sumIndex2 += organizedCollaterals.indexOf(coll);
            }
            double avg1 = collaterals1.size() > 0 ? (((double) sumIndex1) / collaterals1.size()) : Double.POSITIVE_INFINITY;
            double avg2 = collaterals2.size() > 0 ? (((double) sumIndex2) / collaterals2.size()) : Double.POSITIVE_INFINITY;

            return Double.compare(avg1, avg2);
        }

    }

    /**
     * Orders credit lines by ascending loan count from graph.getEachLoanByMPL, recomputing both
     * counts at every comparison.
     */
    private class CreditLineComparator implements Comparator<Node> {

        @Override
        public int compare(Node cl1, Node cl2) {
            int loanCount1 = Lists.newArrayList(graph.getEachLoanByMPL(cl1)).size();
            int loanCount2 = Lists.newArrayList(graph.getEachLoanByMPL(cl2)).size();
            return loanCount1 == loanCount2 ? 0 : loanCount1 > loanCount2 ? 1 : -1;
        }
    }

    /**
     * Keeps a separate Relationship entry for a pair in each endpoint's list, so the pair can be
     * found from either node.
     */
    private class RelationshipPowerRegistry {

        /**
         * Maps each node to the relationships it takes part in, as either node1 or node2.
         */
        private Map<Node, List<Relationship>> registry = new HashMap<Node, List<Relationship>>();

        private class Relationship implements Comparable<Relationship> {
            private Node node1, node2;

            double power;

            private Relationship(Node node1, Node node2, double power) {
                this.node1 = node1;
                this.node2 = node2;
                this.power = power;
            }

            /**
             * Returns node2 when given node1, and node1 for any other argument, so the caller must
             * pass a node of the pair.
             */
            private Node getOtherNode(Node node) {
                return node1.equals(node) ? node2 : node1;
            }

            /**
             * Sorting a list of these puts the highest power first; Collections.sort is stable, so
             * equal powers keep their order.
             */
            @Override
            public int compareTo(Relationship o) {
                // Descending order
                return -1 * Double.compare(this.power, o.power);
            }
        }

        /**
         * Creates both lists on first use. If getRelationship finds the pair through node1's list,
         * only that entry's power is overwritten. Otherwise two separate entries with the same
         * power are added, one to each list.
         */
        private void registerRelationship(Node node1, Node node2, double power) {
            assert !node1.equals(node2);
            List<Relationship> relations = registry.get(node1);
            List<Relationship> reverseRelations = registry.get(node2);
            if (relations == null) {
                relations = new ArrayList<Relationship>();
                registry.put(node1, relations);
            }
            if (reverseRelations == null) {
                reverseRelations = new ArrayList<Relationship>();
                registry.put(node2, reverseRelations);
            }
            Relationship existing = getRelationship(node1, node2);
            if (existing != null) {
                existing.power = power;
            } else {
                relations.add(new Relationship(node1, node2, power));
                reverseRelations.add(new Relationship(node1, node2, power));
            }

        }

        /**
         * Searches only node1's list but accepts the pair in either orientation, returning the
         * first match or null.
         */
        private Relationship getRelationship(Node node1, Node node2) {
            List<Relationship> relations = registry.get(node1);
            Relationship relationship = null;
            if (relations == null)
                return null;
            for (Relationship rs : relations) {
                // check both directions
                if ((rs.node1.equals(node1) && rs.node2.equals(node2)) || (rs.node2.equals(node1) && rs.node1.equals(node2))) {
                    relationship = rs;
                    break;
                }
            }
            return relationship;
        }

        /**
         * An unknown pair scores 0.0, the same as a pair that shares nothing.
         */
        private double getPowerOfRelationship(Node node1, Node node2) {
            Relationship relationship = getRelationship(node1, node2);
            return relationship != null ? relationship.power : 0.0D;
        }

        /**
         * Picks the related node with the same section tag and the strictly highest power above 0.
         * On a tie the earlier entry wins, and that order can change because
         * getNeighborsOrderedByPower sorts the list in place.
         */
        private Node getMostPowerfulNeighborOfType(Node node) {
            GraphElement type = (GraphElement) node.getAttribute(NODE_TYPE_ATTR_NAME);
            List<Relationship> relations = registry.get(node);

            if (relations == null)
                return null;
            Node mostPowerfulNeighbor = null;

            double max = 0.0D;

            for (Relationship relationship : relations) {
                Node otherNode = relationship.getOtherNode(node);
                if ((otherNode.getAttribute(NODE_TYPE_ATTR_NAME) == type) && (relationship.power > max)) {
                    max = relationship.power;
                    mostPowerfulNeighbor = otherNode;
                }
            }

            return mostPowerfulNeighbor;
        }

        /**
         * Sorts the node's own registry list in place, strongest first, and returns the related
         * nodes of the same section tag in that order. A node with no relations gives an empty
         * array.
         */
        private Node[] getNeighborsOrderedByPower(Node node) {
            GraphElement type = (GraphElement) node.getAttribute(NODE_TYPE_ATTR_NAME);
            List<Relationship> relations = registry.get(node);
            if (relations == null)
                return new Node[0];
            List<Node> nodes = new ArrayList<Node>();
            Collections.sort(relations);
            for (Relationship relationship : relations) {
                Node otherNode = relationship.getOtherNode(node);
                if (otherNode.getAttribute(NODE_TYPE_ATTR_NAME) == type)
                    nodes.add(otherNode);
            }
            return nodes.toArray(new Node[nodes.size()]);
        }

        /**
         * Returns the node just after previous in the strength order, or null when previous is
         * last or not among them.
         */
        private Node getNextPowerfulNeighbor(Node node, Node previous) {
            Node[] neighbors = getNeighborsOrderedByPower(node);
            Node next = null;
            for (int i = 0; next == null && i < neighbors.length - 1; i++) {
                if (neighbors[i].equals(previous))
                    next = neighbors[i + 1];
            }
            return next;
        }
    }
}
