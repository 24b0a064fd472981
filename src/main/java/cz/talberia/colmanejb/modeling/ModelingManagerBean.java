/*
 * Manages modelings. A modeling belongs to one partner and collects change items (asset,
 * collateral, loan, relation and loan-MPL items) that describe planned edits to the loan,
 * collateral and asset structure. The main path turns a modeling into an AllocationGraph:
 * modelingEntityToGraph loads the allocation clusters of the modeling's loans, merges them, flags
 * components that only other partners' loans reach, and replays the change items on the graph in a
 * fixed order through patchWithModel. Most write operations then call updateConnectedElement,
 * which rebuilds the modeling's element relation rows from that graph, and many finish with
 * activateModel. activateModel moves an approved modeling that passes its preconditions to
 * activated, runs allocation and stores a snapshot. Change items are also copied between a
 * partner's modelings as synch children, and snapshots hold an XStream-serialized graph of DTOs
 * together with a generated sheet.
 */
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
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.thoughtworks.xstream.XStream;
import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman.model.HasPartner;
import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.AllocationResult;
import cz.talberia.colman.model.allocation.AllocationRun;
import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.allocation.graph.AllocationClusteredEntity;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.dto.AllocationResultDTO;
import cz.talberia.colman.model.dto.AssetAllocationResultDTO;
import cz.talberia.colman.model.dto.AttachableToModelDTO;
import cz.talberia.colman.model.dto.BaseEntityDTO;
import cz.talberia.colman.model.dto.BasicLoanDTO;
import cz.talberia.colman.model.dto.CollateralAllocationResultDTO;
import cz.talberia.colman.model.dto.CollateralAssetDTO;
import cz.talberia.colman.model.dto.CollateralDTO;
import cz.talberia.colman.model.dto.CollateralSubtypeSettingsDTO;
import cz.talberia.colman.model.dto.LoanAllocationResultDTO;
import cz.talberia.colman.model.dto.ManuallySet;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.modeling.ModelingHistory;
import cz.talberia.colman.model.modeling.ModelingSnapshots;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.sheetgenerator.filter.PartnerFilter;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.ReflectionUtil;
import cz.talberia.colmanapi.allocation.AllocationResultProvider;
import cz.talberia.colmanapi.allocation.graph.ModelsToExtendedGraphCacheImpl;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.graph.shared.AllocationGraphElement;
import cz.talberia.colmanapi.modeling.ChangeItemUtil;
import cz.talberia.colmanapi.modeling.ExportSheetEnum;
import cz.talberia.colmanapi.modeling.delete.AssetDeleteElementHandler;
import cz.talberia.colmanapi.modeling.snapshot.graph.SnapshotGraph;
import cz.talberia.colmanapi.modeling.snapshot.graph.SnapshotGraphEdge;
import cz.talberia.colmanapi.modeling.snapshot.graph.SnapshotGraphNode;
import cz.talberia.colmanapi.sheetGenerator.ExportSheetUtil;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.allocation.algorithm.HeuristicAlgorithmGraph;
import cz.talberia.colmanejb.modeling.delete.AbstractDeleteElementHandlerBean;
import cz.talberia.colmanejb.modeling.modify.ModelingRuleFunctions;
import cz.talberia.colmanejb.modeling.update.ModelingChildLoansProvider;
import cz.talberia.colmanejb.util.LuhnAlgorithm;
import cz.talberia.colmanejb.util.ModelingByStateAndStateChangedDateComparator;
import cz.talberia.colmanejb.util.RateHelper;
import hu.appello.webdp.api.authorization.AuthorizationData;
import hu.appello.webdp.api.authorization.exception.UnauthorizedAccessException;
import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.api.listcontentexport.ListExportPropertyValueResolver;
import hu.appello.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.model.authorization.TransitionAccessAuthorizable;
import hu.appello.webdp.model.common.AbstractBaseEntity;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BaseEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.rule.WebdpRule;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.Pair;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.FlushModeType;
import javax.persistence.Table;
import org.apache.commons.lang3.StringUtils;
import org.graphstream.algorithm.ConnectedComponents;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.Graphs;
import org.slf4j.MDC;

/**
 * Modeling manager
 * <p>
 * Manager for {@link ModelingEntity Modeling}
 * <p>
 * Default implementation of {@link cz.talberia.colmanapi.modeling.ModelingManager}.
 */
@Stateless
public class ModelingManagerBean extends AbstractManager implements ModelingManager {

    /**
     * Logs under the ModelingManager interface name, not under this bean's class, so logger
     * settings for the interface also cover these messages.
     */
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
	/**
	 * Picks a delete handler from the type of the element being removed. Both
	 * deleteModelingElement and deleteRelatedItemsFromModel go through it.
	 */
	@EJB
	private DeleteElementHandlerFactory deleteElementHandlerFactory;
	/**
	 * Picks a connection handler from the source and target element pair. createConnection,
	 * createConnections and dropConnection all go through it.
	 */
	@EJB
	private ConnectHandlerFactory connectHandlerFactory;
	/**
	 * Acts as a lookup of graph updaters: patchWithModel asks it for the updater that matches each
	 * change item's business-entity descriptor id, and that updater replays the item on the graph.
	 */
	@EJB
	private GraphUpdater graphUpdaterFactory;
	/**
	 * Supplies convertAllocationToSnapshotGraph with the provider of actual allocation results for
	 * one modeling. The snapshot DTOs take their results from that provider.
	 */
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

	/**
	 * Static, so every bean instance shares one formatter. createNewModel uses it to name a new
	 * modeling after its creation moment, in the pattern yyyy-MM-dd HH:mm:ss.
	 */
	private static final ConcurrentSimpleDateFormat simpleDateFormat = new ConcurrentSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static final String MODELING_HISTORY_USER_PDB = "PDB";

	/**
	 * Avoids touching an uninitialized lazy partner on a modeling that may be detached. When the
	 * partner is already loaded it is unwrapped directly. Otherwise the modeling is re-read by id,
	 * so the partner comes from the current persistence context. Either way the caller gets the
	 * real Partner instance, not a proxy.
	 */
	@Override
	public Partner getPartner(ModelingEntity modelingEntity) {
		if (Hibernate.isInitialized(modelingEntity.getPartner())) {
			return EntityUtil.unproxy(modelingEntity.getPartner());
		}
		ModelingEntity entity = find(ModelingEntity.class, modelingEntity.getId());
		Partner partner = entity.getPartner();
		return EntityUtil.unproxy(partner);
	}

	/**
	 * The left fetch join keeps modelings without a partner in the result and loads the partner
	 * together with the modeling. Callers can then read the partner after the context has been
	 * cleared, as newModelFromProposed does.
	 */
	@Override
	public ModelingEntity findEagerlyModelingEntity(ModelingEntity e) {
		return runJPQLQueryWithSingleResult("select me from ModelingEntity me left join fetch  me.partner where me.id = ? ", ModelingEntity.class, e.getId());
	}

	@Override
	public ModelingEntity findEagerlyModelingEntityById(Long modelingId) {
		// A left fetch join, as in the method above: a modeling without a partner still matches,
		// and the partner is loaded eagerly.
		return runJPQLQueryWithSingleResult("select me from ModelingEntity me left join fetch me.partner where me.id = ? ", ModelingEntity.class, modelingId);
	}

	/**
	 * Runs one query per change item kind, each fetch-joining the element the item points at, so
	 * the returned items can be read without further lazy loading. The result is a new list in the
	 * order asset, collateral, loan, relation, loan-MPL; no sort is applied inside a kind.
	 */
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

		return Lists.newArrayList(Iterables.concat(assetChangeItems, collateralChangeItems, loanChangeItems, relationChangeItems, loanMplChangeItems));

	}

	/**
	 * The partner is taken from a fresh load of the modeling by id, so a detached or partly loaded
	 * modeling argument is enough. The description is calculated before the save, so the role is
	 * stored with it.
	 */
	@Override
	public PartnerLoanRole createNewMainDebtor(ModelingEntity modelingEntity, BasicLoan loan, MethodExecutionContext ctx) {
		PartnerLoanRole partnerLoanRole = new PartnerLoanRole();
		Partner partner = find(ModelingEntity.class, modelingEntity.getId()).getPartner();
		partnerLoanRole.setPartner(partner);
		partnerLoanRole.setPartnerDescription(partner.getDescription());
		partnerLoanRole.setPartnerRoleType("LOAMD");
		BusinessEntityDescriptor businessEntityDescriptor = new BusinessEntityDescriptor();
		businessEntityDescriptor.setId("cscollateral/PartnerLoanRole");
		// The role starts in the final node of the initial transition of the PartnerLoanRole state
		// machine, which is the first workflow state a new role of this type gets.
		partnerLoanRole.setState(stateMachineManager.getStateMachine(businessEntityDescriptor, null).getInitialTransition().getFinalNode().getId());
		descriptionManager.calculateDescription(partnerLoanRole);
		partnerLoanRole = save(partnerLoanRole, ctx);
		return partnerLoanRole;
	}

	/**
	 * Same construction as the overload above, but the partner is used as given and is not
	 * reloaded, so the caller must pass one whose description can be read.
	 */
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

	/**
	 * The relation attribute to compare comes from the element itself through
	 * getAttrNameInChangeItem, so one query shape serves loans, collaterals and assets. Hidden
	 * relations count as well, because the query has no hidden filter.
	 */
	public boolean isPartOfTheModel(AttachableToModel<?> attachableToModel, ModelingEntity modelingEntity) {
		TypedQuery<Long> query = getEntityManager().createQuery(
				"select count(distinct r.id) from ModelingElementRelation r where r.modelingEntity = :model and r." + attachableToModel.getAttrNameInChangeItem() + " = :element", Long.class);
		query.setParameter("element", attachableToModel);
		query.setParameter("model", modelingEntity);
		return query.getSingleResult() > 0;
	}

	/**
	 * Only rows with hidden = TRUE are counted. A relation whose hidden flag is null or false
	 * leaves the loan visible, and a loan with no relation in the modeling is reported as not
	 * hidden.
	 */
	public boolean isHiddenFromModel(BasicLoan loan, ModelingEntity modelingEntity) {
		TypedQuery<Long> countQuery = getEntityManager().createQuery("select count(r) from ModelingLoanRelation r where r.modelingEntity = :model and r.loan = :loan and r.hidden = :hidden",
				Long.class);
		long count = countQuery.setParameter("model", modelingEntity).setParameter("loan", loan).setParameter("hidden", Boolean.TRUE).getSingleResult();
		return count >= 1;
	}

	/**
	 * Sets hidden back to null, not to false, on this modeling's relations of the loan, of each
	 * linked collateral and of each such collateral's asset. The entities are managed after the
	 * reload, so the change is written at the next flush without an explicit save.
	 */
	public void showHiddenLoan(BasicLoan loan, ModelingEntity modelingEntity) {
		loan = find(BasicLoan.class, loan.getId());
		for (ModelingLoanRelation relation : loan.getModelingLoanRelations()) {
			if (relation.getModelingEntity().equals(modelingEntity))
				relation.setHidden(null);
		}
		for (LoanCollateralLink link : loan.getLoanCollateralLinks()) {
			for (ModelingCollateralRelation relation : link.getCollateral().getModelingCollateralRelations()) {
				if (relation.getModelingEntity().equals(modelingEntity))
					relation.setHidden(null);
			}
			for (ModelingAssetRelation relation : link.getCollateral().getCollateralAsset().getModelingAssetRelations()) {
				if (relation.getModelingEntity().equals(modelingEntity))
					relation.setHidden(null);
			}
		}
		// For a multi-purpose line, the relations of its child loans are shown again too. The
		// collaterals and assets of those child loans are not visited.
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
		// Both managers are looked up through EJBHelper. Only modelings in CREATED or proposed
		// state block the reset, so a partner whose modelings are all approved or activated still
		// gets the modelled limits cleared.
		ModelingManager modelingManager = EJBHelper.getInstance().getEjb(ModelingManager.class);
		BasicLoanManager loanManager = EJBHelper.getInstance().getEjb(BasicLoanManager.class);

		List<ModelingEntity> models = modelingManager.findByPartnerAndStates(partner, Sets.newHashSet(ModelingEntity.State.CREATED.name(), ModelingEntity.State.proposed.name()));
		if (models.isEmpty()) {
			List<BasicLoan> loans = loanManager.findActiveLoansByMainDebtors(Sets.newHashSet(partner));
			// The loans come back managed, so clearing both modelled limits is written at the next
			// flush without a save call.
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
			// Only loan relations carry modelled values. Collateral and asset relations are passed
			// over.
			if (relation instanceof ModelingLoanRelation) {
				BasicLoan loan = ((ModelingLoanRelation) relation).getLoan();
				loan.setModelledLimit(null);
				loan.setModelledLimitBccy(null);
			}
		}
	}

	/**
	 * The native count comes back as a BigDecimal, which is why it is cast before longValue. Any
	 * link row for the loan and collateral pair counts; no state of the loan or link is checked.
	 */
	public boolean hasActiveLink(BasicLoan loan, Collateral collateral) {
		Query nativeQuery = getEntityManager().createNativeQuery("select count(1) from CMS_LOAN_COLLATERAL_LINK link where link.COLLATERAL_ID = :collateralId and link.LOAN_ID = :loanId");
		nativeQuery.setParameter("collateralId", collateral.getId());
		nativeQuery.setParameter("loanId", loan.getId());
		long count = ((BigDecimal) nativeQuery.getSingleResult()).longValue();
		return count > 0;
	}

	/**
	 * Excludes the given modeling itself, every modeling of the same partner and activated
	 * modelings. The element id is written into the query text, while the modeling id and partner
	 * are bound as parameters.
	 */
	@Override
	public List<ModelingEntity> getRelatedModelings(AttachableToModel<?> attachableToModel, ModelingEntity modelingEntity) {
		List<ModelingEntity> relatedModelings = runJPQLQuery("select distinct rel.modelingEntity " + "from ModelingElementRelation rel " + "where rel.modelingEntity.id != ? "
				+ "and rel.modelingEntity.partner != ? " + "and rel.modelingEntity.state != 'activated' " + "and rel." + attachableToModel.getAttrNameInChangeItem() + " = "
				+ attachableToModel.getId(), ModelingEntity.class, modelingEntity.getId(), modelingEntity.getPartner());
		return relatedModelings;
	}

	/**
	 * A collateral is crossed when some active loan that it secures is not a visible member of the
	 * current modeling. Example: three active loans linked, two with non-hidden relations in the
	 * modeling, so 2 < 3 and the result is true. A collateral with no active loan is never
	 * crossed.
	 */
	@Override
	public boolean isCrossed(Collateral collateral, ModelingEntity currentModeling) {
		List<LoanCollateralLink> links = EJBHelper.getInstance().getEjb(LoanCollateralLinkManager.class).findAllLoanCollateralLinkWithLoanForCollateral(collateral);
		Set<Long> activeLoanIds = Sets.newHashSet();
		for (LoanCollateralLink link : links) {
			if (link.getLoan().isActive()) {
				activeLoanIds.add(link.getLoan().getId());
			}
		}
		if (activeLoanIds.isEmpty()) {
			return false;
		}
		// Relations with hidden null or 0 count as visible. Each matching relation row counts once
		// toward the number compared with the active loans.
		long connections = getEntityManager()
				.createQuery(
						"select count(rel.modelingEntity) from ModelingElementRelation rel where rel.modelingEntity = :currentModeling and (rel.hidden is NULL or rel.hidden = 0) and rel.loan.id in (:activeLoanIds)",
						Long.class).setParameter("currentModeling", currentModeling).setParameter("activeLoanIds", activeLoanIds).getSingleResult();
		if (logger.isDebugEnabled()) {
			logger.debug(collateral + " has " + connections + " active loan connection. Loans in modell from these: " + activeLoanIds.size() + " isCrossed = " + (connections < activeLoanIds.size()));
		}
		return connections < activeLoanIds.size();
	}

	/**
	 * Unlike the overload above, this one keeps every partner and the caller's own modeling,
	 * dropping only activated modelings.
	 */
	@Override
	public List<ModelingEntity> getRelatedModelings(AttachableToModel<?> attachableToModel) {
		List<ModelingEntity> relatedModelings = runJPQLQuery(
				"select distinct rel.modelingEntity " + "from ModelingElementRelation rel " + "where " + "rel.modelingEntity.state != 'activated' " + "and rel."
						+ attachableToModel.getAttrNameInChangeItem() + " = " + attachableToModel.getId(), ModelingEntity.class);
		return relatedModelings;
	}

	/**
	 * Rebuilds the bindings of the model, then recalculates the approval state of the graph connected to the given element.
	 */
	public void updateConnectedElement(ModelingEntity modelingEntity, MethodExecutionContext ctx, AttachableToModel<?> attachableToModel) {
		// All relations are rebuilt first, so the connected graph is derived from current rows.
		// The element is then added to that graph explicitly, so its own approval state is
		// recalculated along with its neighbours.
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
		// Uses getModelingGraph, which skips the delete_enabled calculation and the modelled-value
		// overlay, since only element membership matters here.
		updateConnectedElement(getModelingGraph(modelingEntity), modelingEntity, ctx);
	}

	private void updateConnectedElement(AllocationGraph allocationGraph, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
		// Runs before the null checks, so the caller's graph loses its deleted elements even when
		// the method returns without writing anything.
		allocationGraph.removeDeletedElements();
		if (modelingEntity == null) {
			logger.error("modelingEntity is null! ");
			return;
		} else if (modelingEntity.getId() == null) {
			logger.error("modelingEntity ID is null for modelname : " + modelingEntity.getModelName());
			return;
		}

		// Hidden flags exist only in the relation rows, so their ids are read before those rows
		// are deleted; otherwise every rebuilt relation would come back visible. The map always
		// holds all three class keys, so the lookups below never return null.
		Map<Class<?>, Set<Long>> hiddenElements = getAllElements(modelingEntity, true);
		// remove the existing relations of the model directly in the db
		Query deleteTheRelatedPart = getEntityManager().createNativeQuery("delete from cms_modeling_element_relation where model_id = :modelId");
		deleteTheRelatedPart.setParameter("modelId", modelingEntity.getId());
		deleteTheRelatedPart.executeUpdate();
		// Pushes the native delete and any pending changes to the database before the modeling is
		// reloaded.
		getEntityManager().flush();

		// Reload and refresh drop the in-memory relation collection that still lists the rows just
		// removed by the native statement, so the new relations attach to a current copy of the
		// modeling.
		modelingEntity = find(ModelingEntity.class, modelingEntity.getId());
		refresh(modelingEntity);

		// One relation is written per loan, collateral and asset left in the graph. An element
		// hidden before keeps hidden = true; an element new to the graph gets false. Example:
		// hidden loan ids {7} and graph loans 7 and 9 give relations with hidden true and false.
		for (BasicLoan basicLoan : allocationGraph.getLoans()) {
			ModelingLoanRelation modelingLoanRelation = new ModelingLoanRelation();
			modelingLoanRelation.setModelingEntity(modelingEntity);
			modelingLoanRelation.setLoan(basicLoan);
			modelingLoanRelation.setHidden(hiddenElements.get(BasicLoan.class).contains(basicLoan.getId()));
			getCrudManager().save(modelingLoanRelation, ctx, false, false);
		}

		for (Collateral collateral : allocationGraph.getCollaterals()) {
			ModelingCollateralRelation modelingCollateralRelation = new ModelingCollateralRelation();
			modelingCollateralRelation.setModelingEntity(modelingEntity);
			modelingCollateralRelation.setCollateral(collateral);
			modelingCollateralRelation.setHidden(hiddenElements.get(Collateral.class).contains(collateral.getId()));
			getCrudManager().save(modelingCollateralRelation, ctx, false, false);
		}
		getCrudManager().getEntityManager().flush();

		for (CollateralAsset asset : allocationGraph.getAssets()) {
			ModelingAssetRelation modelingAssetRelation = new ModelingAssetRelation();
			modelingAssetRelation.setModelingEntity(modelingEntity);
			modelingAssetRelation.setCollateralAsset(asset);
			modelingAssetRelation.setHidden(hiddenElements.get(CollateralAsset.class).contains(asset.getId()));
			getCrudManager().save(modelingAssetRelation, ctx, false, false);
		}
		getCrudManager().save(modelingEntity, ctx, false, false);
	}

	public boolean isNewlyCreatedInModel(AttachableToModel<?> entity, ModelingEntity modelingEntity) {
		return isNewlyCreatedInModel(entity, modelingEntity, false);
	}

	/**
	 * Looks for a change item of type "new" for the element in this modeling; elements other than
	 * assets, loans and collaterals never match. In strict mode the item must also have no synch
	 * parent, meaning it was created in this modeling and not copied from another one. Example: a
	 * collateral copied in from a proposed modeling counts as new when not strict, but not when
	 * strict.
	 */
	@Override
	public boolean isNewlyCreatedInModel(AttachableToModel<?> entity, ModelingEntity modelingEntity, boolean strict) {
		ChangeItem newChangeItem = null;
		if (entity instanceof CollateralAsset) {
			List<AssetChangeItem> changeItems = changeItemManager.getChangeItemByElementAndModel((CollateralAsset) entity, modelingEntity, "new");
			// Only the first "new" item is inspected, so the strict test depends on that item
			// alone.
			newChangeItem = changeItems.isEmpty() ? null : changeItems.get(0);
		} else if (entity instanceof BasicLoan) {
			List<LoanChangeItem> changeItems = changeItemManager.getChangeItemByElementAndModel((BasicLoan) entity, modelingEntity, "new");
			newChangeItem = changeItems.isEmpty() ? null : changeItems.get(0);
		} else if (entity instanceof Collateral) {
			List<CollateralChangeItem> changeItems = changeItemManager.getChangeItemByElementAndModel((Collateral) entity, modelingEntity, "new");
			newChangeItem = changeItems.isEmpty() ? null : changeItems.get(0);
		}
		boolean isNew;
		if (strict)
			isNew = newChangeItem != null && newChangeItem.getSynchParentChangeItem() == null;
		else
			isNew = newChangeItem != null;
		return isNew;
	}

    /**
     * Builds the full graph with modelled values, drops deleted elements and reads the
     * collateral's neighbours. Only neighbours whose data is a BasicLoan are returned, which
     * includes multi-purpose lines. A collateral missing from the graph yields an empty list.
     */
    @Override
    public List<BasicLoan> getConnectedLoans(Collateral collateral, ModelingEntity modelingEntity) {
        AllocationGraph allocationGraph = modelingEntityToGraph(modelingEntity);
        allocationGraph.removeDeletedElements();
        Node node = allocationGraph.getNode(GraphElement.COLLATERAL.getElementId(collateral.getId()));
        List<BasicLoan> loans = Lists.newArrayList();
        if (node != null) {
            Iterator<Edge> edgeIterator = node.getEdgeIterator();
            while (edgeIterator.hasNext()) {
                Edge edge = edgeIterator.next();
                Node opposite = edge.getOpposite(node);
                Object attribute = opposite.getAttribute("graphElementData");
                if (attribute instanceof BasicLoan) {
                    loans.add((BasicLoan) attribute);
                }
            }
        }
        return loans;
    }

    /**
     * Activation is allowed only when every check passes: no asset in the modeling is left without
     * collaterals; no virtual loan outside the exemptions and outside the configured product codes
     * remains; every related collateral is activated or terminated and has no state change to
     * markedForTermination; and no pending relation change item sits on a collateral of the
     * modeling.
     */
    @Override
    public boolean preConditionOfModelActivation(ModelingEntity modelingEntity) {
        AllocationGraph graph = modelingEntityToGraph(modelingEntity);
        BasicLoanManager loanManager = EJBHelper.getInstance().getEjb(BasicLoanManager.class);

        List<BasicLoan> basicLoans = runJPQLQuery("select rel.loan from ModelingLoanRelation rel " + "where rel.modelingEntity = ?", BasicLoan.class, modelingEntity);
        List<Collateral> collaterals = runJPQLQuery("select rel.collateral from ModelingCollateralRelation rel " + "where rel.modelingEntity = ?", Collateral.class, modelingEntity);

        long orphanedAssets = getEntityManager().createQuery("select count(rel) from ModelingAssetRelation rel " + "where rel.collateralAsset.collaterals.size = 0 and rel.modelingEntity = :model", Long.class)
            .setParameter("model", modelingEntity)
            .getSingleResult();

        boolean fulfillPrecondition = orphanedAssets == 0;

        // Active multi-purpose lines that the loan manager reports as unsecured in this modeling
        // are collected, because they and their child loans are exempt from the virtual loan check
        // below.
        List<BasicLoan> activeMpls = Lists.newArrayList(Collections2.filter(basicLoans, new Predicate<BasicLoan>() {
            public boolean apply(BasicLoan input) {
                return input.isMultiPurposeLine() && input.isActive() && !loanManager.isSecured(input, false, modelingEntity);
            }
        }));
        
        
        List<BasicLoan> exceptions = Lists.newArrayList();
        // For each such MPL, the loans reached by its loan-MPL edges in the graph join the
        // exemption list, and so does the MPL itself. An MPL with no node in the graph only
        // exempts itself.
        for (BasicLoan mpl : activeMpls) {
        	Node mplNode = graph.getNode(mpl.getId(), mpl.getGraphElement());
        	
        	// get loans secured by MPL
        	if (mplNode != null) {
				for (Edge mplLoanLinkEdge : graph.getEachLoanByMPL(mplNode)) {
					BasicLoan loan = (BasicLoan) mplLoanLinkEdge.getOpposite(mplNode).getAttribute("graphElementData");
					exceptions.add(loan);
				}
        	}
        	// add the mpl itself to exceptions
        	exceptions.add(mpl);
        }
        // A single non-exempt virtual loan whose product code is not in the configured set is
        // enough to block activation, so the loop stops at the first one.
        for (BasicLoan basicLoan : basicLoans) {
        	if(exceptions.contains(basicLoan)) {
        		continue;
        	}	
        	// check only virtual loans
        	if (basicLoan.isVirtual() && !isActivatedPDBLoan(basicLoan)) {
        		fulfillPrecondition = false;
        		break;
        	}
        }

        // The query is built once and rerun with each collateral bound in turn. It counts items of
        // this modeling that set the collateral's state to markedForTermination.
        TypedQuery<Long> markedForTerminationQ = getEntityManager().createQuery(
            "select count(id) from CollateralChangeItem where model = :model and collateral = :collateral and fieldNewValue = 'markedForTermination' and fieldName = 'state'", Long.class);
        markedForTerminationQ.setParameter("model", modelingEntity);

        if (fulfillPrecondition) {
            for (Collateral collateral : collaterals) {
                markedForTerminationQ.setParameter("collateral", collateral);
                if (!Lists.newArrayList("activated", "terminated").contains(collateral.getState()) || markedForTerminationQ.getSingleResult() > 0) {
                    fulfillPrecondition = false;
                }
            }
        }

        // Runs only if everything else passed. Any relation change item whose collateral has a
        // relation row in this modeling makes the count non-zero and blocks activation.
        if (fulfillPrecondition) {
            BigDecimal numberOfChangeItems = (BigDecimal) this.getEntityManager().createNativeQuery(
                "SELECT count(ci.ID) FROM CMS_CHANGE_ITEM ci RIGHT JOIN CMS_MODELING_ELEMENT_RELATION mer ON ci.COLLATERAL_RELATION_ID=mer.COLLATERAL_ID AND ci.MODEL_ID=mer.MODEL_ID WHERE ci.DTYPE='RelationChangeItem' AND ci.MODEL_ID=:modelId").
                setParameter("modelId", modelingEntity.getId()).getSingleResult();
            fulfillPrecondition = numberOfChangeItems.equals(BigDecimal.ZERO);
        }
        return fulfillPrecondition;
    }

	/**
	 * A loan matches when its logical product code is in the configured set. With the property
	 * missing, the default set from getActivatedPDBProductCodes is used.
	 */
	public boolean isActivatedPDBLoan(BasicLoan loan) {
		Set<String> activatedPDBProductCodes = getActivatedPDBProductCodes();
		logger.debug("Activated product codes via system properties (cscollateral, PDB, pdb_related_loans) {}", activatedPDBProductCodes);
		return activatedPDBProductCodes.contains(loan.getLogicalProductCode());
	}

	/**
	 * Reads a comma-separated list from the system property and trims each entry, so " A, B" gives
	 * {"A", "B"}. A missing property is swallowed, and the two built-in codes are returned
	 * instead.
	 */
	@Override
	public Set<String> getActivatedPDBProductCodes() {
		String propertyValueAsString = null;
		try {
			propertyValueAsString = systemPropertyManager.getPropertyValueAsString("cscollateral", "pdb", "PDB_RELATED_LOANS");
		} catch (SystemPropertyNotFoundException e) {
			//not found
		}
		return propertyValueAsString == null ? Sets.newHashSet("1000004-503", "1000006-504")
					: Lists.newArrayList(propertyValueAsString.split(",")).stream()
						.map(String::trim)
						.collect(Collectors.toSet());
	}
    
    /**
     * Does nothing unless the modeling is non-null, in state approved and passes
     * preConditionOfModelActivation. An unknown state string makes State.valueOf throw. Allocation
     * runs only when validation passes, but the state moves to activated in either case.
     */
    @Override
    public void activateModel(ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        if (modelingEntity != null && ModelingEntity.State.valueOf(modelingEntity.getState()) == ModelingEntity.State.approved && preConditionOfModelActivation(modelingEntity)) {
            if (modelValidation.validateAllocationRun(modelingEntity).isValid()) {
                allocationRunManager.runAllocation(modelingEntity, ctx);
            }
            String previousState = modelingEntity.getState();
            modelingEntity.setState("activated");
            modelingEntity.setStateChangeDate(new Date());

            // The modeling is saved before modelled values are reset and history is written, so
            // both see it as activated.
            modelingEntity = this.save(modelingEntity, ctx);

            resetModeledValues(modelingEntity);
            createModelingHistory(ModelingHistory.ActionTypes.MODEL_STATUS_CHANGE, ModelingHistory.EntityTypes.MODEL, MDC.get("userName"), "The state was changed from: " + previousState + " to: "
                    + modelingEntity.getState() + " for model: " + modelingEntity.getModelName(), modelingEntity, ctx);

            // Flushes the new state and history before the snapshot is taken, so the snapshot's
            // queries and graph see the activated modeling and it is stored with state FIN.
            getEntityManager().flush();
            createSnapshotByModelingEntity(modelingEntity, ctx);
        }
    }

    /**
     * The handler is chosen by the element's type and returns its own graph. onDeleteNode treats
     * that graph as the set of removed nodes.
     */
    public <E extends AttachableToModel<?>> AllocationGraph deleteModelingElement(E modelingElement, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        return deleteElementHandlerFactory.getDeleteElementHandler(modelingElement).deleteElement(modelingElement, modelingEntity, ctx);
    }

    /**
     * The handler is chosen from the caller's objects, while the handler itself receives instances
     * reloaded by JPA class and id, so it works on entities managed by the current context.
     */
    @Override
    public <S extends AttachableToModel<?>, T extends AttachableToModel<?>> void createConnection(
        S sourceElement, T targetElement, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        connectHandlerFactory.getConnectionHandler(sourceElement, targetElement).createConnection(
            (S) this.find(sourceElement.getJpaClass(), sourceElement.getId()),
            (T) this.find(targetElement.getJpaClass(), targetElement.getId()),
            modelingEntity, ctx
        );
    }

    /**
     * Every target is loaded with the JPA class of the first target, so the list must hold one
     * element type. The handler is chosen from the source and the first target, and an empty list
     * fails at get(0).
     */
    public <S extends AttachableToModel<?>, T extends AttachableToModel<?>> void createConnections(
        S sourceElement, List<T> targetElements, ModelingEntity modelingEntity, MethodExecutionContext ctx) {

        List<T> foundList = new ArrayList<>();
        for (T t: targetElements) {
            foundList.add((T) this.find(targetElements.get(0).getJpaClass(), t.getId()));
        }
        connectHandlerFactory.getConnectionHandler(sourceElement, targetElements.get(0)).createConnections(
            (S) this.find(sourceElement.getJpaClass(), sourceElement.getId()),
            foundList, modelingEntity, ctx
        );
    }

    /**
     * Both elements are reloaded and unwrapped from Hibernate proxies, so the handler gets
     * instances of the real entity subclasses.
     */
    public <S extends AttachableToModel<?>, T extends AttachableToModel<?>> void dropConnection(S sourceElement, T targetElement, ModelingEntity modelingEntity, MethodExecutionContext ctx) {

        S source = (S) this.find(sourceElement.getJpaClass(), sourceElement.getId());
        T target = (T) this.find(targetElement.getJpaClass(), targetElement.getId());
        if (source instanceof HibernateProxy) {
            source = (S) (((HibernateProxy) source).getHibernateLazyInitializer().getImplementation());
        }
        if (target instanceof HibernateProxy) {
            target = (T) (((HibernateProxy) target).getHibernateLazyInitializer().getImplementation());
        }

        connectHandlerFactory.getConnectionHandler(sourceElement, targetElement).dropConnection(source, target, modelingEntity, ctx);
    }

    /**
     * Keeps loan removability on and ignores no change items.
     */
    @Override
    public AllocationGraph modelingEntityToGraph(ModelingEntity m, boolean withModifiedChanges) {
        return modelingEntityToGraph(m, withModifiedChanges, Sets.newHashSet());
    }

    /**
     * A lighter build for membership work: no modelled-value overlay and no delete_enabled
     * attributes on loan nodes.
     */
    @Override
    public AllocationGraph getModelingGraph(ModelingEntity modelingEntity) {
    	return modelingEntityToGraph(modelingEntity, false, Sets.newHashSet(), false);
    }
    
    @Override
    public AllocationGraph modelingEntityToGraph(ModelingEntity m, boolean withModifiedChanges, Set<Long> ignoredChanges) {
    	return modelingEntityToGraph(m, withModifiedChanges, ignoredChanges, true);
    }

    /**
     * Reloads the modeling, finds the clusters touched by its loan change items, builds one graph
     * from those clusters plus loans whose cluster is not saved yet, replays the modeling's change
     * items on it, then removes terminated elements. Change item ids in ignoredChanges are left
     * out of both steps, which lets a caller see the graph as if those changes did not exist.
     */
    public AllocationGraph modelingEntityToGraph(ModelingEntity m, boolean withModifiedChanges, Set<Long> ignoredChanges, boolean calculateLoanRemovability) {
        ModelingEntity modelingEntity = this.find(ModelingEntity.class, m.getId());
        // Refresh the modeling entity from the database, keeping its current state
        String modelingState = modelingEntity.getState();
        // A refresh overwrites in-memory changes with database values, so the state is saved
        // beforehand and put back; a state set by the caller but not yet flushed survives the
        // rebuild.
        this.getCrudManager().getEntityManager().refresh(modelingEntity);
        modelingEntity.setState(modelingState);
        Set<Long> differentClusters = Sets.newHashSet();
        List<LoanChangeItem> loanChangeItems = Lists.newArrayList();

        for (ChangeItem changeItem : modelingEntity.getChangeItems()) {
            if (ignoredChanges.contains(changeItem.getId())) {
                continue;
            }
            // Items are unwrapped from proxies so the instanceof test sees their real class.
            if (changeItem instanceof HibernateProxy) {
                changeItem = (ChangeItem) ((HibernateProxy) changeItem).getHibernateLazyInitializer().getImplementation();
            }
            if (changeItem instanceof LoanChangeItem) {
                loanChangeItems.add((LoanChangeItem) changeItem);
            }
        }

        AllocationGraph loansWithoutCluster = new AllocationGraph("loansWithoutCluster");

        for (LoanChangeItem changeItem : loanChangeItems) {
            BasicLoan basicLoan = changeItem.getLoan();

            // Loans without any cluster object are not collected here. A cluster object with a
            // null id has not been stored yet, so its loan is put into a separate graph instead of
            // being looked up by cluster.
            if (basicLoan.getAllocationCluster() != null) {
                basicLoan = EJBHelper.getInstance().getEjb(CSBatchManager.class).getImplementation(basicLoan);
                if (basicLoan.getId() != null) {
                    BasicLoan loan = this.find(BasicLoan.class, basicLoan.getId());
                    basicLoan = loan != null ? loan : basicLoan;
                }
                Long clusterId = basicLoan.getAllocationCluster().getId();
                if (clusterId == null) {
                    loansWithoutCluster.addLoanProduct(basicLoan);
                } else if (!differentClusters.contains(clusterId)) {
                    differentClusters.add(clusterId);
                }
            }
        }

        // With no cluster ids an empty graph stands in. Strict mode is switched off so that
        // merging nodes with ids already present does not raise an error.
        Graph mergedClusters = differentClusters.isEmpty() ? new AllocationGraph("emptyClusters", false, false) : graphConverter.allocationClusterToGraph(differentClusters, modelingEntity);

        mergedClusters.setStrict(false);

        // Components reached only by other partners' loans in shared clusters are flagged
        // HIDDEN_ELEMENT here. Those flags are later used by applyHiding.
        this.signSharedItemNodes(mergedClusters, modelingEntity.getPartner().getCluid(), modelingEntity.getPartner().getEssoGroupCluid());

        Graphs.mergeIn(mergedClusters, loansWithoutCluster);

        // Both branches above must produce an AllocationGraph for this cast to hold.
        AllocationGraph allocationGraph = (AllocationGraph) mergedClusters;

        // patch with modeling settings
        this.patchWithModel(allocationGraph, modelingEntity, ignoredChanges, differentClusters);

        // remove terminated elements
        allocationGraph.removeTerminatedElements();

        // Each loan node gets its delete_enabled attribute for the current modeling; see
        // calculateLoanRemovability.
        if (calculateLoanRemovability) {
        	for (BasicLoan loan : allocationGraph.getLoans()) {
        		this.calculateLoanRemovability(loan, allocationGraph, modelingEntity);
        	}
        }
        // The loans in the graph get their modelled limits copied onto the amount fields by
        // applyModelledChanges, which detaches them first. The merged copy is only used to
        // initialize the loan and its child loans and is then detached again, so the overwritten
        // figures are not written back at flush.
        if (withModifiedChanges) {
            for (BasicLoan basicLoan : allocationGraph.getLoans()) {
                this.applyModelledChanges(basicLoan);
                BasicLoan bloan = this.getCrudManager().getEntityManager().merge(basicLoan);
                Hibernate.initialize(bloan);
                if(bloan != null) {
                    Hibernate.initialize(bloan.getLoans());
                }
                this.getCrudManager().getEntityManager().detach(bloan);

            }
        }
        return allocationGraph;
    }

    public ModelingEntity findById(Long id) {
        return find(ModelingEntity.class, id);
    }

    /**
     * Picks the modeling's snapshot with the latest createTime. createSnapshotByModelingEntity
     * treats a missing snapshot as null.
     */
    public ModelingSnapshots getLastSnapshotByModel(ModelingEntity modelingEntity) {
        return runJPQLQueryWithSingleResult("select s from ModelingSnapshots s where s.modelingEntity = ? and s.createTime = (select max(s.createTime) from ModelingSnapshots s where s.modelingEntity = ?)",
            ModelingSnapshots.class, modelingEntity, modelingEntity);
    }

    /**
     * Applies only to a stored loan whose links are not loaded yet. It reads the loan again with a
     * join on loanCollateralLinks and copies the loaded collection onto the given instance, which
     * may be detached. If nothing is found, the loan keeps its links unchanged.
     */
    private void fetchLoanCollateralLinks(BasicLoan loan) {
        if (loan.getId() != null && !Hibernate.isInitialized(loan.getLoanCollateralLinks())) {
            Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("entityId", loan.getId());
            List<Join> joins = Lists.newArrayList(new Join("loanCollateralLinks"));
            List<BasicLoan> entities = getCrudManager().findByExpression(BasicLoan.class, filter, null, params, joins, null, null, false);
            if (CollectionUtils.isNotEmpty(entities)) {
                loan.setLoanCollateralLinks(entities.get(0).getLoanCollateralLinks());
            }
        }
    }

    /**
     * Sets the "delete_enabled" attribute of the loan's node in the graph.
     */
    private void calculateLoanRemovability(BasicLoan loan, AllocationGraph allocationGraph, ModelingEntity modelingEntity) {
        // A loan without a node in the graph is left alone. Every later rule can only turn the
        // flag to false, so once false it stays false for the rest of this call.
        Node loanNode = allocationGraph.getNode(loan.getId(), loan.getGraphElement());
        if (null == loanNode) {
            return;
        }
        // by default the loan is removable
        loanNode.setAttribute("delete_enabled", true);
        if (modelingEntity.getState().equals(ModelingEntity.State.activated.name())) {
            // The loan cannot be removed from activated model
            loanNode.setAttribute("delete_enabled", false);
            return;
        }
        // For a loan whose main debtor is another partner, only relation change items in this
        // modeling matter, and the remaining rules are skipped.
        if (this.haveDifferentPartners(modelingEntity, loan.getMainDebtor())) {
            Collection<RelationChangeItem> connectionChangeItems = this.getChangeItemsOfLoan(loan, modelingEntity, RelationChangeItem.class);
            if (!connectionChangeItems.isEmpty()) {
                // The loan has relation changes in this model, it cannot be removed
                loanNode.setAttribute("delete_enabled", false);
            }
            return;
        }
        // Only active loans go through the link and change item checks. The virtual-loan check at
        // the end applies to any loan.
        if (loan.isActive()) {
            this.fetchLoanCollateralLinks(loan);
            // The links are loaded on demand first, because the loan may be detached with a lazy
            // collection.
            for (LoanCollateralLink loanCollateralLink : loan.getLoanCollateralLinks()) {
                Collateral collateral = loanCollateralLink.getCollateral();
                if (collateral.isMarkedForTermination()) {
                    // The collateral of the loan is marked for termination it
                    // cannot be removed
                    loanNode.setAttribute("delete_enabled", false);
                }
            }
            Collection<RelationChangeItem> connectionChangeItems = this.getChangeItemsOfLoan(loan, modelingEntity, RelationChangeItem.class);
            for (RelationChangeItem relationChangeItem : connectionChangeItems) {
                if (relationChangeItem.getChangeType().equals("created")) {
                    // The connection between the loan and the collateral has
                    // been established, it cannot be removed
                    loanNode.setAttribute("delete_enabled", false);
                }
                if (relationChangeItem.getChangeType().equals("deleted")) {
                    // A deleted connection blocks removal unless the model is
                    // in the created state and the change has no synchronization parent
                    if (!modelingEntity.getState().equals(ModelingEntity.State.CREATED.name()) || relationChangeItem.getSynchParentChangeItem() != null) {
                        loanNode.setAttribute("delete_enabled", false);
                    }
                }
            }
            Collection<LoanChangeItem> loanChangeItems = this.getChangeItemsOfLoan(loan, modelingEntity, LoanChangeItem.class);
            for (LoanChangeItem loanChangeItem : loanChangeItems) {
                if (loanChangeItem.getSynchParentChangeItem() != null) {
                    // The loan change has a synchronization parent, it cannot be removed
                    loanNode.setAttribute("delete_enabled", false);
                }
                // This check does not depend on the item, so it only matters when the loan has at
                // least one loan change item in the modeling.
                if (loanIsPartOfHigherAndNotActiveModel(modelingEntity, loan)) {
                    // The loan is part of model with higher priority and that
                    // model is not activated.
                    loanNode.setAttribute("delete_enabled", false);
                }

            }
        }
        if (loan.isVirtual() && loanIsPartOfHigherAndNotActiveModel(modelingEntity, loan)) {
            // The virtual loan is part of model with higher priority
            // and that model is not activated.
            loanNode.setAttribute("delete_enabled", false);
        }

    }

    /**
     * The id comparison covers the case where one side is a proxy and the other a loaded instance,
     * so equals alone would not match. Example: the modeling partner with id 5 and a role partner
     * proxy with id 5 are treated as the same partner.
     */
    private boolean haveDifferentPartners(ModelingEntity model, PartnerRole role) {
        return !(model.getPartner().equals(role.getPartner()) || model.getPartner().getId().equals(role.getPartner().getId()));
    }

    /**
     * Looks only at other modelings of the loan's own main debtor. The enum ordinal serves as
     * priority: the method returns true when such a modeling is not activated and its state comes
     * later in the enum than this modeling's state. Example: ordinals 0 here and 1 in another
     * non-activated modeling give true.
     */
    private boolean loanIsPartOfHigherAndNotActiveModel(ModelingEntity modelingEntity, BasicLoan loan) {
        List<ModelingEntity> otherModelings = this.getCrudManager().runJPQLQuery(
            "select rel.modelingEntity from ModelingLoanRelation rel " + "where rel.loan = ? and rel.modelingEntity != ? and rel.modelingEntity.partner = rel.loan.mainDebtor.partner",
            ModelingEntity.class, loan, modelingEntity);
        ModelingEntity.State thisModelsState = ModelingEntity.State.valueOf(modelingEntity.getState());

        // Loan is part of higher model (that model has higher state priority)
        // and the model are not activated.
        for (ModelingEntity otherModeling : otherModelings) {
            ModelingEntity.State otherModelsState = ModelingEntity.State.valueOf(otherModeling.getState());

            if (otherModelsState != ModelingEntity.State.activated && otherModelsState.ordinal() > thisModelsState.ordinal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Filters the modeling's items by the requested class and keeps those that reference the loan:
     * a loan item's loan, a loan-MPL item's child loan or MPL, or a relation item's basicLoan.
     * Loans are matched with equals.
     */
    private <T extends ChangeItem> Collection<T> getChangeItemsOfLoan(BasicLoan loan, ModelingEntity modelingEntity, Class<T> clazz) {
        return modelingEntity.getChangeItems().stream().filter(clazz::isInstance).map(clazz::cast)
            .filter(item ->
                (item instanceof LoanChangeItem && ((LoanChangeItem) item).getLoan().equals(loan))
                    || (item instanceof LoanMplChangeItem && ((LoanMplChangeItem) item).getChildLoan().equals(loan))
                    || (item instanceof LoanMplChangeItem && ((LoanMplChangeItem) item).getMpl().equals(loan))
                    || (item instanceof RelationChangeItem && ((RelationChangeItem) item).getBasicLoan().equals(loan))
            )
            .collect(Collectors.toList());
    }


    //region helper classes
    public static class ChangeItemComparatorByChangeType implements Comparator<ChangeItem> {

        /**
         * Ranks by change type: new 0, added 1, selectedLoan 2, deleted 3, created 4. For example,
         * an "added" item sorts before a "deleted" one.
         */
        private Map<String, Integer> priority = Maps.newHashMap();

        /**
         * Package-private constructor, so only code in this package can create the comparator;
         * patchWithModel is one such caller.
         */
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
            // Any change type outside these five, or null, throws a NullPointerException when
            // unboxed.
            return priority.get(o1.getChangeType()).compareTo(priority.get(o2.getChangeType()));
        }
    }

    /**
     * This orders change items by type so that the elements they refer to are copied before the
     * items that depend on them.
     * <p>
     * Orders by item kind in ascending order: asset, collateral, loan, relation, loan MPL. An
     * unmapped descriptor id throws a NullPointerException.
     */
    public static class ChangeItemComparator implements java.util.Comparator<ChangeItem>{
        private Map<String, Integer> priority = Maps.newHashMap();

        /**
         * The keys are the descriptor ids of the five change item classes. compare matches them
         * against each item's own descriptor id.
         */
        ChangeItemComparator () {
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
            // Every item must be one of the five types in the map. Any other descriptor id gives a
            // null priority, and the unboxing throws a NullPointerException. The sort is
            // ascending, so assets (0) come first and loan-MPL items (4) come last.
            return priority.get(o1.getBusinessEntityDescriptorId()).compareTo(priority.get(o2.getBusinessEntityDescriptorId()));
        }
    }
    //endregion


    private void collectRelatedModelings(Set<ModelingEntity> relatedModeling, ModelingEntity startedFrom) {
        // Starts the walk with an empty visited set.
        collectRelatedModelings(relatedModeling, startedFrom, Sets.<ModelingEntity>newHashSet());
    }

    /**
     * Walks synch links depth-first. For each change item of a modeling, the modeling of every
     * synch child is explored and then recorded. The visited set stops cycles between modelings.
     * The starting modeling ends up in the result only if a child reached along the way belongs to
     * it.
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

    /**
     * Gathers the modelings that hold copies of this modeling's change items, so the caller can
     * update them after the deletion.
     */
    @Override
    public Set<ModelingEntity> discardProposedModel(ModelingEntity modelToDiscard, MethodExecutionContext ctx) {
        Set<ModelingEntity> relatedModelings = Sets.newHashSet();
        collectRelatedModelings(relatedModelings, modelToDiscard);

        Set<ChangeItem> changeItems = modelToDiscard.getChangeItems();
        for (ChangeItem changeItem : changeItems) {
            // When an item has more than one copy, the copy in the most advanced modeling becomes
            // the new root and the other copies point to it. A single copy keeps its link as is.
            Set<ChangeItem> synchChildChangeItems = changeItem.getSynchChildChangeItems();
            for (ChangeItem synchChildChangeItem : synchChildChangeItems) {

                ChangeItem mostUpToDatedChild = getMostUpToDatedChild(changeItem.getSynchChildChangeItems(), synchChildChangeItem);
                if (changeItem.getSynchChildChangeItems().size() > 1) {
                    // Example: copies A in a proposed modeling and B in a modeling whose state has
                    // a higher ordinal; B loses its synch parent and A gets B as its parent.
                    synchChildChangeItem.setSynchParentChangeItem(mostUpToDatedChild.equals(synchChildChangeItem) ? null : mostUpToDatedChild);
                    save(synchChildChangeItem, ctx);
                }
            }
            save(changeItem, ctx);

        }

        // Flushes the relinking and refreshes the modeling and its items, so the delete works from
        // current database state rather than stale in-memory links.
        getCrudManager().getEntityManager().flush();

        refresh(modelToDiscard);
        for (ChangeItem changeItem : modelToDiscard.getChangeItems()) {
            refresh(changeItem);
        }

        delete(modelToDiscard, ctx);

        return relatedModelings;
    }

    /**
     * Starts from the given child and moves to any sibling whose modeling has a higher state
     * ordinal. A tie on state is won by the later stateChangeDate, and only when both dates are
     * set. The winning child item is returned.
     */
    private ChangeItem getMostUpToDatedChild(Set<ChangeItem> synchChildChangeItems, ChangeItem startedFrom) {
        ChangeItem item = startedFrom;
        ModelingEntity mostUpToDatedModel = startedFrom.getModel();

        for (ChangeItem synchChildChangeItem : synchChildChangeItems) {
            ModelingEntity model = synchChildChangeItem.getModel();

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

    /**
     * The default graph includes the modelled-value overlay.
     */
    @Override
    public AllocationGraph modelingEntityToGraph(ModelingEntity m) {
        return modelingEntityToGraph(m, true);
    }

    /**
     * Collaterals shown in the graph in state "modeled" move to "approved". activateModel then
     * runs only if the modeling is approved and passes its preconditions.
     */
    @Override
    public void approveCollaterals(ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        for (Node node : modelingEntityToGraph(modelingEntity).getEachNode(GraphElement.COLLATERAL)) {
            Collateral collateral = (Collateral) node.getAttribute("graphElementData");

            if (Lists.newArrayList("modeled").contains(collateral.getState())) {
                collateral.setState("approved");
                super.save(collateral, ctx);
            }
        }
        activateModel(modelingEntity, ctx);
    }

    /**
     * The modeling is reloaded to read its change items. The caller's modelingEntity is what each
     * updater receives.
     */
    public void patchWithModel(AllocationGraph mergedClusters, ModelingEntity modelingEntity, Set<Long> ignoredChanges, Set<Long> differentClusters) {
        ModelingEntity m = find(ModelingEntity.class, modelingEntity.getId());
        List<ChangeItem> changeItems = Lists.newArrayList(m.getChangeItems());
        // Collections.sort is stable, so sorting by kind and then by change type makes change type
        // the main key and kind the tie-breaker. Example: relation-created, loan-added,
        // asset-added become asset-added, loan-added, relation-created.
        Collections.sort(changeItems, new ChangeItemComparator());
        Collections.sort(changeItems, new ChangeItemComparatorByChangeType());

        Set<Long> appliedChangeItemIds = Sets.newHashSet();

        for (ChangeItem changeItem : changeItems) {
            // Unwrapped so its descriptor id and getParentChangeItem come from the real subclass.
            if (changeItem instanceof HibernateProxy) {
                changeItem = (ChangeItem) ((HibernateProxy) changeItem).getHibernateLazyInitializer().getImplementation();
            }

            ChangeItem parentChangeItem = changeItem.getParentChangeItem();
            if (parentChangeItem instanceof HibernateProxy) {
                parentChangeItem = (ChangeItem) ((HibernateProxy) parentChangeItem).getHibernateLazyInitializer().getImplementation();
            }

            // A parent not yet applied is replayed first, so the child finds its parent's effect
            // in the graph. findByIdAndType reloads the parent as its concrete class. An ignored
            // parent is marked as applied without being replayed. A parent's own parent is not
            // followed here.
            if (parentChangeItem != null && !appliedChangeItemIds.contains(parentChangeItem.getId())) {
                parentChangeItem = changeItemManager.findByIdAndType(parentChangeItem);
                if (!ignoredChanges.contains(parentChangeItem.getId())) {
                    graphUpdaterFactory.getUpdater(parentChangeItem.getBusinessEntityDescriptorId()).updateGraph(mergedClusters, parentChangeItem, differentClusters, modelingEntity);
                }
                appliedChangeItemIds.add(parentChangeItem.getId());
            }

            // The id set makes sure each item is replayed at most once, whether it comes up as a
            // parent or in its own turn.
            if (!appliedChangeItemIds.contains(changeItem.getId())) {
                if (!ignoredChanges.contains(changeItem.getId())) {
                    graphUpdaterFactory.getUpdater(changeItem.getBusinessEntityDescriptorId()).updateGraph(mergedClusters, changeItem, differentClusters, modelingEntity);
                }
                appliedChangeItemIds.add(changeItem.getId());
            }
        }
    }


    /**
     * Uses the graph without the modelled-value overlay.
     */
    @Override
    public Set<Collateral> getCollateralListForModelingById(Long modelId) {
        ModelingEntity modelingEntity = find(ModelingEntity.class, modelId);
        return getCollateralListForModeling(modelingEntityToGraph(modelingEntity, false), modelingEntity);
    }

    /**
     * Each collateral found in the graph is reloaded. Its asset and the asset's type settings are
     * replaced by their unwrapped implementations, so consumers get real instances rather than
     * Hibernate proxies.
     */
    public Set<Collateral> getCollateralListForModeling(AllocationGraph allocationGraph, ModelingEntity modelingEntity) {
        Set<Collateral> collaterals = new HashSet<>();
        for (Node node : allocationGraph.getEachNode(GraphElement.COLLATERAL)) {
            Collateral collateral = (Collateral) node.getAttribute("graphElementData");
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
            collaterals.add(collateral);
        }
        return collaterals;
    }

    /**
     * Picks collaterals that are approved, or activated or preactivated with a pending relation in
     * this modeling. For example, an activated collateral without a pending relation is left out.
     */
    public List<Collateral> getCollateralsForBulkActivation(Long modelingId) {
        List<Collateral> result = new ArrayList<Collateral>();
        ModelingEntity modelingEntity = find(ModelingEntity.class, modelingId);
        Set<Collateral> collaterals = getCollateralListForModeling(modelingEntityToGraph(modelingEntity), modelingEntity);

        for (Collateral collateral : collaterals) {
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

    /**
     * Returns the ids of every loan and MPL node in the modeling graph that is not already
     * connected to the collateral in this modeling.
     */
    public Set<Long> getConnectableLoanIdsForCollateralByModeling(Collateral collateral, ModelingEntity modelingEntity) {
        Set<Long> connectableLoanIds = Sets.newHashSet();
        AllocationGraph allocationGraph = modelingEntityToGraph(modelingEntity);

        List<Node> nodes = Lists.newArrayList(allocationGraph.getEachNode(GraphElement.LOAN));
        nodes.addAll(Lists.newArrayList(allocationGraph.getEachNode(GraphElement.MPL)));

        Set<Long> connectedLoanIds = new HashSet<>(collateralManager.getConnectedLoanIds(collateral, modelingEntity));
        for (Node loanNode : nodes) {
            BasicLoan loan = (BasicLoan) loanNode.getAttribute("graphElementData");
            if (!connectedLoanIds.contains(loan.getId())) {
                connectableLoanIds.add(loan.getId());
            }
        }

        return connectableLoanIds;
    }

    /**
     * Starts from every loan id in the graph and removes the MPL's current child loans, unless
     * their loan-MPL link is deleted in this modeling. Multi-purpose lines are then dropped,
     * loading each id once. Example: loans {1, 2, 3, M} with child 2 linked give {1, 3}; if the
     * link to 2 is deleted, the result is {1, 2, 3}.
     */
    public Set<Long> getConnectableLoanIdsForMplByModeling(MultiPurposeLine mpl, ModelingEntity modelingEntity) {
        Set<Long> loanIds = getAllLoanIdsByModeling(modelingEntity);
        ModelingChildLoansProvider modelingChildLoansProvider = new ModelingChildLoansProvider(changeItemManager, modelingEntity);

        for (BasicLoan basicLoan : modelingChildLoansProvider.getChildLoans(mpl)) {
            if (!isLoanMplChangeItemDeleted(basicLoan, mpl, modelingEntity)) {
                loanIds.remove(basicLoan.getId());
            }
        }

        Set<Long> result = new HashSet<>();
        for (Long id : loanIds) {
            if (!find(BasicLoan.class, id).isMultiPurposeLine()) {
                result.add(id);
            }
        }

        return result;
    }

    /**
     * Starts from every loan id in the graph and removes the MPLs the loan is linked to by
     * non-deleted loan-MPL items. The loan's stored MPL is also removed, unless any of its
     * loan-MPL items is a "deleted" one. Only multi-purpose lines are kept in the result.
     */
    public Set<Long> getConnectableMplIdsForLoanByModeling(BasicLoan basicLoan, ModelingEntity modelingEntity) {
        basicLoan = find(BasicLoan.class, basicLoan.getId());
        Set<Long> loanIds = getAllLoanIdsByModeling(modelingEntity);
        boolean deletedConnection = false;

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
            if (find(BasicLoan.class, id).isMultiPurposeLine()) {
                result.add(id);
            }
        }

        return result;
    }

    /**
     * Among the MPL's loan-MPL items in this modeling, the last one in the returned list whose
     * child is the loan decides. The answer is true only if that item's change type is "deleted".
     */
    public boolean isLoanMplChangeItemDeleted(BasicLoan loan, MultiPurposeLine mpl, ModelingEntity modelingEntity) {
        List<LoanMplChangeItem> loanMplChangeItems = changeItemManager.getConnectedLoanMplChangeItem(find(MultiPurposeLine.class, mpl.getId()), modelingEntity);

        if (loanMplChangeItems.isEmpty()) {
            return false;
        }

        LoanMplChangeItem result = null;
        for (LoanMplChangeItem loanMplChangeItem : loanMplChangeItems) {
            if (loanMplChangeItem.getChildLoan().equals(loan)) {
                result = loanMplChangeItem;
            }
        }
        return result != null && result.getChangeType().equals("deleted");
    }

    /**
     * Mirrors getConnectableMplIdsForLoanByModeling. It collects the MPLs linked by non-deleted
     * items and adds the stored MPL unless a deleted item exists for the loan.
     */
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

        if (basicLoan.getMpl() != null && !deletedConnection) {
            result.add(basicLoan.getMpl().getId());
        }

        return result;
    }

    /**
     * Returns the ids of the MPL's child loans as seen in this modeling, minus those whose link is
     * marked deleted.
     */
    public Set<Long> getDetachableLoanIdsForMplByModeling(MultiPurposeLine mpl, ModelingEntity modelingEntity) {
        Set<Long> result = new HashSet<>();

        ModelingChildLoansProvider modelingChildLoansProvider = new ModelingChildLoansProvider(changeItemManager, modelingEntity);
        List<BasicLoan> childLoans = Lists.newArrayList(modelingChildLoansProvider.getChildLoans(mpl));

        for (BasicLoan loan : childLoans) {
            if (!isLoanMplChangeItemDeleted(loan, mpl, modelingEntity)) {
                result.add(loan.getId());
            }
        }

        return Sets.newHashSet(result);
    }

    public Set<Long> getCollateralIdsAfterPreactivatedForModeling(Long modelingId) {
        List<Object> params = new ArrayList<Object>();
        params.add(modelingId);
        params.add("preactivated");
        params.add("activated");
        params.add("terminated");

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

    /**
     * Filters out loans shown under an MPL, except the modeling's forced-to-view loans, then
     * removes every loan with a hidden relation in this modeling. That costs one query per
     * remaining id.
     */
    public Set<Long> getAllLoanIdsByModelingForSelector(ModelingEntity modelingEntity) {
        Set<Long> ids = getAllLoanIdsByModeling(modelingEntity, true);
        Iterator<Long> it = ids.iterator();
        while (it.hasNext()) {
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

    /**
     * Uses the default graph with modelled values and collects loan and MPL node ids. With the
     * filter on, loans listed under an MPL are taken out first, except the forced-to-view ids.
     */
    public Set<Long> getAllLoanIdsByModeling(ModelingEntity modelingEntity, boolean filterLoansUnderMpl) {
        Set<Long> loanIds = Sets.newHashSet();
        AllocationGraph allocationGraph = modelingEntityToGraph(modelingEntity);

        if (filterLoansUnderMpl) {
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


    /**
     * The flush mode is set to COMMIT so the lookup does not flush the caller's pending changes,
     * and is restored afterwards. The query expects at most one CREATED modeling per partner.
     */
    @Override
    public ModelingEntity getCreatedModelByPartner(Partner partner) {
        FlushModeType flushMode = getCrudManager().getEntityManager().getFlushMode();
        getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);
        ModelingEntity modelingEntity = runJPQLQueryWithSingleResult("select m from ModelingEntity m where m.partner = ? and m.state = 'CREATED'",
                ModelingEntity.class, new Object[] {partner});
        getCrudManager().getEntityManager().setFlushMode(flushMode);
        return modelingEntity;
    }


    /**
     * Prefers the partner's latest proposed modeling and falls back to the latest approved one.
     * null when neither exists.
     */
    private ModelingEntity getMostActualModelWhenCreateNew(Partner partner) {
        ModelingEntity modelingEntity = findActualModelByPartnerAndState(partner, ModelingEntity.State.proposed.name());
        if (modelingEntity == null) {
            modelingEntity = findActualModelByPartnerAndState(partner, ModelingEntity.State.approved.name());
        }
        return modelingEntity;
    }

    /**
     * The entity class comes from the graph element, so the id must belong to that element type.
     */
    public AuditedEntity<?> findElement(GraphElement graphElement, Long id, ModelingEntity modelingEntity) {
        return find(graphElement.getEntityClass(), id);
    }


    /**
     * Copies one change item into every modeling that must stay in sync. Unlike synchItem, the
     * copy's synch parent is the given item itself, not the root of its chain.
     */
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
                // A copy equal to an item the target modeling already holds is not saved. The
                // target's relations are rebuilt in either case.
                synchChild.setSynchParentChangeItem(changeItem);
                synchChild.setModel(model);

                // if exists such change item, it is not necessary to save it
                // it exists, it was mapped, there is mapped connection
                if (!existsInModel(synchChild, model)) {
                    save(synchChild, ctx);
                }
            }
            updateConnectedElement(model, ctx);
        }
    }

    /**
     * Builds the graph without modelled values and checks for a node with the element's id and
     * graph element.
     */
    public boolean existsInModel(AttachableToModel attachableToModel, ModelingEntity modelingEntity) {
        return modelingEntityToGraph(modelingEntity, false)
                .getNode(attachableToModel.getId(), attachableToModel.getGraphElement()) != null;
    }

    /**
     * Uses equals0, the change item comparison used to detect an equivalent item, and stops at the
     * first match.
     */
    private boolean existsInModel(ChangeItem synchChild, ModelingEntity modelingEntity) {
        boolean exists = false;

        for (ChangeItem changeItem : modelingEntity.getChangeItems()) {
            if (changeItem.equals0(synchChild)) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    /**
     * Seeds a modeling with copies of the items of its partner's latest proposed, or else
     * approved, modeling. Without such a source, nothing happens.
     */
    @Override
    public void synchronizeChangeItems(ModelingEntity modelingEntity, MethodExecutionContext executionContext) {
        ModelingEntity mostActualModel = getMostActualModelWhenCreateNew(modelingEntity.getPartner());
        if (mostActualModel != null) {

            Set<Long> processed = Sets.newHashSet();

            Set<BasicLoan> duplicatedLoans = Sets.newHashSet();
            List<ChangeItem> changeItemsToSynch = Lists.newArrayList(mostActualModel.getChangeItems());
            // Finds loans that the source modeling added or selected and that the new modeling
            // also lists among its selected active loans. The new modeling's own added or
            // selectedLoan items for those loans are deleted, so only the copied items remain.
            for (ChangeItem item : changeItemsToSynch) {
                if (item instanceof LoanChangeItem && (item.getChangeType().equals("added") || item.getChangeType().equals("selectedLoan")) && modelingEntity.getSelectedActiveLoansInModeling().contains(((LoanChangeItem) item).getLoan())) {
                    duplicatedLoans.add(((LoanChangeItem) item).getLoan());
                }
            }
            // delete current change items which are on newly created loan, will be replaced by (old) synch change item
            for (BasicLoan duplicatedLoan : duplicatedLoans) {
                for (LoanChangeItem loanChangeItem : changeItemManager.getChangeItemByElementAndModel(duplicatedLoan, modelingEntity, "added", "selectedLoan")) {
                    delete(loanChangeItem, executionContext);
                }
            }

            //order: asset, collateral, loan, relation, loanMpl
            Collections.sort(changeItemsToSynch, new ChangeItemComparator());
            for (ChangeItem changeItem : changeItemsToSynch) {
                // Items already copied, as a child or as an asset's collateral item, are skipped,
                // so each is copied once.
                if (!processed.contains(changeItem.getId())) {
                    synchChildren(changeItem, processed, modelingEntity, executionContext);
                }
            }

            getEntityManager().flush();
        }
    }

    /**
     * Each item is copied, then its children at every depth, and each child copy is attached to
     * its parent's copy.
     */
    private void synchChildren(ChangeItem item, Set<Long> processed, ModelingEntity modelingEntity, MethodExecutionContext ctx) {

            // The check makes a repeated call for an already copied item do nothing.
            if (!processed.contains(item.getId())) {
                ChangeItem synchedItem = synchItem(item, processed, modelingEntity, ctx);
                synchChildItems(item, synchedItem, processed, modelingEntity, ctx);
            }
    }

    /**
     * Depth-first: each child is copied and its own children handled before its parent link is set
     * to the parent's copy. If the parent's copy is null, the child copy gets a null parent. A
     * child whose copy is null is marked processed but gets no link.
     */
    private void synchChildItems(ChangeItem item, ChangeItem synchedItem, Set<Long> processed, ModelingEntity modelingEntity, MethodExecutionContext ctx) {
                for (ChangeItem childItem : item.getChildChangeItems()) {
                    if (!processed.contains(childItem.getId())) {
                        ChangeItem synchedChild = synchItem(childItem, processed, modelingEntity, ctx);

                        synchChildItems(childItem, synchedChild, processed, modelingEntity, ctx);

                        if (synchedChild != null) {
                            synchedChild.setParentChangeItem(synchedItem);
                        }
                    }
                }
    }

    /**
     * Every copy points to the root of the source item's synch chain, found by findSyncParent, not
     * to the source item directly.
     */
    private ChangeItem synchItem(ChangeItem changeItem, Set<Long> processed, ModelingEntity modelingEntity, MethodExecutionContext executionContext) {

        if (changeItem instanceof HibernateProxy) {
            changeItem = (ChangeItem) ((HibernateProxy) changeItem).getHibernateLazyInitializer().getImplementation();
        }

        ChangeItem synchChild;

        if (changeItem instanceof AssetChangeItem) {
            AssetChangeItem assetChangeItem = (AssetChangeItem) changeItem;

            // An asset item travels with its collateral item. The collateral copy is built first
            // but saved after the asset copy, because it must reference the stored asset copy. The
            // collateral item is marked processed, so the main loop will not copy it a second
            // time.
            CollateralChangeItem collateralChangeItem = assetChangeItem.getCollateralChangeItem();
            CollateralChangeItem collSynchChild = null;
            if (collateralChangeItem != null) {
                collSynchChild = collateralChangeItem.createSynchChild();
                collSynchChild.setSynchParentChangeItem(findSyncParent(collateralChangeItem));
                collSynchChild.setModel(modelingEntity);
                processed.add(collateralChangeItem.getId());
            }

            AssetChangeItem assetSynchChild = assetChangeItem.createSynchChild();
            assetSynchChild.setSynchParentChangeItem(findSyncParent(assetChangeItem));
            assetSynchChild.setModel(modelingEntity);
            // for sure, persist new asset
            save(assetSynchChild, executionContext);

            if (collSynchChild != null) {
                collSynchChild.setAssetChangeItem(assetSynchChild);
                save(collSynchChild, executionContext);
            }

            processed.add(assetChangeItem.getId());
            synchChild = assetSynchChild;
        }
        else {
            // For other kinds, createSynchChild may return null. Then nothing is saved, but the
            // item still counts as processed.
            synchChild = changeItem.createSynchChild();
            if (synchChild != null) {
                synchChild.setSynchParentChangeItem(findSyncParent(changeItem));
                synchChild.setModel(modelingEntity);
                save(synchChild, executionContext);
            }
            processed.add(changeItem.getId());
        }
        return synchChild;
    }

    /**
     * Takes the partner's modelings in the states mapped from the current state by
     * synchronizedStates, plus those in the same state whose state changed later than this one.
     */
    public List<ModelingEntity> findModelsToSynchronize(ModelingEntity modelingEntity) {
        ModelingEntity.State state = ModelingEntity.State.valueOf(modelingEntity.getState());
        List<String> stateList = ModelingEntity.synchronizedStates.get(state).stream().map(Enum::name).collect(Collectors.toList());

        TypedQuery<ModelingEntity> query = getEntityManager().createQuery("select m from ModelingEntity m where m.partner = :partner1 and (m.state in :stateList or (m.state = :state and m.stateChangeDate > :stateChangeDate))", ModelingEntity.class);
        query.setParameter("partner1", modelingEntity.getPartner());
        query.setParameter("stateList", stateList);
        query.setParameter("state", modelingEntity.getState());
        query.setParameter("stateChangeDate", modelingEntity.getStateChangeDate());

        return query.getResultList();
    }

    /**
     * Follows synch parents to the top. Example: C has parent B and B has parent A, which has
     * none, so both C and B resolve to A. An item without a parent returns itself.
     */
    private ChangeItem findSyncParent(ChangeItem changeItem) {
        if (changeItem.getSynchParentChangeItem() == null) {
            return changeItem;
        }
        return findSyncParent(changeItem.getSynchParentChangeItem());
    }

    /**
     * The modeling is stored first with an application number. With insert set, each selected loan
     * is reloaded, given its own stored cluster when it has none, and recorded with a
     * "selectedLoan" item. Then the relations and approval states of the new graph are computed.
     */
    @Override
    public ModelingEntity saveModelWithSelectedChangeItem(ModelingEntity modelingEntity, boolean insert, MethodExecutionContext ctx) {
        modelingEntity.setApplicationNumber(generateApplicationNumber()); // set an application number to save an application
        ModelingEntity result = super.save(modelingEntity, ctx);

        if (insert) {
            for (BasicLoan loan : modelingEntity.getSelectedActiveLoansInModeling()) {
                loan = find(BasicLoan.class, loan.getId());

                //create new allocation cluster only for loans without cluster
                if (loan.getAllocationCluster() == null) {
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
            modelingEntity.setApplicationNumber(generateApplicationNumber());
            super.save(modelingEntity, ctx);
            getEntityManager().flush();

            // The relations are built from this graph after the flush, so the new loan items are
            // already part of it.
            AllocationGraph graph = getModelingGraph(modelingEntity);

            // send notification for assets included in selected loans
            for (Node assetNode : graph.getEachNode(GraphElement.ASSET)) {
                // Fires notification "1331" once for each asset node in the graph.
                CollateralAsset asset = assetNode.getAttribute("graphElementData");
                notificationManager.fireNotification("1331", asset, ctx);
            }

            //set connected elements (collaterals(areas), (mpl)loans) in relation to selected loans
            updateConnectedElement(graph, modelingEntity, ctx);
            getEntityManager().flush();
            ApprovalStateUtil.calculateApprovalState(graph, ctx);
        }

        // Returns the entity from the first save.
        return result;
    }

    /**
     * The sequence value is left-padded to nine digits, e.g. 42 gives "000000042". That string
     * goes to LuhnAlgorithm.generate and the outcome gets the "CLM" prefix. A value wider than
     * nine digits is not cut.
     */
    private String generateApplicationNumber() {
        Long sequenceValue = sequenceManager.seqNextValue("application_number_seq");
        return "CLM" + LuhnAlgorithm.generate(String.format("%09d", sequenceValue));
    }

    /**
     * Checks whether the given entity (found by its id) was deleted
     *
     * @param entity
     * @return true when entity was deleted
     */
    public boolean isDeleted(BaseEntity entity) {
        // Looks up the unwrapped class, so a proxy argument is looked up under its entity class.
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

    /**
     * Uses the graph without modelled values and collects loans and MPLs flagged virtual.
     */
    @Override
    public List<BasicLoan> findAllVirtualLoanInModel(ModelingEntity modelingEntity) {
        List<BasicLoan> virtualLoans = Lists.newArrayList();
        AllocationGraph allocationGraph = modelingEntityToGraph(modelingEntity, false);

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
     * Falls back to the partner's legal structure when no proposed or approved modeling exists.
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

    /**
     * Only "new" asset items are candidates. An asset qualifies when none of its collaterals has a
     * connected loan in this modeling, so an asset with no collaterals is always removable.
     */
    @Override
    public Set<AssetChangeItem> getRemovableAssets(ModelingEntity modelingEntity) {
        Set<AssetChangeItem> removableAssets = Sets.newHashSet();
        for (ChangeItem changeItem : modelingEntity.getChangeItems()) {
            if (changeItem.getChangeType().equals("new") && changeItem instanceof AssetChangeItem) {
                AssetChangeItem assetChangeItem = (AssetChangeItem) changeItem;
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

    /**
     * Deletes the change items of removable new assets and logs a DELETE history entry for the
     * asset and for its collateral, under user "PDB"; a missing description is logged as null. The
     * relations are then rebuilt from the reduced item set.
     */
    @Override
    public void removeAllNewCollateralsAndAssets(ModelingEntity newModel, MethodExecutionContext executionContext) {
        newModel = find(ModelingEntity.class, newModel.getId());
        for (AssetChangeItem assetChangeItem : getRemovableAssets(newModel)) {
            getCrudManager().delete(assetChangeItem, executionContext);
            createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.ASSET, "PDB", assetChangeItem.getCollateralAsset() != null ? assetChangeItem.getCollateralAsset().getDescription() : null, newModel, executionContext);
            createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.COLLATERAL, "PDB", assetChangeItem.getCollateralChangeItem() != null && assetChangeItem.getCollateralChangeItem().getCollateral() != null ? assetChangeItem.getCollateralChangeItem().getCollateral().getDescription() : null, newModel, executionContext);
        }
        refresh(newModel);
        getCrudManager().getEntityManager().flush();
        updateConnectedElement(newModel, executionContext);
    }

    /**
     * Matches the partner's modelings in the given state that carry the latest stateChangeDate for
     * that partner and state, or that have no stateChangeDate at all.
     */
    public ModelingEntity findActualModelByPartnerAndState(Partner partner, String state) {
        String jpql = "select m from ModelingEntity m where (m.stateChangeDate = (select max(x.stateChangeDate) from ModelingEntity x where x.partner = ? and x.state = ?) or m.stateChangeDate is null)" +
                " and m.partner = ? and m.state = ?";

        return runJPQLQueryWithSingleResult(jpql, ModelingEntity.class, partner, state, partner, state);
    }

    /**
     * A null partner gives null, not an empty set.
     */
    @Override
    public Set<ModelingEntity> getModelsByPartner(Partner partner) {
        if (partner == null) {
            return null;
        }

        String jpql = "select m from " + ModelingEntity.class.getSimpleName() + " m where m.partner = ?";
        Set<ModelingEntity> result = new HashSet<ModelingEntity>(runJPQLQuery(jpql, ModelingEntity.class, partner));

        return result;
    }

    /**
     * The flush before synchronizing makes the stored modeling visible to the queries run by
     * synchronizeChangeItems and updateConnectedElement.
     */
    @Override
    public ModelingEntity createNewModel(Partner partner, MethodExecutionContext ctx) {
        ModelingEntity modelingEntity = new ModelingEntity();
        modelingEntity.setApplicationNumber(generateApplicationNumber());
        //create and persist new partner
        modelingEntity.setPartner(save(partner, ctx));
        modelingEntity.setState(DefaultStateMachine.Status.CREATED.name());
        modelingEntity.setModelName(simpleDateFormat.format(new Date()));

        modelingEntity = save(modelingEntity, ctx);
        getEntityManager().flush();
        synchronizeChangeItems(modelingEntity, ctx);
        updateConnectedElement(modelingEntity, ctx);

        return modelingEntity;
    }

    /**
     * Moves the items of a proposed modeling into the partner's CREATED modeling, creating one if
     * needed. It then cleans up and deletes the old modeling, rebuilds the new one and tries to
     * activate it.
     */
    public ModelingEntity newModelFromProposed(ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        logger.info(String.format("Creating new model from proposed model (id: %s)", modelingEntity.getId()));
        Partner partner = getPartner(modelingEntity);
        ModelingEntity oldModel = getCrudManager().find(ModelingEntity.class, modelingEntity.getId());
        ModelingEntity newModel = findActualModelByPartnerAndState(partner, ModelingEntity.State.CREATED.name());

        if (newModel == null) {
            newModel = createNewModel(partner, MethodExecutionContextTreadLocal.get());
            getEntityManager().flush();
            getEntityManager().refresh(newModel);
        }

        newModel.setModelName(oldModel.getModelName());
        newModel.setCreateUser(oldModel.getCreateUser());

        List<ChangeItem> changeItems = Lists.newArrayList(oldModel.getChangeItems());
        // Orders by exact runtime class: asset, collateral, loan, loan-MPL, relation. A class not
        // in the list, such as a Hibernate proxy class, gets index -1 and sorts first.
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
            // An item no longer in the context is looked up again, and one deleted by earlier
            // steps is skipped.
            if (!getCrudManager().contains(changeItem)) {
                changeItem = find(ChangeItem.class, changeItem.getId());
                if (changeItem == null) {
                    continue;
                }
            }

            // For a root item that adds an element, copies in other modelings are removed along
            // with their element, while a copy already in the new modeling is kept.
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

            // The item is looked up again, since deleting the copies may have removed it, then
            // refreshed before being moved.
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

        // The old modeling is cleaned and deleted before the new one is rebuilt. Clearing the
        // context first detaches everything, so the delete works on a freshly loaded entity.
        oldModel = findEagerlyModelingEntity(oldModel);
        updateConnectedElement(oldModel, ctx);
        removeNotReferredElements(oldModel, MethodExecutionContextTreadLocal.get());
        getEntityManager().flush();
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

    /**
     * If the new modeling already has an equal item for the same element and change type, the old
     * item stays behind and the existing item loses its synch link to it. Otherwise the item moves
     * to the new modeling, and its synch children become roots.
     */
    private void moveChangeItem(ChangeItem changeItem, ModelingEntity newModel) {
        if (changeItem instanceof HibernateProxy) {
            changeItem = (ChangeItem) ((HibernateProxy) changeItem).getHibernateLazyInitializer().getImplementation();
        }

        Object entityFromChangeItem = getEntityOfChangeItem(changeItem);

        if (entityFromChangeItem instanceof AttachableToModel) {
            List<ChangeItem> changeItems = changeItemManager.getChangeItemByElementAndModel((AttachableToModel) entityFromChangeItem, newModel, changeItem.getChangeType());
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

        // Loan-MPL and relation items refer to two elements, so the equivalent is looked up by the
        // loan and the MPL or collateral together.
        if (entityFromChangeItem instanceof AttachableToModel[]) {
            AttachableToModel[] resultArray = (AttachableToModel[]) entityFromChangeItem;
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

	/**
	 * Detaches every synch child from this item, making each one a root.
	 */
	private void clearSyncChildParents(ChangeItem item) {
		for (ChangeItem child : item.getSynchChildChangeItems()) {
			child.setSynchParentChangeItem(null);
		}
	}

	/**
	 * Returns the element of a single-element item, or for loan-MPL and relation items a
	 * two-element array with the loan first and the MPL or collateral second. Other item types
	 * give null.
	 */
	private Object getEntityOfChangeItem(ChangeItem changeItem) {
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
		// Loans are never deleted as elements here; only their change item is removed. Other
		// single elements go through their delete handler for the item's modeling. Afterwards that
		// modeling's relations are rebuilt.
		if (changeItem instanceof HibernateProxy) {
			changeItem = (ChangeItem) ((HibernateProxy) changeItem).getHibernateLazyInitializer().getImplementation();
		}
		Object entityFromChangeItem = getEntityOfChangeItem(changeItem);

		AttachableToModel entity = (entityFromChangeItem != null && entityFromChangeItem instanceof AttachableToModel) ? (AttachableToModel) entityFromChangeItem : null;

		if (entity != null && !(entity instanceof BasicLoan)) {
			deleteElementHandlerFactory.getDeleteElementHandler(entity).deleteElement(entity, changeItem.getModel(), ctx);
		} else {
			getCrudManager().delete((AuditedEntity<?>) changeItem, ctx);
		}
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
		String queryString = "select count(ch.id) from LoanChangeItem ch where "
				+ "ch.model != :model and ch.model.state in ('proposed', 'approved') and ch.loan = :loan";
		TypedQuery<Long> query = getEntityManager().createQuery(queryString, Long.class);
		query.setParameter("model", newModel);
		query.setParameter("loan", basicLoan);
		return query.getSingleResult() > 0;
	}

	/**
	 * Clears the termination mark, sets approval state legalTerminated and removes result and
	 * cluster, then deletes every relation and collateral change item on the collateral. Finally
	 * every non-activated modeling that contains it is rebuilt and given a chance to activate, and
	 * its partner roles are terminated.
	 */
	@Override
	public void activateTermination(Collateral collateral, MethodExecutionContext executionContext) {
		collateral.setMarkedForTermination(false);
		collateral.setApprovalState("legalTerminated");
		collateral.setAllocationCluster(null); // this unlinks collateral from the legal graph
		collateral.setActualResult(null);
		collateral = save(collateral, executionContext);


		getEntityManager().flush();

		List<RelationChangeItem> rchis = runJPQLQuery("from RelationChangeItem r where r.collateral = ? order by id desc", RelationChangeItem.class, collateral);
		Set<Long> removedViaCascade = Sets.newHashSet();
		// Items are taken newest first. The ids that each deletion removes by cascade are
		// collected, so those items are skipped instead of being deleted a second time.
		for (RelationChangeItem rchi : rchis) {
			if (!removedViaCascade.contains(rchi.getId())) {
				removedViaCascade.addAll(ChangeItemUtil.collectCascadeRemoveItemIds(rchi));
				deleteEntityRequiresNewTransaction(rchi, executionContext);
			}
		}

		getEntityManager().flush();

		List<CollateralChangeItem> cchis = runJPQLQuery("from CollateralChangeItem c where c.collateral = ? order by id desc", CollateralChangeItem.class, collateral);
		removedViaCascade.clear();
		for (CollateralChangeItem cchi : cchis) {
			if (!removedViaCascade.contains(cchi.getId())) {
				removedViaCascade.addAll(ChangeItemUtil.collectCascadeRemoveItemIds(cchi));
				deleteEntityRequiresNewTransaction(cchi, executionContext);
			}
		}

		getEntityManager().flush();

		refresh(collateral);
		List<ModelingEntity> relatedModelings = getRelatedModelings(collateral);
		for (ModelingEntity relatedModeling : relatedModelings) {
			updateConnectedElement(relatedModeling, executionContext);
		}

		activateModels(relatedModelings, executionContext);

		// deleting PartnerRoles
		partnerRoleManager.terminatePartnerRoles(collateral, executionContext);
	}

	/**
	 * Any exception from the delete is logged as a warning and not rethrown, so an item removed
	 * earlier does not stop the loops in activateTermination.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	private <E extends AuditedEntity<?>> void deleteEntityRequiresNewTransaction(E entity, MethodExecutionContext executionContext) {
		try {
			delete(entity, executionContext);
		} catch (Exception objectDeletedException) {
			logger.warn(entity.toString() + " already deleted: " + objectDeletedException.getMessage());
		}
	}

	/**
	 * For every non-activated modeling containing the collateral, each loan link gets a "deleted"
	 * relation item unless one already exists. The item's parent is the item found by
	 * findParentChangeItemInModeling. Afterwards every "created" relation item on the collateral
	 * is removed, across all modelings.
	 */
	public void markForTermination(Collateral collateral, MethodExecutionContext executionContext) {
		collateral = find(Collateral.class, collateral.getId());
		collateral.setMarkedForTermination(true);
		save(collateral, executionContext);
		for (ModelingCollateralRelation modelingCollateralRelation : collateral.getModelingCollateralRelations()) {
			if (!modelingCollateralRelation.getModelingEntity().getState().equals("activated")) {
				for (LoanCollateralLink loanCollateralLink : collateral.getLoanCollateralLinks()) {
					List<RelationChangeItem> items = changeItemManager.getRelationChangeItemsByLoanAndCollateral(loanCollateralLink.getLoan(), collateral, modelingCollateralRelation.getModelingEntity(), "deleted");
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
		delete(changeItemManager.getRelationChangeItemsByCollateral(collateral, "created"), executionContext);
	}

	/**
	 * The partner list holds only the starting modeling's partner, read from a fresh load; it
	 * stays null when no modeling is given.
	 */
	@Override
	public AllocationGraph extend(AllocationGraph graph, ModelingEntity startedFrom, ModelingEntity.State approvalLevel) {
		List<Partner> partners = null;
		if (startedFrom != null) {
			partners = Lists.newArrayList(startedFrom).stream()
								.map(modelingEntity -> find(ModelingEntity.class, modelingEntity.getId()).getPartner())
								.collect(Collectors.toList());
		}
		return extendMain(graph, partners, startedFrom, approvalLevel);
	}

	/**
	 * The incoming graph only supplies the assets the search starts from. The result is a new
	 * graph built from the chosen modelings plus the legal clusters of impacted functional units.
	 */
	private AllocationGraph extendMain(AllocationGraph allocationGraph, List<Partner> partners, ModelingEntity startedFrom, ModelingEntity.State approvalLevel) {
		Map<Partner, Set<ModelingEntity>> modelingEntitiesByPartner = Maps.newHashMap();
		Set<AllocationCluster> relatedLegalClustersBySharedItems = Sets.newHashSet();
		extend(Sets.newHashSet(allocationGraph.getAssets()), Sets.newHashSet(), Sets.newHashSet(), modelingEntitiesByPartner, partners, relatedLegalClustersBySharedItems, startedFrom);

		Set<ModelingEntity> modelingEntities = getRelevantModelByApprovalLevel(modelingEntitiesByPartner, approvalLevel);

		// The starting modeling is always part of the merge, whatever its approval level.
		modelingEntities.add(startedFrom);

		allocationGraph = mergeExtendedModelingEntitiesToGraph(modelingEntities);
		allocationGraph.setModelingEntitiesWhichCreatedTheGraph(modelingEntities);

		// Functional units without a cluster add null to the set, so it is removed before the ids
		// are read.
		relatedLegalClustersBySharedItems.remove(null);
		Graphs.mergeIn(allocationGraph, graphConverter.allocationClusterToGraph(relatedLegalClustersBySharedItems.stream().map(AbstractBaseEntity::getId).collect(Collectors.toSet())));

		return allocationGraph;
	}

	/**
	 * Keeps one modeling per partner. It first tries the requested state, then each next state in
	 * turn until one matches, and takes the newest match by stateChangeDate. createTime is used
	 * instead when either date is missing. Example: an approved level with no approved modeling
	 * falls back to the state returned by getNextState.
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
					filteredModelsByState = Lists.newArrayList(Iterables.filter(modelingEntities, new ModelFilterByState(nextApprovalLevel)));
					nextApprovalLevel = nextApprovalLevel.getNextState();
				}
				Collections.sort(filteredModelsByState, new Comparator<ModelingEntity>() {
					@Override
					public int compare(ModelingEntity o1, ModelingEntity o2) {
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
	 * Edges deleted in any one modeling are collected and removed from the merged result, even
	 * when another modeling still has that edge.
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
	 * Recursive search over modelings that share assets. Already covered assets are skipped, so
	 * each asset is expanded once. Each connected modeling is grouped under its partner and its
	 * own assets are searched next, with that modeling as the current one.
	 */
	private void extend(Set<CollateralAsset> assets, Set<Long> processedModels, Set<Long> computedAssetIds, Map<Partner, Set<ModelingEntity>> modelingEntitiesByPartner,
	                    List<Partner> partners, Set<AllocationCluster> relatedLegalClustersBySharedItems, ModelingEntity actualModel) {

		assets = assets.stream().filter(asset -> !computedAssetIds.contains(asset.getId())).collect(Collectors.toSet());

		// Functional units are reloaded, and those with asset id "TEMP_FU" are left out.
		Set<FunctionalUnit> functionalUnits = assets.stream().filter(FunctionalUnit.class::isInstance)
								                    .filter(fu -> !"TEMP_FU".equals(fu.getAssetId()))
								                    .map(fu -> find(FunctionalUnit.class, fu.getId())).collect(Collectors.toSet());
		Set<ModelingEntity> connectedModelings = assets.isEmpty() ? Sets.newHashSet() : changeItemManager.getConnectedModelings(assets, partners);

		for (FunctionalUnit functionalUnit : functionalUnits) {
			Set<ModelingEntity> relatedModelingsBySharedItem = getRelatedModelingsBySharedItem(functionalUnit, actualModel);
			connectedModelings.addAll(relatedModelingsBySharedItem);
			// When no other modeling shares the unit's real estate, the clusters of the impacted
			// functional units are kept, so their legal structure is merged in later.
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
				processedModels.add(connectedModeling.getId());
				computedAssetIds.addAll(relatedAssets.stream().map(AbstractBaseEntity::getId).collect(Collectors.toSet()));
				extend(relatedAssets, processedModels, computedAssetIds, modelingEntitiesByPartner, partners, relatedLegalClustersBySharedItems, connectedModeling);
			}
		}
	}

	/**
	 * Merges the graphs of the partners' CREATED modelings; partners without one contribute
	 * nothing.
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
	 * Sorts all of the partner's modelings with ModelingByStateAndStateChangedDateComparator and
	 * takes the first.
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
	 * For each partner, takes the newest modeling whose state priority equals the base; without
	 * one, the highest priority above the base, newest within that level. Dates decide only when
	 * both are set; otherwise the modeling found first stays. Example: base proposed with none
	 * proposed picks the highest priority found, e.g. activated over approved.
	 */
	public Set<ModelingEntity> getModellingsByPartnersForExportCollateralSheet(Iterable<Partner> partners, String baseState) {
		Set<ModelingEntity> result = new HashSet<>();

		for (Partner partner : partners) {
			final String jpql = "SELECT modelingEntity FROM ModelingEntity modelingEntity WHERE modelingEntity.partner = ?";
			final List<ModelingEntity> modelingEntities = runJPQLQuery(jpql, ModelingEntity.class, partner);
			if (CollectionUtils.isEmpty(modelingEntities)) {
				continue;
			}

			final int base = ModelingEntity.State.valueOf(baseState).getPriority();
			int actual;

			ModelingEntity sameLevelModelingEntity = null;

			for (ModelingEntity me : modelingEntities) {
				actual = ModelingEntity.State.valueOf(me.getState()).getPriority();

				if (actual == base) {
					if (sameLevelModelingEntity == null) {
						sameLevelModelingEntity = me;
					} else {
						if (sameLevelModelingEntity.getStateChangeDate() != null && me.getStateChangeDate() != null
								&& sameLevelModelingEntity.getStateChangeDate().before(me.getStateChangeDate())) {
							sameLevelModelingEntity = me;
						}
					}
				}
			}

			if (sameLevelModelingEntity == null) {
				ModelingEntity higherLevelModelingEntity = null;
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

    /**
     * Each merged graph adds its source modelings to the result's modeling set, which is created
     * on first use. An extended graph is stored in the cache under all the modelings that built
     * it.
     */
    @Override
    /**
     * Merges and extends graphs of {@link ModelingEntity}s
     */
    public AllocationGraph mergeAndExtendModelingsGraph(Set<ModelingEntity> modelingEntityList, ModelsToExtendedGraphCacheImpl cache, ModelingEntity.State approvalLevel) {
        AllocationGraph graph = new AllocationGraph("merged");
        for (ModelingEntity modelingEntity : modelingEntityList) {

            // nejdriv zkusime vytahnout z cache
            AllocationGraph extended = cache.get(modelingEntity);
            if (extended == null) {
                // 1 vytahnout zpravy pro model a naimportovat je do AllocGraph
                AllocationGraph g = modelingEntityToGraph(modelingEntity, false);

                // odstranime elementy, ktere jsou oznacene jako smazane
                g.removeDeletedElements(false);

                // 2 rozsireni Allocation grafu
                extended = extend(g, modelingEntity, approvalLevel);

                // odstranni elementy ktere jsou oznacene jako smazane
                extended.removeDeletedElements(false);

                // uloz do cache
                cache.put(extended.getModelingEntitiesWhichCreatedTheGraph(), extended);
            }
            Graphs.mergeIn(graph, extended);
            if (graph.getModelingEntitiesWhichCreatedTheGraph() == null) {
                graph.setModelingEntitiesWhichCreatedTheGraph(new HashSet<>());
            }
            graph.getModelingEntitiesWhichCreatedTheGraph().addAll(extended.getModelingEntitiesWhichCreatedTheGraph());
        }
        return graph;
    }

    /**
     * Null or empty inputs give an empty map without a query. Otherwise the "deleted" relation
     * items are grouped by loan id, with collaterals fetched.
     */
    @Override
    public Map<Long, List<RelationChangeItem>> getDeletedRCIsByloansAndModels(Collection<BasicLoan> loans, Collection<ModelingEntity> modelingEntityList) {
        Map<Long, List<RelationChangeItem>> result = Maps.newHashMap();
        if (modelingEntityList == null || loans == null || modelingEntityList.isEmpty() || loans.isEmpty()) {
            return result;
        }
        TypedQuery<RelationChangeItem> query = this.getEntityManager().createQuery("select rchi from RelationChangeItem rchi left join fetch rchi.collateral "
                + "where rchi.changeType = :changeType "
                + "and rchi.basicLoan in :loans "
                + "and rchi.model in :models", RelationChangeItem.class);
        query.setParameter("changeType", "deleted");
        query.setParameter("loans", Sets.newHashSet(loans));
        query.setParameter("models", Sets.newHashSet(modelingEntityList));
        
        List<RelationChangeItem> relationChangeItems;
        Long loanId;
        for (RelationChangeItem relationChangeItem : query.getResultList()) {
            loanId = relationChangeItem.getBasicLoan().getId();
            relationChangeItems = result.get(loanId);
            if(relationChangeItems == null) {
                relationChangeItems = new ArrayList<>();
                result.put(loanId, relationChangeItems);
            }
            relationChangeItems.add(relationChangeItem);
        }
        return result;
    }


    /**
     * True when an activated or preactivated collateral of the asset has at least one relation
     * item in a modeling that is not activated.
     */
    private boolean hasCollateralWithRelationChangeItem(CollateralAsset asset) {
        boolean has = false;
        for (Collateral collateral : find(CollateralAsset.class, asset.getId()).getCollaterals()) {
            if ("activated".equals(collateral.getState()) || "preactivated".equals(collateral.getState())) {
                if (!collateral.getRelationChangeItems().isEmpty()) {
                    for (RelationChangeItem rci : collateral.getRelationChangeItems()) {
                        if (!"activated".equals(rci.getModel().getState())) {
                            has = true;
                            break;
                        }
                    }
                }

            }
            if (has) break;
        }
        return has;
    }

    /**
     * Only a modeled asset can get a category other than EXISTING. Release categories need a
     * pending relation change and a collateral not marked for termination; change categories need
     * a pending relation change and an activated or preactivated collateral; otherwise the asset's
     * approval state picks a NEW category.
     */
    private CollateralAsset.AssetStateInModelingsEnum getAssetStateInModelings(CollateralAsset asset) {

        if(asset.getState().equals("modeled")) {
            if (hasCollateralWithRelationChangeItem(asset) && collateralAssetManager.hasAssetNonMarkedForTerminationCollateral(asset)) {
                // A highest state outside the three cases ends the switch without a return, so the
                // asset is reported as EXISTING rather than going on to the later branches.
                switch (collateralAssetManager.getHighestModelStateConnectedToModification(asset, true)) {
                    case CREATED: return CollateralAsset.AssetStateInModelingsEnum.RELEASE_PROPOSAL;
                    case proposed: return CollateralAsset.AssetStateInModelingsEnum.RELEASE_FOR_APPROVAL;
                    case approved: return CollateralAsset.AssetStateInModelingsEnum.RELEASE_APPROVED;
                }

            // kategorie zmeny vyplyva z nejvyssiho stavu modelovani spojeneho se zmenou assetu
            } else if (hasCollateralWithRelationChangeItem(asset) && collateralAssetManager.hasActivatedOrPreactivatedCollateralToAsset(asset)){
                switch (collateralAssetManager.getHighestModelStateConnectedToModification(asset, false)) {
                    case CREATED: return CollateralAsset.AssetStateInModelingsEnum.CHANGE_PROPOSAL;
                    case proposed: return CollateralAsset.AssetStateInModelingsEnum.CHANGE_FOR_APPROVAL;
                    case approved: return CollateralAsset.AssetStateInModelingsEnum.CHANGE_APPROVED;

                }
            } else if ("new".equals(asset.getApprovalState())) {
                return CollateralAsset.AssetStateInModelingsEnum.NEW_PROPOSAL;
            } else if ("proposed".equals(asset.getApprovalState())) {
                return CollateralAsset.AssetStateInModelingsEnum.NEW_FOR_APPROVAL;
            } else if ("approved".equals(asset.getApprovalState())) {
                return CollateralAsset.AssetStateInModelingsEnum.NEW_APPROVED;
            }
        }

        return CollateralAsset.AssetStateInModelingsEnum.EXISTING;
    };

    /**
     * Tries results tied to the given modelings first, then falls back to results stored without
     * any modeling.
     */
    @Override
    public <E extends BaseEntity> E getLatestAllocationResultFromCos(BaseEntity entity, Collection<ModelingEntity> modelingEntities, Class<E> allocationResultClass) {
    	E latestAllocationResult = getLatestAllocationResult(entity, modelingEntities, allocationResultClass);
    	if (latestAllocationResult == null) {
    		latestAllocationResult = getLatestAllocationResult(entity, null, allocationResultClass);
    	}
    	return latestAllocationResult;
    }
    
    /**
     * Numbers the element's results by allocation run creation time, newest first, and takes row
     * 1. A null collection selects results with no modeling; otherwise there is one placeholder
     * per modeling. Example: two modelings give "in ( ? , ? )" with parameters [entityId, id1,
     * id2, 1].
     */
    @Override
	public <E extends BaseEntity> E getLatestAllocationResult(BaseEntity entity, Collection<ModelingEntity> modelingEntities, Class<E> allocationResultClass) {

        List<String> modelParams = null;
        if (modelingEntities != null && !modelingEntities.isEmpty()) {
            modelParams = Lists.newArrayList(modelingEntities).stream().map(input -> "?").collect(Collectors.toList());
        }

        List<Long> modelIds = null;
        if (modelingEntities != null && !modelingEntities.isEmpty()) {
            modelIds = Lists.newArrayList(modelingEntities).stream().map(AbstractBaseEntity::getId).collect(Collectors.toList());
        }


        List<Object> params = new ArrayList<>();
        params.add(entity.getId());
        if (modelIds != null) {
            params.addAll(modelIds);
        }
        params.add(1L);

		StringBuilder sql = new StringBuilder(" SELECT ID FROM ");
        sql.append(" ( ");
        sql.append(" SELECT ar.id, row_number() OVER (ORDER BY r.create_time DESC) as rn ");
        sql.append(" FROM ").append(allocationResultClass.getAnnotation(Table.class).name()).append(" ar ");
        sql.append(" LEFT JOIN ");
        sql.append(AllocationRun.class.getAnnotation(Table.class).name()).append(" r ");
        sql.append(" ON r.id = ar.ALLOCATION_RUN_ID");
        sql.append(" WHERE ");

		// The element column depends on the result class: loan_id, collateral_id or
		// collateral_asset_id.
		if (allocationResultClass.equals(LoanAllocationResult.class)) {
			sql.append(" ar.loan_id = ? ");
		} else if (allocationResultClass.equals(CollateralAllocationResult.class)) {
			sql.append(" ar.collateral_id = ? ");
		} else if (allocationResultClass.equals(AssetAllocationResult.class)) {
			sql.append(" ar.collateral_asset_id = ? ");
		} 

        sql.append(" AND ar.modeling_entity_id ");
        if (modelingEntities == null) {
            sql.append(" is null ");
        } else {
            sql.append(" in ( ");
            sql.append(StringUtils.join(modelParams, " , "));
            sql.append(" ) ");
        }
        sql.append(" ) ");
        sql.append(" WHERE ");
        sql.append(" rn = ? ");

        List result = runSQLQuery(sql.toString(), params.toArray());
        if (!result.isEmpty()) {
            return find(allocationResultClass, ((BigDecimal) result.get(0)).longValue());
        }
        return null;
    }

    public Map<String, Integer> getCurrenciesWithCustomScale() {
    	return RateHelper.getInstance().getCurrenciesWithCustomScale();
    }

    /**
     * Unwraps the argument first. For a modeling, the partner is read from a fresh load; any other
     * argument is cast straight to Partner, so it has to be one. A proxy partner is unwrapped in
     * both cases.
     */
    public Partner getPartner(HasPartner haspartner) {
    	BaseEntity baseEntity;
    	if (haspartner instanceof HibernateProxy) {
    		baseEntity = (BaseEntity)((HibernateProxy)((BaseEntity)haspartner)).getHibernateLazyInitializer().getImplementation();
    	} else {
    		baseEntity = (BaseEntity)haspartner;
    	}
    	Partner partner;
    	if (baseEntity instanceof ModelingEntity) {
    		partner = find(ModelingEntity.class, baseEntity.getId()).getPartner();
    		if (partner instanceof HibernateProxy) {
    			partner = (Partner)((HibernateProxy)partner).getHibernateLazyInitializer().getImplementation();
    		}
    	} else {
    		partner = (Partner) baseEntity;
    		if (partner instanceof HibernateProxy) {
    			partner = (Partner)((HibernateProxy)partner).getHibernateLazyInitializer().getImplementation();
    		}
    	}
    	return partner;
    }

    public BaseEntity getOriginalObject(BaseEntity entity) {
    	if (entity instanceof HibernateProxy) {
    		return (BaseEntity)((HibernateProxy)entity).getHibernateLazyInitializer().getImplementation();
    	}
    	return entity;
    }

    /**
     * Removes elements from {@code modelingEntity} which are not referred to by another modeling.
     * <ul>
     *     <li>removes virtual loans (with their collateral links) which aren't in another modeling</li>
     *     <li>removes modeled assets without activated, preactivated or terminated collaterals which aren't in another modeling</li>
     *     <li>removes modeled collaterals which aren't in another modeling</li>
     * </ul>
     *
     * @param modelingEntity - modeling entity to clean
     * @param ctx            - execution context
     */
	public void removeNotReferredElements(ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        // Uses the graph without modelled values.
        removeNotReferredElements(modelingEntity.getId(), modelingEntityToGraph(modelingEntity, false), ctx);
    }
	
	/**
	 * Each count query is built once and rerun with new ids. An element counts as referred when a
	 * relation of any other modeling points at it.
	 */
	@Override
    public void removeNotReferredElements(Long modelingId, AllocationGraph graph, MethodExecutionContext ctx) {
		
		TypedQuery<Long> loanQuery = this.getEntityManager().createQuery("select count(distinct m.modelingEntity.id) from ModelingLoanRelation m where m.modelingEntity.id != :modelId and m.loan.id = :loanId", Long.class);
		TypedQuery<Long> assetQuery = this.getEntityManager().createQuery("select count(distinct m.modelingEntity.id) from ModelingAssetRelation m where m.modelingEntity.id != :modelId and  m.collateralAsset.id = :assetId", Long.class);
		TypedQuery<Long> collateralQuery = this.getEntityManager().createQuery("select count(distinct m.modelingEntity.id) from ModelingCollateralRelation m where m.modelingEntity.id != :modelId and m.collateral.id = :collateralId", Long.class);

		loanQuery.setParameter("modelId", modelingId);
		assetQuery.setParameter("modelId", modelingId);
		collateralQuery.setParameter("modelId", modelingId);

		// Only virtual loans are removed. Their links are detached from the loan and deleted
		// before the loan, then the node leaves the graph.
		for (BasicLoan loan : graph.getLoans()) {
			loan = find(BasicLoan.class, loan.getId());
			if (loan.isVirtual()) {
				loanQuery.setParameter("loanId", loan.getId());
				boolean referredByAnotherModel = loanQuery.getSingleResult() > 0;
				if (!referredByAnotherModel) {
					for (LoanCollateralLink loanCollateralLink : loan.getLoanCollateralLinks()) {
						loanCollateralLink = find(LoanCollateralLink.class, loanCollateralLink.getId());
						loanCollateralLink.setLoan(null);
						getCrudManager().delete(loanCollateralLink, ctx);
					}

					delete(loan, ctx);
					graph.removeNode(graph.getNode(loan.getId(), loan.getGraphElement()));
				}
			}
		}
		
		getEntityManager().flush();
		
		//assety
		List<CollateralAsset> assets = graph.getAssets();
		List<CollateralAsset> alreadyRemoved = Lists.newArrayList();
		for (CollateralAsset asset : assets) {
			// Assets in alreadyRemoved were collected as children of an asset deleted earlier, so
			// they are skipped here.
			if (!alreadyRemoved.contains(asset) && "modeled".equals(asset.getState()) && !collateralAssetManager.hasCollateralWithStates(asset, new String[] { "activated", "preactivated", "terminated" })) {
				assetQuery.setParameter("assetId", asset.getId());
				boolean referredByAnotherModel = assetQuery.getSingleResult() > 0;
				if (!referredByAnotherModel) {
					// The whole subtree of child assets goes into alreadyRemoved, so its nodes and
					// their collaterals' nodes are cleared from the graph afterwards.
					collectChildAssets(alreadyRemoved, asset);

					
					for (Collateral collateral : collateralAssetManager.findCollateralsForAsset(asset)) {
						List<Document> documents = collateralManager.getCollateralDocuments(collateral.getId());
						// In this pass a document left without collaterals is only unlinked, not
						// deleted. The link between an internal document and its ELNNV is cleared
						// on both sides; an internal document also loses its signatures and pledge
						// containers, while an ELNNV's containers are deleted.
						for (Document document : documents) {
							document.getCollaterals().remove(collateral);
							if (document.getCollaterals().size() != 0) {
								continue;
							}
							if (document instanceof InternalDocument) {
								InternalDocument internalDocument = (InternalDocument) document;
								if (internalDocument.getElnnv() != null) {
									internalDocument.getElnnv().setInternalDocument(null);
									internalDocument.setElnnv(null);
								}
								EJBHelper.getInstance().getEjb(CSDocumentManager.class).removePrnSignatures((InternalDocument)document, ctx);
								for (PrnRealEstatePledgeContainer container : internalDocument.getPrnRealEstatePledgeContainers()) {
									container.setDocument(null);
								}
								((InternalDocument) document).getPrnRealEstatePledgeContainers().clear();
							} else if (document instanceof ELNNV) {
								ELNNV elnnv = (ELNNV) document;
								if(elnnv.getInternalDocument() != null) {
									elnnv.getInternalDocument().setElnnv(null);
									elnnv.setInternalDocument(null);
								}
								for (PrnRealEstatePledgeContainer container : ((ELNNV) document).getPrnRealEstatePledgeContainers()) {
									getCrudManager().delete(container, ctx);
								}
								((ELNNV) document).getPrnRealEstatePledgeContainers().clear();
							}
						}
					}
					CollateralAsset assetInitialized = asset;
					if (assetInitialized instanceof HibernateProxy) {
						assetInitialized = (CollateralAsset) ((HibernateProxy) assetInitialized).getHibernateLazyInitializer().getImplementation();
					}
					// A functional unit's property certificates are loaded by query when the
					// collection is not initialized, and each certificate is deleted.
					if (assetInitialized instanceof FunctionalUnit) {
						List<PropertyCertificate> propertyCertificates = null;
						if (!Hibernate.isInitialized(((FunctionalUnit) assetInitialized).getPropertyCertificates())) {
							String jpql = "select fu.propertyCertificates from FunctionalUnit fu where fu.id = ?";
							propertyCertificates = runJPQLQuery(jpql, new Object[] { assetInitialized.getId() });
						} else {
							propertyCertificates = new ArrayList<>(((FunctionalUnit) assetInitialized).getPropertyCertificates());
						}
						for (PropertyCertificate propertyCertificate : propertyCertificates) {
							propertyCertificateManager.deletePCWithoutValidation(propertyCertificate, ctx);
						}
					}
					// The child collection is loaded before being cleared, so clear works on real
					// contents.
					if (!Hibernate.isInitialized(asset.getCollateralAsset())) {
						asset = collateralAssetManager.fetchChildAssets(assetInitialized);
					}

					asset.getCollateralAsset().clear();
					asset.getDocuments().clear();

					for (Collateral coll : asset.getCollaterals()) {
						coll.getDocuments().clear();
					}

					collateralAssetManager.delete(asset, ctx);
					alreadyRemoved.add(asset);
					// Flushes after each asset, so the next asset's checks and queries see the
					// deletions.
					getEntityManager().flush();
				}
			}
		}

		// Removes the nodes of deleted assets and of their collaterals, skipping nodes no longer
		// in the graph.
		for (CollateralAsset collateralAsset : alreadyRemoved) {
			Node node = graph.getNode(collateralAsset.getId(), collateralAsset.getGraphElement());
			if (node != null) {
				graph.removeNode(node);
			}
			for (Collateral collateral : collateralAssetManager.findCollateralsForAsset(collateralAsset)) {
				Node cNode = graph.getNode(collateral.getId(), collateral.getGraphElement());
				if (cNode != null) {
					graph.removeNode(cNode);
				}
			}
		}

		getEntityManager().flush();

		//vazby
		for (Collateral collateral : graph.getCollaterals()) {
			// Only modeled collaterals that still exist and appear in no other modeling are
			// deleted. A document left with no collaterals that the context still manages is
			// removed as well.
			if ("modeled".equals(collateral.getState())){
				
				collateral = collateralManager.find(Collateral.class, collateral.getId());
				
				if (collateral != null) {
					
					collateralQuery.setParameter("collateralId", collateral.getId());
					boolean referredByAnotherModel = collateralQuery.getSingleResult() > 0;
					if (!referredByAnotherModel) {
						List<Document> documents = collateralManager.getCollateralDocuments(collateral.getId());
						for (Document document : documents) {
							document.getCollaterals().remove(collateral);
							if (document.getCollaterals().size() == 0 && getCrudManager().getEntityManager().contains(document)) {
								if(document instanceof  InternalDocument) {
									EJBHelper.getInstance().getEjb(CSDocumentManager.class).removePrnSignatures((InternalDocument)document, ctx);
									((InternalDocument)document).getPrnRealEstatePledgeContainers().clear();
									((InternalDocument)document).setElnnv(null);
								}
								getCrudManager().delete(document, ctx);
							}
						}
						collateral.getDocuments().clear();
						collateral.getMainDocuments().clear();
						getCrudManager().delete(collateral, ctx);
						graph.removeNode(graph.getNode(collateral.getId(), collateral.getGraphElement()));
						// Removing the collateral from its asset's collection keeps the in-memory
						// asset consistent with the delete.
						collateral.getCollateralAsset().getCollaterals().remove(collateral);
					}
				}
			}
		}
		getEntityManager().flush();
	}

    /**
     * Post-order walk: a child is added after all of its own descendants. The child collection is
     * loaded first when still lazy.
     */
    private void collectChildAssets(Collection<CollateralAsset> childAssets, CollateralAsset asset) {
        if (!Hibernate.isInitialized(asset.getCollateralAsset())) {
            asset = collateralAssetManager.fetchChildAssets(asset);
        }
        for (CollateralAsset collateralAsset : asset.getCollateralAsset()) {
            collectChildAssets(childAssets, collateralAsset);
            childAssets.add(collateralAsset);
        }
    }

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
        // The asset is set to modeled and saved before its "added" item is stored. The flush
        // before createConnection makes that item visible to the handler's queries.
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
        createConnection(selectedLoan, selectedAsset, modelingEntity, executionContext);

        // Data are flushed
        getEntityManager().flush();

        // Mark collaterals as terminated (if needed).
        handleCollateralsMarkedForTermination(selectedAsset, assetChangeItem, modelingEntity, executionContext);

        // recalculation of the connected elements
        getEntityManager().flush();
        // The three-argument overload also recalculates approval states across the graph connected
        // to the asset.
        updateConnectedElement(modelingEntity, executionContext, selectedAsset);

        //update asset approval state
        getEntityManager().flush();
        // The recalculated approval state is set on the asset after the flush and is written at
        // the next flush.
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
        // Unlike addAssetToModel, the element's state is not changed, and no flush runs before
        // createConnection.
        collateralChangeItem.setModel(modelingEntity);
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
        return getAllElements(startedFrom, false);

    }

    /**
     * Ids come back from the native query as BigDecimal; a null column becomes a null id, and null
     * ids are dropped at the end. The map always holds the three class keys, possibly with empty
     * sets. With hidden true, only rows with hidden = 1 are read.
     */
    private Map<Class<?>, Set<Long>> getAllElements(ModelingEntity startedFrom, boolean hidden) {
        Map<Class<?>, Set<Long>> allElements = Maps.newHashMap();
        Set<Long> loanIds = Sets.newHashSet();
        Set<Long> collateralIds = Sets.newHashSet();
        Set<Long> assetIds = Sets.newHashSet();
        Query query = getEntityManager().createNativeQuery("select r.loan_id, r.collateral_id, r.asset_id from cms_modeling_element_relation r where r.model_id = :modelId" + (hidden ? " and r.hidden = 1" : ""));
        query.setParameter("modelId", startedFrom.getId());
        List<Object[]> resultList = query.getResultList();
        for (Object[] o : resultList) {
            Long loanId = o[0] == null ? null : ((BigDecimal) o[0]).longValue();
            Long collateralId = o[1] == null ? null : ((BigDecimal) o[1]).longValue();
            Long assetId = o[2] == null ? null : ((BigDecimal) o[2]).longValue();

            loanIds.add(loanId);
            collateralIds.add(collateralId);
            assetIds.add(assetId);
        }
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
        // Only collaterals in the element's connected graph are checked. Each loan edge of a
        // marked collateral gets one "deleted" relation item, so calling this twice does not
        // duplicate items.
        for (Collateral collateral : connectedGraph.getCollaterals()) {
            if (collateral.isMarkedForTermination()) {
                // Mark loan-collateral link for termination.
                Node collNode = connectedGraph.getNode(collateral.getId(), collateral.getGraphElement());
                for (Edge linkEdge : connectedGraph.getEachLoanCollateralLink(collNode)) {
                    Node loanNode = linkEdge.getOpposite(collNode);
                    BasicLoan loan = (BasicLoan) loanNode.getAttribute("graphElementData");

                    // Check existence of the relation between loan and collateral.
                    List<RelationChangeItem> items = changeItemManager.getRelationChangeItemsByLoanAndCollateral(loan, collateral, modelingEntity, "deleted");
                    // Relation change item was not found (so we create it).
                    if (items == null || items.size() == 0) {
                        RelationChangeItem relationChangeItem = new RelationChangeItem();
                        EntityUtil.setBaseFields(relationChangeItem);
                        relationChangeItem.setChangeType("deleted");
                        relationChangeItem.setModel(modelingEntity);
                        relationChangeItem.setBasicLoan(loan);
                        relationChangeItem.setCollateral(collateral);
                        relationChangeItem.setParentChangeItem(parentChangeItem);
                        changeItemManager.save(relationChangeItem, executionContext);
                    }
                }
            }
        }
    }

    /**
     * Coverage is the sum of covered risk divided by the sum of covered plus uncovered risk, over
     * the partner's non-terminated loans with a result that is not secured from an MPL. Example:
     * 60/40 and 30/70 give 90/200 = 0.45. A zero denominator returns ZERO.
     */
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

        FlushModeType flushMode = getCrudManager().getEntityManager().getFlushMode();
        try {
            // Flushes pending changes once, then switches to COMMIT mode so the many result
            // queries do not flush again. The finally block puts the original mode back.
            getCrudManager().getEntityManager().flush();
            getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);

            for (BasicLoan basicLoan : loans) {
                logger.debug("Processed loan [ {} ]", basicLoan.getLoanNumber());
                if (basicLoan.getMainDebtor().getPartner().equals(partner) && !basicLoan.getState().equals("Terminated")) {
                    LoanAllocationResult loanAllocationResult = fromCos ? getLatestAllocationResultFromCos(basicLoan, modelingEntities, LoanAllocationResult.class) :
                            getLatestAllocationResult(basicLoan, modelingEntities, LoanAllocationResult.class);

                    // Loans with no allocation result, or whose result is secured from an MPL, add
                    // nothing to either sum.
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

        if (sumCoveredAndUncoveredValueBccy.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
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

    /**
     * Null assets are skipped and an asset id already in the map is evaluated once. The flush mode
     * is set to COMMIT for the loop and restored in finally.
     */
    @Override
    public Map<Long, CollateralAsset.AssetStateInModelingsEnum> getAssetsStatusInModelings(List<CollateralAsset> assetList) {

        Map<Long, CollateralAsset.AssetStateInModelingsEnum> result = new HashMap<>();
        FlushModeType flushMode = getCrudManager().getEntityManager().getFlushMode();
        try {
            getCrudManager().getEntityManager().flush();
            getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);

            for (CollateralAsset asset : assetList) {
                if (asset != null && !result.containsKey(asset.getId())) {
                    result.put(asset.getId(), getAssetStateInModelings(asset));
                }
            }
        } finally {
            getCrudManager().getEntityManager().setFlushMode(flushMode);
        }

        return result;
    }

    /**
     * A loan not modified in modeling is returned untouched. Otherwise it is detached before its
     * amount fields are overwritten with the modelled limit, local and BCCY, so the overwritten
     * figures are not written to the database. For an MPL, the flexi limit takes the modelled
     * flexi limit.
     */
    @Override
    public BasicLoan applyModelledChanges(BasicLoan basicLoan) {
        if (!basicLoan.isModifiedInModeling()) {
            return basicLoan;
        }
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

    /**
     * The list comes from the graph and is edited in place. Proxy collaterals are replaced by
     * their detached implementations.
     */
    public List<Collateral> getModelingCollateralListDataSource(AllocationGraph graph, ModelingEntity modelingEntity, BasicLoan loan) {
        List<Collateral> collaterals = loan != null ? graph.getEachCollaterals(loan) : graph.getCollaterals();
        FlushModeType flushModeType = getEntityManager().getFlushMode();
        try {
            getEntityManager().setFlushMode(FlushModeType.COMMIT);
            for (int i = 0; i < collaterals.size(); i++) {
                Collateral collateral = collaterals.get(i);
                CollateralAsset asset = find(CollateralAsset.class, collateral.getCollateralAsset().getId());
                if (collateral instanceof HibernateProxy) {
                    collateral = (Collateral) ((HibernateProxy) collateral).getHibernateLazyInitializer().getImplementation();
                    getEntityManager().detach(collateral);
                    collaterals.set(i, collateral);
                }
                // The free base value is computed against this single modeling before the asset is
                // detached and its percentages are scaled.
                BigDecimal freeCollateralBaseValue = collateralManager.calculateFreeCollateralBaseValue(Lists.newArrayList(modelingEntity), asset, false);
                collateral.setFreeCollateralBaseValue(freeCollateralBaseValue);
                // The asset is detached before haircut and limit are multiplied by 100 for
                // display, e.g. 0.25 becomes 25, so the scaled values never reach the database.
                getEntityManager().detach(asset);
                collateral.setCollateralAsset(asset);
                asset.setActualHaircut(NullSafeBigDecimalMethod.multiple(asset.getActualHaircut(), NullSafeBigDecimalMethod.HUNDRED));
                asset.setLimitPercentage(NullSafeBigDecimalMethod.multiple(asset.getLimitPercentage(), NullSafeBigDecimalMethod.HUNDRED));
            }
        } finally {
            getEntityManager().setFlushMode(flushModeType);
        }
        return collaterals;
    }

    /**
     * Each unlinked asset is looked up again by its asset id and unwrapped from a proxy.
     */
    public List<CollateralAsset> getModelingNonLinkedAssetListDataSource(AllocationGraph graph, ModelingEntity modelingEntity) {
        List<CollateralAsset> assets = Lists.newArrayList();
        for (CollateralAsset asset : graph.getAssetsWithoutLink()) {
            asset = collateralAssetManager.findByAssetId(asset.getAssetId());
            if (asset instanceof HibernateProxy) {
                asset = (CollateralAsset) ((HibernateProxy) asset).getHibernateLazyInitializer().getImplementation();
            }
            assets.add(asset);
        }
        return assets;
    }

    /**
     * Every neighbour of the asset node is taken to be a collateral.
     */
    @Override
    public List<Collateral> getConnectedCollaterals(CollateralAsset asset, ModelingEntity modelingEntity) {
        AllocationGraph graph = modelingEntityToGraph(modelingEntity);
        Node assetNode = graph.getNode(asset.getId(), GraphElement.ASSET);
        return StreamSupport.stream(assetNode.getEachEdge().spliterator(), false)
                .map(edge -> (Collateral) edge.getOpposite(assetNode).getAttribute("graphElementData"))
                .collect(Collectors.toList());
    }

    /**
     * An empty partner set returns an empty list without running a query with an empty IN list.
     */
    @Override
    public List<ModelingEntity> findByStateAndPartners(String state, Set<Partner> partners) {
        if (partners.isEmpty()) {
            return Lists.newArrayList();
        }
        TypedQuery<ModelingEntity> query = getEntityManager().createQuery("select m from ModelingEntity m where m.state = :state and m.partner in :partners", ModelingEntity.class);
        query.setParameter("state", state);
        query.setParameter("partners", partners);
        return query.getResultList();
    }

    /**
     * An empty state set returns an empty list without querying.
     */
    @Override
    public List<ModelingEntity> findByPartnerAndStates(Partner partner, Set<String> states) {
        if (states.isEmpty()) {
            return Lists.newArrayList();
        }
        TypedQuery<ModelingEntity> query = getEntityManager().createQuery("select m from ModelingEntity m where m.partner = :partner and m.state in (:states)", ModelingEntity.class);
        query.setParameter("partner", partner);
        query.setParameter("states", states);
        return query.getResultList();
    }

    /**
     * Uses the loaded link collection when available and counts links with a native query
     * otherwise. Any link at all makes the collateral valid.
     */
    @Override
    public boolean isValidCollateralInGraph(Collateral collateral, ModelingEntity modelingEntity) {
        if (Hibernate.isInitialized(collateral.getLoanCollateralLinks())) {
            return collateral.getLoanCollateralLinks().size() > 0;
        }
        Query query = getEntityManager().createNativeQuery("select count(c.id) from cms_loan_collateral_link c where c.collateral_id = :collateral");
        query.setParameter("collateral", collateral.getId());
        return ((BigDecimal) query.getSingleResult()).longValue() != 0;
    }

    @Override
    public void onDeleteAssetNodeForOrphanCollateral(CollateralAsset collateralAsset, ModelingEntity modelingEntity, MethodExecutionContext executionContext) {
        // First delete asset in the change model item.
        AssetDeleteElementHandler deleteAssetHandler = EJBHelper.getInstance().getEjb(AssetDeleteElementHandler.class);
        // Clearing after the flush detaches everything, so the graph below is rebuilt from fresh
        // entities. Relations and hiding are applied to that same graph object.
        deleteAssetHandler.deleteAssetForOrphanCollateral(collateralAsset, modelingEntity, executionContext);

        // To  prevent error of duplicated entity in current session
        getEntityManager().flush();
        getEntityManager().clear();

        // Then update the connected elements.
        AllocationGraph graph = modelingEntityToGraph(modelingEntity, false);
        updateConnectedElement(graph, modelingEntity, executionContext);

        applyHiding(graph, modelingEntity);
        activateModel(modelingEntity, executionContext);
        getEntityManager().flush();

        // Finally, approval state for assets needs to be refreshed.
        ApprovalStateUtil.calculateApprovalState(modelingEntityToGraph(modelingEntity), executionContext);
    }

    /**
     * The element is reloaded so its cluster can be read. Non-activated modelings sharing the
     * cluster are collected before the delete, while the cluster's loans, collaterals and assets
     * can still be reached.
     */
    @Override
    public void onDeleteNode(AttachableToModel attachableToModel, ModelingEntity modelingEntity, MethodExecutionContext executionContext) {
        attachableToModel = (AttachableToModel) getEntityManager().find(attachableToModel.getJpaClass(), attachableToModel.getId());
        Set<ModelingEntity> affectedModelings = Sets.newHashSet();
        Set<BasicLoan> loansOfCluster = Sets.newHashSet();
        if (attachableToModel.getAllocationCluster() != null) {
            loansOfCluster = attachableToModel.getAllocationCluster().getLoans();
            // Get all not activated modelings which share the cluster of the deleted element, to recalculate them as well.
            for (BasicLoan loan : loansOfCluster) {
                affectedModelings.addAll(getCrudManager().runJPQLQuery("select rel.modelingEntity from ModelingLoanRelation rel where rel.modelingEntity.state != 'activated' and rel.loan = ?", ModelingEntity.class, loan));
            }
            for (Collateral collateral : attachableToModel.getAllocationCluster().getCollaterals()) {
                affectedModelings.addAll(getCrudManager().runJPQLQuery("select rel.modelingEntity from ModelingCollateralRelation rel where rel.modelingEntity.state != 'activated' and rel.collateral = ?", ModelingEntity.class, collateral));
            }
            for (CollateralAsset asset : attachableToModel.getAllocationCluster().getCollateralAssets()) {
                affectedModelings.addAll(getCrudManager().runJPQLQuery("select rel.modelingEntity from ModelingAssetRelation rel where rel.modelingEntity.state != 'activated' and rel.collateralAsset = ?", ModelingEntity.class, asset));
            }
        }
        // Then delete deleted nodes from session of current modeling.
        AllocationGraph removedGraph = deleteModelingElement(attachableToModel, modelingEntity, executionContext);
        // To  prevent error of duplicated entity in current session
        getEntityManager().flush();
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

        // Each affected modeling, which may include the current one, is rebuilt and given a chance
        // to activate.
        for (ModelingEntity model : affectedModelings) {
            updateConnectedElement(model, executionContext);
            activateModel(model, executionContext);
        }
        getEntityManager().flush();
        // Finally, approval state for assets needs to be refreshed.
        ApprovalStateUtil.calculateApprovalState(modelingEntityToGraph(modelingEntity), executionContext);
        // The cluster's loans were loaded before the context was cleared, which is why
        // resetModelledValuesIfNeeded looks each one up again by id.
        resetModelledValuesIfNeeded(loansOfCluster);
    }

    @Override
    public void applyHiding(final AllocationGraph graph, final ModelingEntity modelingEntity) {
        // Removes hidden loans, collaterals and assets of this modeling, plus nodes flagged
        // HIDDEN_ELEMENT by signSharedItemNodes. Before a hidden loan is removed, its collaterals
        // are set to state ADDED. Removal goes through the iterator, so iteration stays valid.
        List<BasicLoan> hiddenLoans = runJPQLQuery("select r.loan from ModelingLoanRelation r where r.modelingEntity = ? and hidden = true", BasicLoan.class, modelingEntity);
        List<Collateral> hiddenCollaterals = runJPQLQuery("select r.collateral from ModelingCollateralRelation r where r.modelingEntity = ? and hidden = true", Collateral.class, modelingEntity);
        List<CollateralAsset> hiddenAssets = runJPQLQuery("select r.collateralAsset from ModelingAssetRelation r where r.modelingEntity = ? and hidden = true", CollateralAsset.class, modelingEntity);
        Iterator<Node> nodeIterator = graph.iterator();
        while (nodeIterator.hasNext()) {
            Node node = nodeIterator.next();
            AttachableToModel data = (AttachableToModel) node.getAttribute("graphElementData");
            if (data instanceof BasicLoan && hiddenLoans.contains(data)) {
                // If the loan will be hidden, we have to mark all connected collaterals as ADDED
                Iterable<Edge> edges = graph.getEachLoanCollateralLink(node);
                for (Edge edge : edges) {
                    Node colNode = edge.getOpposite(node);
                    colNode.setAttribute("state", AllocationGraphElement.State.ADDED);
                }
                nodeIterator.remove();
            } else if (data instanceof Collateral && hiddenCollaterals.contains(data)) {
                nodeIterator.remove();
            } else if (data instanceof CollateralAsset && hiddenAssets.contains(data)) {
                nodeIterator.remove();
            } else {
                Boolean hiddenElement = (Boolean) node.getAttribute("HIDDEN_ELEMENT");
                if (hiddenElement != null && hiddenElement) {
                    nodeIterator.remove();
                }
            }
        }
    }

    /**
     * A loan loses its modelled limits only when no non-activated modeling still relates to it. It
     * is reloaded by id, and a loan that no longer exists is skipped.
     */
    private void resetModelledValuesIfNeeded(final Collection<BasicLoan> loans) {
        for (BasicLoan loan : loans) {
            int nonActivatedRelationCount = getCrudManager().runJPQLQuery(
                            "from ModelingLoanRelation rel where rel.modelingEntity.state != 'activated' and rel.loan = ?",
                            loan)
                            .size();
            if (nonActivatedRelationCount == 0) {
                loan = getEntityManager().find(BasicLoan.class, loan.getId());
                if (loan != null) {
                    loan.setModelledLimit(null);
                    loan.setModelledLimitBccy(null);
                }
            }
        }
    }

    /**
     * An activated modeling whose last snapshot is already FIN gets that snapshot back, so
     * repeated activation calls do not create duplicates.
     */
    @Override
    public ModelingSnapshots createSnapshotByModelingEntity(final ModelingEntity modelingEntity, MethodExecutionContext ctx) {
        ModelingSnapshots lastSnapshot = getLastSnapshotByModel(modelingEntity);
        if (lastSnapshot != null && lastSnapshot.getModelingState().equals("FIN") && modelingEntity.getState().equals(ModelingEntity.State.activated.name())) {
            return lastSnapshot;
        }
        ModelingSnapshots snapshot = new ModelingSnapshots();

        AllocationGraph allocationGraph = getModelingGraph(modelingEntity);
        allocationGraph.setModelingEntitiesWhichCreatedTheGraph(Collections.singleton(modelingEntity));
        // The snapshot graph is converted before the legal structures are merged in, so it holds
        // only the modeling's own graph; the sheet below is built from the merged and
        // loan-filtered graph.
        SnapshotGraph snapshotGraph = convertAllocationToSnapshotGraph(modelingEntity, allocationGraph);

        setSnapshotGraph(snapshot, snapshotGraph);

        PartnerFilter partnerFilter = new PartnerFilter(Collections.<Partner> singletonList(getPartner(modelingEntity)));

        // Find the USER who ordered the snapshot creation to obtain its language
        UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
        // The sheet is generated in the language of the user named in the execution context.
        User user = userManager.findUserById(ctx.getUserId());
        final String lang = user.getLanguageCode();
        final Map<Class, ListExportPropertyValueResolver> propertyValueToStringConverter = new ExportSheetUtil().getExportSheetConverters(lang, user.getId());

        AllocationGraph legalStructures = allocationGraphManager.getLegalStructure(Lists.newArrayList(getPartner(modelingEntity)));
        Graphs.mergeIn(allocationGraph, legalStructures);

        allocationGraphManager.filterLoans(allocationGraph);
        byte[] sheet = cosGeneratorManager.generateSheet(allocationGraph, partnerFilter, null,
                        propertyValueToStringConverter, ExportSheetEnum.BOTH, lang);
        snapshot.setCosContent(sheet);
        snapshot.setModelingEntity(modelingEntity);

        // Only proposed, approved and activated map to PROP, APPR and FIN; other states leave the
        // modeling state of the snapshot unset.
        ModelingEntity.State modelingState = ModelingEntity.State.valueOf(modelingEntity.getState());
        if (ModelingEntity.State.proposed.equals(modelingState)) {
            snapshot.setModelingState("PROP");
        } else if (ModelingEntity.State.approved.equals(modelingState)) {
            snapshot.setModelingState("APPR");
        } else if (ModelingEntity.State.activated.equals(modelingState)) {
            snapshot.setModelingState("FIN");
        }
        String initState = stateMachineManager.getStateMachine(snapshot, null).getInitialTransition().getFinalNode().getId();
        snapshot.setState(initState);
        return save(snapshot, ctx);
    }

    /**
     * Only nodes whose data can be converted to a DTO are copied, together with their display
     * attributes. An edge is copied only when both of its ends were copied, keeping its id and
     * state.
     */
    private SnapshotGraph convertAllocationToSnapshotGraph(final ModelingEntity modelingEntity,
                        final AllocationGraph allocationGraph) {
        SnapshotGraph snapshotGraph = new SnapshotGraph("blah");
        AllocationResultProvider allocationResultProvider = resultProviderFactory.getResultProvider(modelingEntity);
        Map<Node, Node> nodeMap = new HashMap<>();
        for (Node allocationNode : allocationGraph.getEachNode()) {
            AttachableToModel<?> allocationData = (AttachableToModel<?>) allocationNode.getAttribute("graphElementData");
            AttachableToModelDTO snapshotData = convertData(modelingEntity, allocationData, allocationResultProvider);
            if (snapshotData != null) {
                SnapshotGraphNode snapshotNode = snapshotGraph.addNode(allocationNode.getId());
                snapshotNode.setAttribute("graphElementData", snapshotData);

                // Copy the node attributes of the allocation graph to the snapshot node.
                Object state = allocationNode.getAttribute("state");
                Object section = allocationNode.getAttribute("section");
                Object classes = allocationNode.getAttribute("classes");
                Object type = allocationNode.getAttribute("type");
                Object nodeYIdx = allocationNode.getAttribute("graph_organizer_y_idx");
                snapshotNode.setAttribute("state", state);
                snapshotNode.setAttribute("section", section);
                snapshotNode.setAttribute("classes", classes);
                snapshotNode.setAttribute("type", type);
                snapshotNode.setAttribute("graph_organizer_y_idx", nodeYIdx);

                nodeMap.put(allocationNode, snapshotNode);
            }
        }
        for (Edge allocationEdge : allocationGraph.getEachEdge()) {
            Node snapshotNode0 = nodeMap.get(allocationEdge.getNode0());
            Node snapshotNode1 = nodeMap.get(allocationEdge.getNode1());
            if (snapshotNode0 != null && snapshotNode1 != null) {
                SnapshotGraphEdge snapshotEdge = snapshotGraph.addEdge(allocationEdge.getId(), snapshotNode0.getIndex(), snapshotNode1.getIndex());
                Object state = allocationEdge.getAttribute("state");
                if (state != null) {
                    snapshotEdge.setAttribute("state", state);
                }
            }
        }
        return snapshotGraph;
    }

    /**
     * The DTO's newly-created flag uses the non-strict test, so copied items also count as new.
     */
    private AttachableToModelDTO convertData(final ModelingEntity modelingEntity, final AttachableToModel<?> source,
                    final AllocationResultProvider allocationResultProvider) {
        AttachableToModelDTO result = null;
        if (source instanceof CollateralAsset) {
            result = convertAsset((CollateralAsset) source, allocationResultProvider);
        } else if (source instanceof Collateral) {
            result = convertCollateral((Collateral) source, allocationResultProvider);
        } else if (source instanceof BasicLoan) {
            result = convertLoan(modelingEntity, (BasicLoan) source, allocationResultProvider);
        }
        if (null != result) {
            result.setNewlyCreatedInModel(isNewlyCreatedInModel(source, modelingEntity));
        }
        return result;
    }

    private CollateralAssetDTO convertAsset(CollateralAsset asset,
                    final AllocationResultProvider allocationResultProvider) {
        CollateralAssetDTO assetDTO = new CollateralAssetDTO();
        asset = find(CollateralAsset.class, asset.getId());

        AssetAllocationResult actualResult = allocationResultProvider.getActualResult(asset);
        assetDTO.setActualResult(convertAllocationResult(actualResult));
        assetDTO.setFloating(asset.isFloatingAsset());

        try {
            BeanUtils.copyProperties(assetDTO, asset, getManuallySetProperties(CollateralAssetDTO.class));
            if (asset.getCollateralTypeSettings() != null) {
                CollateralSubtypeSettingsDTO typeSettingsDTO = new CollateralSubtypeSettingsDTO();
                BeanUtils.copyProperties(typeSettingsDTO, asset.getCollateralTypeSettings(), getManuallySetProperties(CollateralSubtypeSettingsDTO.class));
                assetDTO.setCollateralTypeSettings(typeSettingsDTO);
            }
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error("Error copying asset properties", e);
        }
        return assetDTO;
    }

    /**
     * Same pattern as convertAsset, without reloading the collateral.
     */
    private CollateralDTO convertCollateral(Collateral collateral,
                    final AllocationResultProvider allocationResultProvider) {
        CollateralDTO collateralDTO = new CollateralDTO();
        CollateralAllocationResult actualResult = allocationResultProvider.getActualResult(collateral);
        collateralDTO.setActualResult(convertAllocationResult(actualResult));

        try {
            BeanUtils.copyProperties(collateralDTO, collateral, getManuallySetProperties(CollateralDTO.class));
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            logger.error("Error copying collateral properties", e);
        }
        return collateralDTO;
    }

    /**
     * The loan is reloaded and overlaid with modelled values. Main debtor data is filled only when
     * the debtor differs from the modeling partner by id.
     */
    private BasicLoanDTO convertLoan(final ModelingEntity modelingEntity, BasicLoan loan,
                    final AllocationResultProvider allocationResultProvider) {
        BasicLoanDTO loanDTO = new BasicLoanDTO();
        loan = find(BasicLoan.class, loan.getId());
        applyModelledChanges(loan);
        LoanAllocationResult actualResult = allocationResultProvider.getActualResult(loan);
        loanDTO.setActualResult(convertAllocationResult(actualResult));

        Partner loanMainDebtor = loan.getMainDebtor().getPartner();
        if (getPartner(modelingEntity).getId().longValue() != loanMainDebtor.getId().longValue()) {
            loanDTO.setMainDebtorCluid(loanMainDebtor.getCluid());
            loanDTO.setMainDebtorDescription(loanMainDebtor.getDescription());
        }

        // In this point we have to detach the loan entity, so it won't be saved into the DB
        try {
            BeanUtils.copyProperties(loanDTO, loan, getManuallySetProperties(BasicLoanDTO.class));
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            logger.error("Error copying loan properties", e);
        }
        getEntityManager().detach(loan);
        return loanDTO;
    }

    /**
     * The DTO class follows the result type, so a null result gives a null DTO. The cast to the
     * caller's type is unchecked.
     */
    private <T extends AllocationResultDTO<S>, S extends AllocationResult> T convertAllocationResult(S result) {
        Object dto = null;
        if (result instanceof AssetAllocationResult) {
            dto = new AssetAllocationResultDTO();
        } else if (result instanceof CollateralAllocationResult) {
            dto = new CollateralAllocationResultDTO();
        } else if (result instanceof LoanAllocationResult) {
            dto = new LoanAllocationResultDTO();
        }

        if (dto != null) {
            try {
                BeanUtils.copyProperties(dto, result);
            } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                logger.error("Error copying properties", e);
            }
        }
        return (T) dto;
    }

    private String[] getManuallySetProperties(final Class<? extends BaseEntityDTO> clazz) {
        List<Field> fields = new ArrayList<>();
        ReflectionUtil.getAllFields(fields, clazz, BaseEntityDTO.class.getSuperclass());
        return fields.stream().filter(field -> field.isAnnotationPresent(ManuallySet.class)).map(Field::getName)
                        .toArray(String[]::new);
    }

    public SnapshotGraph getSnapshotGraph(final ModelingSnapshots snapshot,
                    final boolean removeUnsecuredSubloans) {
        SnapshotGraph snapshotGraph = getSnapshotGraph(snapshot);
        if (removeUnsecuredSubloans) {
            allocationGraphManager.filterLoans(snapshotGraph);
        }
        return snapshotGraph;
    }

    /**
     * The snapshot content is XStream XML; null content gives a null graph.
     */
    public SnapshotGraph getSnapshotGraph(final ModelingSnapshots snapshot) {
        SnapshotGraph graph = null;
        String xml = snapshot.getSnapshotContent();
        if (xml != null) {
            XStream xStream = new XStream();
            graph = (SnapshotGraph) xStream.fromXML(xml);
        }
        return graph;
    }

    /**
     * A null graph clears the stored content.
     */
    public void setSnapshotGraph(final ModelingSnapshots snapshot, final SnapshotGraph graph) {
        if (graph != null) {
            XStream xStream = new XStream();
            String xml = xStream.toXML(graph);
            snapshot.setSnapshotContent(xml);
        } else {
            snapshot.setSnapshotContent(null);
        }
    }

    public Set<CollateralAssetDTO> getSnapshotAssets(final ModelingSnapshots snapshot) {
        return getSnapshotData(snapshot, CollateralAssetDTO.class);
    }

    public Set<CollateralDTO> getSnapshotCollaterals(final ModelingSnapshots snapshot) {
        return getSnapshotData(snapshot, CollateralDTO.class);
    }

    public Set<BasicLoanDTO> getSnapshotLoans(final ModelingSnapshots snapshot) {
        return getSnapshotData(snapshot, BasicLoanDTO.class);
    }

    /**
     * Returns the DTOs of one type from all nodes of the snapshot graph.
     */
    private <T extends AttachableToModelDTO> Set<T> getSnapshotData(final ModelingSnapshots snapshot,
                    final Class<T> clazz) {
        SnapshotGraph graph = getSnapshotGraph(snapshot);
        return StreamSupport.stream(graph.getEachNode().spliterator(), false)
                        .map(node -> node.getAttribute("graphElementData")).filter(clazz::isInstance)
                        .map(clazz::cast).collect(Collectors.toSet());

    }

    public Set<CollateralAssetDTO> getConnectedAssets(final ModelingSnapshots snapshot,
                    final AttachableToModelDTO baseData) {
        return getConnectedSnapshotData(snapshot, baseData, CollateralAssetDTO.class);
    }

    public Set<CollateralDTO> getConnectedCollaterals(final ModelingSnapshots snapshot,
                    final AttachableToModelDTO baseData) {
        return getConnectedSnapshotData(snapshot, baseData, CollateralDTO.class);
    }

    public Set<BasicLoanDTO> getConnectedLoans(final ModelingSnapshots snapshot, final AttachableToModelDTO baseData) {
        return getConnectedSnapshotData(snapshot, baseData, BasicLoanDTO.class);
    }

    /**
     * The base node is found by equals on its DTO. When no node matches, the result is null, not
     * an empty set.
     */
    private <T extends AttachableToModelDTO> Set<T> getConnectedSnapshotData(final ModelingSnapshots snapshot,
                    final AttachableToModelDTO baseData, final Class<T> clazz) {
        SnapshotGraph graph = getSnapshotGraph(snapshot);
        Node baseNode = StreamSupport.stream(graph.getEachNode().spliterator(), false)
                        .filter(node -> baseData.equals(node.getAttribute("graphElementData"))).findFirst()
                        .orElse(null);
        return (baseNode == null) ? null : StreamSupport.stream(baseNode.getEachEdge().spliterator(), false)
                        .map(edge -> edge.getOpposite(baseNode).getAttribute("graphElementData"))
                        .filter(clazz::isInstance).map(clazz::cast).collect(Collectors.toSet());
    }

    /**
     * Modelings deleted in the meantime are skipped.
     */
    @Override
    public void updateConnectedModelings(final Set<ModelingEntity> modelings, MethodExecutionContext ctx) {
        for (ModelingEntity modelingEntity : modelings) {
            ModelingEntity persistedModel = find(ModelingEntity.class, modelingEntity.getId());
            if (persistedModel != null) {
                updateConnectedElement(persistedModel, ctx);
            }
        }
    }

    /**
     * For an MPL, its child loans are included. The asset of every linked collateral is collected,
     * without checking link or collateral state.
     */
    public Set<CollateralAsset> getActiveAssetsOfLoan(BasicLoan loanParam) {
        loanParam = getEntityManager().find(BasicLoan.class, loanParam.getId());
        Set<BasicLoan> loans = Sets.newHashSet(loanParam);
        Set<CollateralAsset> assets = Sets.newHashSet();
        if (loanParam instanceof MultiPurposeLine) {
            BasicLoanManager loanManager = EJBHelper.getInstance().getEjb(BasicLoanManager.class);
            List<BasicLoan> childLoans = loanManager.getMplLoans(loanParam);
            loans.addAll(childLoans);
        }
        for (BasicLoan loan : loans) {
            for (LoanCollateralLink loanCollateralLink : loan.getLoanCollateralLinks()) {
                CollateralAsset asset = loanCollateralLink.getCollateral().getCollateralAsset();
                assets.add(asset);
            }
        }
        return assets;
    }


    /**
     * @param assets          assets to look up
     * @param excludedPartner partner whose models are skipped
     * @param ctx             execution context of the current user
     * @return asset id mapped to the managers of other not activated models containing the asset
     */
    public Map<String, String> getAssetManagersMap(Collection<CollateralAsset> assets, Partner excludedPartner, MethodExecutionContext ctx) {
        // The language is read from the current user, to format names of managers that no longer
        // exist.
        Map<String, String> assetManagersMap = Maps.newHashMap();

        UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
        User user = userManager.findUserById(ctx.getUserId());
        String lang = user.getLanguageCode();

        for (CollateralAsset asset : assets) {
            List<ModelingEntity> models = runJPQLQuery("select distinct rel.modelingEntity from ModelingElementRelation rel where rel.modelingEntity.state != 'activated' and rel.modelingEntity.partner != ? and rel." +
                    asset.getAttrNameInChangeItem() + " = " + asset.getId(), ModelingEntity.class, excludedPartner);
            if (!models.isEmpty()) {
                // collect the creators of the other models containing the asset
                Set<User> managerSet = new HashSet<>();
                Set<String> notExistingManagers = new HashSet<>();
                for (ModelingEntity modelingEntity : models) {
                    // Managers are found by the modeling's creator login. When no user is found,
                    // the last user's name goes through the localized userNotExist template
                    // instead. The trailing separator is trimmed, giving e.g. "A (a), B (b)".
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
                String managers = sb.toString().endsWith(", ") ? sb.substring(0, sb.length() - 2) : sb.toString();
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
        // The transition id depends on the entity: "/modify" for an asset, "/<state>-to-<state>"
        // for a collateral (e.g. "activated-to-activated"), and "/modify" or
        // "/modify_active-to-active" for a loan in CREATED or active state. A loan in any other
        // state uses the bare descriptor id.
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
        // A null authorization or an UnauthorizedAccessException both give false; only a passed
        // entity-level check gives true.
        final AuthorizationData authorize = userAuthorizationManager.authorize(user.getId(), new TransitionAccessAuthorizable(transitionAccessChecker));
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

    /**
     * The modeling partner is loaded only when none is passed in. Terminated loans are skipped,
     * and the first loan whose main debtor cluid equals the partner's cluid gives true. A
     * collateral without such links gives false.
     */
    @Override
    public boolean preconditionOfMarkForTermination(Collateral collateral, ModelingEntity modelingEntity, Partner modelingPartner) {
        boolean fulfill = false;
        if (modelingPartner == null) {
            modelingEntity = find(ModelingEntity.class, modelingEntity.getId());
            modelingPartner = modelingEntity.getPartner();
        }

        String modelingPartnerCluid = modelingPartner.getCluid();

        LoanCollateralLinkManager loanCollateralLinkManager = EJBHelper.getInstance().getEjb(LoanCollateralLinkManager.class);
        List<LoanCollateralLink> loanCollateralLinks = loanCollateralLinkManager.findAllLoanCollateralLinkEagerForCollateral(collateral);
        for (LoanCollateralLink loanCollateralLink : loanCollateralLinks) {
            BasicLoan loan = loanCollateralLink.getLoan();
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

    /**
     * Each modeling is tried in turn; activateModel itself skips those that fail its
     * preconditions.
     */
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
        // Selects modelings whose assets have items on the same real estates as this functional
        // unit's items, leaving out activated modelings and the current one. Repeated ids collapse
        // in the set.
        String queryString = "select cmeo.model_id from cms_modeling_element_relation  cmeo   inner join cms_modeling_entity model on cmeo.model_id = model.id    inner join cms_collateral_asset ca on cmeo.asset_id = ca.id    inner join cms_collateral_asset_item cai on cai.asset_id = ca.id    inner join cms_re_asset_item reai on reai.id = cai.id where reai.real_estate_id in (   select real_estate_id from cms_re_asset_item reai     inner join cms_collateral_asset_item item on reai.id = item.id   where item.asset_id = :fuId) and model.state <> 'activated' and model.id <> :modelId";
        Query query = getEntityManager().createNativeQuery(queryString);
        query.setParameter("fuId", functionalUnit.getId());
        query.setParameter("modelId", actualModel.getId());
        List<Object> resultList = query.getResultList();

        Set<ModelingEntity> results = Sets.newHashSet();
        for (Object modelIdValue : resultList) {
            long modelId = ((BigDecimal) modelIdValue).longValue();
            results.add(find(ModelingEntity.class, modelId));
        }
        return results;
    }

    /**
     * Replaces clusters for the collateral and writes a DELETE history entry for each
     * loan-collateral link that this removed. The grace period is cleared only when an active loan
     * remains linked. Related modelings are then rebuilt and the given modeling gets a chance to
     * activate.
     */
    public void activatePendingRelations(Collateral collateral, ModelingEntity modelingEntity, MethodExecutionContext executionContext) {
        List<Pair<BasicLoan, Collateral>> deleted = collateralManager.replaceAndDefineClusters(collateral, executionContext);
        Collateral foundCollateral = find(Collateral.class, collateral.getId());
        if (hasActiveLoans(foundCollateral)) {
            foundCollateral.setGracePeriodDate(null);
            save((AuditedEntity) foundCollateral, executionContext);
        }
        if (deleted != null) {
            for (Pair<BasicLoan, Collateral> pair : deleted) {
                BasicLoan loan = pair.getFirst();
                Collateral coll = pair.getSecond();
                createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.LOAN_COLLATERAL_LINK,
                        MDC.get("userName"), "Loan: " + (loan != null ? loan.getDescription() : null)
                                + "\nCollateral: " + (coll != null ? coll.getDescription() : null), modelingEntity, executionContext);
            }
        }

        updateConnectedModelings(Sets.newHashSet(getRelatedModelings((AttachableToModel) collateral)), executionContext);

        // The clear detaches everything before activation, so activation reads fresh entities.
        getEntityManager().flush();
        getEntityManager().clear();
        activateModel(modelingEntity, executionContext);
    }

    private boolean hasActiveLoans(Collateral collateral) {
        boolean has = false;
        for (LoanCollateralLink loanCollateralLink : collateral.getLoanCollateralLinks()) {
            if (loanCollateralLink.getLoan().isActive()) {
                has = true;
            }
        }
        return has;
    }

    /**
     * Activation is tried before the relations are rebuilt. The approval state is then
     * recalculated on a graph holding only the reloaded loan.
     */
    public void replaceLoanPostFunction(BasicLoan selectedLoan, Set<ModelingEntity> relatedModelings, MethodExecutionContext executionContext) {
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
        // The batches are taken out of the caller's set, so the set is empty when the method
        // returns. Example: 2,500 collaterals run three queries of 1,000, 1,000 and 500.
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

    /**
     * A loan under an MPL is replaced by its MPL, so the whole line is added. Assets of the line
     * and its child loans produce the managers map and one "1331" notification each before the
     * loan is added.
     */
    public Map<String, String> addLoanToModelAndSend1331(BasicLoan selectedLoan, ModelingEntity model, MethodExecutionContext executionContext) {
        final BasicLoan loan = find(BasicLoan.class, selectedLoan.getId());

        selectedLoan = loan;

        if (!(loan instanceof MultiPurposeLine) && loan.getMpl() != null) {
            selectedLoan = loan.getMpl();
        }
        model = find(ModelingEntity.class, model.getId());

        PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        Set<CollateralAsset> assets = Sets.newHashSet(getActiveAssetsOfLoan(selectedLoan));

        Map<String, String> assetManagersMap = Maps.newHashMap();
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

    /**
     * The main debtor's partner data is reloaded before the "added" item is saved. Termination
     * handling then runs with that item as parent, and approval states are recalculated around the
     * loan before activation is tried.
     */
    private void addLoanToModel(BasicLoan selectedLoan, ModelingEntity model, MethodExecutionContext executionContext) {
        Partner partner = partnerManager.findByPartnerRole(selectedLoan.getMainDebtor());
        selectedLoan.getMainDebtor().setPartner(partnerManager.loadOutdatedClientData(partner, MethodExecutionContextTreadLocal.get()));

        LoanChangeItem loanChangeItem = new LoanChangeItem();
        loanChangeItem.setLoan(selectedLoan);
        loanChangeItem.setModel(model);
        loanChangeItem.setChangeType("added");
        changeItemManager.save(loanChangeItem, executionContext);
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
        // A cluster spread over more than one component counts as shared. Only loans in shared
        // clusters are checked, and a component is flagged when no such loan belongs to the owner,
        // by cluid or ESSO group cluid, and at least one belongs to someone else.
        ConnectedComponents connectedComponents = new ConnectedComponents(graph);
        connectedComponents.compute();
        connectedComponents.setCountAttribute("countAttr");
        boolean existsLoanWithSamePartner;
        boolean existsLoanWithDifferentPartner;

        Map<Long, List<Integer>> componentsByCluster = countComponentsByCluster(connectedComponents);

        for (ConnectedComponents.ConnectedComponent connectedComponent : connectedComponents) {
            existsLoanWithSamePartner = false;
            existsLoanWithDifferentPartner = false;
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
        // Only the first node with a cluster in each component is read, so each component is
        // listed under that one cluster id. Example: clusters 4 and 9 both first seen in
        // components 1 and 2 give {4: [1, 2]}.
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
                    componentIds.add(connectedComponent.id);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A null action or entity type leaves that field unset. The modeling's state is recorded as it
     * stands when the entry is written.
     */
    @Override
    public void createModelingHistory(ModelingHistory.ActionTypes action, ModelingHistory.EntityTypes entityType, String user,
                                      String description, ModelingEntity model, MethodExecutionContext methodExecutionContext) {
        ModelingHistory modelingHistory = new ModelingHistory();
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

    /**
     * A null id gives null; the history is loaded with the modeling through a fetch join.
     */
    public Set<ModelingHistory> fetchModelingHistory(Long modelId) {
        if (modelId == null) {
            return null;
        }
        ModelingEntity model = (ModelingEntity) runJPQLQueryWithSingleResult("select model from " + ModelingEntity.class.getSimpleName() +
                " model left join fetch model.modelingHistory where model.id = ? ", modelId);
        return model.getModelingHistory();
    }

    /**
     * A null modeling gives null; entries come newest first.
     */
    public List<ModelingHistory> fetchModelingHistoryOrderedByDate(ModelingEntity modelingEntity) {
        if (modelingEntity == null) {
            return null;
        }
        List<ModelingHistory> result = runJPQLQuery("select history from " + ModelingHistory.class.getSimpleName() +
                " history where history.modelingEntity = ? order by history.actionDate desc", ModelingHistory.class, modelingEntity);
        return result;
    }

    /**
     * An unsaved or null modeling gives an empty set without a query.
     */
    @Override
    public Set<ModelingElementRelation> fetchModelingElementRelations(ModelingEntity modelingEntity) {
        if (modelingEntity == null || modelingEntity.getId() == null) {
            return new HashSet<ModelingElementRelation>();
        }
        ModelingEntity modeling = (ModelingEntity) runJPQLQueryWithSingleResult("select modeling from " + ModelingEntity.class.getSimpleName() +
                " modeling left join fetch modeling.modelingElementRelations where modeling.id = ? ", modelingEntity.getId());
        return modeling.getModelingElementRelations();
    }

}
