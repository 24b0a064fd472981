/*
 * Narrows a step's candidate links in two stages: the inherited rank filter keeps links at the
 * lowest pending rank, then a priority filter keeps the most preferred group among those. Links in
 * AVAILABLEFORBS state outrank the allocation-priority flag, which in turn outranks plain links.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;

import java.util.ArrayList;
import java.util.List;

public abstract class HeuristicAlgorithmStepWithPriorityFilter extends HeuristicAlgorithmStepWithRankFilter {
    /**
     * Preference levels from strongest to weakest; HAS_AVAILABLE means no preferred group was
     * found and every rank-filtered link is kept.
     */
    private enum PriorityLinkFilter {
        HAS_AVAILABLE_FOR_BS_AND_PRIORITY, HAS_AVAILABLE_FOR_BS, HAS_PRIORITY, HAS_AVAILABLE
    }

    protected HeuristicAlgorithmStepWithPriorityFilter(HeuristicAlgorithmGraph allocationGraph) {
        super(allocationGraph);
    }

    protected List<LoanAssetAllocationResult> filter(List<LoanAssetAllocationResult> links) {
        List<LoanAssetAllocationResult> filteredList = super.filter(links);
        List<LoanAssetAllocationResult> result = new ArrayList<>();
        PriorityLinkFilter priorityLinkFilter = PriorityLinkFilter.HAS_AVAILABLE;
        // First pass picks the strongest level present. An AVAILABLEFORBS link with priority ends
        // the search; an AVAILABLEFORBS link without it overrides HAS_PRIORITY, while priority
        // counts only when nothing better was seen. E.g. A(AVAILABLE, priority) then
        // B(AVAILABLEFORBS, no priority) moves HAS_PRIORITY to HAS_AVAILABLE_FOR_BS, and the
        // result is [B].
        for (LoanAssetAllocationResult loanAssetAllocationResult : filteredList) {
            if (LoanAssetAllocationResult.LinkState.AVAILABLEFORBS.equals(loanAssetAllocationResult.getLinkState())
                    && loanAssetAllocationResult.getAllocationPriority()) {
                priorityLinkFilter = PriorityLinkFilter.HAS_AVAILABLE_FOR_BS_AND_PRIORITY;
                break;
            } else if (LoanAssetAllocationResult.LinkState.AVAILABLEFORBS.equals(loanAssetAllocationResult.getLinkState())) {
                priorityLinkFilter = PriorityLinkFilter.HAS_AVAILABLE_FOR_BS;
            } else if (PriorityLinkFilter.HAS_AVAILABLE.equals(priorityLinkFilter)
                    && loanAssetAllocationResult.getAllocationPriority()) {
                priorityLinkFilter = PriorityLinkFilter.HAS_PRIORITY;
            }
        }

        // Second pass keeps only links matching the chosen level, in input order; an empty
        // rank-filtered list yields an empty result.
        for (LoanAssetAllocationResult loanAssetAllocationResult : filteredList) {
            if (PriorityLinkFilter.HAS_AVAILABLE_FOR_BS_AND_PRIORITY.equals(priorityLinkFilter)
                    && LoanAssetAllocationResult.LinkState.AVAILABLEFORBS.equals(loanAssetAllocationResult.getLinkState())
                    && loanAssetAllocationResult.getAllocationPriority()) {
                result.add(loanAssetAllocationResult);
            } else if (PriorityLinkFilter.HAS_AVAILABLE_FOR_BS.equals(priorityLinkFilter)
                    && LoanAssetAllocationResult.LinkState.AVAILABLEFORBS.equals(loanAssetAllocationResult.getLinkState())) {
                result.add(loanAssetAllocationResult);
            } else if (PriorityLinkFilter.HAS_PRIORITY.equals(priorityLinkFilter)
                    && loanAssetAllocationResult.getAllocationPriority()) {
                result.add(loanAssetAllocationResult);
            } else if (PriorityLinkFilter.HAS_AVAILABLE.equals(priorityLinkFilter)) {
                result.add(loanAssetAllocationResult);
            }
        }
        return result;
    }
}
