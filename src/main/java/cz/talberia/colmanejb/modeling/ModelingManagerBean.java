package cz.talberia.colmanejb.modeling;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ChangeItem;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import cz.talberia.colman.model.modeling.LoanMplChangeItem;
import cz.talberia.colman.model.modeling.ModelingAssetRelation;
import cz.talberia.colman.model.modeling.ModelingCollateralRelation;
import cz.talberia.colman.model.modeling.ModelingElementRelation;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingLoanRelation;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.AllocationRunManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphConverter;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.link.LoanCollateralLinkManager;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelValidation;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.delete.DeleteElementHandlerFactory;
import cz.talberia.colmanapi.modeling.update.GraphUpdater;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.partnerrole.PartnerRoleManager;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanapi.sequence.CSSequenceManager;
import cz.talberia.colmanapi.sheetGenerator.CollateralOverviewSheetGeneratorManager;
import cz.talberia.colmanejb.allocation.graph.ResultProviderFactory;
import cz.talberia.colmanejb.modeling.connect.ConnectHandlerFactory;
import cz.talberia.colmanejb.util.ApprovalStateUtil;
import cz.talberia.colmanejb.util.ConcurrentSimpleDateFormat;
import cz.talberia.colmanejb.util.EntityUtil;
import hu.appello.webdp.api.authorization.UserAuthorizationManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.util.EJBHelper;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class ModelingManagerBean extends AbstractManager implements ModelingManager {
	private static final Logger logger = LoggerFactory.getLogger(ModelingManager.class);
	@EJB
	private FunctionalUnitManager functionalUnitManager;
	@EJB
	private AllocationGraphManager allocationGraphManager;
	@EJB
	private AllocationGraphConverter graphConverter;
	@EJB
	private ChangeItemManager changeItemManager;
	@EJB
	private CollateralManager collateralManager;
	@EJB
	private CollateralAssetManager collateralAssetManager;
	@EJB
	private CollateralOverviewSheetGeneratorManager cosGeneratorManager;
	@EJB
	private DeleteElementHandlerFactory deleteElementHandlerFactory;
	@EJB
	private ConnectHandlerFactory connectHandlerFactory;
	@EJB
	private GraphUpdater graphUpdaterFactory;
	@EJB
	private ResultProviderFactory resultProviderFactory;
	@EJB
	private CSSequenceManager sequenceManager;
	@EJB
	private StateMachineManager stateMachineManager;
	@EJB
	private PartnerManager partnerManager;
	@EJB
	private DescriptionManager descriptionManager;
	@EJB
	private CSNotificationManager notificationManager;
	@EJB
	private UniversalLanguageManager universalLanguageManager;
	@EJB
	private UserAuthorizationManager userAuthorizationManager;
	@EJB
	private SystemPropertyManager systemPropertyManager;
	@EJB
	private ModelValidation modelValidation;
	@EJB
	private AllocationRunManager allocationRunManager;
	@EJB
	private PropertyCertificateManager propertyCertificateManager;
	@EJB
	private PartnerRoleManager partnerRoleManager;

	private static final ConcurrentSimpleDateFormat simpleDateFormat = new ConcurrentSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static final String MODELING_HISTORY_USER_PDB = "PDB";

	@Override
	public Partner getPartner(ModelingEntity modelingEntity) {
		// An initialized partner can be returned directly. Otherwise the model is reloaded by id
		// and the partner is read from that instance, not from the one passed in.
		if (Hibernate.isInitialized(modelingEntity.getPartner())) {
			return EntityUtil.unproxy(modelingEntity.getPartner());
		}
		ModelingEntity entity = find(ModelingEntity.class, modelingEntity.getId());
		Partner partner = entity.getPartner();
		Partner partner1 = EntityUtil.unproxy(partner);
		return partner1;
	}

	@Override
	public ModelingEntity findEagerlyModelingEntity(ModelingEntity e) {
		return runJPQLQueryWithSingleResult("select me from ModelingEntity me left join fetch  me.partner where me.id = ? ", ModelingEntity.class, e.getId());
	}

	@Override
	public ModelingEntity findEagerlyModelingEntityById(Long modelingId) {
		// An inner join without fetch: a modeling without a partner does not match, and the
		// partner stays lazy. The method above uses a left fetch join instead.
		return runJPQLQueryWithSingleResult("select me from ModelingEntity me join me.partner where me.id = ? ", ModelingEntity.class, modelingId);
	}

	@SuppressWarnings("unchecked")
	public List<? extends ChangeItem> getChangeItems(ModelingEntity modelingEntity) {
		List<AssetChangeItem> assetChangeItems = runJPQLQuery("select distinct a from AssetChangeItem a left join fetch a.collateralAsset asset where a.model = ?", AssetChangeItem.class,
				modelingEntity);
		List<CollateralChangeItem> collateralChangeItems = runJPQLQuery("select distinct a from CollateralChangeItem a left join fetch a.collateral c where a.model = ?", CollateralChangeItem.class,
				modelingEntity);
		List<LoanChangeItem> loanChangeItems = runJPQLQuery("select a from LoanChangeItem a left join fetch a.loan l where a.model = ?", LoanChangeItem.class, modelingEntity);
		List<RelationChangeItem> relationChangeItems = runJPQLQuery(
				"select distinct a from RelationChangeItem a left join fetch a.basicLoan left join fetch a.collateral l where a.model = ?", RelationChangeItem.class, modelingEntity);
		List<LoanMplChangeItem> loanMplChangeItems = runJPQLQuery("select distinct a from LoanMplChangeItem a left join fetch a.mpl left join fetch a.childLoan l where a.model = ?",
				LoanMplChangeItem.class, modelingEntity);

		// Items are concatenated by type: asset, collateral, loan, relation, then
		// multi-purpose-line items. No ordering is applied within a type.
		return Lists.newArrayList(Iterables.concat(assetChangeItems, collateralChangeItems, loanChangeItems, relationChangeItems, loanMplChangeItems));

	}

	@Override
	public PartnerLoanRole createNewMainDebtor(ModelingEntity modelingEntity, BasicLoan loan, MethodExecutionContext ctx) {
		PartnerLoanRole partnerLoanRole = new PartnerLoanRole();
		// The partner is taken from the model reloaded by id. The loan argument is not used.
		Partner partner = find(ModelingEntity.class, modelingEntity.getId()).getPartner();
		partnerLoanRole.setPartner(partner);
		partnerLoanRole.setPartnerDescription(partner.getDescription());
		partnerLoanRole.setPartnerRoleType("LOAMD");
		BusinessEntityDescriptor businessEntityDescriptor = new BusinessEntityDescriptor();
		businessEntityDescriptor.setId("cscollateral/PartnerLoanRole");
		// A new role starts in the target state of the state machine's initial transition.
		partnerLoanRole.setState(stateMachineManager.getStateMachine(businessEntityDescriptor, null).getInitialTransition().getFinalNode().getId());
		// The description is computed after the partner and role type are set, and before the
		// save.
		descriptionManager.calculateDescription(partnerLoanRole);
		partnerLoanRole = save(partnerLoanRole, ctx);
		return partnerLoanRole;
	}

	@Override
	public PartnerLoanRole createNewMainDebtor(Partner partner, MethodExecutionContext ctx) {
		PartnerLoanRole partnerLoanRole = new PartnerLoanRole();
		partnerLoanRole.setPartner(partner);
		partnerLoanRole.setPartnerDescription(partner.getDescription());
		partnerLoanRole.setPartnerRoleType("LOAMD");
		BusinessEntityDescriptor businessEntityDescriptor = new BusinessEntityDescriptor();
		businessEntityDescriptor.setId("cscollateral/PartnerLoanRole");
		partnerLoanRole.setState(stateMachineManager.getStateMachine(businessEntityDescriptor, null).getInitialTransition().getFinalNode().getId());
		descriptionManager.calculateDescription(partnerLoanRole);
		partnerLoanRole = save(partnerLoanRole, ctx);
		return partnerLoanRole;
	}

	public boolean isPartOfTheModel(AttachableToModel<?> attachableToModel, ModelingEntity modelingEntity) {
		// The attribute name comes from the element and is concatenated into the JPQL. Only the
		// model and the element are bound as parameters.
		TypedQuery<Long> query = getEntityManager().createQuery(
				"select count(distinct r.id) from ModelingElementRelation r where r.modelingEntity = :model and r." + attachableToModel.getAttrNameInChangeItem() + " = :element", Long.class);
		query.setParameter("element", attachableToModel);
		query.setParameter("model", modelingEntity);
		return query.getSingleResult() > 0;
	}

	public boolean isHiddenFromModel(BasicLoan loan, ModelingEntity modelingEntity) {
		TypedQuery<Long> countQuery = getEntityManager().createQuery("select count(r) from ModelingLoanRelation r where r.modelingEntity = :model and r.loan = :loan and r.hidden = :hidden",
				Long.class);
		long count = countQuery.setParameter("model", modelingEntity).setParameter("loan", loan).setParameter("hidden", Boolean.TRUE).getSingleResult();
		// Only relations with hidden = TRUE count. A null or false flag means the loan is visible.
		return count >= 1;
	}

	public void showHiddenLoan(BasicLoan loan, ModelingEntity modelingEntity) {
		// Reloaded by id so the lazy collections are read in this persistence context. The flag
		// changes take effect through the managed entities, with no explicit save.
		loan = find(BasicLoan.class, loan.getId());
		// Flags are cleared to null, not false. Only relations of the given model are touched.
		for (ModelingLoanRelation relation : loan.getModelingLoanRelations()) {
			if (relation.getModelingEntity().equals(modelingEntity))
				relation.setHidden(null);
		}
		for (LoanCollateralLink link : loan.getLoanCollateralLinks()) {
			for (ModelingCollateralRelation relation : link.getCollateral().getModelingCollateralRelations()) {
				if (relation.getModelingEntity().equals(modelingEntity))
					relation.setHidden(null);
			}
			// Expects every linked collateral to have a collateral asset.
			for (ModelingAssetRelation relation : link.getCollateral().getCollateralAsset().getModelingAssetRelations()) {
				if (relation.getModelingEntity().equals(modelingEntity))
					relation.setHidden(null);
			}
		}
		// For a multi-purpose line only the child loans' own relations are shown again. Their
		// collaterals keep their flags.
		if (loan.isMultiPurposeLine()) {
			for (BasicLoan childLoan : loan.getLoans()) {
				for (ModelingLoanRelation relation : childLoan.getModelingLoanRelations()) {
					if (relation.getModelingEntity().equals(modelingEntity))
						relation.setHidden(null);
				}

			}
		}
	}

	/**
	 * Clears the modelled limits (ModelledLimit, ModelledLimitBccy) of the partner's active loans
	 * when the partner has no created or proposed modeling.
	 */
	@Override
	public void resetModeledValuesOfPartner(Partner partner) {
		// The calls go through the EJBs looked up here rather than through this instance.
		ModelingManager modelingManager = EJBHelper.getInstance().getEjb(ModelingManager.class);
		BasicLoanManager loanManager = EJBHelper.getInstance().getEjb(BasicLoanManager.class);

		// The modelled limits are kept while the partner has any modeling in CREATED or proposed
		// state. Only the loans of the partner as main debtor are cleared.
		List<ModelingEntity> models = modelingManager.findByPartnerAndStates(partner, Sets.newHashSet(ModelingEntity.State.CREATED.name(), ModelingEntity.State.proposed.name()));
		if (models.isEmpty()) {
			List<BasicLoan> loans = loanManager.findActiveLoansByMainDebtors(Sets.newHashSet(partner));
			for (BasicLoan loan : loans) {
				loan.setModelledLimit(null);
				loan.setModelledLimitBccy(null);
			}
		}
	}

	@Override
	public void resetModeledValues(ModelingEntity modelingEntity) {
		for (ModelingElementRelation relation : modelingEntity.getModelingElementRelations()) {
			if (relation instanceof HibernateProxy) {
				((HibernateProxy) relation).getHibernateLazyInitializer().getImplementation();
			}
			if (relation instanceof ModelingLoanRelation) {
				// Limits are cleared on the managed loans, with no explicit save.
				BasicLoan loan = (BasicLoan) ((ModelingLoanRelation) relation).getLoan();
				loan.setModelledLimit(null);
				loan.setModelledLimitBccy(null);
			}
		}
	}

	public boolean hasActiveLink(BasicLoan loan, Collateral collateral) {
		Query nativeQuery = getEntityManager().createNativeQuery("select count(1) from CMS_LOAN_COLLATERAL_LINK link where link.COLLATERAL_ID = :collateralId and link.LOAN_ID = :loanId");
		nativeQuery.setParameter("collateralId", collateral.getId());
		nativeQuery.setParameter("loanId", loan.getId());
		// The cast expects the native count to come back as BigDecimal.
		long count = ((BigDecimal) nativeQuery.getSingleResult()).longValue();
		return count > 0;
	}

	@Override
	public List<ModelingEntity> getRelatedModelings(AttachableToModel<?> attachableToModel, ModelingEntity modelingEntity) {
		// Excludes this model, every model of the same partner and activated models. The attribute
		// name and element id are concatenated into the query text.
		List<ModelingEntity> relatedModelings = runJPQLQuery("select distinct rel.modelingEntity " + "from ModelingElementRelation rel " + "where rel.modelingEntity.id != ? "
				+ "and rel.modelingEntity.partner != ? " + "and rel.modelingEntity.state != 'activated' " + "and rel." + attachableToModel.getAttrNameInChangeItem() + " = "
				+ attachableToModel.getId(), ModelingEntity.class, modelingEntity.getId(), modelingEntity.getPartner());
		return relatedModelings;
	}

	@Override
	public boolean isCrossed(Collateral collateral, ModelingEntity currentModeling) {
		List<LoanCollateralLink> links = EJBHelper.getInstance().getEjb(LoanCollateralLinkManager.class).findAllLoanCollateralLinkWithLoanForCollateral(collateral);
		Set<Long> activeLoanIds = Sets.newHashSet();
		for (LoanCollateralLink link : links) {
			if (link.getLoan().isActive()) {
				activeLoanIds.add(link.getLoan().getId());
			}
		}
		// With no active loan the collateral cannot be crossed. This return also keeps the IN list
		// below from being empty.
		if (activeLoanIds.isEmpty()) {
			return false;
		}
		// Visible means hidden is null or 0, and every matching relation row counts once. The
		// collateral is crossed when it backs more active loans than this model shows. For
		// example, with links to 3 active loans and 2 of them visible here, 2 < 3 gives true.
		long connections = getEntityManager()
				.createQuery(
						"select count(rel.modelingEntity) from ModelingElementRelation rel where rel.modelingEntity = :currentModeling and (rel.hidden is NULL or rel.hidden = 0) and rel.loan.id in (:activeLoanIds)",
						Long.class).setParameter("currentModeling", currentModeling).setParameter("activeLoanIds", activeLoanIds).getSingleResult();
		if (logger.isDebugEnabled()) {
			logger.debug(collateral + " has " + connections + " active loan connection. Loans in modell from these: " + activeLoanIds.size() + " isCrossed = " + (connections < activeLoanIds.size()));
		}
		return connections < activeLoanIds.size();
	}

	@Override
	public List<ModelingEntity> getRelatedModelings(AttachableToModel<?> attachableToModel) {
		// Any non-activated model holding the element matches, whatever its partner.
		List<ModelingEntity> relatedModelings = runJPQLQuery(
				"select distinct rel.modelingEntity " + "from ModelingElementRelation rel " + "where " + "rel.modelingEntity.state != 'activated' " + "and rel."
						+ attachableToModel.getAttrNameInChangeItem() + " = " + attachableToModel.getId(), ModelingEntity.class);
		return relatedModelings;
	}

	/**
	 * Rebuilds the bindings of the model, then recalculates the approval state of the graph connected to the given element.
	 */
	public void updateConnectedElement(ModelingEntity modelingEntity, MethodExecutionContext ctx, AttachableToModel<?> attachableToModel) {
		// The relations are rebuilt first, so the connected graph is read from the current state.
		// The element is then added explicitly, so its approval state is always part of the
		// calculation.
		updateConnectedElement(modelingEntity, ctx);
		AllocationGraph connectedGraph = graphConverter.getConnectedGraph(attachableToModel, modelingEntity);
		connectedGraph.addElement(attachableToModel);
		ApprovalStateUtil.calculateApprovalState(connectedGraph, ctx);
	}

	/**
	 * Create all the bindings between the graph elements
	 * 
	 */
	@Override
	public void updateConnectedElement(ModelingEntity modelingEntity, MethodExecutionContext ctx) {
		updateConnectedElement(getModelingGraph(modelingEntity), modelingEntity, ctx);
	}

	private void updateConnectedElement(AllocationGraph allocationGraph, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
		// Deleted elements are dropped from the graph before the null checks, so this runs even
		// when the method returns early.
		allocationGraph.removeDeletedElements();
		if (modelingEntity == null) {
			logger.error("modelingEntity is null! ");
			return;
		} else if (modelingEntity.getId() == null) {
			logger.error("modelingEntity ID is null for modelname : " + modelingEntity.getModelName());
			return;
		}

		// Taken before the native delete below, which removes every relation row of this model
		// along with its hidden flag. The rebuilt relations copy the flag back from this map, so
		// it must hold an entry for BasicLoan, Collateral and CollateralAsset, or the lookups
		// below throw.
		Map<Class<?>, Set<Long>> hiddenElements = getAllElements(modelingEntity, true);
		// remove the existing relations of the model directly in the db
		Query deleteTheRelatedPart = getEntityManager().createNativeQuery("delete from cms_modeling_element_relation where model_id = :modelId");
		deleteTheRelatedPart.setParameter("modelId", modelingEntity.getId());
		deleteTheRelatedPart.executeUpdate();
		getEntityManager().flush();

		modelingEntity = find(ModelingEntity.class, modelingEntity.getId());
		refresh(modelingEntity);

		for (BasicLoan basicLoan : allocationGraph.getLoans()) {
			ModelingLoanRelation modelingLoanRelation = new ModelingLoanRelation();
			modelingLoanRelation.setModelingEntity(modelingEntity);
			modelingLoanRelation.setLoan(basicLoan);
			// Elements not in the hidden set get false rather than null. Newly reachable elements
			// therefore start visible.
			modelingLoanRelation.setHidden(hiddenElements.get(BasicLoan.class).contains(basicLoan.getId()));
			getCrudManager().save(modelingLoanRelation, ctx, false, false);
		}

		for (Collateral collateral : allocationGraph.getCollaterals()) {
			ModelingCollateralRelation modelingLoanRelation = new ModelingCollateralRelation();
			modelingLoanRelation.setModelingEntity(modelingEntity);
			modelingLoanRelation.setCollateral(collateral);
			modelingLoanRelation.setHidden(hiddenElements.get(Collateral.class).contains(collateral.getId()));
			getCrudManager().save(modelingLoanRelation, ctx, false, false);
		}
		// Loan and collateral relations are flushed before any asset relation is saved. The model
		// itself is saved last.
		getCrudManager().getEntityManager().flush();

		for (CollateralAsset asset : allocationGraph.getAssets()) {
			ModelingAssetRelation modelingLoanRelation = new ModelingAssetRelation();
			modelingLoanRelation.setModelingEntity(modelingEntity);
			modelingLoanRelation.setCollateralAsset(asset);
			modelingLoanRelation.setHidden(hiddenElements.get(CollateralAsset.class).contains(asset.getId()));
			getCrudManager().save(modelingLoanRelation, ctx, false, false);
		}
		getCrudManager().save(modelingEntity, ctx, false, false);
	}

	public boolean isNewlyCreatedInModel(AttachableToModel<?> entity, ModelingEntity modelingEntity) {
		return isNewlyCreatedInModel(entity, modelingEntity, false);
	}

	@Override
	public boolean isNewlyCreatedInModel(AttachableToModel<?> entity, ModelingEntity modelingEntity, boolean strict) {
		ChangeItem newChangeItem = null;
		// Only the first "new" change item of the element in this model is looked at. Types other
		// than asset, loan and collateral are never new.
		if (entity instanceof CollateralAsset) {
			List<AssetChangeItem> changeItems = changeItemManager.getChangeItemByElementAndModel((CollateralAsset) entity, modelingEntity, "new");
			newChangeItem = changeItems.isEmpty() ? null : changeItems.get(0);
		} else if (entity instanceof BasicLoan) {
			List<LoanChangeItem> changeItems = changeItemManager.getChangeItemByElementAndModel((BasicLoan) entity, modelingEntity, "new");
			newChangeItem = changeItems.isEmpty() ? null : changeItems.get(0);
		} else if (entity instanceof Collateral) {
			List<CollateralChangeItem> changeItems = changeItemManager.getChangeItemByElementAndModel((Collateral) entity, modelingEntity, "new");
			newChangeItem = changeItems.isEmpty() ? null : changeItems.get(0);
		}
		boolean isNew;
		// Strict mode also requires that the item has no synch parent change item.
		if (strict)
			isNew = newChangeItem != null && newChangeItem.getSynchParentChangeItem() == null;
		else
			isNew = newChangeItem != null;
		return isNew;
	}

}
