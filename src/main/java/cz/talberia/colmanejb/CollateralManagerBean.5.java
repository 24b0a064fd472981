package cz.talberia.colmanejb;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.CSTransitionExecutionContextImpl;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.partnerrole.PartnerRoleManager;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;
import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.CollectionUtils;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.TypedQuery;

import org.graphstream.graph.Node;
import org.hibernate.Hibernate;

/**
 * This is a stateless session bean that controls collateral related part of the application.
 * <p>
 * It has basic business functions for working with {@link Collateral collaterals} and all real estates in it. It
 * also has methods that let's you work with {@link BasicLoan Loans} assigned to collaterals.
 *
 */
@Stateless
public class CollateralManagerBean extends AbstractManager implements CollateralManager {

    @EJB
    private BusinessEntityManager businessEntityManager;
    @EJB
    private CollateralAssetManager collateralAssetManager;
    @EJB
    private ModelingManager modelingManager;
    @EJB
    private CollateralAssetBatchManager collateralAssetBatchManager;
    @EJB
    private CrudManager crudManager;
    @EJB
    private CollateralAssetItemManager collateralAssetItemManager;
    @EJB
    private CSNotificationManager notificationManager;
    @EJB
    private PartnerRoleManager partnerRoleManager;

    /**
     * {@InheritDoc}
     */
    @Override
    public List<PartnerLoanRole> getAllMainDebtors(Collateral collateral) {
        // Results of both queries are merged here, so a debtor found through both links appears
        // once. The returned order is not defined.
        Set<PartnerLoanRole> result = new HashSet<>();
        List<PartnerLoanRole> linkResults = runJPQLQuery(
                        "SELECT DISTINCT mainDebtor "
                                + "FROM BasicLoan loan "
                                + "JOIN loan.mainDebtor mainDebtor "
                                + "LEFT JOIN FETCH mainDebtor.partner "
                                + "LEFT JOIN FETCH mainDebtor.sjmPartner "
                                + "LEFT JOIN loan.loanCollateralLinks link1 "
                                + "WHERE link1.collateral=?" // extra condition
                        , PartnerLoanRole.class, new Object[] { collateral });
        if (CollectionUtils.isNotEmpty(linkResults)) {
            result.addAll(linkResults);
        }

        // Also covers loans tied to the collateral only through relation change items.
        List<PartnerLoanRole> changeItemResults = runJPQLQuery(
                        "SELECT DISTINCT mainDebtor "
                                + "FROM BasicLoan loan "
                                + "JOIN loan.mainDebtor mainDebtor "
                                + "LEFT JOIN FETCH mainDebtor.partner "
                                + "LEFT JOIN FETCH mainDebtor.sjmPartner "
                                + "LEFT JOIN loan.relationChangeItems link2 "
                                + "WHERE link2.collateral=?" // extra condition
                        , PartnerLoanRole.class, new Object[] { collateral });

        if (CollectionUtils.isNotEmpty(changeItemResults)) {
            result.addAll(changeItemResults);
        }

        return new ArrayList<>(result);
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public List<ModelingEntity> getAllModels(Collateral collateral) {
        List<ModelingEntity> models = runJPQLQuery(
                        "select rel.modelingEntity from ModelingCollateralRelation rel where rel.collateral = ?",
                        ModelingEntity.class, new Object[] { collateral });
        // Touches each model's partner before the list is returned. A model without a partner
        // makes this throw a NullPointerException.
        for (ModelingEntity model : models) {
            model.getPartner().getId();
        }
        return models;
    }

    /**
     * {@InheritDoc}
     *
     * @param collateral must be persistent
     */
    @Override
    public List<Partner> getAllPartners(Collateral collateral) {
        // An uninitialized proxy is replaced by a fresh load by id before its associations are
        // walked.
        if (!Hibernate.isInitialized(collateral)) {
            collateral = find(Collateral.class, collateral.getId());
        }
        List<Partner> partners = new ArrayList<>();
        for (BasicLoan loan : getAllLoans(collateral)) {
            if (loan.getMainDebtor() != null && loan.getMainDebtor().getPartner() != null) {
                partners.add(loan.getMainDebtor().getPartner());
            }
        }

        for (CollateralProvider provider : getCollateralProvidersByCollateral(collateral.getId())) {
            if (provider.getPartner() != null) {
                partners.add(provider.getPartner());
            }
        }

        List<CollateralAssetItem> assetItems = collateralAssetItemManager.findCollateralsAssetItemsForCollateralAsset(collateral.getCollateralAsset());

        for (CollateralAssetItem assetItem : assetItems) {
            for (RealEstatePledger pledger : collateralAssetItemManager.getPledgers(assetItem.getId())) {
                // Pledgers count only when their partner has a cluid.
                if (pledger.getPartner() != null && pledger.getPartner().getCluid() != null) {
                    partners.add(pledger.getPartner());
                }
            }
        }

        // removes duplicities
        Set<Long> partnerIds = new HashSet<>();
        // Duplicates by partner id are removed, keeping the first occurrence. The result order is
        // main debtors, then providers, then pledgers.
        for (Iterator<Partner> iterator = partners.iterator(); iterator.hasNext(); ) {
            Partner partner = iterator.next();
            if (partnerIds.contains(partner.getId())) {
                iterator.remove();
            } else {
                partnerIds.add(partner.getId());
            }
        }

        return partners;
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public List<PartnerLoanRole> getAllMainDebtorsToActiveLoan(Collateral collateral) {
        // Same as getAllMainDebtors, but only loans in state "active" are kept.
        Set<PartnerLoanRole> result = new HashSet<>();
        List<PartnerLoanRole> linkResults = runJPQLQuery(
                        "SELECT DISTINCT mainDebtor "
                                + "FROM BasicLoan loan "
                                + "JOIN loan.mainDebtor mainDebtor "
                                + "LEFT JOIN FETCH mainDebtor.partner "
                                + "LEFT JOIN FETCH mainDebtor.sjmPartner "
                                + "LEFT JOIN loan.loanCollateralLinks link1 "
                                + "WHERE loan.state = ? and link1.collateral=?" // extra condition
                        , PartnerLoanRole.class, new Object[] { "active", collateral });
        if (CollectionUtils.isNotEmpty(linkResults)) {
            result.addAll(linkResults);
        }

        List<PartnerLoanRole> changeItemResults = runJPQLQuery(
                        "SELECT DISTINCT mainDebtor "
                                + "FROM BasicLoan loan "
                                + "JOIN loan.mainDebtor mainDebtor "
                                + "LEFT JOIN FETCH mainDebtor.partner "
                                + "LEFT JOIN FETCH mainDebtor.sjmPartner "
                                + "LEFT JOIN loan.relationChangeItems link2 "
                                + "WHERE loan.state = ? and link2.collateral=?" // extra condition
                        , PartnerLoanRole.class, new Object[] { "active", collateral });

        if (CollectionUtils.isNotEmpty(changeItemResults)) {
            result.addAll(changeItemResults);
        }

        return new ArrayList<>(result);
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public List<PartnerLoanRole> getAllMainDebtorsToActiveOrVirtualLoan(Collateral collateral) {
        // Loans in state "active" or "CREATED" are kept. The literals are matched exactly as
        // written.
        Set<PartnerLoanRole> result = new HashSet<>();
        List<PartnerLoanRole> linkResults = runJPQLQuery(
                "SELECT DISTINCT mainDebtor "
                        + "FROM BasicLoan loan "
                        + "JOIN loan.mainDebtor mainDebtor "
                        + "LEFT JOIN FETCH mainDebtor.partner "
                        + "LEFT JOIN FETCH mainDebtor.sjmPartner "
                        + "LEFT JOIN loan.loanCollateralLinks link1 "
                        + "WHERE (loan.state = ? or loan.state = ?) and link1.collateral=?" // extra condition
                , PartnerLoanRole.class, new Object[] { "active", "CREATED", collateral });
        if (CollectionUtils.isNotEmpty(linkResults)) {
            result.addAll(linkResults);
        }

        List<PartnerLoanRole> changeItemResults = runJPQLQuery(
                "SELECT DISTINCT mainDebtor "
                        + "FROM BasicLoan loan "
                        + "JOIN loan.mainDebtor mainDebtor "
                        + "LEFT JOIN FETCH mainDebtor.partner "
                        + "LEFT JOIN FETCH mainDebtor.sjmPartner "
                        + "LEFT JOIN loan.relationChangeItems link2 "
                        + "WHERE (loan.state = ? or loan.state = ?) and link2.collateral=?" // extra condition
                , PartnerLoanRole.class, new Object[] { "active", "CREATED", collateral });

        if (CollectionUtils.isNotEmpty(changeItemResults)) {
            result.addAll(changeItemResults);
        }

        return new ArrayList<>(result);
    }

    /**
     * Checks the delete_enabled attribute on the node of the entity in the graph.
     * @param entity entity attachable to a model
     * @param graph AllocationGraph
     * @return true, when the node exists and its delete_enabled attribute is true
     */
    public boolean isRemoveNeededForModeling(AttachableToModel entity, AllocationGraph graph) {
        Node node = graph.getNode(entity.getId(), entity.getGraphElement());
        // The value is compared by reference to Boolean.TRUE. A missing attribute, a missing node
        // or any other value gives false.
        return (node != null) && (Boolean.TRUE == node.getAttribute("delete_enabled"));
    }

    /**
     * Returns all persistent loans connected to collateral, without the loans whose relation was deleted and with
     * the loans whose relation was created in the given modelings.
     *
     * @param collateral to be considered
     * @param modelingEntity being processed for assignment validation
     * @return List of persistent loans connected to collateral in a given modeling
     */
    public List<BasicLoan> getConnectedLoans(final Collateral collateral, ModelingEntity... modelingEntity) {
        // Copied into a new list so the removals and additions below don't touch the list returned
        // for the plain collateral.
        List<BasicLoan> connectedLoan = Lists.newArrayList(getConnectedLoans(collateral));

        final Set<Long> modelingIds = Sets.newHashSet();
        for (ModelingEntity entity : modelingEntity) {
            modelingIds.add(entity.getId());
        }
        TypedQuery<RelationChangeItem> query =
                getEntityManager().createQuery("select distinct r from RelationChangeItem r " +
                        "left join fetch r.basicLoan " +
                        "where r.model.id in :modelingIds " +
                        "and r.collateral = :collateral " +
                        "and r.changeType = :changeType", RelationChangeItem.class);
        query.setParameter("modelingIds", modelingIds);
        query.setParameter("collateral", collateral);

        // detection of removed and added to database relation
        query.setParameter("changeType", "deleted");
        for (RelationChangeItem relationChangeItem : query.getResultList()) {
            connectedLoan.remove(relationChangeItem.getBasicLoan());
        }

        // Created relations are applied after deleted ones, so a loan both deleted and re-created
        // in the given modelings ends up connected. add does not check for an existing entry, so a
        // loan already in the list can appear twice.
        query.setParameter("changeType", "created");
        for (RelationChangeItem relationChangeItem : query.getResultList()) {
            connectedLoan.add(relationChangeItem.getBasicLoan());
        }
        return connectedLoan;
    }

    /**
     * Loads the collateral and its asset through the Java classes of their business entity
     * descriptors, so both come back as their concrete subclasses. The cast is unchecked, so a
     * caller expecting a different E gets a ClassCastException at the assignment.
     */
    @SuppressWarnings("unchecked")
    public <E extends Collateral> E loadFull(Collateral collateral) {
        Class<E> collateralClass = (Class<E>) businessEntityManager.getBusinessEntityById(
                collateral.getBusinessEntityDescriptorId()).getJavaClass();
        E coll = find(collateralClass, collateral.getId());

        @SuppressWarnings("unchecked")
        Class<? extends CollateralAsset> assetClass = (Class<? extends CollateralAsset>) businessEntityManager
                .getBusinessEntityById(coll.getCollateralAsset().getBusinessEntityDescriptorId()).getJavaClass();
        CollateralAsset asset = find(assetClass, coll.getCollateralAsset().getId());
        coll.setCollateralAsset(asset);
        return coll;
    }

    @Override
    public List<Long> getConnectedLoanIds(Collateral collateral, ModelingEntity modelingEntity) {
        // Same as the varargs version with a single modeling: the persistent links adjusted by
        // that modeling's created and deleted relation changes.
        List<BasicLoan> connectedLoans = getConnectedLoans(collateral, modelingEntity);
        List<Long> ids = Lists.newArrayList();
        for (BasicLoan connectedLoan : connectedLoans) {
            ids.add(connectedLoan.getId());
        }
        return ids;
    }

    /**
     * Ids of the persistent links only, with no modeling changes applied.
     */
    public List<Long> getConnectedLoanIds(Collateral collateral) {
        List<Long> result = new ArrayList<>();
        for (BasicLoan basicLoan : getConnectedLoans(collateral)) {
            result.add(basicLoan.getId());
        }
        return result;
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public void releaseCollateralAsset(Collateral collateral, Collateral oldCollateral, MethodExecutionContext executionContext) {
        CollateralAsset collateralAsset;
        TransitionExecutionContext ctx = executionContext.getTransitionExecutionContext();
        // End-of-day mode applies only when the transition context is the CS implementation and
        // reports it; any other context takes the regular path.
        boolean eodMode = ctx instanceof CSTransitionExecutionContextImpl
                && ((CSTransitionExecutionContextImpl) ctx).isEodMode();
        if (eodMode) {
            // In end-of-day mode the asset comes from a single fetch-joined query and is used as
            // loaded. The regular path reloads the asset eagerly and passes it through the batch
            // helper to get its concrete implementation.
            collateral = findCollateralWithAssetOnly(collateral);
            collateralAsset = collateral.getCollateralAsset();
        } else {
            collateral = find(Collateral.class, collateral.getId());
            collateralAsset = CollateralAssetBatchHelper.getImplementation(
                    collateralAssetManager.findCollateralAssetEagerly(collateral.getCollateralAsset().getId()));
        }
        // Nothing is changed, saved or sent unless every other collateral on this asset is
        // terminated.
        if (assetCanBeReleased(collateral, collateralAsset)) {
            CollateralAsset oldCollateralAsset;
            try{
                // Snapshot of the asset before any change. Only the checked-exception branch saves
                // it back.
                oldCollateralAsset = (CollateralAsset) BeanUtils.cloneBean(collateralAsset);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // save old values for potential rollback
            String originalState = collateralAsset.getState();
            String originalApprovalState = collateralAsset.getApprovalState();
            String originalLastTransition = collateralAsset.getLastTransition();
            AssetAllocationResult actualResult = collateralAsset.getActualResult();
            // Only the id is kept, so the rollback can load the result again through the crud
            // manager instead of reattaching the old instance.
            Long originalActualResultId = null;
            if (actualResult != null) {
                originalActualResultId = actualResult.getId();
            }

            collateralAsset.setState("released");
            collateralAsset.setApprovalState("legalTerminated");
            collateralAsset.setLastTransition("modeled-to-released");
            collateralAsset.setActualResult(null);

            // The released asset is saved before the account restraints are deleted. Either catch
            // branch below saves the collateral passed in as oldCollateral, puts back the saved
            // state values, and rethrows.
            getCrudManager().save(collateralAsset, executionContext);
            try {
                deleteAccountRestraintsFor(collateral, executionContext);
            } catch (RuntimeException e) {
                crudManager.save(oldCollateral, executionContext);
                collateralAsset.setState(originalState);
                collateralAsset.setApprovalState(originalApprovalState);
                collateralAsset.setLastTransition(originalLastTransition);
                if (originalActualResultId != null) {
                    AssetAllocationResult originalActualResult =
                            crudManager.find(AssetAllocationResult.class, originalActualResultId);
                    collateralAsset.setActualResult(originalActualResult);
                }
                crudManager.save(collateralAsset, executionContext);
                throw e;
            } catch (Exception e) {
                crudManager.save(oldCollateral, executionContext);
                collateralAsset.setState(originalState);
                collateralAsset.setApprovalState(originalApprovalState);
                collateralAsset.setLastTransition(originalLastTransition);
                if (originalActualResultId != null) {
                    AssetAllocationResult originalActualResult =
                            crudManager.find(AssetAllocationResult.class, originalActualResultId);
                    collateralAsset.setActualResult(originalActualResult);
                }
                crudManager.save(oldCollateralAsset, executionContext);
                throw new RuntimeException(e);
            }

            // Pending changes are written before the related modelings are looked up and updated.
            getEntityManager().flush();
            modelingManager.updateConnectedModelings(
                    Sets.newHashSet(modelingManager.getRelatedModelings(collateralAsset)), executionContext);

            partnerRoleManager.terminatePartnerRoles(collateralAsset, executionContext);
            // Touching the type settings loads them while the session is still open.
            if (collateralAsset.getCollateralTypeSettings() != null) {
                // touches the collateral type settings so that they are loaded
                collateralAsset.getCollateralTypeSettings().getMaxHaircut();
            }

            // Notification 3050 is skipped when 3028 was already sent for this asset as CMT, and
            // 3051 is skipped when 3025 was.
            if (!notificationManager.wasNotificationSent(collateralAsset, "3028", TaskNotification.NotificationTypes.CMT)) {
                collateralAssetBatchManager.send3050Notification(collateralAsset, executionContext);
            }
            if (!notificationManager.wasNotificationSent(collateralAsset, "3025", TaskNotification.NotificationTypes.CMT)) {
                collateralAssetBatchManager.send3051Notification(collateralAsset, executionContext);
            }
        }
    }

    /**
     * This method tests whether asset can be released. It guarantees that only if all collaterals attached to this asset are terminated
     * (excluding current), the asset can be terminated.
     */
    private boolean assetCanBeReleased(Collateral collateral, CollateralAsset collateralAsset) {
        // The collateral being released is skipped by id. An asset with no other collaterals can
        // always be released, and any state other than "terminated" blocks the release.
        final String selectCollateralsForAsset = "select c from Collateral c where c.collateralAsset = ?";
        List<Collateral> collateralsForAsset = runJPQLQuery(selectCollateralsForAsset, Collateral.class, new Object[] { collateralAsset });
        for (Collateral connectedCollateral : collateralsForAsset) {
            if (!connectedCollateral.getId().equals(collateral.getId())
                    && !"terminated".equals(connectedCollateral.getState())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The fetch join loads the asset in the same query. The query must match exactly one
     * collateral.
     */
    private Collateral findCollateralWithAssetOnly(Collateral coll) {
        final String getCollateral =
                "select distinct c from Collateral c left join fetch c.collateralAsset asset " +
                        "where c = ?";
        return runJPQLQueryWithSingleResult(getCollateral, Collateral.class, new Object[] { coll });
    }



}
