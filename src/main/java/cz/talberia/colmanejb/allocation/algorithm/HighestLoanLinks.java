/*
 * Picks, among the links not yet processed, those whose loan has the highest priority after
 * filtering. It collects the LoanAssetAllocationResult of each not-ready link edge, applies the
 * priority filter, finds the largest loan priority, then keeps every link that equals it, so ties
 * all return. For loan priorities 3, 5 and 5 both links with 5 are returned; when filtering leaves
 * nothing, the list is empty.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;

import java.math.BigDecimal;
import java.util.List;

import org.graphstream.graph.Edge;

/**
 *
 * Nespracovane prepojenia, ktorych uver ma po aplikovani filtra najvyssiu prioritu.
 *
 */
public class HighestLoanLinks extends HeuristicAlgorithmStepWithPriorityFilter {

    protected HighestLoanLinks(HeuristicAlgorithmGraph allocationGraph) {
        super(allocationGraph);
    }

    @Override
    public List<LoanAssetAllocationResult> getLinks() {
        List<LoanAssetAllocationResult> loanAssetAllocationResults = Lists.newArrayList();
        List<LoanAssetAllocationResult> result = Lists.newArrayList();
        for (Edge edge : allocationGraph.getEachNotReadyLinkEdge()) {
            loanAssetAllocationResults.add((LoanAssetAllocationResult) edge.getAttribute("graphElementData"));
        }

        loanAssetAllocationResults = filter(loanAssetAllocationResults);

        if (!loanAssetAllocationResults.isEmpty()) {
            BigDecimal maxPriority = loanAssetAllocationResults.get(0).getAllocationLoan().getPriority();
            for (LoanAssetAllocationResult link : loanAssetAllocationResults) {
                // compareTo is used rather than equals, so values such as 5 and 5.0 count as the
                // same priority.
                if (link.getAllocationLoan().getPriority().compareTo(maxPriority) > 0) {
                    maxPriority = link.getAllocationLoan().getPriority();
                }
            }
            for (LoanAssetAllocationResult loanAssetAllocationResult : loanAssetAllocationResults) {
                if (loanAssetAllocationResult.getAllocationLoan().getPriority().compareTo(maxPriority) == 0) {
                    result.add(loanAssetAllocationResult);
                }
            }
        }
        return result;
    }

}
