/*
 * Builds one allocation graph by merging the ordinary graph of each cluster and adding new
 * loan–collateral relations, flagging the added parts as pseudo. The converter initialises a
 * separate graph per cluster, merges it in and copies its collateral allocation results, then adds
 * nodes and edges for each relation item through the overridden addNode and addEdge. init runs
 * conversion, ranking, base values, nominal values, realizable value and preparation in that
 * order. New links start with zero nominal values and are ranked after the existing links of their
 * asset.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.AllocationResult;
import cz.talberia.colman.model.allocation.AllocationRun;
import cz.talberia.colman.model.allocation.AllocationRunBatch;
import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.allocation.graph.ConvertibleToGraph;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colmanapi.batch.CSBatchManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.EJBHelper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.FlushModeType;

import org.apache.commons.lang3.BooleanUtils;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.Graphs;
import org.joda.time.DateTime;

@SuppressWarnings("unchecked")
public class PseudoHeuristicAlgorithmGraph extends HeuristicAlgorithmGraph {

    /**
     * The batch manager is looked up when the graph is created and is used only for the system
     * date in addEdge.
     */
    private CSBatchManager batchManager = EJBHelper.getInstance().getEjb(CSBatchManager.class);

    public PseudoHeuristicAlgorithmGraph(ConvertibleToGraph input, AllocationRun allocationRun, MethodExecutionContext ctx, AllocationRunBatch batch) {
        super(input, allocationRun, ctx, batch);
    }

    @Override
    protected GraphConverter createConverter() {
        return new GraphConverter<PseudoAllocationInput>() {
            @Override
            public HeuristicAlgorithmGraph convertToGraph(PseudoAllocationInput convertible) {


                for (AllocationCluster allocationCluster : convertible.getClusters()) {

                    // Each cluster graph is initialised on its own before merging, so its nodes,
                    // edges and collateral results are complete.
                    HeuristicAlgorithmGraph graph = new HeuristicAlgorithmGraph(allocationCluster, allocationRun, ctx, allocationRunBatch);
                    graph.init();
                    Graphs.mergeIn(PseudoHeuristicAlgorithmGraph.this, new Graph[]{graph});
                    // Copying these results lets addEdge find the collateral result of each new
                    // relation, and the assertion there depends on it.
                    PseudoHeuristicAlgorithmGraph.this.collateralAllocationResults.putAll(graph.getCollateralAllocationResults());
                }

                for (RelationChangeItem relationChangeItem : convertible.getNewRealations()) {
                    // An asset already present from a cluster graph is reused and is not flagged
                    // as pseudo.
                    Node assetNode = addNode(relationChangeItem.getCollateral().getCollateralAsset());
                    BasicLoan loan = relationChangeItem.getBasicLoan();
                    Node loanNode = addNode(loan, true);
                    addEdge(loanNode, assetNode, relationChangeItem.getCollateral());

                    // For a multi-purpose line, each active child loan gets a node and an edge
                    // from the parent loan, while inactive children are left out.
                    if (loan.isMultiPurposeLine()) {
                        for (BasicLoan childLoan : loan.getLoans()) {

                            if (childLoan.isActive()) {
                                Node childLoanNode = addNode(childLoan, true);
                                addEdge(loanNode, childLoanNode);
                            }
                        }
                    }
                }

                // The converter fills this graph itself and returns it rather than building a new
                // one.
                return PseudoHeuristicAlgorithmGraph.this;
            }
        };
    }

    @Override
    protected Node addNode(CollateralAsset collateralAsset) {
        boolean isPseudo = false;
        // The node's existence is checked before super.addNode, because afterwards the node always
        // exists. Only assets missing from the merged cluster graphs become pseudo.
        if (getNode(GraphElement.ASSET.getElementId(collateralAsset.getId())) == null) {
            isPseudo = true;
        }

        Node node = super.addNode(collateralAsset);
        if (isPseudo) {
            node.setAttribute("IS_PSEUDO_RESULT", true);
            // The asset node's data is taken to be an AssetAllocationResult.
            AssetAllocationResult result = node.getAttribute("graphElementData");
            result.setPseudoResult(Boolean.TRUE);
        }
        return node;
    }

    @Override
    protected Edge addEdge(Node loanNode, Node assetNode, Collateral collateral) {

        // Cluster graphs use the base addEdge, so only edges added directly to this graph pass
        // through this override.
        Edge edge = super.addEdge(loanNode, assetNode, collateral);
        LoanAssetAllocationResult link = edge.getAttribute("graphElementData");
        edge.setAttribute("IS_PSEUDO_RESULT", true);
        link.setPseudoResult(Boolean.TRUE);
        // Each link added here is flagged pseudo and set to READY as soon as it is created.
        link.setLinkState(LoanAssetAllocationResult.LinkState.READY);
        CollateralAllocationResult collateralAllocationResult = collateralAllocationResults.get(collateral.getId());

        // Example: with a system date of the 10th at 00:00, nextDay is the 11th at 00:00. A seal
        // date on the 10th makes the collateral pseudo, but a seal date at exactly the 11th at
        // 00:00 does not.
        Date nextDay = new DateTime(batchManager.getSystemDate()).plusDays(1).toDate();


        if (collateralAllocationResult != null) {

            // Only an approved collateral with a seal date before the next day marks its
            // allocation result as pseudo.
            if ("approved".equals(collateral.getState())) {

                if (collateral.getSealDate() != null && nextDay.compareTo(collateral.getSealDate()) > 0) {
                    collateralAllocationResult.setPseudoResult(Boolean.TRUE);
                }
            }
        }
        // Checks that the collateral has a result from one of the merged clusters.
        Assert.notNull(collateralAllocationResults.get(collateral.getId()));
        return edge;
    }

    @Override
    public Set<AllocationResult> init() {

        // COMMIT flush mode keeps the entity manager from flushing pending changes before each
        // query while the graph is built. AUTO is set again at the end.
        crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);
        // Conversion must run first, because every later step reads the merged graph.
        createConverter().convertToGraph(convertibleToGraph);
        calculateRank();
        initBaseValuesForAllocationAssets();
        initNominalValues();
        calculateRealizableValue();
        preparation();
        crudManager.getEntityManager().setFlushMode(FlushModeType.AUTO);
        // The result set is filled by the inherited steps called above.
        return newActualResults;
    }

    @Override
    protected void initNominalValues() {

        // Only pseudo links are reset to zero, and links from cluster graphs keep the values set
        // during their own init.
        for (Edge edge : getEachLinkEdge()) {

            LoanAssetAllocationResult allocationLink = edge.getAttribute("graphElementData");

            if (BooleanUtils.isTrue(allocationLink.getPseudoResult())) {

                allocationLink.setNominalValueBCCY(BigDecimal.ZERO);
                allocationLink.setFreeNominalValueBCCY(BigDecimal.ZERO);
                allocationLink.setNominalValueWithoutLimitBCCY(BigDecimal.ZERO);
            }
        }

    }

    @Override
    protected void calculateRank() {

        // For each asset, the highest existing rank of its links is found. Its pseudo links are
        // then sorted by seal date, loan id and collateral id, and each unranked one gets the next
        // number above that highest rank.
        for (Node node : getEachNode(GraphElement.ASSET)) {
            int maxRank = 0;
            boolean hasNewLink = false;

            Iterable<Edge> eachLinkEdgeByNode = getEachLinkEdgeByNode(node);
            for (Edge edge : eachLinkEdgeByNode) {
                if (!hasNewLink) {
                    hasNewLink = BooleanUtils.isTrue((Boolean) edge.getAttribute("IS_PSEUDO_RESULT"));
                }
                LoanAssetAllocationResult loanAssetAllocationResult = edge.getAttribute("graphElementData");
                if (loanAssetAllocationResult.getRank() != null) {
                    if (maxRank < loanAssetAllocationResult.getRank().intValue()) {
                        maxRank = loanAssetAllocationResult.getRank().intValue();
                    }
                }
            }

            List<LoanAssetAllocationResult> links = Lists.newArrayList(
                    Iterables.filter(Iterables.transform(eachLinkEdgeByNode,
                            new Function<Edge, LoanAssetAllocationResult>() {
                                @Override
                                public LoanAssetAllocationResult apply(Edge input) {
                                    return input.getAttribute("graphElementData");
                                }
                            }), new Predicate<LoanAssetAllocationResult>() {
                        @Override
                        public boolean apply(LoanAssetAllocationResult input) {
                            return BooleanUtils.isTrue(input.getPseudoResult());
                        }
                    }));

            Collections.sort(links, LinkComparator.getComparator(LinkComparator.SEAL_DATE, LinkComparator.LOAN_ID,
                    LinkComparator.COLLATERAL_ID));

            // Example: existing ranks 1 and 3 give new ranks 4, 5 and so on.
            maxRank++;
            for (LoanAssetAllocationResult link : links) {

                BigDecimal groupRank = null;
                // The last ranked link with the same collateral id wins. This includes pseudo
                // links ranked earlier in this loop, so if two unranked links share collateral 7,
                // the first gets 4 and the second reuses 4 without raising maxRank.
                for (Edge subEdge : getEachLinkEdgeByNode(node)) {
                    LoanAssetAllocationResult subRes = subEdge.getAttribute("graphElementData");
                    if (subRes.getCollateralID().equals(link.getCollateralID()) && subRes.getRank() != null) {
                        groupRank = subRes.getRank();
                    }
                }

                // A link that already has a rank keeps it.
                if (groupRank != null && link.getRank() == null) {
                    link.setRank(groupRank);
                }

                if (link.getRank() == null) {
                    link.setRank(new BigDecimal(maxRank));
                    maxRank++;
                }
            }
        }
    }
}
