/*
 * For each asset, groups its not-ready links by rank and keeps each link that is alone in its
 * rank. The links kept from all assets then pass through the inherited rank filter once.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.allocation.graph.GraphElement;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;

public class SingleRankedAssetLinks extends HeuristicAlgorithmStepWithRankFilter {

    protected SingleRankedAssetLinks(HeuristicAlgorithmGraph allocationGraph) {
        super(allocationGraph);
    }

    @Override
    public List<LoanAssetAllocationResult> getLinks() {

        List<LoanAssetAllocationResult> result = Lists.newArrayList();
        for (Node assetNode : allocationGraph.getEachNode(GraphElement.ASSET)) {

            // Lists.transform returns a lazy view that calls apply on every access. Copying the
            // edges into a list first gives the view a fixed source.
            List<LoanAssetAllocationResult> links = Lists.transform(Lists.newArrayList(allocationGraph.getEachNotReadyLinkEdgeByNode(assetNode)),
                    new Function<Edge, LoanAssetAllocationResult>() {
                        @Override
                        public LoanAssetAllocationResult apply(Edge input) {
                            return input.getAttribute("graphElementData");
                        }
                    });

            // HashMap keys use BigDecimal equals, so ranks 1 and 1.0 form separate groups, and a
            // null rank forms its own group.
            Map<BigDecimal, List<LoanAssetAllocationResult>> groupedByRank = Maps.newHashMap();
            for (LoanAssetAllocationResult link : links) {
                List<LoanAssetAllocationResult> res = groupedByRank.get(link.getRank());
                if (res == null) {
                    res = Lists.newArrayList();
                    groupedByRank.put(link.getRank(), res);
                }
                res.add(link);
            }

            for (Map.Entry<BigDecimal, List<LoanAssetAllocationResult>> entry : groupedByRank.entrySet()) {
                // Example: ranks 1, 1 and 2 keep only the rank-2 link. The order of results
                // follows HashMap iteration, not rank.
                if (entry.getValue().size() == 1) {
                    result.add(entry.getValue().get(0));
                }
            }
        }
        return filter(result);
    }
}
