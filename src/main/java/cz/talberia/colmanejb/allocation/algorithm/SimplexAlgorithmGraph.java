/*
 * Heuristic allocation graph for a single cluster, with the id "simplex" by default and no batch,
 * plus a plain text dump of its contents. getGraphLog makes three passes over the graph: asset
 * nodes first, then loan nodes, then link edges, one line each, with amounts formatted as whole
 * numbers. logGraph writes this dump at debug level.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.AllocationRun;
import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.text.MessageFormat;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimplexAlgorithmGraph extends HeuristicAlgorithmGraph {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimplexAlgorithmGraph.class.getName());

    private AllocationRun allocationRun;
    /**
     * The cluster is kept here so getCluster can return it.
     */
    private AllocationCluster cluster = null;

    public SimplexAlgorithmGraph(String id, AllocationCluster cluster, AllocationRun allocationRun, MethodExecutionContext ctx) {
        // The batch argument to the parent is always null for this graph.
        super(id, cluster, allocationRun, ctx, null);
        this.cluster = cluster;
    }

    public SimplexAlgorithmGraph(AllocationCluster cluster, AllocationRun allocationRun, MethodExecutionContext ctx) {
        this("simplex", cluster, allocationRun, ctx);
    }

    public AllocationCluster getCluster() {
        return cluster;
    }

    @Override
    public String getGraphLog() {

        StringBuilder sb = new StringBuilder();
        // Separate passes group the output by element kind whatever order the nodes were added in.
        // Elements whose data is of another type are skipped.
        for (Node node : Lists.newArrayList(this.<Node>getNodeIterator())) {
            if (node.getAttribute("graphElementData") instanceof AssetAllocationResult) {
                AssetAllocationResult assetAllocation = (AssetAllocationResult) node.getAttribute("graphElementData");
                sb = sb.append(getInfo(assetAllocation)).append("\n");
            }
        }

        for (Node node : Lists.newArrayList(this.<Node>getNodeIterator())) {
            if (node.getAttribute("graphElementData") instanceof LoanAllocationResult) {
                LoanAllocationResult loanAllocation = (LoanAllocationResult) node.getAttribute("graphElementData");
                sb = sb.append(getInfo(loanAllocation)).append("\n");
            }
        }

        for (Edge edge : Lists.newArrayList(this.<Edge>getEdgeIterator())) {
            if (edge.getAttribute("graphElementData") instanceof LoanAssetAllocationResult) {
                LoanAssetAllocationResult allocationLink = (LoanAssetAllocationResult) edge.getAttribute("graphElementData");
                sb = sb.append(getInfo(allocationLink)).append("\n");
            }
        }

        return sb.toString();
    }

    private String getInfo(AssetAllocationResult assetAllocation) {
        // The pattern #00000 pads to at least five digits and rounds the fraction, so 1234.6
        // prints as 01235. A numeric id in {0} gets the locale's grouping separators.
        return MessageFormat.format("Asset[{0}](realizible:{1,number,#00000},residual:{2,number,#00000})",
                assetAllocation.getCollateralAsset().getId(),
                assetAllocation.getCollateralAsset().getRealizableValueBCCY(),
                assetAllocation.getResidualValueBCCY());
    }

    /**
     * Static so loan and link lines can be formatted without a graph instance.
     */
    public static String getInfo(LoanAllocationResult loanAllocation) {
        return MessageFormat.format("Loan[{0}](covered:{1,number,#00000},uncovered:{2,number,#00000})",
                loanAllocation.getLoan().getId(),
                loanAllocation.getCoveredRiskValueBCCY(),
                loanAllocation.getUncoveredRiskValueBCCY());
    }

    /**
     * The rank in {3} uses the default locale number format, not the padded pattern.
     */
    public static String getInfo(LoanAssetAllocationResult allocationLink) {
        return MessageFormat.format("Link[{0}](Asset[{1}]->Loan[{2}])" +
                "(rank:{3},allocated:{4,number,#00000}) -- " +
                "Collateral[{5}](nominal:{6,number,#00000}) ",
                allocationLink.getId(), allocationLink.getAllocationAsset().getCollateralAsset().getId(),
                allocationLink.getAllocationLoan().getLoan().getId(), allocationLink.getRank(),
                allocationLink.getAllocatedValueBCCY(), allocationLink.getCollateral().getId(),
                allocationLink.getNominalValueBCCY());
    }

    @Override
    public void logGraph() {

        // The whole dump is built before the call, even when debug logging is off.
        LOGGER.debug("Graph log:\n" + getGraphLog());
    }
}
