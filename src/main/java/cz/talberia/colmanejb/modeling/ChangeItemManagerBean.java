package cz.talberia.colmanejb.modeling;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.graph.AllocationClusteredEntity;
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
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphConverter;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AbstractBaseEntity;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.persistence.FlushModeType;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.graphstream.graph.Node;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

/**
 * Implementation of {@link ChangeItemManager}
 */
@Stateless
public class ChangeItemManagerBean extends AbstractManager implements ChangeItemManager {
    @EJB
    private AllocationGraphConverter converter;
    @EJB
    private ModelingManager modelingManager;

    /**
     * Saves change item into model; {@link ChangeModelInterceptor} rejects it when the model is already activated.
     * Unless the "synchronize" parameter is "false", the change item is synchronized into its model.
     *
     * @param changeItem changeItem to add into model
     * @param ctx        manager context
     * @param <E>        type of change item
     * @return flushed instance
     */
    @Override
    @Interceptors(ChangeModelInterceptor.class)
    public <E extends ChangeItem> E save(E changeItem, MethodExecutionContext ctx) {
        changeItem = super.save(changeItem, ctx);
        changeItem.setState(DefaultStateMachine.Status.CREATED.name());
        // Synchronization is skipped only when "synchronize" is exactly the string "false"; a
        // missing parameter map or any other value synchronizes.
        if (ctx.getMethodExecutionParameters() == null || !"false".equals(ctx.getMethodExecutionParameters().get("synchronize"))) {
            modelingManager.synchChangeItem(changeItem, changeItem.getModel(), ctx);
        }
        return changeItem;
    }

    /**
     * Saves change item and updates elements connected to its model.
     * @param changeItem - changeItem to persist
     * @param ctx - methodExecutionContext
     * @param <E> - type of ChangeItem
     * @return result of JPA save method
     */
    @Interceptors(ChangeModelInterceptor.class)
    public <E extends ChangeItem> E saveWithoutSynch(E changeItem, MethodExecutionContext ctx) {
        // Skips synchChangeItem and refreshes the model's connected elements instead.
        E save = super.save(changeItem, ctx);

        modelingManager.updateConnectedElement(changeItem.getModel(), ctx);

        return save;
    }


    /**
     * Get change items by element connected to provided modeling
     *
     * @param element        element connected to change item
     * @param modelingEntity connected modeling
     * @param <T>            type of change item
     * @return list of change items
     */
    @Override
    public <T extends ChangeItem> List<T> getChangeItemByElementAndModel(AttachableToModel<T> element, ModelingEntity modelingEntity) {
        // The entity name is taken from the change item class's simple name and the attribute from
        // the element, so both must match the mapped entity.
        return runJPQLQuery("select c from " + element.getChangeItemClass().getSimpleName() + " c where c." + element.getAttrNameInChangeItem() + " = ? and c.model = ?", element.getChangeItemClass(), element, modelingEntity);
    }


    /**
     * Get change items by element connected to provided modeling
     *
     * @param element        element connected to change item
     * @param modelingEntity connected modeling
     * @param changeType     list of possible change types
     * @param <T>            type of change item
     * @return list of change items
     */
    @Override
    public <T extends ChangeItem> List<T> getChangeItemByElementAndModel(AttachableToModel<T> element, ModelingEntity modelingEntity, String... changeType) {
        Map<String, Object> params = Maps.newHashMap();
        params.put("element", element);
        params.put("model", modelingEntity);
        // Duplicate change types collapse in the set; the item matches if its type is any of them.
        params.put("changeTypes", Sets.newHashSet(changeType));

        return runJPQLQuery("select c from " + element.getChangeItemClass().getSimpleName() + " c where c." + element.getAttrNameInChangeItem() + " = :element and c.model = :model and c.changeType in :changeTypes", element.getChangeItemClass(), params);
    }


    /**
     * Get change items by element in any modeling
     *
     * @param element    element connected to change item
     * @param changeType list of possible change types
     * @param <T>        type of change item
     * @return list of change items
     */
    public <T extends ChangeItem> List<T> getChangeItemByElementAndModel(AttachableToModel<T> element, String... changeType) {
        Map<String, Object> params = Maps.newHashMap();
        params.put("element", element);

        params.put("changeTypes", Sets.newHashSet(changeType));

        return runJPQLQuery("select c from " + element.getChangeItemClass().getSimpleName() + " c where c." + element.getAttrNameInChangeItem() + " = :element and c.changeType in :changeTypes", element.getChangeItemClass(), params);
    }

    public List<LoanChangeItem> getChangeItemsByElementAndModel(Set<BasicLoan> loans, ModelingEntity modelingEntity, String changeType) {
        TypedQuery<LoanChangeItem> query = getEntityManager().createQuery("select c from LoanChangeItem c where c.loan in :loans and c.model = :model and c.changeType = :changeType", LoanChangeItem.class);
        query.setParameter("changeType", changeType);
        query.setParameter("model", modelingEntity);
        query.setParameter("loans", loans);

        return query.getResultList();
    }

    /**
     * Get relation change items by provided collateral connected to provided modeling
     *
     * @param collateral     relevant collateral
     * @param modelingEntity connected modeling
     * @param changeType     change type
     * @return list of relation change items
     */
    @Override
    public List<RelationChangeItem> getRelationChangeItemsByCollateral(Collateral collateral, ModelingEntity modelingEntity, String changeType) {
        TypedQuery<RelationChangeItem> query = getEntityManager().createQuery("" +
                "select r from RelationChangeItem r " +
                "left join fetch r.basicLoan " +
                "left join fetch r.collateral " +
                "where r.model = :model " +
                "and r.collateral = :collateral " +
                "and r.changeType = :changeType", RelationChangeItem.class);
        query.setParameter("changeType", changeType);
        query.setParameter("model", modelingEntity);
        query.setParameter("collateral", collateral);
        return query.getResultList();
    }

    /**
     * Get relation change items by provided collateral and type
     *
     * @param collateral connected collateral
     * @param changeType change type
     * @return list of relation change items
     */
    @Override
    public List<RelationChangeItem> getRelationChangeItemsByCollateral(Collateral collateral, String changeType) {
        return runJPQLQuery("select r from RelationChangeItem r "
                + "left join fetch r.basicLoan "
                + "left join fetch r.collateral "
                + "where r.collateral = ? "
                + "and r.changeType = ? "
                + "and not exists (select rci from RelationChangeItem rci where rci.collateral = ? and rci.changeType = ? and rci.id = r.synchParentChangeItem )", RelationChangeItem.class, collateral, changeType, collateral, changeType);
    }

    public Long countOfRelationChangeItem(Collateral collateral, String changeType) {
        // Counts across all models, matching the collateral by id.
        TypedQuery<Long> query = getEntityManager().createQuery("select count(r) from RelationChangeItem r where r.collateral.id = :collateralId and r.changeType = :changeType", Long.class);
        query.setParameter("changeType", changeType);
        query.setParameter("collateralId", collateral.getId());

        return query.getSingleResult();
    }

    /**
     * Get relation change items by provided loan and connected to provided modeling
     *
     * @param loan           relevant loan
     * @param modelingEntity connected modeling
     * @return list of relation change items
     */
    @Override
    public List<RelationChangeItem> getRelationChangeItemsByLoan(BasicLoan loan, ModelingEntity modelingEntity) {
        return runJPQLQuery("select r from RelationChangeItem r "
                + "left join fetch r.basicLoan "
                + "left join fetch r.collateral "
                + "where r.model = ? "
                + "and r.basicLoan = ? ", RelationChangeItem.class, modelingEntity, loan);
    }

    /**
     * Get relation change items by provided loan, type and connected to provided modeling
     *
     * @param loan           relevant loan
     * @param modelingEntity connected modeling
     * @param changeType     change type
     * @return list of relation change items
     */
    public List<RelationChangeItem> getRelationChangeItemsByLoan(BasicLoan loan, ModelingEntity modelingEntity, String changeType) {
        return runJPQLQuery("select r from RelationChangeItem r "
                + "left join fetch r.basicLoan "
                + "left join fetch r.collateral "
                + "where r.model = ? "
                + "and r.basicLoan = ? "
                + "and r.changeType = ?", RelationChangeItem.class, modelingEntity, loan, changeType);

    }

    /**
     * Get relation change items by provided collateral, loan, type and connected to provided modeling
     *
     * @param loan           relevant loan
     * @param collateral     relevant collateral
     * @param modelingEntity connected modeling
     * @param changeType     change type
     * @return list of relation change items
     */
    @Override
    public List<RelationChangeItem> getRelationChangeItemsByLoanAndCollateral(BasicLoan loan, Collateral collateral, ModelingEntity modelingEntity, String changeType) {
        return runJPQLQuery("select r from RelationChangeItem r "
                + "left join fetch r.basicLoan "
                + "left join fetch r.collateral "
                + "where r.model = ? "
                + "and r.basicLoan = ? "
                + "and r.collateral = ? "
                + "and r.changeType = ?", RelationChangeItem.class, modelingEntity, loan, collateral, changeType);
    }


    /**
     * Resolves the entity's allocation cluster. The proxy is unwrapped so
     * getClass().getSimpleName() yields the entity name used in the JPQL rather than a proxy class
     * name. If the entity has an id and its cluster is missing or uninitialized, the entity is
     * reloaded with the cluster fetch-joined; unsaved entities return their own cluster.
     */
    private AllocationCluster fetchAllocationCluster(AllocationClusteredEntity entity) {
        AllocationClusteredEntity resultEntity = entity;
        Hibernate.initialize(entity);

        if (entity instanceof HibernateProxy) {
            entity = (AllocationClusteredEntity) ((HibernateProxy) entity).getHibernateLazyInitializer().getImplementation();
        }
        if (entity.getId() != null && (entity.getAllocationCluster() == null || !Hibernate.isInitialized(entity.getAllocationCluster()))) {
            resultEntity = (AllocationClusteredEntity) runJPQLQueryWithSingleResult("select a from " + entity.getClass().getSimpleName() + " a left join fetch a.allocationCluster clt where a.id = ?", AuditedEntity.class, entity.getId());
        }
        return resultEntity.getAllocationCluster();
    }

    /**
     * Method tries to find parent change item by provided entity
     * - searches assets, loans and collaterals of the entity's allocation cluster, in that order
     *
     * @param entity         entity (Asset, Loan, Collateral)
     * @param modelingEntity connected modeling
     * @return found change item or null
     */
    @Override
    public ChangeItem findParentChangeItemInModeling(AllocationClusteredEntity entity, ModelingEntity modelingEntity) {
        // Queries below run without flushing pending changes first; the previous mode is restored
        // when this method returns.
        FlushModeType previousFlushMode = getCrudManager().getEntityManager().getFlushMode();
        getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);
        try {
            entity.setAllocationCluster(fetchAllocationCluster(entity));

            // A null cluster yields an empty graph, so every loop is skipped and the result is null.
            AllocationGraph legalClusterOfModifiedEntity = entity.getAllocationCluster() == null ? new AllocationGraph("cluster") : converter.allocationClusterToGraph(entity.getAllocationCluster());

            //Find Asset
            for (Node node : legalClusterOfModifiedEntity.getEachNode(GraphElement.ASSET)) {
                CollateralAsset asset = node.getAttribute("graphElementData");
                List<AssetChangeItem> changeItemByAssetAndModel = getChangeItemByElementAndModel(asset, modelingEntity, "added");
                if (!changeItemByAssetAndModel.isEmpty()) {
                    return changeItemByAssetAndModel.get(0);
                }
            }

            //Find Loan
            for (Node node : legalClusterOfModifiedEntity.getEachLoanNode()) {
                BasicLoan loan = node.getAttribute("graphElementData");
                List<LoanChangeItem> changeItemByLoanAndModel = getChangeItemByElementAndModel(loan, modelingEntity, "added", "new");
                if (!changeItemByLoanAndModel.isEmpty()) {
                    return changeItemByLoanAndModel.get(0);
                }
            }

            //Find Collateral
            for (Node node : legalClusterOfModifiedEntity.getEachNode(GraphElement.COLLATERAL)) {
                Collateral collateral = node.getAttribute("graphElementData");
                List<CollateralChangeItem> changeItemByCollateral = getChangeItemByElementAndModel(collateral, modelingEntity, "added");
                if (!changeItemByCollateral.isEmpty()) {
                    return changeItemByCollateral.get(0);
                }
            }
            return null;
        } finally {
            getCrudManager().getEntityManager().setFlushMode(previousFlushMode);
        }
    }

    @Override
    public <CH extends ChangeItem> CH findByIdAndType(ChangeItem item) {
        // Only descriptor ids "cscollateral/" plus one of these four simple class names map to a
        // class. Any other id looks up a null class.
        Map<String, Class<? extends ChangeItem>> map = Maps.newHashMap();
        map.put("cscollateral/" + LoanChangeItem.class.getSimpleName(), LoanChangeItem.class);
        map.put("cscollateral/" + RelationChangeItem.class.getSimpleName(), RelationChangeItem.class);
        map.put("cscollateral/" + AssetChangeItem.class.getSimpleName(), AssetChangeItem.class);
        map.put("cscollateral/" + CollateralChangeItem.class.getSimpleName(), CollateralChangeItem.class);

        return (CH) find(map.get(item.getBusinessEntityDescriptorId()), item.getId());
    }

    public List<LoanChangeItem> getSelectedLoanChangeItemByModel(ModelingEntity modelingEntity) {
        // JOIN FETCH is an inner join, so items whose loan has no allocation cluster are left out.
        String jpql = "SELECT changeItem FROM LoanChangeItem changeItem JOIN fetch changeItem.model modelingEntity JOIN FETCH changeItem.loan l JOIN FETCH l.allocationCluster WHERE changeItem.model = ? and changeItem.changeType = ?";
        return runJPQLQuery(jpql, LoanChangeItem.class, modelingEntity, "selectedLoan");
    }

    public List<LoanChangeItem> getNewLoanChangeItemByModel(ModelingEntity modelingEntity) {
        String jpql = "SELECT changeItem FROM LoanChangeItem changeItem JOIN changeItem.model modelingEntity WHERE changeItem.model = ? and changeItem.changeType = ?";
        return runJPQLQuery(jpql, LoanChangeItem.class, modelingEntity, "new");
    }

    /**
     * Get dependent modeling entities by provided collateral assets
     *
     * @param assets   collateral assets
     * @param partners exclude partners
     * @return Set<ModelingEntity>
     */
    @Override
    public Set<ModelingEntity> getConnectedModelings(Set<CollateralAsset> assets, List<Partner> partners) {
        String partnerPart = "";
        if (partners != null && !partners.isEmpty()) {
            List<Long> partnerIds = partners.stream().map(AbstractBaseEntity::getId).collect(Collectors.toList());
            // Partner ids are joined into the query text; for example, ids 3 and 7 give "not in (
            // 3 , 7 )". A null or empty list excludes no partner.
            partnerPart = "and r.modelingEntity.partner not in ( " + StringUtils.join(partnerIds, " , ") + " ) ";
        }

        TypedQuery<ModelingEntity> query = getEntityManager().createQuery("select distinct r.modelingEntity from ModelingAssetRelation r where r.collateralAsset in :assets " + partnerPart, ModelingEntity.class);
        query.setParameter("assets", assets);

        return Sets.newHashSet(query.getResultList());
    }

    /**
     * Get child loans in provided modeling related to mpl entity
     *
     * @param multiPurposeLine relevant mpl entity
     * @param modelingEntity   connected modeling
     * @return list of child loans in modeling
     */
    @Override
    public List<BasicLoan> getConnectedChildLoansInModeling(MultiPurposeLine multiPurposeLine, ModelingEntity modelingEntity) {
        // A null or unsaved line returns an empty list without querying.
        return multiPurposeLine != null && multiPurposeLine.getId() != null
                ? runJPQLQuery("select l from BasicLoan l join l.mplParents chi where chi.mpl = ? and chi.model = ?", BasicLoan.class, multiPurposeLine, modelingEntity)
                : Lists.newArrayList();
    }

    /**
     * Get connected loan to mpl change items by provided loan and connected modeling
     *
     * @param loan           relevant loan
     * @param modelingEntity connected modeling
     * @return List<LoanMplChangeItem>
     */
    @Override
    public List<LoanMplChangeItem> getConnectedLoanMplChangeItem(BasicLoan loan, ModelingEntity modelingEntity) {
        // An unsaved loan cannot be referenced by any item, so the query is skipped.
        if (loan.getId() == null) {
            return new ArrayList<>();
        }
        // A MultiPurposeLine is matched on the mpl side of the link, any other loan on the
        // childLoan side.
        String attrName = loan.getBusinessEntityDescriptorId().equals(CSCollateralModuleConstant.getDescriptorId(MultiPurposeLine.class)) ? "mpl" : "childLoan";
        return runJPQLQuery("select c from LoanMplChangeItem c where c." + attrName + ".id = ? and c.model = ?", LoanMplChangeItem.class, loan.getId(), modelingEntity);
    }

    /**
     * Get connected loan to mpl change items by provided loan
     *
     * @param loan relevant loan
     * @return List<LoanMplChangeItem>
     */
    @Override
    public List<LoanMplChangeItem> getConnectedLoanMplChangeItem(BasicLoan loan) {
        if (loan.getId() == null) {
            return new ArrayList<>();
        }
        String attrName = loan.getBusinessEntityDescriptorId().equals(CSCollateralModuleConstant.getDescriptorId(MultiPurposeLine.class)) ? "mpl" : "childLoan";
        return runJPQLQuery("select c from LoanMplChangeItem c where c." + attrName + ".id = ?", LoanMplChangeItem.class, loan.getId());
    }

    /**
     * Find connected loan to mpl change item via mpl, loan, modeling, and change item type
     *
     * @param loan           relevant loan
     * @param mpl            relevant mpl entity
     * @param modelingEntity connected modeling
     * @param changeType     type of change items
     * @return LoanMplChangeItem
     */
    @Override
    public LoanMplChangeItem getConnectedLoanMplChangeItem(BasicLoan loan, MultiPurposeLine mpl, ModelingEntity modelingEntity, String changeType) {
        return runJPQLQueryWithSingleResult("select c from LoanMplChangeItem c where c.mpl.id = ? and c.childLoan.id = ? and c.model = ? and c.changeType = ?", LoanMplChangeItem.class, mpl.getId(), loan.getId(), modelingEntity, changeType);
    }

    /**
     * get parent mpl entity by provided basic loan in any model
     *
     * @param basicLoan relevant loan
     * @return MultiPurposeLine
     */
    @Override
    public MultiPurposeLine getParentLoan(BasicLoan basicLoan) {
        // Only links of change type "created" count.
        return runJPQLQueryWithSingleResult("select distinct l from MultiPurposeLine l join l.childLoans chi where chi.childLoan = ? and chi.changeType = ?", MultiPurposeLine.class, basicLoan, "created");
    }

    /**
     * get parent mpl entity by provided basic loan in provided model
     *
     * @param basicLoan      relevant loan
     * @param modelingEntity connected model
     * @return MultiPurposeLine
     */
    @Override
    public MultiPurposeLine getParentLoan(BasicLoan basicLoan, ModelingEntity modelingEntity) {
        return runJPQLQueryWithSingleResult("select distinct l from MultiPurposeLine l join l.childLoans chi where chi.childLoan = ? and chi.model = ? and chi.changeType = ?", MultiPurposeLine.class, basicLoan, modelingEntity, "created");
    }

    /**
     * check pending relation between collateral and provided modeling
     *
     * @param collateral     relevant collateral
     * @param modelingEntity connected modeling
     * @return true if any relation change item exist (in any status)
     */
    @Override
    public boolean existsPendingRelation(Collateral collateral, ModelingEntity modelingEntity) {
        TypedQuery<Long> query = getEntityManager().createQuery("select count(id) from RelationChangeItem  rel where rel.collateral = :collateral and rel.model = :model", Long.class);
        query.setParameter("collateral", collateral);
        query.setParameter("model", modelingEntity);
        // True for any relation change item of this collateral and model, whatever its change
        // type.
        return query.getSingleResult() != 0;
    }

    /**
     * create change item with status of type for provided loan and model
     *
     * @param newModel       relevant model
     * @param loan           connected loan
     * @param changeItemType status of type
     * @param ctx            context
     * @return ChangeItem, or null if such change item already exists
     */
    @Override
    public ChangeItem createLoanChangeItem(ModelingEntity newModel, BasicLoan loan, String changeItemType, MethodExecutionContext ctx) {
        return createLoanChangeItem(newModel, loan, changeItemType, ctx, FlushModeType.COMMIT);
    }

    @Override
    public ChangeItem createLoanChangeItem(ModelingEntity newModel, BasicLoan loan, String changeItemType, MethodExecutionContext ctx, FlushModeType flushModeType) {
        FlushModeType previousFlushMode = getEntityManager().getFlushMode();
        getEntityManager().setFlushMode(flushModeType);
        try {
            // An item with the same loan, model and type already exists, so nothing is created and
            // null signals the duplicate.
            if (!getChangeItemByElementAndModel(loan, newModel, changeItemType).isEmpty()) {
                return null;
            }
            LoanChangeItem selectedLoanChangeItem = new LoanChangeItem();
            selectedLoanChangeItem.setChangeType(changeItemType);
            selectedLoanChangeItem.setLoan(loan);
            selectedLoanChangeItem.setModel(newModel);
            // Called on this rather than through the container, so ChangeModelInterceptor is not
            // applied to this call and no synchChangeItem runs.
            return saveWithoutSynch(selectedLoanChangeItem, ctx);
        } finally {
            // Restores the caller's flush mode on every exit, including the early null return and
            // exceptions.
            getEntityManager().setFlushMode(previousFlushMode);
        }
    }

    @Override
    public void updateAllChangeValueToCollateralAsset(CollateralAsset collateralAsset, String fieldName, String value) {
        // Bulk JPQL update bypasses the persistence context: AssetChangeItem instances already
        // loaded keep their old fieldNewValue. Matches items in every model.
        Query updateAllChangeValueToCollateralAssetQuery = getEntityManager().createQuery("update AssetChangeItem aci set aci.fieldNewValue = :value where aci.fieldName = :fieldName and aci.collateralAsset = :collateralAsset ");
        updateAllChangeValueToCollateralAssetQuery.setParameter("value", value);
        updateAllChangeValueToCollateralAssetQuery.setParameter("fieldName", fieldName);
        updateAllChangeValueToCollateralAssetQuery.setParameter("collateralAsset", collateralAsset);
        updateAllChangeValueToCollateralAssetQuery.executeUpdate();

    }

    public BasicLoan findLoan(Long relationChangeItemId) {
        return runJPQLQueryWithSingleResult("select r.basicLoan from RelationChangeItem r where r.id = ?", BasicLoan.class, relationChangeItemId);
    }

    public List<RelationChangeItem> findAvailableChangeItemsForCollateral(Collateral collateral, List<String> loanStates) {
        // Returns an empty list without querying, so no empty IN list reaches the database.
        if (CollectionUtils.isEmpty(loanStates)) {
            return new ArrayList<>();
        }
        String jpql = "select r from RelationChangeItem r " +
                "left join fetch r.basicLoan l " +
                "left join fetch r.collateral " +
                "where r.collateral = :coll " +
                "and l.state in :loanStates " +
                "and r.changeType <> :changeItemState";

        TypedQuery<RelationChangeItem> query = getEntityManager().createQuery(jpql, RelationChangeItem.class);
        query.setParameter("coll", collateral);
        query.setParameter("loanStates", loanStates);
        query.setParameter("changeItemState", "deleted");

        return query.getResultList();
    }
}
