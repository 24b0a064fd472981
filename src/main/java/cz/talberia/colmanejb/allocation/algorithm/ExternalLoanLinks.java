/*
 * Among link edges not yet ready, picks the single loan-asset link whose allocation loan is of
 * kind EXTERNAL and has the earliest effectiveness date. It passes that one-element list, or an
 * empty one, through the inherited rank filter.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;

import java.util.List;

import org.graphstream.graph.Edge;

/**
 * Nejdří se vybere ExternalLoanLink, který je nejstarší, to znamená, ten, který má nejstarší effectiveness_date.
 *
 */
public class ExternalLoanLinks extends HeuristicAlgorithmStepWithRankFilter {

	protected ExternalLoanLinks(HeuristicAlgorithmGraph allocationGraph) {
		super(allocationGraph);
	}

	@Override
	public List<LoanAssetAllocationResult> getLinks() {
		List<LoanAssetAllocationResult> result = Lists.newArrayList();
		LoanAssetAllocationResult selectedAllocationLink = null;
		long minTime = 0;
		for (Edge linkEdge : allocationGraph.getEachNotReadyLinkEdge()) {
			LoanAssetAllocationResult allocationLink = linkEdge.getAttribute("graphElementData");
			if (allocationLink.getAllocationLoan().getKind().equals(LoanAllocationResult.LoanAllocationResultKind.EXTERNAL.name())) {
				// A minTime of 0 marks that nothing is selected yet, and only a strictly earlier
				// date replaces the choice, so on equal dates the first edge met is kept.
				if (minTime == 0 || allocationLink.getEffectivenessDate().getTime() < minTime) {
					minTime = allocationLink.getEffectivenessDate().getTime();
					selectedAllocationLink = allocationLink;
				}
			}
		}
		if(selectedAllocationLink != null){
			result.add(selectedAllocationLink);
		}
		return filter(result);
	}
}
