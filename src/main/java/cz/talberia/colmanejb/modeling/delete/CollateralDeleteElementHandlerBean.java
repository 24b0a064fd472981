/*
 * Removes a collateral from a modeling scenario through its change items in that model. A "new"
 * collateral with no synch parent is taken out of its asset's allocation cluster. It is deleted
 * outright only when its state is "modeled" or "approved". Other "new" items and "added" items go
 * through removeFromModel, which deletes the change item and clears termination marks. Finally the
 * asset is refreshed and saved.
 */
package cz.talberia.colmanejb.modeling.delete;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingHistory;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.modeling.delete.CollateralDeleteElementHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.util.CollectionUtils;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.MDC;

@Stateless
public class CollateralDeleteElementHandlerBean extends AbstractDeleteElementHandlerBean<Collateral> implements CollateralDeleteElementHandler {

    @EJB
    private CollateralAssetBatchManager collateralAssetBatchManager;
    @EJB
    private CollateralManager collateralManager;

    @Override
    public AllocationGraph deleteElement(Collateral collateral, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        AllocationGraph connectedGraph = null;
        // The collateral and its asset are reloaded so the code works on managed entities.
        collateral = crudManager.find(Collateral.class, collateral.getId());
        CollateralAsset asset = crudManager.find(CollateralAsset.class, collateral.getCollateralAsset().getId());

        List<CollateralChangeItem> changeItems = changeItemManager.getChangeItemByElementAndModel(collateral, modelingEntity);

        if (!changeItems.isEmpty()) {
            for (CollateralChangeItem changeItem : changeItems) {
                if ("new".equals(changeItem.getChangeType())) {
                    // A "new" item without a synch parent is handled locally and produces no
                    // graph.
                    if (changeItem.getSynchParentChangeItem() == null) {
                        if (asset.getAllocationCluster() != null && CollectionUtils.isNotEmpty(asset.getAllocationCluster().getCollaterals())) {
                            asset.getAllocationCluster().getCollaterals().remove(collateral);
                        }
                        // A collateral in any other state is only removed from the cluster and is
                        // not deleted.
                        if (Lists.newArrayList("modeled", "approved").contains(collateral.getState())) {
                            collateralManager.delete(collateral, ctx);
                            modelingManager.createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.COLLATERAL, MDC.get("userName"),
                                    collateral.getDescription(), modelingEntity, ctx);
                        }
                        continue;
                    }

                    // The returned graph comes from the last item that went through
                    // removeFromModel. It is null if no item did.
                    connectedGraph = removeFromModel(changeItem, modelingEntity, ctx);
                } else if ("added".equals(changeItem.getChangeType())) {
                    connectedGraph = removeFromModel(changeItem, modelingEntity, ctx);
                }
            }
        }
        // Pending changes are flushed and the asset is reloaded, so refreshAssetWithSave sees the
        // state after the removals.
        crudManager.getEntityManager().flush();
        crudManager.getEntityManager().refresh(asset);

        collateralAssetBatchManager.refreshAssetWithSave(asset);
        return connectedGraph;
    }

    /**
     * Deletes the change item and records history. For each collateral in the connected graph that
     * has no related modelings left, the termination mark is cleared.
     */
    private AllocationGraph removeFromModel(CollateralChangeItem changeItem, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        crudManager.delete(changeItem, ctx);

        modelingManager.createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.COLLATERAL, MDC.get("userName"), changeItem.getCollateral() != null ?
                changeItem.getCollateral().getDescription() : null, modelingEntity, ctx);

        AllocationGraph connectedGraph = graphConverter.getConnectedGraph(changeItem.getCollateral(), modelingEntity);

        for (Collateral collateral : connectedGraph.getCollaterals()) {
            // reload collateral from database
            collateral = crudManager.find(Collateral.class, collateral.getId());

            if (modelingManager.getRelatedModelings(collateral, modelingEntity).isEmpty()) {
                collateral.setMarkedForTermination(false);
            }
        }

        return connectedGraph;
    }

}
