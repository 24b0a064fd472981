/*
 * Runs the heuristic algorithm on a pseudo graph and restricts its work to results flagged as
 * pseudo. When acceptable values are calculated for an asset, only its pseudo links are used.
 * Saving persists only pseudo asset, collateral and link results.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;

import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.graphstream.graph.Node;

public class PseudoHeuristicAlgorithm extends HeuristicAlgorithm<PseudoHeuristicAlgorithmGraph> {
    
    public PseudoHeuristicAlgorithm(PseudoHeuristicAlgorithmGraph allocationGraph) {
        super(allocationGraph);
    }

    @Override
    public List<LoanAssetAllocationResult> getLinksForCalculateAcceptableValue(Node asset) {
        return Lists.newArrayList(Iterables.filter(super.getLinksForCalculateAcceptableValue(asset),
                new Predicate<LoanAssetAllocationResult>() {
                    @Override
                    public boolean apply(LoanAssetAllocationResult input) {
                        // isTrue treats a null flag as false, so links without the flag are
                        // dropped.
                        return BooleanUtils.isTrue(input.getPseudoResult());
                    }
                }));
    }
    
    @Override
    public void saveResults(CrudManager crudManager, MethodExecutionContext ctx) {

        // Rounding is corrected before anything is saved, so the corrected values are the ones
        // persisted.
        roundingCorrection();

        for (AssetAllocationResult assetAllocationResult : getAssetAllocationResults()) {

            if (BooleanUtils.isTrue(assetAllocationResult.getPseudoResult())) {
                crudManager.save((AuditedEntity) assetAllocationResult, ctx);
            }

        }

        for (CollateralAllocationResult collateralAllocationResult : getCollateralAllocationResults()) {

            if (BooleanUtils.isTrue(collateralAllocationResult.getPseudoResult())) {
                crudManager.save((AuditedEntity) collateralAllocationResult, ctx);
            }
        }

        for (LoanAssetAllocationResult loanAssetAllocationResult : getLoanAssetAllocationResults()) {

            // A link is saved only when both it and its collateral allocation are pseudo. A link
            // with no collateral allocation, or whose collateral allocation is not pseudo, is
            // skipped.
            if (BooleanUtils.isTrue(loanAssetAllocationResult.getPseudoResult()) && loanAssetAllocationResult.getCollateralAllocation() != null && BooleanUtils.isTrue(loanAssetAllocationResult.getCollateralAllocation().getPseudoResult())) {
                crudManager.save((AuditedEntity) loanAssetAllocationResult, ctx);
            }

        }
    }
}
