/*
 * Keeps only the candidate links whose rank equals the lowest rank among the graph's not-ready
 * link edges.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;

import java.math.BigDecimal;
import java.util.List;

public abstract class HeuristicAlgorithmStepWithRankFilter extends HeuristicAlgorithmStep {

    protected HeuristicAlgorithmStepWithRankFilter(HeuristicAlgorithmGraph allocationGraph) {
        super(allocationGraph);
    }

    protected List<LoanAssetAllocationResult> filter(List<LoanAssetAllocationResult> links) {
        List<LoanAssetAllocationResult> filteredList = Lists.newArrayList();
        // set of links have same rank -> minimal rank from available links
        BigDecimal minRank = getMinAvailableRank();

        for (LoanAssetAllocationResult link : links) {
            // compareTo ignores scale, so rank 1.0 matches a minimum of 1.00; the minimum comes
            // from the whole graph, so if no given link has that rank the result is empty.
            if (minRank.compareTo(link.getRank()) == 0) {
                filteredList.add(link);
            }

        }
        return filteredList;
    }
}
