/*
 * Returns a single unprocessed link only when exactly one survives the rank filter. It takes each
 * not-ready link edge whose data is a LoanAssetAllocationResult, keeps those passing isNotReady,
 * then filters them. With zero, two or more results it returns a new empty list, so this step
 * supplies links only in the unambiguous case.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;

import java.util.ArrayList;
import java.util.List;

import org.graphstream.graph.Edge;

/**
 * Vracia nespracovane prepojenie, ak po aplikovani filtra zostane prave jedno
 * 
 */
public class OneAssetLink extends HeuristicAlgorithmStepWithRankFilter {

    protected OneAssetLink(HeuristicAlgorithmGraph allocationGraph) {
        super(allocationGraph);
    }

    @Override
    public List<LoanAssetAllocationResult> getLinks() {
        List<LoanAssetAllocationResult> result = Lists.newArrayList();
        for (Edge linkEdge : allocationGraph.getEachNotReadyLinkEdge()) {
            if(!(linkEdge.getAttribute("graphElementData") instanceof LoanAssetAllocationResult)){
                continue;
            }
            LoanAssetAllocationResult allocationLink = linkEdge.getAttribute("graphElementData");
            if(isNotReady(allocationLink)){
                result.add(allocationLink);
            }
        }
        result = filter(result);
        // A null from filter is also turned into an empty list.
        return (result!=null && result.size()==1?result:new ArrayList<LoanAssetAllocationResult>());
    }

}
