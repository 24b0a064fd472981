package cz.talberia.colmanejb.modeling;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman.model.allocation.graph.AllocationClusteredEntity;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ChangeItem;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import cz.talberia.colman.model.modeling.LoanMplChangeItem;
import cz.talberia.colman.model.modeling.ModelingElementRelation;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingHistory;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.link.LoanCollateralLinkManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.util.ApprovalStateUtil;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.authorization.AuthorizationData;
import hu.appello.webdp.api.authorization.UserAuthorizationManager;
import hu.appello.webdp.api.authorization.exception.UnauthorizedAccessException;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.authorization.TransitionAccessAuthorizable;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.WebdpRule;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import org.graphstream.algorithm.ConnectedComponents;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Default implementation of {@link cz.talberia.colmanapi.modeling.ModelingManager}.
 */
@Stateless
public class ModelingManagerBean extends AbstractManager implements ModelingManager {

    private static final Logger logger = LoggerFactory.getLogger(ModelingManager.class);

    @EJB
    private ChangeItemManager changeItemManager;

    @EJB
    private CollateralManager collateralManager;

    @EJB
    private PartnerManager partnerManager;

    @EJB
    private UniversalLanguageManager universalLanguageManager;

    @EJB
    private UserAuthorizationManager userAuthorizationManager;


    /**
     * @param assets          assets to look up
     * @param excludedPartner partner whose models are skipped
     * @param ctx             execution context of the current user
     * @return asset id mapped to the managers of other not activated models containing the asset
     */
    public Map<String, String> getAssetManagersMap(Collection<CollateralAsset> assets, Partner excludedPartner, MethodExecutionContext ctx) {
        Map<String, String> assetManagersMap = Maps.newHashMap();

        UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
        User user = userManager.findUserById(ctx.getUserId());
        String lang = user.getLanguageCode();

        for (CollateralAsset asset : assets) {
            // The relation attribute that points at the asset depends on the asset type, so one
            // query runs per asset. Activated models and models of the excluded partner are left
            // out.
            List<ModelingEntity> models = runJPQLQuery("select distinct rel.modelingEntity from ModelingElementRelation rel where rel.modelingEntity.state != 'activated' and rel.modelingEntity.partner != ? and rel." +
                    asset.getAttrNameInChangeItem() + " = " + asset.getId(), ModelingEntity.class, excludedPartner);
            if (!models.isEmpty()) {
                // collect the creators of the other models containing the asset
                Set<User> managerSet = new HashSet<>();
                Set<String> notExistingManagers = new HashSet<>();
                for (ModelingEntity modelingEntity : models) {
                    // Managers are looked up by the login name of the model's create user. When no
                    // user is found, the model's last user name is shown through the localized
                    // "cscollateral/userNotExist" pattern, in the calling user's language.
                    User userByLoginName = userManager.findUserByLoginName(modelingEntity.getCreateUser());
                    if (userByLoginName != null) {
                        managerSet.add(userByLoginName);
                    } else {
                        notExistingManagers.add(modelingEntity.getLastUser());
                    }
                }
                StringBuilder sb = new StringBuilder();
                for (User manager : managerSet) {
                    sb.append(String.format("%s (%s), ", manager.getName(), manager.getLoginName()));
                }
                if (!notExistingManagers.isEmpty()) {
                    String univ = universalLanguageManager.getValue("cscollateral/userNotExist", lang);
                    for (String username : notExistingManagers) {
                        sb.append(String.format(univ, username)).append(", ");
                    }
                }
                // Drops the trailing separator. For example, "Jan Novak (jnovak), " becomes "Jan
                // Novak (jnovak)". An empty builder stays empty.
                String managers = sb.toString().endsWith(", ") ? sb.substring(0, sb.length() - 2) : sb.toString();
                // Keyed by the asset's business id, not its database id. Assets that appear in no
                // other model get no entry.
                assetManagersMap.put(asset.getAssetId(), managers);
            }
        }
        return assetManagersMap;
    }

    /**
     * checks whether user is authorized to access/handle input auditedEntity
     *
     * @param user     user to be checked
     * @param entity   auditedEntity to be checked
     * @param firingContext rule firing context
     * @return true if user is authorized, false otherwise
     */
    public boolean hasPrivilegesForQuickEdit(User user, AuditedEntity entity, WebdpRule.RuleFiringContext firingContext) {
        // Builds the transition id from the descriptor id. A collateral checks its
        // self-transition, e.g. state "active" gives "/active-to-active". Loans in states other
        // than CREATED or active get no suffix.
        String transitionAccessChecker = entity.getBusinessEntityDescriptorId();
        if (entity instanceof CollateralAsset) {
            transitionAccessChecker += "/modify";
        }
        if (entity instanceof Collateral) {
            transitionAccessChecker += "/" + entity.getState() + "-to-" + entity.getState();
        }
        if (entity instanceof BasicLoan) {
            if (entity.getState() != null && entity.getState().equals("CREATED")) {
                transitionAccessChecker += "/modify";
            } else if (entity.getState() != null && entity.getState().equals("active")) {
                transitionAccessChecker += "/modify_active-to-active";
            }
        }
        final AuthorizationData authorize = userAuthorizationManager.authorize(user.getId(), new TransitionAccessAuthorizable(transitionAccessChecker));
        // Transition access alone is not enough; the entity-level check must pass as well. A
        // refusal there is logged at trace level and yields false.
        if (authorize != null) {
            try {
                UserAuthorizationManager userAuthorizationManager = EJBHelper.getInstance().getEjb(UserAuthorizationManager.class);
                userAuthorizationManager.authorizeBusinessEntity(authorize, entity, firingContext);
                return true;
            } catch (UnauthorizedAccessException ex) {
                logger.trace("user does not have to check entiy :" + ex.getMessage());
            }
        }
        return false;
    }

    /**
     * Method sets precondition for marking the collateral to termination.
     * Condition is that main debtor from linked loan and new main debtor must be same
     *
     * @return true if the main debtor of a not terminated loan linked to the collateral is the modeling partner
     */
    public boolean preconditionOfMarkForTermination(Collateral collateral, ModelingEntity modelingEntity) {
        return preconditionOfMarkForTermination(collateral, modelingEntity, null);
    }

    @Override
    public boolean preconditionOfMarkForTermination(Collateral collateral, ModelingEntity modelingEntity, Partner modelingPartner) {
        boolean fulfill = false;
        // Without a partner, the model is reloaded by id, so it must have been persisted.
        if (modelingPartner == null) {
            modelingEntity = find(ModelingEntity.class, modelingEntity.getId());
            modelingPartner = modelingEntity.getPartner();
        }

        String modelingPartnerCluid = modelingPartner.getCluid();

        LoanCollateralLinkManager loanMpLinkManager = EJBHelper.getInstance().getEjb(LoanCollateralLinkManager.class);
        List<LoanCollateralLink> loanMpLinks = loanMpLinkManager.findAllLoanCollateralLinkEagerForCollateral(collateral);
        // Terminated loans are skipped. The result turns true at the first other loan whose main
        // debtor has the same cluid, and it is false when there are no links.
        for (LoanCollateralLink loanMpLink : loanMpLinks) {
            BasicLoan loan = loanMpLink.getLoan();
            if (loan.isTerminated()) {
                continue;
            }

            String mainDebtorCluid = loan.getMainDebtor().getPartner().getCluid();
            fulfill = mainDebtorCluid.equals(modelingPartnerCluid);
            if (fulfill) {
                break;
            }
        }
        return fulfill;
    }

    @Override
    public void activateModels(Collection<ModelingEntity> modelingEntities, MethodExecutionContext ctx) {
        for (ModelingEntity modelingEntity : modelingEntities) {
            activateModel(modelingEntity, ctx);
        }
    }

    /**
     * Finds other not activated models containing an asset item on the same real estate as the functional unit.
     */
    public Set<ModelingEntity> getRelatedModelingsBySharedItem(FunctionalUnit functionalUnit, ModelingEntity actualModel) {
        // The subquery finds the real estates of the functional unit's items. Relations whose
        // asset items lie on those real estates are matched, excluding activated models and the
        // given model.
        String queryString = "select cmeo.model_id from cms_modeling_element_relation  cmeo   inner join cms_modeling_entity model on cmeo.model_id = model.id    inner join cms_collateral_asset ca on cmeo.asset_id = ca.id    inner join cms_collateral_asset_item cai on cai.asset_id = ca.id    inner join cms_re_asset_item reai on reai.id = cai.id where reai.real_estate_id in (   select real_estate_id from cms_re_asset_item reai     inner join cms_collateral_asset_item item on reai.id = item.id   where item.asset_id = :fuId) and model.state <> 'activated' and model.id <> :modelId";
        Query query = getEntityManager().createNativeQuery(queryString);
        query.setParameter("fuId", functionalUnit.getId());
        query.setParameter("modelId", actualModel.getId());
        List<Object> resultList = query.getResultList();

        Set<ModelingEntity> results = Sets.newHashSet();
        for (Object objects : resultList) {
            // The cast assumes the driver returns the id column as BigDecimal. Duplicate model ids
            // collapse in the set.
            long modelId = ((BigDecimal) objects).longValue();
            results.add(find(ModelingEntity.class, modelId));
        }
        return results;
    }

    /**
     * Orders change items by change type: new, added, selectedLoan, deleted, created.
     */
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
            // Any change type outside these five, or null, throws a NullPointerException when
            // unboxed.
            return priority.get(o1.getChangeType()).compareTo(priority.get(o2.getChangeType()));
        }
    }

    /**
     * Orders by item kind in ascending order: asset, collateral, loan, relation, loan MPL. An
     * unmapped descriptor id throws a NullPointerException.
     */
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
            return priority.get(o1.getBusinessEntityDescriptorId()).compareTo(priority.get(o2.getBusinessEntityDescriptorId()));
        }
    }

    public void activatePendingRelations(Collateral collateral, ModelingEntity modelingEntity, MethodExecutionContext executionContext) {
        List<Pair<BasicLoan, Collateral>> deleted = collateralManager.replaceAndDefineClusters(collateral, executionContext);
        // Re-read after cluster replacement so the loan links reflect the new state. The grace
        // period is cleared only while some linked loan is active.
        Collateral foundCollateral = find(Collateral.class, collateral.getId());
        if (hasActiveLoans(foundCollateral)) {
            foundCollateral.setGracePeriodDate(null);
            save((AuditedEntity) foundCollateral, executionContext);
        }
        if (deleted != null) {
            // Each loan-collateral pair removed during replacement is logged as a DELETE history
            // entry. Null sides are shown as "null".
            for (Pair<BasicLoan, Collateral> pair : deleted) {
                BasicLoan loan = pair.getFirst();
                Collateral coll = pair.getSecond();
                createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.LOAN_COLLATERAL_LINK,
                        MDC.get("userName"), "Loan: " + (loan != null ? loan.getDescription() : null)
                                + "\nCollateral: " + (coll != null ? coll.getDescription() : null), modelingEntity, executionContext);
            }
        }

        // Related models are updated before the flush so their changes are part of it.
        updateConnectedModelings(Sets.newHashSet(getRelatedModelings((AttachableToModel) collateral)), executionContext);

        // Pending changes are written and the persistence context is detached, so activateModel
        // reloads current state. Entities loaded earlier in this call are detached afterwards.
        getEntityManager().flush();
        getEntityManager().clear();
        activateModel(modelingEntity, executionContext);
    }

    private boolean hasActiveLoans(Collateral collateral) {
        boolean has = false;
        // No early exit; the result is true if any linked loan is active.
        for (LoanCollateralLink loanCollateralLink : collateral.getLoanCollateralLinks()) {
            if (loanCollateralLink.getLoan().isActive()) {
                has = true;
            }
        }
        return has;
    }

    public void replaceLoanPostFunction(BasicLoan selectedLoan, Set<ModelingEntity> relatedModelings, MethodExecutionContext executionContext) {
        // Models are activated first, then their connected elements are updated, then the approval
        // state is recalculated from the selected loan. If that loan no longer exists, the graph
        // is empty.
        activateModels(relatedModelings, executionContext);

        for (ModelingEntity relatedModeling : relatedModelings) {
            updateConnectedElement(relatedModeling, executionContext);
        }

        AllocationGraph graph = new AllocationGraph("loan-child-loans");
        BasicLoan basicLoan = find(BasicLoan.class, selectedLoan.getId());
        if (basicLoan != null) {
            graph.addLoanProduct(basicLoan);
        }
        ApprovalStateUtil.calculateApprovalState(graph, executionContext);
    }

    @Override
    public Set<RelationChangeItem> findRelatedModelledConnection(Set<? extends Collateral> collaterals) {
        // the collaterals are queried in batches of MAX_ITEMS
        int MAX_ITEMS = 1000;
        Set<RelationChangeItem> result = new HashSet<>();
        while (collaterals.size() > 0) {
            Set<Collateral> partialCollaterals = new HashSet<>();
            partialCollaterals.clear();
            if (collaterals.size() <= MAX_ITEMS) {
                partialCollaterals.addAll(collaterals);
                collaterals.clear();
            } else {
                Iterator<? extends Collateral> it = collaterals.iterator();
                for (int i = 0; i < MAX_ITEMS && it.hasNext(); i++) {
                    Collateral elem = it.next();
                    partialCollaterals.add(elem);
                    it.remove();
                }
            }

            TypedQuery<RelationChangeItem> query = getEntityManager().createQuery("SELECT rchi FROM RelationChangeItem rchi " +
                    "WHERE rchi.changeType = :changeType AND rchi.basicLoan.state = :loanState AND rchi.model.state = :modelState AND rchi.collateral IN :collaterals", RelationChangeItem.class);
            query.setParameter("modelState", ModelingEntity.State.approved.name());
            query.setParameter("loanState", "active");
            query.setParameter("changeType", "created");
            query.setParameter("collaterals", partialCollaterals);
            result.addAll(query.getResultList());
        }
        return result;
    }

    public Map<String, String> addLoanToModelAndSend1331(BasicLoan selectedLoan, ModelingEntity model, MethodExecutionContext executionContext) {
        final BasicLoan loan = find(BasicLoan.class, selectedLoan.getId());

        selectedLoan = loan;

        // A loan drawn under a multi-purpose line is replaced by the line itself, so assets and
        // the change item refer to the line.
        if (!(loan instanceof MultiPurposeLine) && loan.getMpl() != null) {
            selectedLoan = loan.getMpl();
        }
        model = find(ModelingEntity.class, model.getId());

        PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        Set<CollateralAsset> assets = Sets.newHashSet(getActiveAssetsOfLoan(selectedLoan));

        Map<String, String> assetManagersMap = Maps.newHashMap();
        // Managers and notifications are computed before the loan is added to the model, using the
        // thread-local context rather than the passed one.
        if (!assets.isEmpty()) {
            Partner partner = partnerManager.getPartnerByModelingEntityId(model.getId());
            assetManagersMap = getAssetManagersMap(assets, partner, MethodExecutionContextTreadLocal.get());
            for (CollateralAsset asset : assets) {
                CSNotificationManager notificationManager = EJBHelper.getInstance().getEjb(CSNotificationManager.class);
                notificationManager.fireNotification("1331", (BusinessEntityHolder) asset, MethodExecutionContextTreadLocal.get());
            }
        }

        addLoanToModel(selectedLoan, model, executionContext);

        return assetManagersMap;
    }

    private void addLoanToModel(BasicLoan selectedLoan, ModelingEntity model, MethodExecutionContext executionContext) {
        // The main debtor's partner data is refreshed before the change item is saved.
        Partner partner = partnerManager.findByPartnerRole(selectedLoan.getMainDebtor());
        selectedLoan.getMainDebtor().setPartner(partnerManager.loadOutdatedClientData(partner, MethodExecutionContextTreadLocal.get()));

        LoanChangeItem loanChangeItem = new LoanChangeItem();
        loanChangeItem.setLoan(selectedLoan);
        loanChangeItem.setModel(model);
        loanChangeItem.setChangeType("added");
        changeItemManager.save(loanChangeItem, executionContext);
        // Runs after the change item is saved, so the saved item can be passed in, and before the
        // model is activated.
        handleCollateralsMarkedForTermination(selectedLoan, loanChangeItem, model, MethodExecutionContextTreadLocal.get());
        updateConnectedElement(model, executionContext, selectedLoan);

        activateModel(model, executionContext);
    }

    /**
     * Marks as hidden every connected component whose loans in shared clusters all belong to main debtors
     * other than the model owner (by cluid or ESSO group cluid).
     *
     * @param graph graph to be signed
     */
    private void signSharedItemNodes(Graph graph, String modelOwnerCluid, String modelOwnerEssoGroupCluid) {
        ConnectedComponents connectedComponents = new ConnectedComponents(graph);
        connectedComponents.compute();
        connectedComponents.setCountAttribute("countAttr");
        boolean existsLoanWithSamePartner;
        boolean existsLoanWithDifferentPartner;

        Map<Long, List<Integer>> componentsByCluster = countComponentsByCluster(connectedComponents);

        for (ConnectedComponents.ConnectedComponent connectedComponent : connectedComponents) {
            existsLoanWithSamePartner = false;
            existsLoanWithDifferentPartner = false;
            // Nodes without a cluster, clusters seen from only one component, and non-loan nodes
            // do not vote. A component where no loan votes stays visible.
            for (Node node : connectedComponent.getEachNode()) {
                AllocationClusteredEntity data = node.getAttribute("graphElementData");
                if (data.getAllocationCluster() == null) {
                    continue;
                }

                List<Integer> componentIds = componentsByCluster.get(data.getAllocationCluster().getId());
                if (CollectionUtils.isEmpty(componentIds) || componentIds.size() == 1) {
                    continue;
                }

                if (!(data instanceof BasicLoan)) {
                    continue;
                }

                if (modelOwnerCluid.equals(((BasicLoan) data).getMainDebtor().getPartner().getCluid()) ||
                        (modelOwnerEssoGroupCluid != null && modelOwnerEssoGroupCluid.equals(((BasicLoan) data).getMainDebtor().getPartner().getEssoGroupCluid()))) {
                    existsLoanWithSamePartner = true;
                } else {
                    existsLoanWithDifferentPartner = true;
                }
            }
            // A component is hidden only when no loan in a shared cluster belongs to the owner,
            // whether matched by cluid or ESSO group cluid, and at least one belongs to someone
            // else.
            if (!existsLoanWithSamePartner && existsLoanWithDifferentPartner) {
                //sign component as hidden
                for (Node node : connectedComponent.getEachNode()) {
                    node.addAttribute("HIDDEN_ELEMENT", Boolean.TRUE);
                }
            }
        }
    }

    /**
     * Create map: cluster id - list of connected components.
     *
     * @param connectedComponents input set of connected components
     * @return cluster id (nonnull) -> component ids
     */
    private Map<Long, List<Integer>> countComponentsByCluster(ConnectedComponents connectedComponents) {
        Map<Long, List<Integer>> result = new HashMap<Long, List<Integer>>();
        for (ConnectedComponents.ConnectedComponent connectedComponent : connectedComponents) {
            for (Node node : connectedComponent.getEachNode()) {
                AllocationClusteredEntity data = node.getAttribute("graphElementData");
                if (data.getAllocationCluster() != null) {
                    List<Integer> componentIds = result.get(data.getAllocationCluster().getId());
                    if (componentIds == null) {
                        componentIds = new ArrayList<Integer>();
                        result.put(data.getAllocationCluster().getId(), componentIds);
                    }
                    // Each component is recorded only under the cluster of its first node that has
                    // one. So a list holds one id per component reaching that cluster first, and a
                    // component with no clustered node is in no list.
                    componentIds.add(connectedComponent.id);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void createModelingHistory(ModelingHistory.ActionTypes action, ModelingHistory.EntityTypes entityType, String user,
                                      String description, ModelingEntity model, MethodExecutionContext methodExecutionContext) {
        ModelingHistory modelingHistory = new ModelingHistory();
        // Null action or entity type leaves that field unset. The model state is captured as of
        // logging time.
        EntityUtil.setBaseFields(modelingHistory);
        if (action != null) {
            modelingHistory.setAction(action.getText());
        }
        if (entityType != null) {
            modelingHistory.setEntity(entityType.getText());
        }
        modelingHistory.setActionUser(user);
        modelingHistory.setDescription(description);
        modelingHistory.setActionDate(new Date());
        modelingHistory.setModelingEntity(model);
        if (model != null) {
            modelingHistory.setModelingEntityState(model.getState());
        }
        save((AuditedEntity) modelingHistory, methodExecutionContext);
    }

    public Set<ModelingHistory> fetchModelingHistory(Long modelId) {
        // A null id yields null, not an empty set. The fetch join loads the history together with
        // the model.
        if (modelId == null) {
            return null;
        }
        ModelingEntity model = (ModelingEntity) runJPQLQueryWithSingleResult("select model from " + ModelingEntity.class.getSimpleName() +
                " model left join fetch model.modelingHistory where model.id = ? ", modelId);
        return model.getModelingHistory();
    }

    public List<ModelingHistory> fetchModelingHistoryOrderedByDate(ModelingEntity modelingEntity) {
        if (modelingEntity == null) {
            return null;
        }
        // Newest entries first.
        List<ModelingHistory> result = runJPQLQuery("select history from " + ModelingHistory.class.getSimpleName() +
                " history where history.modelingEntity = ? order by history.actionDate desc", ModelingHistory.class, modelingEntity);
        return result;
    }

    @Override
    public Set<ModelingElementRelation> fetchModelingElementRelations(ModelingEntity modelingEntity) {
        // An unsaved or null model yields an empty modifiable set.
        if (modelingEntity == null || modelingEntity.getId() == null) {
            return new HashSet<ModelingElementRelation>();
        }
        ModelingEntity modeling = (ModelingEntity) runJPQLQueryWithSingleResult("select modeling from " + ModelingEntity.class.getSimpleName() +
                " modeling left join fetch modeling.modelingElementRelations where modeling.id = ? ", modelingEntity.getId());
        return modeling.getModelingElementRelations();
    }

}
