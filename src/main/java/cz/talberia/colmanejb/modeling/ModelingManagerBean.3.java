package cz.talberia.colmanejb.modeling;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ChangeItem;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import cz.talberia.colman.model.modeling.LoanMplChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingLoanRelation;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.update.GraphUpdater;
import cz.talberia.colmanejb.modeling.update.ModelingChildLoansProvider;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;
import javax.persistence.Table;
import org.graphstream.graph.Node;
import org.hibernate.proxy.HibernateProxy;

@Stateless
public class ModelingManagerBean extends AbstractManager implements ModelingManager {

    //region helper classes
    public static class ChangeItemComparatorByChangeType implements Comparator<ChangeItem> {
        private Map<String, Integer> priority = Maps.newHashMap();

        ChangeItemComparatorByChangeType() {
            priority.put("new", 0);
            priority.put("added", 1);
            priority.put("selectedLoan", 2);
            priority.put("deleted", 3);
            priority.put("created", 4);

        }

        @Override
        public int compare(ChangeItem o1, ChangeItem o2) {
            // Lower numbers sort first. Every change type must be one of these five keys, because
            // compare does not handle a change type missing from the map.
            return priority.get(o1.getChangeType()).compareTo(priority.get(o2.getChangeType()));
        }
    }

    public static class ChangeItemComparator implements Comparator<ChangeItem> {
        private Map<String, Integer> priority = Maps.newHashMap();

        ChangeItemComparator() {
            priority.put(CSCollateralModuleConstant.getDescriptorId(LoanMplChangeItem.class), 4);
            priority.put(CSCollateralModuleConstant.getDescriptorId(RelationChangeItem.class), 3);
            priority.put(CSCollateralModuleConstant.getDescriptorId(LoanChangeItem.class), 2);
            priority.put(CSCollateralModuleConstant.getDescriptorId(CollateralChangeItem.class), 1);
            priority.put(CSCollateralModuleConstant.getDescriptorId(AssetChangeItem.class), 0);

        }

        @Override
        public int compare(ChangeItem o1, ChangeItem o2) {
            // Every item's descriptor id must be one of the five registered classes. Within one
            // change type, assets come first and loan-MPL links come last.
            return priority.get(o1.getBusinessEntityDescriptorId()).compareTo(priority.get(o2.getBusinessEntityDescriptorId()));
        }
    }
    //endregion

    @EJB
    private AllocationGraphManager allocationGraphManager;
    @EJB
    private ChangeItemManager changeItemManager;
    @EJB
    private CollateralManager collateralManager;
    @EJB
    private GraphUpdater graphUpdaterFactory;


    private void collectRelatedModelings(Set<ModelingEntity> relatedModeling, ModelingEntity startedFrom) {
        collectRelatedModelings(relatedModeling, startedFrom, Sets.<ModelingEntity>newHashSet());
    }

    /**
     * alreadyProcessed stops cycles between synch-linked models, so each model is expanded once.
     * The starting model ends up in relatedModeling only if a synch child points back to it.
     */
    private void collectRelatedModelings(Set<ModelingEntity> relatedModeling, ModelingEntity startedFrom, Set<ModelingEntity> alreadyProcessed) {
        Set<ChangeItem> changeItems = startedFrom.getChangeItems();

        if (!alreadyProcessed.contains(startedFrom)) {
            alreadyProcessed.add(startedFrom);
            for (ChangeItem changeItem : changeItems) {
                for (ChangeItem synchChild : changeItem.getSynchChildChangeItems()) {
                    collectRelatedModelings(relatedModeling, synchChild.getModel(), alreadyProcessed);
                    relatedModeling.add(synchChild.getModel());
                }
            }
        }
    }

    @Override
    public Set<ModelingEntity> discardProposedModel(ModelingEntity modelToDiscard, MethodExecutionContext ctx) {
        Set<ModelingEntity> relatedModelings = Sets.newHashSet();
        collectRelatedModelings(relatedModelings, modelToDiscard);

        Set<ChangeItem> changeItems = modelToDiscard.getChangeItems();
        for (ChangeItem changeItem : changeItems) {
            Set<ChangeItem> synchChildChangeItems = changeItem.getSynchChildChangeItems();
            for (ChangeItem synchChildChangeItem : synchChildChangeItems) {

                // This is evaluated for each sibling. With more than one sibling, every sibling is
                // re-parented to the most up-to-date one, and that one gets no parent. A single
                // child keeps its parent link unchanged here.
                ChangeItem mostUpToDatedChild = getMostUpToDatedChild(changeItem.getSynchChildChangeItems(), synchChildChangeItem);
                if (changeItem.getSynchChildChangeItems().size() > 1) {
                    synchChildChangeItem.setSynchParentChangeItem(mostUpToDatedChild.equals(synchChildChangeItem) ? null : mostUpToDatedChild);
                    save(synchChildChangeItem, ctx);
                }
            }
            save(changeItem, ctx);

        }

        // Refresh reloads state from the database and drops unflushed changes. The flush must
        // therefore come first, so the new parent links survive and the delete sees them.
        getCrudManager().getEntityManager().flush();

        refresh(modelToDiscard);
        for (ChangeItem changeItem : modelToDiscard.getChangeItems()) {
            refresh(changeItem);
        }

        delete(modelToDiscard, ctx);

        // These models were collected before the links were changed and the model was deleted.
        return relatedModelings;
    }

    private ChangeItem getMostUpToDatedChild(Set<ChangeItem> synchChildChangeItems, ChangeItem startedFrom) {
        ChangeItem item = startedFrom;
        ModelingEntity mostUpToDatedModel = startedFrom.getModel();

        for (ChangeItem synchChildChangeItem : synchChildChangeItems) {
            ModelingEntity model = synchChildChangeItem.getModel();

            // State.valueOf needs the stored state to match a State constant name exactly. A
            // later-declared state wins. On equal states, the later stateChangeDate wins. If
            // either date is null, the current choice stays, so startedFrom is returned unless
            // some sibling is strictly newer.
            int currentState = ModelingEntity.State.valueOf(model.getState()).ordinal();
            int mostUpToDatedState = ModelingEntity.State.valueOf(mostUpToDatedModel.getState()).ordinal();

            //attention: the order of the states specifies their priority
            if (currentState > mostUpToDatedState
                    || (currentState == mostUpToDatedState
                    && model.getStateChangeDate() != null && mostUpToDatedModel.getStateChangeDate() != null
                    && model.getStateChangeDate().compareTo(mostUpToDatedModel.getStateChangeDate()) > 0)) {
                mostUpToDatedModel = model;
                item = synchChildChangeItem;
            }
        }
        return item;
    }

    @Override
    public AllocationGraph modelingEntityToGraph(ModelingEntity m) {
        return modelingEntityToGraph(m, true);
    }

    @Override
    public void approveCollaterals(ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        for (Node node : modelingEntityToGraph(modelingEntity).getEachNode(GraphElement.COLLATERAL)) {
            Collateral collateral = (Collateral) node.getAttribute("graphElementData");

            // Only collaterals in state "modeled" are approved. The model is activated afterwards
            // in every case.
            if (Lists.newArrayList("modeled").contains(collateral.getState())) {
                collateral.setState("approved");
                super.save(collateral, ctx);
            }
        }
        activateModel(modelingEntity, ctx);
    }

    public void patchWithModel(AllocationGraph mergedClusters, ModelingEntity modelingEntity, Set<Long> ignoredChanges, Set<Long> differentClusters) {
        // The model is re-read by id, so its change items come from the current persistence
        // context.
        ModelingEntity m = find(ModelingEntity.class, modelingEntity.getId());
        List<ChangeItem> changeItems = Lists.newArrayList(m.getChangeItems());
        Collections.sort(changeItems, new ChangeItemComparator());
        // Collections.sort is stable, so this second sort keeps the descriptor order from the
        // first sort among items with the same change type. The result is ordered by change type
        // first, then by entity kind, e.g. every "new" asset, then every "new" collateral, before
        // any "added" item.
        Collections.sort(changeItems, new ChangeItemComparatorByChangeType());

        Set<Long> appliedChangeItemIds = Sets.newHashSet();

        for (ChangeItem changeItem : changeItems) {
            // A Hibernate proxy only extends the base class. Unwrapping gives the concrete
            // ChangeItem subclass, so updaters and getParentChangeItem see the real type.
            if (changeItem instanceof HibernateProxy) {
                changeItem = (ChangeItem) ((HibernateProxy) changeItem).getHibernateLazyInitializer().getImplementation();
            }

            ChangeItem parentChangeItem = changeItem.getParentChangeItem();
            if (parentChangeItem instanceof HibernateProxy) {
                parentChangeItem = (ChangeItem) ((HibernateProxy) parentChangeItem).getHibernateLazyInitializer().getImplementation();
            }

            // A parent is applied before its child, and at most once even if it also appears in
            // the list. An ignored change is still recorded as applied, so it is never considered
            // again.
            if (parentChangeItem != null && !appliedChangeItemIds.contains(parentChangeItem.getId())) {
                // The parent is re-read as its concrete type, so the updater chosen by descriptor
                // id gets the matching subclass.
                parentChangeItem = changeItemManager.findByIdAndType(parentChangeItem);
                if (!ignoredChanges.contains(parentChangeItem.getId())) {
                    graphUpdaterFactory.getUpdater(parentChangeItem.getBusinessEntityDescriptorId()).updateGraph(mergedClusters, parentChangeItem, differentClusters, modelingEntity);
                }
                appliedChangeItemIds.add(parentChangeItem.getId());
            }

            if (!appliedChangeItemIds.contains(changeItem.getId())) {
                if (!ignoredChanges.contains(changeItem.getId())) {
                    graphUpdaterFactory.getUpdater(changeItem.getBusinessEntityDescriptorId()).updateGraph(mergedClusters, changeItem, differentClusters, modelingEntity);
                }
                appliedChangeItemIds.add(changeItem.getId());
            }
        }
    }


    @Override
    public Set<Collateral> getCollateralListForModelingById(Long modelId) {
        ModelingEntity modelingEntity = find(ModelingEntity.class, modelId);
        return getCollateralListForModeling(modelingEntityToGraph(modelingEntity, false), modelingEntity);
    }

    public Set<Collateral> getCollateralListForModeling(AllocationGraph allocationGraph, ModelingEntity modelingEntity) {
        Set<Collateral> ret = new HashSet<>();
        for (Node node : allocationGraph.getEachNode(GraphElement.COLLATERAL)) {
            Collateral collateral = (Collateral) node.getAttribute("graphElementData");
            // Each collateral is re-read by id, so the set holds persistence-context instances.
            // The asset and its type settings are then unwrapped to concrete classes.
            collateral = find(Collateral.class, collateral.getId());

            if (collateral.getCollateralAsset() instanceof HibernateProxy) {
                collateral.setCollateralAsset((CollateralAsset) ((HibernateProxy) collateral.getCollateralAsset())
                        .getHibernateLazyInitializer().getImplementation());
            }
            if (collateral.getCollateralAsset().getCollateralTypeSettings() instanceof HibernateProxy) {
                CollateralSubtypeSettings collateralSubtypeSettings = (CollateralSubtypeSettings) ((HibernateProxy) collateral.getCollateralAsset()
                        .getCollateralTypeSettings())
                        .getHibernateLazyInitializer().getImplementation();
                collateral.getCollateralAsset().setCollateralTypeSettings(collateralSubtypeSettings);
            }
            ret.add(collateral);
        }
        return ret;
    }

    public List<Collateral> getCollateralsForBulkActivation(Long modelingId) {
        List<Collateral> result = new ArrayList<Collateral>();
        ModelingEntity modelingEntity = find(ModelingEntity.class, modelingId);
        Set<Collateral> collaterals = getCollateralListForModeling(modelingEntityToGraph(modelingEntity), modelingEntity);

        for (Collateral collateral : collaterals) {
            // Approved collaterals are always included. Activated and preactivated ones are
            // included only when this model has a pending relation for them.
            if (Lists.newArrayList("approved").contains(collateral.getState()) ||
                    (Lists.newArrayList("activated", "preactivated").contains(collateral.getState())
                            && changeItemManager.existsPendingRelation(collateral, modelingEntity))) {
                if (collateral instanceof HibernateProxy) {
                    collateral = (Collateral) ((HibernateProxy) collateral).getHibernateLazyInitializer().getImplementation();
                }
                result.add(collateral);
            }
        }
        return result;
    }

    public Set<Long> getConnectableLoanIdsForCollateralByModeling(Collateral collateral, ModelingEntity modelingEntity) {
        Set<Long> connectableLoanIds = Sets.newHashSet();
        AllocationGraph allocationGraph = modelingEntityToGraph(modelingEntity);

        List<Node> nodes = Lists.newArrayList(allocationGraph.getEachNode(GraphElement.LOAN));
        nodes.addAll(Lists.newArrayList(allocationGraph.getEachNode(GraphElement.MPL)));

        // The ids are copied into a HashSet for constant-time lookups in the loop.
        Set<Long> connectedLoanIds = new HashSet<>(collateralManager.getConnectedLoanIds(collateral, modelingEntity));
        for (Node loanNode : nodes) {
            BasicLoan loan = (BasicLoan) loanNode.getAttribute("graphElementData");
            // The result holds loan and MPL ids in the model that are not yet connected to the
            // collateral.
            if (!connectedLoanIds.contains(loan.getId())) {
                connectableLoanIds.add(loan.getId());
            }
        }

        return connectableLoanIds;
    }

    public Set<Long> getConnectableLoanIdsForMplByModeling(MultiPurposeLine mpl, ModelingEntity modelingEntity) {
        Set<Long> loanIds = getAllLoanIdsByModeling(modelingEntity);
        ModelingChildLoansProvider modelingChildLoansProvider = new ModelingChildLoansProvider(changeItemManager, modelingEntity);

        // A child loan stays connectable only while its link is marked deleted in this model.
        for (BasicLoan basicLoan : modelingChildLoansProvider.getChildLoans(mpl)) {
            if (!isLoanMplChangeItemDeleted(basicLoan, mpl, modelingEntity)) {
                loanIds.remove(basicLoan.getId());
            }
        }

        Set<Long> result = new HashSet<>();
        for (Long id : loanIds) {
            // An MPL cannot be attached as a child, so only plain loans remain. This runs one
            // lookup per id.
            if (!find(BasicLoan.class, id).isMultiPurposeLine()) {
                result.add(id);
            }
        }

        return result;
    }

    public Set<Long> getConnectableMplIdsForLoanByModeling(BasicLoan basicLoan, ModelingEntity modelingEntity) {
        basicLoan = find(BasicLoan.class, basicLoan.getId());
        Set<Long> loanIds = getAllLoanIdsByModeling(modelingEntity);
        boolean deletedConnection = false;

        // Non-deleted links exclude their MPL. Any deleted link item in this model stops the
        // persisted MPL of the loan from being excluded.
        for (LoanMplChangeItem loanMplChangeItem : changeItemManager.getConnectedLoanMplChangeItem(basicLoan, modelingEntity)) {
            if (!loanMplChangeItem.getChangeType().equals("deleted")) {
                loanIds.remove(loanMplChangeItem.getMpl().getId());
            } else {
                deletedConnection = true;
            }
        }

        if (basicLoan.getMpl() != null && !deletedConnection) {
            loanIds.remove(basicLoan.getMpl().getId());
        }

        Set<Long> result = new HashSet<>();

        for (Long id : loanIds) {
            // Only ids that are themselves MPLs are offered.
            if (find(BasicLoan.class, id).isMultiPurposeLine()) {
                result.add(id);
            }
        }

        return result;
    }

    public boolean isLoanMplChangeItemDeleted(BasicLoan loan, MultiPurposeLine mpl, ModelingEntity modelingEntity) {
        List<LoanMplChangeItem> loanMplChangeItems = changeItemManager.getConnectedLoanMplChangeItem(find(MultiPurposeLine.class, mpl.getId()), modelingEntity);

        if (loanMplChangeItems.isEmpty()) {
            return false;
        }

        LoanMplChangeItem result = null;
        // If several items link this loan, the last one found decides. No matching item means
        // false.
        for (LoanMplChangeItem loanMplChangeItem : loanMplChangeItems) {
            if (loanMplChangeItem.getChildLoan().equals(loan)) {
                result = loanMplChangeItem;
            }
        }
        return result != null && result.getChangeType().equals("deleted");
    }

    public Set<Long> getDetachableMplIdsForLoanByModeling(BasicLoan basicLoan, ModelingEntity modelingEntity) {
        basicLoan = find(BasicLoan.class, basicLoan.getId());
        Set<Long> result = new HashSet<>();
        boolean deletedConnection = false;

        for (LoanMplChangeItem loanMplChangeItem : changeItemManager.getConnectedLoanMplChangeItem(basicLoan, modelingEntity)) {
            loanMplChangeItem = find(LoanMplChangeItem.class, loanMplChangeItem.getId());
            if (!loanMplChangeItem.getChangeType().equals("deleted")) {
                result.add(loanMplChangeItem.getMpl().getId());
            } else {
                deletedConnection = true;
            }
        }

        // The persisted MPL counts as detachable unless the model holds a deleted link item for
        // this loan.
        if (basicLoan.getMpl() != null && !deletedConnection) {
            result.add(basicLoan.getMpl().getId());
        }

        return result;
    }

    public Set<Long> getDetachableLoanIdsForMplByModeling(MultiPurposeLine mpl, ModelingEntity modelingEntity) {
        Set<Long> result = new HashSet<>();

        ModelingChildLoansProvider modelingChildLoansProvider = new ModelingChildLoansProvider(changeItemManager, modelingEntity);
        List<BasicLoan> childLoans = Lists.newArrayList(modelingChildLoansProvider.getChildLoans(mpl));

        for (BasicLoan loan : childLoans) {
            if (!isLoanMplChangeItemDeleted(loan, mpl, modelingEntity)) {
                result.add(loan.getId());
            }
        }

        // A new set is returned on each call.
        return Sets.newHashSet(result);
    }

    public Set<Long> getCollateralIdsAfterPreactivatedForModeling(Long modelingId) {
        List<Object> params = new ArrayList<Object>();
        params.add(modelingId);
        params.add("preactivated");
        params.add("activated");
        params.add("terminated");

        // Model membership is a substring match of the collateral id within the text of the
        // collaterals column. The parameters must stay in placeholder order: the model id first,
        // then the three states.
        String sql = "Select collateral.id FROM " + Collateral.class.getAnnotation(Table.class).name() + " collateral "
                + " WHERE " + " EXISTS ( SELECT 1 FROM " + ModelingEntity.class.getAnnotation(Table.class).name()
                + " modelingEntity " + " WHERE modelingEntity.id = ? and modelingEntity.collaterals like '%' || collateral.id || '%') AND "
                + " collateral.state in (?,?,?) ";

        List<BigDecimal> collateralIds = runSQLQuery(sql, params.toArray());
        Set<Long> result = new HashSet<Long>();

        for (BigDecimal id : collateralIds) {
            result.add(id.longValue());
        }

        return result;
    }

    public Set<Long> getAllLoanIdsByModelingForSelector(ModelingEntity modelingEntity) {
        Set<Long> ids = getAllLoanIdsByModeling(modelingEntity, true);
        Iterator<Long> it = ids.iterator();
        while (it.hasNext()) {
            // One query runs per loan id. Removing through the iterator is what allows ids with a
            // hidden relation in this model to be dropped while iterating.
            List<ModelingLoanRelation> relations = runJPQLQuery("from ModelingLoanRelation where modelingEntity = ? and hidden = true and loan.id = ?",
                    ModelingLoanRelation.class, new Object[] {modelingEntity, it.next()});
            if (!relations.isEmpty()) {
                it.remove();
            }
        }
        return ids;
    }

    public Set<Long> getAllLoanIdsByModeling(ModelingEntity modelingEntity) {
        return getAllLoanIdsByModeling(modelingEntity, false);
    }

    public Set<Long> getAllLoanIdsByModeling(ModelingEntity modelingEntity, boolean filterLoansUnderMpl) {
        Set<Long> loanIds = Sets.newHashSet();
        AllocationGraph allocationGraph = modelingEntityToGraph(modelingEntity);

        if (filterLoansUnderMpl) {
            // The graph is filtered before its nodes are read, so the filter changes which ids are
            // returned.
            allocationGraphManager.filterLoansUnderMpl(allocationGraph, modelingEntity.getForcedToViewLoanIds());
        }

        List<Node> nodes = Lists.newArrayList(allocationGraph.getEachNode(GraphElement.LOAN));
        nodes.addAll(Lists.newArrayList(allocationGraph.getEachNode(GraphElement.MPL)));

        for (Node loanNode : nodes) {
            BasicLoan loan = (BasicLoan) loanNode.getAttribute("graphElementData");
            loanIds.add(loan.getId());
        }

        return loanIds;
    }


    @Override
    public ModelingEntity getCreatedModelByPartner(Partner partner) {
        // COMMIT mode keeps this query from flushing pending changes of the current transaction.
        // The previous mode is restored after the query.
        FlushModeType flushMode = getCrudManager().getEntityManager().getFlushMode();
        getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);
        ModelingEntity modelingEntity = runJPQLQueryWithSingleResult("select m from ModelingEntity m where m.partner = ? and m.state = 'CREATED'",
                ModelingEntity.class, new Object[] {partner});
        getCrudManager().getEntityManager().setFlushMode(flushMode);
        return modelingEntity;
    }


    private ModelingEntity getMostActualModelWhenCreateNew(Partner partner) {
        // A proposed model takes precedence over an approved one. The result is null if neither
        // exists.
        ModelingEntity modelingEntity = findActualModelByPartnerAndState(partner, ModelingEntity.State.proposed.name());
        if (modelingEntity == null) {
            modelingEntity = findActualModelByPartnerAndState(partner, ModelingEntity.State.approved.name());
        }
        return modelingEntity;
    }

    public AuditedEntity<?> findElement(GraphElement graphElement, Long id, ModelingEntity modelingEntity) {
        return find(graphElement.getEntityClass(), id);
    }


    @Override
    public void synchChangeItem(ChangeItem changeItem, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        // get all synch-models
        List<ModelingEntity> modelsToSynchronize = findModelsToSynchronize(modelingEntity);

        // for each model
        for (ModelingEntity model : modelsToSynchronize) {

            // create synch-child change item, do not update connected items -
            // separated command, because several updates is needed
            ChangeItem synchChild = changeItem.createSynchChild();
            // no synch child change item, no action to perform
            if (synchChild != null) {
                synchChild.setSynchParentChangeItem(changeItem);
                synchChild.setModel(model);

                // if exists such change item, it is not necessary to save it
                // it exists, it was mapped, there is mapped connection
                if (!existsInModel(synchChild, model)) {
                    save(synchChild, ctx);
                }
            }
            // Connected elements are updated for every synchronized model, even when no synch
            // child was created.
            updateConnectedElement(model, ctx);
        }
    }

    public boolean existsInModel(AttachableToModel attachableToModel, ModelingEntity modelingEntity) {
        // An element exists in the model when the model's graph holds a node with its id and
        // element type.
        return modelingEntityToGraph(modelingEntity, false)
                .getNode(attachableToModel.getId(), attachableToModel.getGraphElement()) != null;
    }

    private boolean existsInModel(ChangeItem synchChild, ModelingEntity modelingEntity) {
        boolean exists = false;

        for (ChangeItem changeItem : modelingEntity.getChangeItems()) {
            // The first equivalent item ends the search.
            if (changeItem.equals0(synchChild)) {
                exists = true;
                break;
            }
        }

        return exists;
    }

}
