/*
 * Deletes a collateral asset from a modeling entity, choosing the path by the asset's
 * AssetChangeItem in that model. Without an item, only ModelingAssetRelation rows are removed or
 * marked hidden. With one, the collateral changes behind it are deleted through
 * CollateralDeleteElementHandler, the persistence context is flushed and cleared, and the change
 * item is re-read and deleted. The connected allocation graph is then returned after termination
 * marks are reset. A top-level "new" asset with no used collateral is deleted outright instead.
 */
package cz.talberia.colmanejb.modeling.delete;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.ModelingAssetRelation;
import cz.talberia.colman.model.modeling.ModelingCollateralRelation;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingHistory;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.delete.AssetDeleteElementHandler;
import cz.talberia.colmanapi.modeling.delete.CollateralDeleteElementHandler;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.hibernate.Hibernate;
import org.slf4j.MDC;

@Stateless
public class AssetDeleteElementHandlerBean extends AbstractDeleteElementHandlerBean<CollateralAsset> implements AssetDeleteElementHandler {

    @EJB private CollateralDeleteElementHandler collateralDeleteElementHandler;
    @EJB private CollateralAssetManager collateralAssetManager;
    @EJB private CollateralManager collateralManager;
    @EJB private PropertyCertificateManager propertyCertificateManager;
    /**
     * Declared again here, so it hides the inherited modelingManager field; code in this class
     * uses this one.
     */
    @EJB private ModelingManager modelingManager;

    /**
     * With no change item, the asset-to-model relation is cut from both sides and deleted, and
     * null is returned. With one, the steps match remove() but leave out its loop over the asset's
     * other new collaterals and its history entry.
     */
    @Override
    public AllocationGraph deleteAssetForOrphanCollateral(CollateralAsset asset, ModelingEntity model, MethodExecutionContext ctx) {
        //the collateral of the asset's change item is deleted too
        //assetChangeItem connects collateralChange item with collateralAsset
        List<AssetChangeItem> assetChangeItems = changeItemManager.getChangeItemByElementAndModel(asset, model);
        // Assertions run only with -ea; without them, a second item would be ignored because only
        // get(0) is read.
        assert assetChangeItems.size() <= 1;
        if (assetChangeItems.isEmpty()) {
            ModelingAssetRelation modelingAssetRelation = crudManager.runJPQLQueryWithSingleResult("from ModelingAssetRelation rel where rel.collateralAsset = ? and rel.modelingEntity = ?",
                    ModelingAssetRelation.class,
                    new Object[]{asset, model});
            if (modelingAssetRelation != null) {
                // Lazy collections are loaded first so the remove calls act on real sets, and the
                // relation's references are nulled before the delete.
                if (!Hibernate.isInitialized(asset.getModelingAssetRelations())) {
                    asset.setModelingAssetRelations(collateralAssetManager.fetchModelingAssetRelations(asset));
                }
                if (!Hibernate.isInitialized(model.getModelingElementRelations())) {
                    model.setModelingElementRelations(modelingManager.fetchModelingElementRelations(model));
                }
                asset.getModelingAssetRelations().remove(modelingAssetRelation);
                model.getModelingElementRelations().remove(modelingAssetRelation);
                modelingAssetRelation.setCollateralAsset(null);
                modelingAssetRelation.setModelingEntity(null);
                crudManager.delete(modelingAssetRelation, ctx);
            }
            return null;
        } else {
            AssetChangeItem assetChangeItem = assetChangeItems.get(0);
            // Writes pending changes before the collateral handler runs its own queries and
            // deletes.
            crudManager.getEntityManager().flush();
            Set<Long> deletedCollaterals = Sets.newHashSet();
            {
                CollateralChangeItem collateralChangeItem = assetChangeItem.getCollateralChangeItem();
                if (collateralChangeItem != null) {
                    Collateral collateral = collateralChangeItem.getCollateral();
                    deletedCollaterals.add(collateral.getId());
                    collateralDeleteElementHandler.deleteElement(collateral, model, ctx);
                }
            }

            crudManager.getEntityManager().flush();
            // Clearing detaches every entity loaded so far; only the change item is read again,
            // while asset and model go on detached.
            crudManager.getEntityManager().clear();

            // re-fetch assetChangeItem after clearing the persistence context
            assetChangeItem = crudManager.getEntityManager().find(AssetChangeItem.class, assetChangeItem.getId());
            crudManager.delete(assetChangeItem, ctx);

            AllocationGraph connectedGraph = graphConverter.getConnectedGraph(asset, model);
            // collaterals not related to any other modeling are no longer marked for termination
            for (Collateral collateral : connectedGraph.getCollaterals()) {
                // Reloaded by id so the flag change lands on a managed entity and is written on
                // flush.
                collateral = crudManager.find(Collateral.class, collateral.getId());
                if (modelingManager.getRelatedModelings(collateral, model).isEmpty()) {
                    collateral.setMarkedForTermination(false);
                }
            }

            return connectedGraph;
        }
    }

    /**
     * Without a change item, the asset is only hidden in the model and null is returned. With one,
     * a top-level "new" item whose asset has no activated, preactivated or terminated collateral
     * is deleted physically with its certificates and history records. Every other case goes to
     * remove(), whose graph is returned.
     */
    @Override
    public AllocationGraph deleteElement(CollateralAsset asset, ModelingEntity model, MethodExecutionContext ctx) {
        //assetChangeItem connects collateralChange item with collateralAsset
        List<AssetChangeItem> assetChangeItems = changeItemManager.getChangeItemByElementAndModel(asset, model);
        assert assetChangeItems.size() <= 1;
        if (assetChangeItems.isEmpty()) {
            List<Collateral> connectedCollaterals = modelingManager.getConnectedCollaterals(asset, model);
            // Only activated or preactivated collaterals whose model relation has hidden set to
            // Boolean TRUE hide the asset; a null flag counts as not hidden. Example: C1 activated
            // and hidden, C2 activated and not hidden: C1 hides the asset and C2 is skipped.
            for (Collateral collateral : connectedCollaterals) {
                if (Lists.newArrayList("activated", "preactivated").contains(collateral.getState())) {
                    ModelingCollateralRelation coll = crudManager.runJPQLQueryWithSingleResult("from ModelingCollateralRelation rel where rel.collateral = ? and rel.modelingEntity = ?",
                            ModelingCollateralRelation.class,
                            new Object[]{collateral, model});
                    if (coll == null || !Boolean.TRUE.equals(coll.getHidden())) {
                        continue;
                    }
                    ModelingAssetRelation modelingAssetRelation = crudManager.runJPQLQueryWithSingleResult("from ModelingAssetRelation rel where rel.collateralAsset = ? and rel.modelingEntity = ?",
                            ModelingAssetRelation.class,
                            new Object[]{asset, model});
                    // An existing relation is reused and flagged; otherwise a new hidden relation
                    // tying asset and model is created.
                    if (modelingAssetRelation != null) {
                        modelingAssetRelation.setHidden(true);
                        crudManager.save(modelingAssetRelation, ctx);
                    } else {
                        ModelingAssetRelation rel = new ModelingAssetRelation();
                        EntityUtil.setBaseFields(rel);
                        rel.setHidden(true);
                        rel.setCollateralAsset(asset);
                        rel.setModelingEntity(model);
                        crudManager.save(rel, ctx);
                    }
                }
            }
            return null;
        } else {
            AssetChangeItem assetChangeItem = assetChangeItems.get(0);
            AllocationGraph graph = null;

            //a new item is being deleted
            if (assetChangeItem.getSynchParentChangeItem() == null && "new".equals(assetChangeItem.getChangeType())
                    && !collateralAssetManager.hasCollateralWithStates(asset, "activated", "preactivated", "terminated")) {

                if (asset instanceof FunctionalUnit) {
                    // Iterates over a copy, so the loop is unaffected if deleting a certificate
                    // changes the unit's own set, which is cleared afterwards.
                    for (PropertyCertificate propertyCertificate : new HashSet<>(((FunctionalUnit) asset).getPropertyCertificates())) {
                        propertyCertificateManager.deletePCWithoutValidation(propertyCertificate, ctx);
                    }
                    ((FunctionalUnit) asset).getPropertyCertificates().clear();
                }

                if (asset.getCollaterals() != null) {
                    // One DELETE history entry is written per collateral, before the asset itself
                    // is deleted.
                    for (Collateral collateral : asset.getCollaterals()) {
                        modelingManager.createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.COLLATERAL, MDC.get("userName"), collateral.getDescription(), model, ctx);
                    }
                }
                asset.getAssetHistoryRecords().clear();
                // Pending changes are written before the clear; the asset is then re-read so
                // collateralAssetManager.delete works on a managed instance.
                crudManager.getEntityManager().flush();
                crudManager.getEntityManager().clear();
                asset = crudManager.find(CollateralAsset.class, asset.getId());
                collateralAssetManager.delete(asset, ctx);
                // The description is read from the instance just passed to delete.
                modelingManager.createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.ASSET, MDC.get("userName"), asset.getDescription(), model, ctx);
            } else {
                graph = remove(assetChangeItem, model, ctx);
            }
            return graph;
        }
    }

    /**
     * First deletes the collateral named by the item's collateral change, then every other
     * collateral of the asset with a "new" change item in the model. The id set stops a collateral
     * being deleted twice. Example: C1 from the change item and also new, C2 new, C3 without a new
     * item: C1 goes in the first step, C2 in the loop, C1 is skipped there and C3 is kept.
     */
    private AllocationGraph remove(AssetChangeItem assetChangeItem, ModelingEntity model, MethodExecutionContext ctx){
        crudManager.getEntityManager().flush();
        Set<Long> deletedCollaterals = Sets.newHashSet();
        {
            CollateralChangeItem collateralChangeItem = assetChangeItem.getCollateralChangeItem();
            if (collateralChangeItem != null) {
                Collateral collateral = collateralChangeItem.getCollateral();
                deletedCollaterals.add(collateral.getId());
                collateralDeleteElementHandler.deleteElement(collateral, model, ctx);
            }
        }

        // Read before the clear below; the graph at the end is built from this now-detached
        // instance.
        CollateralAsset collateralAsset = assetChangeItem.getCollateralAsset();
        List<Collateral> collaterals = assetManager.findCollateralsForAsset(collateralAsset);

        for (Collateral collateral : collaterals) {

            //if there is a new change item on the collateral the collateral will be deleted
            if (!changeItemManager.getChangeItemByElementAndModel(collateral, model, "new").isEmpty()) {

                if (!deletedCollaterals.contains(collateral.getId())) {
                    collateralDeleteElementHandler.deleteElement(collateral, model, ctx);
                }
            }
        }

        crudManager.getEntityManager().flush();
        crudManager.getEntityManager().clear();

        // re-fetch assetChangeItem after clearing the persistence context
        assetChangeItem = crudManager.getEntityManager().find(AssetChangeItem.class, assetChangeItem.getId());
        crudManager.delete(assetChangeItem, ctx);
        // Uses the re-read change item; the description is null when it no longer references an
        // asset.
        modelingManager.createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.ASSET, MDC.get("userName"), assetChangeItem.getCollateralAsset() != null ? assetChangeItem.getCollateralAsset().getDescription() : null, model, ctx);

        AllocationGraph connectedGraph = graphConverter.getConnectedGraph(collateralAsset, model);

        // collaterals not related to any other modeling are no longer marked for termination
        for (Collateral collateral : connectedGraph.getCollaterals()) {
            // Reloaded by id after the clear so the flag is set on a managed entity.
            collateral = crudManager.find(Collateral.class, collateral.getId());
            if (modelingManager.getRelatedModelings(collateral, model).isEmpty()) {
                collateral.setMarkedForTermination(false);
            }
        }

        return connectedGraph;
    }


}
