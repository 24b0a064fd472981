package cz.talberia.colmanejb;
import com.google.common.collect.Lists;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PropertyCertificateDocument;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSignature;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.AllocationClusterManager;
import cz.talberia.colmanapi.allocation.SchemaHelper;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.collateral.CollateralActivationDocumentSettingsManager;
import cz.talberia.colmanapi.link.LoanCollateralLinkManager;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.login.ColmanUserManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelValidation;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.partnerrole.PartnerRoleManager;
import cz.talberia.colmanapi.sequence.CSSequenceManager;
import cz.talberia.colmanejb.esbintegration.converter.AccountReservationServiceWrapper;
import cz.talberia.colmanejb.util.ConcurrentSimpleDateFormat;
import cz.talberia.colmanejb.util.DeleteUtil;
import cz.talberia.colmanejb.util.LuhnAlgorithm;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.TypedQuery;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.collateralsandassets.CollateralActivationDocumentSettings;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.CollateralBillOfExchange;
import cz.talberia.colman.model.collateralsandassets.CollateralFunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.OtherAgreement;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableBankAccount;
import cz.talberia.colman.model.collateralsandassets.security.SecurityCustodian;
import cz.talberia.colman.model.documents.AgreementDocument;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnFuturePledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnREItemPledgeShareContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecurityPledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSubordinateContractsContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSubordinateDetailsContainer;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ChangeItem;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.LoanMplChangeItem;
import cz.talberia.colman.model.modeling.ModelingElementRelation;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.AccountOwner;
import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman.model.partner.BoeDebtor;
import cz.talberia.colman.model.partner.BoeEmitter;
import cz.talberia.colman.model.partner.BoeEndorsement;
import cz.talberia.colman.model.partner.BoeRemitter;
import cz.talberia.colman.model.partner.CSEmployee;
import cz.talberia.colman.model.partner.DepositBank;
import cz.talberia.colman.model.partner.FinancialGuaranteeIssuer;
import cz.talberia.colman.model.partner.GuaranteeIssuer;
import cz.talberia.colman.model.partner.InsuranceBeneficiary;
import cz.talberia.colman.model.partner.LifeInsCollector;
import cz.talberia.colman.model.partner.LifeInsInsuranceCompany;
import cz.talberia.colman.model.partner.LifeInsInsuredPerson;
import cz.talberia.colman.model.partner.MovableOwner;
import cz.talberia.colman.model.partner.OtherAssetOwner;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.PledgedCompany;
import cz.talberia.colman.model.partner.PolicyHolder;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.partner.ReceivableOwner;
import cz.talberia.colman.model.partner.RecievableSubdebtor;
import cz.talberia.colman.model.partner.SecurityAdministrator;
import cz.talberia.colman.model.partner.SecurityEmitter;
import cz.talberia.colman.model.partner.SecurityOwner;
import cz.talberia.colman.model.partner.SyndicationPartner;
import cz.talberia.colman.model.partner.ThirdPartyPledger;
import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.ColmanCgpServiceFault;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.FinancialProductAgreement;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.FullProductInstancePartyRelation;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.Fault;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.CSTransitionExecutionContextImpl;
import cz.talberia.colmanapi.PartnerRoleQueryType;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.collateral.EligibilityManager;
import cz.talberia.colmanapi.documents.AgreementDocumentManager;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.modeling.validation.ValidationEntry;
import cz.talberia.colmanapi.modeling.validation.ValidationResult;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.util.CSDocumentUtils;
import cz.talberia.colmanejb.asset.AccountBlockageBusinessMethods;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;
import cz.talberia.colmanejb.esbintegration.converter.ColmanCgpServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.LoanAndCollateralServiceWrapper;
import cz.talberia.colmanejb.modeling.modify.ModelingRuleFunctions;
import cz.talberia.colmanejb.notification.NotificationRuleUtil;
import cz.talberia.colmanejb.rule.CSCollateralRuleContainer;
import cz.talberia.colmanejb.rules.NotificationRules;
import cz.talberia.colmanejb.util.ApprovalStateUtil;
import cz.talberia.colmanejb.util.BasicLoanComparatorNewestFirst;
import cz.talberia.colmanejb.util.CSCollateralUtils;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.DepositAccountBlockageComparatorByBlockageStartDate;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.util.MainDebtorComparator;
import cz.talberia.colmanejb.util.NullAwareComparator;
import cz.talberia.colmanejb.util.PartnerComparatorByCluid;
import cz.talberia.colmanejb.util.RateHelper;
import cz.talberia.colmanejb.util.ReceivableBankAccountComparatorByBankAccount;
import cz.talberia.colmanejb.util.SelfComparator;
import cz.talberia.colmanejb.validation.ValidationExceptionNonRollbacking;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.api.systemproperty.SysDateUtil;
import hu.appello.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.common.AbstractBaseEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.statemachine.EntityInfo;
import hu.appello.webdp.model.statemachine.StateMachine;
import hu.appello.webdp.model.statemachine.StateMachineTransition;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.statemachine.config.Function;
import hu.appello.webdp.model.statemachine.config.TransitionConfiguration;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.stream.Collectors;
import javax.ejb.EJBException;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.FlushModeType;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.xml.ws.WebServiceException;
import org.graphstream.graph.Node;
import org.joda.time.DateTime;

/**
 * Stateless session bean that gathers documents and partner roles for collaterals. Each method
 * works inside the caller's persistence context, and the lazy loads below rely on that context
 * still being open.
 * <p>
 * This is a stateless session bean that controls collateral related part of the application.
 * <p>
 * It has basic business functions for working with {@link Collateral collaterals} and all real estates in it. It
 * also has methods that let's you work with {@link BasicLoan Loans} assigned to collaterals.
 * <p>
 * Stateless bean that searches collaterals and their other agreements, combining JPQL built here
 * with queries run through the injected CrudManager.
 * <p>
 * Stateless service for collaterals: it loads related entities with fetch joins, finds related
 * collaterals through loans and partners, and keeps the electronic pledge erasure flag and the
 * ELNNV documents in line with agreement state.
 */
@Stateless
public class CollateralManagerBean extends AbstractManager implements
		CollateralManager {

    /**
     * Public state and rule names offered to other components. The methods in this bean spell the
     * same state strings as literals, such as "activated" and "preactivated", instead of reading
     * these constants, so renaming one of them here does not change the behaviour below.
     */
    public static final String COLLATERAL_ACTIVE_STATE = "activated";
    public static final String COLLATERAL_PREACTIVATED_STATE = "preactivated";
    public static final String COLLATERAL_CALCULATE_VALID_TO = "calculateValidTo";

	/**
	 * Account blockage states. createAccountRestraintsFor and convertDeleteAccountReservation
	 * write and compare the same words as inline literals, so both places must be kept in step if
	 * a state name changes.
	 */
	private static final String ACCOUNT_BLOCKAGE_STATE_ACTIVE = "Active";
	private static final String ACCOUNT_BLOCKAGE_STATE_TERMINATED = "Terminated";

    /**
     * Keys of the method execution parameters. processFault reads the message UID and the endpoint
     * address under these same literal keys and puts both into the web service error it raises.
     */
    public static final String MSG_UID = "MSG_UID";
	public static final String ENDPOINT_ADDRESS = "ENDPOINT_ADDRESS";
    /**
     * Processing flag names stored on a collateral through the batch manager. The
     * release-of-collateral workflow methods add, test and remove these flags by the same inline
     * literals, and finishReleaseOfCollateralWorkflow also searches for the first flag with a LIKE
     * pattern.
     */
    private static final String MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW = "MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW";
    private static final String TERMINATE_COLLATERAL_DUE_TO_LOAN_TERMINATION_PROC_FLAG = "TERMINATE_COLLATERAL_DUE_TO_LOAN_TERMINATION";

	/**
	 * Fetch-join fragment for the nine printout containers of a collateral, numbered cont1 to
	 * cont9. A query that appends it must already define the coll alias. The functional-unit
	 * filter queries below spell out the same joins inline.
	 */
	private static final String CONTAINER_JOINS = "LEFT JOIN FETCH coll.prnBondDetailsContainer cont1 " +
		"LEFT JOIN FETCH coll.prnCorpCompSharePledgeAgrmContainer cont2 LEFT JOIN FETCH coll.prnCorpMovablePledgeAgrContainer cont3 " +
		"LEFT JOIN FETCH coll.prnRecPAgContainer cont4 LEFT JOIN FETCH coll.prnSecurityPledgeContainer cont5 LEFT JOIN FETCH coll.prnSubordinateDetailsContainer cont6 " +
		"LEFT JOIN FETCH coll.prnFuturePledgeContainer cont7 LEFT JOIN FETCH coll.prnREItemPledgeShareContainer cont8 LEFT JOIN FETCH coll.prnSecLoansContainer cont9 ";

	/**
	 * Shared day.month.year formatter. send3026Notification uses it for the sysdate parameter,
	 * while the 3036 notification builds its own year/month/day formatter on each call.
	 */
	public static final ConcurrentSimpleDateFormat dateFormat = new ConcurrentSimpleDateFormat("dd.MM.yyyy");
	private static final Logger logger = LoggerFactory.getLogger(CollateralManagerBean.class.getName());
	
	@EJB private SchemaHelper schemaHelper;	
	@EJB private AllocationClusterManager clusterManager;
	@EJB private ChangeItemManager changeItemManager;
	@EJB private CSSequenceManager sequenceManager;
	@EJB private BusinessEntityManager businessEntityManager;
	@EJB private LoanCollateralLinkManager linkManager;
	@EJB private SystemPropertyManager systemPropertyManager;
	@EJB private CollateralAssetManager collateralAssetManager;
	@EJB private ModelingManager modelingManager;
	@EJB private ModelValidation modelValidationManager;
	@EJB private CSBatchManager batchManager;
	@EJB private ColmanUserManager colmanUserManager;
	@EJB private StateMachineManager stateMachineManager;
	@EJB private CollateralAssetBatchManager collateralAssetBatchManager;
	@EJB private PartnerManager partnerManager;
	@EJB private CodeListManager codeListManager;
	@EJB private RuleExecutor ruleExecutor;

	/**
	 * Business-interface reference used wherever a call must go through the container. The
	 * REQUIRES_NEW reservation deletions and saveCollateral are invoked on it rather than on this,
	 * because a direct self-call would bypass the container and run inside the caller's
	 * transaction.
	 */
	@EJB
	private CollateralManager collateralManager;
	@EJB private CrudManager crudManager;
	@EJB private CollateralAssetItemManager collateralAssetItemManager;
	@EJB private BasicLoanManager loanManager;
    @EJB private CSNotificationManager notificationManager;
    @EJB private PartnerRoleManager partnerRoleManager;
    @EJB private CollateralActivationDocumentSettingsManager collateralActivationSettingsManager;
    /**
     * Client for the account reservation service. It is created in init for each bean instance
     * rather than injected, and every create or delete of an account reservation in this class
     * goes through it. Its Fault is turned into a RuntimeException or into a non-rollbacking
     * validation error.
     */
    private AccountReservationServiceWrapper accountRestraintServiceWrapper;

	/**
	 * Runs once after injection and before any business method, so accountRestraintServiceWrapper
	 * is never null when the reservation methods use it.
	 */
	@PostConstruct
	public void init() {
		accountRestraintServiceWrapper = new AccountReservationServiceWrapper();
	}
	
	/**
	 * Deletes a collateral together with its loan links and any document that would be left
	 * without an owner. Links go first so the collateral row is no longer referenced. Next every
	 * document is detached from the collateral, and only then is the collateral itself removed. A
	 * document is kept if it still belongs to another collateral, an asset or an insurance, or if
	 * it is an internal document that has printout insurance links.
	 */
	@Override
	public <E extends AuditedEntity<?>> void delete(Collateral collateral, MethodExecutionContext executionContext) {
		try {
			// The link manager is looked up through EJBHelper, and all links of this collateral
			// are deleted in one call before anything else happens.
			List<LoanCollateralLink> loanCollateralLinks = EJBHelper.getInstance().getEjb(LoanCollateralLinkManager.class).findAllLoanCollateralLinkForCollateral(collateral);
			getCrudManager().delete(loanCollateralLinks, executionContext);		

			// Documents are read before the collateral is reloaded. getCollateralDocuments returns
			// them with their lazy associations already touched.
			List<Document> documents = getCollateralDocuments(collateral.getId());			
			// The collateral is reloaded by id so that the instance removed from each document's
			// collaterals collection is the one the persistence context manages.
			collateral = crudManager.find(Collateral.class, collateral.getId());
			
			for (Document document: documents) {
				// doc serves only as an existence check in the condition below. The collection
				// edits are made on the list element document.
				Document doc = crudManager.find(Document.class, document.getId());

				document.getCollaterals().remove(collateral);
				// Internal documents are recognised by the text of the descriptor id. The cast to
				// InternalDocument in the condition is only reached when that text matched.
				boolean internal = document.getBusinessEntityDescriptorId().contains("InternalDocument");
				// Example: a document shared with a second collateral still has one collateral
				// after the removal, so its size is 1 and it is kept. A document owned only by
				// this collateral, with no assets, no insurance and no printout insurance links,
				// is deleted.
				if (document.getCollaterals().size() == 0 && document.getAssets().size() == 0 && document.getInsurance() == null &&
						(doc != null && (!internal || ((InternalDocument) document).getPrnInsuranceLinks().isEmpty()))) {

					// Before an ELNNV is deleted, its internal document's real estate pledge
					// containers are cleared and the internal document's elnnv reference is set to
					// null, so the internal document no longer points at the deleted row.
					if (document instanceof ELNNV) {
						((ELNNV) document).getInternalDocument().getPrnRealEstatePledgeContainers().clear();
						((ELNNV) document).getInternalDocument().setElnnv(null);
					}

					crudManager.delete(document, executionContext);
				}
			}
			// The collateral is deleted last, after its links and its orphaned documents are gone.
			super.delete(collateral, executionContext);
      } catch (Exception e) {
          // Any failure is handed to DeleteUtil, which may turn it into a validation exception
          // with the help of the schema helper. If DeleteUtil does not throw, the method returns
          // normally.
          DeleteUtil.throwValidationExceptionIfNeeded(e, schemaHelper);
      }
	}

	/**
	 * Loads the collateral in one query together with its cluster, providers, asset, the asset's
	 * collaterals, valuations and items, its documents, and the loan security container with its
	 * sums and items. distinct collapses the duplicate root rows that several collection fetches
	 * produce.
	 */
	@Override
	public Collateral findCollateralEagerly(Long collateralId) {

		Collateral collateralDetail = runJPQLQueryWithSingleResult("select distinct c " +
				"from Collateral c " +
				"left join fetch c.allocationCluster " +
				"left join fetch c.collateralProviders " +
				"left join fetch c.collateralAsset asset " +
				"left join fetch asset.collaterals " +
				"left join fetch asset.valuations " +
				"left join fetch asset.assetItems " +
				"left join fetch c.documents " +
				"left join fetch c.prnSecLoansContainer pslc " +
				"left join fetch pslc.sums " +
				"left join fetch pslc.items " +
				"where c.id = ?", Collateral.class, collateralId);
		return collateralDetail;

	}
    
    /**
     * Lighter variant of findCollateralEagerly that fetches only the loan security printout
     * container with its items and sums.
     */
    public Collateral findCollateralWitLoanSecContainerEagerly(Long collateralId) {
        Collateral collateral = runJPQLQueryWithSingleResult("select distinct c " +
                                                              "from Collateral c " +
                                                              "left join fetch c.prnSecLoansContainer pslc " +
                                                              "left join fetch pslc.items " +
                                                              "left join fetch pslc.sums " +
                                                              "where c.id = ?", Collateral.class, collateralId);
        return collateral;
    }

	/**
	 * Counts every collateral that references the given asset, whatever its state. For an asset
	 * shared by three collaterals it returns 3.
	 */
	@Override
	public long getConnectedCollateralsCount(CollateralAsset collateralAsset) {
		TypedQuery<Long> query = getEntityManager()
				.createQuery(
						"select count(c.id) from Collateral c where c.collateralAsset = :asset",
						Long.class);
		query.setParameter("asset", collateralAsset);
		return query.getSingleResult();
	}	

    /**
     * Saves through the crud manager. A collateral without an id first receives a collateral ID
     * built from the next CSCOLLATERAL_COLLATERAL_SEQ value passed through LuhnAlgorithm.generate;
     * an existing collateral keeps its ID. currentModeling is copied from the input onto the
     * returned instance so callers still see it after the save.
     */
    public Collateral save(Collateral collateral, MethodExecutionContext executionContext) {
        if (collateral.getId() == null) {
            collateral.setCollateralID(LuhnAlgorithm.generate(String.valueOf(sequenceManager.seqNextValue("CSCOLLATERAL_COLLATERAL_SEQ"))));
        }
        Collateral result = getCrudManager().save(collateral, executionContext, false, false);
        result.setCurrentModeling(collateral.getCurrentModeling());
        return result;
    }

	/**
	 * Saves a collateral and makes sure it has an allocation cluster. A collateral that is not
	 * syndicated gets a syndicate CS percentage of one before anything is written. The input
	 * instance, not the saved copy, is returned.
	 */
	@Override
	public Collateral save(Collateral collateral, ModelingEntity modelingEntity, MethodExecutionContext executionContext){	
		if(!collateral.getSyndicatedLoan()) {
			collateral.setSyndicateCSPercentage(BigDecimal.ONE);
		}
		
		// A new collateral is saved once to obtain an id, which also assigns a collateral ID. A
		// further sequence value then replaces that ID and the providers are saved. The final save
		// below persists the replacement ID.
		if (collateral.getId() == null) {
			save(collateral, executionContext);
			collateral.setCollateralID(LuhnAlgorithm.generate(String.valueOf(sequenceManager.seqNextValue("CSCOLLATERAL_COLLATERAL_SEQ"))));
			saveBatch(collateral.getCollateralProviders(), executionContext);
	    }
		// A collateral without a cluster gets a fresh, empty AllocationCluster, saved through the
		// base manager before the final save. As a result this method never stores a collateral
		// without a cluster.
		if (collateral.getAllocationCluster() == null) {
			AllocationCluster cluster = super.save(new AllocationCluster(), executionContext);
            collateral.setAllocationCluster(cluster);
		}
		save(collateral, executionContext);
		return collateral;			
	}

	/**
	 * Reloads the collateral, looks up its asset and the asset's type settings by id, and sets
	 * those instances back onto the loaded objects, so the returned collateral carries an asset
	 * and settings obtained by find. If the collateral has no asset, or the asset has no settings,
	 * the chain stops at that level.
	 */
	public Collateral initTypeSettings(Collateral collateral) {
		Collateral result = super.find(Collateral.class, collateral.getId());
		
		if (result.getCollateralAsset() != null) {
			CollateralAsset asset = super.find(CollateralAsset.class, result.getCollateralAsset().getId());
			result.setCollateralAsset(asset);
			
			if (asset.getCollateralTypeSettings() != null) {
				CollateralSubtypeSettings settings = super.find(CollateralSubtypeSettings.class, asset.getCollateralTypeSettings().getId());
				asset.setCollateralTypeSettings(settings);
			}
		}
		
		return result;
	}

	/**
	 * Runs a plain find and then replaces the documents with the list from getCollateralDocuments,
	 * whose associations are already loaded. If the collateral is not found, the setter call
	 * throws.
	 */
	public Collateral find(Long collateralId) {
		Collateral entity = find(Collateral.class, collateralId);
		entity.setDocuments(new HashSet<Document>(getCollateralDocuments(collateralId)));
		return entity;
	}

	/**
	 * Loads only the collateral and its allocation cluster, in one fetch join.
	 */
	public Collateral findByIdEagerAllocationCluster(Long collateralId) {
		Collateral collateral = runJPQLQueryWithSingleResult(
				"select distinct c from Collateral c left join fetch c.allocationCluster where c.id = ?",
				Collateral.class, collateralId);	
		return collateral;
	}
	
	/**
	 * Loads only the collateral and its actual allocation result, in one fetch join.
	 */
	public Collateral findByIdEagerActualResult(Long collateralId) {
		Collateral collateral = runJPQLQueryWithSingleResult(
				"select distinct c from Collateral c left join fetch c.actualResult where c.id = ?",
				Collateral.class, collateralId);	
		return collateral;
	}

	/**
	 * Shorthand for the four-argument form that requests neither ELNNV documents nor other
	 * agreements.
	 */
	@Override
	public Collateral findWithAsset(Collateral collateral, MethodExecutionContext executionContext) {
		return findWithAsset(collateral, executionContext, Boolean.FALSE, Boolean.FALSE);
	}

	/**
	 * Fills the lazy associations the caller needs onto the given instance instead of returning a
	 * new one. Associations that are already initialised are left alone. For each missing one a
	 * join is added to a single filter query by id, and the associations of the loaded row are
	 * copied back onto the input. If nothing is missing and no extras are requested, no query
	 * runs.
	 */
	public Collateral findWithAsset(Collateral collateral, MethodExecutionContext executionContext, Boolean elnnvDocuments, Boolean otherAgreements) {
		boolean collaterlAssetOk = Hibernate.isInitialized(collateral.getCollateralAsset());
		// Type settings can only be initialised if the asset is. When the asset is a proxy, the
		// settings are treated as missing and both joins are added.
		boolean collateralTypeSettingsOk = collaterlAssetOk ? Hibernate.isInitialized(collateral.getCollateralAsset().getCollateralTypeSettings()) : false;
		boolean documentsOk = Hibernate.isInitialized(collateral.getDocuments());
		boolean otherAgreementsOk = Hibernate.isInitialized(collateral.getOtherAgreements());
		
		// elnnvDocuments and otherAgreements are unboxed here, so neither may be null.
		if(collaterlAssetOk && collateralTypeSettingsOk && documentsOk && !elnnvDocuments && !otherAgreements) {
			return collateral;			
		}

		// Filter expression id = :collateralId, bound through the params map below.
		Expression filter = new OperationExpression(
				new FieldExpression("id"),
				new ParameterExpression("collateralId"), 
				Operator.EQUAL);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("collateralId", collateral.getId());

        List<hu.appello.webdp.model.filter.Join> joins = Lists.newArrayList();
		
		if(!collaterlAssetOk) {
			joins.add(new hu.appello.webdp.model.filter.Join("collateralAsset"));
		}
		if(!collateralTypeSettingsOk) {
			joins.add(new hu.appello.webdp.model.filter.Join("collateralAsset.collateralTypeSettings"));
		}
		if(!documentsOk) {
			joins.add(new hu.appello.webdp.model.filter.Join("documents"));
		}
		if(elnnvDocuments) {
			joins.add(new hu.appello.webdp.model.filter.Join("mainDocuments"));
		}
		if(otherAgreements) {
			joins.add(new hu.appello.webdp.model.filter.Join("otherAgreements"));
		}
		// An empty result leaves the input unchanged. Otherwise only the first row is used, since
		// the filter is on the primary key.
		List<Collateral> collaterals = getCrudManager().findByExpression(Collateral.class, filter, null, params, joins, null, null, false);
		if (CollectionUtils.isNotEmpty(collaterals)) {
			// The whole asset is copied when either the asset or its type settings were missing,
			// because the join on collateralAsset.collateralTypeSettings brings both.
			if(!collaterlAssetOk || !collateralTypeSettingsOk) {				
				collateral.setCollateralAsset(collaterals.get(0).getCollateralAsset());
			}
			if(!documentsOk) {
				collateral.setDocuments(collaterals.get(0).getDocuments());
			}
			if(elnnvDocuments) {
				collateral.setMainDocuments(collaterals.get(0).getMainDocuments());
			}
			// Other agreements are copied whenever they were not initialised on the input. This
			// does not depend on the otherAgreements flag, which only decided whether the join was
			// added.
			if(!otherAgreementsOk) {				
				collateral.setOtherAgreements(collaterals.get(0).getOtherAgreements());
			}
		}

		return collateral;
	}

	/**
	 * Returns every document linked to the collateral, newest createTime first. Owner, internal
	 * document, main collateral, printing template, insurance and, for internal documents, the
	 * signature sections are loaded. Each query row is looked up again by id, and the list holds
	 * those found instances in the query's order.
	 */
	@Override
	public List<Document> getCollateralDocuments(Long collateralId) {
		String jpql = "select document from Document document inner join document.collaterals collateral " +
				"left join fetch document.ownerInDms " +
				"left join fetch document.internalDocument " +
				"left join fetch document.mainCollateral " +
				"left join fetch document.printingTemplateDefinition " +
				"left join fetch document.insurance " +
				"where collateral.id = ? order by document.createTime desc";
		List<Document> results = runJPQLQuery(jpql, Document.class, collateralId);		
		List<Document> ret = new ArrayList<Document>(results.size());

		for (Document result : results) {
			// find returns the managed instance for the id, and it is that instance whose
			// associations are touched and returned.
			Document document = find(Document.class, result.getId());
            ret.add(document);

            // touch lazy associations so they are loaded
            if (document.getOwnerInDms() != null) document.getOwnerInDms().getCluid();
            if (document.getInsurance() != null) document.getInsurance().getCreateTime();
            if (document.getPrintingTemplateDefinition() != null) document.getPrintingTemplateDefinition().getCreateTime();
            // Signature sections are initialised by size() and each element is touched, so callers
            // can read them after the persistence context closes.
            if (document instanceof InternalDocument) {
                InternalDocument iDoc = ((InternalDocument) document);
                iDoc.getPrnSignatureSections().size(); //lazy initialization
                for (PrnSignature s : iDoc.getPrnSignatureSections()) {
                    s.getCreateTime();
                }
            }
		}

		return ret;
	}

	/**
	 * loads less fields than getCollateralDocuments-method
	 * useful for various lists
	 */
	public List<Document> getCollateralDocumentsForList(Long collateralId) {

		// Same selection and order as getCollateralDocuments, but without fetch joins or touching,
		// so the associations stay lazy.
		String jpql = "select document from Document document inner join document.collaterals collateral where collateral.id = ? order by document.createTime desc";
		return runJPQLQuery(jpql, Document.class, collateralId);
	}

	/**
	 * ELNNV documents whose main collateral is this one, whether or not they are also in the
	 * documents.collaterals link.
	 */
	private List<Document> getCollateralElnnvDocuments(Long collateralId) {
		String jpql = "select document from ELNNV document where mainCollateral.id = ? ";
		return runJPQLQuery(jpql, Document.class, collateralId);
	}

	/**
	 * Documents of any subtype whose mainCollateral is this collateral. This list fills
	 * mainDocuments.
	 */
	private List<Document> getCollateralMainDocuments(Long collateralId) {
		String jpql = "select document from " + Document.class.getSimpleName() + " document where mainCollateral.id = ? ";
		return runJPQLQuery(jpql, Document.class, collateralId);
	}

	/**
	 * Collects the documents linked to the collateral from three subtype queries in a fixed order:
	 * internal documents with their ELNNV fetched, then property certificate documents, then
	 * external documents. ELNNVs and any other subtype are left out because only these three are
	 * queried. An empty result simply adds nothing.
	 */
	public List<Document> getCollateralDocumentsWithoutELNNV(Long collateralId) {

		List<Document> result = new ArrayList<Document>();

		String jpql1 = "select document from InternalDocument document left join fetch document.elnnv elnnv inner join document.collaterals collateral where collateral.id = ? ";
		List<InternalDocument> internaldocuments = runJPQLQuery(jpql1, InternalDocument.class, collateralId);
		if (CollectionUtils.isNotEmpty(internaldocuments)){
			result.addAll(internaldocuments);
		}

		String jpql2 = "select document from PropertyCertificateDocument document inner join document.collaterals collateral where collateral.id = ? ";
		List<PropertyCertificateDocument> pcdocuments = runJPQLQuery(jpql2, PropertyCertificateDocument.class, collateralId);
		if (CollectionUtils.isNotEmpty(pcdocuments)) {
			result.addAll(pcdocuments);
		}

		String jpql3 = "select document from ExternalDocument document inner join document.collaterals collateral where collateral.id = ? ";
		List<ExternalDocument> externalDocuments = runJPQLQuery(jpql3, ExternalDocument.class, collateralId);
		if (CollectionUtils.isNotEmpty(externalDocuments)) {
			result.addAll(externalDocuments);
		}

		return result;
	}

	/**
	 * ELNNV documents linked through documents.collaterals. The where clause on collateral.id
	 * keeps only rows for this collateral despite the left join.
	 */
	private List<Document> getAllCollateralELNNVDocuments(Long collateralId) {
		String jpql = "select document from ELNNV document left join document.collaterals collateral where collateral.id = ?";
		return runJPQLQuery(jpql, Document.class, collateralId);
	}

	/**
	 * Builds a collateral whose documents are the three non-ELNNV subtypes plus the linked ELNNVs,
	 * and whose main documents are those that name this collateral as main collateral. Both are
	 * fresh HashSets that replace the loaded collections on the found instance.
	 */
	public Collateral findWithDocuments(Long collateralId) {
		Collateral entity = find(Collateral.class, collateralId);
		Set<Document> collateralDocuments = new HashSet<Document>(getCollateralDocumentsWithoutELNNV(collateralId));
		Set<Document> elnnvDocuments = new HashSet<Document>(getAllCollateralELNNVDocuments(collateralId));

		if(CollectionUtils.isNotEmpty(elnnvDocuments)) {
			collateralDocuments.addAll(elnnvDocuments);
		}

		entity.setDocuments(collateralDocuments);
		entity.setMainDocuments(new HashSet<Document>(getCollateralMainDocuments(collateralId)));
		return entity;
	}

	/**
	 * Same document assembly as findWithDocuments, but applied to the caller's instance, which is
	 * then returned. The entity must have an id.
	 */
	@Override
	public Collateral fetchDocuments(Collateral entity) {

		Set<Document> collateralDocuments = new HashSet<Document>(getCollateralDocumentsWithoutELNNV(entity.getId()));
		Set<Document> elnnvDocuments = new HashSet<Document>(getAllCollateralELNNVDocuments(entity.getId()));

		if(CollectionUtils.isNotEmpty(elnnvDocuments)) {
			collateralDocuments.addAll(elnnvDocuments);
		}

		entity.setDocuments(collateralDocuments);
		entity.setMainDocuments(new HashSet<Document>(getCollateralMainDocuments(entity.getId())));
		return entity;
	}



	/**
	 * Runs the untyped query and casts the result. It returns null only when runJPQLQuery itself
	 * returns null, so callers that iterate the result should handle null.
	 */
	@Override
	public List<CollateralProvider> getCollateralProvidersByCollateral(Long collateralId) {
		String jpql = "select provider from CollateralProvider provider inner join provider.collateral collateral where collateral.id = ?";
		
		Object result = runJPQLQuery(jpql, collateralId);
		if (result != null) {
			List<CollateralProvider> providers = (List<CollateralProvider>)result;
			return providers;
		}
		return null;
	}
	
	/**
	 * The argument is matched against the functional unit id of the property certificate, so it
	 * only makes sense for functional-unit assets. Documents come newest first with their owner
	 * fetched, and null is returned only if the query result is null.
	 */
	public List<Document> getPCDocuments(Long collateralAssetId) {
		String jpql = "select document from PropertyCertificateDocument document left join document.propertyCertificate pc left join pc.functionalUnit fu " +
                       "left join fetch document.ownerInDms where fu.id = ? order by document.createTime desc ";
		Object result = runJPQLQuery(jpql, collateralAssetId);
		if (result != null) {
			List<Document> documents = (List<Document>)result;
			return documents;
		}
		return null;
	}
	
	/**
	 * Documents attached to any insurance of the asset, newest first, with owner and main
	 * collateral fetched.
	 */
	public List<Document> getInsuranceDocuments(Long collateralAssetId) {
		String jpql = "select document from CollateralAsset asset inner join asset.insurances insurance inner join insurance.documents document left join fetch document.ownerInDms " +
                       "left join fetch document.mainCollateral where asset.id = ? order by document.createTime desc";
		Object result = runJPQLQuery(jpql, collateralAssetId);
		if (result != null) {
			List<Document> documents = (List<Document>)result;
			return documents;
		}
		return null;
	}
	
	/**
	 * Documents attached directly to the asset through doc.assets, with main collateral fetched.
	 */
	public List<Document> getAssetDocuments(Long collateralAssetId) {
	      return runJPQLQuery("select doc from Document doc left join fetch doc.mainCollateral join doc.assets asset where asset.id = ?", Document.class, collateralAssetId);
	}   

    /**
     * Merges every document related to an asset: its own documents, the documents of each
     * collateral on the asset, property certificate documents and insurance documents. The set
     * removes repeats by Document equality. The result is sorted by createTime, newest first, and
     * a document without a createTime would make the comparison throw.
     */
    public List<Document> getCollateralAssetDocuments(Long collateralAssetId) {
        CollateralAsset asset = find(CollateralAsset.class, collateralAssetId);

        Set<Document> collateralAssetDocuments = Sets.newHashSet(getAssetDocuments(collateralAssetId));

        Set<Collateral> collaterals = asset.getCollaterals();
        if (collaterals != null) {
            // getCollateralDocuments already touches owner and template, so the touches below
            // repeat that work on the same instances.
            for (Collateral collateral : collaterals) {
                List<Document> collateralDocuments = getCollateralDocuments(collateral.getId());
                if (collateralDocuments != null) {
                    for (Document doc : collateralDocuments) {
                        if (doc.getOwnerInDms() != null) {
                            doc.getOwnerInDms().getCluid(); // load lazy association
                        }
                        if (doc.getPrintingTemplateDefinition() != null) {
                            doc.getPrintingTemplateDefinition().getCreateTime(); // load lazy association
                        }
                        collateralAssetDocuments.add(doc);
                    }
                }
            }
        }

        List<Document> pcDocuments = getPCDocuments(collateralAssetId);
        if (pcDocuments != null) {
            collateralAssetDocuments.addAll(pcDocuments);
        }

        List<Document> insuranceDocuments = getInsuranceDocuments(collateralAssetId);
        if (insuranceDocuments != null) {
            // The insurance, owner and template of each insurance document are touched so the
            // sorted list can be used after the persistence context ends.
            for (Document doc : insuranceDocuments) {
                if (doc.getInsurance() != null) {
                    doc.getInsurance().getCreateTime(); // load lazy association
                }

                if (doc.getOwnerInDms() != null) {
                    doc.getOwnerInDms().getCluid(); // load lazy association
                }
                if (doc.getPrintingTemplateDefinition() != null) {
                    doc.getPrintingTemplateDefinition().getCreateTime(); // load lazy association
                }
                collateralAssetDocuments.add(doc);
            }
            collateralAssetDocuments.addAll(insuranceDocuments);
        }

        List<Document> result = new ArrayList<Document>(collateralAssetDocuments);

        // Descending order: o2 is compared to o1, so a document created later sorts before an
        // earlier one.
        Collections.sort(result, new Comparator<Document>() {
            @Override
            public int compare(Document o1, Document o2) {
                return o2.getCreateTime().compareTo(o1.getCreateTime());
            }
        });

        return result;
    }
    
	/**
	 * Returns the partners allowed to own an external document for the collateral. These are the
	 * main debtors and borrowers of every linked loan plus the collateral providers, each with
	 * cnbClientClassification and fscsClientRating fetched. The three results are merged in a
	 * HashSet, so the returned order is not defined and a partner that holds several roles appears
	 * once.
	 */
	public List<Partner> getExtDocumentCreateEligiblePartners(Long collateralId) {

		String jpqlMainDebtor = "select distinct role from Collateral collateral " + "left join collateral.loanCollateralLinks collLink "
				+ " left join collLink.loan basicloan "
				+ " left join basicloan.mainDebtor partnerrole "
				+ " left join partnerrole.partner role "
				+ " left join fetch role.cnbClientClassification "
				+ "left join fetch role.fscsClientRating "
				+ " where collateral.id = ? ";

		String jpqlBorrowers = "select distinct role from Collateral collateral " + "left join collateral.loanCollateralLinks collLink "
				+ " left join collLink.loan basicloan " + " left join basicloan.borrowers partnerrole "
				+ " left join partnerrole.partner role "
				+ " left join fetch role.cnbClientClassification "
				+ "left join fetch role.fscsClientRating "
				+ " where collateral.id = ? ";
		String jpqlCollateralProviders = "select distinct role from Collateral collateral " + "left join collateral.collateralProviders collateralProvider "
				+ " left join collateralProvider.partner role "
				+ " left join fetch role.cnbClientClassification "
				+ "left join fetch role.fscsClientRating "
				+ " where collateral.id = ?";

		Set<Partner> resultPartners = new HashSet<Partner>();

		List<Partner> mainDebtors = runJPQLQuery(jpqlMainDebtor, Partner.class, collateralId);
		if (mainDebtors != null) {
			resultPartners.addAll(mainDebtors);
		}

		List<Partner> borrowers = runJPQLQuery(jpqlBorrowers, Partner.class, collateralId);
		if (borrowers != null) {
			resultPartners.addAll(borrowers);
		}

		List<Partner> collateralProviders = runJPQLQuery(jpqlCollateralProviders, Partner.class, collateralId);
		if (collateralProviders != null) {
			resultPartners.addAll(collateralProviders);
		}
		return new ArrayList<Partner>(resultPartners);
	}

    
    
	/**
	 * Collects the partner roles tied to the collaterals. For each role type the query type
	 * includes, one JPQL query joins the role to the collaterals through its asset, loan or
	 * container and fetches partner and sjm partner. Results are appended in the fixed order of
	 * the checks below and then reduced so that only the first role for each partner and sjm
	 * partner pair survives.
	 */
	@Override
	public List<PartnerRole> findPartnersForCollaterals(Set<Collateral> collaterals, PartnerRoleQueryType partnerRoleQueryType) {
		List<PartnerRole> ret = new ArrayList<PartnerRole>();
		// A null or empty set returns an empty list without running any query, which also keeps
		// the IN :collaterals parameter from being empty.
		if(collaterals == null || collaterals.isEmpty()){
			return ret;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("collaterals", collaterals);
		if(partnerRoleQueryType.isIncluded(CollateralProvider.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT cp FROM " + CollateralProvider.class.getSimpleName() + " cp "
					+ " JOIN FETCH cp.partner p "
					+ " LEFT JOIN FETCH cp.sjmPartner sp "
					+ " JOIN cp.collateral coll "
					+ "WHERE coll IN :collaterals", CollateralProvider.class, params));
		}
		// Main debtor roles are read twice, through persisted loan links and through relation
		// change items, so loans that exist only in a modeling also contribute.
		if(partnerRoleQueryType.isIncluded(PartnerLoanRole.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct plr FROM " + PartnerLoanRole.class.getSimpleName() + " plr "
					+ " JOIN FETCH plr.partner p "
					+ " LEFT JOIN FETCH plr.sjmPartner sp "
					+ " JOIN plr.loanOfMainDebtor loan "
					+ " JOIN loan.loanCollateralLinks link "
					+ " JOIN link.collateral coll "
					+ "WHERE coll IN :collaterals", PartnerLoanRole.class, params));
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct plr FROM " + PartnerLoanRole.class.getSimpleName() + " plr "
					+ " JOIN FETCH plr.partner p "
					+ " LEFT JOIN FETCH plr.sjmPartner sp "
					+ " JOIN plr.loanOfMainDebtor loan "
					+ " JOIN loan.relationChangeItems link "
					+ " JOIN link.collateral coll "
					+ "WHERE coll IN :collaterals", PartnerLoanRole.class, params));
			// Borrower roles are added only when the query type asks for borrowers, again through
			// both links and relation change items.
			if(partnerRoleQueryType.isIncludeBorrowers()){
				ret.addAll(runJPQLQuery(""
						+ "SELECT distinct plr FROM " + PartnerLoanRole.class.getSimpleName() + " plr "
						+ " JOIN FETCH plr.partner p "
						+ " LEFT JOIN FETCH plr.sjmPartner sp "
						+ " JOIN plr.loanOfBorrower loan "
						+ " JOIN loan.loanCollateralLinks link "
						+ " JOIN link.collateral coll "
						+ "WHERE coll IN :collaterals", PartnerLoanRole.class, params));
				ret.addAll(runJPQLQuery(""
						+ "SELECT distinct plr FROM " + PartnerLoanRole.class.getSimpleName() + " plr "
						+ " JOIN FETCH plr.partner p "
						+ " LEFT JOIN FETCH plr.sjmPartner sp "
						+ " JOIN plr.loanOfBorrower loan "
						+ " JOIN loan.relationChangeItems link "
						+ " JOIN link.collateral coll "
						+ "WHERE coll IN :collaterals", PartnerLoanRole.class, params));
			}
		}
		if(partnerRoleQueryType.isIncluded(AccountOwner.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + AccountOwner.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.deposit a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", AccountOwner.class, params));
		}
		if(partnerRoleQueryType.isIncluded(BoeAval.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + BoeAval.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.billOfExchange a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", BoeAval.class, params));
		}
		if(partnerRoleQueryType.isIncluded(BoeDebtor.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + BoeDebtor.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.billOfExchange a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", BoeDebtor.class, params));
		}
		if(partnerRoleQueryType.isIncluded(BoeEmitter.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + BoeEmitter.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.billOfExchange a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", BoeEmitter.class, params));
		}
		if(partnerRoleQueryType.isIncluded(BoeEndorsement.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + BoeEndorsement.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.billOfExchange a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", BoeEndorsement.class, params));
		}
		if(partnerRoleQueryType.isIncluded(BoeRemitter.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + BoeRemitter.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.billOfExchange a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", BoeRemitter.class, params));
		}
		if(partnerRoleQueryType.isIncluded(FinancialGuaranteeIssuer.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + FinancialGuaranteeIssuer.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.financialGuarantee a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", FinancialGuaranteeIssuer.class, params));
		}
		if(partnerRoleQueryType.isIncluded(DepositBank.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + DepositBank.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.deposit a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", DepositBank.class, params));
		}
		if(partnerRoleQueryType.isIncluded(GuaranteeIssuer.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + GuaranteeIssuer.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.guaranteeAsset a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", GuaranteeIssuer.class, params));
		}
		if(partnerRoleQueryType.isIncluded(LifeInsCollector.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + LifeInsCollector.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.lifeInsurance a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", LifeInsCollector.class, params));
		}
		if(partnerRoleQueryType.isIncluded(LifeInsInsuranceCompany.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + LifeInsInsuranceCompany.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.lifeInsurance a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", LifeInsInsuranceCompany.class, params));
		}
		if(partnerRoleQueryType.isIncluded(LifeInsInsuredPerson.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + LifeInsInsuredPerson.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.lifeInsurance a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", LifeInsInsuredPerson.class, params));
		}
		if(partnerRoleQueryType.isIncluded(MovableOwner.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + MovableOwner.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.movableAsset a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", MovableOwner.class, params));
		}
		if(partnerRoleQueryType.isIncluded(OtherAssetOwner.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + OtherAssetOwner.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.otherAsset a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", OtherAssetOwner.class, params));
		}
		// Pledged companies reach the collateral through an asset item of the asset, not through
		// the asset itself.
		if(partnerRoleQueryType.isIncluded(PledgedCompany.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + PledgedCompany.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.otherAssetItem i "
					+ " JOIN i.asset a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", PledgedCompany.class, params));
		}
		if(partnerRoleQueryType.isIncluded(RealEstatePledger.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + RealEstatePledger.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.functionalUnit a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", RealEstatePledger.class, params));
		}
		// Third-party pledgers are reached through the third-party pledge and its collateral
		// asset.
		if(partnerRoleQueryType.isIncluded(ThirdPartyPledger.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + ThirdPartyPledger.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.thirdPartyPledge tpp "
					+ " JOIN tpp.collateralAsset a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", ThirdPartyPledger.class, params));
		}
		if(partnerRoleQueryType.isIncluded(ReceivableOwner.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + ReceivableOwner.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.receivableAsset a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", ReceivableOwner.class, params));
		}
		if(partnerRoleQueryType.isIncluded(RecievableSubdebtor.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + RecievableSubdebtor.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.receivableAsset a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", RecievableSubdebtor.class, params));
		}
		if(partnerRoleQueryType.isIncluded(SecurityCustodian.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + SecurityCustodian.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.securities a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", SecurityCustodian.class, params));
		}
		if(partnerRoleQueryType.isIncluded(SecurityOwner.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + SecurityOwner.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.securitiesToOwner a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", SecurityOwner.class, params));
		}
		if(partnerRoleQueryType.isIncluded(SecurityEmitter.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + SecurityEmitter.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.securityItem i"
					+ " JOIN i.asset a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", SecurityEmitter.class, params));
		}
		// Security administrators are tied to a printout container, which points at the collateral
		// directly.
		if(partnerRoleQueryType.isIncluded(SecurityAdministrator.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + SecurityAdministrator.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.container cont "
					+ " JOIN cont.collateral coll "
					+ "WHERE coll IN :collaterals", SecurityAdministrator.class, params));
		}
		// Policy holders and insurance beneficiaries reach collaterals through every asset the
		// insurance covers.
		if(partnerRoleQueryType.isIncluded(PolicyHolder.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + PolicyHolder.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.insurance i "
					+ " JOIN i.assets a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", PolicyHolder.class, params));
		}
		if(partnerRoleQueryType.isIncluded(InsuranceBeneficiary.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + InsuranceBeneficiary.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.insurance i "
					+ " JOIN i.assets a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", InsuranceBeneficiary.class, params));
		}
		// A quadratic pass that keeps the first occurrence. Example: a collateral provider and an
		// account owner with the same partner and no sjm partner compare equal, so only the
		// provider stays, because its query ran earlier.
		List<PartnerRole> ret2 = new ArrayList<PartnerRole>();
		NullAwareComparator<String> stringComparator = new NullAwareComparator<String>(new SelfComparator<String>());
		PartnerComparatorByCluid partnerComparator = new PartnerComparatorByCluid();
		// remove identical duplicates
		for(PartnerRole item: ret){
			boolean found = false;
			for(PartnerRole item2: ret2){
				if(
						matchesPartnerRole(item, item2, partnerComparator, stringComparator)
				){
					found = true;
					break;
				}
			}
			if(!found){
				ret2.add(item);
			}
		}
		return ret2;
	}

	/**
	 * Attaches the security administrator of a container. If the lookup throws NoResultException,
	 * the exception is swallowed and the container keeps its current administrator.
	 */
	public PrnSecurityPledgeContainer fetchSecurityAdministratorForContainer(PrnSecurityPledgeContainer container) {
		try{
			String jpql = "select sa from SecurityAdministrator sa where sa.container.id=? ";
			SecurityAdministrator administrator = (SecurityAdministrator) runJPQLQueryWithSingleResult(jpql, container.getId());
			container.setSecurityAdministrator(administrator);
		}catch (NoResultException e){}

		return container;
	}

	/**
	 * Two roles match when both their partners and their sjm partners compare as zero under
	 * PartnerComparatorByCluid. The string comparator argument plays no part in the result.
	 */
	private boolean matchesPartnerRole(PartnerRole item, PartnerRole item2, PartnerComparatorByCluid partnerComparator, Comparator<String> stringComparator) {
		return partnerComparator.compare(item.getPartner(), item2.getPartner()) == 0
				&& partnerComparator.compare(item.getSjmPartner(), item2.getSjmPartner()) == 0;
		
	}


    /**
     * Returns the providers of the collateral whose partner and sjm partner match the given pair
     * under PartnerComparatorByCluid.equals. Providers come from the loaded collection when it is
     * initialised or the collateral is unsaved, and from a query otherwise. A matching provider
     * whose partner or sjm partner is still a proxy is reloaded by id through a looked-up
     * CrudManager.
     */
    @Override
    public List<CollateralProvider> findCollateralProvidersByPartner(Collateral collateral, Partner partner, Partner sjmPartner) {
        List<CollateralProvider> list = Lists.newArrayList();
        List<CollateralProvider> collateralProviders;
        PartnerComparatorByCluid partnerComparator = new PartnerComparatorByCluid();
        if (!Hibernate.isInitialized(collateral.getCollateralProviders()) && collateral.getId() != null) {
            collateralProviders = getCollateralProvidersByCollateral(collateral.getId());
        } else {
            collateralProviders = new ArrayList<>(collateral.getCollateralProviders());
        }
        for (CollateralProvider elem : collateralProviders) {
            if (partnerComparator.equals(elem.getPartner(), partner)) {
                if (partnerComparator.equals(elem.getSjmPartner(), sjmPartner)) {
                    if (!(Hibernate.isInitialized(elem.getPartner())) || !Hibernate.isInitialized(elem.getSjmPartner())) {
                        elem = EJBHelper.getInstance().getEjb(CrudManager.class).find(CollateralProvider.class, elem.getId());
                    }
                    list.add(elem);
                }
            }
        }
        return list;
    }

    /**
     * Throws if a floating asset already has other collaterals returned by
     * findCollateralsForAsset(asset, true). Otherwise it asks the activation settings manager for
     * the primary documents of a reactivation. Documents that are found are stored as temporary
     * primary documents on the collateral. If no documents are found but a validation result is
     * present, every error becomes an entry in one ValidationException.
     */
    private Collateral validateReactivation(Collateral collateral) {
        if (collateral.getCollateralAsset() != null) {
            CollateralAsset asset = find(CollateralAsset.class, collateral.getCollateralAsset().getId());
            if (asset.isFloatingAsset() && !collateralAssetManager.findCollateralsForAsset(asset, true).isEmpty()) {
                throw new ValidationException(new hu.appello.webdp.model.validation.ValidationResult("cscollateral/floatingAssetsCannotHaveMoreCollaterals"));
            }
        }
        Pair<Set<Document>, cz.talberia.colmanapi.modeling.validation.ValidationResult> primaryDocument = collateralActivationSettingsManager.getPrimaryDocumentsForCollateralReActivation(collateral, new cz.talberia.colmanapi.modeling.validation.ValidationResult());
        if (primaryDocument != null) {
            if (!CollectionUtils.isEmpty(primaryDocument.getFirst())) {
                collateral.setTempPrimaryDocuments(primaryDocument.getFirst());
            } else if (primaryDocument.getSecond() != null) {
                ValidationException validationException = new ValidationException();
                for (ValidationEntry entry : primaryDocument.getSecond().getErrors()) {
                    // Errors whose message key contains EMSG477, EMSG483 or EMSG486 keep their key
                    // and message. Every other key gets "1" appended and also carries the visible
                    // entity id.
                    validationException.addValidationResult(entry.getMessageUniv().contains("EMSG477") || entry.getMessageUniv().contains("EMSG483") || entry.getMessageUniv().contains("EMSG486")
                            ? new hu.appello.webdp.model.validation.ValidationResult(entry.getMessageUniv(), entry.getErrorMessage()) : new hu.appello.webdp.model.validation.ValidationResult(entry.getMessageUniv() + "1", entry.getVisibleEntityId(), entry.getErrorMessage()));
                }
                throw validationException;
            }
        }
        return collateral;
    }

    /**
     * Brings a terminated collateral back. After validation, the primary documents are linked
     * through saveCollateral, and the asset is set back to modeled and legal with the reactivation
     * flag. The collateral takes the asset's cluster and drops its termination data. Each loan
     * link is then rejoined into the cluster, related modelings are updated, and the partner roles
     * of both collateral and asset are reactivated.
     */
    @Override
    public Collateral reactivateCollateral(Collateral collateral, MethodExecutionContext ctx) {
        collateral = find(Collateral.class, collateral.getId());
        // validateReactivation throws on a floating asset with other collaterals or when primary
        // documents are missing, and fills tempPrimaryDocuments otherwise.
        collateral = validateReactivation(collateral);
        Map<Document, CollateralActivationDocumentSettings> activationSettingsByDocument = new HashMap<>();
        for (Document document : collateral.getTempPrimaryDocuments()) {
            activationSettingsByDocument.put(document, document.getTempCollateralActivationDocumentSetting());
        }
        // saveCollateral is called through the container reference, and only when at least one
        // primary document was found.
        if (!activationSettingsByDocument.isEmpty()) {
            collateralManager.saveCollateral(collateral, activationSettingsByDocument, ctx);
        }
        CollateralAsset collateralAsset = collateral.getCollateralAsset();
        collateralAsset.setState("modeled");
        collateralAsset.setApprovalState("legal");
        collateralAsset.setReactivation(true);
        // An asset without a cluster gets a new one so the collateral can share it in the next
        // line.
        if (collateralAsset.getAllocationCluster() == null) {
            collateralAsset.setAllocationCluster(save(new AllocationCluster(), ctx));
        }
        collateral.setAllocationCluster(collateralAsset.getAllocationCluster());
        collateral.setApprovalState("legal");
        collateral.setValidTo(null);
        collateral.setGracePeriodDate(null);
        collateral.setReleaseOfCollateralByUser(null);
        collateral.setCollateralTerminationMethod(null);
        collateral.setNotificationoOfTerminationSent(false);
        // The current eligible-guarantor value is remembered before the flag is forced to true.
        collateral.setElgbGEligibleGuarantorBeforeModification(collateral.getElgbGEligibleGuarantor());
        collateral.setElgbGEligibleGuarantor(true);
        save(collateralAsset, ctx);
        save(collateral, ctx);
        // Flushed so the state changes are in the database before the cluster manager and the loan
        // checks below run.
        getEntityManager().flush();
        Set<ModelingEntity> relatedModeling = Sets.newHashSet();


        for (LoanCollateralLink link : collateral.getLoanCollateralLinks()) {
            BasicLoan loan = link.getLoan();
            // Reactivation is refused when a multi-purpose line still has an individual loan that
            // is not terminated and is secured, or when the loan's parent MPL is active and
            // secured.
            if (loan.isMultiPurposeLine()) {
                Set<BasicLoan> loans = Sets.newHashSet(loan.getLoans());
                for (BasicLoan basicLoan : loans) {
                    if (!basicLoan.isTerminated() && loanManager.isSecured(basicLoan, true)) {
                        throw new hu.appello.webdp.api.exception.ValidationException(null, null,
                                "cscollateral/thereAreCoveredIndividualLoan", new Object[0]);
                    }
                }
            } else if(loan.getMpl() != null && !loan.getMpl().isTerminated()
                    && loanManager.isSecured(loan.getMpl(), true)){
                throw new hu.appello.webdp.api.exception.ValidationException(null, null,
                        "cscollateral/parentLoanIsCovered", new Object[0]);
            }

            // A loan without a cluster gets one and is flushed so that updateClusterOnJoin finds
            // it.
            if (loan.getAllocationCluster() == null) {
                loan.setAllocationCluster(save(new AllocationCluster(), ctx));
                getEntityManager().flush();
            }
            clusterManager.updateClusterOnJoin(link);

            // After the join, the loan is reloaded and loan, asset and collateral are refreshed
            // from the database. This way the next iteration and the final save use the cluster
            // values written by the cluster manager.
            getEntityManager().flush();
            loan = getCrudManager().find(BasicLoan.class, loan.getId());
            refresh(loan);
            refresh(collateralAsset);
            refresh(collateral);
            relatedModeling.addAll( modelingManager.getRelatedModelings(loan));
        }
        // Each modeling is updated once, after all links are processed, since the set removes
        // repeats across loans.
        for (ModelingEntity modelingEntity : relatedModeling) {
            modelingManager.updateConnectedElement(modelingEntity, ctx);
        }
        partnerRoleManager.reActivatePartnerRoles(collateral, ctx);
        partnerRoleManager.reActivatePartnerRoles(collateralAsset, ctx);
        // The final save persists the refreshed collateral, and its result is returned.
        return save(collateral, ctx);
    }

    /**
     * Turns the pending relation change items of the collateral's current modeling into real
     * state. Created relations become activated loan links joined into clusters. Deleted relations
     * remove links, or only split clusters when the collateral is marked for termination. Leftover
     * collateral, asset and relation change items of the modeling are then removed, and a
     * collateral with no remaining links may be terminated. Returns the loan and collateral pairs
     * whose links were deleted.
     */
    @Override
    public List<Pair<BasicLoan, Collateral>> replaceAndDefineClusters(Collateral collateral, MethodExecutionContext ctx) {
        ModelingEntity currentModeling = collateral.getCurrentModeling();
        // startExternalWorkflow is read before the persistence context is cleared, because the
        // reload further down would only give the stored value.
        Boolean startWf = collateral.getStartExternalWorkflow();
        List<RelationChangeItem> createdRelations = changeItemManager.getRelationChangeItemsByCollateral(collateral, currentModeling, "created");
        List<RelationChangeItem> deletedRelations = changeItemManager.getRelationChangeItemsByCollateral(collateral, currentModeling, "deleted");

        List<Pair<BasicLoan, Collateral>> createdLegalRelations = Lists.newArrayList();
        List<Pair<BasicLoan, Collateral>> deletedLegalRelations = Lists.newArrayList();

        // Each created relation is built from a freshly found loan and collateral and joined into
        // clusters before the link is saved. Its change item is then deleted.
        for (RelationChangeItem createdRelation : createdRelations) {
            LoanCollateralLink loanCollateralLink = new LoanCollateralLink();
            Long basicLoanId = createdRelation.getBasicLoan().getId();
            Long collateralId = createdRelation.getCollateral().getId();
            Collateral reloadedCollateral = find(Collateral.class, collateralId);
            BasicLoan basicLoan = find(BasicLoan.class, basicLoanId);
            loanCollateralLink.setLoan(basicLoan);
            loanCollateralLink.setCollateral(reloadedCollateral);
            loanCollateralLink.setState("activated");

            clusterManager.updateClusterOnJoin(loanCollateralLink);
            LoanCollateralLink link = save(loanCollateralLink, ctx);

            createdLegalRelations.add(new Pair<BasicLoan, Collateral>(basicLoan, collateral));


            delete(createdRelation, ctx);
            // For a multi-purpose line, the virtual child loans referenced by its MPL change items
            // are deleted once the relation is real.
            if (basicLoan.isMultiPurposeLine()) {
                List<LoanMplChangeItem> loanMplChangeItems = changeItemManager.getConnectedLoanMplChangeItem(basicLoan);
                for (LoanMplChangeItem loanMplChangeItem : loanMplChangeItems) {
                    loanMplChangeItem = find(LoanMplChangeItem.class, loanMplChangeItem.getId());
                    if (loanMplChangeItem != null && loanMplChangeItem.getChildLoan().isVirtual()) {
                        delete(loanMplChangeItem.getChildLoan(), ctx);
                        getEntityManager().flush();
                    }
                }
            }

            // Flushed, then the loan, link, collateral and asset are detached, so the next
            // iteration and the later find load current copies.
            getEntityManager().flush();
            getEntityManager().detach(basicLoan);
            getEntityManager().detach(link);
            getEntityManager().detach(reloadedCollateral);
            getEntityManager().detach(reloadedCollateral.getCollateralAsset());
        }
        // Flush and clear leave an empty persistence context, and the collateral is reloaded from
        // the database next.
        getEntityManager().flush();
        getCrudManager().clear();

        collateral = find(Collateral.class, collateral.getId());
        collateral.setStartExternalWorkflow(startWf);

        boolean notificationAlreadySent = false;

        // The notification is sent up front when every current link has a deletion and nothing is
        // created. Example: 2 links, 2 deleted items, 0 created items and no termination mark
        // means sendNotifOnTermination runs here and is not repeated at the end.
        if (!collateral.isMarkedForTermination() && createdRelations.isEmpty() && deletedRelations.size() == collateral.getLoanCollateralLinks().size()) {
            sendNotifOnTermination(collateral, ctx);
            notificationAlreadySent = true;
        }

        for (RelationChangeItem deletedRelation : deletedRelations) {
            BasicLoan basicLoan = deletedRelation.getBasicLoan();
            Collateral relatedCollateral = deletedRelation.getCollateral();

            LoanCollateralLink connection = linkManager.findConnection(basicLoan, relatedCollateral);
            // When the collateral is not marked for termination, the link is deleted and its pair
            // is recorded for the return value.
            if(connection != null && !collateral.isMarkedForTermination()) {
                linkManager.deleteLoanCollateralLink(connection, ctx);
                deletedLegalRelations.add(new Pair<BasicLoan, Collateral>(basicLoan, relatedCollateral));
            }

            // When the collateral is marked for termination, the link stays and only the clusters
            // are split between loan and collateral.
            if(connection != null && collateral.isMarkedForTermination()) {
                clusterManager.updateClusterOnSplit(find(BasicLoan.class, basicLoan.getId()), find(Collateral.class, relatedCollateral.getId()));
            }
            delete(deletedRelation, ctx);
        }

        getEntityManager().flush();

        // Refreshed after the link deletions. The asset is then given the collateral's current
        // cluster.
        refresh(collateral);
        save(collateral, ctx);
        CollateralAsset collateralAsset = collateral.getCollateralAsset();
        collateralAsset.setAllocationCluster(collateral.getAllocationCluster());
        save(collateralAsset, ctx);

        // Collateral change items of type new are deleted through their synchronisation parent
        // when they have one, and directly otherwise. All items of type added are deleted after
        // that.
        List<CollateralChangeItem> changeItemByElementAndModel = changeItemManager.getChangeItemByElementAndModel(collateral, currentModeling, "new");
        for (CollateralChangeItem collateralChangeItem : changeItemByElementAndModel) {
            if(collateralChangeItem.getSynchParentChangeItem() != null) {
                delete(collateralChangeItem.getSynchParentChangeItem(), ctx);
            } else {
                delete(collateralChangeItem, ctx);
            }
        }
        delete(changeItemManager.getChangeItemByElementAndModel(collateral, currentModeling, "added"), ctx);
        getEntityManager().flush();
        getCrudManager().clear();

        // Asset change items of type new or added are processed one by one. Each is looked up
        // first, because an earlier delete may already have removed it.
        List<AssetChangeItem> assetChangeItems = changeItemManager.getChangeItemByElementAndModel(collateralAsset, currentModeling, "new", "added");

        for (AssetChangeItem assetChangeItem : assetChangeItems) {
            if (find(AssetChangeItem.class, assetChangeItem.getId()) != null) {
                // A new asset change item is deleted through its synchronisation parent. Without a
                // parent, both ends of its link to the collateral change item are cleared first
                // and the item is then deleted.
                if ("new".equals(assetChangeItem.getChangeType())) {
                    if (assetChangeItem.getSynchParentChangeItem() != null) {
                        delete(assetChangeItem.getSynchParentChangeItem(), ctx);
                    } else {
                        if(assetChangeItem.getCollateralChangeItem() != null) {
                            assetChangeItem.getCollateralChangeItem().setAssetChangeItem(null);
                            save(assetChangeItem.getCollateralChangeItem(), ctx);
                        }
                        assetChangeItem.setCollateralChangeItem(null);
                        delete(assetChangeItem, ctx);
                    }
                } else {
                    // An added item releases its child items and its collateral change item, and
                    // its synchronisation children become independent added items. This lets the
                    // item be deleted below without cascading to them.
                    Set<ChangeItem> childChangeItems = assetChangeItem.getChildChangeItems();
                    for (Iterator<ChangeItem> iterator = childChangeItems.iterator(); iterator.hasNext(); ) {
                        ChangeItem changeItem = iterator.next();
                        iterator.remove();
                        changeItem.setParentChangeItem(null);
                    }
                    if(assetChangeItem.getCollateralChangeItem() != null) {
                        assetChangeItem.getCollateralChangeItem().setAssetChangeItem(null);
                        save(assetChangeItem.getCollateralChangeItem(), ctx);
                    }
                    assetChangeItem.setCollateralChangeItem(null);

                    Set<ChangeItem> synchChildChangeItems = assetChangeItem.getSynchChildChangeItems();
                    for (Iterator<ChangeItem> iterator = synchChildChangeItems.iterator(); iterator.hasNext(); ) {
                        ChangeItem changeItem = iterator.next();
                        iterator.remove();
                        changeItem.setSynchParentChangeItem(null);
                        changeItem.setChangeType("added");
                    }
                }
            }
        }
        getEntityManager().flush();
        // Re-read after the flush. The remaining items are unlinked from their collateral change
        // items and deleted in one call.
        List<AssetChangeItem> assetChangeItemsToDelete = changeItemManager.getChangeItemByElementAndModel(collateralAsset, currentModeling, "new", "added");
        for (AssetChangeItem assetChangeItem : assetChangeItemsToDelete) {
            if(assetChangeItem.getCollateralChangeItem() != null) {
                assetChangeItem.getCollateralChangeItem().setAssetChangeItem(null);
                save(assetChangeItem.getCollateralChangeItem(), ctx);
            }
            assetChangeItem.setCollateralChangeItem(null);
        }
        delete(assetChangeItemsToDelete, ctx);

        // A bulk JPQL delete, reused for every recorded pair by rebinding the parameters. It
        // removes the relation change items that still match the loan, the collateral and the
        // change type.
        Query query = getEntityManager().createQuery("delete from RelationChangeItem r where r.basicLoan = :loan and r.collateral = :collateral and r.changeType = :changeType");
        for (Pair<BasicLoan, Collateral> pair : createdLegalRelations) {
            query.setParameter("loan", pair.getFirst());
            query.setParameter("collateral", pair.getSecond());
            query.setParameter("changeType", "created");
            query.executeUpdate();
        }
        for (Pair<BasicLoan, Collateral> pair : deletedLegalRelations) {
            query.setParameter("loan", pair.getFirst());
            query.setParameter("collateral", pair.getSecond());
            query.setParameter("changeType", "deleted");
            query.executeUpdate();
        }
        getEntityManager().flush();

        // Reloaded by the runtime class so the termination check sees the links and relation
        // change items left after all deletions.
        collateral = find(collateral.getClass(), collateral.getId());

        // Terminates when the collateral is marked for termination, or when no link and no
        // relation change item remain and validToTermination allows it.
        if (collateral.isMarkedForTermination() ||
                (collateral.getLoanCollateralLinks().isEmpty() && collateral.getRelationChangeItems().isEmpty() && validToTermination(collateral))) {
            Collateral oldCollateral;
            try {
                // The clone keeps the pre-termination values. releaseCollateralAsset saves it back
                // if deleting the account restraints fails.
                oldCollateral = BeanUtils.cloneBean(collateral);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            collateral.setState("terminated");
            modelingManager.activateTermination(collateral, ctx);
            releaseCollateralAsset(collateral, oldCollateral, ctx);
            // validTo becomes the batch system date. Other agreements are then ended and
            // synchronisation is switched off before the two saves.
            collateral.setValidTo(batchManager.getSystemDate());
            terminateOtherAgreements(collateral, ctx);
            setSynchronizationCollateralToFalse(collateral, ctx);
            collateral = save(collateral, ctx);

            getCrudManager().save(collateral, ctx);

            // Skipped when the notification already went out earlier in this call.
            if(!notificationAlreadySent) {
                sendNotifOnTermination(collateral, ctx);
            }
        }
        return deletedLegalRelations;
    }

    /**
     * Sends notification 3026 for a terminated collateral, optionally with a generated termination
     * document. The expiry flag is checked first, so when both processing flags are set the expiry
     * document operation wins. A bill-of-exchange collateral may also get notification 3036,
     * carrying a year/month/day date and its collateral code, or an empty code when the asset has
     * no type settings.
     */
    public void send3026Notification(Collateral input, MethodExecutionContext executionContext) {

        Document terminationDocument = null;

        if (batchManager.hasProcessingFlag("GENERATE_TERMINATION_DOCUMENT_FOR_COLL_EXPIRY", input)) {
            logger.info(
                    "Generating collateral termination document for collateral expiry: "
                            + input.getCollateralID());
            terminationDocument = generateTerminationDocument(input,
                    "CollateralTermination-CollateralExpiry", executionContext);
        } else if (batchManager.hasProcessingFlag("GENERATE_TERMINATION_DOCUMENT_FOR_LOAN_TERMINATION", input)) {
            logger.info("Generating collateral termination document for loan termination: "
                    + input.getCollateralID());
            terminationDocument = generateTerminationDocument(input,
                    "CollateralTermination-LoanTermination", executionContext);
        }

        logger.info(
                "Sending notification 3026 for collateral: " + input.getCollateralID());


        Map<String, Object> param = new HashMap<>();
        param.put("sysdate", dateFormat.format(SysDateUtil.getSysDate()));
        // documentUrl is always present as a key. It stays null unless a document was generated,
        // in which case the URL and filename are filled in.
        param.put("documentUrl", null);
        if (terminationDocument != null) {
            param.put("documentUrl", NotificationRuleUtil.url(terminationDocument));
            param.put("documentFilename", terminationDocument.getFilename());
        }

        notificationManager.fireNotification("3026", input, param, executionContext);

        if (needsLegacyTerminationNotification(input)) {
            Map<String, Object> customAttrs = new HashMap<>();
            customAttrs.put("sysdate", new ConcurrentSimpleDateFormat("yyyy/MM/dd").format(SysDateUtil.getSysDate()));
            CollateralAsset asset = input.getCollateralAsset();
            customAttrs.put("collateralCode", (asset.getCollateralTypeSettings() != null) ?
                    asset.getCollateralTypeSettings().getCollateralCode() : "");
            logger.info(
                    "Sending notification 3036 for collateral: " + input.getCollateralID());
            notificationManager.fireNotification("3036", input, customAttrs, executionContext);
        }
    }


    /**
     * Chooses between the release-of-collateral workflow and notification 3026. The workflow is
     * chosen when no termination notification has been sent and either the user asked for release,
     * or the user's choice is unset and canStartReleaseOfCollateralWorkflow allows it. In every
     * other case 3026 is sent. Outside EOD mode the asset is then refreshed with a save. Finally
     * the collateral is flushed, reloaded and refreshed, and that instance is returned.
     */
    @Override
	public Collateral sendNotifOnTermination(Collateral input, MethodExecutionContext executionContext) {
    	if(!Boolean.TRUE.equals(input.getNotificationoOfTerminationSent()) && (Boolean.TRUE.equals(input.getReleaseOfCollateralByUser()) || (null == input.getReleaseOfCollateralByUser() && canStartReleaseOfCollateralWorkflow(input)))) {
    		logger.info("Starting Release of Collateral Workflow (marking automatically released collaterals): " + input.getCollateralID());
    		markForReleaseOfCollateralWorkflow(input, executionContext);
    	} else {
    		send3026Notification(input, executionContext);
    	}
		MethodExecutionContext ctx = MethodExecutionContextTreadLocal.get();
		// A thread context that is not a CSMethodExecutionContext counts as non-EOD, so the asset
		// refresh runs.
		if(!(ctx instanceof CSMethodExecutionContext) || !((CSMethodExecutionContext) ctx).isEodMode()) {
			
	    	input = getCrudManager().find(Collateral.class, input.getId());
			collateralAssetManager.refreshAssetWithSave(input, input.getCurrentModeling(), executionContext);

		}
		
		getCrudManager().getEntityManager().flush();

    	input = getCrudManager().find(Collateral.class, input.getId());
		getCrudManager().getEntityManager().refresh(input);
		
		return input;
	}
    
    /**
     * Creates the termination document from the first document type that matches a template
     * Document carrying the main debtor as owner, its client and servicing categories, and the
     * asset. Returns null when there is no main product, no matching type, or creation returns
     * null. The new document is saved after each step, including the final generation.
     */
    private InternalDocument generateTerminationDocument(Collateral collateral, String documentOperation, MethodExecutionContext ctx) {
    	InternalDocument result = null;
		CSDocumentManager documentManager = EJBHelper.getInstance().getEjb(CSDocumentManager.class);

		BasicLoan mainProduct = NotificationRules.getMainProduct(collateral);
		if (mainProduct == null) {
		    return null;
		}
		
		Document dummy = new Document();
		if (mainProduct != null && mainProduct.getMainDebtor() != null) {
		    dummy.setOwnerInDms(mainProduct.getMainDebtor().getPartner());
		}
		if (dummy.getOwnerInDms() != null) {
		    dummy.setClientCategory(dummy.getOwnerInDms().getClientCategory());
		    dummy.setServicingCategory(dummy.getOwnerInDms().getServicingCategory());
		}
		dummy.setDocumentCollateralAsset(collateral.getCollateralAsset());

		List<Document> documentTypes = documentManager.getDocumentTypes(dummy, null, documentOperation, ctx);
		if (!CollectionUtils.isEmpty(documentTypes)) {
		    // Only the first matching type is used, with language "cz".
		    result = documentManager.createInternalDocument(documentTypes.get(0), dummy.getOwnerInDms(), collateral, "cz", true);
		    if (result == null) {
				return null;
		    }

		    result = (InternalDocument) documentManager.saveBusiness(result, ctx);

		    result = save(result, ctx);

		    documentManager.setPrintingTemplateDefinitionWithoutSave(result);

		    result.setPrnCurrentContractName(CSDocumentUtils.getFirstContractName(result.getOwnerInDms().getClientCategory(),result.getPrintingTemplateCode()));
		    result.setPrnCurrentContractAgreementNumber(CSDocumentUtils.convertContractAgreementNumber(
		            collateral.getAgreementNumber(),
		            result.getPrintingTemplateDefinition()));
		    result.setPrnCurrentContractSignatureDate(collateral.getSignedDate());

		    // Leading zeros are stripped from the loan number, so "000123450" becomes "123450". A
		    // missing loan number gives an empty string.
		    result.setEvidenceNumber(mainProduct.getLoanNumber() != null ? mainProduct.getLoanNumber().replaceAll("^0+", "") : "");
		    // The document is set to draft and saved before generateDocument is called, and the
		    // generated result is saved again.
		    result.setState("draft");
		    result = save(result, ctx);

		    result = documentManager.generateDocument(result, ctx);
		    result = save(result, ctx);
		}
    	return result;
    }

	/**
	 * A collateral may be terminated when its grace period is unset or already past and
	 * validToForOtherFutureDebts allows it. Both checks compare with the current clock time, not
	 * the batch system date.
	 */
	public boolean validToTermination(Collateral collateral) {
		boolean validToTermination = collateral.getGracePeriodDate() == null || collateral.getGracePeriodDate().before(new Date());
		validToTermination = validToTermination && validToForOtherFutureDebts(collateral);
		return validToTermination;
	}

	/**
	 * Predicts the termination check of replaceAndDefineClusters. It requires that every current
	 * link has a deleted relation change item in the modeling, that no relation is created, and
	 * that validToTermination holds. With no links at all, the first part holds trivially.
	 * Example: links to L1 and L2 with a deleted item only for L1 gives false.
	 */
	public boolean willBeTerminatedOnActivatePendingRelations(Collateral collateral, ModelingEntity currentModeling) {

		collateral = find(Collateral.class, collateral.getId());
		boolean allLinkDeleted = true;
		for(LoanCollateralLink loanCollateralLink : collateral.getLoanCollateralLinks()){
			List<RelationChangeItem> items = changeItemManager.getRelationChangeItemsByLoanAndCollateral(loanCollateralLink.getLoan(), collateral, currentModeling, "deleted");
			if (items== null || items.size() == 0){
				allLinkDeleted = false;
				break;
			}
		}
		boolean noCreatedRelation = changeItemManager.getRelationChangeItemsByCollateral(collateral, currentModeling, "created").isEmpty();
		return allLinkDeleted && noCreatedRelation && validToTermination(collateral);
	}

	/**
	 * How the result comes out: no date gives true, a date already past gives true, and a future
	 * date gives true only if some provider has a rating starting with R. A date equal to now is
	 * neither before nor after, so without such a provider it gives false.
	 */
	private boolean validToForOtherFutureDebts(Collateral collateral) {
		boolean valid =
				collateral.getValidToForOtherFutureRec() == null ||
				(collateral.getValidToForOtherFutureRec() != null && collateral.getValidToForOtherFutureRec().before(new Date())) ||
				(collateral.getValidToForOtherFutureRec() != null && hasProviderWithRxRating(collateral));
		if(collateral.getValidToForOtherFutureRec() != null && collateral.getValidToForOtherFutureRec().after(new Date()) && ! hasProviderWithRxRating(collateral)){
			valid = false;
		}
		return valid;
	}

	/**
	 * Returns true at the first provider whose fscsClientRating text starts with R; providers
	 * without a rating are skipped. Example: ratings "A1" and "R3" give true at the second
	 * provider.
	 */
	private boolean hasProviderWithRxRating(Collateral collateral) {
		boolean has = false;
		for(CollateralProvider collateralProvider : collateral.getCollateralProviders()){
			if(collateralProvider.getPartner().getFscsClientRating() == null) {
				continue;
			}
			String clientRating = collateralProvider.getPartner().getFscsClientRating().getClientRating();
			has = (clientRating!= null && clientRating.startsWith("R" )) ? true : false;
			if(has == true){
				break;
			}
		}
		return has;
	}
	
    /**
     * Real estate pledgers on any asset item of the collaterals' assets. Fetched with them are
     * partner, sjm partner, containers, cadastre share owners, the asset item, its other pledgers,
     * the property certificate and the lot evidence. An empty input returns an empty list without
     * a query.
     */
    @Override
    public List<RealEstatePledger> getRealEstatePledgersForCollaterals(Set<Collateral> collaterals) {
    	if(collaterals == null || collaterals.isEmpty()){
        	return Lists.newArrayList();
        }
    	Map<String, Object> params = new HashMap<String, Object>();
        params.put("collaterals", collaterals);
    	return runJPQLQuery("SELECT distinct rep" 
    			+ " FROM " + RealEstatePledger.class.getSimpleName() + " rep" 
    			+ " LEFT JOIN FETCH rep.partner p" 
    			+ " LEFT JOIN FETCH rep.sjmPartner sp"
    			+ " LEFT JOIN FETCH rep.containers containers" 
    			+ " LEFT JOIN FETCH rep.cadastreREShare cadastreREShare"
    			+ " LEFT JOIN FETCH cadastreREShare.shareOwner1" 
    			+ " LEFT JOIN FETCH cadastreREShare.shareOwner2"
    			+ " JOIN FETCH rep.realEstateAssetItem reai"
    			+ " JOIN FETCH reai.realEstatePledgers rep2"
    			+ " LEFT JOIN FETCH reai.propertyCertificate pc"
    			+ " LEFT JOIN FETCH reai.lotSimEvidenceReai evidence"
    			+ " JOIN reai.asset a"
    			+ " JOIN a.collaterals coll"
    			+ " WHERE coll IN :collaterals",
    			RealEstatePledger.class, params);
    }
	
	/**
	 * Counts distinct pledgers the same way as the list query. An empty or null input returns
	 * null, not zero.
	 */
	@Override
    public Long countRealEstatePledgersForCollaterals(Set<Collateral> collaterals) {
    	if(collaterals == null || collaterals.isEmpty()){
        	return null;
        }
		String jpql = "SELECT count(distinct rep)" 
    			+ " FROM " + RealEstatePledger.class.getSimpleName() + " rep" 
    			+ " LEFT JOIN rep.cadastreREShare cadastreREShare"
    			+ " JOIN rep.realEstateAssetItem reai"
    			+ " JOIN reai.realEstatePledgers rep2"
    			+ " JOIN reai.asset a"
    			+ " JOIN a.collaterals coll"
    			+ " WHERE coll IN :collaterals";
    	TypedQuery<Long> query = getEntityManager().createQuery(jpql, Long.class);
    	query.setParameter("collaterals", collaterals);
    	return query.getSingleResult();
	}
	
    /**
     * Same pledgers and fetches as getRealEstatePledgersForCollaterals, minus containers and
     * cadastre shares, and restricted to state IDENTIFIED.
     */
    @Override
    public List<RealEstatePledger> getIdentifiedRealEstatePledgersForCollaterals(Set<Collateral> collaterals) {
    	if(collaterals == null || collaterals.isEmpty()){
        	return Lists.newArrayList();
        }
    	Map<String, Object> params = new HashMap<String, Object>();
        params.put("collaterals", collaterals);
    	return runJPQLQuery("SELECT distinct rep" 
    			+ " FROM " + RealEstatePledger.class.getSimpleName() + " rep" 
    			+ " LEFT JOIN FETCH rep.partner p" 
    			+ " LEFT JOIN FETCH rep.sjmPartner sp"
    			+ " JOIN FETCH rep.realEstateAssetItem reai"
    			+ " JOIN FETCH reai.realEstatePledgers rep2"
    			+ " LEFT JOIN FETCH reai.propertyCertificate pc"
    			+ " LEFT JOIN FETCH reai.lotSimEvidenceReai evidence"
    			+ " JOIN reai.asset a"
    			+ " JOIN a.collaterals coll"
    			+ " WHERE coll IN :collaterals" 
            	+ " AND rep.state = 'IDENTIFIED' ",
    			RealEstatePledger.class, params);
    }
	
	/**
	 * Count counterpart of the identified-pledger query. It returns null for an empty input.
	 */
	@Override
    public Long countIdentifiedRealEstatePledgersForCollaterals(Set<Collateral> collaterals) {
    	if(collaterals == null || collaterals.isEmpty()){
        	return null;
        }
		String jpql = "SELECT count(distinct rep)" 
    			+ " FROM " + RealEstatePledger.class.getSimpleName() + " rep" 
    			+ " JOIN rep.realEstateAssetItem reai"
    			+ " JOIN reai.realEstatePledgers rep2"
    			+ " JOIN reai.asset a"
    			+ " JOIN a.collaterals coll"
    			+ " WHERE coll IN :collaterals" 
            	+ " AND rep.state = 'IDENTIFIED' ";
    	TypedQuery<Long> query = getEntityManager().createQuery(jpql, Long.class);
    	query.setParameter("collaterals", collaterals);
    	return query.getSingleResult();
	}

	/**
	 * Counts the distinct pledge registrar entry numbers among the collateral's other agreements.
	 * SQL count distinct ignores nulls, so entries A, A, B and one null give 2. A null input
	 * returns null.
	 */
	@Override
	public Long countOtherAgreementsPledgeRegistrarEntryNos(Collateral collateral) {
    	if(collateral == null){
        	return null;
        }
		String jpql = "SELECT count(distinct oa.pledgeRegistrarEntryNo)" 
    			+ " FROM " + OtherAgreement.class.getSimpleName() + " oa" 
    			+ " WHERE oa.collateral = :collateral ";
    	TypedQuery<Long> query = getEntityManager().createQuery(jpql, Long.class);
    	query.setParameter("collateral", collateral);
    	return query.getSingleResult();
	}

	/**
	 * Recalculates derived collateral values: eligibility, the fixed limit converted to base
	 * currency, the currency, the initial values and, for approved collaterals, the electronic
	 * pledge erasure flag. The collateral is not saved here; the unwrapped instance is returned.
	 */
	@Override
    public Collateral refreshCollateral(Collateral collateral, boolean eodMode, String currency) {
        logger.info("Starting UC__UC01191_Refresh_Collateral...");
        logger.debug("Collateral ID: " + collateral.getId());
        // Fill in implementation fields
        collateral = CollateralAssetBatchHelper.getImplementation(collateral);

        // 1. Calculate eligibility
        calculateEligibility(collateral, eodMode);

        // 2. Exchange Limit Amount
        collateral.setLimitFixedAmountBCCY(RateHelper.getInstance().exchange(collateral.getLimitFixedAmount(), collateral.getCurrency()));
        // The limit was exchanged with the currency the collateral had before this line replaces
        // it, so swapping the two statements would convert with the new currency. A null currency
        // argument falls back to the asset's currency.
        collateral.setCurrency(currency == null ? collateral.getCollateralAsset().getCurrency() : currency);
        
        calculateInitialValues(collateral);
        
        // The erasure refresh uses the execution context bound to the thread, because this method
        // receives none.
        if(Collateral.States.APPROVED.getText().equals(collateral.getState())) {
	        MethodExecutionContext context = MethodExecutionContextTreadLocal.get();
        	refreshElectronicPledgeErasure(collateral, context);
        }
        
        logger.info("Finished UC__UC01191_Refresh_Collateral");
        return collateral;
    }



	/**
	 * Copies the allocated, acceptable, prior-claim and nominal values in both currencies from the
	 * actual allocation result into the initial fields, together with the asset currency and the
	 * syndicate percentage. Nothing is copied unless canStoreInitials allows it.
	 */
	@Override
	public void calculateInitialValues(Collateral collateral) {
		if(!canStoreInitials(collateral)){
			return;
		}
		collateral.setInitialAllocatedValue(collateral.getActualResult().getAllocatedValue());
        collateral.setInitialAllocatedValueBCCY(collateral.getActualResult().getAllocatedValueBCCY());
        collateral.setInitialAllocatedCurrency(collateral.getCollateralAsset().getCurrency());
        collateral.setInitialAcceptableValue(collateral.getActualResult().getAcceptableValue());
        collateral.setInitialAcceptableValueBCCY(collateral.getActualResult().getAcceptableValueBCCY());
        collateral.setInitialCurrency(collateral.getCollateralAsset().getCurrency());
        collateral.setInitialExternalPriorClaims(collateral.getActualResult().getExternalPriorClaims());
        collateral.setInitialExternalPriorClaimsBCCY(collateral.getActualResult().getExternalPriorClaimsBCCY());
        collateral.setInitialInternalPriorClaims(collateral.getActualResult().getInternalPriorClaims());
        collateral.setInitialInternalPriorClaimsBCCY(collateral.getActualResult().getInternalPriorClaimsBCCY());
        collateral.setInitialNominalValue(collateral.getActualResult().getNominalValue());
        collateral.setInitialNominalValueBCCY(collateral.getActualResult().getNominalValueBCCY());
        collateral.setInitialSyndicateCSPercentage(collateral.getSyndicateCSPercentage());
	}
	
	/**
	 * Initial values may be stored only for an activated collateral that has an asset and an
	 * actual result, and then only if it is floating or its asset has a base value.
	 */
	private boolean canStoreInitials(Collateral collateral) {
		if (collateral == null
				|| !Collateral.States.ACTIVATED.getText().equals(collateral.getState())
				|| collateral.getCollateralAsset() == null
				|| collateral.getActualResult() == null) {
			return false;
		}
		if(collateral.isFloatingCollateral()) {
			return true;
		}
		if(collateral.getCollateralAsset().getBaseValue() != null){
			return true;
		}
		return false;
	}

	/**
	 * Delegates to the EligibilityManager looked up through EJBHelper. The collateral is changed
	 * in place.
	 */
	@Override
    public void calculateEligibility(Collateral collateral, boolean eodMode) {
        EligibilityManager eligibilityManager = EJBHelper.getInstance().getEjb(EligibilityManager.class);
        eligibilityManager.calculateEligibility(collateral, eodMode);
    }
	
	/**
	 * Saves the collateral with the cluster stored in the database, overwriting any cluster set on
	 * the input. That cluster is read by a separate fetch-join query before the save.
	 */
	@Override
	public Collateral saveWithoutChangeAllocationCluster(Collateral collateral, MethodExecutionContext ctx) {
		Collateral originalCollateral = runJPQLQueryWithSingleResult("select c from Collateral c " +
				"left join fetch c.allocationCluster " +
				"where c.id = ?", Collateral.class, new Object[]{collateral.getId()});
		AllocationCluster originalCluster = originalCollateral.getAllocationCluster();
		collateral.setAllocationCluster(originalCluster);
		return save(collateral, ctx);
	}
	
    /**
     * Returns the loans of the collateral's persisted links. The flush mode is COMMIT only during
     * the find, so looking up the collateral does not flush pending changes. The finally block
     * sets it back to AUTO whatever it was before. A collateral that is not found gives an empty
     * list.
     */
    @Override
    public List<BasicLoan> getConnectedLoans(Collateral collateral) {
    	getEntityManager().setFlushMode(FlushModeType.COMMIT);
    	Collateral findCollateral;
    	try {
	        findCollateral = find(Collateral.class, collateral.getId());
	        if(findCollateral == null){
	        	return Lists.newArrayList();
	        }
    	} finally {
        	getEntityManager().setFlushMode(FlushModeType.AUTO);
    	}
        // Lists.transform returns a lazy view, so the function runs again on every element access.
        // Loans with an id are found anew on each get, after the flush mode is already back to
        // AUTO. Unsaved loans are returned as they are.
        return Lists.transform(Lists.newArrayList(findCollateral.getLoanCollateralLinks()), new com.google.common.base.Function<LoanCollateralLink, BasicLoan>() {
            @Override
            public BasicLoan apply(LoanCollateralLink input) {
                if (input.getLoan().getId() != null) {
                    return find(BasicLoan.class, input.getLoan().getId());
                } else {
                    return input.getLoan();
                }
            }
        });
    }
    
    /**
     * Loans connected to the collateral in reality or in modeling, with main debtor, borrowers and
     * their partners fetched. The result is the linked loans plus the loans with a non-deleted
     * relation change item, minus the loans that have a deleted one. Example: L1 linked, L2
     * created in a modeling, and L1 also deleted gives only L2. The returned order is not defined.
     */
    @Override
    public List<BasicLoan> getAllLoans(Collateral collateral) {
    	// A null or unsaved collateral returns an empty list without running queries.
    	if( collateral == null || collateral.getId() == null ) {
    		return new ArrayList<BasicLoan>();
    	}
    	Set<BasicLoan> result = new HashSet<BasicLoan>(); 
    	
    	// loans linked with collateral
    	List<BasicLoan> linkResults = runJPQLQuery(
    			"SELECT DISTINCT loan" 
			   +" FROM BasicLoan loan" 
    		   +" JOIN FETCH loan.mainDebtor mainDebtor" 
			   +" LEFT JOIN FETCH loan.borrowers borrower" 
			   +" LEFT JOIN FETCH mainDebtor.partner"
			   +" LEFT JOIN FETCH mainDebtor.sjmPartner"
			   +" LEFT JOIN FETCH borrower.partner" 
			   +" LEFT JOIN loan.loanCollateralLinks link1" 
			   +" WHERE link1.collateral=?",
			BasicLoan.class, new Object[] {collateral}
		);
    	if(CollectionUtils.isNotEmpty(linkResults)) {
    		result.addAll(linkResults);
    	}
    	
    	//loans that are in non-deleted change item relations with the collateral
    	List<BasicLoan> changeItemResults = runJPQLQuery(
    			"SELECT DISTINCT loan" 
			   +" FROM BasicLoan loan" 
    		   +" JOIN FETCH loan.mainDebtor mainDebtor" 
			   +" LEFT JOIN FETCH loan.borrowers borrower" 
			   +" LEFT JOIN FETCH mainDebtor.partner"
			   +" LEFT JOIN FETCH mainDebtor.sjmPartner"
			   +" LEFT JOIN FETCH borrower.partner" 
			   +" LEFT JOIN loan.relationChangeItems link2" 
			   +" WHERE link2.collateral=?"
			   +" AND link2.changeType<>'deleted'",
			BasicLoan.class, new Object[] {collateral}
		);
    	if(CollectionUtils.isNotEmpty(changeItemResults)) {
    		result.addAll(changeItemResults);
    	}
    	
		//loans that are in deleted change item relations with the collateral
    	List<BasicLoan> deletedChangeItemResults = runJPQLQuery(
    			"SELECT DISTINCT loan" 
			   +" FROM BasicLoan loan" 
    		   +" JOIN FETCH loan.mainDebtor mainDebtor" 
			   +" LEFT JOIN FETCH loan.borrowers borrower" 
			   +" LEFT JOIN FETCH mainDebtor.partner"
			   +" LEFT JOIN FETCH mainDebtor.sjmPartner"
			   +" LEFT JOIN FETCH borrower.partner" 
			   +" LEFT JOIN loan.relationChangeItems link2" 
			   +" WHERE link2.collateral=?"
			   +" AND link2.changeType='deleted'",
			BasicLoan.class, new Object[] {collateral}
		);
    	if(CollectionUtils.isNotEmpty(deletedChangeItemResults)) {
    		result.removeAll(deletedChangeItemResults);
    	}
        
        return new ArrayList<BasicLoan>(result);
    }
    
    /**
     * Same set logic as getAllLoans without fetch joins. Unlike getAllLoans it has no null check,
     * so the collateral must not be null.
     */
    @Override
	public List<BasicLoan> getAllLoansForCollateral(Collateral collateral) {
		Set<BasicLoan> result = new HashSet<BasicLoan>();
		
		// loans linked with collateral
		List<BasicLoan> linkResults = runJPQLQuery("SELECT DISTINCT loan FROM BasicLoan loan LEFT JOIN loan.loanCollateralLinks link1 WHERE link1.collateral=?", BasicLoan.class, new Object[] { collateral });
		if (CollectionUtils.isNotEmpty(linkResults)) {
			result.addAll(linkResults);
		}

		// loans that are in non-deleted change item relations with the
		// collateral
		List<BasicLoan> changeItemResults = runJPQLQuery("SELECT DISTINCT loan FROM BasicLoan loan LEFT JOIN loan.relationChangeItems link2 WHERE link2.collateral=? AND link2.changeType<>'deleted'", BasicLoan.class,
				new Object[] { collateral });
		if (CollectionUtils.isNotEmpty(changeItemResults)) {
			result.addAll(changeItemResults);
		}

		// loans that are in deleted change item relations with the
		// collateral
		List<BasicLoan> deletedChangeItemResults = runJPQLQuery("SELECT DISTINCT loan FROM BasicLoan loan LEFT JOIN loan.relationChangeItems link2 WHERE link2.collateral=? AND link2.changeType='deleted'", BasicLoan.class,
				new Object[] { collateral });
		if (CollectionUtils.isNotEmpty(deletedChangeItemResults)) {
			result.removeAll(deletedChangeItemResults);
		}

		return new ArrayList<BasicLoan>(result);
	}

    /**
     * Loans for the export. These are the linked loans in the given states, plus, unless onlyLink
     * is set, the loans with a non-deleted change item in those states. Loans with a deleted
     * change item are then removed whatever their state.
     */
    @Override
    public List<BasicLoan> getAllLoansForExportCollaterals(Collateral collateral, boolean onlyLink, Set<String> states) {
        Set<BasicLoan> result = new HashSet<>();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("collateral", collateral);
        params.put("states", states);
    	List<BasicLoan> linkResults = runJPQLQuery(
    			"SELECT DISTINCT loan" 
			   +" FROM BasicLoan loan" 
    		   +" JOIN FETCH loan.mainDebtor mainDebtor" 
			   +" LEFT JOIN FETCH mainDebtor.partner"
			   +" LEFT JOIN loan.loanCollateralLinks link1" 
			   +" WHERE link1.collateral = :collateral"
			   +" AND loan.state IN :states",
			BasicLoan.class, params);
    	if(CollectionUtils.isNotEmpty(linkResults)) {
    		result.addAll(linkResults);
    	}
    	
    	if (!onlyLink){
        	List<BasicLoan> changeItemResults = runJPQLQuery(
        			"SELECT DISTINCT loan" 
    			   +" FROM BasicLoan loan" 
        		   +" JOIN FETCH loan.mainDebtor mainDebtor" 
    			   +" LEFT JOIN FETCH mainDebtor.partner"
    			   +" LEFT JOIN loan.relationChangeItems link2" 
    			   +" WHERE link2.collateral = :collateral"
    			   +" AND link2.changeType<>'deleted'"
    			   +" AND loan.state IN :states",
    			BasicLoan.class, params);
        	if(CollectionUtils.isNotEmpty(changeItemResults)) {
        		result.addAll(changeItemResults);
        	}
    	}
    	
    	//loans that are in deleted change item relations with the collateral
    	List<BasicLoan> deletedChangeItemResults = runJPQLQuery(
    			"SELECT DISTINCT loan" 
			   +" FROM BasicLoan loan" 
			   +" LEFT JOIN loan.relationChangeItems link2" 
			   +" WHERE link2.collateral=?"
			   +" AND link2.changeType='deleted'",
			BasicLoan.class, new Object[] {collateral}
		);
    	if(CollectionUtils.isNotEmpty(deletedChangeItemResults)) {
    		result.removeAll(deletedChangeItemResults);
    	}
        return new ArrayList<BasicLoan>(result);
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public List<PartnerLoanRole> getAllMainDebtors(Collateral collateral) {
        // Main debtor roles of the linked loans plus those of the loans that have any relation
        // change item with the collateral. Deleted items are included, because the second query
        // has no change type filter.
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
        // Modelings related to the collateral. Each model's partner is touched so it is loaded,
        // which assumes every model has a partner.
        List<ModelingEntity> models = runJPQLQuery(
                        "select rel.modelingEntity from ModelingCollateralRelation rel where rel.collateral = ?",
                        ModelingEntity.class, new Object[] { collateral });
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
        // Lists the main debtor partners of getAllLoans, then the provider partners, then the real
        // estate pledger partners that have a CLUID. Later repeats by id are removed, so each
        // first occurrence keeps its place. An uninitialised proxy is first replaced by a found
        // instance, because its asset is used below.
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
                if (pledger.getPartner() != null && pledger.getPartner().getCluid() != null) {
                    partners.add(pledger.getPartner());
                }
            }
        }

        // removes duplicities
        Set<Long> partnerIds = new HashSet<>();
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
        // Like getAllMainDebtors, but only for loans in state active, reached through links and
        // through relation change items of any type.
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
        // Counts loans in state active or CREATED, reached through links and through relation
        // change items.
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
        // Identity comparison with Boolean.TRUE: an autoboxed true matches, but a separately
        // constructed Boolean would not.
        Node node = graph.getNode(entity.getId(), entity.getGraphElement());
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
        // Starts from the lazy list of persisted links, copied into a new list so it can be
        // changed. One query object runs twice with different change types over the ids of all
        // given modelings. Example: links to L1 and L2, a deleted item for L1 and a created item
        // for L3 give L2 and L3. remove drops only the first equal element, and add appends even
        // if the loan is already present.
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

        query.setParameter("changeType", "created");
        for (RelationChangeItem relationChangeItem : query.getResultList()) {
            connectedLoan.add(relationChangeItem.getBasicLoan());
        }
        return connectedLoan;
    }

    /**
     * Finds the collateral and its asset as their concrete classes, resolved through the business
     * entity descriptors, and puts the concrete asset on the concrete collateral. The cast is
     * unchecked, so E must match the descriptor's class.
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

    /**
     * Ids of getConnectedLoans(collateral, modelingEntity), in the same order.
     */
    @Override
    public List<Long> getConnectedLoanIds(Collateral collateral, ModelingEntity modelingEntity) {
        List<BasicLoan> connectedLoans = getConnectedLoans(collateral, modelingEntity);
        List<Long> ids = Lists.newArrayList();
        for (BasicLoan connectedLoan : connectedLoans) {
            ids.add(connectedLoan.getId());
        }
        return ids;
    }

    /**
     * Ids of the loans of the persisted links only, without modeling changes.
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
        // Releases the collateral's asset once no other collateral on it is still live. The asset
        // is set to released and legalTerminated, its actual result is cleared and the account
        // restraints are deleted. If that deletion fails, the old collateral and asset values are
        // saved back and the error is rethrown. On success, related modelings are updated and the
        // asset's partner roles are terminated. Notifications 3050 and 3051 are then sent unless
        // 3028 or 3025 respectively were already sent.
        CollateralAsset collateralAsset;
        TransitionExecutionContext ctx = executionContext.getTransitionExecutionContext();
        boolean eodMode = ctx instanceof CSTransitionExecutionContextImpl
                && ((CSTransitionExecutionContextImpl) ctx).isEodMode();
        // In EOD mode only the asset is fetched along with the collateral. Otherwise the asset is
        // loaded eagerly through the asset manager and unwrapped to its implementation class.
        if (eodMode) {
            collateral = findCollateralWithAssetOnly(collateral);
            collateralAsset = collateral.getCollateralAsset();
        } else {
            collateral = find(Collateral.class, collateral.getId());
            collateralAsset = CollateralAssetBatchHelper.getImplementation(
                    collateralAssetManager.findCollateralAssetEagerly(collateral.getCollateralAsset().getId()));
        }
        if (assetCanBeReleased(collateral, collateralAsset)) {
            CollateralAsset oldCollateralAsset;
            try{
                // The clone is saved back only on the checked-exception path below.
                oldCollateralAsset = BeanUtils.cloneBean(collateralAsset);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // save old values for potential rollback
            String originalState = collateralAsset.getState();
            String originalApprovalState = collateralAsset.getApprovalState();
            String originalLastTransition = collateralAsset.getLastTransition();
            AssetAllocationResult actualResult = collateralAsset.getActualResult();
            Long originalActualResultId = null;
            if (actualResult != null) {
                originalActualResultId = actualResult.getId();
            }

            collateralAsset.setState("released");
            collateralAsset.setApprovalState("legalTerminated");
            collateralAsset.setLastTransition("modeled-to-released");
            collateralAsset.setActualResult(null);

            getCrudManager().save(collateralAsset, executionContext);
            // Runtime exceptions are rethrown unchanged after restoring. Checked exceptions also
            // cause the cloned asset to be saved and are wrapped in a RuntimeException.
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

            // Flushed so the related modelings are updated against the released state.
            getEntityManager().flush();
            modelingManager.updateConnectedModelings(
                    Sets.newHashSet(modelingManager.getRelatedModelings(collateralAsset)), executionContext);

            partnerRoleManager.terminatePartnerRoles(collateralAsset, executionContext);
            if (collateralAsset.getCollateralTypeSettings() != null) {
                // touches the collateral type settings so that they are loaded
                collateralAsset.getCollateralTypeSettings().getMaxHaircut();
            }

            // Notification 3050 is skipped if a CMT notification 3028 was already sent for the
            // asset, and 3051 is skipped if 3025 was.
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
        // Example: an asset with this collateral, one terminated collateral and one activated
        // collateral gives false. With only terminated others, or with no others, it gives true.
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
     * Loads the collateral with only its asset fetched. This lighter path is used in EOD mode.
     */
    private Collateral findCollateralWithAssetOnly(Collateral coll) {
        final String getCollateral =
                "select distinct c from Collateral c left join fetch c.collateralAsset asset " +
                        "where c = ?";
        return runJPQLQueryWithSingleResult(getCollateral, Collateral.class, new Object[] { coll });
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createAccountRestraintsFor(Iterable<Collateral> collaterals, boolean clearEndDates, MethodExecutionContext executionContext) {
		// Creates account reservations for the deposit and receivable assets of the collaterals.
		// Dates are compared with today at local midnight: missing or past start dates become
		// today, and past end dates become today. Only bank code "0800" goes to the reservation
		// service; a deposit with another bank code only has its blockages marked Active. A
		// service Fault aborts the whole loop with a RuntimeException.
		Calendar todayCal = Calendar.getInstance();
		todayCal.set(Calendar.HOUR_OF_DAY, 0);
		todayCal.set(Calendar.MINUTE, 0);
		todayCal.set(Calendar.SECOND, 0);
		todayCal.set(Calendar.MILLISECOND, 0);
		Date today = todayCal.getTime();

		for (Collateral collateral : collaterals) {
			CollateralAsset collateralAsset = CollateralAssetBatchHelper.getImplementation(this.find(Collateral.class, collateral.getId()).getCollateralAsset());
			if (collateralAsset instanceof DepositAsset) {
				DepositAsset depositAsset = (DepositAsset) collateralAsset;
				// A deposit without blockages and with a positive base value gets one blockage
				// that claims the whole base value. With a base value of 0 or null, no blockage is
				// created.
				if (depositAsset.getAccountBlockages().size() == 0 && depositAsset.getBaseValue() != null
						&& depositAsset.getBaseValue().compareTo(BigDecimal.ZERO) > 0) {
					AccountBlockage accountBlockage = new AccountBlockage();
					EntityUtil.setBaseFields(accountBlockage);
					depositAsset.getAccountBlockages().add(accountBlockage);
					accountBlockage.setDeposit(depositAsset);
					accountBlockage.setClaimValue(depositAsset.getBaseValue());				
				}
				// Example: a whole-account start three days ago and an end two days ago both
				// become today. A future end date is left unchanged.
				if (depositAsset.getWholeAccountBlockageStartDate() == null || depositAsset.getWholeAccountBlockageStartDate().before(today)) {
					depositAsset.setWholeAccountBlockageStartDate(today);
				}
				if (depositAsset.getWholeAccountBlockageEndDate() != null && depositAsset.getWholeAccountBlockageEndDate().before(today)) {
					depositAsset.setWholeAccountBlockageEndDate(today);
				}
				for (AccountBlockage accountBlockage: depositAsset.getAccountBlockages()) {
					if (accountBlockage.getBlockageStartDate() == null || accountBlockage.getBlockageStartDate().before(today)) {
						accountBlockage.setBlockageStartDate(today);;
					}
					if (accountBlockage.getBlockageEndDate() != null && accountBlockage.getBlockageEndDate().before(today)) {
						accountBlockage.setBlockageEndDate(today);
					}
				}
				if (collateralAsset.getBankCode() != null && collateralAsset.getBankCode().equals("0800")) {
					if (StringUtils.isEmpty(depositAsset.getBankAccount())) {
						logger.debug("Bank account is empty, data is not eligible for account reservation.");
						// continue skips to the next collateral, so this deposit gets no
						// reservation and nothing is saved for it.
						continue;
					}
					try {
						// With clearEndDates and whole-account blocking, the end date is removed
						// before the service call, which leaves the reservation open.
						if (clearEndDates && depositAsset.getBlockWholeAccount() != null && depositAsset.getBlockWholeAccount()) {
							depositAsset.setWholeAccountBlockageEndDate(null);
						}
						// The service call comes before the saves, so the asset and blockages are
						// stored with whatever the wrapper filled in. The deposit base value is
						// recalculated afterwards.
						accountRestraintServiceWrapper.convertCreateAccountReservation(depositAsset);
						this.save(collateralAsset, executionContext);
						for (AccountBlockage accountBlockage : depositAsset.getAccountBlockages()) {
							this.save(accountBlockage, executionContext);
						}
						AccountBlockageBusinessMethods.calculateDepositAssetBaseValue(depositAsset, null, true, false, true, executionContext);
					} catch (Fault e) {
						logger.error("Error creating account restraint", e);
						throw new RuntimeException("Cannot create account restraint.", e);
					}
				} else {
					logger.debug("Bank code is not eligible for account reservation.");
					// The blockages are only changed in memory here; nothing in this branch saves
					// them.
					for (AccountBlockage accountBlockage: ((DepositAsset) collateralAsset).getAccountBlockages()) {
						accountBlockage.setState("Active");
					}
				}
			} else if (collateralAsset instanceof ReceivableAsset) {
				// Receivable bank accounts are clamped to today like deposit dates. Accounts with
				// bank code "0800" and an account number are collected, their end dates are
				// cleared when clearEndDates is set, and they are sent to the service in one call.
				Set<ReceivableBankAccount> activateableBankAccounts = new HashSet<ReceivableBankAccount>();
				for (ReceivableBankAccount account : collateralAssetManager.findBankAccountsForReceivableAsset((ReceivableAsset)collateralAsset)) {
					if (account.getBlockageStartDate() == null || account.getBlockageStartDate().before(today)) {
						account.setBlockageStartDate(today);;
					}
					if (account.getBlockageEndDate() != null && account.getBlockageEndDate().before(today)) {
						account.setBlockageEndDate(today);
					}
					if (account.getBankCode() != null && account.getBankCode().equals("0800")) {
						if (StringUtils.isEmpty(account.getBankAccount())) {
							logger.debug("Bank account is empty, data is not eligible for account reservation.");
							continue;
						}
						if (account.getBlockageStartDate() != null && account.getBlockageStartDate().before(today)) {
							logger.info("Blockage start date is in the past, data is not eligible for account reservation.");
							continue;
						}
						if (clearEndDates) {
							account.setBlockageEndDate(null);
						}
						activateableBankAccounts.add(account);
					} else {
						logger.debug("Bank code is not eligible for account reservation.");
					}
				}
				try {
					// The service is called even when no account qualified. Only the qualifying
					// accounts are saved afterwards.
					accountRestraintServiceWrapper.convertCreateAccountReservation((ReceivableAsset)collateralAsset, activateableBankAccounts);
					for (ReceivableBankAccount account : activateableBankAccounts) {
						this.save(account, executionContext);
					}
				} catch (Fault e) {
					logger.error("Error creating account restraint", e);
					throw new RuntimeException("Cannot create account restraint.", e);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateAccountRestraintsFor(CollateralAsset collateralAsset, MethodExecutionContext executionContext) {
		// Keeps reservations in line after an asset was edited, but only while some collateral on
		// the asset is activated or preactivated. For a deposit with bank code "0800" and an
		// account number, a whole-account reservation is created when whole-account blocking is on
		// and no blockage ID exists yet. It is deleted when blocking is off and an ID exists. For
		// a receivable, the reservations of bank accounts removed from the edited collection are
		// deleted.
		Calendar todayCal = Calendar.getInstance();
		todayCal.set(Calendar.HOUR_OF_DAY, 0);
		todayCal.set(Calendar.MINUTE, 0);
		todayCal.set(Calendar.SECOND, 0);
		todayCal.set(Calendar.MILLISECOND, 0);
		Date today = todayCal.getTime();
		boolean hasActiveCollateral = false;
		for (Collateral collateral : collateralAssetManager.findCollateralsForAsset(collateralAsset)) {
			if ("activated".equals(collateral.getState()) || "preactivated".equals(collateral.getState())) {
				hasActiveCollateral = true;
				break;
			}
		}
		if (hasActiveCollateral) {
			if (collateralAsset instanceof DepositAsset) {
				// Whole-account dates are clamped to today as in createAccountRestraintsFor, even
				// when no service call follows.
				if (((DepositAsset)collateralAsset).getWholeAccountBlockageStartDate() == null || ((DepositAsset)collateralAsset).getWholeAccountBlockageStartDate().before(today)) {
					((DepositAsset)collateralAsset).setWholeAccountBlockageStartDate(today);
				}
				if (((DepositAsset)collateralAsset).getWholeAccountBlockageEndDate() != null && ((DepositAsset)collateralAsset).getWholeAccountBlockageEndDate().before(today)) {
					((DepositAsset)collateralAsset).setWholeAccountBlockageEndDate(today);
				}
				if (collateralAsset.getBankCode() != null && collateralAsset.getBankCode().equals("0800")) {
					if (StringUtils.isEmpty(((DepositAsset)collateralAsset).getBankAccount())) {
						logger.debug("Bank account is empty, data is not eligible for account reservation.");
					} else {
						try {
							if (((DepositAsset)collateralAsset).getBlockWholeAccount() != null && ((DepositAsset)collateralAsset).getBlockWholeAccount() == true 
									&& ((DepositAsset)collateralAsset).getWholeAccountBlockageID() == null) {

								accountRestraintServiceWrapper.convertCreateAccountReservationForWholeAccount((DepositAsset)collateralAsset);
								this.save(collateralAsset, executionContext);

							}  else if ((((DepositAsset)collateralAsset).getBlockWholeAccount() == null || ((DepositAsset)collateralAsset).getBlockWholeAccount() == false)
									&& ((DepositAsset)collateralAsset).getWholeAccountBlockageID() != null) {

								accountRestraintServiceWrapper.convertDeleteAccountReservationForWholeAccount((DepositAsset)collateralAsset);
								this.save(collateralAsset, executionContext);
							}					
						} catch (Fault e) {
							logger.error("Error creating account restraint", e);
							throw new RuntimeException("Cannot create account restraint.", e);
						}
					}
				} else {
					logger.debug("Bank code is not eligible for account reservation.");
				}
			} else if (collateralAsset instanceof ReceivableAsset) {
				if (collateralAsset.getBankCode() != null && collateralAsset.getBankCode().equals("0800")) {
					// Removed accounts are looked for only when the collection is initialised. The
					// stored accounts are read through a separate entity manager, so they reflect
					// the database rather than the pending changes of the edited asset.
					if (Hibernate.isInitialized(((ReceivableAsset)collateralAsset).getBankAccounts())) {
						//Find out if some receivable is removed from the collection 
						List<ReceivableBankAccount> oldBankAccounts = collateralAssetManager.findBankAccountsForReceivableAssetWithNewEntityManager(collateralAsset.getId());
						for (ReceivableBankAccount oldBankAccount : oldBankAccounts) {
							// Only accounts that are gone from the edited collection and still
							// carry a blockage ID are sent for deletion.
							if (!((ReceivableAsset)collateralAsset).getBankAccounts().contains(oldBankAccount) && oldBankAccount.getBlockageID() != null) {
								try {
									accountRestraintServiceWrapper.convertDeleteAccountReservationForReceivableBankAccount((ReceivableAsset)collateralAsset, oldBankAccount);
								} catch (ValidationException e) {
									// On a validation error the asset is detached from the crud
									// manager's persistence context before rethrowing, so its
									// pending changes are not flushed with that context.
									crudManager.getEntityManager().detach(collateralAsset); // remove it from the current entity manager
									throw e;
								} catch (Fault e) {
									logger.error("Error creating account restraint", e);
									throw new RuntimeException("Cannot create account restraint.", e);
								}
							} 
						}
					}
				}  else {
					logger.debug("Bank code is not eligible for account reservation.");
				}
			}
		}
	}

	/**
	 * Deletes the account reservations behind the collateral's asset. For a deposit, every open
	 * blockage and the whole-account reservation are deleted and saved, the asset is saved, and
	 * its base value is recalculated. For a receivable, each bank account is handled in
	 * bank-account order. Container-wrapped failures are unwrapped, so callers such as
	 * releaseCollateralAsset see the underlying runtime exception.
	 */
	public void deleteAccountRestraintsFor(Collateral collateral, MethodExecutionContext executionContext) throws Exception {
		try {
			collateral = this.find(Collateral.class, collateral.getId());
			CollateralAsset collateralAsset = CollateralAssetBatchHelper.getImplementation(collateral.getCollateralAsset());
			if (collateralAsset instanceof DepositAsset) {
				List<AccountBlockage> terminatedAccountBlockages = convertDeleteAccountReservation(((DepositAsset)collateralAsset), executionContext);		
				for (AccountBlockage terminatedAccountBlockage : terminatedAccountBlockages) {
					this.save(terminatedAccountBlockage, executionContext);
				}
				save(collateralAsset, executionContext);
				AccountBlockageBusinessMethods.calculateDepositAssetBaseValue((DepositAsset)collateralAsset, null, true, true, false, executionContext);
			} else if (collateralAsset instanceof ReceivableAsset) {
				List<ReceivableBankAccount> bankAccountList = collateralAssetManager.findBankAccountsForReceivableAsset((ReceivableAsset)collateralAsset);
				Collections.sort(bankAccountList, new ReceivableBankAccountComparatorByBankAccount());
				for (ReceivableBankAccount account : bankAccountList) {
					// Each account is deleted through the container reference, so it runs in its
					// own REQUIRES_NEW transaction.
					collateralManager.convertDeleteAccountReservationForReceivableBankAccount((ReceivableAsset)collateralAsset, account, executionContext);
				}
			}
		} catch (EJBException e) {
			// Unwrap the real cause of the EJBException.
			Throwable e2 = e.getCause();
			// A runtime cause is rethrown as it is, and a checked cause is wrapped in a new
			// RuntimeException.
			if (e2 instanceof RuntimeException) {
				throw (RuntimeException)e2;
			}
			throw new RuntimeException(e2);
		}
	}

	/**
	 * Blockages are processed in start-date order. Each one not yet Terminated is deleted in its
	 * own transaction, while blockages already terminated are returned without a call. The
	 * whole-account reservation is deleted last. Every blockage is in the returned list, so the
	 * caller saves them all.
	 */
	private List<AccountBlockage> convertDeleteAccountReservation(DepositAsset asset, MethodExecutionContext executionContext) {
		List<AccountBlockage> ret = new ArrayList<AccountBlockage>();
		List<AccountBlockage> accountBlockageList = new ArrayList<AccountBlockage>(asset.getAccountBlockages());
		Collections.sort(accountBlockageList, new DepositAccountBlockageComparatorByBlockageStartDate());
		for (AccountBlockage accountBlockage : accountBlockageList) {
			if (accountBlockage.getState() == null || !accountBlockage.getState().equals("Terminated")) {
				collateralManager.convertDeleteAccountReservationForAccountBlockage(asset, accountBlockage, executionContext);
			}
			ret.add(accountBlockage);
		}
		// Called after the account blockage reservations have been deleted.
		collateralManager.convertDeleteAccountReservationForWholeAccount(asset, executionContext);
		return ret;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void convertDeleteAccountReservationForAccountBlockage(DepositAsset asset, AccountBlockage accountBlockage, MethodExecutionContext executionContext) {
		// Runs in a new transaction, so a blockage deleted successfully stays Terminated even if
		// the caller later rolls back. A service Fault becomes a non-rollbacking validation
		// exception through processFault.
		try {
			accountRestraintServiceWrapper.convertDeleteAccountReservationForAccountBlockage(asset, accountBlockage);
			accountBlockage.setState("Terminated");
			save(accountBlockage, executionContext);
		} catch (Fault fault) {
			processFault(fault);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void convertDeleteAccountReservationForWholeAccount(DepositAsset asset, MethodExecutionContext executionContext) {
		// Clears the whole-account blockage ID on the asset only in memory; the caller saves the
		// asset afterwards. Like the other deletions, it runs in its own transaction.
		try {
			accountRestraintServiceWrapper.convertDeleteAccountReservationForWholeAccount(asset);
			asset.setWholeAccountBlockageID(null);
		} catch (Fault fault) {
			processFault(fault);
		} 
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void convertDeleteAccountReservationForReceivableBankAccount(ReceivableAsset asset, ReceivableBankAccount account, MethodExecutionContext executionContext) {
		// Deletes one bank account's reservation in a new transaction and saves the account the
		// wrapper changed.
		try {
			accountRestraintServiceWrapper.convertDeleteAccountReservationForReceivableBankAccount(asset, account);
			save(account, executionContext);
		} catch (Fault fault) {
			processFault(fault);
		}
	}

	/**
	 * Turns a service Fault into a ValidationExceptionNonRollbacking with key
	 * cscollateral/webserviceError. The fault details are cut to 500 characters plus "...", so a
	 * 620-character text becomes 503. The message UID and endpoint address come from the thread's
	 * method execution parameters, and both are empty strings when there is no context or no
	 * parameters.
	 */
	private void processFault(Fault fault) {
		String reason = fault.getFaultInfo().getDetails().toString();
		if (reason != null && reason.length() > 500) {
			reason = reason.substring(0, 500) + "...";
		}
		String message = "Service error: " + " errorCode: " + fault.getFaultInfo().getErrorCode() + " reason: " + reason;
		String msguid = "";
		if (MethodExecutionContextTreadLocal.get() != null && MethodExecutionContextTreadLocal.get().getMethodExecutionParameters() != null) {
			msguid = MethodExecutionContextTreadLocal.get().getMethodExecutionParameters().get("MSG_UID");
		}
		String endpointAddress = "";
		if (MethodExecutionContextTreadLocal.get() != null && MethodExecutionContextTreadLocal.get().getMethodExecutionParameters() != null) {
			endpointAddress = MethodExecutionContextTreadLocal.get().getMethodExecutionParameters().get("ENDPOINT_ADDRESS");
		}
		throw new ValidationExceptionNonRollbacking(new hu.appello.webdp.model.validation.ValidationResult("cscollateral/webserviceError", new Object[] {
				msguid + ", " + endpointAddress, message }));
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Long> getLegalCollateralIdsByPartner(ModelingEntity modelingEntity) {
		// Returns the ids of collaterals linked to loans whose main debtor role belongs to the
		// modeling's partner, or to any partner with the same essoGroupCluid. Ids are gathered
		// first through loan links, then through relation change items. The two lists are
		// concatenated, so an id can appear twice. A null essoGroupCluid matches nothing in SQL,
		// which leaves only the partner itself.
		Partner partner = this.modelingManager.findEagerlyModelingEntity(modelingEntity).getPartner();
		
		TypedQuery<Long>  query =  this.getCrudManager().getEntityManager().createQuery("select lcl.collateral.id from LoanCollateralLink lcl" +
				" where lcl.loan.mainDebtor.id in (" +
				"select r.id from PartnerLoanRole r" +
				" where r.partner = :partner or r.partner.essoGroupCluid = :essoGroupCluid)", Long.class);
		query.setParameter("partner", partner);
		query.setParameter("essoGroupCluid", partner.getEssoGroupCluid());
		List<Long> resultList = query.getResultList();
		
		
		query =  this.getCrudManager().getEntityManager().createQuery("select lcl.collateral.id from RelationChangeItem lcl" +
				" where lcl.basicLoan.mainDebtor.id in (" +
				"select r.id from PartnerLoanRole r" +
				" where r.partner = :partner or r.partner.essoGroupCluid = :essoGroupCluid)", Long.class);
		query.setParameter("partner", partner);
		query.setParameter("essoGroupCluid", partner.getEssoGroupCluid());
		resultList.addAll(query.getResultList());

		return resultList;
	}
	
	/**
	 * Counts provider ratings that match R% or are exactly L, and any count above zero gives true.
	 * Example: ratings "R2" and "B" give a count of 1 and therefore true. The count is read
	 * through toString and parsed into an Integer.
	 */
	public boolean hasRLRating(Long collateralId) {
		String jpql = "select count(rating) from Collateral collateral inner join collateral.collateralProviders collateralProvider inner join collateralProvider.partner partner inner join partner.fscsClientRating rating "
				+ " where collateral.id = ? and (rating.clientRating like ? or rating.clientRating = ?) ";
		Integer rlClientRatingCount = new Integer(runJPQLQuery(jpql ,new Object[] {collateralId, "R%", "L"}).get(0).toString());
		return (rlClientRatingCount != null && rlClientRatingCount.intValue() != 0);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<BasicLoan> findAllLoansForCollateral(Collateral c) {
		// Linked loans plus loans with any relation change item, deleted ones included, with main
		// debtors, borrowers, and their partners and sjm partners fetched.
		Set<BasicLoan> result = new HashSet<BasicLoan>();
		List<BasicLoan> linkResults = runJPQLQuery(
				"SELECT DISTINCT loan FROM BasicLoan loan LEFT JOIN FETCH loan.mainDebtor mainDebtor LEFT JOIN FETCH loan.borrowers borrower" +
				" LEFT JOIN FETCH mainDebtor.partner LEFT JOIN FETCH borrower.partner" +
				" LEFT JOIN FETCH mainDebtor.sjmPartner LEFT JOIN FETCH borrower.sjmPartner" +
				" LEFT JOIN loan.loanCollateralLinks link1 WHERE link1.collateral=?", BasicLoan.class, new Object[] {c}
		);  
		if (CollectionUtils.isNotEmpty(linkResults)) {
			result.addAll(linkResults);
		}
		List<BasicLoan> changeItemResults = runJPQLQuery(
				"SELECT DISTINCT loan FROM BasicLoan loan LEFT JOIN FETCH loan.mainDebtor mainDebtor LEFT JOIN FETCH loan.borrowers borrower" +
				" LEFT JOIN FETCH mainDebtor.partner LEFT JOIN FETCH borrower.partner" +
				" LEFT JOIN FETCH mainDebtor.sjmPartner LEFT JOIN FETCH borrower.sjmPartner" +
				" LEFT JOIN loan.relationChangeItems link2 WHERE link2.collateral=?", BasicLoan.class, new Object[] {c}
		);
		if (CollectionUtils.isNotEmpty(changeItemResults)) {
			result.addAll(changeItemResults);
		}
		return new ArrayList<BasicLoan>(result);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<String> findAllMaindebtorPartnerDescriptionForCollateral(Collateral c) {
		// Descriptions of the main debtor partners of loans whose status is not Terminated,
		// gathered first through links and then through relation change items, and merged into one
		// set.
		Set<String> result = new HashSet<String>();
		List<String> mainDebtorDescriptions = runJPQLQuery(
				"SELECT DISTINCT mainDebtor.partner.description FROM BasicLoan loan LEFT JOIN loan.mainDebtor mainDebtor" +
				" LEFT JOIN mainDebtor.partner mdPartner" +		
				" LEFT JOIN loan.loanCollateralLinks link1 WHERE link1.collateral=? and loan.status <> ? ",
				new Object[] {c,"Terminated"});
		if (CollectionUtils.isNotEmpty(mainDebtorDescriptions)) {
			result.addAll(mainDebtorDescriptions);
		}
		List<String> mainDebtorDescriptionsBychangeItems = runJPQLQuery(
				"SELECT DISTINCT mainDebtor.partner.description FROM BasicLoan loan LEFT JOIN loan.mainDebtor mainDebtor" +
				" LEFT JOIN mainDebtor.partner mdPartner" +		
				"LEFT JOIN loan.relationChangeItems link2 WHERE link2.collateral=? and loan.status <> ? ",
				new Object[] {c,"Terminated"});
		if (CollectionUtils.isNotEmpty(mainDebtorDescriptionsBychangeItems)) {
			result.addAll(mainDebtorDescriptionsBychangeItems);
		}
		return result;
	}

    /**
     * Same as the main debtor variant, applied to borrower partners.
     */
    @Override
    public Set<String> findAllBorrowerPartnerDescriptionForCollateral(Collateral c) {
        Set<String> result = new HashSet<>();
        List<String> borrowerDescriptions = this.runJPQLQuery("SELECT DISTINCT borrower.partner.description FROM BasicLoan loan LEFT JOIN loan.borrowers borrower " +
                "LEFT JOIN borrower.partner bPartner" +
                "LEFT JOIN loan.loanCollateralLinks link1 WHERE link1.collateral=? and loan.status <> ? ", new Object[]{c, "Terminated"});
        if (CollectionUtils.isNotEmpty(borrowerDescriptions)) {
            result.addAll(borrowerDescriptions);
        }

        List<String> borrowerDescriptionsBychangeItems =
                this.runJPQLQuery("SELECT DISTINCT borrower.partner.description FROM BasicLoan loan LEFT JOIN loan.borrowers borrower " +
                        "LEFT JOIN borrower.partner bPartner" +
                        "LEFT JOIN loan.relationChangeItems link2 WHERE link2.collateral=? and loan.status <> ? ", new Object[]{c, "Terminated"});
        if (CollectionUtils.isNotEmpty(borrowerDescriptionsBychangeItems)) {
            result.addAll(borrowerDescriptionsBychangeItems);
        }

        return result;
    }

    /**
     * get e-mail list of RSMs of main debtors' clients
     */
    @Override
    public List<String> getRsmEmailsForMainDebtors(Collateral collateral) {
        // Only the main debtors of persisted links count here; relation change items are ignored.
        List<Partner> mainDebtors = this.runJPQLQuery("SELECT DISTINCT partner FROM Collateral collateral " +
                "JOIN collateral.loanCollateralLinks link " +
                "JOIN link.loan loan " +
                "JOIN loan.mainDebtor mainDebtor " +
                "JOIN mainDebtor.partner partner " +
                "WHERE collateral=?", Partner.class, new Object[]{collateral});
        return getRsmEmailsFor(mainDebtors);
    }

    /**
     * get e-mail list of RSMs of providers' clients
     */
    @Override
    public List<String> getRsmEmailsForProviders(Collateral collateral) {
        // Provider partners of the collateral, passed on to getRsmEmailsFor.
        List<Partner> collateralProviders = this.runJPQLQuery("SELECT DISTINCT partner FROM Collateral collateral " +
                "JOIN collateral.collateralProviders provider " +
                "JOIN provider.partner partner " +
                "WHERE collateral=?", Partner.class, new Object[]{collateral});
        return getRsmEmailsFor(collateralProviders);
    }

    /**
     * get e-mail list of primary relationship manager employee of partners' clients
     *
     * @param partners is list of partners
     * @return e-mail list
     */
    @Override
    public List<String> getRsmEmailsFor(List<Partner> partners) {
        // Refreshes each partner's client data, then selects the primary employees on primary
        // positions of their client servicing. Each username is mapped to a user, and the distinct
        // non-empty e-mail addresses are collected in query order. A missing user or an empty
        // e-mail is skipped.
        if (partners == null || partners.isEmpty()) {
            return new ArrayList<>();
        }
        List<Partner> loadedPartners = Lists.newArrayList();

        for (Partner partner : partners) {
            MethodExecutionContext executionContext = MethodExecutionContextTreadLocal.get();
            // Without a thread context, a system-user context is created for the refresh.
            if (executionContext == null) {
                executionContext = new CSMethodExecutionContext(User.SYSTEM_USER, true);
            }

            loadedPartners.add(partnerManager.loadOutdatedClientData(partner, executionContext));
        }

        Map<String, Object> params = new HashMap<>();
        params.put("partners", loadedPartners);
        List<CSEmployee> employeeList = this.runJPQLQuery("SELECT DISTINCT employee FROM Partner partner " +
                "JOIN partner.clientServicing clientServicing " +
                "JOIN clientServicing.positions position " +
                "JOIN position.employees employee " +
                "WHERE partner in :partners " +
                "AND position.primary=true " +
                "AND employee.primary=true", CSEmployee.class, params);

        List<String> emailList = new ArrayList<String>(employeeList.size());
        for (CSEmployee employee : employeeList) {
            String employeeUsername = employee.getUsername();
            ColmanUser colmanUser = colmanUserManager.getColmanUser(employeeUsername);

            if (colmanUser != null && !StringUtils.isEmpty(colmanUser.getEmail())) {
                if (!emailList.contains(colmanUser.getEmail())) {
                    emailList.add(colmanUser.getEmail());
                }
            }
        }

        return emailList;
    }

    /**
     * Checks whether all partner loan roles that have a partner refer to partners with the same CLUID
     * (compared case-insensitively; roles without partner or CLUID are skipped).
     *
     * @param partnerLoanRoles roles to check
     * @return true if no two differing CLUIDs follow each other
     */
    public boolean allHaveTheSamePartner(Collection<PartnerLoanRole> partnerLoanRoles) {
        // Example: CLUIDs "A", "a", "A" give true, and "A", "B" give false. "A", null, "B" give
        // true, because the null CLUID becomes the previous value and the next comparison is
        // skipped.
        boolean result = true;
        String cluid = null;
        String previousCluid = null;
        for (PartnerLoanRole partnerLoanRole : partnerLoanRoles) {
            Partner partner = partnerLoanRole.getPartner();
            if (partner == null) {
                continue;
            }
            cluid = partner.getCluid();
            if (previousCluid != null && cluid != null) {
                if (!cluid.equalsIgnoreCase(previousCluid)) {
                    result = false;
                    break;
                }
            }
            previousCluid = cluid;
        }
        return result;
    }

    /**
     * Splits the clusters between the collateral and each linked loan. Pending changes are flushed
     * first and after every split, so each split works on the database state left by the previous
     * one.
     */
    @Override
    public void updateClustersOnTermination(Collateral input, MethodExecutionContext executionContext) {
        Collateral c = find(Collateral.class, input.getId());
        this.getEntityManager().flush();
        for (LoanCollateralLink loanCollateralLink : c.getLoanCollateralLinks()) {
            this.clusterManager.updateClusterOnSplit(c, loanCollateralLink.getLoan());
            this.getEntityManager().flush();
        }
    }

    /**
     * Ends every other agreement of the collateral at the batch system date with time. The
     * previous validTo is kept in validToBeforeTermination so reactivateOtherAgreements can
     * restore it. The collateral is reloaded only when its agreements are not initialised.
     */
    @Override
    public void terminateOtherAgreements(Collateral collateral, MethodExecutionContext executionContext) {
        Collateral localCollateral = collateral;
        if (!Hibernate.isInitialized(collateral.getOtherAgreements())) {
            localCollateral = this.find(Collateral.class, collateral.getId());
        }

        if (CollectionUtils.isNotEmpty(localCollateral.getOtherAgreements())) {
            for (OtherAgreement otherAgreement : localCollateral.getOtherAgreements()) {
                otherAgreement.setValidToBeforeTermination(otherAgreement.getValidTo());
                otherAgreement.setValidTo(this.batchManager.getSysdateWithTime());

                this.save(otherAgreement, executionContext);
            }
        }
    }

    /**
     * Reverse of terminateOtherAgreements: validTo gets the stored value back and the stored value
     * is cleared. An agreement that was never terminated ends up with a null validTo.
     */
    @Override
    public void reactivateOtherAgreements(Collateral collateral, MethodExecutionContext executionContext) {
        Collateral localCollateral = collateral;
        if (!Hibernate.isInitialized(collateral.getOtherAgreements())) {
            localCollateral = this.find(Collateral.class, collateral.getId());
        }

        if (CollectionUtils.isNotEmpty(localCollateral.getOtherAgreements())) {
            for (OtherAgreement otherAgreement : localCollateral.getOtherAgreements()) {
                otherAgreement.setValidTo(otherAgreement.getValidToBeforeTermination());
                otherAgreement.setValidToBeforeTermination(null);
                this.save(otherAgreement, executionContext);
            }
        }
    }

    /**
     * Swaps the agreement data between the collateral and one of its other agreements. A copy of
     * the agreement is made first, because the agreement's fields are overwritten with the
     * collateral's before the collateral takes the old agreement values from the copy. Obligatory
     * collateral fields are validated before either entity is saved.
     */
    public void switchOtherAgreement(OtherAgreement otherAgreement, MethodExecutionContext executionContext) {
        Collateral collateral = this.find(Collateral.class, otherAgreement.getCollateral().getId());
        OtherAgreement copyOfOtherAgreement = businessEntityManager.copyEntity(otherAgreement);

        // set object fields
        otherAgreement.setAgreementNumber(collateral.getAgreementNumber());
        otherAgreement.setValidFrom(collateral.getEffectivenessDate());
        otherAgreement.setValidTo(collateral.getValidTo());
        otherAgreement.setValidToFutureReceivables(collateral.getValidToForFutureReceivables());
        otherAgreement.setSignedDate(collateral.getSignedDate());
        otherAgreement.setSealDate(collateral.getSealDate());
        otherAgreement.setExtRegistrationFrom(collateral.getExtRegistrationFrom());
        otherAgreement.setPledgeRegistrarEntryNo(collateral.getPledgeRegistrarEntryNo());
        otherAgreement.setSourceSystemID(collateral.getSourceSystemID());
        otherAgreement.setSourceID(collateral.getSourceID());
        otherAgreement.setLienCreatedInfoDate(collateral.getLienCreatedInfoDate());

        collateral.setAgreementNumber(copyOfOtherAgreement.getAgreementNumber());
        collateral.setEffectivenessDate(copyOfOtherAgreement.getValidFrom());
        collateral.setValidTo(copyOfOtherAgreement.getValidTo());
        collateral.setValidToForFutureReceivables(copyOfOtherAgreement.getValidToFutureReceivables());
        collateral.setSignedDate(copyOfOtherAgreement.getSignedDate());
        collateral.setSealDate(copyOfOtherAgreement.getSealDate());
        collateral.setExtRegistrationFrom(copyOfOtherAgreement.getExtRegistrationFrom());
        collateral.setPledgeRegistrarEntryNo(copyOfOtherAgreement.getPledgeRegistrarEntryNo());
        collateral.setSourceSystemID(copyOfOtherAgreement.getSourceSystemID());
        collateral.setSourceID(copyOfOtherAgreement.getSourceID());
        collateral.setLienCreatedInfoDate(copyOfOtherAgreement.getLienCreatedInfoDate());

        this.validateAfterSwitch(collateral);

        this.save(otherAgreement, executionContext);
        this.save(collateral, executionContext);
    }

    private void validateAfterSwitch(Collateral collateral) {
        CSCollateralRuleContainer collateralRuleContainer = new CSCollateralRuleContainer();
        collateralRuleContainer.validateObligatoryFields(collateral);
    }

    /**
     * With fetchTerminated false, only agreements that have no validTo, or a validTo on or after
     * the system property date, are returned.
     */
    @Override
    public List<OtherAgreement> getOtherAgreementsForCollateral(Long collateralId, boolean fetchTerminated) {
        String jpql = "SELECT agreement FROM OtherAgreement agreement LEFT JOIN FETCH agreement.collateral WHERE agreement.collateral.id = ?";
        if (!fetchTerminated) {
            jpql += " AND (agreement.validTo IS NULL OR agreement.validTo >= ?)";
            Date sysdate = this.systemPropertyManager.getPropertyValueAsDate("wdp", "sysdate", "sysdate");
            return this.runJPQLQuery(jpql, new Object[]{collateralId, sysdate});
        } else {
            return this.runJPQLQuery(jpql, new Object[]{collateralId});
        }
    }

    /**
     * Returns the agreement unchanged when its collateral is already loaded. Otherwise the
     * collateral of a freshly found copy is unwrapped and set on the given agreement.
     */
    public OtherAgreement fetchOtherAgreement(OtherAgreement otherAgreement) {
        if (Hibernate.isInitialized(otherAgreement.getCollateral())) {
            return otherAgreement;
        } else {
            OtherAgreement localOtherAgreement = find(OtherAgreement.class, otherAgreement.getId());
            otherAgreement.setCollateral(CollateralAssetBatchHelper.getImplementation(localOtherAgreement.getCollateral()));
            return otherAgreement;
        }
    }

    /**
     * With a modeling, the collateral's current modeling is set before validating against that
     * modeling. Without one, the plain activation signal list is built.
     */
    private ValidationResult getValidationResult(Collateral collateral, ModelingEntity modelingEntity) {
        ValidationResult validationResult = null;
        if (modelingEntity == null) {
            validationResult = this.modelValidationManager.createActivationSignalList(Lists.newArrayList(collateral), true);
        } else {
            collateral.setCurrentModeling(modelingEntity);
            validationResult = this.modelValidationManager.createActivationSignalList(Lists.newArrayList(collateral), modelingEntity, true);
        }
        return validationResult;
    }

    /**
     * Without a modeling, each collateral is validated on its own.
     */
    public ValidationResult preactivateCollaterals(Set<Collateral> collaterals, MethodExecutionContext executionContext, boolean faultTolerantMode) {
        return preactivateCollaterals(collaterals, null, executionContext, faultTolerantMode);
    }

    /**
     * Batch preactivation.
     *
     * @param collaterals       set of collaterals to activate
     * @param modelingEntity    modeling to be used for this all collaterals
     * @param executionContext  context with user info
     * @param faultTolerantMode whether to continue with next collateral is case of exception
     * @return collected validation results of collaterals that were not valid or failed, or null if there were none
     */
    @Override
    public ValidationResult preactivateCollaterals(Set<Collateral> collaterals, ModelingEntity modelingEntity, MethodExecutionContext executionContext, boolean faultTolerantMode) {
        // Each iteration reloads the modeling and the collateral, because the persistence context
        // is cleared at its end. A valid collateral gets account restraints and then the
        // preactivate state machine transition. A failing restraint always aborts, while a failing
        // transition aborts only outside fault tolerant mode. Activation document settings are
        // saved only after the loop, and only for collaterals that are in state activated by then.
        ValidationResult allValidationResult = null;
        Map<Long, Map<Document, CollateralActivationDocumentSettings>> activationSettingsByCollateralId = new HashMap<>();
        for (Collateral collateral : collaterals) {
            if (modelingEntity != null) {
                modelingEntity = find(ModelingEntity.class, modelingEntity.getId());
            }
            collateral = find(Collateral.class, collateral.getId());
            ValidationResult validationResult = getValidationResult(collateral, modelingEntity);

            logger.info(collateral + " Preactivation enabled: " + validationResult.isValid(true));
            if (validationResult.isValid(true)) {
                try {
                    // Failures of createAccountRestraintsFor are wrapped with the collateral ID
                    // and thrown, even in fault tolerant mode.
                    this.createAccountRestraintsFor(Lists.newArrayList(collateral), true, executionContext);
                } catch (Exception e) {
                    logger.error("", e);
                    throw new BaseException("createAccountRestraintsFor:" + collateral.getCollateralID(), e);
                }

                // save temp documents
                if (!CollectionUtils.isEmpty(collateral.getTempPrimaryDocuments())) {
                    // Temporary primary documents are remembered by collateral id, because the
                    // collateral instance is cleared from the context at the end of the iteration.
                    activationSettingsByCollateralId.put(collateral.getId(), new HashMap<>());
                    for (Document document : collateral.getTempPrimaryDocuments()) {
                        activationSettingsByCollateralId.get(collateral.getId()).put(document, document.getTempCollateralActivationDocumentSetting());
                    }
                }
                try {
                    collateral.setEnableTransition(true);
                    BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntity(Collateral.class);
                    StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptor, null);

                    StateMachineTransition preactivateTransition = stateMachine.getTransition("preactivate");

                    CSTransitionExecutionContextImpl ctx = new CSTransitionExecutionContextImpl(executionContext.getUserId());
                    ctx.setEntityId(collateral.getId().toString());
                    ctx.setBusinessEntityDescriptorId(collateral.getBusinessEntityDescriptorId());
                    ctx.setTransitionId(preactivateTransition.getId());
                    StateMachineTransitionInstance stateMachineTransitionInstance = stateMachineManager.startTransition(collateral, preactivateTransition.getStateMachineEntityId(), preactivateTransition.getId(), ctx, false);

                    stateMachineTransitionInstance.setEntityInfo(new EntityInfo());
                    // The transition runs with the collateral's enableTransition flag set and with
                    // SKIP_MERGE_HELPER_MANY_COMPOSITE_ASSOCIATIONS in the entity info's custom
                    // parameters.
                    stateMachineTransitionInstance.getEntityInfo().getCustomParameters().put("SKIP_MERGE_HELPER_MANY_COMPOSITE_ASSOCIATIONS", Boolean.TRUE);
                    stateMachineManager.finishTransition(stateMachineTransitionInstance, ctx);
                } catch (Exception e) {
                    logger.error("Failed activation of " + collateral + " faultTolerantMode: " + faultTolerantMode, e);
                    if (!faultTolerantMode) {
                        throw e;
                    } else {
                        // In fault tolerant mode the collateral is added as failed to its own
                        // result, that result is merged into the overall result, and the loop
                        // continues.
                        validationResult.addFailedCollateral(collateral);
                        if (allValidationResult == null) {
                            allValidationResult = new ValidationResult();
                        }
                        allValidationResult.concat(validationResult);
                    }
                }
            } else {
                if (allValidationResult == null) {
                    allValidationResult = new ValidationResult();
                }
                allValidationResult.concat(validationResult);
            }
            // Flushing and clearing after every collateral keeps the persistence context small.
            // Instances from earlier iterations are detached afterwards.
            this.getEntityManager().flush();
            this.getEntityManager().clear();
            logger.info(collateral + " processing done.");
        }

        // save the temp documents of collaterals that got activated
        for (Long id : activationSettingsByCollateralId.keySet()) {
            Collateral collateral = find(Collateral.class, id);
            if (Collateral.States.ACTIVATED.getText().equals(collateral.getState()) && !activationSettingsByCollateralId.isEmpty()) {
                this.collateralManager.saveCollateral(collateral, activationSettingsByCollateralId.get(id), executionContext);
            }
        }

        this.getEntityManager().flush();
        this.getEntityManager().clear();
        return allValidationResult;
    }

    /**
     * Returns the share of the realizable value that differs from the allocated value, both in
     * base currency, rounded to six digits. Example: realizable 200 and allocated 150 give |200 −
     * 150| / 200 = 0.25. Zero is returned for a null id, a floating asset or a missing allocation
     * result, and divideWithNullHandling supplies zero as its fallback.
     */
    @Override
    public BigDecimal calculateFreeCollateralValuePercentage(Long collateralId) {
        if (collateralId == null) {
            return BigDecimal.ZERO;
        }

        CollateralAsset collateralAsset = this.find(Collateral.class, collateralId).getCollateralAsset();
        collateralAsset = this.find(CollateralAsset.class, collateralAsset.getId());
        if (collateralAsset.isFloatingAsset()) {
            return BigDecimal.ZERO;
        }

        AssetAllocationResult assetAllocationResult = modelingManager.getLatestAllocationResult(collateralAsset, null, AssetAllocationResult.class);

        if (assetAllocationResult == null) {
            return BigDecimal.ZERO;
        }


        return NullSafeBigDecimalMethod.roundTo6Digits(
                NullSafeBigDecimalMethod.divideWithNullHandling(
                        assetAllocationResult.getRealizableValueBCCY().subtract(assetAllocationResult.getAllocatedValueBCCY()).abs(),
                        assetAllocationResult.getRealizableValueBCCY(), BigDecimal.ZERO));
    }

    /**
     * Uses no modeling and the allocation result that does not come from Cos.
     */
    public BigDecimal calculateFreeCollateralBaseValue(Long collateralId) {
        return this.calculateFreeCollateralBaseValue(null, this.find(Collateral.class, collateralId).getCollateralAsset(), false);
    }

    /**
     * Residual value divided by realizable value, both in base currency and rounded to six digits,
     * so residual 30 and realizable 120 give 0.25. The allocation result comes from the FromCos
     * variant when fromCos is set. A missing result gives one, and this is checked before the
     * floating test. A floating asset gives zero.
     */
    @Override
    public BigDecimal calculateFreeCollateralBaseValue(Collection<ModelingEntity> modelingEntities, CollateralAsset collateralAsset, boolean fromCos) {
        collateralAsset = this.find(CollateralAsset.class, collateralAsset.getId());

        AssetAllocationResult assetAllocationResult = (fromCos) ? modelingManager.getLatestAllocationResultFromCos(collateralAsset, modelingEntities, AssetAllocationResult.class)
                : modelingManager.getLatestAllocationResult(collateralAsset, modelingEntities, AssetAllocationResult.class);

        if (assetAllocationResult == null) {
            return BigDecimal.ONE;
        }

        if (!collateralAsset.isFloatingAsset()) {
            return NullSafeBigDecimalMethod.roundTo6Digits(NullSafeBigDecimalMethod.divideWithNullHandling(assetAllocationResult.getResidualValueBCCY(), assetAllocationResult.getRealizableValueBCCY(), BigDecimal.ZERO));
        }
        return BigDecimal.ZERO;
    }

    /**
     * Live collaterals are legal and terminated ones are legalTerminated. For all others, a native
     * SQL query counts the related modelings per state. Any approved modeling gives approved;
     * otherwise any proposed modeling gives proposed; otherwise the state is new.
     * ApprovalStateUtil.transformResult must provide counts for approved and proposed, since both
     * are unboxed.
     */
    @Override
    public String calculateApprovalState(Collateral collateral) {
        String approvalState;
        if (Lists.newArrayList("preactivated", "activated").contains(collateral.getState())) {
            approvalState = "legal";
        } else if ("terminated".equals(collateral.getState())) {
            approvalState = "legalTerminated";
        } else {
            List<Object[]> result = runSQLQuery("select m.state, count(m.id) from CMS_MODELING_ENTITY m " +
                    "join CMS_MODELING_ELEMENT_RELATION rel on rel.model_id = m.id where rel.COLLATERAL_ID = ? " +
                    "GROUP BY m.state", new Object[]{collateral.getId()});
            Map<ModelingEntity.State, Long> stateCountMap = ApprovalStateUtil.transformResult(result);
            if (stateCountMap.get(ModelingEntity.State.approved) > 0) {
                approvalState = "approved";
            } else if (stateCountMap.get(ModelingEntity.State.proposed) > 0) {
                approvalState = "proposed";
            } else {
                approvalState = "new";
            }
        }
        return approvalState;
    }

    /**
     * Returns the asset of the collateral in one query.
     */
    public CollateralAsset getAsset(Long collateralId) {
        String jpql = "select asset from Collateral collateral inner join collateral.collateralAsset asset where collateral.id = ?";
        return this.runJPQLQueryWithSingleResult(jpql, CollateralAsset.class, new Object[]{collateralId});

    }

    /**
     * Non-terminated collaterals with the given agreement number and synchronisation switched on,
     * of any collateral type.
     */
    public List<Collateral> getAllSynchronizedCollateralsByAgreementNumber(String agreementNumber) {
        String jpql = "SELECT collateral FROM Collateral collateral WHERE collateral.agreementNumber = :agreementNumber AND collateral.synchronizationCollateral=true AND collateral.state <> 'terminated' ";
        Map<String, Object> params = Maps.newHashMap();
        params.put("agreementNumber", agreementNumber);
        return runJPQLQuery(jpql, Collateral.class, params);
    }


    /**
     * Non-terminated collaterals of the same business entity type with the same agreement number,
     * with cluster, actual result, asset and type settings fetched. The limit comes from a system
     * property and stays 100 when the property is missing. One row more than the limit is fetched
     * to detect overflow, so with a limit of 100 and 101 rows, null is returned.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public List<Collateral> getCollateralsByAgreementNumber(Collateral collateral) {
        int max = 100;
        try {
            max = systemPropertyManager.getPropertyValueAsInteger("cscollateral", "synchronizeCollaterals", "maxAgreementNumber");
        } catch (SystemPropertyNotFoundException e) {
        }

        String jpql = "SELECT collateral FROM Collateral collateral " +
                "LEFT JOIN FETCH collateral.allocationCluster allocationCluster " +
                "LEFT JOIN FETCH collateral.actualResult actualResult " +
                "LEFT JOIN FETCH collateral.collateralAsset collateralAsset " +
                "LEFT JOIN FETCH collateralAsset.collateralTypeSettings collateralTypeSettings " +
                "WHERE collateral.businessEntityDescriptorId = :businessEntityDescriptorId " +
                "AND collateral.state <> 'terminated' AND collateral.agreementNumber = :agreementNumber";
        Map<String, Object> params = Maps.newHashMap();
        params.put("agreementNumber", collateral.getAgreementNumber());
        params.put("businessEntityDescriptorId", collateral.getBusinessEntityDescriptorId());

        long start = System.currentTimeMillis();
        List<Collateral> collaterals = runJPQLQuery(jpql, Collateral.class, params, 0, max + 1);
        long stop = System.currentTimeMillis();

        if (logger.isDebugEnabled()) {
            logger.debug("Search " + collateral.getBusinessEntityDescriptorId() + " by AgreementNumber " + collateral.getAgreementNumber() + " takes: " + (stop - start) + " ms.");
        }

        if (collaterals.size() > max) {
            logger.info("More than " + max + "collateral has AgreementNumber: " + collateral.getAgreementNumber() + "! Return empty list.");
            return null;
        } else {
            return collaterals;
        }
    }

    /**
     * Prepare list of collateral for synchronization based by mutual sharing model.
     *
     */
    public List<Collateral> getCollateralsBySharedModels(Collateral collateral) {
        // Non-terminated collaterals of the same type that share any modeling with this one and
        // have either no agreement number or the same one. The collateral itself is not excluded.
        // Returns an empty list when there are no models, and null above the limit, which is read
        // as in getCollateralsByAgreementNumber.
        int max = 100;
        try {
            max = systemPropertyManager.getPropertyValueAsInteger("cscollateral", "synchronizeCollaterals", "maxAgreementNumber");
        } catch (SystemPropertyNotFoundException e) {
        }

        List<ModelingEntity> modelingEntityList = getAllModels(collateral);

        if (CollectionUtils.isEmpty(modelingEntityList)) {
            return new ArrayList<Collateral>();
        }

        String jpql = "SELECT DISTINCT collateral FROM Collateral collateral "
                + "LEFT JOIN FETCH collateral.allocationCluster allocationCluster "
                + "LEFT JOIN FETCH collateral.actualResult actualResult "
                + "LEFT JOIN FETCH collateral.collateralAsset collateralAsset "
                + "LEFT JOIN FETCH collateralAsset.collateralTypeSettings collateralTypeSettings "
                + "JOIN collateral.modelingCollateralRelations modelingCollateralRelations "
                + "WHERE collateral.businessEntityDescriptorId = :businessEntityDescriptorId "
                + "AND collateral.state <> 'terminated' "
                + "AND modelingCollateralRelations.modelingEntity IN :modelingEntityList "
                + "AND (collateral.agreementNumber IS NULL OR collateral.agreementNumber = :agreementNumber) ";

        Map<String, Object> params = Maps.newHashMap();
        params.put("businessEntityDescriptorId", collateral.getBusinessEntityDescriptorId());
        params.put("modelingEntityList", modelingEntityList);
        params.put("agreementNumber", collateral.getAgreementNumber());

        long start = System.currentTimeMillis();
        List<Collateral> collaterals = runJPQLQuery(jpql, Collateral.class, params, 0, max + 1);
        long stop = System.currentTimeMillis();

        if (logger.isDebugEnabled()) {
            logger.debug("Search " + collateral.getBusinessEntityDescriptorId() + " by AgreementNumber " + collateral.getAgreementNumber() + " takes: " + (stop - start) + " ms.");
        }

        if (collaterals.size() > max) {
            logger.info("More than " + max + "collateral has AgreementNumber: " + collateral.getAgreementNumber() + "! Return empty list.");
            return null;
        } else {
            return collaterals;
        }
    }

    /**
     * Switches synchronization off for the collateral; if exactly one other synchronized collateral
     * remains, switches it off as well.
     */
    @Override
    public void setSynchronizationCollateralToFalse(Collateral collateral, MethodExecutionContext executionContext) {

        // Example: A, B and C are synchronized, and switching A off leaves B and C on. With only A
        // and B, B is switched off and saved too. The list query may still return A, so A is
        // removed from the list before counting.
        if (Boolean.TRUE.equals(collateral.getSynchronizationCollateral())) {

            collateral.setSynchronizationCollateral(false);
            List<Collateral> synchronizedCollaterals = getSynchronizedCollaterals(collateral);
            synchronizedCollaterals.remove(collateral);
            if(synchronizedCollaterals.size() == 1){
                Collateral synchronizedCollateral = synchronizedCollaterals.get(0);
                synchronizedCollateral.setSynchronizationCollateral(false);
                save(synchronizedCollateral, executionContext);
            }
            save(collateral, executionContext);
        }
    }

    /**
     * Non-terminated collaterals of the same type with the same agreement number and
     * synchronisation switched on, with cluster, result, asset and type settings fetched.
     */
    public List<Collateral> getSynchronizedCollaterals(Collateral collateral) {

        String jpql = "SELECT collateral FROM Collateral collateral " +
                "LEFT JOIN FETCH collateral.allocationCluster allocationCluster " +
                "LEFT JOIN FETCH collateral.actualResult actualResult " +
                "LEFT JOIN FETCH collateral.collateralAsset collateralAsset " +
                "LEFT JOIN FETCH collateralAsset.collateralTypeSettings collateralTypeSettings " +
                "WHERE collateral.businessEntityDescriptorId = :businessEntityDescriptorId " +
                "AND collateral.agreementNumber = :agreementNumber " +
                "AND collateral.synchronizationCollateral=true AND collateral.state <> 'terminated' ";


        Map<String, Object> params = Maps.newHashMap();
        params.put("agreementNumber", collateral.getAgreementNumber());
        params.put("businessEntityDescriptorId", collateral.getBusinessEntityDescriptorId());

        return runJPQLQuery(jpql, Collateral.class, params);
    }

    /**
     * Applies the caller's synchronisation choices. Every non-terminated synchronisation
     * collateral receives the shared data and runs a self transition named after its state, for
     * example activated-to-activated. Every unsynchronised collateral is switched off and runs the
     * same kind of transition. Syndicate entries marked TRUE get the syndication data copied and
     * are saved.
     */
    @Override
    public void synchronizeCollaterals(Collateral collateral, MethodExecutionContext executionContext) {

        /**
         * Apply synchronization for all synch collaterals.
         */
        if (Boolean.TRUE.equals(collateral.getSynchronizationCollateral()) && CollectionUtils.isNotEmpty(collateral.getSynchronizationCollaterals())) {

            for (Collateral collateralForSycnh : collateral.getSynchronizationCollaterals()) {
                if (!"terminated".equals(collateralForSycnh.getState())) {
                    synchronizeDataCopy(collateral, collateralForSycnh);
                    String transitionName = collateralForSycnh.getState() + "-to-" + collateralForSycnh.getState();
                    doTransition(collateralForSycnh, transitionName, true, executionContext);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(collateral.getUnsynchronizationCollaterals())) {

            for (Collateral collateralForSycnh : collateral.getUnsynchronizationCollaterals()) {

                collateralForSycnh.setSynchronizationCollateral(Boolean.FALSE);

                String transitionName = collateralForSycnh.getState() + "-to-" + collateralForSycnh.getState();
                doTransition(collateralForSycnh, transitionName, true, executionContext);
            }
        }

        if (CollectionUtils.isNotEmpty(collateral.getSynchronizeSyndicates())) {

            for (Collateral collateralForSynch : collateral.getSynchronizeSyndicates().keySet()) {
                if (!Boolean.TRUE.equals(collateral.getSynchronizeSyndicates().get(collateralForSynch))) {
                    continue;
                }
                synchronizeSyndicationCopy(collateral, collateralForSynch, executionContext);
                save(collateralForSynch, executionContext);
            }
        }
    }

    /**
     * Returns the id of the transition's post function with the given reference id, or 0 when
     * there is none.
     */
    private Long getFunctionId(String referenceId, StateMachineTransitionInstance transitionInstance){
        TransitionConfiguration transitionConfiguration = stateMachineManager.getTransitionDefinition(transitionInstance).getConfiguration();
        List<Function> postFunctions = new ArrayList<>(transitionConfiguration.getPostFunctions());
        Function function = postFunctions.stream().filter(f -> referenceId.equals(f.getReferenceId())).findAny().orElse(null);
        return function == null?0L:function.getId().longValue();

    }

    /**
     * Runs the named transition on the collateral through the state machine. For synchronisation,
     * the EMSG449 warning of the showSynchronizeSyndications post function is accepted in advance.
     * Validation errors get a leading cscollateral/errorOnCollateral entry carrying the collateral
     * ID, so the combined error names the collateral that failed. An error without results is
     * rethrown as it is.
     */
    private void doTransition(Collateral collateral, String transitionName, boolean isCollateralSynchronization, MethodExecutionContext executionContext) {
        StateMachineTransition stateMachineTransition = stateMachineManager.getStateMachine((BusinessEntityHolder) collateral, null).getTransition(transitionName);
        StateMachineTransitionInstance stateMachineTransIns = stateMachineManager.startTransition((BusinessEntityHolder) collateral, stateMachineTransition.getStateMachineEntityId(), stateMachineTransition.getId(), executionContext.getTransitionExecutionContext(), false);
        stateMachineTransIns.setEntityInfo(new EntityInfo());

        if (isCollateralSynchronization) {

            executionContext.getTransitionExecutionContext().addAcceptedWarning(
                    stateMachineTransIns.getTransitionId(),
                    getFunctionId("showSynchronizeSyndications", stateMachineTransIns),
                    "cscollateral/EMSG449"
            );
        }
        try {
            stateMachineTransIns = stateMachineManager.finishTransition(stateMachineTransIns, executionContext.getTransitionExecutionContext());
        } catch (ValidationException ve){
            if(CollectionUtils.isNotEmpty(ve.getValidationResults())){
                List<hu.appello.webdp.model.validation.ValidationResult> validationResults = Lists.newArrayList(new hu.appello.webdp.model.validation.ValidationResult("cscollateral/errorOnCollateral", collateral.getCollateralID()));
                validationResults.addAll(ve.getValidationResults());
                throw new ValidationException(validationResults);
            }
            throw ve;
        }
    }

    /**
     * Copies the agreement number and dates, eligibility documentation, pledge registry data,
     * future receivable and other future debt settings, limit, currency and collection bank
     * account from the source to the target. Syndication data is left to
     * synchronizeSyndicationCopy, and nothing is saved here.
     */
    private void synchronizeDataCopy(Collateral collateral, Collateral collateralForSycnh) {

        // Copy data

        collateralForSycnh.setAgreementNumber(collateral.getAgreementNumber());
        collateralForSycnh.setValidTo(collateral.getValidTo());
        collateralForSycnh.setEffectivenessDate(collateral.getEffectivenessDate());
        collateralForSycnh.setForcedEffectivenessDate(collateral.getForcedEffectivenessDate());

        collateralForSycnh.setElgbDocType(collateral.getElgbDocType());
        collateralForSycnh.setElgbExtLegOpinion(collateral.getElgbExtLegOpinion());
        collateralForSycnh.setElgbDateLegOpinion(collateral.getElgbDateLegOpinion());
        collateralForSycnh.setElgbEnfDocumentation(collateral.getElgbEnfDocumentation());
        collateralForSycnh.setExtRegistrationFrom(collateral.getExtRegistrationFrom());
        collateralForSycnh.setPledgeRegistrarEntryNo(collateral.getPledgeRegistrarEntryNo());
        collateralForSycnh.setPledgeRegistrarName(collateral.getPledgeRegistrarName());

        collateralForSycnh.setValidToForFutureReceivables(collateral.getValidToForFutureReceivables());
        collateralForSycnh.setSealDate(collateral.getSealDate());
        collateralForSycnh.setSignedDate(collateral.getSignedDate());
        collateralForSycnh.setLienCreatedInfoDate(collateral.getLienCreatedInfoDate());
        collateralForSycnh.setValidToForFutureReceivables(collateral.getValidToForFutureReceivables());
        collateralForSycnh.setSecuringOtherFutureLoans(collateral.getSecuringOtherFutureLoans());
        collateralForSycnh.setValidToForOtherFutureRec(collateral.getValidToForOtherFutureRec());
        collateralForSycnh.setAmountOfOtherFutureDebts(collateral.getAmountOfOtherFutureDebts());
        collateralForSycnh.setCurrencyOfAmountOfOtherFutureDebts(collateral.getCurrencyOfAmountOfOtherFutureDebts());
        collateralForSycnh.setContractualLimitation(collateral.getContractualLimitation());
        collateralForSycnh.setLimitFixedAmount(collateral.getLimitFixedAmount());


        collateralForSycnh.setCurrency(collateral.getCurrency());

        collateralForSycnh.setCollectionBankAccount(collateral.getCollectionBankAccount());
    }

    /**
     * Copies the syndication flags and percentage, then replaces the target's agent and partners
     * with copies of the source's. Lazy collections and the agent are loaded first so the old rows
     * can be deleted, and the old ones are unlinked from collateral and partner before deletion.
     * When the source has no agent, the target keeps its own. The caller saves the target.
     */
    private void synchronizeSyndicationCopy(Collateral collateral, Collateral collateralForSynch, MethodExecutionContext executionContext) {
        // Copy all data regarding to syndications

        collateralForSynch.setSyndicatedLoan(collateral.getSyndicatedLoan());
        collateralForSynch.setSyndicatedCSIsAgent(collateral.getSyndicatedCSIsAgent());
        collateralForSynch.setSyndicateCSPercentage(collateral.getSyndicateCSPercentage());

        /**
         * Remove and copy old syndication agent and copy from collateral
         */
        if (collateral.getSyndicationAgent() != null) {

            if (!Hibernate.isInitialized(collateralForSynch.getSyndicationAgent())) {
                collateralForSynch.setSyndicationAgent(fetchSyndicationAgent(collateralForSynch));
            }

            if (collateralForSynch.getSyndicationAgent() != null) {
                collateralForSynch.getSyndicationAgent().setAgentCollateral(null);
                collateralForSynch.getSyndicationAgent().setPartner(null);
                delete(collateralForSynch.getSyndicationAgent(), executionContext);
                collateralForSynch.setSyndicationAgent(null);
            }
            SyndicationPartner agentCopy = CSCollateralUtils.copySyndicationPartner(collateral.getSyndicationAgent());
            agentCopy.setAgentCollateral(collateralForSynch);
            collateralForSynch.setSyndicationAgent(agentCopy);
        }

        /**
         * Remove and copy old syndication partners list and copy from collateral
         */
        if (!Hibernate.isInitialized(collateralForSynch.getSyndicationPartners())) {
            collateralForSynch.setSyndicationPartners(fetchSyndicationPartners(collateralForSynch));
        }

        for (SyndicationPartner sp : collateralForSynch.getSyndicationPartners()) {
            sp.setCollateral(null);
            sp.setPartner(null);
            delete(sp, executionContext);
        }
        collateralForSynch.setSyndicationPartners(new HashSet<>());
        for (SyndicationPartner sp : collateral.getSyndicationPartners()) {
            SyndicationPartner copy = CSCollateralUtils.copySyndicationPartner(sp);
            copy.setCollateral(collateralForSynch);
            collateralForSynch.getSyndicationPartners().add(copy);
        }
    }

    /**
     * Sets the modeling as current on the collateral before the rule function reads it.
     */
    public boolean preconditionOfAutomaticCollateralActivation(Collateral collateral,
                                                               ModelingEntity modelingEntity) {
        collateral.setCurrentModeling(modelingEntity);
        return ModelingRuleFunctions.preconditionOfAutomaticCollateralActivation(collateral);
    }

    /**
     * Find all collateral functional units that can be automatically allocated.
     * @return set of collateral fus
     */
    @Override
    public Set<CollateralFunctionalUnit> findAllCollateralFuForPsuedoAllocation() {
        // Approved functional unit collaterals that belong to at least one approved modeling and
        // whose seal date is earlier than one day after the batch system date. With a system date
        // at midnight of day D, any seal date before midnight of day D+1, day D included,
        // qualifies.
        TypedQuery<CollateralFunctionalUnit> query = getEntityManager().createQuery("select cfu from CollateralFunctionalUnit cfu where " +
                "cfu.sealDate < :sealDate and " +
                "cfu.state = :state and " +
                //Modeling constraints
                "exists (select r from ModelingCollateralRelation r join r.modelingEntity m " +
                "where m.state = :modelState and r.collateral = cfu)", CollateralFunctionalUnit.class);

        Date nextDay = new DateTime(batchManager.getSystemDate()).plusDays(1).toDate();
        query.setParameter("sealDate", nextDay);
        query.setParameter("state", "approved");
        query.setParameter("modelState", ModelingEntity.State.approved.toString());

        return Sets.newHashSet(query.getResultList());
    }

    /**
     * Looks up the collateral by the business collateral ID string, not the database id.
     */
    public Collateral findByCollateralId(String collateralId) {
        return runJPQLQueryWithSingleResult("select c from Collateral c where c.collateralID = ?", Collateral.class, collateralId);
    }

    /**
     * Future pledge printout container of the collateral.
     */
    @Override
    public PrnFuturePledgeContainer findFuturePledgeContainerByCollateral(Collateral collateral){
        return runJPQLQueryWithSingleResult("select c from PrnFuturePledgeContainer c " +
                "where c.collateral = ?", PrnFuturePledgeContainer.class, collateral);
    }

    /**
     * Real estate item pledge share printout container of the collateral.
     */
    @Override
    public PrnREItemPledgeShareContainer findREItemPledgeShareContainerByCollateral(Collateral collateral){
        return runJPQLQueryWithSingleResult("select c from PrnREItemPledgeShareContainer c " +
                "where c.collateral = ?", PrnREItemPledgeShareContainer.class, collateral);
    }

    /**
     * Collaterals that should receive workflows to confirm termination or not.
     * @param partner business entity to search collaterals, that are linked with his loans
     * @return collaterals to confirm
     */
    public List<Collateral> findCollateralsToConfirmForExternalWorkflowRelevancy(Partner partner){
        // Selects activated corporate collaterals with a grace period that are linked to the
        // partner. It then keeps only those whose loan with the latest termination date has this
        // partner as main debtor and for which NotificationRules asks for a termination document.
        // Loans without a termination date are ignored, and a collateral with none is dropped.
        // Example: loans ending on day 5 and day 9 mean the day 9 loan decides.
        final String jpql =
                "SELECT c FROM Collateral c " +
                        "LEFT JOIN FETCH c.loanCollateralLinks loanCollateralLinks " +
                        "LEFT JOIN FETCH loanCollateralLinks.loan loan " +
                        "LEFT JOIN FETCH c.relationChangeItems relationChangeItems " +
                        "LEFT JOIN FETCH relationChangeItems.basicLoan loan2 " +
                        "LEFT JOIN FETCH loan.mainDebtor mainDebtor " +
                        "LEFT JOIN FETCH mainDebtor.partner partner " +
                        "LEFT JOIN FETCH loan2.mainDebtor mainDebtor " +
                        "LEFT JOIN FETCH mainDebtor.partner partner " +
                        "WHERE c.state = 'activated' AND c.gracePeriodDate IS NOT NULL AND partner = ? AND partner.clientCategory = 'CORPORATE'";

        List<Collateral> collaterals = runJPQLQuery(jpql,
                Collateral.class, partner);

        Iterator<Collateral> it = collaterals.iterator();

        while (it.hasNext()) {
            Collateral collateral = it.next();
            BasicLoan maxLoan = null;
            for(LoanCollateralLink link : collateral.getLoanCollateralLinks()){
                BasicLoan loan = link.getLoan();
                if(loan.getTerminationDate() != null && (maxLoan == null || maxLoan.getTerminationDate().before(loan.getTerminationDate()))){
                    maxLoan = loan;
                }
            }
            if(maxLoan == null || !maxLoan.getMainDebtor().getPartner().equals(partner)){
                it.remove();
            } else if(!NotificationRules.isGenerateTerminationDocument(collateral, maxLoan)){
                it.remove();
            }
        }
        return collaterals;
    }

    /**
     * Collaterals with links, relation change items, asset and type settings fetched, in one query
     * for the whole collection.
     */
    public List<Collateral> fetchCollateralAssetForCollaterals(Collection<Collateral> collaterals) {
        final String jpql =
                "SELECT DISTINCT collateral FROM Collateral collateral " +
                        "LEFT JOIN FETCH collateral.loanCollateralLinks loanCollateralLinks " +
                        "LEFT JOIN FETCH collateral.relationChangeItems relationChangeItems " +
                        "LEFT JOIN FETCH collateral.collateralAsset collateralAsset " +
                        "LEFT JOIN FETCH collateralAsset.collateralTypeSettings collateralTypeSettings " +
                        "WHERE collateral in :collaterals ";

        Map<String, Object> params = new HashMap<>();
        params.put("collaterals", collaterals);

        return runJPQLQuery(jpql, Collateral.class, params);
    }

    /**
     * Other agreements matched by case-insensitive substring on the agreement number and the
     * registrar entry number, with validFrom not before and validTo not after the given dates.
     * Each null or empty argument adds no condition, so passing no arguments returns all
     * agreements.
     */
    public List<OtherAgreement> getOtherAgreementsByCollateralParams(String agreementNumber, String pledgeRegistrarEntryNo, Date validFrom, Date validTo) {
        final CriteriaBuilder criteriaBuilder = getEntityManager().getCriteriaBuilder();
        final CriteriaQuery<Object> criteriaQuery = criteriaBuilder.createQuery();
        final Root<OtherAgreement> from = criteriaQuery.from(OtherAgreement.class);

        criteriaQuery.select(from);
        List<Predicate> predicates = Lists.newArrayList();

        if (StringUtils.isNotEmpty(agreementNumber)) {
            predicates.add(criteriaBuilder.like(criteriaBuilder.upper(from.<String>get("agreementNumber")), '%' + agreementNumber.toUpperCase() + '%'));
        }

        if (StringUtils.isNotEmpty(pledgeRegistrarEntryNo)) {
            predicates.add(criteriaBuilder.like(criteriaBuilder.upper(from.<String>get("pledgeRegistrarEntryNo")), '%' + pledgeRegistrarEntryNo.toUpperCase() + '%'));
        }

        if (validFrom != null) {
            predicates.add(criteriaBuilder.greaterThanOrEqualTo(from.<Date>get("validFrom"), validFrom));
        }

        if (validTo != null) {
            predicates.add(criteriaBuilder.lessThanOrEqualTo(from.<Date>get("validTo"), validTo));
        }

        criteriaQuery.where(predicates.toArray(new Predicate[predicates.size()]));

        Query query = getEntityManager().createQuery(criteriaQuery);
        return query.getResultList();
    }

    /**
     * Searches non-modeled collaterals with every non-empty filter combined by AND, and text
     * filters are substring LIKE matches. A second query family, run only when an agreement, date
     * or registrar filter is given, applies those filters to the other agreements instead. Both
     * families are counted first, and the call fails with tooManyResults above the limit, which is
     * 1000 unless the system property sets another. Results of both families are merged into one
     * set.
     */
    public Set<Collateral> findCollateralsByFilter(String collateralId, List<String> collateralCode, String assetId, String mainDebtorDescription, String collateralProviderDescription,
                                             String agreementNumber, BigDecimal baseValueLT, BigDecimal baseValueGT, BigDecimal baseValueEQ, List<String> currency,
                                             BigDecimal realizableValueLT, BigDecimal realizableValueGT, BigDecimal realizableValueEQ,
                                             Date validFromFrom, Date validFromTo, Date validToFrom, Date validToTo, String pledgeRegistrarNumber) {
        int max = 1000;
        try {
            max = systemPropertyManager.getPropertyValueAsInteger("cscollateral", "Collateral", "maxItemsInList");
        } catch (SystemPropertyNotFoundException e) {
            // keep the default limit
        }

        String jpqlCollateral = "SELECT DISTINCT collateral FROM Collateral collateral LEFT JOIN FETCH collateral.collateralAsset collateralAsset " +
                "LEFT JOIN FETCH collateralAsset.collateralTypeSettings collateralTypeSettings " +
                "WHERE collateral.state <> :state ";
        String jpqlOtherAgreement = "SELECT DISTINCT collateral FROM Collateral collateral LEFT JOIN FETCH collateral.otherAgreements otherAgreement " +
                "LEFT JOIN FETCH collateral.collateralAsset collateralAsset LEFT JOIN FETCH collateralAsset.collateralTypeSettings collateralTypeSettings " +
                "WHERE collateral.state <> :state ";

        String jpqlCollateralCount = "SELECT count(collateral) FROM Collateral collateral LEFT JOIN collateral.collateralAsset collateralAsset " +
                "LEFT JOIN collateralAsset.collateralTypeSettings collateralTypeSettings " +
                "WHERE collateral.state <> :state ";
        String jpqlOtherAgreementCount = "SELECT count(collateral) FROM Collateral collateral LEFT JOIN collateral.otherAgreements otherAgreement " +
                "LEFT JOIN collateral.collateralAsset collateralAsset LEFT JOIN collateralAsset.collateralTypeSettings collateralTypeSettings " +
                "WHERE collateral.state <> :state ";

        StringBuilder jpqlCollateralSuffix = new StringBuilder();
        StringBuilder jpqlOtherAgreementSuffix = new StringBuilder();
        boolean findByOtherAgreement = false;
        Map<String, Object> params = new HashMap<String, Object>();
        // Both families exclude state modeled through this parameter.
        params.put("state", "modeled");

        if (!StringUtils.isEmpty(collateralId)) {
            jpqlCollateralSuffix.append("AND collateral.collateralID LIKE :collateralId ");
            jpqlOtherAgreementSuffix.append("AND collateral.collateralID LIKE :collateralId ");
            params.put("collateralId", "%" + collateralId + "%");
        }
        if (collateralCode != null && !collateralCode.isEmpty()) {
            jpqlCollateralSuffix.append("AND collateralTypeSettings.collateralCode IN :collateralCode ");
            jpqlOtherAgreementSuffix.append("AND collateralTypeSettings.collateralCode IN :collateralCode ");
            params.put("collateralCode", collateralCode);
        }
        if (!StringUtils.isEmpty(assetId)) {
            jpqlCollateralSuffix.append("AND collateralAsset.assetId LIKE :assetId ");
            jpqlOtherAgreementSuffix.append("AND collateralAsset.assetId LIKE :assetId ");
            params.put("assetId", "%" + assetId + "%");
        }
        if (!StringUtils.isEmpty(mainDebtorDescription)) {
            jpqlCollateralSuffix.append("AND collateral.id IN (SELECT link.collateral FROM LoanCollateralLink link JOIN link.loan loan JOIN loan.mainDebtor mainDebtor " +
                    "WHERE mainDebtor.partnerDescription LIKE :mainDebtorDescription) ");
            jpqlOtherAgreementSuffix.append("AND collateral.id IN (SELECT link.collateral FROM LoanCollateralLink link JOIN link.loan loan JOIN loan.mainDebtor mainDebtor " +
                    "WHERE mainDebtor.partnerDescription LIKE :mainDebtorDescription) ");
            params.put("mainDebtorDescription", "%" + mainDebtorDescription + "%");
        }
        if (!StringUtils.isEmpty(collateralProviderDescription)) {
            jpqlCollateralSuffix.append("AND collateral IN (SELECT collateralProvider.collateral FROM CollateralProvider collateralProvider " +
                    "WHERE collateralProvider.partnerDescription LIKE :collateralProviderDescription) ");
            jpqlOtherAgreementSuffix.append("AND collateral IN (SELECT collateralProvider.collateral FROM CollateralProvider collateralProvider " +
                    "WHERE collateralProvider.partnerDescription LIKE :collateralProviderDescription) ");
            params.put("collateralProviderDescription", "%" + collateralProviderDescription + "%");
        }
        if (!StringUtils.isEmpty(agreementNumber)) {
            findByOtherAgreement = true;
            jpqlCollateralSuffix.append("AND collateral.agreementNumber LIKE :agreementNumber ");
            jpqlOtherAgreementSuffix.append("AND otherAgreement.agreementNumber LIKE :agreementNumber ");
            params.put("agreementNumber", "%" + agreementNumber + "%");
        }
        if (baseValueLT != null) {
            jpqlCollateralSuffix.append("AND collateralAsset.baseValue < :baseValueLT ");
            jpqlOtherAgreementSuffix.append("AND collateralAsset.baseValue < :baseValueLT ");
            params.put("baseValueLT", baseValueLT);
        }
        if (baseValueGT != null) {
            jpqlCollateralSuffix.append("AND collateralAsset.baseValue > :baseValueGT ");
            jpqlOtherAgreementSuffix.append("AND collateralAsset.baseValue > :baseValueGT ");
            params.put("baseValueGT", baseValueGT);
        }
        if (baseValueEQ != null) {
            jpqlCollateralSuffix.append("AND collateralAsset.baseValue = :baseValueEQ ");
            jpqlOtherAgreementSuffix.append("AND collateralAsset.baseValue = :baseValueEQ ");
            params.put("baseValueEQ", baseValueEQ);
        }
        if(currency != null && !currency.isEmpty()) {
            jpqlCollateralSuffix.append("AND collateral.currency IN :currency ");
            jpqlOtherAgreementSuffix.append("AND collateral.currency IN :currency ");
            params.put("currency", currency);
        }
        if (realizableValueLT != null) {
            jpqlCollateralSuffix.append("AND collateralAsset.realizableValue < :realizableValueLT ");
            jpqlOtherAgreementSuffix.append("AND collateralAsset.realizableValue < :realizableValueLT ");
            params.put("realizableValueLT", realizableValueLT);
        }
        if (realizableValueGT != null) {
            jpqlCollateralSuffix.append("AND collateralAsset.realizableValue > :realizableValueGT ");
            jpqlOtherAgreementSuffix.append("AND collateralAsset.realizableValue > :realizableValueGT ");
            params.put("realizableValueGT", realizableValueGT);
        }
        if (realizableValueEQ != null) {
            jpqlCollateralSuffix.append("AND collateralAsset.realizableValue = :realizableValueEQ ");
            jpqlOtherAgreementSuffix.append("AND collateralAsset.realizableValue = :realizableValueEQ ");
            params.put("realizableValueEQ", realizableValueEQ);
        }
        if (validFromFrom != null) {
            findByOtherAgreement = true;
            jpqlCollateralSuffix.append("AND collateral.effectivenessDate > :validFromFrom ");
            jpqlOtherAgreementSuffix.append("AND otherAgreement.validFrom > :validFromFrom ");
            params.put("validFromFrom", validFromFrom);
        }
        if (validFromTo != null) {
            findByOtherAgreement = true;
            jpqlCollateralSuffix.append("AND collateral.effectivenessDate < :validFromTo ");
            jpqlOtherAgreementSuffix.append("AND otherAgreement.validFrom < :validFromTo ");
            params.put("validFromTo", validFromTo);
        }
        if (validToFrom != null) {
            findByOtherAgreement = true;
            jpqlCollateralSuffix.append("AND collateral.validTo > :validToFrom ");
            jpqlOtherAgreementSuffix.append("AND otherAgreement.validTo > :validToFrom ");
            params.put("validToFrom", validToFrom);
        }
        if (validToTo != null) {
            findByOtherAgreement = true;
            jpqlCollateralSuffix.append("AND collateral.validTo < :validToTo ");
            jpqlOtherAgreementSuffix.append("AND otherAgreement.validTo < :validToTo ");
            params.put("validToTo", validToTo);
        }
        if (!StringUtils.isEmpty(pledgeRegistrarNumber)) {
            findByOtherAgreement = true;
            jpqlCollateralSuffix.append("AND collateral.pledgeRegistrarEntryNo LIKE :pledgeRegistrarNumber ");
            jpqlOtherAgreementSuffix.append("AND otherAgreement.pledgeRegistrarEntryNo LIKE :pledgeRegistrarNumber ");
            params.put("pledgeRegistrarNumber", "%" + pledgeRegistrarNumber + "%");
        }

        // The two counts are added row for row: 600 collateral rows and 500 agreement rows give
        // 1100, which exceeds 1000 and throws.
        BigDecimal sum = BigDecimal.ZERO;
        List<Long> cnt = crudManager.runJPQLQuery(jpqlCollateralCount + jpqlCollateralSuffix.toString(), params);
        if (cnt.size() == 1) {
            sum = sum.add(BigDecimal.valueOf(cnt.get(0).longValue()));
        }

        if (findByOtherAgreement) {
            cnt = crudManager.runJPQLQuery(jpqlOtherAgreementCount + jpqlOtherAgreementSuffix.toString(), params);
            if (cnt.size() == 1) {
                sum = sum.add(BigDecimal.valueOf(cnt.get(0).longValue()));
            }
        }

        if (sum.compareTo(BigDecimal.valueOf(max)) > 0) {
            throw new hu.appello.webdp.api.exception.ValidationException(null, null, "cscollateral/tooManyResults", new Object[0]);
        }

        Set<Collateral> collaterals = new HashSet<>();
        collaterals.addAll(runJPQLQuery(jpqlCollateral + jpqlCollateralSuffix.toString(), Collateral.class, params));
        if (findByOtherAgreement) {
            collaterals.addAll(runJPQLQuery(jpqlOtherAgreement + jpqlOtherAgreementSuffix.toString(), Collateral.class, params));
        }

        return collaterals;
    }

    public Collateral getById(Long id) {
        if (id == null) {
            return null;
        }
        return crudManager.find(Collateral.class, id);
    }

    /**
     * Searches functional unit collaterals, fetching the nine printout containers of every
     * collateral on their asset. ENTRY accepts approved, activated and preactivated collaterals,
     * and any other type accepts terminated instead of approved. The provider description is an
     * exact match when requested and a substring LIKE otherwise. The loan agreement and loan
     * number filters apply only to the base query. No result limit is enforced.
     */
    public Set<Collateral> findCollateralsByFilter(String agreementNumber, String pledgeRegistrarEntryNo, String mainDebtorDesc, String collateralProviderDesc,
                                                   String loanAgreementNumber, String loanNumber, String collateralId, String assetId, String elnnvType,
                                                   boolean isExactProviderDescription) {

        String jpqlCollateral = "SELECT DISTINCT collateral FROM CollateralFunctionalUnit collateral LEFT JOIN FETCH collateral.collateralAsset collateralAsset " +
                "LEFT JOIN FETCH collateralAsset.actualEvaluationRequest actual " +
                "LEFT JOIN FETCH collateralAsset.evaluationRequest eval " +
                "LEFT JOIN FETCH collateralAsset.collaterals coll " +
                "LEFT JOIN FETCH coll.prnBondDetailsContainer cont1 " +
                "LEFT JOIN FETCH coll.prnCorpCompSharePledgeAgrmContainer cont2 " +
                "LEFT JOIN FETCH coll.prnCorpMovablePledgeAgrContainer cont3 " +
                "LEFT JOIN FETCH coll.prnRecPAgContainer cont4 " +
                "LEFT JOIN FETCH coll.prnSecurityPledgeContainer cont5 " +
                "LEFT JOIN FETCH coll.prnSubordinateDetailsContainer cont6 " +
                "LEFT JOIN FETCH coll.prnFuturePledgeContainer cont7 " +
                "LEFT JOIN FETCH coll.prnREItemPledgeShareContainer cont8 " +
                "LEFT JOIN FETCH coll.prnSecLoansContainer cont9 " +
                "LEFT JOIN FETCH collateralAsset.collateralTypeSettings collateralTypeSettings " +
                "WHERE collateral.state in :state ";
        String jpqlOtherAgreement = "SELECT DISTINCT collateral FROM CollateralFunctionalUnit collateral LEFT JOIN FETCH collateral.otherAgreements otherAgreement " +
                "LEFT JOIN FETCH collateral.collateralAsset collateralAsset LEFT JOIN FETCH collateralAsset.actualEvaluationRequest actual " +
                "LEFT JOIN FETCH collateralAsset.evaluationRequest eval " +
                "LEFT JOIN FETCH collateralAsset.collaterals coll " +
                "LEFT JOIN FETCH coll.prnBondDetailsContainer cont1 " +
                "LEFT JOIN FETCH coll.prnCorpCompSharePledgeAgrmContainer cont2 " +
                "LEFT JOIN FETCH coll.prnCorpMovablePledgeAgrContainer cont3 " +
                "LEFT JOIN FETCH coll.prnRecPAgContainer cont4 " +
                "LEFT JOIN FETCH coll.prnSecurityPledgeContainer cont5 " +
                "LEFT JOIN FETCH coll.prnSubordinateDetailsContainer cont6 " +
                "LEFT JOIN FETCH coll.prnFuturePledgeContainer cont7 " +
                "LEFT JOIN FETCH coll.prnREItemPledgeShareContainer cont8 " +
                "LEFT JOIN FETCH coll.prnSecLoansContainer cont9 " +
                "LEFT JOIN FETCH collateralAsset.collateralTypeSettings collateralTypeSettings " +
                "WHERE collateral.state in :state ";

        StringBuilder jpqlCollateralSuffix = new StringBuilder();
        StringBuilder jpqlOtherAgreementSuffix = new StringBuilder();
        boolean findByOtherAgreement = false;
        Map<String, Object> params = new HashMap<String, Object>();
        // elnnvType decides the allowed states, and a null type takes the else branch.
        if ("ENTRY".equals(elnnvType)) {
            params.put("state", Sets.newHashSet("approved", "activated", "preactivated"));
        } else {
            params.put("state", Sets.newHashSet("terminated", "activated", "preactivated"));
        }

        if (!StringUtils.isEmpty(collateralId)) {
            jpqlCollateralSuffix.append("AND collateral.collateralID LIKE :collateralId ");
            jpqlOtherAgreementSuffix.append("AND collateral.collateralID LIKE :collateralId ");
            params.put("collateralId", "%" + collateralId + "%");
        }

        if (!StringUtils.isEmpty(assetId)) {
            jpqlCollateralSuffix.append("AND collateralAsset.assetId LIKE :assetId ");
            jpqlOtherAgreementSuffix.append("AND collateralAsset.assetId LIKE :assetId ");
            params.put("assetId", "%" + assetId + "%");
        }

        if (!StringUtils.isEmpty(mainDebtorDesc)) {
            jpqlCollateralSuffix.append("AND collateral.id IN (SELECT link.collateral FROM LoanCollateralLink link JOIN link.loan loan JOIN loan.mainDebtor mainDebtor " +
                    "WHERE mainDebtor.partnerDescription LIKE :mainDebtorDescription) ");
            jpqlOtherAgreementSuffix.append("AND collateral.id IN (SELECT link.collateral FROM LoanCollateralLink link JOIN link.loan loan JOIN loan.mainDebtor mainDebtor " +
                    "WHERE mainDebtor.partnerDescription LIKE :mainDebtorDescription) ");
            params.put("mainDebtorDescription", "%" + mainDebtorDesc + "%");
        }

        String collateralProviderDescriptionMatching = "LIKE";
        if (isExactProviderDescription) {
            collateralProviderDescriptionMatching = "=";
        }
        if (!StringUtils.isEmpty(collateralProviderDesc)) {
            jpqlCollateralSuffix.append("AND collateral IN (SELECT collateralProvider.collateral FROM CollateralProvider collateralProvider " +
                    "WHERE collateralProvider.partnerDescription " + collateralProviderDescriptionMatching + " :collateralProviderDescription) ");
            jpqlOtherAgreementSuffix.append("AND collateral IN (SELECT collateralProvider.collateral FROM CollateralProvider collateralProvider " +
                    "WHERE collateralProvider.partnerDescription " + collateralProviderDescriptionMatching + " :collateralProviderDescription) ");
            if (isExactProviderDescription) {
                params.put("collateralProviderDescription", collateralProviderDesc);
            } else {
                params.put("collateralProviderDescription", "%" + collateralProviderDesc + "%");
            }
        }
        if (!StringUtils.isEmpty(agreementNumber)) {
            findByOtherAgreement = true;
            jpqlCollateralSuffix.append("AND collateral.agreementNumber LIKE :agreementNumber ");
            jpqlOtherAgreementSuffix.append("AND otherAgreement.agreementNumber LIKE :agreementNumber ");
            params.put("agreementNumber", "%" + agreementNumber + "%");
        }

        if (!StringUtils.isEmpty(pledgeRegistrarEntryNo)) {
            findByOtherAgreement = true;
            jpqlCollateralSuffix.append("AND collateral.pledgeRegistrarEntryNo LIKE :pledgeRegistrarNumber ");
            jpqlOtherAgreementSuffix.append("AND otherAgreement.pledgeRegistrarEntryNo LIKE :pledgeRegistrarNumber ");
            params.put("pledgeRegistrarNumber", "%" + pledgeRegistrarEntryNo + "%");
        }

        if (!StringUtils.isEmpty(loanAgreementNumber)) {
            jpqlCollateralSuffix.append("AND collateral.id IN (SELECT link.collateral FROM LoanCollateralLink link JOIN link.loan loan WHERE loan.loanAgreementNumber LIKE :loanAgreementNumber) ");
            params.put("loanAgreementNumber", "%" + loanAgreementNumber + "%");
        }

        if (!StringUtils.isEmpty(loanNumber)) {
            jpqlCollateralSuffix.append("AND collateral.id IN (SELECT link.collateral FROM LoanCollateralLink link JOIN link.loan loan WHERE loan.loanNumber LIKE :loanNumber) ");
            params.put("loanNumber", "%" + loanNumber + "%");
        }

        Set<Collateral> collaterals = new HashSet<>();
        // without any filter on the collateral itself the base query is not run
        if(StringUtils.isNotEmpty(jpqlCollateralSuffix.toString())) {
            collaterals.addAll(runJPQLQuery(jpqlCollateral + jpqlCollateralSuffix.toString(), Collateral.class, params));
        }
        // An agreement number or registrar entry number also searches the other agreements, even
        // when the base query was skipped.
        if (findByOtherAgreement) {
            collaterals.addAll(runJPQLQuery(jpqlOtherAgreement + jpqlOtherAgreementSuffix.toString(), Collateral.class, params));
        }

        return collaterals;
    }

    /**
     * Results are sorted by effectivenessDate ascending, nulls last, so the first element returned
     * is the collateral with the earliest date.
     */
    @Override
    public Collateral getCollateralWithEarliestEffectivenessDate(CollateralAsset collateralAsset) {

        // Requires the asset and its collaterals collection to be non-null, but the first
        // collateral is then found by a query rather than from the collection. A null date is
        // chosen only when every collateral lacks one.
        if (collateralAsset != null && collateralAsset.getCollaterals() != null) {
            String jpql = "SELECT collateral FROM " + Collateral.class.getSimpleName() + " collateral WHERE collateral.collateralAsset = ? ORDER BY collateral.effectivenessDate ASC NULLS LAST";

            List<Collateral> results = runJPQLQuery(jpql, new Object[]{collateralAsset});
            if (CollectionUtils.isEmpty(results)) {
                return null;
            }

            return results.get(0);
        }
        return null;
    }

    /**
     * A collateral counts as corporate when the main product of the freshly found collateral has a
     * main debtor partner in client category CORPORATE.
     */
    public boolean isCorporate(Collateral collateral) {
        if(collateral == null) {
            return false;
        }
        BasicLoan mainProduct = NotificationRules.getMainProduct(getCrudManager().find(Collateral.class, collateral.getId()));
        if( mainProduct != null && mainProduct.getMainDebtor() != null &&
                mainProduct.getMainDebtor().getPartner() != null && "CORPORATE".equals(mainProduct.getMainDebtor().getPartner().getClientCategory())) {
            return true;
        }
        return false;
    }

    /**
     * Real estate items of the collateral's asset, loaded with one fetch-join query. Returns null
     * for a null or unsaved collateral, and an empty set when the asset has no such items.
     */
    @Override
    public Set<RealEstateAssetItem> fetchREAIs(final Collateral collateral) {
        if (collateral != null && collateral.getId() != null) {
            Set<RealEstateAssetItem> result = new HashSet<RealEstateAssetItem>();
            Collateral c = (Collateral) runJPQLQueryWithSingleResult("select collateral from " + Collateral.class.getSimpleName() + " collateral "
                    + "left join fetch collateral.collateralAsset asset "
                    + "left join fetch asset.assetItems assetItems where collateral.id = ? ", new Object[]{collateral.getId()});
            if (c != null && c.getCollateralAsset() != null && c.getCollateralAsset().getAssetItems() != null) {
                for (CollateralAssetItem assetItem : c.getCollateralAsset().getAssetItems()) {
                    if (assetItem != null && assetItem instanceof RealEstateAssetItem) {
                        result.add((RealEstateAssetItem) assetItem);
                    }
                }
                return result;
            }
            return result;
        }
        return null;
    }

    /**
     * Asks the product position service for the collection bank account and returns the disposable
     * balance of the product instance's own agreement. A service fault is logged and rethrown as a
     * WebServiceException without a message. No instance, or neither an agreement nor a master
     * agreement, raises searchLoanInBackendNotFound. When only the master agreement exists, or the
     * agreement has no position, null is returned.
     */
    public BigDecimal getProductInstancePosition(final String collectionBankAccount) {
        FullProductInstancePartyRelation result = null;
        try {

            ColmanCgpServiceWrapper colmanCgpServiceWrapper = new ColmanCgpServiceWrapper();
            result = colmanCgpServiceWrapper.convertGetProductInstancePosition(collectionBankAccount);

        } catch (ColmanCgpServiceFault e) {
            logger.error("Error", e);

            throw new WebServiceException(null, (Throwable) null);
        }
        if (result == null || result.getProductInstance() == null) {
            throw new hu.appello.webdp.api.exception.ValidationException(null, null,
                    "cscollateral/searchLoanInBackendNotFound", new Object[0]);
        }
        FinancialProductAgreement agreement = result.getProductInstance().getAgreement();
        FinancialProductAgreement masterAgreement = null;
        if (result.getProductInstance().getMaster() != null) {
            masterAgreement = result.getProductInstance().getMaster().getAgreement();
        }
        if (agreement == null && masterAgreement == null) {
            throw new hu.appello.webdp.api.exception.ValidationException(null, null,
                    "cscollateral/searchLoanInBackendNotFound", new Object[0]);
        }
        if (agreement != null && agreement.getAccountPosition() != null) {
            return agreement.getAccountPosition().getAccountDisposableBalance();
        }
        return null;
    }

    /**
     * Replaces the contracts containers of the details container with those read by a query, so
     * the collection can be used without a lazy load.
     */
    public PrnSubordinateDetailsContainer fetchPrnSubordinateContractsContainers(PrnSubordinateDetailsContainer prnSubordinateDetailsContainer) {
        List<PrnSubordinateContractsContainer> containers = runJPQLQuery(
                "select container.prnSubordinateContractsContainers from PrnSubordinateDetailsContainer container " + "where container.id = ? ",
                new Object[]{prnSubordinateDetailsContainer.getId()});
        prnSubordinateDetailsContainer.setPrnSubordinateContractsContainers(new HashSet<PrnSubordinateContractsContainer>(containers));
        return prnSubordinateDetailsContainer;
    }

    /**
     * An unsaved collateral returns its in-memory partners; a saved one is reloaded with its
     * partners fetched.
     */
    public Set<SyndicationPartner> fetchSyndicationPartners(final Collateral collateral) {
        if (collateral == null) {
            return null;
        } else if (collateral.getId() == null) {
            return collateral.getSyndicationPartners();
        } else {
            Collateral c = (Collateral) runJPQLQueryWithSingleResult(
                    "select collateral from " + Collateral.class.getSimpleName() + " collateral "
                            + "left join fetch collateral.syndicationPartners sp "
                            + "where collateral.id = ? ",
                    new Object[]{collateral.getId()});
            return c.getSyndicationPartners();
        }
    }

    /**
     * Agent counterpart of fetchSyndicationPartners.
     */
    public SyndicationPartner fetchSyndicationAgent(final Collateral collateral) {
        if (collateral == null) {
            return null;
        } else if (collateral.getId() == null) {
            return collateral.getSyndicationAgent();
        } else {
            Collateral c = (Collateral) runJPQLQueryWithSingleResult("select collateral from " + Collateral.class.getSimpleName() + " collateral "
                    + "left join fetch collateral.syndicationAgent sa "
                    + "where collateral.id = ? ", new Object[]{collateral.getId()});
            return c.getSyndicationAgent();
        }
    }

    /**
     * Finds other non-terminated collaterals that share a main debtor of an active loan with this
     * one. First, the partners of the main debtors of active loans connected by link or change
     * item are collected by id. Then the collaterals connected by link or change item to active
     * loans of those partners are returned, with this collateral excluded. If there are no
     * partners, the list is empty.
     */
    public List<Collateral> getSynchronizationCollateralsForSyndication(Collateral collateral) {
        if (collateral == null) {
            return null;
        }
        Set<PartnerLoanRole> partnerRoles = new HashSet<PartnerLoanRole>();

        List<PartnerLoanRole> linkResults = runJPQLQuery("SELECT DISTINCT mainDebtor "
                        + "FROM BasicLoan loan JOIN loan.mainDebtor mainDebtor LEFT JOIN FETCH mainDebtor.partner "
                        + "LEFT JOIN loan.loanCollateralLinks link1 "
                        + "WHERE loan.state = ? and link1.collateral=?",
                PartnerLoanRole.class, new Object[]{"active", collateral});
        if (CollectionUtils.isNotEmpty(linkResults)) {
            partnerRoles.addAll(linkResults);
        }

        List<PartnerLoanRole> changeItemResults = runJPQLQuery("SELECT DISTINCT mainDebtor "
                        + "FROM BasicLoan loan JOIN loan.mainDebtor mainDebtor LEFT JOIN FETCH mainDebtor.partner "
                        + "LEFT JOIN loan.relationChangeItems link2 "
                        + "WHERE loan.state = ? and link2.collateral=?",
                PartnerLoanRole.class, new Object[]{"active", collateral});
        if (CollectionUtils.isNotEmpty(changeItemResults)) {
            partnerRoles.addAll(changeItemResults);
        }

        Set<Long> partnerIds = new HashSet<Long>();
        for (PartnerLoanRole p : partnerRoles) {
            if (p != null && p.getPartner() != null)
            {
                partnerIds.add(p.getPartner().getId());
            }
        }
        if (CollectionUtils.isEmpty(partnerIds)) {
            return new ArrayList<Collateral>();
        }

        Set<Collateral> result = new HashSet<Collateral>();

        String jpql = "select distinct collateral from " + Collateral.class.getSimpleName() + " collateral "
                + "left join fetch collateral.collateralAsset asset left join fetch asset.collateralTypeSettings "
                + "left join collateral.loanCollateralLinks links left join links.loan loan left join loan.mainDebtor debtor "
                + "left join debtor.partner partner where partner.id in :partnerIds and loan.state in :activatedLoanState "
                + "and collateral.state <> :terminatedCollateralState and collateral.id <> :currentCollateralId";
        TypedQuery<Collateral> query = getEntityManager().createQuery(jpql, Collateral.class);
        query.setParameter("partnerIds", partnerIds);
        query.setParameter("activatedLoanState", "active");
        query.setParameter("terminatedCollateralState", Collateral.States.TERMINATED.getText());
        query.setParameter("currentCollateralId", collateral.getId());

        List<Collateral> result1 = query.getResultList();
        if (CollectionUtils.isNotEmpty(result1)) {
            result.addAll(result1);
        }

        String jpql2 = "select distinct collateral from " + Collateral.class.getSimpleName() + " collateral "
                + "left join fetch collateral.collateralAsset asset left join fetch asset.collateralTypeSettings "
                + "left join collateral.relationChangeItems links left join links.basicLoan loan left join loan.mainDebtor debtor "
                + "left join debtor.partner partner where partner.id in :partnerIds and loan.state in :activatedLoanState "
                + "and collateral.state <> :terminatedCollateralState and collateral.id <> :currentCollateralId";
        TypedQuery<Collateral> query2 = getEntityManager().createQuery(jpql2, Collateral.class);
        query2.setParameter("partnerIds", partnerIds);
        query2.setParameter("activatedLoanState", "active");
        query2.setParameter("terminatedCollateralState", Collateral.States.TERMINATED.getText());
        query2.setParameter("currentCollateralId", collateral.getId());

        List<Collateral> result2 = query2.getResultList();
        if (CollectionUtils.isNotEmpty(result2)) {
            result.addAll(result2);
        }
        return new ArrayList<Collateral>(result);
    }

    /**
     * True when the collateral's country of jurisdiction agrees with every other collateral on the
     * same asset that has one. For a saved collateral the asset and its collaterals are reloaded,
     * while an unsaved one uses its in-memory asset. Example: this X with others Y and none gives
     * false; others X and none gives true.
     */
    public boolean validateCountryOfJurisdiction(final Collateral collateral) {
        if (collateral == null || collateral.getCountryOfJurisdiction() == null) {
            return true;
        }
        CollateralAsset asset = collateral.getCollateralAsset();
        if (collateral.getId() != null) {
            Collateral c = runJPQLQueryWithSingleResult("select distinct c from Collateral c "
                    + "left join fetch c.collateralAsset asset "
                    + "left join fetch asset.collaterals "
                    + "where c.id = ?", Collateral.class, new Object[]{collateral.getId()});
            asset = c.getCollateralAsset();
        }
        for (Collateral coll : asset.getCollaterals()) {
            if (collateral.getId() == null || !collateral.getId().equals(coll.getId())) {
                if (coll.getCountryOfJurisdiction() != null && !StringUtils.isEqual(collateral.getCountryOfJurisdiction(), coll.getCountryOfJurisdiction())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Removes an orphan collateral from the modeling graph. Nothing happens for a collateral that
     * is null, unsaved, no longer existing, or without modeling relations. The collateral node is
     * deleted in one modeling taken from the set, whose iteration order is not defined. Asset
     * nodes are removed in every modeling when the asset has no activated, preactivated or
     * terminated collateral.
     */
    public void deleteOrphanCollateral(Collateral collateral, MethodExecutionContext executionContext) {
        if (collateral == null || collateral.getId() == null) {
            return;
        }
        Collateral collateral1 = crudManager.find(Collateral.class, collateral.getId());
        if (collateral1 == null) {
            return;
        }
        if (CollectionUtils.isEmpty(collateral.getModelingCollateralRelations())) {
            return;
        }

        Set<ModelingEntity> modelingEntities = collateral.getModelingCollateralRelations().stream()
                .map(ModelingElementRelation::getModelingEntity)
                .collect(Collectors.toSet());

        modelingManager.onDeleteNode((AttachableToModel) collateral, modelingEntities.iterator().next(), executionContext);
        // delete the asset nodes if the asset has no collateral in activated, preactivated or terminated state
        if (!collateralAssetManager.hasCollateralWithStates(collateral.getCollateralAsset(),
                new String[]{Collateral.States.ACTIVATED.getText(), Collateral.States.PREACTIVATED.getText(),
                        Collateral.States.TERMINATED.getText()})) {
            for (ModelingEntity modelingEntity : modelingEntities) {
                modelingManager.onDeleteAssetNodeForOrphanCollateral(collateral.getCollateralAsset(), modelingEntity, executionContext);
            }
        }
    }

    /**
     * Collaterals in the given states where the partner is a syndication partner, a provider or
     * the syndication agent. A null partner or id gives an empty set, and null states are replaced
     * by an empty set.
     */
    @Override
    public Set<Collateral> getCollaterals(Partner partner, Set<String> states) {
        Set<Collateral> result = new HashSet<>();
        if (partner == null || partner.getId() == null) {
            return result;
        }
        if (states == null) {
            states = new HashSet<>();
        }
        String jpql = "select collateral from " + Collateral.class.getSimpleName() + " collateral "
                + "left join collateral.syndicationPartners sp "
                + "left join collateral.collateralProviders cp "
                + "left join collateral.syndicationAgent sa "
                + "where collateral.state in :states and (sp.partner.id = :partnerId or cp.partner.id = :partnerId or sa.partner.id = :partnerId)";
        TypedQuery<Collateral> query = getEntityManager().createQuery(jpql, Collateral.class);
        query.setParameter("partnerId", partner.getId());
        query.setParameter("states", states);
        result.addAll(query.getResultList());
        return result;
    }

    /**
     * Provider-only variant of getCollaterals.
     */
    public Set<Collateral> getCollateralsByProvider(Partner partner, Set<String> states) {
        Set<Collateral> result = new HashSet<>();
        if (partner == null || partner.getId() == null) {
            return result;
        }
        if (states == null) {
            states = new HashSet<>();
        }
        String jpql = "select collateral from " + Collateral.class.getSimpleName() + " collateral "
                + "left join collateral.collateralProviders cp "
                + "where collateral.state in :states and cp.partner.id = :partnerId";
        TypedQuery<Collateral> query = getEntityManager().createQuery(jpql, Collateral.class);
        query.setParameter("partnerId", partner.getId());
        query.setParameter("states", states);
        result.addAll(query.getResultList());
        return result;
    }

    /**
     * Derives the erasure flag from the providers' general agreements. The value starts as false.
     * A missing, created or under-processing agreement makes it undetermined (null), and an
     * accepted one makes it true and stops the loop; other states leave it unchanged. Example:
     * first provider created and second accepted gives true; first created and second in another
     * state gives null, and then nothing changes. The ELNNV documents are saved, but the
     * collateral is not.
     */
    private void refreshElectronicPledgeErasure(Collateral collateral, MethodExecutionContext context) {
        if (collateral == null) {
            return;
        }
        AgreementDocumentManager agreementDocumentManager = EJBHelper.getInstance().getEjb(AgreementDocumentManager.class);
        Boolean electronicPledgeErasureValue = false;
        for (CollateralProvider provider : collateral.getCollateralProviders()) {
            if (provider == null || provider.getPartner() == null) {
                continue;
            }
            String state = agreementDocumentManager.getActualGeneralAgreementState(provider.getPartner());
            if (state == null || AgreementDocument.States.CREATED.equals(state) || AgreementDocument.States.UNDER_PROCESSING.equals(state)) {
                electronicPledgeErasureValue = null;
            } else if (AgreementDocument.States.ACCEPTED.equals(state)) {
                electronicPledgeErasureValue = true;
                break;
            }
        }
        if (electronicPledgeErasureValue == null) {
            return;
        }
        refreshDeliverElectronically(electronicPledgeErasureValue, collateral, context);
        collateral.setElectronicPledgeErasure(electronicPledgeErasureValue);
    }

    /**
     * Applies an agreement's final state to the provider's collaterals. Created or
     * under-processing agreements change nothing; otherwise the flag is true only for accepted.
     * Approved, preactivated and activated collaterals are always updated, while terminated ones
     * are updated only while isInTimeForElectronicPledgeErasure holds. Each updated collateral is
     * saved.
     */
    @Override
    public void refreshElectronicPledgeErasure(final AgreementDocument agreementDocument, final MethodExecutionContext context) {
        if (agreementDocument == null) {
            return;
        }
        if (AgreementDocument.States.CREATED.equals(agreementDocument.getState()) || AgreementDocument.States.UNDER_PROCESSING.equals(agreementDocument.getState())) {
            return;
        }
        final boolean electronicPledgeErasureValue =
                AgreementDocument.States.ACCEPTED.equals(agreementDocument.getState());
        AgreementDocument agreementDocument2 = find(AgreementDocument.class, agreementDocument.getId());
        Set<Collateral> collaterals = getCollateralsByProvider(agreementDocument2.getOwnerInDms(), new HashSet<String>(Arrays
                .asList(Collateral.States.APPROVED.getText(), Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText(),
                        Collateral.States.TERMINATED.getText())));
        for (Collateral collateral : collaterals) {
            if (!Collateral.States.TERMINATED.getText().equals(collateral.getState()) || isInTimeForElectronicPledgeErasure(collateral)) {
                refreshDeliverElectronically(electronicPledgeErasureValue, collateral, context);
                collateral.setElectronicPledgeErasure(electronicPledgeErasureValue);
                save(collateral, context);
            }
        }
    }

    /**
     * Sets deliverElectronically on every ELNNV linked to the collateral and saves each one. An
     * unsaved collateral is skipped.
     */
    private void refreshDeliverElectronically(boolean electronicPledgeErasureValue, Collateral collateral, MethodExecutionContext context) {
        if (collateral == null || collateral.getId() == null) {
            return;
        }
        for (Document document : getAllCollateralELNNVDocuments(collateral.getId())) {
            if (document != null && document instanceof ELNNV) {
                final ELNNV elnnv = (ELNNV) document;
                elnnv.setDeliverElectronically(electronicPledgeErasureValue);
                save((AuditedEntity) elnnv, context);
            }
        }
    }

    /**
     * True when validTo is after the batch system date moved back by the configured number of
     * months. Example: an interval of 3 means validTo must be later than three months before the
     * system date. A missing system date falls back to now and a null interval to 0, and a
     * collateral without validTo is never in time.
     */
    private boolean isInTimeForElectronicPledgeErasure(final Collateral collateral) {
        if (collateral == null || collateral.getValidTo() == null) {
            return false;
        }
        Date currentDate = batchManager.getSystemDate();
        if (currentDate == null) {
            currentDate = new Date();
        }
        Calendar lastPossibleDate = Calendar.getInstance();
        lastPossibleDate.setTime(currentDate);
        SystemPropertyManager systemPropertyManager = EJBHelper.getInstance().getEjb(SystemPropertyManager.class);
        Integer interval = systemPropertyManager.getPropertyValueAsInteger("cscollateral", "Collateral",
                "calculateElectronicPledgeErasureForTerminatedCollateralInterval");
        if (interval == null) {
            interval = 0;
        }
        lastPossibleDate.add(Calendar.MONTH, -interval);
        return collateral.getValidTo().after(lastPossibleDate.getTime());
    }

    /**
     * Rebuilds the collateral's activation document settings from the map. The set is cleared
     * first. Then, for every non-null document, the found setting is added and the found document
     * is marked as the collateral's actual primary document with that setting. The collateral's
     * document creation method ends up as that of the last setting processed, in map iteration
     * order.
     */
    @Override
    public void saveCollateral(final Collateral collateral, final Map<Document, CollateralActivationDocumentSettings> activationSettingsByDocument, final MethodExecutionContext ctx) {
        if (collateral == null) {
            return;
        }
        Collateral managedCollateral = find(Collateral.class, collateral.getId());
        managedCollateral.getCollateralActivationDocumentSettings().clear();

        for (Document document : activationSettingsByDocument.keySet()) {
            if (document == null)
            {
                continue;
            }
            CollateralActivationDocumentSettings setting = find(CollateralActivationDocumentSettings.class, activationSettingsByDocument.get(document).getId());
            Document doc = find(Document.class, document.getId());
            doc.setActualPrimaryOfCollateral(managedCollateral);
            doc.setCollateralActivationDocumentSetting(setting);
            managedCollateral.getCollateralActivationDocumentSettings().add(setting);
            managedCollateral.setDocumentCreationMethod(setting.getDocumentCreationMethod());
            save((AuditedEntity) doc, ctx);
        }
        save(managedCollateral, ctx);
    }

    /**
     * True if a main debtor partner of any linked loan, reloaded by id, is CORPORATE and has a
     * non-empty fscsClientRating rating.
     */
    private boolean hasCorporateLoan(final Collateral collateral) {
        if (collateral == null) {
            return false;
        }
        for (PartnerLoanRole mainDebtor : getMainDebtorsOfActiveLoans(collateral)) {
            if (mainDebtor != null && mainDebtor.getPartner() != null) {
                Partner partner = find(Partner.class, mainDebtor.getPartner().getId());
                if (Partner.ClientCategories.CORPORATE.getText().equals(partner.getClientCategory())
                        && (partner.getFscsClientRating() != null && !StringUtils.isEmpty(partner.getFscsClientRating().getClientRating()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Main debtor roles of every loan linked to the collateral, with partners fetched; the query
     * has no state filter. Returns an empty list instead of null.
     */
    private List<PartnerLoanRole> getMainDebtorsOfActiveLoans(final Collateral collateral) {
        if (collateral == null) {
            return new ArrayList<>();
        }
        List<PartnerLoanRole> result = runJPQLQuery(
                "SELECT DISTINCT mainDebtor "
                        + "FROM BasicLoan loan JOIN loan.mainDebtor mainDebtor LEFT JOIN FETCH mainDebtor.partner LEFT JOIN FETCH mainDebtor.sjmPartner "
                        + "LEFT JOIN loan.loanCollateralLinks link1 "
                        + "WHERE link1.collateral=?",
                PartnerLoanRole.class,
                new Object[]{collateral});
        if (CollectionUtils.isEmpty(result)) {
            return new ArrayList<>();
        }
        return result;
    }

    /**
     * The workflow may start only if the collateral type settings enable release of collateral and
     * a corporate linked loan exists. A bill-of-exchange collateral also needs a document creation
     * method that is set and is not EXTERNAL_OUTSIDE_CS, and its documents must be accepted by
     * areDocumentsFineForStartReleaseOfCollateralWorkflow.
     */
    @Override
    public boolean canStartReleaseOfCollateralWorkflow(final Collateral collateral) {
        if (collateral == null) {
            return false;
        }
        Collateral coll = find(Collateral.class, collateral.getId());
        if (!Boolean.TRUE.equals(coll.getCollateralAsset().getCollateralTypeSettings().getReleaseOfCollateral())) {
            return false;
        }
        if (!hasCorporateLoan(coll)) {
            return false;
        }
        if (coll instanceof CollateralBillOfExchange) {
            String documentCreationMethod = collateralActivationSettingsManager.getCollateralActivationDocumentCreationMethod(coll);
            if (StringUtils.isEmpty(documentCreationMethod) || Document.ActivationDocumentCreationMethods.EXTERNAL_OUTSIDE_CS.name().equals(documentCreationMethod)) {
                return false;
            }
            return collateralActivationSettingsManager.areDocumentsFineForStartReleaseOfCollateralWorkflow(coll);
        }
        return true;
    }
	
	
	/**
	 * The flag is added and the collateral saved only in EOD mode when not offline. In any other
	 * mode nothing happens, so the workflow branch of sendNotifOnTermination sends no 3026 either.
	 */
	private void markForReleaseOfCollateralWorkflow(Collateral collateral, MethodExecutionContext ctx) {
		if (collateral == null) {
			return;
		}
		
		MethodExecutionContext context = MethodExecutionContextTreadLocal.get();
		if (context != null && context instanceof CSMethodExecutionContext && ((CSMethodExecutionContext)context).isEodMode()) {
			if ((((CSMethodExecutionContext)context)).isOfflineMode()) {
				return;
			} else {
				batchManager.addProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", collateral);
				save(collateral, ctx);
			}
		}
	}
	
	/**
	 * The allowed types come from a comma-separated system property that is read on every call. A
	 * null document is not allowed.
	 */
	private boolean isAllowedBOEDocument(Document document) {
		if (document == null) {
			return false;
		}
		Set<String> allowedBOETypes = ConverterUtil.split(systemPropertyManager.getPropertyValueAsString("cscollateral", "Document", "AllowedBOEDocumentTypesForProtocolDocument"), ",");
		return allowedBOETypes.contains(document.getDocumentType());
	}
	
	/**
	 * For each collateral, fires notification 3060 with the identifiers of its allowed primary
	 * documents joined by commas, using the DUID or, when there is none, the csDocumentNumber.
	 * Returns the collaterals in input order, each mapped to those identifiers, and
	 * finishReleaseOfCollateralWorkflowForBOEs passes this map to the process request.
	 */
	private LinkedHashMap<Collateral, Set<String>> send3060(List<Collateral> terminatedCollaterals, MethodExecutionContext ctx) {
		
		LinkedHashMap<Collateral, Set<String>> result = new LinkedHashMap<>();
		
		if (terminatedCollaterals == null || terminatedCollaterals.isEmpty()) {
			return result;
		}
		
		for (Collateral collateral : terminatedCollaterals) {			
			if (collateral == null) {
				continue;
			}
			result.put(collateral, new HashSet<>());
			Set<Document> actualPrimaryDocuments = collateralActivationSettingsManager.getActualPrimaryDocuments(collateral);
			String documentDUIDs = "";
			
			for (Document primaryDocument : actualPrimaryDocuments) {				
				if (primaryDocument == null) {
					continue;
				}
				if (!StringUtils.isEmpty(documentDUIDs)) {
					documentDUIDs = documentDUIDs + ",";
				}
				
				String duid = (primaryDocument.getDuid() != null ? primaryDocument.getDuid() : primaryDocument.getCsDocumentNumber());
				
				if (this.isAllowedBOEDocument(primaryDocument)) {
					documentDUIDs = documentDUIDs + duid;
					result.get(collateral).add(duid);
				}
			}
			
			Map<String, Object> customAttrs = new HashMap<>();
			customAttrs.put("documentDUID", documentDUIDs);
			logger.info("Sending notification 3060 for collateral: " + collateral.getCollateralID());
			notificationManager.fireNotification("3060", (BusinessEntityHolder) collateral, customAttrs, ctx);
		}
		
		return result;
	}
	
	/**
	 * Fires notification 3070 with the loan id and the collateral code. The returned map is always
	 * empty.
	 */
	private LinkedHashMap<Collateral, Set<String>> send3070(Collateral collateral, BasicLoan basicLoan, MethodExecutionContext ctx) {
		
		LinkedHashMap<Collateral, Set<String>> result = new LinkedHashMap<>();
		
		if (collateral == null || basicLoan == null) {
			return result;
		}
		
		Map<String, Object> customAttrs = new HashMap<>();
		customAttrs.put("basicLoanId", basicLoan.getId());
		customAttrs.put("collateralCode", collateral.getCollateralAsset().getCollateralTypeSettings().getCollateralCode());
		logger.info("Sending notification 3070 for collateral: " + collateral.getCollateralID());
		notificationManager.fireNotification("3070", (BusinessEntityHolder) collateral, customAttrs, ctx);
		
		return result;
	}
	
	/**
	 * Runs the release-of-collateral workflow for collaterals that are marked by flag or have
	 * termination method FALSE and whose termination notification has not been sent. Every
	 * collateral found gets the flag, so both selections are treated alike. They are split into
	 * bill-of-exchange and other collaterals, and into manual (method FALSE) and automatic ones.
	 * They are then processed in the order manual BOEs, automatic BOEs, manual others, automatic
	 * others.
	 */
	public void finishReleaseOfCollateralWorkflow(MethodExecutionContext ctx) {	
		String jpql = "select collateral from " + Collateral.class.getSimpleName() + " collateral" +
				" where (processingFlags like :markedForRCW or collateralTerminationMethod = FALSE)" +
				" AND (notificationoOfTerminationSent is null or notificationoOfTerminationSent = FALSE) ";
		TypedQuery<Collateral> query = getEntityManager().createQuery(jpql, Collateral.class);
		// The pattern requires the flag to follow a comma inside the stored processing flags text.
		query.setParameter("markedForRCW", "%,MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW%");
		List<Collateral> collaterals = query.getResultList();
		if (CollectionUtils.isEmpty(collaterals)) {
			return;
		}	
				
		List<Collateral> manualTerminatedBOEs = new ArrayList<>();
		List<Collateral> autoTerminatedBOEs = new ArrayList<>();
		List<Collateral> manualTerminatedOthers = new ArrayList<>();
		List<Collateral> autoTerminatedOthers = new ArrayList<>();
		
		for(Collateral collateral : collaterals) {
			collateral = find(Collateral.class, collateral.getId());
			// touches the lazy associations so they are loaded
			collateral.getCollateralAsset().getCollateralTypeSettings().getCollateralCode();
			batchManager.addProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", collateral);
			
			if (collateral instanceof CollateralBillOfExchange) {
				if (Boolean.FALSE.equals(collateral.getCollateralTerminationMethod())) {
					manualTerminatedBOEs.add(collateral);
				} else {
					autoTerminatedBOEs.add(collateral);
				}
			} else {
				if (Boolean.FALSE.equals(collateral.getCollateralTerminationMethod())) {
					manualTerminatedOthers.add(collateral);
				} else {
					autoTerminatedOthers.add(collateral);
				}
			}
		}
		
		// BOE groups are formed starting from the highest id.
		manualTerminatedBOEs.sort(Comparator.comparingLong(AbstractBaseEntity::getId).reversed());
		this.finishReleaseOfCollateralWorkflowForBOEs(manualTerminatedBOEs, ctx);
		
		autoTerminatedBOEs.sort(Comparator.comparingLong(AbstractBaseEntity::getId).reversed());
		this.finishReleaseOfCollateralWorkflowForBOEs(autoTerminatedBOEs, ctx);
		
		this.finishReleaseOfCollateralWorkflowForOthers(manualTerminatedOthers, false, ctx);
		
		this.finishReleaseOfCollateralWorkflowForOthers(autoTerminatedOthers, true, ctx);
	}
	
	/**
	 * Processes BOE collaterals in list order. Every collateral gets its termination method
	 * cleared and its notification marked sent, even when it is skipped. A collateral that is
	 * still flagged leads a group: its cross collaterals from this list, and other flagged
	 * collaterals with the same main debtor CLUID, join it and lose their flag so they do not lead
	 * again. Notification 3060 is sent for the group and a process request is started, and request
	 * failures are only logged. The whole list is saved at the end.
	 */
	private void finishReleaseOfCollateralWorkflowForBOEs(List<Collateral> collaterals, MethodExecutionContext ctx) {
		if (CollectionUtils.isEmpty(collaterals)) {
			return;
		}
		
		for (Collateral collateral : collaterals) {
			
			collateral.setCollateralTerminationMethod(null);
			collateral.setNotificationoOfTerminationSent(true);
			
			if (!batchManager.hasProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", collateral)) {
				continue;
			}
	
			List<Collateral> terminatedCollaterals = new ArrayList<>();
			terminatedCollaterals.add(collateral);
			List<Collateral> crossCollaterals = this.getCrossCollaterals(collateral);
			
			for (Collateral crossCollateral : crossCollaterals) {
				// Example: for the list C3, C2, C1 where C3 and C1 share a main debtor, C3 leads
				// C3 and C1, C2 leads alone, and C1 is then skipped.
				collaterals.stream().filter(coll -> coll.getId().equals(crossCollateral.getId()))
					.forEach(coll -> {
						batchManager.removeProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", coll);
						terminatedCollaterals.add(coll);
					});
			}
			
			Partner mainDebtor = this.getMainDebtor(collateral);
			collaterals.stream()
						.filter(coll -> !coll.getId().equals(collateral.getId()) && batchManager.hasProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", coll))
						.filter(coll -> this.getMainDebtor(coll).getCluid().equals(mainDebtor.getCluid()))
						.forEach(coll -> {
							batchManager.removeProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", coll);
							terminatedCollaterals.add(coll);
						});
			
			LinkedHashMap<Collateral, Set<String>> terminatedCollateralsMap = this.send3060(terminatedCollaterals, ctx);
			
			try {
				new LoanAndCollateralServiceWrapper().startProcessRequest(terminatedCollateralsMap);
			} catch(cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.Fault e) {
				e.printStackTrace();
				logger.error("Release of Collateral Worlkflow / startProcessRequest failed: " + e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Release of Collateral Worlkflow / startProcessRequest failed: " + e.getMessage());
			}
		
			// The leader loses both the workflow flag and the loan termination flag after its
			// request.
			batchManager.removeProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", collateral);
			batchManager.removeProcessingFlag("TERMINATE_COLLATERAL_DUE_TO_LOAN_TERMINATION", collateral);
		}
		
		this.saveBatch(collaterals, ctx);
	}
	
	/**
	 * Processes non-BOE collaterals sorted by collateral code. For each, notification 3070 is sent
	 * for its relevant loans and the latest loan is chosen. Collaterals with a latest loan are
	 * kept in a map ordered by id from highest down. Each still-flagged collateral then leads a
	 * group as in the BOE variant, but the group carries each collateral's loan and the main
	 * debtor comes from the leader's loan. Collaterals without any loan get no process request and
	 * keep their flags. All collaterals are saved at the end.
	 */
	private void finishReleaseOfCollateralWorkflowForOthers(List<Collateral> collaterals, boolean isAutomaticTermination, MethodExecutionContext ctx) {
		if (CollectionUtils.isEmpty(collaterals)) {
			return;
		}
		collaterals = collaterals.stream().sorted((a, b) -> a.getCollateralAsset().getCollateralTypeSettings().getCollateralCode().compareTo(b.getCollateralAsset().getCollateralTypeSettings().getCollateralCode())).collect(Collectors.toList());
		
		TreeMap<Collateral, BasicLoan> collateralsWithLoans = new TreeMap<>(Comparator.comparingLong(AbstractBaseEntity::getId).reversed());
		
		for (Collateral collateral : collaterals) {
			collateral.setCollateralTerminationMethod(null);
			collateral.setNotificationoOfTerminationSent(true);
			List<BasicLoan> loans = getActiveLoans(collateral);
			BasicLoan latestLoan = null;
			
			// With the loan termination flag, the freshly terminated loans are added and the
			// first, most recently terminated one is chosen. If there are no fresh ones, the
			// latest terminated loan is added instead. Without the flag, the newest active loan is
			// chosen.
			if (batchManager.hasProcessingFlag("TERMINATE_COLLATERAL_DUE_TO_LOAN_TERMINATION", collateral)) {
				List<BasicLoan> terminatedLoans = this.getFreshlyTerminatedLoans(collateral);				
				if (!CollectionUtils.isEmpty(terminatedLoans)) {
					loans.addAll(terminatedLoans);
					latestLoan = terminatedLoans.get(0);
				} else {
					latestLoan = this.getLatestTerminatedLoan(collateral);
					if (latestLoan != null) {
						loans.add(latestLoan);
					}
				}
			} else {						
				latestLoan = this.getLatestActiveLoan(collateral);
			}
			// Fallback: the latest terminated loan is chosen, and it is added to the 3070 list
			// only if no loan was collected.
			if (latestLoan == null) {
				latestLoan = getLatestTerminatedLoan(collateral);
				if (latestLoan != null && CollectionUtils.isEmpty(loans)) {	
					loans.add(latestLoan);
				}
			}
			for (BasicLoan loan : loans) {
				this.send3070(collateral, loan, ctx);
			}
			if (latestLoan != null) {
				collateralsWithLoans.put(collateral, latestLoan);
			}	
		}
		
		for (Collateral collateral : collateralsWithLoans.keySet()) {			
			if (!batchManager.hasProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", collateral)) {
				continue;
			}
			
			LinkedHashMap<Collateral, BasicLoan> terminatedCollateralsMap = new LinkedHashMap<>();
			terminatedCollateralsMap.put(collateral, collateralsWithLoans.get(collateral));			
			List<Collateral> crossCollaterals = this.getCrossCollaterals(collateral);
			
			for (Collateral crossCollateral : crossCollaterals) {
				collateralsWithLoans.keySet().stream().filter(coll -> coll.getId().equals(crossCollateral.getId()))
					.forEach(coll -> {
						batchManager.removeProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", coll);
						terminatedCollateralsMap.put(coll, collateralsWithLoans.get(coll));
					});
			}
			
			Partner mainDebtor = this.find(BasicLoan.class, collateralsWithLoans.get(collateral).getId()).getMainDebtor().getPartner();			
			collateralsWithLoans.keySet().stream()
											.filter(coll -> !coll.getId().equals(collateral.getId()) && batchManager.hasProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", coll))
											.filter(coll -> this.getMainDebtor(coll).getCluid().equals(mainDebtor.getCluid()))
											.forEach(coll -> {
												batchManager.removeProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", coll);
												terminatedCollateralsMap.put(coll, collateralsWithLoans.get(coll));
											});
			try {
				new LoanAndCollateralServiceWrapper().startProcessRequest(terminatedCollateralsMap, mainDebtor, isAutomaticTermination);
			} catch(cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.Fault e) {
				e.printStackTrace();
				logger.error("Release of Collateral Worlkflow / startProcessRequest failed: " + e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Release of Collateral Worlkflow / startProcessRequest failed: " + e.getMessage());
			}
			batchManager.removeProcessingFlag("TERMINATE_COLLATERAL_DUE_TO_LOAN_TERMINATION", collateral);
			batchManager.removeProcessingFlag("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW", collateral);
		}
		saveBatch(collaterals, ctx);
	}
	
	/**
	 * Terminated linked loans carrying the LOAN_RECENTLY_TERMINATED processing flag, latest
	 * termination date first and nulls last.
	 */
	private List<BasicLoan> getFreshlyTerminatedLoans(Collateral collateral) {		
		if (collateral == null) {
			return new ArrayList<>();
		}
		
		List<BasicLoan> results = runJPQLQuery("SELECT loan FROM BasicLoan loan LEFT JOIN loan.loanCollateralLinks link1 WHERE loan.state = ? and link1.collateral = ? and loan.processingFlags like '%LOAN_RECENTLY_TERMINATED%' ORDER BY loan.terminationDate DESC NULLS LAST", 
				BasicLoan.class, 
				new Object[]{"Terminated", collateral}); 
		
		if (CollectionUtils.isEmpty(results)) {
			return new ArrayList<>();
		}
		
		return results;
	}
	
	/**
	 * The linked loan in state Terminated with the latest termination date, or null.
	 */
	private BasicLoan getLatestTerminatedLoan(Collateral collateral) {
		if (collateral == null) {
			return null;
		}
		
		List<BasicLoan> results = runJPQLQuery("SELECT loan FROM BasicLoan loan LEFT JOIN loan.loanCollateralLinks link1 WHERE loan.state = ? and link1.collateral = ? ORDER BY loan.terminationDate DESC NULLS LAST", 
				BasicLoan.class, 
				new Object[]{"Terminated", collateral}); 
		
		if (CollectionUtils.isEmpty(results)) {
			return null;
		}
		
		return results.get(0);
	}
	
	/**
	 * The newest active linked loan according to BasicLoanComparatorNewestFirst, or null.
	 */
	private BasicLoan getLatestActiveLoan(Collateral collateral) {
		if (collateral == null) {
			return null;
		}
		
		List<BasicLoan> basicLoans = this.getActiveLoans(collateral);
		
		if (CollectionUtils.isEmpty(basicLoans)) {
			return null;
		}
		basicLoans.sort(new BasicLoanComparatorNewestFirst());
		return basicLoans.get(0);
	}

	/**
	 * Loans linked to the collateral in state active. Returns an empty list instead of null.
	 */
	private List<BasicLoan> getActiveLoans(Collateral collateral) {		
		if (collateral == null) {
			return new ArrayList<>();
		}		
		List<BasicLoan> result = runJPQLQuery("SELECT loan FROM BasicLoan loan LEFT JOIN loan.loanCollateralLinks link1 WHERE loan.state = ? and link1.collateral = ? ", BasicLoan.class, new Object[]{"active", collateral}); 
		if (CollectionUtils.isEmpty(result)) {
			return new ArrayList<>();
		}
		
		return result;
	}
	
	/**
	 * Collaterals connected to any loan of this one through getAllLoansForCollateral, with the
	 * collateral itself removed by id. A collateral shared by two loans appears twice. Having no
	 * loans is logged as an error and gives an empty list.
	 */
	public List<Collateral> getCrossCollaterals(Collateral collateral) {
		List<Collateral> result = new ArrayList<>();
		
		if (collateral == null) {
			return result;
		}
		
		List<BasicLoan> loans = this.getAllLoansForCollateral(collateral);
		
		if (CollectionUtils.isEmpty(loans)) {
			logger.error("Cannot find any loans for collateral: " + collateral);
			return result;
		}
		
		for (BasicLoan basicLoan : loans) {
			result.addAll(loanManager.getConnectedCollaterals(basicLoan));
		}
		
		result.removeIf(coll -> coll.getId().equals(collateral.getId()));
		
		return result;
	}

	/**
	 * True when any primary document of the collateral has a borrowed value set.
	 */
	public boolean hasBorrowedPrimaryDocument(Collateral collateral) {
		if (collateral == null) {
			return false;
		}
		return collateralActivationSettingsManager.getPrimaryDocuments(collateral).stream().anyMatch(document -> document.getBorrowed() != null);
	}
	
	/**
	 * Returns null when an INTERNAL notification 3100 was already sent for the collateral,
	 * whatever its state. Otherwise it returns true for a preactivated or activated collateral and
	 * false for other states. A null id gives false.
	 */
	public Boolean availableForBorrowDocuments(Long collateralId) {
		if (collateralId == null) {
			return false;
		}
		Collateral collateral = find(Collateral.class, collateralId);
		boolean available = Arrays.asList(Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText()).contains(collateral.getState());
		if(!CollectionUtils.isEmpty(notificationManager.wasNotificationSent(collateral, "3100", TaskNotification.NotificationTypes.INTERNAL))) {
			return null;
		}
		return available;
	}
	
	/**
	 * The main debtor partner chosen by MainDebtorComparator among all main debtor roles of the
	 * collateral, or null when there are none.
	 */
	@Override
	public Partner getMainDebtor(Collateral collateral) {
		if (collateral == null) {
			return null;
		}
		
		List<PartnerLoanRole> mainDebtors = this.getAllMainDebtors(collateral);
		
		if (CollectionUtils.isEmpty(mainDebtors)) {
			return null;
		}
		
		// reloads each role and touches its associations so they are loaded
		for (PartnerLoanRole mainDebtor : mainDebtors) {
			if (mainDebtor == null) {
				continue;
			}
			mainDebtor = find(PartnerLoanRole.class, mainDebtor.getId());
			mainDebtor.getLoanOfMainDebtor().getId();
			mainDebtor.getPartner();
		}
		
		// Each role was found again and its loan and partner touched so the comparator can read
		// them. The sort runs on the list returned by getAllMainDebtors.
		mainDebtors.sort(new MainDebtorComparator());
		return mainDebtors.get(0).getPartner();
	}
	

	/**
	 * Only bill-of-exchange assets can need notification 3036. It is not needed when the
	 * collateral has actual primary documents, every one of them has an activation document
	 * setting, and hasMainDebtorWithoutRxRating is true. Every other bill-of-exchange case needs
	 * it.
	 */
	private boolean needsLegacyTerminationNotification(Collateral collateral) {
		if (collateral == null) {
			return false;
		}
		collateral = find(Collateral.class, collateral.getId());
		if (collateral.getCollateralAsset() != null && collateral.getCollateralAsset() instanceof BillOfExchangeAsset) {
			if (!CollectionUtils.isEmpty(collateral.getActualPrimaryDocuments()) &&
					!collateral.getActualPrimaryDocuments().stream().anyMatch(document -> document.getCollateralActivationDocumentSetting() == null) &&
					hasMainDebtorWithoutRxRating(collateral)) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * True when some main debtor's fscsClientRating passes partnerManager.isRxRating.
	 */
	private boolean hasMainDebtorWithoutRxRating(Collateral collateral) {
		if (collateral == null) {
			return false;
		}
		return getAllMainDebtors(collateral).stream().anyMatch(debtor -> partnerManager.isRxRating(debtor.getPartner().getFscsClientRating()));
	}
	
	
	/**
	 * Collaterals whose registrar entry number is one of the given numbers and that have a
	 * provider with exactly this description. Empty numbers or an empty description give an empty
	 * set. If no states are given, they default to modeled, approved, preactivated, activated and
	 * terminated.
	 */
	public Set<Collateral> getCollateralsByPledgeRegistryEntryNumberAndProvider(Set<String> pledgeRegistryEntryNumbers, String collateralProviderDescription, List<String> collateralStates) {
		Set<Collateral> result = new HashSet<>();
		
		if (CollectionUtils.isEmpty(pledgeRegistryEntryNumbers) || StringUtils.isEmpty(collateralProviderDescription)) {
			return result;
		}
		
		if (CollectionUtils.isEmpty(collateralStates)) {
			collateralStates = Arrays.asList(Collateral.States.MODELED.getText(), Collateral.States.APPROVED.getText(), Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText(), Collateral.States.TERMINATED.getText());
		}
		
		String jpql = "select collateral from " + Collateral.class.getSimpleName() + " collateral inner join collateral.collateralProviders providers where collateral.pledgeRegistrarEntryNo in :prens and collateral.state in :states and providers.partnerDescription = :description";
		TypedQuery<Collateral> query = getEntityManager().createQuery(jpql, Collateral.class);
		query.setParameter("prens", pledgeRegistryEntryNumbers);
		query.setParameter("description", collateralProviderDescription);
		query.setParameter("states", collateralStates);
		List<Collateral> collaterals = query.getResultList();
		if (CollectionUtils.isEmpty(collaterals)) {
			return result;
		}
		
		result.addAll(collaterals);
		
		return result;
	}

}
