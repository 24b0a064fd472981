/*
 * Picks links whose loan priority is shared by more than one candidate link but whose loan product
 * occurs in only one of them. Link data is read from every not-ready link edge and narrowed by the
 * inherited priority filter. A first pass counts the remaining links per priority and per loan
 * product. A second pass keeps the links that meet both counts.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.loan.BasicLoan;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.graphstream.graph.Edge;

public class OptimalAssetLinks extends HeuristicAlgorithmStepWithPriorityFilter {

    protected OptimalAssetLinks(HeuristicAlgorithmGraph allocationGraph) {
        super(allocationGraph);
    }

    @Override
    public List<LoanAssetAllocationResult> getLinks() {

        List<LoanAssetAllocationResult> loanAssetAllocationResults = Lists.newArrayList();
        List<LoanAssetAllocationResult> result = Lists.newArrayList();
        for (Edge edge : allocationGraph.getEachNotReadyLinkEdge()) {
            loanAssetAllocationResults.add((LoanAssetAllocationResult) edge.getAttribute("graphElementData"));
        }

        // Filtering comes before counting, so both counts cover only links that passed the filter.
        loanAssetAllocationResults = filter(loanAssetAllocationResults);

        // Keyed by compareTo, so equal priorities of different scale (0 and 0E-10) count as one.
        Map<BigDecimal, Integer> loanPriorityCount = new TreeMap<BigDecimal, Integer>();
        // Loan products are grouped by their own equals and hashCode.
        Map<BasicLoan, Integer> loanCount = new HashMap<BasicLoan, Integer>();

        for (LoanAssetAllocationResult link : loanAssetAllocationResults) {

            Integer count = loanPriorityCount.get(link.getAllocationLoan().getPriority());
            Integer loanCounter = loanCount.get(link.getLoanProduct());

            if (count == null) {
                loanPriorityCount.put(link.getAllocationLoan().getPriority(), 1);
            } else {
                loanPriorityCount.put(link.getAllocationLoan().getPriority(), ++count);
            }

            if (loanCounter == null) {
                loanCount.put(link.getLoanProduct(), 1);
            } else {
                loanCount.put(link.getLoanProduct(), ++loanCounter);
            }

        }

        for (LoanAssetAllocationResult link : loanAssetAllocationResults) {

            Integer count = loanPriorityCount.get(link.getAllocationLoan().getPriority());
            Integer loanCounter = loanCount.get(link.getLoanProduct());

            // Both counts are always present here because both passes walk the same list. Example:
            // priorities 1, 1, 2 with products A, B, B keep only the first link, since B occurs
            // twice and priority 2 occurs once.
            if (count > 1 && loanCounter == 1) {

                result.add(link);
            }
        }
        return result;
            
    }
}
