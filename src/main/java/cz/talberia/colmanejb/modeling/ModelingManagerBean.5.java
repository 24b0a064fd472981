package cz.talberia.colmanejb.modeling;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import cz.talberia.colman.model.allocation.AllocationCluster;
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
import cz.talberia.colman.model.modeling.ModelingCollateralRelation;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphConverter;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ChangeItemUtil;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.delete.DeleteElementHandlerFactory;
import cz.talberia.colmanapi.partnerrole.PartnerRoleManager;
import cz.talberia.colmanejb.allocation.algorithm.HeuristicAlgorithmGraph;
import cz.talberia.colmanejb.util.ModelingByStateAndStateChangedDateComparator;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AbstractBaseEntity;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.CollectionUtils;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.TypedQuery;
import org.graphstream.graph.Edge;
import org.graphstream.graph.implementations.Graphs;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class ModelingManagerBean extends AbstractManager implements ModelingManager {

	private static final Logger logger = LoggerFactory.getLogger(ModelingManager.class);
	@EJB
	private FunctionalUnitManager functionalUnitManager;
	@EJB
	private AllocationGraphConverter graphConverter;
	@EJB
	private ChangeItemManager changeItemManager;
	@EJB
	private DeleteElementHandlerFactory deleteElementHandlerFactory;
    @EJB
    private PartnerRoleManager partnerRoleManager;

	private void clearSyncChildParents(ChangeItem item) {
		for (ChangeItem child : item.getSynchChildChangeItems()) {
			child.setSynchParentChangeItem(null);
		}
	}

	private Object getEntityOfChangeItem(ChangeItem changeItem) {
		// Unwraps a Hibernate proxy first, because a proxy is typed as the base ChangeItem and
		// would match none of the subclass checks below, giving null.
		if (changeItem instanceof HibernateProxy) {
			changeItem = (ChangeItem) ((HibernateProxy) changeItem).getHibernateLazyInitializer().getImplementation();
		}

		if (changeItem instanceof AssetChangeItem) {
			return ((AssetChangeItem) changeItem).getCollateralAsset();
		}

		if (changeItem instanceof CollateralChangeItem) {
			return ((CollateralChangeItem) changeItem).getCollateral();
		}

		if (changeItem instanceof LoanChangeItem) {
			return ((LoanChangeItem) changeItem).getLoan();
		}

		if (changeItem instanceof LoanMplChangeItem) {
			BasicLoan loan = ((LoanMplChangeItem) changeItem).getChildLoan();
			MultiPurposeLine mpl = ((LoanMplChangeItem) changeItem).getMpl();
			return new AttachableToModel[]{loan, mpl};
		}

		if (changeItem instanceof RelationChangeItem) {
			BasicLoan loan = ((RelationChangeItem) changeItem).getBasicLoan();
			Collateral collateral = ((RelationChangeItem) changeItem).getCollateral();
			return new AttachableToModel[]{loan, collateral};
		}

		return null;
	}

	/**
	 * Deletes the element behind the change item (or the change item itself for loans
	 * and multi-element items) and updates the connected elements of its model.
	 *
	 * @param changeItem change item to remove
	 */
	private void deleteRelatedItemsFromModel(ChangeItem changeItem, MethodExecutionContext ctx) {
		if (changeItem instanceof HibernateProxy) {
			changeItem = (ChangeItem) ((HibernateProxy) changeItem).getHibernateLazyInitializer().getImplementation();
		}
		Object entityFromChangeItem = getEntityOfChangeItem(changeItem);

		// Item types that yield two entities return an array, which is not AttachableToModel, so
		// relation and loan-MPL items fall through to deleting the change item itself, as do loan
		// items and items with no entity.
		AttachableToModel entity = (entityFromChangeItem != null && entityFromChangeItem instanceof AttachableToModel) ? (AttachableToModel) entityFromChangeItem : null;

		if (entity != null && !(entity instanceof BasicLoan)) {
			deleteElementHandlerFactory.getDeleteElementHandler(entity).deleteElement(entity, changeItem.getModel(), ctx);
		} else {
			getCrudManager().delete((AuditedEntity<?>) changeItem, ctx);
		}
		// Flushed so that the eager reload of the model below sees the deletion.
		getEntityManager().flush();

		ModelingEntity model = findEagerlyModelingEntity(changeItem.getModel());
		updateConnectedElement(model, ctx);
	}

	/**
	 * Return true if the provided BasicLoan is referred to by a LoanChangeItem of some
	 * proposed/approved model other than the newModel.
	 *
	 * @param basicLoan  loan to check
	 * @param newModel model we are removing loan from
	 * @return true if another proposed/approved model refers to the loan
	 */
	@Override
	public boolean referredByAnotherModel(BasicLoan basicLoan, ModelingEntity newModel) {
		// Only proposed or approved models count. A match in the given model itself is excluded.
		String queryString = "select count(ch.id) from LoanChangeItem ch where "
				+ "ch.model != :model and ch.model.state in ('proposed', 'approved') and ch.loan = :loan";
		TypedQuery<Long> query = getEntityManager().createQuery(queryString, Long.class);
		query.setParameter("model", newModel);
		query.setParameter("loan", basicLoan);
		return query.getSingleResult() > 0;
	}

	@Override
	public void activateTermination(Collateral collateral, MethodExecutionContext executionContext) {
		collateral.setMarkedForTermination(false);
		collateral.setApprovalState("legalTerminated");
		// Clearing the cluster and the actual result takes the collateral out of the legal
		// allocation graph.
		collateral.setAllocationCluster(null); // this unlinks collateral from the legal graph
		collateral.setActualResult(null);
		collateral = save(collateral, executionContext);


		getEntityManager().flush();

		// Items are deleted newest id first. Deleting one item can cascade to others, so ids
		// reached by that cascade are recorded and skipped instead of being deleted twice.
		List<RelationChangeItem> rchis = runJPQLQuery("from RelationChangeItem r where r.collateral = ? order by id desc", RelationChangeItem.class, collateral);
		Set<Long> removedViaCascade = Sets.newHashSet();
		for (RelationChangeItem rchi : rchis) {
			if (!removedViaCascade.contains(rchi.getId())) {
				removedViaCascade.addAll(ChangeItemUtil.collectCascadeRemoveItemIds(rchi));
				deleteEntityRequiresNewTransaction(rchi, executionContext);
			}
		}

		getEntityManager().flush();

		List<CollateralChangeItem> cchis = runJPQLQuery("from CollateralChangeItem c where c.collateral = ? order by id desc", CollateralChangeItem.class, collateral);
		// The set is reused for the collateral items, so ids from the relation pass must not carry
		// over.
		removedViaCascade.clear();
		for (CollateralChangeItem cchi : cchis) {
			if (!removedViaCascade.contains(cchi.getId())) {
				removedViaCascade.addAll(ChangeItemUtil.collectCascadeRemoveItemIds(cchi));
				deleteEntityRequiresNewTransaction(cchi, executionContext);
			}
		}

		getEntityManager().flush();

		// Refreshed after the flushed deletions so the related modelings are read from current
		// state.
		refresh(collateral);
		List<ModelingEntity> relatedModelings = getRelatedModelings(collateral);
		for (ModelingEntity relatedModeling : relatedModelings) {
			updateConnectedElement(relatedModeling, executionContext);
		}

		// Models are activated only after their connected elements were updated without the
		// deleted items.
		activateModels(relatedModelings, executionContext);

		// deleting PartnerRoles
		partnerRoleManager.terminatePartnerRoles(collateral, executionContext);
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	private <E extends AuditedEntity<?>> void deleteEntityRequiresNewTransaction(E entity, MethodExecutionContext executionContext) {
		try {
			delete(entity, executionContext);
		} catch (Exception objectDeletedException) {
			logger.warn(entity.toString() + " already deleted: " + objectDeletedException.getMessage());
		}
	}

	public void markForTermination(Collateral collateral, MethodExecutionContext executionContext) {
		// Reloaded by id so the relation and link collections below come from the managed
		// instance.
		collateral = find(Collateral.class, collateral.getId());
		collateral.setMarkedForTermination(true);
		save(collateral, executionContext);
		for (ModelingCollateralRelation modelingCollateralRelation : collateral.getModelingCollateralRelations()) {
			// Models already activated get no new change items.
			if (!modelingCollateralRelation.getModelingEntity().getState().equals("activated")) {
				for (LoanCollateralLink loanCollateralLink : collateral.getLoanCollateralLinks()) {
					List<RelationChangeItem> items = changeItemManager.getRelationChangeItemsByLoanAndCollateral(loanCollateralLink.getLoan(), collateral, modelingCollateralRelation.getModelingEntity(), "deleted");
					// A "deleted" item is created only when none exists yet for this loan,
					// collateral and model, so repeated calls add no duplicates.
					if (items == null || items.size() == 0) {
						RelationChangeItem relationChangeItem = new RelationChangeItem();
						relationChangeItem.setCollateral(collateral);
						relationChangeItem.setParentChangeItem(changeItemManager.findParentChangeItemInModeling(collateral, modelingCollateralRelation.getModelingEntity()));
						relationChangeItem.setBasicLoan(loanCollateralLink.getLoan());
						relationChangeItem.setModel(modelingCollateralRelation.getModelingEntity());
						relationChangeItem.setChangeType("deleted");
						changeItemManager.save(relationChangeItem, executionContext);
					}
				}
			}
		}
		// Pending "created" relation items of the collateral are removed once it is marked for
		// termination.
		delete(changeItemManager.getRelationChangeItemsByCollateral(collateral, "created"), executionContext);
	}

	@Override
	public AllocationGraph extend(AllocationGraph graph, ModelingEntity startedFrom, ModelingEntity.State approvalLevel) {
		List<Partner> partners = null;
		if (startedFrom != null) {
			// The model is reloaded by id to read its partner. When startedFrom is null, partners
			// stays null.
			partners = Lists.newArrayList(startedFrom).stream()
								.map(modelingEntity -> find(ModelingEntity.class, modelingEntity.getId()).getPartner())
								.collect(Collectors.toList());
		}
		return extendMain(graph, partners, startedFrom, approvalLevel);
	}

	private AllocationGraph extendMain(AllocationGraph allocationGraph, List<Partner> partners, ModelingEntity startedFrom, ModelingEntity.State approvalLevel) {
		Map<Partner, Set<ModelingEntity>> modelingEntitiesByPartner = Maps.newHashMap();
		Set<AllocationCluster> relatedLegalClustersBySharedItems = Sets.newHashSet();
		extend(Sets.newHashSet(allocationGraph.getAssets()), Sets.newHashSet(), Sets.newHashSet(), modelingEntitiesByPartner, partners, relatedLegalClustersBySharedItems, startedFrom);

		Set<ModelingEntity> modelingEntities = getRelevantModelByApprovalLevel(modelingEntitiesByPartner, approvalLevel);

		// The starting model is always included, even when its state would not be chosen by
		// approval level.
		modelingEntities.add(startedFrom);

		allocationGraph = mergeExtendedModelingEntitiesToGraph(modelingEntities);
		allocationGraph.setModelingEntitiesWhichCreatedTheGraph(modelingEntities);

		// Functional units without an allocation cluster add null here. It is removed before the
		// id mapping, where getId would fail on it.
		relatedLegalClustersBySharedItems.remove(null);
		Graphs.mergeIn(allocationGraph, graphConverter.allocationClusterToGraph(relatedLegalClustersBySharedItems.stream().map(AbstractBaseEntity::getId).collect(Collectors.toSet())));

		return allocationGraph;
	}

	/**
	 * Picks at most one model per partner. It uses models in approvalLevel, falls back along
	 * getNextState while none match, then takes the newest by stateChangeDate, or by createTime
	 * when either date is null. A partner with no match anywhere along that chain adds nothing.
	 */
	private Set<ModelingEntity> getRelevantModelByApprovalLevel(Map<Partner, Set<ModelingEntity>> modelingEntitiesByPartner, ModelingEntity.State approvalLevel) {
		Set<ModelingEntity> allModelingEntities = new HashSet<>();
		for (Set<ModelingEntity> modelingEntities : modelingEntitiesByPartner.values()) {
			if (!modelingEntities.isEmpty()) {
				class ModelFilterByState implements Predicate<ModelingEntity> {
					private ModelingEntity.State state;

					ModelFilterByState(ModelingEntity.State state) {
						this.state = state;
					}

					@Override
					public boolean apply(ModelingEntity input) {
						return ModelingEntity.State.valueOf(input.getState()) == state;
					}
				}

				List<ModelingEntity> filteredModelsByState = Lists.newArrayList();
				ModelingEntity.State nextApprovalLevel = approvalLevel;

				// fall back to the next approval level until some model matches
				while (filteredModelsByState.isEmpty() && nextApprovalLevel != null) {
					// A state string that is not a constant name makes valueOf throw inside this
					// filter.
					filteredModelsByState = Lists.newArrayList(Iterables.filter(modelingEntities, new ModelFilterByState(nextApprovalLevel)));
					nextApprovalLevel = nextApprovalLevel.getNextState();
				}
				Collections.sort(filteredModelsByState, new Comparator<ModelingEntity>() {
					@Override
					public int compare(ModelingEntity o1, ModelingEntity o2) {
						// Sorts newest first, so index 0 below is the chosen model.
						if (o1.getStateChangeDate() != null && o2.getStateChangeDate() != null) {
							return o2.getStateChangeDate().compareTo(o1.getStateChangeDate());
						} else {
							return o2.getCreateTime().compareTo(o1.getCreateTime());
						}
					}
				});
				if (!filteredModelsByState.isEmpty()) {
					allModelingEntities.add(filteredModelsByState.get(0));
				}
			}
		}
		return allModelingEntities;
	}

	/**
	 * Deleted edges from every model are collected and removed only after all graphs are merged,
	 * because merging a later model's graph could add back an edge that an earlier model deleted.
	 */
	private AllocationGraph mergeExtendedModelingEntitiesToGraph(Set<ModelingEntity> extendedModelingEntities) {
		AllocationGraph graph = new AllocationGraph("mergedGraph");
		List<Edge> deletedEdges = Lists.newArrayList();
		for (ModelingEntity extendedModelingEntity : extendedModelingEntities) {
			AllocationGraph allocationGraph = modelingEntityToGraph(extendedModelingEntity);
			deletedEdges.addAll(allocationGraph.getDeletedEdges());
			Graphs.mergeIn(graph, allocationGraph);
		}
		graph.removeEdges(deletedEdges);
		return graph;
	}

	/**
	 * Walks from assets to the models that share them and from those models to their assets.
	 * processedModels keeps each model from being visited twice, and computedAssetIds stops assets
	 * from being queried again.
	 */
	private void extend(Set<CollateralAsset> assets, Set<Long> processedModels, Set<Long> computedAssetIds, Map<Partner, Set<ModelingEntity>> modelingEntitiesByPartner,
	                    List<Partner> partners, Set<AllocationCluster> relatedLegalClustersBySharedItems, ModelingEntity actualModel) {

		assets = assets.stream().filter(asset -> !computedAssetIds.contains(asset.getId())).collect(Collectors.toSet());

		// Units with the asset id "TEMP_FU" are skipped. The rest are reloaded by id before use.
		Set<FunctionalUnit> functionalUnits = assets.stream().filter(FunctionalUnit.class::isInstance)
								                    .filter(fu -> !"TEMP_FU".equals(fu.getAssetId()))
								                    .map(fu -> find(FunctionalUnit.class, fu.getId())).collect(Collectors.toSet());
		// The connected-model query is skipped when every asset was already computed.
		Set<ModelingEntity> connectedModelings = assets.isEmpty() ? Sets.newHashSet() : changeItemManager.getConnectedModelings(assets, partners);

		for (FunctionalUnit functionalUnit : functionalUnits) {
			Set<ModelingEntity> relatedModelingsBySharedItem = getRelatedModelingsBySharedItem(functionalUnit, actualModel);
			connectedModelings.addAll(relatedModelingsBySharedItem);
			// Only when no other model shares this functional unit are the legal clusters of the
			// units it impacts merged in.
			if (relatedModelingsBySharedItem.isEmpty()) {
				Iterable<FunctionalUnit> impactedFunctionUnits = HeuristicAlgorithmGraph.getImpactedFunctionUnits(functionalUnit, getCrudManager(), functionalUnitManager);
				for (FunctionalUnit impactedFunctionUnit : impactedFunctionUnits) {
					relatedLegalClustersBySharedItems.add(impactedFunctionUnit.getAllocationCluster());
				}
			}
		}
		for (ModelingEntity connectedModeling : connectedModelings) {
			if (connectedModeling != null && !processedModels.contains(connectedModeling.getId())) {
				Set<ModelingEntity> byPartner = modelingEntitiesByPartner.get(connectedModeling.getPartner());
				if (byPartner == null) {
					byPartner = Sets.newHashSet();
					modelingEntitiesByPartner.put(connectedModeling.getPartner(), byPartner);
				}
				byPartner.add(connectedModeling);
				Set<CollateralAsset> relatedAssets = Sets.newHashSet(runJPQLQuery("select distinct arel.collateralAsset from ModelingAssetRelation arel where arel.modelingEntity = ?", CollateralAsset.class, connectedModeling));
				// Marked processed before recursing, so a cycle between models sharing assets
				// ends.
				processedModels.add(connectedModeling.getId());
				computedAssetIds.addAll(relatedAssets.stream().map(AbstractBaseEntity::getId).collect(Collectors.toSet()));
				extend(relatedAssets, processedModels, computedAssetIds, modelingEntitiesByPartner, partners, relatedLegalClustersBySharedItems, connectedModeling);
			}
		}
	}

	/**
	 * Partners without a created model add nothing to the merged graph.
	 */
	public AllocationGraph mergeModelingsGraph(Iterable<Partner> partners) {
		AllocationGraph graph = new AllocationGraph("merged");
		for (Partner partner : partners) {
			ModelingEntity modelingEntity = getCreatedModelByPartner(partner);

			if (modelingEntity != null) {
				Graphs.mergeIn(graph, modelingEntityToGraph(modelingEntity));
			}
		}
		return graph;
	}

	@Override
	public Set<ModelingEntity> getModellingsByPartnersForExportCollateralSheet(Iterable<Partner> partners) {
		Set<ModelingEntity> result = new HashSet<>();
		for (Partner partner : partners) {
			ModelingEntity modelingEntity = getNewestModelByPartner(partner);
			if (modelingEntity != null) {
				result.add(modelingEntity);
			}
		}
		return result;
	}

	/**
	 * Returns null when the partner has no models. Otherwise it sorts the query result in place
	 * and returns the first one by state and state-change date.
	 */
	private ModelingEntity getNewestModelByPartner(Partner partner){
		final String jpql = "SELECT modelingEntity FROM ModelingEntity modelingEntity WHERE modelingEntity.partner = ?";
		final List<ModelingEntity> modelingEntities = runJPQLQuery(jpql, ModelingEntity.class, partner);
		if (modelingEntities.isEmpty()){
			return null;
		}
		Collections.sort(modelingEntities, new ModelingByStateAndStateChangedDateComparator());
		return modelingEntities.get(0);
	}


	/**
	 * For each partner, prefers a model whose state priority equals that of baseState, choosing
	 * the later stateChangeDate among equals. Otherwise it takes the highest priority above the
	 * base. For example, with base 2 and models at 1, 3 and 4, the one at 4 is chosen. A partner
	 * with only lower priorities adds nothing.
	 */
	public Set<ModelingEntity> getModellingsByPartnersForExportCollateralSheet(Iterable<Partner> partners, String baseState) {
		Set<ModelingEntity> result = new HashSet<>();

		for (Partner partner : partners) {
			final String jpql = "SELECT modelingEntity FROM ModelingEntity modelingEntity WHERE modelingEntity.partner = ?";
			final List<ModelingEntity> modelingEntities = runJPQLQuery(jpql, ModelingEntity.class, partner);
			if (CollectionUtils.isEmpty(modelingEntities)) {
				continue;
			}

			// valueOf throws IllegalArgumentException when a state name is not a constant of
			// ModelingEntity.State.
			final int base = ModelingEntity.State.valueOf(baseState).getPriority();
			int actual;

			ModelingEntity sameLevelModelingEntity = null;

			for (ModelingEntity me : modelingEntities) {
				actual = ModelingEntity.State.valueOf(me.getState()).getPriority();

				if (actual == base) {
					if (sameLevelModelingEntity == null) {
						sameLevelModelingEntity = me;
					} else {
						// When either date is null, the model found first is kept.
						if (sameLevelModelingEntity.getStateChangeDate() != null && me.getStateChangeDate() != null
								&& sameLevelModelingEntity.getStateChangeDate().before(me.getStateChangeDate())) {
							sameLevelModelingEntity = me;
						}
					}
				}
			}

			if (sameLevelModelingEntity == null) {
				ModelingEntity higherLevelModelingEntity = null;
				// lastActual is only compared once a first higher-level model has been set.
				int lastActual = -1;

				// pick the highest level above the base level
				for (ModelingEntity me : modelingEntities) {
					actual = ModelingEntity.State.valueOf(me.getState()).getPriority();

					if (actual > base) {
						if (higherLevelModelingEntity == null) {
							higherLevelModelingEntity = me;
							lastActual = actual;
						} else {
							if (actual > lastActual) {
								higherLevelModelingEntity = me;
								lastActual = actual;
							} else if (actual == lastActual && higherLevelModelingEntity.getStateChangeDate() != null &&
									me.getStateChangeDate() != null &&
									higherLevelModelingEntity.getStateChangeDate().before(me.getStateChangeDate())) {
								higherLevelModelingEntity = me;
								lastActual = actual;
							}
						}
					}
				}

				if (higherLevelModelingEntity != null) {
					result.add(higherLevelModelingEntity);
				}
			} else {
				result.add(sameLevelModelingEntity);
			}
		}

		return result;
	}
}
