/*
 * Static rule functions, registered under the "modeling" rule container, answer yes/no or
 * view-name questions about a modeling entity, an asset, a collateral or a graph component. Each
 * call fetches the EJB it needs through EJBHelper, so the class keeps no state beyond its logger.
 * The view choice counts relation rows with JPQL and may recount loans from the filtered
 * allocation graph. The structure checks build an AllocationGraph from the model and split it with
 * GraphStream ConnectedComponents. Each node holds its domain object (loan, asset or collateral)
 * under the "graphElementData" attribute.
 */
package cz.talberia.colmanejb.modeling.modify;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.modeling.ModelingManager;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.annotation.RuleFunctionContainer;
import hu.appello.webdp.util.EJBHelper;

import java.util.List;
import java.util.Set;

import javax.persistence.TypedQuery;

import org.graphstream.algorithm.ConnectedComponents;
import org.graphstream.graph.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RuleFunctionContainer("modeling")
public class ModelingRuleFunctions {

    private static final Logger logger = LoggerFactory.getLogger(ModelingRuleFunctions.class);


    /**
     * Returns which tab needed be displayed when modeling is created
     */
    public static String viewDecision(ModelingEntity modelingEntity) {
        // Three count queries are built, one per relation kind (asset, collateral, loan), and all
        // are bound to the same model parameter.
        CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
        TypedQuery<Long> assetCountQuery = crudManager.getEntityManager().createQuery(
                "select count(rel.id) from ModelingAssetRelation rel where rel.modelingEntity = :model", Long.class);
        TypedQuery<Long> collateralCountQuery = crudManager.getEntityManager().createQuery(
                "select count(rel.id) from ModelingCollateralRelation " + "rel where rel.modelingEntity = :model", Long.class);
        TypedQuery<Long> loanCountQuery = crudManager.getEntityManager().createQuery(
                "select count(rel.id) from ModelingLoanRelation rel where rel.modelingEntity = :model", Long.class);
        assetCountQuery.setParameter("model", modelingEntity);
        collateralCountQuery.setParameter("model", modelingEntity);
        loanCountQuery.setParameter("model", modelingEntity);

        long assetCount = assetCountQuery.getSingleResult();
        long loanCount = loanCountQuery.getSingleResult();
        long collateralCount = collateralCountQuery.getSingleResult();
        // The first decision uses the raw relation counts, which can include loans that the graph
        // later drops.
        String viewName = viewDecision(assetCount, loanCount, collateralCount);

        // When the raw counts lead to the table view, the loan count is recomputed from the graph,
        // and the answer can switch back. Example: 5 assets, 20 loan relations and 5 collaterals
        // give tableBasedView, but if only 10 loans survive filtering, 5+10+5=20 gives
        // ModelingEntityData.
        if ("tableBasedView".equals(viewName)) {
            ModelingManager modelingManager = EJBHelper.getInstance().getEjb(ModelingManager.class);
            AllocationGraphManager graphManager = EJBHelper.getInstance().getEjb(AllocationGraphManager.class);
            AllocationGraph allocationGraph = modelingManager.modelingEntityToGraph(modelingEntity, false);
            // Deleted elements are removed before filterLoans runs, so the loan count taken from
            // getLoans covers only loans that remain after both steps.
            allocationGraph.removeDeletedElements();
            graphManager.filterLoans(allocationGraph);
            return viewDecision(assetCount, allocationGraph.getLoans().size(), collateralCount);
        }
        return viewName;
    }


    /**
     * Returns which tab needed be displayed when modeling is created
     */
    public static String viewDecision(long assetCount, long loanCount, long collateralCount) {
        // The small view needs at most 40 items in total and at most 15 of each kind. Example: 15
        // assets, 15 loans and 10 collaterals (40) pass, while 15, 15 and 11 (41) fall through to
        // tableBasedView.
        if ((assetCount + collateralCount + loanCount) <= 40 && assetCount <= 15 && collateralCount <= 15 & loanCount <= 15) {
            return "ModelingEntityData";
        }
        return "tableBasedView";
    }

    /**
     * Returns true if all collateral and asset from model is activated
     */
    public static boolean allCollateralActivated(ModelingEntity modelingEntity) {
        // All logic lives in ModelingManager.preConditionOfModelActivation; this method only
        // exposes it as a rule function.
        return EJBHelper.getInstance().getEjb(ModelingManager.class).preConditionOfModelActivation(modelingEntity);
    }

    /**
     * Tests if the entity can be deleted or not
     */
    public static boolean isAssetDeletable(CollateralAsset collateralAsset) {
        // Only assets in state "modeled" can be deleted. getState() is dereferenced directly, so a
        // null state throws a NullPointerException.
        if (!collateralAsset.getState().equals("modeled")) {
            return false;
        }
        CollateralAssetManager collateralAssetManager =
                EJBHelper.getInstance().getEjb(CollateralAssetManager.class);
        // A modeled asset is still not deletable when the manager reports a collateral in the
        // activated, preactivated or terminated state.
        return !collateralAssetManager.hasCollateralWithStates(collateralAsset,
                new String[]{"activated", "preactivated", "terminated"});
    }

    /**
     * Checks the graph structure.
     * <p/>
     * Each connected component that contains a collateral or an asset must contain
     * a loan, an asset and a collateral
     *
     * @return true if graph structure is ok else false
     */
    public static boolean standaloneElementsCheck(ModelingEntity modelingEntity) {
        ModelingManager modelingManager = EJBHelper.getInstance().getEjb(ModelingManager.class);
        AllocationGraph modelingGraph = modelingManager.modelingEntityToGraph(modelingEntity);
        // Setting the count attribute before compute() is the setup this algorithm object needs.
        // Iteration then yields one component per connected group of nodes.
        ConnectedComponents connectedComponent = new ConnectedComponents(modelingGraph);
        connectedComponent.setCountAttribute("x");
        connectedComponent.compute();
        boolean valid = true;
        // Components with no collateral or asset (for example, a lone loan) are skipped. The first
        // failing component stops the loop, and a graph with no components returns true.
        for (ConnectedComponents.ConnectedComponent component : connectedComponent) {
            if (!containsCollateralOrAsset(component)) {
                continue;
            }
            valid = containAllSortOfItems(component);
            if (!valid) {
                break;
            }
        }
        return valid;
    }

    private static boolean containsCollateralOrAsset(ConnectedComponents.ConnectedComponent component) {
        for (Node node : component) {
            Object data = node.getAttribute("graphElementData");
            if (data instanceof CollateralAsset || data instanceof Collateral) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks empty graph.
     *
     * @return true, if graph is empty
     */
    public static boolean isEmptyGraph(ModelingEntity modelingEntity) {
        ModelingManager modelingManager = EJBHelper.getInstance().getEjb(ModelingManager.class);
        AllocationGraph allocationGraph = modelingManager.modelingEntityToGraph(modelingEntity);
        // The node iterable is copied into a list only to test for emptiness, so the result is
        // true when the model's graph has no nodes.
        return Lists.newArrayList(allocationGraph.getEachNode()).isEmpty();
    }

    /**
     * Checks that structure has the loan, asset and collateral
     */
    private static boolean containAllSortOfItems(ConnectedComponents.ConnectedComponent component) {
        // A set of classes removes duplicates, so a size of 3 means at least one loan, one asset
        // and one collateral. Example: two loans and one asset give {BasicLoan, CollateralAsset},
        // size 2, so the result is false.
        Set<Class<?>> types = Sets.newHashSet();
        for (Node node : component) {
            Object data = node.getAttribute("graphElementData");
            if (data instanceof BasicLoan) {
                types.add(BasicLoan.class);
            } else if (data instanceof CollateralAsset) {
                types.add(CollateralAsset.class);
            } else if (data instanceof Collateral) {
                types.add(Collateral.class);
            }
        }
        return types.size() == 3;
    }

    /**
     * Returns true if the collateral satisfies the conditions for automatic activation
     */
    public static boolean preconditionOfAutomaticCollateralActivation(Collateral collateral) {
        boolean hasActivatedLoan = false;
        ModelingEntity modelingEntity = collateral.getCurrentModeling();
        // A collateral that is not attached to a current modeling is never activated
        // automatically.
        if (modelingEntity == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(collateral + " currentModeling == null -> activation not enabled.");
            }
            return false;
        }
        ModelingManager modelingManager = EJBHelper.getInstance().getEjb(ModelingManager.class);
        List<BasicLoan> connectedLoans = modelingManager.getConnectedLoans(collateral, modelingEntity);

        // Virtual loans are ignored. The first non-virtual connected loan is enough to return
        // true, and an empty list returns false.
        for (BasicLoan basicLoan : connectedLoans) {
            if (basicLoan.isVirtual()) {
                continue;
            }
            hasActivatedLoan = true;
            if (logger.isDebugEnabled()) {
                logger.debug(collateral + " has activated loan: " + basicLoan + " -> activation enabled");
            }
            break;
        }
        return hasActivatedLoan;
    }

    /**
     * Returns true if the model is new and there is another created model from its partner
     */
    public static boolean hasCreatedModelToCurrentPartner(ModelingEntity selectedModel) {
        // Only a model without an id (not yet persisted) can conflict, so saved models always
        // return false here.
        if (selectedModel.getId() != null)
            return false;
        ModelingEntity createdModelByPartner = EJBHelper.getInstance().getEjb(ModelingManager.class)
                .getCreatedModelByPartner(selectedModel.getPartner());
        // The partner's created model counts only when one exists and is not equal to the selected
        // model itself.
        return createdModelByPartner != null && !createdModelByPartner.equals(selectedModel);
    }

    /**
     * Always true
     */
    public static boolean preconditionOfDeleteElement(AttachableToModel<?> selectedEntity) {
        return true;
    }

    /**
     * True if component contain loans
     */
    public static boolean containsLoan(ConnectedComponents.ConnectedComponent component) {
        // This uses the same "graphElementData" scan as containsCollateralOrAsset, but it looks
        // for loans and is public.
        for (Node node : component) {
            Object data = node.getAttribute("graphElementData");
            if (data instanceof BasicLoan) {
                return true;
            }
        }
        return false;
    }

}
