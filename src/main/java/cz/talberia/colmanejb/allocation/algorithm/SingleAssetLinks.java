/*
 * For each asset node, selects the only not-ready link when the asset has exactly one such link
 * and its shared item impact is empty.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.allocation.graph.GraphElement;

import java.util.List;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;

public class SingleAssetLinks extends HeuristicAlgorithmStep {

    protected SingleAssetLinks(HeuristicAlgorithmGraph allocationGraph) {
        super(allocationGraph);
    }

    @Override
    public List<LoanAssetAllocationResult> getLinks() {

        List<LoanAssetAllocationResult> result = Lists.newArrayList();
        for (Node assetNode : allocationGraph.getEachNode(GraphElement.ASSET)) {

            List<Edge> edges = Lists.newArrayList(allocationGraph.getEachNotReadyLinkEdgeByNode(assetNode));
            // Assets with no not-ready links are skipped, which keeps get(0) from failing.
            if (edges.size() < 1) continue;

            LoanAssetAllocationResult loanAssetAllocationResult = edges.get(0).getAttribute("graphElementData");

            // The impact is read through the first link, and when there is exactly one edge that
            // link is the only one.
            if (loanAssetAllocationResult.getAllocationAsset().getSharedItemImpact().isEmpty() && edges.size() == 1) {
                result.add(loanAssetAllocationResult);
            }
        }
        return result;
    }
}
