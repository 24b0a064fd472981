package cz.talberia.colmanejb.modeling;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ChangeItem;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import cz.talberia.colman.model.modeling.LoanMplChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingHistory;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.sequence.CSSequenceManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.util.ApprovalStateUtil;
import cz.talberia.colmanejb.util.ConcurrentSimpleDateFormat;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.util.LuhnAlgorithm;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.BaseEntity;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.TypedQuery;
import org.graphstream.graph.Node;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modeling manager
 */
@Stateless
public class ModelingManagerBean extends AbstractManager implements ModelingManager {

    private static final Logger logger = LoggerFactory.getLogger(ModelingManager.class);

    @EJB
    private AllocationGraphManager allocationGraphManager;

    @EJB
    private ChangeItemManager changeItemManager;

    @EJB
    private CollateralManager collateralManager;

    @EJB
    private CSSequenceManager sequenceManager;

    @EJB
    private CSNotificationManager notificationManager;

    private static final ConcurrentSimpleDateFormat simpleDateFormat = new ConcurrentSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * This orders change items by type so that the elements they refer to are copied before the
     * items that depend on them.
     */
    public static class ChangeItemComparator implements java.util.Comparator<ChangeItem>{
        private Map<String, Integer> priority = Maps.newHashMap();

        ChangeItemComparator () {
            priority.put(CSCollateralModuleConstant.getDescriptorId(LoanMplChangeItem.class), 4);
            priority.put(CSCollateralModuleConstant.getDescriptorId(RelationChangeItem.class), 3);
            priority.put(CSCollateralModuleConstant.getDescriptorId(LoanChangeItem.class), 2);
            priority.put(CSCollateralModuleConstant.getDescriptorId(CollateralChangeItem.class), 1);
            priority.put(CSCollateralModuleConstant.getDescriptorId(AssetChangeItem.class), 0);
        }

        @Override
        public int compare(ChangeItem o1, ChangeItem o2) {
            // Every item must be one of the five types in the map. Any other descriptor id gives a
            // null priority, and the unboxing throws a NullPointerException. The sort is
            // ascending, so assets (0) come first and loan-MPL items (4) come last.
            return priority.get(o1.getBusinessEntityDescriptorId()).compareTo(priority.get(o2.getBusinessEntityDescriptorId()));
        }
    }

    @Override
    public void synchronizeChangeItems(ModelingEntity modelingEntity, MethodExecutionContext executionContext) {
        ModelingEntity mostActualModel = getMostActualModelWhenCreateNew(modelingEntity.getPartner());
        if (mostActualModel != null) {

            Set<Long> processed = Sets.newHashSet();

            Set<BasicLoan> duplicatedLoans = Sets.newHashSet();
            List<ChangeItem> changeItemsToSynch = Lists.newArrayList(mostActualModel.getChangeItems());
            for (ChangeItem item : changeItemsToSynch) {
                // This collects loans that the latest model already added or selected and that are
                // also selected in this model. Such loans would otherwise get a change item twice.
                if (item instanceof LoanChangeItem && (item.getChangeType().equals("added") || item.getChangeType().equals("selectedLoan")) && modelingEntity.getSelectedActiveLoansInModeling().contains(((LoanChangeItem) item).getLoan())) {
                    duplicatedLoans.add(((LoanChangeItem) item).getLoan());
                }
            }
            // delete current change items which are on newly created loan, will be replaced by (old) synch change item
            for (BasicLoan duplicatedLoan : duplicatedLoans) {
                // The model's own added/selectedLoan items for those loans are removed before
                // copying, so the synch copy from the older model is the only one left.
                for (LoanChangeItem loanChangeItem : changeItemManager.getChangeItemByElementAndModel(duplicatedLoan, modelingEntity, "added", "selectedLoan")) {
                    delete(loanChangeItem, executionContext);
                }
            }

            //order: asset, collateral, loan, relation, loanMpl
            Collections.sort(changeItemsToSynch, new ChangeItemComparator());
            for (ChangeItem changeItem : changeItemsToSynch) {
                // Ids already handled are skipped. This covers collateral items that were copied
                // along with their asset.
                if (!processed.contains(changeItem.getId())) {
                    synchChildren(changeItem, processed, modelingEntity, executionContext);
                }
            }

            getEntityManager().flush();
        }
    }

    /**
     * Each item is copied, then its direct children are copied, and each child copy is attached to
     * the parent's copy.
     */
    private void synchChildren(ChangeItem item, Set<Long> processed, ModelingEntity modelingEntity, MethodExecutionContext ctx) {

            if (!processed.contains(item.getId())) {
                ChangeItem synchedItem = synchItem(item, processed, modelingEntity, ctx);
                for (ChangeItem childItem : item.getChildChangeItems()) {
                    if (!processed.contains(childItem.getId())) {
                        ChangeItem synchedChild = synchItem(childItem, processed, modelingEntity, ctx);

                        synchChildren(childItem, processed, modelingEntity, ctx);

                        // A null copy gets no parent link.
                        if (synchedChild != null) {
                            synchedChild.setParentChangeItem(synchedItem);
                        }
                    }
                }
            }
    }

    private ChangeItem synchItem(ChangeItem changeItem, Set<Long> processed, ModelingEntity modelingEntity, MethodExecutionContext executionContext) {

        // The proxy is unwrapped so the instanceof checks below see the concrete subclass. A proxy
        // of the base type never matches AssetChangeItem.
        if (changeItem instanceof HibernateProxy) {
            changeItem = (ChangeItem) ((HibernateProxy) changeItem).getHibernateLazyInitializer().getImplementation();
        }

        ChangeItem synchChild;

        if (changeItem instanceof AssetChangeItem) {
            AssetChangeItem assetChangeItem = (AssetChangeItem) changeItem;

            // An asset's collateral item is copied together with the asset and marked processed,
            // so the main loop does not copy it a second time.
            CollateralChangeItem collateralChangeItem = assetChangeItem.getCollateralChangeItem();
            CollateralChangeItem collSynchChild = null;
            if (collateralChangeItem != null) {
                collSynchChild = collateralChangeItem.createSynchChild();
                collSynchChild.setSynchParentChangeItem(findSyncParent(collateralChangeItem));
                collSynchChild.setModel(modelingEntity);
                processed.add(collateralChangeItem.getId());
            }

            AssetChangeItem assetSynchChild = assetChangeItem.createSynchChild();
            // The synch parent is the root of the chain, not the item itself. Every copy therefore
            // points at the first item, and chains never grow longer than one link.
            assetSynchChild.setSynchParentChangeItem(findSyncParent(assetChangeItem));
            assetSynchChild.setModel(modelingEntity);
            // for sure, persist new asset
            save(assetSynchChild, executionContext);

            // The collateral copy is linked and saved only after the asset copy has been
            // persisted, so it refers to a saved asset item.
            if (collSynchChild != null) {
                collSynchChild.setAssetChangeItem(assetSynchChild);
                save(collSynchChild, executionContext);
            }

            processed.add(assetChangeItem.getId());
            synchChild = assetSynchChild;
        }
        else {
            synchChild = changeItem.createSynchChild();
            // createSynchChild may return null. In that case nothing is saved, but the item is
            // still marked processed.
            if (synchChild != null) {
                synchChild.setSynchParentChangeItem(findSyncParent(changeItem));
                synchChild.setModel(modelingEntity);
                save(synchChild, executionContext);
            }
            processed.add(changeItem.getId());
        }
        return synchChild;
    }

    public List<ModelingEntity> findModelsToSynchronize(ModelingEntity modelingEntity) {
        // valueOf throws IllegalArgumentException when the stored state is not an enum name.
        ModelingEntity.State state = ModelingEntity.State.valueOf(modelingEntity.getState());
        List<String> stateList = ModelingEntity.synchronizedStates.get(state).stream().map(Enum::name).collect(Collectors.toList());

        // The query matches models of the same partner in the states listed for this state in
        // synchronizedStates, plus models in the same state that changed state later. A null
        // stateChangeDate matches none by the second condition.
        TypedQuery<ModelingEntity> query = getEntityManager().createQuery("select m from ModelingEntity m where m.partner = :partner1 and (m.state in :stateList or (m.state = :state and m.stateChangeDate > :stateChangeDate))", ModelingEntity.class);
        query.setParameter("partner1", modelingEntity.getPartner());
        query.setParameter("stateList", stateList);
        query.setParameter("state", modelingEntity.getState());
        query.setParameter("stateChangeDate", modelingEntity.getStateChangeDate());

        return query.getResultList();
    }

    /**
     * This walks up synch parents to the item that has none. The chain must not contain a cycle,
     * or the recursion never ends.
     */
    private ChangeItem findSyncParent(ChangeItem changeItem) {
        if (changeItem.getSynchParentChangeItem() == null) {
            return changeItem;
        }
        return findSyncParent(changeItem.getSynchParentChangeItem());
    }

    @Override
    public ModelingEntity saveModelWithSelectedChangeItem(ModelingEntity modelingEntity, boolean insert, MethodExecutionContext ctx) {
        // Each call draws a fresh sequence value. The number is set before the first save.
        modelingEntity.setApplicationNumber(generateApplicationNumber()); // set an application number to save an application
        ModelingEntity result = super.save(modelingEntity, ctx);

        if (insert) {
            for (BasicLoan loan : modelingEntity.getSelectedActiveLoansInModeling()) {
                // The loan is reloaded to work on the managed instance rather than the one held by
                // the model.
                loan = find(BasicLoan.class, loan.getId());

                //create new allocation cluster only for loans without cluster
                if (loan.getAllocationCluster() == null) {
                    // Loans that already have an allocation cluster keep it.
                    AllocationCluster cluster = super.save(new AllocationCluster(), ctx);
                    loan.setAllocationCluster(cluster);
                    super.save(loan, ctx);
                }

                LoanChangeItem loanChangeItem = new LoanChangeItem();
                loanChangeItem.setLoan(loan);
                loanChangeItem.setChangeType("selectedLoan");
                loanChangeItem.setModel(modelingEntity);
                changeItemManager.save(loanChangeItem, ctx);
            }
            // Another sequence value is drawn here, so the saved model ends with this second
            // number.
            modelingEntity.setApplicationNumber(generateApplicationNumber());
            super.save(modelingEntity, ctx);
            // This flush happens before building the graph so the graph includes the selectedLoan
            // items just saved.
            getEntityManager().flush();

            AllocationGraph graph = getModelingGraph(modelingEntity);

            // send notification for assets included in selected loans
            for (Node assetNode : graph.getEachNode(GraphElement.ASSET)) {
                CollateralAsset asset = assetNode.getAttribute("graphElementData");
                notificationManager.fireNotification("1331", asset, ctx);
            }

            //set connected elements (collaterals(areas), (mpl)loans) in relation to selected loans
            updateConnectedElement(graph, modelingEntity, ctx);
            // This flush happens so the approval state is calculated on the updated connected
            // elements.
            getEntityManager().flush();
            ApprovalStateUtil.calculateApprovalState(graph, ctx);
        }

        return result;
    }

    private String generateApplicationNumber() {
        Long modelId = sequenceManager.seqNextValue("application_number_seq");
        // The sequence value is zero-padded to at least nine digits (42 becomes "000000042")
        // before the Luhn step. The result is prefixed with "CLM".
        return "CLM" + LuhnAlgorithm.generate(String.format("%09d", modelId));
    }

    /**
     * Checks whether the given entity (found by its id) was deleted
     *
     * @param entity
     * @return true when entity was deleted
     */
    public boolean isDeleted(BaseEntity entity) {
        // The lookup uses the original class, not a proxy class, so find queries the mapped
        // entity.
        return find(EntityUtil.getOriginalClass(entity), entity.getId()) == null;
    }


    /**
     * Find modeling entity by applicationNumber
     *
     * @param applicationId
     * @return see description
     */
    @Override
    public ModelingEntity findByApplicationId(String applicationId) {
        return runJPQLQueryWithSingleResult("select m from ModelingEntity m where m.applicationNumber = ?", ModelingEntity.class, applicationId);
    }

    @Override
    public List<BasicLoan> findAllVirtualLoanInModel(ModelingEntity modelingEntity) {
        List<BasicLoan> virtualLoans = Lists.newArrayList();
        AllocationGraph allocationGraph = modelingEntityToGraph(modelingEntity, false);

        // MPL nodes are included as well as plain loan nodes.
        List<Node> nodes = Lists.newArrayList(allocationGraph.getEachNode(GraphElement.LOAN));
        nodes.addAll(Lists.newArrayList(allocationGraph.getEachNode(GraphElement.MPL)));

        for (Node loanNode : nodes) {
            BasicLoan loan = loanNode.getAttribute("graphElementData");
            if (loan.isVirtual()) {
                virtualLoans.add(loan);
            }
        }
        return virtualLoans;
    }

    /**
     * The latest proposed model is preferred, then the latest approved one. Without either, the
     * partner's legal structure is used.
     */
    public AllocationGraph getGraphToCompare(ModelingEntity newModel) {
        //vraci proposed nebo actual approved model
        ModelingEntity modelingEntity = findActualModelByPartnerAndState(newModel.getPartner(), ModelingEntity.State.proposed.name());
        if (modelingEntity == null) {
            modelingEntity = findActualModelByPartnerAndState(newModel.getPartner(), ModelingEntity.State.approved.name());
        }

        AllocationGraph graphToCompare = null;
        if (modelingEntity != null) {
            graphToCompare = modelingEntityToGraph(modelingEntity, false);
        }

        if (graphToCompare == null) {
            graphToCompare = allocationGraphManager.getLegalStructure(Lists.newArrayList(newModel.getPartner()));
        }

        return graphToCompare;
    }

    @Override
    public Set<AssetChangeItem> getRemovableAssets(ModelingEntity modelingEntity) {
        Set<AssetChangeItem> removableAssets = Sets.newHashSet();
        for (ChangeItem changeItem : modelingEntity.getChangeItems()) {
            // Only assets created in this model ("new") qualify. An asset is removable only when
            // none of its collaterals has a loan connected in this model.
            if (changeItem.getChangeType().equals("new") && changeItem instanceof AssetChangeItem) {
                AssetChangeItem assetChangeItem = (AssetChangeItem) changeItem;
                // The asset is reloaded so its current collaterals are checked.
                CollateralAsset collateralAsset = find(CollateralAsset.class, assetChangeItem.getCollateralAsset().getId());
                // delete is possible only when has actual collaterals which has no individual loan
                boolean thereIsLoan = false;
                for (Collateral collateral : collateralAsset.getCollaterals()) {
                    if (!collateralManager.getConnectedLoanIds(collateral, modelingEntity).isEmpty()) {
                        thereIsLoan = true;
                        break;
                    }
                }
                if (!thereIsLoan) {
                    removableAssets.add(assetChangeItem);
                }
            }
        }
        return removableAssets;
    }

    @Override
    public void removeAllNewCollateralsAndAssets(ModelingEntity newModel, MethodExecutionContext executionContext) {
        // The model is reloaded so its change items reflect the persisted state.
        newModel = find(ModelingEntity.class, newModel.getId());
        for (AssetChangeItem assetChangeItem : getRemovableAssets(newModel)) {
            getCrudManager().delete(assetChangeItem, executionContext);
            createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.ASSET, "PDB", assetChangeItem.getCollateralAsset() != null ? assetChangeItem.getCollateralAsset().getDescription() : null, newModel, executionContext);
            createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.COLLATERAL, "PDB", assetChangeItem.getCollateralChangeItem() != null && assetChangeItem.getCollateralChangeItem().getCollateral() != null ? assetChangeItem.getCollateralChangeItem().getCollateral().getDescription() : null, newModel, executionContext);
        }
        // The refresh drops the deleted items before connected elements are recalculated.
        refresh(newModel);
        getCrudManager().getEntityManager().flush();
        updateConnectedElement(newModel, executionContext);
    }

    public ModelingEntity findActualModelByPartnerAndState(Partner partner, String state) {
        // This picks the model in the given state with the latest stateChangeDate. Models with no
        // stateChangeDate also match, so more than one row can qualify.
        String jpql = "select m from ModelingEntity m where (m.stateChangeDate = (select max(x.stateChangeDate) from ModelingEntity x where x.partner = ? and x.state = ?) or m.stateChangeDate is null)" +
                " and m.partner = ? and m.state = ?";

        return runJPQLQueryWithSingleResult(jpql, ModelingEntity.class, partner, state, partner, state);
    }

    @Override
    public Set<ModelingEntity> getModelsByPartner(Partner partner) {
        // A null partner gives null, not an empty set.
        if (partner == null) {
            return null;
        }

        String jpql = "select m from " + ModelingEntity.class.getSimpleName() + " m where m.partner = ?";
        Set<ModelingEntity> result = new HashSet<ModelingEntity>(runJPQLQuery(jpql, ModelingEntity.class, partner));

        return result;
    }

    @Override
    public ModelingEntity createNewModel(Partner partner, MethodExecutionContext ctx) {
        ModelingEntity modelingEntity = new ModelingEntity();
        modelingEntity.setApplicationNumber(generateApplicationNumber());
        //create and persist new partner
        modelingEntity.setPartner(save(partner, ctx));
        modelingEntity.setState(DefaultStateMachine.Status.CREATED.name());
        // The model is named after its creation time, for example "2024-01-31 14:05:00" for that
        // moment.
        modelingEntity.setModelName(simpleDateFormat.format(new Date()));

        modelingEntity = save(modelingEntity, ctx);
        // This flush makes the new model visible to the queries run during synchronization.
        getEntityManager().flush();
        synchronizeChangeItems(modelingEntity, ctx);
        updateConnectedElement(modelingEntity, ctx);

        return modelingEntity;
    }

    public ModelingEntity newModelFromProposed(ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        logger.info(String.format("Creating new model from proposed model (id: %s)", modelingEntity.getId()));
        Partner partner = getPartner(modelingEntity);
        ModelingEntity oldModel = getCrudManager().find(ModelingEntity.class, modelingEntity.getId());
        // An existing CREATED model of the partner is reused. A new one is created only when none
        // exists.
        ModelingEntity newModel = findActualModelByPartnerAndState(partner, ModelingEntity.State.CREATED.name());

        if (newModel == null) {
            newModel = createNewModel(partner, MethodExecutionContextTreadLocal.get());
            getEntityManager().flush();
            // The model is refreshed to load what createNewModel persisted, including synchronized
            // change items.
            getEntityManager().refresh(newModel);
        }

        newModel.setModelName(oldModel.getModelName());
        newModel.setCreateUser(oldModel.getCreateUser());

        List<ChangeItem> changeItems = Lists.newArrayList(oldModel.getChangeItems());
        // This order differs from ChangeItemComparator: asset, collateral, loan, loan-MPL,
        // relation. Matching uses the exact class, so a proxy class gets index -1 and sorts before
        // assets.
        Collections.sort(changeItems, new Comparator<ChangeItem>() {
            List<Class<? extends ChangeItem>> classes = Lists.newArrayList(AssetChangeItem.class, CollateralChangeItem.class, LoanChangeItem.class, LoanMplChangeItem.class, RelationChangeItem.class);

            @Override
            public int compare(ChangeItem ch1, ChangeItem ch2) {
                int idx1 = classes.indexOf(ch1.getClass());
                int idx2 = classes.indexOf(ch2.getClass());
                return Integer.compare(idx1, idx2);
            }
        });

        for (ChangeItem changeItem : changeItems) {
            // Earlier iterations may have deleted or detached this item. It is reloaded, and
            // skipped if it no longer exists.
            if (!getCrudManager().contains(changeItem)) {
                changeItem = find(ChangeItem.class, changeItem.getId());
                if (changeItem == null) {
                    continue;
                }
            }

            // For root items added in the old model ("new" or "added" with no synch parent), their
            // synch copies in models other than the new one are removed.
            if (Lists.newArrayList("new", "added").contains(changeItem.getChangeType()) && changeItem.getSynchParentChangeItem() == null) {
                getEntityManager().flush();
                refresh(changeItem);
                for (ChangeItem child : changeItem.getSynchChildChangeItems()) {
                    child = getCrudManager().find(ChangeItem.class, child.getId());
                    if (child != null && !child.getModel().equals(newModel)) {
                        deleteRelatedItemsFromModel(child, ctx);
                    }
                }
            }

            // This check is repeated because the deletions above can remove this item too.
            getEntityManager().flush();
            if (!getCrudManager().contains(changeItem)) {
                changeItem = find(ChangeItem.class, changeItem.getId());
                if (changeItem == null) {
                    continue;
                }
            }
            refresh(changeItem);

            moveChangeItem(changeItem, newModel);
        }

        getEntityManager().flush();

        oldModel = findEagerlyModelingEntity(oldModel);
        updateConnectedElement(oldModel, ctx);
        removeNotReferredElements(oldModel, MethodExecutionContextTreadLocal.get());
        getEntityManager().flush();
        // The persistence context is cleared so the old model is deleted from freshly loaded
        // state.
        getEntityManager().clear();
        oldModel = find(ModelingEntity.class, oldModel.getId());
        delete(oldModel, MethodExecutionContextTreadLocal.get());

        newModel = findEagerlyModelingEntity(newModel);
        updateConnectedElement(newModel, ctx);
        getEntityManager().flush();
        ApprovalStateUtil.calculateApprovalState(modelingEntityToGraph(newModel, false), ctx);
        activateModel(newModel, ctx);
        return newModel;
    }

    private void moveChangeItem(ChangeItem changeItem, ModelingEntity newModel) {
        if (changeItem instanceof HibernateProxy) {
            changeItem = (ChangeItem) ((HibernateProxy) changeItem).getHibernateLazyInitializer().getImplementation();
        }

        Object res = getEntityOfChangeItem(changeItem);

        // If the new model has no item for the same element and change type, this item moves
        // there. Its synch children lose their parent. Otherwise the existing item stays and only
        // its synch link to this item is cut.
        if (res instanceof AttachableToModel) {
            List<ChangeItem> changeItems = changeItemManager.getChangeItemByElementAndModel((AttachableToModel) res, newModel, changeItem.getChangeType());
            if (changeItems.isEmpty()) {
                changeItem.setModel(newModel);
                clearSyncChildParents(changeItem);
            } else {
                for (ChangeItem item : changeItems) {
                    if (changeItem.equals(item.getSynchParentChangeItem())) {
                        item.setSynchParentChangeItem(null);
                    }
                }
            }
        }

        // Composite elements come as an array: index 0 is the loan, and index 1 is the MPL or the
        // collateral.
        if (res instanceof AttachableToModel[]) {
            AttachableToModel[] resultArray = (AttachableToModel[]) res;
            List<ChangeItem> chItems = new LinkedList<>();

            if (changeItem instanceof LoanMplChangeItem) {
                chItems.add(changeItemManager.getConnectedLoanMplChangeItem((BasicLoan) resultArray[0], (MultiPurposeLine) resultArray[1], newModel, changeItem.getChangeType()));
            } else if (changeItem instanceof RelationChangeItem) {
                chItems.addAll(changeItemManager.getRelationChangeItemsByLoanAndCollateral((BasicLoan) resultArray[0], (Collateral) resultArray[1], newModel, changeItem.getChangeType()));
            }

            if (chItems.size() == 0) {
                changeItem.setModel(newModel);
                clearSyncChildParents(changeItem);
            } else {
                for (ChangeItem chItem : chItems) {
                    if (chItem.getSynchParentChangeItem() != null && chItem.getSynchParentChangeItem().equals(changeItem)) {
                        chItem.setSynchParentChangeItem(null);
                    }
                }
            }
        }
    }

}
