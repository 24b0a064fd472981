package cz.talberia.colmanejb.modeling;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ChangeItem;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphConverter;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.delete.AssetDeleteElementHandler;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.modeling.delete.AbstractDeleteElementHandlerBean;
import cz.talberia.colmanejb.modeling.modify.ModelingRuleFunctions;
import cz.talberia.colmanejb.util.ApprovalStateUtil;
import cz.talberia.colmanejb.util.EntityUtil;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AbstractBaseEntity;
import hu.appello.webdp.util.EJBHelper;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class ModelingManagerBean extends AbstractManager implements ModelingManager {

    private static final Logger logger = LoggerFactory.getLogger(ModelingManager.class);

    @EJB
    private AllocationGraphConverter graphConverter;
    @EJB
    private ChangeItemManager changeItemManager;
    @EJB
    private CollateralManager collateralManager;
    @EJB
    private CollateralAssetManager collateralAssetManager;
    @EJB
    private PartnerManager partnerManager;

    /**
     * (EN) Adds the selected asset to the model and connects it to the selected loan.
     *
     * @param selectedLoan   (EN) Loan selected in the data rotation to which the asset will be added. (CZ) Úvěr vybraný v rotaci dat, ke kterému bude asset přiřazen.
     * @param selectedAsset  (EN) Asset selected in the data turn, which will be added to the loan. (CZ) Asset vybraný v rotaci dat, který bude přidán k úvěru.
     */
    public void addAssetToModel(BasicLoan selectedLoan, CollateralAsset selectedAsset,
                                ModelingEntity modelingEntity,
                                MethodExecutionContext executionContext) {

        //AssetChangeItem
        AssetChangeItem assetChangeItem = new AssetChangeItem();
        // The asset is marked "modeled" and saved before the change item that refers to it.
        assetChangeItem.setCollateralAsset(selectedAsset);
        // state of asset is changed to modeled
        selectedAsset.setState("modeled");
        // asset is saved to DB
        save(selectedAsset, executionContext);
        // set AssetChangeItem properties
        // set model
        assetChangeItem.setModel(modelingEntity);
        // set changeType
        assetChangeItem.setChangeType("added");
        // Save created changeItem
        changeItemManager.save(assetChangeItem, executionContext);

        // set newly created ChangeItem
        selectedAsset.setNewlyCreatedAssetChangeItem(assetChangeItem);
        // CreateConnection creates relation loan to asset
        getEntityManager().flush();
        // The asset and its change item are flushed just above, so the connection is created
        // against stored rows.
        createConnection(selectedLoan, selectedAsset, modelingEntity, executionContext);

        // Data are flushed
        getEntityManager().flush();

        // Mark collaterals as terminated (if needed).
        handleCollateralsMarkedForTermination(selectedAsset, assetChangeItem, modelingEntity, executionContext);

        // recalculation of the connected elements
        getEntityManager().flush();
        // Recalculation comes after the connection and the termination items are flushed, so it
        // sees both.
        updateConnectedElement(modelingEntity, executionContext, selectedAsset);

        //update asset approval state
        getEntityManager().flush();
        // The approval state is computed last, after the flush, so it reflects the new connection
        // and recalculated values.
        selectedAsset.setApprovalState(collateralAssetManager.calculateApprovalState(selectedAsset));
    }

    /**
     * (EN) Adds the selected collateral to the model and connects it to the selected loan.
     *
     * @param selectedLoan      (EN) Loan selected in the rotation to which the collateral will be added.
     *                          (CZ) Úvěr vybraný v rotaci dat, ke kterému bude kollateral přiřazen.
     */
    public void addCollateralToModel(BasicLoan selectedLoan, Collateral selectedCollateral,
                                     ModelingEntity modelingEntity,
                                     MethodExecutionContext executionContext) {

        // Creation collateralChangeItem
        CollateralChangeItem collateralChangeItem = new CollateralChangeItem();
        //set colateral properties
        collateralChangeItem.setCollateral(selectedCollateral);
        collateralChangeItem.setModel(modelingEntity);
        // The collateral itself is not changed here. Only the change item and the loan connection
        // record the addition.
        collateralChangeItem.setChangeType("added");
        // save ChangeItem
        changeItemManager.save(collateralChangeItem, executionContext);
        // CreateConnection creates relation loan to Collateral
        createConnection(selectedLoan, selectedCollateral, modelingEntity, executionContext);

        // Data are flushed.
        getEntityManager().flush();

        // Mark collaterals as terminated (if needed).
        handleCollateralsMarkedForTermination(selectedCollateral, collateralChangeItem, modelingEntity,
                executionContext);

        // recalculation of the connected elements
        getEntityManager().flush();
        updateConnectedElement(modelingEntity, executionContext, selectedCollateral);
    }

    @Override
    public Map<Class<?>, Set<Long>> getAllElements(ModelingEntity startedFrom) {
        // The public variant returns elements from all relations, hidden or not.
        return getAllElements(startedFrom, false);

    }

    private Map<Class<?>, Set<Long>> getAllElements(ModelingEntity startedFrom, boolean hidden) {
        Map<Class<?>, Set<Long>> allElements = Maps.newHashMap();
        Set<Long> loanIds = Sets.newHashSet();
        Set<Long> collateralIds = Sets.newHashSet();
        Set<Long> assetIds = Sets.newHashSet();
        // With hidden set, only hidden relations are read. Without it, no filter applies, so
        // hidden and visible relations are both returned.
        Query query = getEntityManager().createNativeQuery("select r.loan_id, r.collateral_id, r.asset_id from cms_modeling_element_relation r where r.model_id = :modelId" + (hidden ? " and r.hidden = 1" : ""));
        query.setParameter("modelId", startedFrom.getId());
        List<Object[]> resultList = query.getResultList();
        for (Object[] o : resultList) {
            // Numeric columns are read as BigDecimal. A row fills only some of the three id
            // columns, so the rest are null.
            Long loanId = o[0] == null ? null : ((BigDecimal) o[0]).longValue();
            Long collateralId = o[1] == null ? null : ((BigDecimal) o[1]).longValue();
            Long assetId = o[2] == null ? null : ((BigDecimal) o[2]).longValue();

            loanIds.add(loanId);
            collateralIds.add(collateralId);
            assetIds.add(assetId);
        }
        // Drop the nulls that rows without a loan, collateral or asset added to the sets.
        loanIds.remove(null);
        collateralIds.remove(null);
        assetIds.remove(null);
        allElements.put(BasicLoan.class, loanIds);
        allElements.put(Collateral.class, collateralIds);
        allElements.put(CollateralAsset.class, assetIds);
        return allElements;
    }

    /**
     * Looks for collaterals connected to the given loan or asset (in another words into given node in the graph) that are marked for termination ({@link Collateral#isMarkedForTermination()}).
     * For each such a connected collateral is added a relation change item for the given loan or asset. This means that the relation loan-collateral is planned to be destroyed.
     *
     * @param selectedEntity  the loan or collateral asset for which the corresponding collaterals are looked up
     * @param parentChangeItem the parent change item (probably the one that was created just before this method has been called)
     */
    public void handleCollateralsMarkedForTermination(AttachableToModel selectedEntity, ChangeItem parentChangeItem,
                                                      ModelingEntity modelingEntity, MethodExecutionContext executionContext) {

        // get graph conected with loan or assets
        AllocationGraph connectedGraph = graphConverter.getConnectedGraph(selectedEntity, modelingEntity);
        // Only collaterals in the graph connected to the selected loan or asset are checked.
        for (Collateral collateral : connectedGraph.getCollaterals()) {
            if (collateral.isMarkedForTermination()) {
                // Mark loan-collateral link for termination.
                Node collNode = connectedGraph.getNode(collateral.getId(), collateral.getGraphElement());
                Iterable<Edge> each = connectedGraph.getEachLoanCollateralLink(collNode);
                for (Edge linkEdge : each) {
                    Node loanNode = linkEdge.getOpposite(collNode);
                    // The far end of a loan-collateral link is a loan node, so its data is cast to
                    // BasicLoan.
                    BasicLoan loan = (BasicLoan) loanNode.getAttribute("graphElementData");

                    // Check existence of the relation between loan and collateral.
                    List<RelationChangeItem> items = changeItemManager.getRelationChangeItemsByLoanAndCollateral(loan, collateral, modelingEntity, "deleted");
                    // Relation change item was not found (so we create it).
                    if (items == null || items.size() == 0) {
                        RelationChangeItem relationChangeItem = new RelationChangeItem();
                        // Base fields are set explicitly before saving the new relation item.
                        EntityUtil.setBaseFields(relationChangeItem);
                        relationChangeItem.setChangeType("deleted");
                        relationChangeItem.setModel(modelingEntity);
                        relationChangeItem.setBasicLoan(loan);
                        relationChangeItem.setCollateral(collateral);
                        // Linking to the parent change item ties the planned link removal to the
                        // addition that caused it.
                        relationChangeItem.setParentChangeItem(parentChangeItem);
                        changeItemManager.save(relationChangeItem, executionContext);
                    }
                }
            }
        }
    }

    @Override
    public BigDecimal calculateClientCoverage(
            Collection<BasicLoan> loans,
            String cluId,
            Collection<ModelingEntity> modelingEntities,
            boolean fromCos
    ) {
        logger.debug("Calculate client coverage cluid: [ {} ] fromCos: [ {} ] modeling ids [ {} ]", cluId, fromCos, modelingEntities == null ? "null" : StringUtils.join(modelingEntities.stream().map(AbstractBaseEntity::getId).collect(Collectors.toList()), ", "));

        Partner partner = partnerManager.getPartner(cluId);

        BigDecimal sumCoveredValueBccy = BigDecimal.ZERO;
        BigDecimal sumCoveredAndUncoveredValueBccy = BigDecimal.ZERO;

        // Flush pending changes once, then switch to COMMIT mode so the allocation lookups in the
        // loop do not trigger auto-flushes. The original mode is restored in finally, even on
        // failure.
        FlushModeType flushMode = getCrudManager().getEntityManager().getFlushMode();
        try {
            getCrudManager().getEntityManager().flush();
            getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);

            for (BasicLoan basicLoan : loans) {
                logger.debug("Processed loan [ {} ]", basicLoan.getLoanNumber());
                // Only loans whose main debtor is the partner for cluId and that are not
                // "Terminated" count. If no partner is found, equals(null) is false for every loan
                // and the result is zero.
                if (basicLoan.getMainDebtor().getPartner().equals(partner) && !basicLoan.getState().equals("Terminated")) {
                    LoanAllocationResult loanAllocationResult = fromCos ? getLatestAllocationResultFromCos(basicLoan, modelingEntities, LoanAllocationResult.class) :
                            getLatestAllocationResult(basicLoan, modelingEntities, LoanAllocationResult.class);

                    // Loans without an allocation result, or secured from an MPL, add to neither
                    // sum.
                    if (loanAllocationResult == null || loanAllocationResult.getIsSecuredFromMPL()) {
                        if (loanAllocationResult != null) {
                            logger.debug("Loan skipped lar [ {} ], lar.isSecured [ {} ]", loanAllocationResult.getId(), loanAllocationResult.getIsSecuredFromMPL());
                        }
                        continue;
                    }
                    logger.debug("Lar id [ {} ]", loanAllocationResult.getId());

                    sumCoveredValueBccy = NullSafeBigDecimalMethod.add(sumCoveredValueBccy, loanAllocationResult.getCoveredRiskValueBCCY());

                    sumCoveredAndUncoveredValueBccy = NullSafeBigDecimalMethod.add(sumCoveredAndUncoveredValueBccy, NullSafeBigDecimalMethod.add(loanAllocationResult.getCoveredRiskValueBCCY(), loanAllocationResult.getUncoveredRiskValueBCCY()));
                    logger.debug("sumCoveredValueBccy [ {} ]", sumCoveredValueBccy);
                    logger.debug("sumCoveredAndUncoveredValueBccy [ {} ]", sumCoveredAndUncoveredValueBccy);
                } else {
                    logger.debug("Loan skipped loan.state [ {} ] loan.cluid [ {} ]", basicLoan.getState(), basicLoan.getMainDebtor().getPartner().getCluid());
                }
            }
        } finally {
            getCrudManager().getEntityManager().setFlushMode(flushMode);
        }

        // With no risk value at all, return zero instead of dividing by zero.
        if (sumCoveredAndUncoveredValueBccy.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        // Coverage is covered / (covered + uncovered). For example 300 covered and 100 uncovered
        // give 300 / 400 = 0.75.
        BigDecimal coverage = NullSafeBigDecimalMethod.divideWithNullHandling(sumCoveredValueBccy, sumCoveredAndUncoveredValueBccy, BigDecimal.ZERO);
        return coverage;
    }


    /**
     * (EN) Runs the view decision rule of the modeling.
     *
     *
     * @param assetCount      Number of Assets
     * @param loanCount       Number of Loans
     * @param collateralCount Number of Collaterals
     * @return - Decision
     */
    public String runViewDecisionRule(int assetCount, int loanCount, int collateralCount) {
        return ModelingRuleFunctions.viewDecision(assetCount, loanCount, collateralCount);
    }

    @Override
    public Map<Long, CollateralAsset.AssetStateInModelingsEnum> getAssetsStatusInModelings(List<CollateralAsset> assetList) {

        Map<Long, CollateralAsset.AssetStateInModelingsEnum> result = new HashMap<>();
        FlushModeType flushMode = getCrudManager().getEntityManager().getFlushMode();
        try {
            // Flush once and use COMMIT mode so the per-asset state queries do not auto-flush. The
            // original mode is restored in finally.
            getCrudManager().getEntityManager().flush();
            getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);

            for (CollateralAsset asset : assetList) {
                // An asset that appears more than once is evaluated only once, keyed by its id.
                if (!result.containsKey(asset.getId())) {
                    result.put(asset.getId(), getAssetStateInModelings(asset));
                }
            }
        } finally {
            getCrudManager().getEntityManager().setFlushMode(flushMode);
        }

        return result;
    }

    @Override
    public BasicLoan applyModelledChanges(BasicLoan basicLoan) {
        // Loans not modified in modeling come back as the same instance, still managed and
        // unchanged.
        if (!basicLoan.isModifiedInModeling()) {
            return basicLoan;
        }
        // Detach before overwriting the amounts, so the modelled values are applied only to this
        // in-memory copy and are never flushed back to the stored loan.
        if (getEntityManager().contains(basicLoan)) {
            getEntityManager().detach(basicLoan);
        }
        basicLoan.setCurrentLimit(basicLoan.getModelledLimit());
        basicLoan.setBsOutstanding(basicLoan.getModelledLimit());
        basicLoan.setBsOutstandingPlusOffBall(basicLoan.getModelledLimit());
        basicLoan.setPrinciple(basicLoan.getModelledLimit());
        basicLoan.setPrincipleAndInterest(basicLoan.getModelledLimit());
        basicLoan.setPrincipleAndInterest(basicLoan.getModelledLimit());
        basicLoan.setRiskValue(basicLoan.getModelledLimit());

        basicLoan.setBsOutstandingBCCY(basicLoan.getModelledLimitBccy());
        basicLoan.setBsOutstandingPlusOffBallBCCY(basicLoan.getModelledLimitBccy());
        basicLoan.setPrincipleBCCY(basicLoan.getModelledLimitBccy());
        basicLoan.setPrincipleAndInterestBCCY(basicLoan.getModelledLimitBccy());
        basicLoan.setPrincipleAndInterestBCCY(basicLoan.getModelledLimitBccy());
        basicLoan.setRiskValueBCCY(basicLoan.getModelledLimitBccy());

        if (basicLoan instanceof MultiPurposeLine) {
            ((MultiPurposeLine) basicLoan).setFlexiLimit(((MultiPurposeLine) basicLoan).getModelledFlexiLimit());
        }

        return basicLoan;
    }

    public List<Collateral> getModelingCollateralListDataSource(AllocationGraph graph, ModelingEntity modelingEntity, BasicLoan loan) {
        // With a loan, only that loan's collaterals are listed. Without one, all collaterals in
        // the graph are listed.
        List<Collateral> collaterals = loan != null ? graph.getEachCollaterals(loan) : graph.getCollaterals();
        FlushModeType flushModeType = getEntityManager().getFlushMode();
        try {
            // COMMIT mode keeps the lookups and calculations in the loop from auto-flushing. The
            // original mode is restored in finally.
            getEntityManager().setFlushMode(FlushModeType.COMMIT);
            // An index loop is used because proxy elements are replaced in place with list.set.
            for (int i = 0; i < collaterals.size(); i++) {
                Collateral collateral = collaterals.get(i);
                CollateralAsset asset = find(CollateralAsset.class, collateral.getCollateralAsset().getId());
                // A proxy is replaced in the list by its real implementation, then detached, so
                // the free value and swapped asset set below change only this copy and are not
                // flushed.
                if (collateral instanceof HibernateProxy) {
                    collateral = (Collateral) ((HibernateProxy) collateral).getHibernateLazyInitializer().getImplementation();
                    getEntityManager().detach(collateral);
                    collaterals.set(i, collateral);
                }
                BigDecimal freeCollateralBaseValue = collateralManager.calculateFreeCollateralBaseValue(Lists.newArrayList(modelingEntity), asset, false);
                collateral.setFreeCollateralBaseValue(freeCollateralBaseValue);
                // Detach the asset before scaling its haircut and limit percentage by 100 (for
                // example 0.25 becomes 25), so the scaled values stay out of the database. The
                // free value is computed just above from the unscaled fractions, so that call must
                // stay before the scaling.
                getEntityManager().detach(asset);
                collateral.setCollateralAsset(asset);
                asset.setActualHaircut(NullSafeBigDecimalMethod.multiple(asset.getActualHaircut(), BigDecimal.valueOf(100)));
                asset.setLimitPercentage(NullSafeBigDecimalMethod.multiple(asset.getLimitPercentage(), BigDecimal.valueOf(100)));
            }
        } finally {
            getEntityManager().setFlushMode(flushModeType);
        }
        return collaterals;
    }

    public List<CollateralAsset> getModelingNonLinkedAssetListDataSource(AllocationGraph graph, ModelingEntity modelingEntity) {
        List<CollateralAsset> assets = Lists.newArrayList();
        for (CollateralAsset asset : graph.getAssetsWithoutLink()) {
            // Each asset is reloaded by its asset id, and a returned proxy is unwrapped to its
            // implementation.
            asset = collateralAssetManager.findByAssetId(asset.getAssetId());
            if (asset instanceof HibernateProxy) {
                asset = (CollateralAsset) ((HibernateProxy) asset).getHibernateLazyInitializer().getImplementation();
            }
            assets.add(asset);
        }
        return assets;
    }

    @Override
    public List<Collateral> getConnectedCollaterals(CollateralAsset asset, ModelingEntity modelingEntity) {
        AllocationGraph graph = modelingEntityToGraph(modelingEntity);
        Node assetNode = graph.getNode(asset.getId(), GraphElement.ASSET);
        // Every edge of the asset node is taken to lead to a collateral, whose graph data is cast
        // to Collateral.
        return StreamSupport.stream(assetNode.getEachEdge().spliterator(), false)
                .map(edge -> (Collateral) edge.getOpposite(assetNode).getAttribute("graphElementData"))
                .collect(Collectors.toList());
    }

    @Override
    public List<ModelingEntity> findByStateAndPartners(String state, Set<Partner> partners) {
        // An empty partner set returns a new empty list without running the query, whose IN clause
        // would have no values.
        if (partners.isEmpty()) {
            return Lists.newArrayList();
        }
        TypedQuery<ModelingEntity> query = getEntityManager().createQuery("select m from ModelingEntity m where m.state = :state and m.partner in :partners", ModelingEntity.class);
        query.setParameter("state", state);
        query.setParameter("partners", partners);
        return query.getResultList();
    }

    @Override
    public List<ModelingEntity> findByPartnerAndStates(Partner partner, Set<String> states) {
        // An empty state set returns a new empty list without running the query, whose IN clause
        // would have no values.
        if (states.isEmpty()) {
            return Lists.newArrayList();
        }
        TypedQuery<ModelingEntity> query = getEntityManager().createQuery("select m from ModelingEntity m where m.partner = :partner and m.state in (:states)", ModelingEntity.class);
        query.setParameter("partner", partner);
        query.setParameter("states", states);
        return query.getResultList();
    }

    @Override
    public boolean isValidCollateralInGraph(Collateral collateral, ModelingEntity modelingEntity) {
        // If the links collection is already loaded, it is used directly. Otherwise a count query
        // answers without initializing the lazy collection.
        if (Hibernate.isInitialized(collateral.getLoanCollateralLinks())) {
            return collateral.getLoanCollateralLinks().size() > 0;
        }
        Query query = getEntityManager().createNativeQuery("select count(c.id) from cms_loan_collateral_link c where c.collateral_id = :collateral");
        query.setParameter("collateral", collateral.getId());
        // The count is read as BigDecimal. Any non-zero count means the collateral has at least
        // one loan link.
        return ((BigDecimal) query.getSingleResult()).longValue() != 0;
    }

    @Override
    public void onDeleteAssetNodeForOrphanCollateral(CollateralAsset collateralAsset, ModelingEntity modelingEntity, MethodExecutionContext executionContext) {
        // First delete asset in the change model item.
        AssetDeleteElementHandler deleteAssetHandler = (AssetDeleteElementHandler) EJBHelper.getInstance().getEjb(AssetDeleteElementHandler.class);
        deleteAssetHandler.deleteAssetForOrphanCollateral(collateralAsset, modelingEntity, executionContext);

        // To  prevent error of duplicated entity in current session
        getEntityManager().flush();
        // After this clear, entities loaded earlier are detached, and the graph below is read
        // fresh.
        getEntityManager().clear();

        // Then update the connected elements.
        AllocationGraph graph = modelingEntityToGraph(modelingEntity, false);
        updateConnectedElement(graph, modelingEntity, executionContext);

        applyHiding(graph, modelingEntity);
        // The model is reactivated after recalculation and hiding, then flushed before the
        // approval states are recomputed from a fresh graph.
        activateModel(modelingEntity, executionContext);
        getEntityManager().flush();

        // Finally, approval state for assets needs to be refreshed.
        ApprovalStateUtil.calculateApprovalState(modelingEntityToGraph(modelingEntity), executionContext);
    }

    @Override
    public void onDeleteNode(AttachableToModel attachableToModel, ModelingEntity modelingEntity, MethodExecutionContext executionContext) {
        // Reload the element so the rest of the method works on a managed instance, not the
        // argument passed in.
        attachableToModel = (AttachableToModel) getEntityManager().find(attachableToModel.getJpaClass(), attachableToModel.getId());
        Set<ModelingEntity> affectedModelings = Sets.newHashSet();
        Set<BasicLoan> loansOfCluster = Sets.newHashSet();
        // Affected modelings are collected before the deletion, while the cluster still lists the
        // deleted element's loans, collaterals and assets. The set keeps each modeling once.
        if (attachableToModel.getAllocationCluster() != null) {
            loansOfCluster = attachableToModel.getAllocationCluster().getLoans();
            // Get all not activated modelings which share the cluster of the deleted element, to recalculate them as well.
            for (BasicLoan loan : loansOfCluster) {
                // Only modelings not yet in state 'activated' are recalculated.
                List<ModelingEntity> list = getCrudManager().runJPQLQuery("select rel.modelingEntity from ModelingLoanRelation rel where rel.modelingEntity.state != 'activated' and rel.loan = ?", ModelingEntity.class, loan);
                affectedModelings.addAll(list);
            }
            for (Collateral collateral : attachableToModel.getAllocationCluster().getCollaterals()) {
                List<ModelingEntity> list = getCrudManager().runJPQLQuery("select rel.modelingEntity from ModelingCollateralRelation rel where rel.modelingEntity.state != 'activated' and rel.collateral = ?", ModelingEntity.class, collateral);
                affectedModelings.addAll(list);
            }
            for (CollateralAsset asset : attachableToModel.getAllocationCluster().getCollateralAssets()) {
                List<ModelingEntity> list = getCrudManager().runJPQLQuery("select rel.modelingEntity from ModelingAssetRelation rel where rel.modelingEntity.state != 'activated' and rel.collateralAsset = ?", ModelingEntity.class, asset);
                affectedModelings.addAll(list);
            }
        }
        // Then delete deleted nodes from session of current modeling.
        AllocationGraph removedGraph = deleteModelingElement(attachableToModel, modelingEntity, executionContext);
        // To  prevent error of duplicated entity in current session
        getEntityManager().flush();
        // Clear after the flush so the graph below is rebuilt from the database, not from stale
        // session entities. Every entity loaded before this point is detached from here on.
        getEntityManager().clear();
        //clean up change items related to the deleted nodes
        if (removedGraph != null && removedGraph.getNodeCount() > 0) {
            AbstractDeleteElementHandlerBean.removeRelationChangeItems(removedGraph, modelingEntity, executionContext);
            getEntityManager().flush();
            getEntityManager().clear();
        }
        AllocationGraph graph = modelingEntityToGraph(modelingEntity, false);
        updateConnectedElement(graph, modelingEntity, executionContext);
        applyHiding(graph, modelingEntity);
        activateModel(modelingEntity, executionContext);

        // Other modelings sharing the cluster are recalculated and reactivated after the current
        // one.
        for (ModelingEntity model : affectedModelings) {
            updateConnectedElement(model, executionContext);
            activateModel(model, executionContext);
        }
        getEntityManager().flush();
        // Finally, approval state for assets needs to be refreshed.
        ApprovalStateUtil.calculateApprovalState(modelingEntityToGraph(modelingEntity), executionContext);
        // loansOfCluster is an empty set when the element has no allocation cluster.
        resetModelledValuesIfNeeded(loansOfCluster);
    }
}
