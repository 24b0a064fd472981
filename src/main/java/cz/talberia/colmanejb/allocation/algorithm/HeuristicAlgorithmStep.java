package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.graphstream.graph.Edge;

/**
 * Base for the allocation steps. A step reads and updates link states in the shared allocation
 * graph.
 */
public abstract class HeuristicAlgorithmStep {

    /**
     * Graph of allocation links
     */
    protected HeuristicAlgorithmGraph allocationGraph;

    protected HeuristicAlgorithmStep(HeuristicAlgorithmGraph allocationGraph) {
        this.allocationGraph = allocationGraph;
    }

    /**
     * Getter of links list
     *
     * @return List of allocation
     */
    public abstract List<LoanAssetAllocationResult> getLinks();

    /**
     * Getting the minimal rank of links that are not ready
     *
     * @return minimal rank of links that are not ready
     */
    protected BigDecimal getMinAvailableRank() {
        // Lists.transform is a lazy view over a copied list, so each get reads the edge attribute
        // again.
        List<LoanAssetAllocationResult> links = Lists.transform(Lists.newArrayList(allocationGraph.getEachNotReadyLinkEdge()),
                new Function<Edge, LoanAssetAllocationResult>() {
                    @Override
                    public LoanAssetAllocationResult apply(Edge input) {
                        return (LoanAssetAllocationResult) input.getAttribute("graphElementData");
                    }
                }
        );
        // Needs at least one not-ready link in the graph, or get(0) throws. Every rank must be
        // non-null.
        BigDecimal min = links.get(0).getRank();
        for (LoanAssetAllocationResult link : links) {
            // A strict comparison keeps the first minimum found. For example, ranks 2, 1, 1 give
            // 1.
            if (min.compareTo(link.getRank()) > 0) {
                min = link.getRank();
            }
        }
        return min;
    }

    /**
     * Link is in the AVAILABLE state.
     *
     * @param allocationLink - link of allocation graph
     */
    protected static boolean isAvailable(LoanAssetAllocationResult allocationLink) {
        return LoanAssetAllocationResult.LinkState.AVAILABLE == allocationLink.getLinkState();
    }

    protected static boolean isNotReady(LoanAssetAllocationResult allocationLink) {
        // Any state other than READY counts, including a null state.
        return !(LoanAssetAllocationResult.LinkState.READY.equals(allocationLink.getLinkState()));
    }

	/**
	 * Sorts links by nominal value in descending order
	 *
	 * @param links links for sort
	 * @return sorted links
	 */
	protected List<Edge> sortLinksByLimitToLoanDesc(Iterable<Edge> links) {
        List<Edge> sortedList = Lists.newArrayList(links);
        // Descending by nominal value: 100, 300, 200 become 300, 200, 100. Collections.sort is
        // stable, so equal values keep their input order.
        Collections.sort(sortedList, new Comparator<Edge>() {
            @Override
            public int compare(Edge one, Edge two) {
                if (one.getAttribute("graphElementData") instanceof LoanAssetAllocationResult
                        && two.getAttribute("graphElementData") instanceof LoanAssetAllocationResult) {
                    LoanAssetAllocationResult allocationLink1 = (LoanAssetAllocationResult) one.getAttribute("graphElementData");
					LoanAssetAllocationResult allocationLink2 = (LoanAssetAllocationResult) two.getAttribute("graphElementData");
					return -allocationLink1.getNominalValueBCCY().compareTo(allocationLink2.getNominalValueBCCY());
				}
				// Edges that do not carry a link compare as equal to everything.
				return 0;
			}
		});
		return sortedList;
	}
}
