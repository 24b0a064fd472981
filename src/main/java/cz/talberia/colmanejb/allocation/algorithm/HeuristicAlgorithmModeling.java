/*
 * Runs the heuristic allocation over a modeling graph but exposes and persists only results whose
 * entities are listed in the graph's elements-to-save map. Each results getter wraps the graph's
 * nodes, edges or collateral map in lazy Guava filter and transform views, so the membership test
 * in containsStartedFromModel runs again on every iteration. saveResults first calls the
 * superclass rounding correction and then walks these filtered views to save loans, assets, links
 * and collaterals. LGD and provision calculation is a no-op here.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.modeling.AttachableToModel;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;

import java.util.Set;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;

public class HeuristicAlgorithmModeling extends HeuristicAlgorithm<HeuristicAllocationGraphModeling> {

    public HeuristicAlgorithmModeling(HeuristicAllocationGraphModeling graph) {
        super(graph);
    }

    @Override
    public Iterable<AssetAllocationResult> getAssetAllocationResults() {
        // Keeps asset nodes whose collateral asset is marked for saving, then unwraps each node to
        // the result stored under its graphElementData attribute.
        return Iterables.transform(Iterables.filter(graph.getEachNode(GraphElement.ASSET),
            new Predicate<Node>() {
                @Override
                public boolean apply(Node input) {
                    AssetAllocationResult aar = (AssetAllocationResult) input.getAttribute("graphElementData");
                    return containsStartedFromModel((AttachableToModel) aar.getCollateralAsset());
                }
            }),
            new Function<Node, AssetAllocationResult>() {
                @Override
                public AssetAllocationResult apply(Node input) {
                    return (AssetAllocationResult) input.getAttribute("graphElementData");
                }
            }
        );
    }

    @Override
    public Iterable<CollateralAllocationResult> getCollateralAllocationResults() {
        // Filters the graph's collateral results map by whether the collateral itself is marked;
        // no unwrapping is needed because the map values are already result entities.
        return Iterables.filter(graph.getCollateralAllocationResults().values(),
			new Predicate<CollateralAllocationResult>() {
				@Override
				public boolean apply(CollateralAllocationResult input) {
					return containsStartedFromModel((AttachableToModel) input.getCollateral());
				}
			});
    }

    @Override
    protected void calculateLgdAndProvision() {
        //nothing to calculate
    }

    @Override
    public Iterable<LoanAllocationResult> getLoanAllocationResults() {
        // Same filter-then-unwrap pattern as for assets, testing the loan entity of each loan
        // node.
        return Iterables.transform(Iterables.filter(graph.getEachLoanNode(),
            new Predicate<Node>() {
                @Override
                public boolean apply(Node input) {
                    LoanAllocationResult lar = (LoanAllocationResult) input.getAttribute("graphElementData");
                    return containsStartedFromModel((AttachableToModel) lar.getLoan());
                }
            }),
            new Function<Node, LoanAllocationResult>() {
                @Override
                public LoanAllocationResult apply(Node input) {
                    return (LoanAllocationResult) input.getAttribute("graphElementData");
                }
            }
        );
    }

    @Override
    public Iterable<LoanAssetAllocationResult> getLoanAssetAllocationResults() {
        // A link edge is kept only when both ends are marked: its collateral asset and its loan
        // product. If either is null, containsStartedFromModel returns false and the link is
        // dropped.
        return Iterables.transform(Iterables.filter(graph.getEachLinkEdge(),
            new Predicate<Edge>() {
                @Override
                public boolean apply(Edge input) {
                    LoanAssetAllocationResult laar = (LoanAssetAllocationResult) input.getAttribute("graphElementData");
                    return containsStartedFromModel((AttachableToModel) laar.getCollateralAsset()) && containsStartedFromModel((AttachableToModel) laar.getLoanProduct());
                }
            }),
            new Function<Edge, LoanAssetAllocationResult>() {
                @Override
                public LoanAssetAllocationResult apply(Edge input) {
                    return (LoanAssetAllocationResult) input.getAttribute("graphElementData");
                }
            }
        );
    }

    @Override
    public void saveResults(CrudManager crudManager, MethodExecutionContext ctx) {
        // The rounding correction runs before the first save, so every save sees the state after
        // correction.
        super.roundingCorrection();
        for (LoanAllocationResult loanAllocationResult : getLoanAllocationResults()) {
            crudManager.save((AuditedEntity) loanAllocationResult, ctx);
        }
        for (AssetAllocationResult assetAllocationResult : getAssetAllocationResults()) {
            crudManager.save((AuditedEntity) assetAllocationResult, ctx);
        }
        for (LoanAssetAllocationResult loanAssetAllocationResult : getLoanAssetAllocationResults()) {
            // Each link's collateral allocation is saved just before the link itself; a collateral
            // allocation shared by several links is passed to save once per link.
            crudManager.save((AuditedEntity) loanAssetAllocationResult.getCollateralAllocation(), ctx);
            crudManager.save((AuditedEntity) loanAssetAllocationResult, ctx);
        }
        for (CollateralAllocationResult collateralAllocationResult : getCollateralAllocationResults()) {
            crudManager.save((AuditedEntity) collateralAllocationResult, ctx);
        }
    }

	/**
	 * Looks up the set of ids recorded for the entity's JPA class in the graph's elements-to-save
	 * map and tests whether this entity's id is in it; a null entity counts as not marked.
	 */
	public boolean containsStartedFromModel(AttachableToModel<?> attachableToModel) {
		return attachableToModel == null ? false
				: ((Set) graph.getElementsToSave().get(attachableToModel.getJpaClass())).contains(attachableToModel.getId());
	}
}
