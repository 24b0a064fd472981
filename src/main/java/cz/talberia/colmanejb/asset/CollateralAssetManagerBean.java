/*
 * Manages collateral assets inside a stateless EJB. It validates and saves assets, turning a new
 * generic asset into the concrete class named by its subtype settings and giving it a covering
 * collateral, change items and a loan link. It deletes assets together with their orphaned
 * documents, insurances and watchdog matches. Partner roles on an asset are mirrored as collateral
 * providers on each of its collaterals, through create, update and delete dispatchers that branch
 * on the asset type. Other paths copy an asset for a modeling scenario, generate valuations when a
 * collateral is activated and answer many fetch-join queries. The two-argument saveBusiness stores
 * the execution context in MethodExecutionContextTreadLocal before processing, and
 * createCollateralByAsset and changeBySubtypeSettings read it from there, so they rely on that
 * step having run first.
 */
package cz.talberia.colmanejb.asset;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.lifeinsurance.LifeInsuranceAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.NonExistentBuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonExistentBuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PlannedLot;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.ReceivableOwner;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.watchdog.FunctionalUnitMatch;
import cz.talberia.colman.model.watchdog.WatchdogAbstractRealEstate;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.DefaultValueManager;
import cz.talberia.colmanapi.allocation.SchemaHelper;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.collateral.CollateralSubtypeSettingsManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.insurance.InsuranceManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanapi.sequence.CSSequenceManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanapi.valuation.ValuationManager;
import cz.talberia.colmanejb.modeling.connect.util.LoanCollateralConnectionHelper;
import cz.talberia.colmanejb.util.DeleteUtil;
import cz.talberia.colmanejb.util.PartnerRoleComparatorByCluid;
import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.businessmethod.BaseSaveMethod;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.annotation.ModuleUtils;
import hu.appello.webdp.model.statemachine.EntityInfo;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang3.BooleanUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import cz.talberia.colman.integration.utils.ErrorHandlerUtil;
import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.audit.BusinessHistoryHolder;
import cz.talberia.colman.model.audit.BusinessHistoryInterface;
import cz.talberia.colman.model.collateralsandassets.CollateralFunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.PortfolioGurantee;
import cz.talberia.colman.model.collateralsandassets.movable.MeanOfTransport;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colman.model.collateralsandassets.other.OtherAsset;
import cz.talberia.colman.model.collateralsandassets.other.OtherAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.Building;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumber;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableBankAccount;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.collateralsandassets.security.SecurityCustodian;
import cz.talberia.colman.model.daughtercompanies.DCCollateralAsset;
import cz.talberia.colman.model.daughtercompanies.DCLoan;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.history.CollateralAssetHistory;
import cz.talberia.colman.model.history.CollateralAssetItemHistory;
import cz.talberia.colman.model.history.CollateralHistory;
import cz.talberia.colman.model.history.InsuranceHistory;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.ModelingAssetRelation;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.AccountOwner;
import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman.model.partner.BoeDebtor;
import cz.talberia.colman.model.partner.BoeEmitter;
import cz.talberia.colman.model.partner.BoeEndorsement;
import cz.talberia.colman.model.partner.BoeRemitter;
import cz.talberia.colman.model.partner.DepositBank;
import cz.talberia.colman.model.partner.FinancialGuaranteeIssuer;
import cz.talberia.colman.model.partner.FscsClientRating;
import cz.talberia.colman.model.partner.GuaranteeIssuer;
import cz.talberia.colman.model.partner.LifeInsCollector;
import cz.talberia.colman.model.partner.LifeInsInsuranceCompany;
import cz.talberia.colman.model.partner.LifeInsInsuredPerson;
import cz.talberia.colman.model.partner.MovableOwner;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.OtherAssetOwner;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerSearch;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.partner.RecievableSubdebtor;
import cz.talberia.colman.model.partner.SecurityEmitter;
import cz.talberia.colman.model.partner.SecurityOwner;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colman.model.workout.DCRealizationRevenue;
import cz.talberia.colman.model.workout.RealizationRevenue;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.collateral.EligibilityManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanejb.modeling.connect.util.LoanAssetConnectionHelper;
import cz.talberia.colmanejb.rule.CSCollateralRuleContainer;
import cz.talberia.colmanejb.util.ApprovalStateUtil;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;
import cz.talberia.colmanejb.util.LuhnAlgorithm;
import cz.talberia.colmanejb.util.PartnerComparatorByCluid;
import cz.talberia.integration.CSValidationException;
import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.annotation.WebdpModule;
import hu.appello.webdp.model.association.AssociationModificationInfo;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BaseEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.rule.WebdpRule;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.util.BeanUtils;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import org.hibernate.proxy.HibernateProxy;

/**
 * Keeps the collateral providers in step with the partner roles of a collateral asset. The work
 * dispatches on the concrete asset type. An asset of any type not listed in a method causes no
 * action there.
 * <p>
 * Stateless bean for collateral assets: creates the covering collateral for a new asset, adds
 * default partner roles from the modeling owner, and runs the fetch-join queries that load lazy
 * parts.
 * <p>
 * Stateless bean that links partner roles (life insurance company, guarantee issuer, deposit bank)
 * to assets from code-list codes. It also answers whether an asset has active collaterals.
 */
@Stateless
public class CollateralAssetManagerBean extends AbstractManager implements CollateralAssetManager {
	/**
	 * Positional JPQL update that detaches every child asset from a parent. delete binds the asset
	 * being removed, so no remaining row references it as parentCollateralAsset when that asset is
	 * deleted.
	 */
	private static final String UPDATE_ASSETS_BY_PARENT = "update CollateralAsset a set a.parentCollateralAsset = null where a.parentCollateralAsset = ?";

	/**
	 * Used only for debug messages about collateral provider saves and for errors raised while
	 * clearing or closing a private EntityManager.
	 */
	private static final Logger logger = LoggerFactory.getLogger(CollateralAssetManagerBean.class);

	/**
	 * Passed to DeleteUtil together with the caught exception when deleting an asset fails.
	 */
	@EJB
	private SchemaHelper schemaHelper;

	@EJB
	private ChangeItemManager changeItemManager;

	@EJB
	private CSSequenceManager sequenceManager;
	@EJB
	private CollateralManager collateralManager;

		@EJB
	private CollateralSubtypeSettingsManager collateralSubtypeSettingsManager;

	@EJB
	private CollateralAssetBatchManager collateralAssetBatchManager;

	@EJB
	private BusinessEntityManager businessEntityManager;
	
	@EJB
	private DefaultValueManager defaultValueManager;

	@EJB
	private LoanCollateralConnectionHelper connectionHelper;

	@EJB
	private RuleExecutor	ruleExecutor;

	@EJB
	private ModelingManager	modelingManager;

	@EJB
	private CSBatchManager	batchManager;

	@EJB
	private ValuationManager valuationManager;

	@EJB
	private CodeListManager codeListManager;

	@EJB
	private PartnerManager partnerManager;

	@EJB
	private SystemPropertyManager systemPropertyManager;

	@EJB
	private DescriptionManager descriptionManager;

	/**
	 * Reference to this bean's own business interface. findCollateralsForAsset and
	 * hasActiveCollateralToAsset are called through it in delete and getMainDebtorsOfAsset, so
	 * those calls go through the container rather than directly on this instance.
	 */
	@EJB
	private CollateralAssetManager collateralAssetManager;

	@EJB
	private InsuranceManager insuranceManager;
	
	/**
	 * Computes the base value of an asset when a collateral is activated under revaluation handler
	 * "5".
	 */
	@EJB
	private CollateralAssetBatchBaseValue baseValueCalculator;

	@EJB
	private PropertyCertificateManager propertyCertificateManager;


    @EJB
    private FunctionalUnitManager functionalUnitManager;

	/**
	 * Client ratings whose default date counts in determinateMinDefaultDate. The match is an
	 * exact, case-sensitive list lookup, so "r1" or "R1 " does not qualify.
	 */
	private static final List<String> RX_RATINGS = Lists.newArrayList("R1","R1A","R1B","R2A","R2B","R2C","R3","R4","R5","L");

	/**
	 * Vrati null ak je mozne otvorit okno pre REV, inak kluc chybovej spravy
	 */
	public String testRevEvaluationWindowOpenable(CollateralAsset entity) {
		// The asset is reloaded by id, so the checks below read its stored items and collaterals
		// rather than the caller's copy; an entity without an id fails the assertion before any
		// query. The checks run in a fixed order and the first one that fails decides the key: no
		// items at all, then only planned or non-existent items, then no collateral with
		// providers. Example: an asset whose sole item is a PlannedLot returns
		// "cscollateral/revRequestUnavailable" without looking at collaterals.
		Assert.notNull(entity);
		Assert.notNull(entity.getId());
		entity = find(CollateralAsset.class, entity.getId());
		
		if (entity.getAssetItems().isEmpty()) {
			return "cscollateral/realestatesnotexist";
		}

		boolean result = false;
		// Stops at the first item that is none of NonExistentBuildingREAI,
		// NonExistentBuildingUnitREAI or PlannedLot; one such registered item is enough.
		for (CollateralAssetItem item : entity.getAssetItems()) {
			// Ak je existujuca nehnutelnost
			if (!(item instanceof NonExistentBuildingREAI) && !(item instanceof NonExistentBuildingUnitREAI)
					&& !(item instanceof PlannedLot)) {
				result = true;
				break;
			}
		}

		if (!result) {
			return "cscollateral/revRequestUnavailable";
		}

		// One collateral with a non-empty provider set is enough. A null provider set is treated
		// like an empty one, and an asset with no collaterals falls through to the provider error.
		for (Collateral collateral : entity.getCollaterals()) {
			if (null != collateral.getCollateralProviders() && !collateral.getCollateralProviders().isEmpty()) {
				return null;
			}
		}

		return "cscollateral/collateralprovidernotexist";

	}

	/** {@inheritDoc} */
	@Override
	public void delete(CollateralAsset asset, MethodExecutionContext executionContext) {
		try {
			// Works on a freshly found managed asset, so its documents, insurances and history
			// collections can be changed and flushed in this persistence context.
			asset = getCrudManager().find(CollateralAsset.class, asset.getId());

			// Collects every document whose links are cut in the loops below, so the decision
			// whether to delete it is made once, after all links are gone. The set keeps a
			// document shared by several collaterals from being handled twice.
			Set<Document> docs = Sets.newHashSet();
			for(Collateral collateral : collateralAssetManager.findCollateralsForAsset(asset)) {
				// Both sides of each many-to-many link are cleared (document to collateral,
				// document to asset and asset to document), so the flush writes consistent join
				// rows.
				List<Document> documents = collateralManager.getCollateralDocuments(collateral.getId());
				for (Document document : documents) {
					document.getCollaterals().remove(collateral);
					document.getAssets().remove(asset);
					asset.getDocuments().remove(document);
					docs.add(document);
				}
			}

			// unlink the remaining documents from the asset
			for (Document document : Lists.newArrayList(asset.getDocuments())) {
				// Iterates over a copy because the body removes entries from asset.getDocuments()
				// itself; documents not reached through any collateral are unlinked here.
				document.getAssets().remove(asset);
				asset.getDocuments().remove(document);
				docs.add(document);
			}

			for (Insurance insurance : asset.getInsurances()) {
				// Insurance documents lose their insurance reference and print documents lose
				// their insurance link. Both kinds join the candidate set, and each loop runs over
				// a copy for the same reason as above.
				for (Document document : Lists.newArrayList(insurance.getDocuments())) {
					document.setInsurance(null);
					insurance.getDocuments().remove(document);
					docs.add(document);
				}

				for (InternalDocument document : Lists.newArrayList(insurance.getPrnDocuments())) {
					document.getPrnInsuranceLinks().remove(insurance);
					insurance.getPrnDocuments().remove(document);
					docs.add(document);
				}
			}

			// Writes the unlinking to the database before each document is found again below, so
			// the emptiness checks see the links as they now stand.
			getEntityManager().flush();

			for (Document doc : docs) {
				// A document is deleted only when no asset, no collateral and, for an
				// InternalDocument, no print insurance link points to it any more. Example: a
				// document still attached to a collateral of another asset keeps a non-empty
				// collateral set and survives.
				doc = getCrudManager().find(Document.class, doc.getId());
				// getting a non-existent doc might happen when more assets are being deleted
				// the first attemp to delete the document will pass, while others, even if in the list collected by getDocuments() will result in null
				// this however will cause no harm - one delete run will succed
				if (doc != null) {
					boolean deletable = doc.getAssets().isEmpty() && doc.getCollaterals().isEmpty();
					deletable &= (!(doc instanceof InternalDocument) || ((InternalDocument) doc).getPrnInsuranceLinks().isEmpty());
					if (deletable) {
						getCrudManager().delete(doc, executionContext);
					}
				}
			}

			// clear references from child assets to the deleted asset
			getCrudManager().executeUpdate(UPDATE_ASSETS_BY_PARENT, asset);

			// Insurances are deleted through InsuranceManager only when the asset has any; an
			// empty or null set skips the call.
			if (CollectionUtils.isNotEmpty(asset.getInsurances())) {
				insuranceManager.deleteInsurances(asset, executionContext);
			}

			// Ak je typu FU, tak vymazem aj nehnutelnosti
			if (asset instanceof FunctionalUnit) {
				// For a functional unit, its property certificates are deleted without validation
				// and the collection is emptied, so the unit holds no references to them when it
				// is removed.
				FunctionalUnit fu = EntityUtil.unproxy(((FunctionalUnit) asset));
				for (PropertyCertificate propertyCertificate : fu.getPropertyCertificates()) {
					propertyCertificateManager.deletePCWithoutValidation(propertyCertificate, executionContext);
				}
				fu.getPropertyCertificates().clear();
				// Watchdog matches pointing at this unit are removed. Each match is first taken
				// out of the fuMatches collection of every real estate it lists and then deleted,
				// so no real estate keeps a reference to a deleted match.
				List<FunctionalUnitMatch> matches = getCrudManager().runJPQLQuery("SELECT match FROM FunctionalUnitMatch match where match.functionalUnit = ?", FunctionalUnitMatch.class, asset);
				for (FunctionalUnitMatch match : matches) {
					for (WatchdogAbstractRealEstate re : match.getRealEstates()) {
						re.getFuMatches().remove(match);
					}
					getCrudManager().delete(match, executionContext);
				}
			}

			// Removes any join rows for the asset left in CMS_ASSET_DOC_LINK directly in SQL,
			// keyed by the numeric asset id, after the entity-level unlinking above.
			getCrudManager().executeNativeSql("delete from CMS_ASSET_DOC_LINK where ASSETS_ID = " + asset.getId());

			// Flush followed by clear detaches every entity loaded so far, so the final find below
			// returns a fresh instance without the collections changed above.
			getCrudManager().getEntityManager().flush();
			getCrudManager().getEntityManager().clear();

			// zmazeme historiu
			asset = getCrudManager().find(CollateralAsset.class, asset.getId());
			// History records are emptied on the fresh instance before the asset itself is
			// deleted.
			asset.getAssetHistoryRecords().clear();
			getCrudManager().delete(asset, executionContext, false, true);

			getCrudManager().getEntityManager().flush();
			
		} catch (Exception e) {
			// Any exception thrown by the steps above is passed to
			// DeleteUtil.throwValidationExceptionIfNeeded with the schema helper, which decides
			// whether it surfaces as a validation error.
			DeleteUtil.throwValidationExceptionIfNeeded(e, schemaHelper);
		}
	}

	@Override
	public Boolean hasRightForOverrideMaxHaircut(MethodExecutionContext executionContext) {
        // Returns TRUE only when one of the user's role names equals the role configured in system
        // property cscollateral/CollateralAsset/overrideMaximumHaircatRole; the comparison is
        // exact and case-sensitive. The user is looked up by the context's user id through an
        // EJBHelper lookup of UserManager.
        Boolean hasRight = Boolean.FALSE;
        
        String overrideRole = systemPropertyManager.getSystemProperty("cscollateral/CollateralAsset/overrideMaximumHaircatRole").getValue();

        UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
        User user = userManager.findUserById(executionContext.getUserId());
        for (String userRole : user.getUserRoles()) {
            if (userRole.equals(overrideRole)) {
                hasRight = Boolean.TRUE;
                break;
            }
        }
        
        return hasRight;
	}
	
    private void validation(CollateralAsset asset, CollateralAsset assetInDB, MethodExecutionContext executionContext) {
		// The haircut limit applies only to an already stored asset whose type settings define a
		// maximum haircut. New assets, and settings without a maximum, skip the whole block,
		// including the flag reset in the else branch. Example: maximum 0.30 and given 0.40 make
		// compareTo return 1, so the override checks run; given 0.25 resets the override flag to
		// FALSE.
		if (asset.getCollateralTypeSettings() != null && asset.getCollateralTypeSettings().getMaxHaircut() != null && asset.getId() != null) {

	        BigDecimal maxHairCut = asset.getCollateralTypeSettings().getMaxHaircut();
            if (asset.getGivenHaircut() != null && asset.getGivenHaircut().compareTo(maxHairCut) > 0) {
                // check is there any h valuation in active state
            	boolean hActive = false;
                // Valuations are first checked on the stored asset. When the incoming asset's own
                // collection is not initialized, the fetch-join query in
                // getCollateralForNewValuation loads it so the loop below runs without lazy
                // loading.
                if (CollectionUtils.isNotEmpty(find(CollateralAsset.class, asset.getId()).getValuations())) {
                	CollateralAsset collateralAsset = asset;
                	if (!Hibernate.isInitialized(collateralAsset.getValuations())) {
                		collateralAsset = getCollateralForNewValuation(collateralAsset.getId());
                	}
                	for (Evaluation evaluation : collateralAsset.getValuations()) {
                		// An Active valuation of type H lifts the limit, and the first one found
                		// ends the search.
                		if ("Active".equals(evaluation.getState())
                				&& "H".equals(evaluation.getEvaluationType())) {
                			hActive = true;
                			break;
                		}
                	}
                }             
                
                // get if user has permission
                if (!hActive && changeGivenHaircutValue(asset, assetInDB, asset.getCurrentModeling() != null)) {
					if (!hasRightForOverrideMaxHaircut(executionContext)) {
                        // Without the override right the save stops with an error whose parameter
                        // is the maximum as a whole percent: 0.25 times 100 gives 25 and "25%".
                        // intValue truncates, so 0.255 is shown as "25%".
                        throw new ValidationException(new ValidationResult(
                                "cscollateral/valuationErrGivenHaircutTooBig", 
                                asset.getCollateralTypeSettings().getMaxHaircut()
                                        .multiply(NullSafeBigDecimalMethod.HUNDRED).intValue() + "%"));
                    } else {
                        String messageUnivId = "cscollateral/confirmHaircutOverride";
                        // With the right, an accepted confirmation (either the plain warning or
                        // the quick-edit one keyed by 0) sets the override flag. Otherwise a
                        // warning-type ValidationException is thrown, unless the flag was already
                        // set on the asset, which lets a previously confirmed override pass
                        // without asking again.
                        if (executionContext.isWarningAccepted(messageUnivId)
                                || executionContext.isWarningAccepted("quickEditSave", Long.valueOf(0L), messageUnivId)) {
                            asset.setFlagOverrideMaxHaircut(Boolean.TRUE);
                        } else {
                            // need users confirmation override error
                            if (!asset.getFlagOverrideMaxHaircut()) {
                                throw new ValidationException(messageUnivId, true);
                            }
                        }
                    }
                } 
            } else {
                asset.setFlagOverrideMaxHaircut(Boolean.FALSE);
            }
		}

		// Throws when two newly added partner roles in one association change share a CLUID. This
		// runs for every save that passes through validation, not only for the asset types listed
		// below.
		checkPartnerDuplication(executionContext);
		
		/* Kontrola na duplicnost partnerov */
		if (executionContext != null && executionContext.getTransitionExecutionContext() != null
			&& executionContext.getTransitionExecutionContext().getAssociationModificationInfo() != null) {
			// BoE
			if (asset instanceof BillOfExchangeAsset) {
				// For a foreign bill of exchange, the emitter's partner must not also appear among
				// the debtors changed in this transition; partnerManager raises
				// "cscollateral/sameDebtorEmitter" otherwise.
				if (BooleanUtils.isTrue(((BillOfExchangeAsset) asset).getIsForeign())) {
					partnerManager.checkPartnerDuplicity("cscollateral/sameDebtorEmitter",
						executionContext.getTransitionExecutionContext().getAssociationModificationInfo(),
						((BillOfExchangeAsset) asset).getEmitter(), "debtors");
				}

			}
		}
	}
	
	/**
	 * Answers whether the given haircut differs from its reference value. In quick edit, a newly
	 * created asset compares with the stored asset; an existing one compares with the new value of
	 * its first givenHaircut change item, or counts as changed when there is no such item. Outside
	 * quick edit, the stored asset passed in is compared as given. BigDecimal.equals also compares
	 * scale, so 0.3 against 0.30 counts as a change.
	 */
	private boolean changeGivenHaircutValue(CollateralAsset asset, CollateralAsset assetInDB, boolean quickEdit) {

		// If quick edit enabled and asset is not newly created - check if givenHaircut has changed
		// if true - use warning
		if (quickEdit) {
			if (assetInDB == null) {
				assetInDB = find(CollateralAsset.class, asset.getId());
			}

			if (modelingManager.isNewlyCreatedInModel(asset, asset.getCurrentModeling(), true)) {
				// change given haircut rate for newly created asset
				return !asset.getGivenHaircut().equals(assetInDB.getGivenHaircut());

			} else {
				for (AssetChangeItem assetChangeItem : assetInDB.getCollateralAssetChangeItem()) {
					if ("givenHaircut".equals(assetChangeItem.getFieldName())) {
						return !asset.getGivenHaircut().equals(new BigDecimal(assetChangeItem.getFieldNewValue()));
					}
				}

				return true;

			}
			
		} else {
			return !asset.getGivenHaircut().equals(assetInDB.getGivenHaircut());
		}
	}
	
	/**
	 * Checks that all asset items are of the item types allowed by the subtype settings.
	 */
	private void modifyTypeValidation(CollateralSubtypeSettings csts, CollateralAsset asset) {
		// The allowed item types setting is a comma-separated list of module/entity ids; spaces
		// are removed before splitting, so "a/X, a/Y" becomes ["a/X", "a/Y"]. An empty setting
		// disables the check. Otherwise items are fetched, and each item's implementation class,
		// converted by ModuleUtils to its module and entity id, must appear in the list, or
		// "cscollateral/mismatchingItemTypes" is thrown at the first mismatch.
		List<String> allowedBussEntityDescriptorStrings = null;
		String allowedItemTypes = csts.getAssetItemType();

		if (StringUtils.isNotEmpty(allowedItemTypes)) {
			// delete blank chars from allowed items
			allowedItemTypes = allowedItemTypes.replaceAll(" ", "");
			allowedBussEntityDescriptorStrings = Arrays.asList(allowedItemTypes.split(","));
		}

		if (allowedBussEntityDescriptorStrings != null) {
			collateralAssetBatchManager.fetchAssetItems(asset);
			if (CollectionUtils.isNotEmpty(asset.getAssetItems())) {
				for (CollateralAssetItem assetItem : asset.getAssetItems()) {
					CollateralAssetItem item = CollateralAssetBatchHelper.getImplementation(assetItem);
					if (!allowedBussEntityDescriptorStrings.contains(ModuleUtils.getModulAndEntityUrlForEntity(item.getClass()))) {
						throw new ValidationException("cscollateral/mismatchingItemTypes", false);
					}
				}
			}
		}
	}

    /**
     * Entry point of the save transition. For a stored asset it first reconciles type-specific
     * partner roles on the stored copy, detaches that copy and records it as the entity before
     * save. It then sets the execution context on the save method and in
     * MethodExecutionContextTreadLocal, and lets BaseSaveMethod.doProcess drive the actual save,
     * which ends in the three-argument saveBusiness.
     */
    public CollateralAsset saveBusiness(CollateralAsset entity, MethodExecutionContext executionContext) {
       
    	// stored state of a deposit asset
    	final CollateralAsset assetDb;
    	// Only deposit assets get their stored state captured. For every other type the
    	// three-argument save receives null, so its bank-code reference from the database is null
    	// too.
    	if (entity.getId() != null && entity instanceof DepositAsset) {
    		assetDb = find(DepositAsset.class, entity.getId());
    	} else {
    		assetDb = null;
    	}
        
        // Local class so doSave can use assetDb and executionContext from the enclosing call.
        class SaveMethod extends BaseSaveMethod<CollateralAsset, CollateralAsset> {
			SaveMethod(String name) {
				super(name);
			}

			@Override
			public CollateralAsset doSave(CollateralAsset entity) {
				// The saved type asset is found again by id, so doProcess continues with the
				// managed instance after the refresh inside saveBusiness.
				entity = saveBusiness(entity, assetDb, executionContext);

				// reload the saved asset
				return find(CollateralAsset.class, entity.getId());
			}

			@Override
			public CollateralAsset doProcess(CollateralAsset entity) {
				return super.doProcess(entity);
			}
		}

		SaveMethod saveMethod = new SaveMethod("saveMethod");

		// Check if field at originalEntity was not cleared
		if (entity.getId() != null) {
			// For each asset type whose stored copy has the partner role set, entityInfo is
			// created. For guarantees, the incoming roles that already carry an id are moved onto
			// the stored copy and saved.
			CollateralAsset collateralAsset = find(CollateralAsset.class, entity.getId());
			EntityInfo entityInfo = null;
			if (collateralAsset instanceof BillOfExchangeAsset) {
				if (((BillOfExchangeAsset) collateralAsset).getEmitter() != null) {
					entityInfo = new EntityInfo();
				}
			} else if (collateralAsset instanceof FinancialGuaranteeAsset) {
				if (((FinancialGuaranteeAsset) collateralAsset).getPortfolioGuarantee() != null) {
					handleFinancialGuaranteePortfolioGuarantee((FinancialGuaranteeAsset) collateralAsset, (FinancialGuaranteeAsset) entity, executionContext);
					entityInfo = new EntityInfo();
				}
				if (((FinancialGuaranteeAsset) collateralAsset).getIssuers() != null) {
					handleFinancialGuaranteeIssuers((FinancialGuaranteeAsset) collateralAsset, (FinancialGuaranteeAsset) entity, executionContext);
					entityInfo = new EntityInfo();
				}
			} else if (collateralAsset instanceof GuaranteeAsset) {
				if (((GuaranteeAsset) collateralAsset).getGuaranteeIssuer() != null) {
					handleGuaranteeIssuers((GuaranteeAsset) collateralAsset, (GuaranteeAsset) entity, executionContext);
					entityInfo = new EntityInfo();
				}
			} else if (collateralAsset instanceof DepositAsset) {
				if (((DepositAsset) collateralAsset).getAccountOvner() != null) {
					entityInfo = new EntityInfo();
				}
			} else if (collateralAsset instanceof ReceivableAsset) {
				if (((ReceivableAsset) collateralAsset).getOwner() != null) {
					entityInfo = new EntityInfo();

					// Change owner of newEntity
					if (((ReceivableAsset) entity).getOwner() != null) {
						// Owners are compared by partner CLUID. When the receivable owner changed,
						// the old owner's collateral providers lose their original-role reference
						// and are deleted, and the stored copy drops its owner.
						PartnerRole originalOwner = find(PartnerRole.class, ((ReceivableAsset) collateralAsset).getOwner().getId());
						PartnerRole newOwner = find(PartnerRole.class, ((ReceivableAsset) entity).getOwner().getId());
						if (!new PartnerRoleComparatorByCluid().equals(originalOwner, newOwner)) {
							ReceivableOwner receivableOwner = ((ReceivableAsset) collateralAsset).getOwner();
							for (CollateralProvider p : receivableOwner.getPartnerRole()) {
								p.setOriginalPartnerRole(null);
								getCrudManager().delete(p, executionContext);
							}
							receivableOwner.getPartnerRole().clear();
							((ReceivableAsset) collateralAsset).setOwner(null);
						}
					}
				}
			} else if (collateralAsset instanceof LifeInsuranceAsset) {
				if (((LifeInsuranceAsset) collateralAsset).getInsured() != null) {
					entityInfo = new EntityInfo();
				}
			}

			if (entityInfo != null) {
				TransitionExecutionContext transitionExecutionContext = new TransitionExecutionContext(executionContext.getUserId());
				transitionExecutionContext.setEntityBeforeSave(collateralAsset);
			}

			// Detaching keeps the stored copy out of the persistence context, so it stays a
			// snapshot of the state before save and is not flushed with the incoming changes.
			getCrudManager().getEntityManager().detach(collateralAsset);

			// Creates a transition context when the caller supplied none, so setEntityBeforeSave
			// below has a target.
			if (executionContext.getTransitionExecutionContext() == null) {
				TransitionExecutionContext tex = new TransitionExecutionContext(executionContext.getUserId());
				executionContext.setTransitionExecutionContext(tex);
			}
            
			// Any EntityInfo left from an earlier call is replaced with an empty one.
			executionContext.setEntityInfo(new EntityInfo());
            
			executionContext.getTransitionExecutionContext().setEntityBeforeSave(collateralAsset);
		}

		saveMethod.setExecutionContext(executionContext);

        // Must be set before doProcess: createCollateralByAsset and changeBySubtypeSettings,
        // reached deeper in the save, read the context from this thread local instead of taking it
        // as a parameter.
        MethodExecutionContextTreadLocal.set(executionContext);
        
        return saveMethod.doProcess(entity);
    }

	/**
	 * Issues připadající na finanční guarance se za běhu metody save stanou novou entitou.
	 * Kterou je nutno uložit.
	 *
	 * @param refAsset referenční asset z databáze
	 * @param entity aktuální požadavek na uložení entity ze strany klienta
	 * @param executionContext aktuální exekuční kontext
	 */
	private void handleFinancialGuaranteeIssuers(FinancialGuaranteeAsset refAsset,
												FinancialGuaranteeAsset entity,
												MethodExecutionContext executionContext) {
		/*
		 * Pokud měla entita dříve nastaveno ručitele a je přijata požadavek na změnu ides navázáno na nového
		 * ručitele
 		 */
		if (entity.getIssuers() != null && entity.getIssuers().getId() != null) {
			// An incoming issuer without an id is ignored here. One with an id replaces the stored
			// copy's issuer and is saved through the crud manager.
			refAsset.setIssuers(entity.getIssuers());
			getCrudManager().save(entity.getIssuers(), executionContext);
		}
	}

	/**
	 * Portfolio guarance se za běhu metody save stane novou entitou.
	 * Kterou je nutno uložit.
	 *
	 * @param refAsset referenční asset z databáze
	 * @param executionContext aktuální exekuční kontext
	 */
	private void handleFinancialGuaranteePortfolioGuarantee(FinancialGuaranteeAsset refAsset,
												 FinancialGuaranteeAsset entity,
												 MethodExecutionContext executionContext) {
		if (entity.getPortfolioGuarantee() != null && entity.getPortfolioGuarantee().getId() != null) {
			// Same rule as for issuers: only a portfolio guarantee that already has an id is moved
			// onto the stored copy and saved.
			refAsset.setPortfolioGuarantee(entity.getPortfolioGuarantee());
			getCrudManager().save(entity.getPortfolioGuarantee(), executionContext);
		}
	}
	/**
	 * GuaranteeIssuer se za běhu metody save stane novou entitou. Kterou je nutno uložit.
	 *
	 * @param refAsset referenční asset z databáze
	 * @param executionContext aktuální exekuční kontext
	 */
	private void handleGuaranteeIssuers(GuaranteeAsset refAsset, GuaranteeAsset newAsset,
			MethodExecutionContext executionContext) {

		if (newAsset.getGuaranteeIssuer() != null && newAsset.getGuaranteeIssuer().getId() != null) {
			// Only an incoming guarantee issuer with an id is moved onto the stored copy and
			// saved; one without an id is left to the normal save.
			refAsset.setGuaranteeIssuer(newAsset.getGuaranteeIssuer());
			getCrudManager().save(newAsset.getGuaranteeIssuer(), executionContext);
		}
	}

	/**
	 * Core save. Validation is skipped during the modifyType transition. For a new asset, or a
	 * type change, the subtype settings pick the concrete class: a new asset is rebuilt as an
	 * instance of that class and inserted through save, which also creates its covering
	 * collateral; an existing asset keeps its instance, is checked against the allowed item types
	 * and has its haircut clamped. Deposit bank and life insurance company roles are then derived
	 * from code-list codes, and the incoming entity takes the id of the saved instance.
	 */
	@Override
	public CollateralAsset saveBusiness(CollateralAsset entity, CollateralAsset entityInDB, MethodExecutionContext executionContext) {

		//kontrola Business pravidel
		if (!isModifyType(executionContext)) {
			validation(entity, entityInDB, executionContext);
		}

		// remember old collateral type
		CollateralAsset typeAsset = entity;
		// Example: a new generic asset whose settings resolve to a movable-asset subtype becomes a
		// fresh MovableAsset instance. When no settings match, typeAsset stays the incoming entity
		// and is inserted as it is.
		if(entity.getId() == null || isModifyType(executionContext)) {
			// get new CollateralSubtypeSettings for new collateral type
			CollateralSubtypeSettings csts = getCollateralSubtypeSettings(entity, executionContext);
			if(csts != null) {
				if (entity.getId() == null) {
					// crate new type and change csts for entity
					typeAsset = createBySubtypeSettings(csts, entity, executionContext);
				} else {
					// change csts for old type
					modifyTypeValidation(csts, entity);
					// Loads the asset's lazy parts before createBySubtypeSettings copies
					// attributes and changeBySubtypeSettings walks the collaterals.
					collateralAssetBatchManager.fetchAsset(entity);
					// default SelectedLoan
					if(entity.getSelectedLoan() == null) {
						// A missing selected loan is filled with the first loan with a main debtor
						// found for the asset's collaterals, which setAssetFrequencies then uses
						// to choose frequencies.
						entity.setSelectedLoan(getFirstMaindebtorsBasicLoan(entity));
					}
					// create new type and change csts for entity
					typeAsset = changeBySubtypeSettings(csts, createBySubtypeSettings(csts, entity, executionContext));
				}
			}
		}

		// Reference values from the stored copy are read before any save changes the asset, so the
		// deposit bank and insurance company steps can tell whether the code changed.
		String bankCodeRefFromDB = (entityInDB == null) ? null : entityInDB.getBankCode();

		String insuranceCompanyRefFromDB = null;
		if (entityInDB instanceof LifeInsuranceAsset) {
			insuranceCompanyRefFromDB = ((LifeInsuranceAsset)entityInDB).getInsuranceCompany();
		}
		// create new type
		if (typeAsset.getId() == null) { // insert
			// Only a new instance is inserted here. save also creates the asset id, covering
			// collateral, change items and loan link, and needs both newly created change items
			// set on the asset.
			save(typeAsset, typeAsset.getCurrentModeling(), executionContext);
		}

		// set Deposit Bank

		setDepositBank(typeAsset, entity, bankCodeRefFromDB, executionContext);

		if (entity instanceof DepositAsset) {
			// An account owner sent without an id takes the id of the stored owner, so the refresh
			// below treats it as the existing owner row rather than a second owner.
			if (((DepositAsset) entity).getAccountOvner() != null &&
				((DepositAsset) entity).getAccountOvner().getId() == null) {

				DepositAsset depositAsset = find(DepositAsset.class, entity.getId());
				if(depositAsset.getAccountOvner() != null) {
					((DepositAsset) entity).getAccountOvner().setId(depositAsset.getAccountOvner().getId());
				}

			}
		}


		// The refreshed instance returned by the batch manager replaces typeAsset for the
		// remaining steps.
		typeAsset = collateralAssetBatchManager.refreshAssetWithSave(typeAsset);

		if (typeAsset instanceof LifeInsuranceAsset) {
			// Runs after the refresh, so the insurance company role is created or removed on the
			// refreshed instance; the incoming entity only mirrors the resulting company code.
			setBlockedAtInsuranceCompany(typeAsset, entity, insuranceCompanyRefFromDB, executionContext);
		}

		// the incoming asset takes over the id of the saved type
		entity.setId(typeAsset.getId());
		return typeAsset;
	}

	/**
	 * Returns first available selected loan for the collaterals of given asset.
	 *
	 * @param asset
	 */
	private BasicLoan getFirstMaindebtorsBasicLoan(CollateralAsset asset) {
		// Collaterals are tried in the iteration order of the asset's set. For each, a loan linked
		// by a real loan-collateral link is preferred, then one linked by a modeled relation
		// change item, and the first row of the first non-empty result wins. The inner join on
		// mainDebtor skips loans without a main debtor; null is returned when no collateral yields
		// a loan.
		BasicLoan result = null;

		if(CollectionUtils.isNotEmpty(asset.getCollaterals())) {
			for(Collateral collateral : asset.getCollaterals()) {

				String jpql = "SELECT DISTINCT basicLoan FROM BasicLoan basicLoan JOIN basicLoan.mainDebtor " +
						"LEFT JOIN  basicLoan.loanCollateralLinks link1 WHERE link1.collateral=? ";

				List<BasicLoan> relationLoan = runJPQLQuery(jpql, BasicLoan.class , collateral);
				if(CollectionUtils.isNotEmpty(relationLoan)) {
					result = relationLoan.get(0);
					break;
				}

				jpql = "SELECT DISTINCT basicLoan FROM BasicLoan basicLoan JOIN basicLoan.mainDebtor " +
						"LEFT JOIN   basicLoan.relationChangeItems link2 WHERE link2.collateral=?";

				relationLoan = runJPQLQuery(jpql, BasicLoan.class, collateral);
				if(CollectionUtils.isNotEmpty(relationLoan)) {
					result = relationLoan.get(0);
					break;
				}
			}
		}
		return result;
	}

	private boolean isModifyType(MethodExecutionContext executionContext) {
		// True only when the current transition id is exactly "modifyType"; a missing transition
		// context counts as false.
		return executionContext.getTransitionExecutionContext()!=null
				&& "modifyType".equals(executionContext.getTransitionExecutionContext().getTransitionId());
	}

	@Override
	public CollateralSubtypeSettings getCollateralSubtypeSettings(CollateralAsset entity, MethodExecutionContext executionContext) {

		// Looks up subtype settings by the five keys of the asset's current type settings and
		// takes the first match. Null is returned when the asset has no type settings or nothing
		// matches.
		CollateralSubtypeSettings csts = null;
		if(entity.getCollateralTypeSettings() != null) {
			List<CollateralSubtypeSettings> subTypes = collateralSubtypeSettingsManager.getCollateralSubtypeSettings(
					entity.getCollateralTypeSettings().getCollateralCode(),
					entity.getCollateralTypeSettings().getCollateralClass(),
					entity.getCollateralTypeSettings().getCollateralCategory(),
					entity.getCollateralTypeSettings().getCollateralSubCategory(),
					entity.getCollateralTypeSettings().getCollateralForm());

			if (!subTypes.isEmpty()) {
				csts = subTypes.get(0);
			}
		}
		return csts;
	}

	private CollateralAsset createBySubtypeSettings(CollateralSubtypeSettings csts, CollateralAsset entity, MethodExecutionContext executionContext) {
		// A new asset is replaced by a fresh instance of the physical class named in the settings,
		// with the given haircut defaulting to the settings' maximum haircut; an existing asset
		// keeps its instance. Common attributes are then copied from the incoming entity,
		// frequencies are set from the selected loan's main debtor, and DefaultValueManager's
		// defaults are applied last, its returned instance being the result.
		CollateralAsset typeAsset = entity;
		// new type for entity
		if (entity.getId() == null) {
			BusinessEntityDescriptor ent = businessEntityManager.getBusinessEntityById(csts.getPhysicalClass());
			BusinessEntityHolder<Long> entity_ = (BusinessEntityHolder<Long>) BeanUtils.instantiate(ent.getJavaClass());
			typeAsset = (CollateralAsset) entity_;
			typeAsset.setGivenHaircut(csts.getMaxHaircut());
		}
		typeAsset.setState(entity.getState());
		typeAsset.setCollateralTypeSettings(csts);
		typeAsset.setAssetId(entity.getAssetId());
		typeAsset.setDescription(entity.getDescription());
		typeAsset.setAssetName(entity.getAssetName());
		typeAsset.setBaseValue(entity.getBaseValue());
		typeAsset.setCurrency(entity.getCurrency());
		typeAsset.setCreTime(entity.getCreTime());
		typeAsset.setNewlyCreatedAssetChangeItem(entity.getNewlyCreatedAssetChangeItem());
		typeAsset.setNewlyCreatedCollateralChangeItem(entity.getNewlyCreatedCollateralChangeItem());
		typeAsset.setSelectedLoan(entity.getSelectedLoan());
		typeAsset.setCurrentModeling(entity.getCurrentModeling());
		typeAsset.setInsuranceNeeded(csts.getInsuranceNeeded());
		// Must run after setCollateralTypeSettings above, because the frequencies are read from
		// the type settings just assigned.
		setAssetFrequencies(typeAsset, executionContext);

		if (typeAsset instanceof MovableAsset) {
			((MovableAsset) typeAsset).setDepreciationGroup(csts.getDepreciationGroup());
		}
		// BooleanUtils.isTrue maps null to false, so an unset factoring flag in the settings sets
		// all five eligibility flags to false.
		Boolean monitored = BooleanUtils.isTrue(csts.getElgbMonitoredByFactoringCS());

		typeAsset.setElgbMonitoredByFactoringCS(monitored);
		typeAsset.setElgbBorrowerAnalysis(monitored);
		typeAsset.setElgbCountriesOnly(monitored);
		typeAsset.setElgbConcentration(monitored);
		typeAsset.setElgbDiversification(monitored);

		// Edit Default Values
		typeAsset = defaultValueManager.setDefaultValues(typeAsset);
		return typeAsset;
	}

	private void setLifeInsuranceAsset(LifeInsuranceAsset lifeInsuranceAsset, Partner mainDebtor, MethodExecutionContext executionContext) {
		// Only a life insurance asset with a collateral code is handled. The insurance company is
		// cleared unless the code is listed in the comma-separated
		// DefaultInsuranceCompanyByCollateralCodes property, and an empty property clears it for
		// every code. Example: property "A,B" with code "C" clears the company. The list is not
		// trimmed, so "A, B" does not match code "B".
		if (lifeInsuranceAsset != null && lifeInsuranceAsset.getCollateralTypeSettings() != null
				&& lifeInsuranceAsset.getCollateralTypeSettings().getCollateralCode() != null) {

			String sysCollateralCodes = systemPropertyManager.getSystemProperty("cscollateral/LifeInsuranceAsset/DefaultInsuranceCompanyByCollateralCodes").getValue();
			if (StringUtils.isNotEmpty(sysCollateralCodes)) {

				String[] collateralCodes = sysCollateralCodes.split(",");
				List<String> codes = Lists.newArrayList(collateralCodes);
				if (!codes.contains(lifeInsuranceAsset.getCollateralTypeSettings().getCollateralCode())) {
					lifeInsuranceAsset.setInsuranceCompany(null);
					super.save(lifeInsuranceAsset, executionContext);
				}

			} else {
				lifeInsuranceAsset.setInsuranceCompany(null);
				super.save(lifeInsuranceAsset, executionContext);
			}

			// Defaultne nastav banku do ktere je navázán produkt
			String sysBlockedForCollateralCodes = systemPropertyManager.getSystemProperty("cscollateral/LifeInsuranceAsset/DefaultBlockedForByCollateralCodes").getValue();

			// When the code is listed for a default blocked-for partner and that partner is found
			// by the configured CLUID, a collector role is created. It is saved before the asset
			// refers to it, then saved again after its back reference and description are set.
			if (StringUtils.isNotEmpty(sysBlockedForCollateralCodes)) {
				String[] collateralCodes = sysBlockedForCollateralCodes.split(",");
				List<String> codes = Lists.newArrayList(collateralCodes);
				if (codes.contains(lifeInsuranceAsset.getCollateralTypeSettings().getCollateralCode())) {

					String sysBlockedForCLUID = systemPropertyManager.getSystemProperty("cscollateral/LifeInsuranceAsset/DefaultBlockedForCLUID").getValue();
					if (StringUtils.isNotEmpty(sysBlockedForCLUID)) {

						Partner partner = partnerManager.getPartner(sysBlockedForCLUID, executionContext, true);

						if (partner != null) {

							LifeInsCollector lifeInsCollector = new LifeInsCollector();
							cz.talberia.colmanejb.util.EntityUtil.setBaseFields(lifeInsCollector);
							lifeInsCollector.setPartnerRoleType("LINCL");
							lifeInsCollector.setPartner(partner);
							lifeInsCollector = super.save(lifeInsCollector, executionContext);
							lifeInsuranceAsset.setBlockedFor(lifeInsCollector);
							super.save(lifeInsuranceAsset, executionContext);
							lifeInsuranceAsset.getBlockedFor().setLifeInsurance(lifeInsuranceAsset);
							descriptionManager.calculateDescription(lifeInsuranceAsset.getBlockedFor());
							super.save(lifeInsuranceAsset.getBlockedFor(), executionContext);

						}

					}
				}
			}


			//Defaultne nastav pojstenou osobu na hlavnýho dlužníka, pokud to je fyzická os.
			if (mainDebtor != null) {
				// The main debtor is unwrapped from its Hibernate proxy, because a proxy is
				// generated for the declared Partner type and would not pass the Person or
				// Organization instanceof checks. An organization contributes its linked person;
				// the insured role is attached to the asset, and only the asset is saved here.
				Person person = null;
				if (mainDebtor instanceof HibernateProxy) {
					mainDebtor = (Partner) ((HibernateProxy) mainDebtor).getHibernateLazyInitializer().getImplementation();
				}
				if (mainDebtor instanceof Person) {
					person = (Person) mainDebtor;
				}
				if (mainDebtor instanceof Organization) {
					person = ((Organization) mainDebtor).getPerson();
				}
				if (person != null) {
					LifeInsInsuredPerson insuredPerson = new LifeInsInsuredPerson();
					cz.talberia.colmanejb.util.EntityUtil.setBaseFields(insuredPerson);
					insuredPerson.setPartner(person);
					insuredPerson.setPartnerRoleType("LINPE");
					insuredPerson.setPartnerDescription(person.getDescription());
					insuredPerson.setConnectedEntiyDesc(lifeInsuranceAsset.getDescription());
					insuredPerson.setLifeInsurance(lifeInsuranceAsset);
					lifeInsuranceAsset.setInsured(insuredPerson);
					super.save(lifeInsuranceAsset, executionContext);
				}
			}
		}

	}

	private CollateralAsset changeBySubtypeSettings(CollateralSubtypeSettings csts, CollateralAsset entity) {

		// Set Haircut max new CollateralSubtypeSettings
		if (csts.getMaxHaircut() != null && entity.getGivenHaircut() != null &&
				csts.getMaxHaircut().compareTo(entity.getGivenHaircut()) < 0) {
			entity.setGivenHaircut(csts.getMaxHaircut());
		}

		// change attributes
		entity.setInsuranceNeeded(csts.getInsuranceNeeded());

		if (entity instanceof MovableAsset) {
			((MovableAsset) entity).setDepreciationGroup(csts.getDepreciationGroup());
		}

		// change attributes in each Collateral
		if (CollectionUtils.isNotEmpty(entity.getCollaterals())) {
			// Iterates over a copy of the collateral set; each collateral is saved with the
			// thread-local context set by the two-argument saveBusiness.
			Set<Collateral> entities = Sets.newHashSet(entity.getCollaterals());
			for (Collateral collateral : entities) {
				collateral.setExtRegistrNeeded(csts.getExternalRegistryNeeded());

				if (BooleanUtils.isNotTrue(csts.getExternalRegistryNeeded())) {
					collateral.setExtRegistrationFrom(null);
					collateral.setPledgeRegistrarEntryNo(null);
					collateral.setPledgeRegistrarName(null);
				}

				collateralManager.save(collateral, entity.getCurrentModeling(), MethodExecutionContextTreadLocal.get());
			}
		}
		return entity;
	}

	@Override
	public CollateralAsset refreshAssetWithSave(Collateral in_collateral, ModelingEntity modelingEntity,
			MethodExecutionContext executionContext) {
		// Loads the collateral together with its asset and refreshes that asset.
		Collateral collateral = collateralManager.findWithAsset(in_collateral, executionContext);
		return refreshAssetWithSave(collateral.getCollateralAsset(), modelingEntity, executionContext);
	}

	@Override
	public CollateralAsset refreshAssetWithSave(CollateralAsset asset, ModelingEntity modelingEntity,
			MethodExecutionContext executionContext) {
		// The newly created change item is cleared before the batch refresh, so the refreshed
		// asset no longer carries it.
		asset.setNewlyCreatedAssetChangeItem(null);
		asset = collateralAssetBatchManager.refreshAssetWithSave(asset);
		return asset;
	}

    /**
     * Creates collateral providers for the partner roles of the given asset on each of the given collaterals.
     */
    private void createPartnerRolesToCollateralProvider(CollateralAsset entity, List<Collateral> collateralList, MethodExecutionContext executionContext) {
        // Called from createCollateralByAsset with the one new collateral. The asset is first
        // resolved to its implementation so the type branches see the concrete class; an unsaved
        // asset is read as given, and a stored one is found again by its concrete type. Each role
        // found is passed to the internal method, which saves providers only for collaterals that
        // already have an id.
        entity = CollateralAssetBatchHelper.getImplementation(entity);
        if (entity instanceof BillOfExchangeAsset) {
            BillOfExchangeAsset billOfExchangeAsset = (BillOfExchangeAsset)(entity.getId() == null ? entity : find(BillOfExchangeAsset.class, entity.getId()));

            // Avals, debtors and the emitter of a bill of exchange are merged into one set, so the
            // same role object is handled once.
            Set<PartnerRole> partnerRoles = new HashSet<PartnerRole>(billOfExchangeAsset.getAvals());
            partnerRoles.addAll(billOfExchangeAsset.getDebtors());

            if (billOfExchangeAsset.getEmitter() != null) {
                partnerRoles.add(billOfExchangeAsset.getEmitter());
            }

            for (PartnerRole partnerRole : partnerRoles) {
                createCollateralProvidersForCollateralAssetInternal(partnerRole, collateralList, executionContext);
            }
        } else if (entity instanceof DepositAsset) {
            DepositAsset depositAsset = (DepositAsset)(entity.getId() == null ? entity : find(DepositAsset.class, entity.getId()));
            AccountOwner accountOwner = depositAsset.getAccountOvner();

            if(accountOwner != null){
                createCollateralProvidersForCollateralAssetInternal(accountOwner, collateralList, executionContext);
            }

        } else if (entity instanceof FinancialGuaranteeAsset) {
            FinancialGuaranteeAsset financialGuaranteeAsset = (FinancialGuaranteeAsset)(entity.getId() == null ? entity : find(FinancialGuaranteeAsset.class, entity.getId()));
            FinancialGuaranteeIssuer issuer = financialGuaranteeAsset.getIssuers();

            if(issuer != null){
                createCollateralProvidersForCollateralAssetInternal(issuer, collateralList, executionContext);
            }

        } else if (entity instanceof LifeInsuranceAsset) {
            LifeInsuranceAsset lifeInsuranceAsset = (LifeInsuranceAsset)(entity.getId() == null ? entity : find(LifeInsuranceAsset.class, entity.getId()));
            LifeInsInsuredPerson insured = lifeInsuranceAsset.getInsured();

            if(insured != null){
                createCollateralProvidersForCollateralAssetInternal(insured, collateralList, executionContext);
            }

        } else if (entity instanceof ReceivableAsset) {
            ReceivableAsset receivableAsset = (ReceivableAsset)(entity.getId() == null ? entity : find(ReceivableAsset.class, entity.getId()));
            ReceivableOwner owner = receivableAsset.getOwner();

            if(owner != null){
                createCollateralProvidersForCollateralAssetInternal(owner, collateralList, executionContext);
            }

        } else if (entity instanceof GuaranteeAsset) {
            GuaranteeAsset guaranteeAsset = (GuaranteeAsset)(entity.getId() == null ? entity : find(GuaranteeAsset.class, entity.getId()));
            if(guaranteeAsset.getGuaranteeIssuer() != null){
                createCollateralProvidersForCollateralAssetInternal(guaranteeAsset.getGuaranteeIssuer(), collateralList, executionContext);
            }

        } else if (entity instanceof MovableAsset) {
            MovableAsset movableAsset = (MovableAsset)(entity.getId() == null ? entity : find(MovableAsset.class, entity.getId()));
            Set<MovableOwner> assetOwners = movableAsset.getAssetOwners();

            for(MovableOwner assetOwner: assetOwners){
                createCollateralProvidersForCollateralAssetInternal(assetOwner, collateralList, executionContext);
            }
        } else if (entity instanceof OtherAsset) {
            OtherAsset otherAsset = (OtherAsset)(entity.getId() == null ? entity : find(OtherAsset.class, entity.getId()));
            Set<OtherAssetOwner> otherAssetOwners = otherAsset.getOtherAssetOwners();

            for(OtherAssetOwner otherAssetOwner: otherAssetOwners){
                createCollateralProvidersForCollateralAssetInternal(otherAssetOwner, collateralList, executionContext);
            }
        } else if (entity instanceof FunctionalUnit) {
            FunctionalUnit functionalUnitAsset = (FunctionalUnit)(entity.getId() == null ? entity : find(FunctionalUnit.class, entity.getId()));
            Set<RealEstatePledger> realEstatePledgers = functionalUnitAsset.getRealEstatePledgers();

            for(RealEstatePledger realEstatePledger: realEstatePledgers){
                // Pledgers in state "UNIDENTIFIED" get no collateral provider.
                if(!"UNIDENTIFIED".equals(realEstatePledger.getState())){
                    createCollateralProvidersForCollateralAssetInternal(realEstatePledger, collateralList, executionContext);
                }
            }
        } else if (entity instanceof SecurityAsset) {
            SecurityAsset securityAsset = (SecurityAsset)(entity.getId() == null ? entity : find(SecurityAsset.class, entity.getId()));
            Set<SecurityOwner> owners = securityAsset.getOwner();

            for(SecurityOwner owner: owners){
                createCollateralProvidersForCollateralAssetInternal(owner, collateralList, executionContext);
            }
        }
    }

    @Override
    public void updatePartnerRolesToCollateralProvider(CollateralAsset entity, List<? extends BusinessEntityHolder> newCompositeEntities, MethodExecutionContext executionContext) {
        // Syncs providers after a partner-role association change. For each multi-role type, the
        // stored roles minus those flagged deleted, plus the not yet saved newCompositeEntities,
        // are passed one by one to createCollateralProvidersForCollateralAsset. The deposit,
        // financial guarantee, life insurance and receivable branches use only the stored role and
        // ignore newCompositeEntities. The unchecked casts require the new entities to be of the
        // branch's role type.
        if (entity instanceof BillOfExchangeAsset) {
            BillOfExchangeAsset billOfExchangeAsset = find(BillOfExchangeAsset.class, entity.getId());

            Set<PartnerRole> partnerRoles = new HashSet<PartnerRole>(billOfExchangeAsset.getAvals());
            partnerRoles.addAll(billOfExchangeAsset.getDebtors());

            // remove awaiting for delete
            Iterator<PartnerRole> itPartnerRoles = partnerRoles.iterator();
            while (itPartnerRoles.hasNext()){
                PartnerRole elem = itPartnerRoles.next();
                // isDeleted returns a Boolean; null counts as not deleted.
                if(elem.isDeleted() != null && elem.isDeleted()){
                    itPartnerRoles.remove();
                }
            }

            // add new (awaiting for create)
            if(newCompositeEntities != null){
                partnerRoles.addAll((Collection<? extends PartnerRole>)newCompositeEntities);
            }

            // The emitter is added after the deleted-role filter, so its deleted flag is not
            // consulted.
            if (billOfExchangeAsset.getEmitter() != null) {
                partnerRoles.add(billOfExchangeAsset.getEmitter());
            }

            for (PartnerRole partnerRole : partnerRoles) {
                createCollateralProvidersForCollateralAsset(partnerRole, billOfExchangeAsset, executionContext);
            }
        } else if (entity instanceof DepositAsset) {
            DepositAsset depositAsset = find(DepositAsset.class, entity.getId());
            AccountOwner accountOwner = depositAsset.getAccountOvner();

            if(accountOwner != null){
                createCollateralProvidersForCollateralAsset(accountOwner, depositAsset, executionContext);
            }

        } else if (entity instanceof FinancialGuaranteeAsset) {
            FinancialGuaranteeAsset financialGuaranteeAsset = find(FinancialGuaranteeAsset.class, entity.getId());
            FinancialGuaranteeIssuer issuer = financialGuaranteeAsset.getIssuers();

            if(issuer != null){
                createCollateralProvidersForCollateralAsset(issuer, financialGuaranteeAsset, executionContext);
            }

        } else if (entity instanceof LifeInsuranceAsset) {
            LifeInsuranceAsset lifeInsuranceAsset = find(LifeInsuranceAsset.class, entity.getId());
            LifeInsInsuredPerson insured = lifeInsuranceAsset.getInsured();

            if(insured != null){
                createCollateralProvidersForCollateralAsset(insured, lifeInsuranceAsset, executionContext);
            }

        } else if (entity instanceof ReceivableAsset) {
            ReceivableAsset receivableAsset = find(ReceivableAsset.class, entity.getId());
            ReceivableOwner owner = receivableAsset.getOwner();

            if(owner != null){
                createCollateralProvidersForCollateralAsset(owner, receivableAsset, executionContext);
            }

        } else if (entity instanceof GuaranteeAsset) {
            GuaranteeAsset guaranteeAsset = find(GuaranteeAsset.class, entity.getId());
            // The single guarantee issuer is wrapped in a set, so it goes through the same deleted
            // filter and additions as the multi-role types.
            Set<GuaranteeIssuer> guaranteeIssuers = guaranteeAsset.getGuaranteeIssuer() == null ? Sets.<GuaranteeIssuer>newHashSet() : Sets.newHashSet(guaranteeAsset.getGuaranteeIssuer());

            // remove awaiting for delete
            Iterator<GuaranteeIssuer> itGuaranteeIssuers = guaranteeIssuers.iterator();
            while (itGuaranteeIssuers.hasNext()){
                GuaranteeIssuer elem = itGuaranteeIssuers.next();
                if(elem.isDeleted() != null && elem.isDeleted()){
                    itGuaranteeIssuers.remove();
                }
            }

            // add new (awaiting for create)
            if(newCompositeEntities != null){
                guaranteeIssuers.addAll((Collection<? extends GuaranteeIssuer>)newCompositeEntities);
            }

            for(GuaranteeIssuer guaranteeIssuer: guaranteeIssuers){
                createCollateralProvidersForCollateralAsset(guaranteeIssuer, guaranteeAsset, executionContext);
            }

        } else if (entity instanceof MovableAsset) {
            MovableAsset movableAsset = find(MovableAsset.class, entity.getId());
            Set<MovableOwner> assetOwners = Sets.newHashSet(movableAsset.getAssetOwners());

            // remove awaiting for delete
            Iterator<MovableOwner> itAssetOwners = assetOwners.iterator();
            while (itAssetOwners.hasNext()){
                MovableOwner elem = itAssetOwners.next();
                if(elem.isDeleted() != null && elem.isDeleted()){
                    itAssetOwners.remove();
                }
            }

            // add new (awaiting for create)
            if(newCompositeEntities != null){
                assetOwners.addAll((Collection<? extends MovableOwner>)newCompositeEntities);
            }

            for(MovableOwner assetOwner: assetOwners){
                createCollateralProvidersForCollateralAsset(assetOwner, movableAsset, executionContext);
            }
        } else if (entity instanceof OtherAsset) {
            OtherAsset otherAsset = find(OtherAsset.class, entity.getId());
            Set<OtherAssetOwner> otherAssetOwners = Sets.newHashSet(otherAsset.getOtherAssetOwners());

            // remove awaiting for delete
            Iterator<OtherAssetOwner> itOtherAssetOwners = otherAssetOwners.iterator();
            while (itOtherAssetOwners.hasNext()){
                OtherAssetOwner elem = itOtherAssetOwners.next();
                if(elem.isDeleted() != null && elem.isDeleted()){
                    itOtherAssetOwners.remove();
                }
            }

            // add new (awaiting for create)
            if(newCompositeEntities != null){
                otherAssetOwners.addAll((Collection<? extends OtherAssetOwner>)newCompositeEntities);
            }

            for(OtherAssetOwner otherAssetOwner: otherAssetOwners){
                createCollateralProvidersForCollateralAsset(otherAssetOwner, otherAsset, executionContext);
            }
        } else if (entity instanceof FunctionalUnit) {
            // The unit is loaded through FunctionalUnitManager with its pledgers rather than by a
            // plain find.
            FunctionalUnit functionalUnitAsset = functionalUnitManager.findFunctionalUnitWithPledgers((FunctionalUnit) entity);
            Set<RealEstatePledger> realEstatePledgers = Sets.newHashSet(functionalUnitAsset.getRealEstatePledgers());


            // remove awaiting for delete
            Iterator<RealEstatePledger> itRealEstatePledgers = realEstatePledgers.iterator();
            while (itRealEstatePledgers.hasNext()){
                RealEstatePledger elem = itRealEstatePledgers.next();
                // A pledger is also dropped when the real estate asset item it belongs to is
                // flagged deleted.
                if((elem.isDeleted() != null && elem.isDeleted())
                        || (elem.getRealEstateAssetItem() != null && elem.getRealEstateAssetItem().isDeleted() != null && elem.getRealEstateAssetItem().isDeleted())){
                    itRealEstatePledgers.remove();
                }
            }

            // add new (awaiting for create)
            if(newCompositeEntities != null){
                realEstatePledgers.addAll((Collection<? extends RealEstatePledger>)newCompositeEntities);
            }

            for(RealEstatePledger realEstatePledger: realEstatePledgers){
                if(!"UNIDENTIFIED".equals(realEstatePledger.getState())){
                    createCollateralProvidersForCollateralAsset(realEstatePledger, functionalUnitAsset, executionContext);
                }
            }
        } else if (entity instanceof SecurityAsset) {
            SecurityAsset securityAsset = find(SecurityAsset.class, entity.getId());
            Set<SecurityOwner> owners = Sets.newHashSet(securityAsset.getOwner());

            // remove awaiting for delete
            Iterator<SecurityOwner> itOwners = owners.iterator();
            while (itOwners.hasNext()){
                SecurityOwner elem = itOwners.next();
                if(elem.isDeleted() != null && elem.isDeleted()){
                    itOwners.remove();
                }
            }

            // add new (awaiting for create)
            if(newCompositeEntities != null){
                owners.addAll((Collection<? extends SecurityOwner>)newCompositeEntities);
            }

            for(SecurityOwner owner: owners){
                createCollateralProvidersForCollateralAsset(owner, securityAsset, executionContext);
            }
        }

    }

    @Override
    public void deletePartnerRolesToCollateralProvider(CollateralAsset entity, MethodExecutionContext executionContext) {

        // Here the collected roles are the ones to keep. On every collateral of the asset, each
        // provider that has an original partner role and matches none of them by partner and
        // sjmPartner is deleted; providers without an original partner role are never removed. For
        // guarantee, movable, other, functional-unit and securities assets, roles flagged deleted
        // are filtered out first, so their providers are deleted too.
        if (entity instanceof BillOfExchangeAsset) {
            BillOfExchangeAsset billOfExchangeAsset = find(BillOfExchangeAsset.class, entity.getId());

            Set<PartnerRole> partnerRoles = new HashSet<PartnerRole>(billOfExchangeAsset.getAvals());
            partnerRoles.addAll(billOfExchangeAsset.getDebtors());

            if (billOfExchangeAsset.getEmitter() != null) {
                partnerRoles.add(billOfExchangeAsset.getEmitter());
            }

            deleteRelatedCollateralProvidersForCollateralAsset(partnerRoles, billOfExchangeAsset, executionContext);
        } else if (entity instanceof DepositAsset) {
            DepositAsset depositAsset = find(DepositAsset.class, entity.getId());
            AccountOwner accountOwner = depositAsset.getAccountOvner();

            deleteRelatedCollateralProvidersForCollateralAsset(Sets.newHashSet(accountOwner), depositAsset, executionContext);
        } else if (entity instanceof FinancialGuaranteeAsset) {
            FinancialGuaranteeAsset financialGuaranteeAsset = find(FinancialGuaranteeAsset.class, entity.getId());
            FinancialGuaranteeIssuer issuer = financialGuaranteeAsset.getIssuers();

            deleteRelatedCollateralProvidersForCollateralAsset(Sets.newHashSet(issuer), financialGuaranteeAsset, executionContext);
        } else if (entity instanceof LifeInsuranceAsset) {
            LifeInsuranceAsset lifeInsuranceAsset = find(LifeInsuranceAsset.class, entity.getId());
            LifeInsInsuredPerson insured = lifeInsuranceAsset.getInsured();

            deleteRelatedCollateralProvidersForCollateralAsset(Sets.newHashSet(insured), lifeInsuranceAsset, executionContext);
        } else if (entity instanceof ReceivableAsset) {
            ReceivableAsset receivableAsset = find(ReceivableAsset.class, entity.getId());
            ReceivableOwner owner = receivableAsset.getOwner();

            deleteRelatedCollateralProvidersForCollateralAsset(Sets.newHashSet(owner), receivableAsset, executionContext);
        } else if (entity instanceof GuaranteeAsset) {
            GuaranteeAsset guaranteeAsset = find(GuaranteeAsset.class, entity.getId());
            Set<GuaranteeIssuer> guaranteeIssuers = guaranteeAsset.getGuaranteeIssuer() == null ? Sets.<GuaranteeIssuer>newHashSet() : Sets.newHashSet(guaranteeAsset.getGuaranteeIssuer());

            Iterator<GuaranteeIssuer> itGuaranteeIssuers = guaranteeIssuers.iterator();
            while (itGuaranteeIssuers.hasNext()){
                GuaranteeIssuer elem = itGuaranteeIssuers.next();
                if(elem.isDeleted() != null && elem.isDeleted()){
                    itGuaranteeIssuers.remove();
                }
            }

            deleteRelatedCollateralProvidersForCollateralAsset(guaranteeIssuers, guaranteeAsset, executionContext);
        } else if (entity instanceof MovableAsset) {
            MovableAsset movableAsset = find(MovableAsset.class, entity.getId());
            Set<MovableOwner> assetOwners = Sets.newHashSet(movableAsset.getAssetOwners());

            Iterator<MovableOwner> itAssetOwners = assetOwners.iterator();
            while (itAssetOwners.hasNext()){
                MovableOwner elem = itAssetOwners.next();
                if(elem.isDeleted() != null && elem.isDeleted()){
                    itAssetOwners.remove();
                }
            }

            deleteRelatedCollateralProvidersForCollateralAsset(assetOwners, movableAsset, executionContext);
        } else if (entity instanceof OtherAsset) {
            OtherAsset otherAsset = find(OtherAsset.class, entity.getId());
            Set<OtherAssetOwner> otherAssetOwners = Sets.newHashSet(otherAsset.getOtherAssetOwners());

            Iterator<OtherAssetOwner> itOtherAssetOwners = otherAssetOwners.iterator();
            while (itOtherAssetOwners.hasNext()){
                OtherAssetOwner elem = itOtherAssetOwners.next();
                if(elem.isDeleted() != null && elem.isDeleted()){
                    itOtherAssetOwners.remove();
                }
            }

            deleteRelatedCollateralProvidersForCollateralAsset(otherAssetOwners, otherAsset, executionContext);
        } else if (entity instanceof FunctionalUnit) {
            FunctionalUnit functionalUnitAsset = find(FunctionalUnit.class, entity.getId());
            Set<RealEstatePledger> realEstatePledgers = Sets.newHashSet(functionalUnitAsset.getRealEstatePledgers());

            Iterator<RealEstatePledger> itRealEstatePledgers = realEstatePledgers.iterator();
            while (itRealEstatePledgers.hasNext()){
                RealEstatePledger elem = itRealEstatePledgers.next();
                if((elem.isDeleted() != null && elem.isDeleted())
                        || (elem.getRealEstateAssetItem() != null && elem.getRealEstateAssetItem().isDeleted() != null && elem.getRealEstateAssetItem().isDeleted())){
                    itRealEstatePledgers.remove();
                }
            }

            deleteRelatedCollateralProvidersForCollateralAsset(realEstatePledgers, functionalUnitAsset, executionContext);
        } else if (entity instanceof SecurityAsset) {
            SecurityAsset securityAsset = find(SecurityAsset.class, entity.getId());
            Set<SecurityOwner> owners = Sets.newHashSet(securityAsset.getOwner());

            Iterator<SecurityOwner> itOwners = owners.iterator();
            while (itOwners.hasNext()){
                SecurityOwner elem = itOwners.next();
                if(elem.isDeleted() != null && elem.isDeleted()){
                    itOwners.remove();
                }
            }

            deleteRelatedCollateralProvidersForCollateralAsset(owners, securityAsset, executionContext);
        }

    }

    /**
     * Builds an unsaved collateral of the class named by the asset's collateral descriptor id, in
     * state "modeled" unless another state is given, with currency, allocation cluster and a new
     * collateral ID. It seeds eligibility flags, creates providers for the asset's partner roles
     * and adds itself to the asset's collaterals. It finishes with the documentation rule and the
     * eligible-guarantor calculation; the caller saves it.
     */
    @Override
    public Collateral createCollateralByAsset(CollateralAsset asset, String collateralState) {
        //získat normální collateral entitu
        BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntityById(asset.getCollateralDescriptorId());

        @SuppressWarnings("unchecked")
        BusinessEntityHolder<Long> entity = (BusinessEntityHolder<Long>) BeanUtils.instantiate(entityDescriptor.getJavaClass());
        Collateral collateral = (Collateral) entity;
        entity.setBusinessEntityDescriptorId(asset.getCollateralDescriptorId());
        collateral.setState(collateralState == null ? "modeled" : collateralState);
        collateral.setSyndicatedLoan(Boolean.FALSE);
        collateral.setCurrency(asset.getCurrency());
        collateral.setCollateralAsset(asset); //jednosměrná vazba
        collateral.setAllocationCluster(asset.getAllocationCluster());



        if (collateral.getId() == null) {
            collateral.setElgbIndependOnRepayLoan(true);
            // The next CSCOLLATERAL_COLLATERAL_SEQ value is turned into the collateral ID by
            // LuhnAlgorithm.generate.
            collateral.setCollateralID(LuhnAlgorithm.generate(String.valueOf(sequenceManager.seqNextValue("CSCOLLATERAL_COLLATERAL_SEQ"))));
        }

        //doplnit ext. registraci z asetu
        collateralAssetBatchManager.fetchAsset(asset);
        collateral.setExtRegistrNeeded(asset.getCollateralTypeSettings().getExternalRegistryNeeded());

        //set default values
        defaultValueManager.setDefaultValues(collateral);

        //DOC nastavit podle datového typu
        CodeElement codeElement = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode("CBCOL_ELGBDocType",
                "SDOC", "cscollateral");
        // Standard documentation means the collateral's documentation type equals the reference
        // name of code element SDOC in code base CBCOL_ELGBDocType; it switches on the three
        // guarantee flags.
        boolean standardDocumentation = collateral.getElgbDocType().equals(codeElement.getReferenceName());
        if (standardDocumentation) {
            collateral.setElgbGDirect(true);
            collateral.setElgbGIrrevocable(true);
            collateral.setElgbGNoBailout(true);
        }
        if (asset instanceof DepositAsset) {
            String bankCode = collateral.getCollateralAsset().getBankCode();
            String iban = ((DepositAsset) asset).getIban();
            // The three deposit flags become true only for standard documentation with bank code
            // exactly "0800" and no IBAN; any other combination sets all three false. Example:
            // standard documentation with an IBAN filled in gives false for all three.
            boolean inCS = "0800".equals(bankCode) && iban == null;
            if (standardDocumentation && inCS) {
                collateral.setElgbDPAuthPay(true);
                collateral.setElgbOpenPledge(true);
                collateral.setElgbDPUncondIrrev(true);
            } else {
                collateral.setElgbDPAuthPay(false);
                collateral.setElgbOpenPledge(false);
                collateral.setElgbDPUncondIrrev(false);
            }
        }

        //create Partner role
        createPartnerRolesToCollateralProvider(asset, Arrays.asList(collateral), MethodExecutionContextTreadLocal.get());
        asset.getCollaterals().add(collateral);

        //spustíme pravidlo na výpočet
        RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
        // The rule may return another instance, which replaces the local reference and is the one
        // returned.
        collateral = (Collateral) ruleExecutor.fireRule("documentationTypeForMovables", collateral, ruleFiringContext);
        // Guarantor flags are seeded before EligibilityManager recalculates the eligible-guarantor
        // flag.
        collateral.setElgbGEligibleGuarantorBeforeModification(false);
        collateral.setElgbGEligibleGuarantor(true);
        EJBHelper.getInstance().getEjb(EligibilityManager.class).calculateElgbGEligibleGuarantor(collateral, false);
        return collateral;
    }

    public CollateralAsset fetchCollateralSubtypeSettings(CollateralAsset asset){
        // Queries only for a stored asset whose type settings are null or an uninitialized proxy;
        // otherwise the same instance is returned unchanged.
        CollateralAsset resultAsset=asset;
        if(asset.getId()!=null&&(asset.getCollateralTypeSettings()==null||!Hibernate.isInitialized(asset.getCollateralTypeSettings()))){
            resultAsset = runJPQLQueryWithSingleResult( "select a from CollateralAsset a left join fetch a.collateralTypeSettings sts where a.id = ?", CollateralAsset.class, asset.getId());
        }
        return resultAsset;
    }

    @Override
    public CollateralAsset fetchChildAssets(CollateralAsset asset){
        // A stored asset is reloaded with its collateralAsset association fetched; an unsaved one
        // is returned as given.
        CollateralAsset resultAsset=asset;
        if(asset.getId()!=null){
            resultAsset = runJPQLQueryWithSingleResult( "select a from CollateralAsset a left join fetch a.collateralAsset sts where a.id = ?", CollateralAsset.class, asset.getId());
        }
        return resultAsset;
    }


    /**
     * Saves an asset; for a new one it builds the whole initial structure: asset ID, covering
     * collateral, allocation cluster, descriptions, the two change items, the loan link and the
     * approval state. Workflow defaults follow for new assets. An uninitialized actual valuation
     * is replaced by a loaded real estate evaluation before the final save, whose result is
     * returned.
     */
    @Override
    public CollateralAsset save(CollateralAsset entity, final ModelingEntity modelingEntity, final MethodExecutionContext executionContext) {

        // Read up front, because the insert path needs both newly created change items non-null
        // and links the selected loan only after several saves.
        AssetChangeItem assetChangeItem = entity.getNewlyCreatedAssetChangeItem();
        CollateralChangeItem collateralChangeItem = entity.getNewlyCreatedCollateralChangeItem();
        final BasicLoan selectedLoan = entity.getSelectedLoan();

        boolean newAssetCreation = false;
        if (entity.getId() == null) {
            newAssetCreation = true;
            // The next CSCOLLATERAL_ASSET_SEQ value is turned into the asset ID by
            // LuhnAlgorithm.generate.
            entity.setAssetId(LuhnAlgorithm.generate(String.valueOf(sequenceManager.seqNextValue("CSCOLLATERAL_ASSET_SEQ"))));

            // The collateral's state is derived from the modeling entity. When the asset has no
            // cluster yet, the collateral copied that null, so the check below normally finds it
            // empty unless defaults or the rule set one.
            Collateral newCollateral = createCollateralByAsset(entity, LoanAssetConnectionHelper.getCollateralStateByModeling(modelingEntity));

            // pokud není nastavený allocation cluster, tak ho nastavíme
            if (entity.getAllocationCluster() == null) {
                // A new cluster is saved first and shared by the asset and, when it has none, by
                // the collateral.
                AllocationCluster cluster = save(new AllocationCluster(), executionContext);
                entity.setAllocationCluster(cluster);
                save(entity, executionContext);

                // pouze v případě, že není vyplněný allocation cluster collateralu, tak setnuty allocation cluster al je asset cluster
                if (newCollateral.getAllocationCluster() == null) {
                    newCollateral.setAllocationCluster(cluster);
                    save(newCollateral, executionContext);
                }
            }

            // descriptions
           descriptionManager.calculateDescription(entity);
            save(entity, executionContext);

            // descriptions
            descriptionManager.calculateDescriptionWithoutAssetCalc(newCollateral);
            save(newCollateral, executionContext);

            // asset change item : nova vazba mezi assetem a jeho krycim zajistenim
            assetChangeItem.setCollateralAsset(entity);
            // The change items bind the new asset and its covering collateral into the current
            // model before both are saved.
            collateralChangeItem.setCollateral(newCollateral);
            changeItemManager.save(assetChangeItem, executionContext);
            changeItemManager.save(collateralChangeItem, executionContext);
            getCrudManager().getEntityManager().flush(); // pozor na idcka

            // vytvoření a uložení collateral - loan link
            connectionHelper.createConnectionWithoutRefresh(selectedLoan, newCollateral, modelingEntity, executionContext);
            getCrudManager().getEntityManager().flush();
            // Approval state is "new" while the modeling entity is CREATED and otherwise copies
            // the modeling state, so "proposed" gives "proposed"; the asset then takes the same
            // value. modelingEntity must be non-null on this path.
            newCollateral.setApprovalState("CREATED".equals(modelingEntity.getState()) ? "new" : modelingEntity.getState());

            save(newCollateral, executionContext);

            entity.setApprovalState(newCollateral.getApprovalState());
        }

        // nastavíme workflow defaults
        if (newAssetCreation) {
            // Default partner roles are added only on creation, after the asset and collateral
            // exist.
            assetDefaultValues(entity, modelingEntity,executionContext);
        }

        if (entity != null && entity.getActualValuation() != null) {
            Evaluation actualValuation = entity.getActualValuation();
            // An uninitialized actual valuation is replaced by the one getFUActualValuation loads
            // as a RealEstateEvaluation. Either way, its back reference is set to this asset.
            if (!Hibernate.isInitialized(actualValuation)) {
                actualValuation = getFUActualValuation(entity.getId());
            }
            if (actualValuation != null) {
                actualValuation.setCollateralAsset(entity);
                entity.setActualValuation(actualValuation);
            }
        }




        return save(entity, executionContext);
    }

    @Override
    public void assetDefaultValues(CollateralAsset asset, final ModelingEntity modelingEntity, final MethodExecutionContext executionContext) {
        // The model owner is the modeling entity's partner, reloaded when that association is an
        // uninitialized proxy; an unsaved or missing modeling entity leaves it null, and then no
        // owner roles are created. For each asset type, one default role pointing at the owner is
        // built and the asset is saved. Life insurance is handled by setLifeInsuranceAsset
        // whatever the owner.
        Partner modelOwner= null;
        if (modelingEntity != null && modelingEntity.getId() != null) {
            if (Hibernate.isInitialized(modelingEntity.getPartner())) {
                modelOwner = modelingEntity.getPartner();
            } else {
                modelOwner = find(ModelingEntity.class, modelingEntity.getId()).getPartner();
            }
        }
        // A bill of exchange gets the owner as emitter, an optional remitter from the configured
        // CLUID, and the owner again as debtor only when isForeign is FALSE. BooleanUtils.isFalse
        // treats null as not false, so a null flag adds no debtor.
        if (asset instanceof BillOfExchangeAsset && modelOwner != null) {
            BoeEmitter emitter = new BoeEmitter();
            cz.talberia.colmanejb.util.EntityUtil.setBaseFields(emitter);
            emitter.setPartnerRoleType("BOEEM");
            emitter.setPartnerDescription(modelOwner.getDescription());
            emitter.setPartner(modelOwner);
            emitter.setBillOfExchange((BillOfExchangeAsset)asset);
            ((BillOfExchangeAsset) asset).setEmitter(emitter);

            //set remitter
            Partner defaultRemitterPartner = null;
            String sysDefaultRemitterCLUID = systemPropertyManager.getSystemProperty("cscollateral/BillOfExchangeAsset/DefaultRemmiterCLUID").getValue();
            if (StringUtils.isNotEmpty(sysDefaultRemitterCLUID)) {
                defaultRemitterPartner = partnerManager.getPartner(sysDefaultRemitterCLUID, executionContext, true);
            }

            if (defaultRemitterPartner != null) {
                BoeRemitter remitter = new BoeRemitter();
                cz.talberia.colmanejb.util.EntityUtil.setBaseFields(remitter);
                remitter.setPartnerRoleType("BOERE");
                remitter.setPartnerDescription(defaultRemitterPartner.getDescription());
                remitter.setPartner(defaultRemitterPartner);
                remitter.setBillOfExchange((BillOfExchangeAsset) asset);
                ((BillOfExchangeAsset) asset).setRemitter(remitter);
            }
            //We need to set debtor for internal BoE -> Emitter and debtor are the same
            if (BooleanUtils.isFalse(((BillOfExchangeAsset) asset).getIsForeign())) {
                BoeDebtor debtor = new BoeDebtor();
                cz.talberia.colmanejb.util.EntityUtil.setBaseFields(debtor);
                debtor.setPartnerRoleType("BOEDE");
                debtor.setPartnerDescription(modelOwner.getDescription());
                debtor.setPartner(modelOwner);
                debtor.setBillOfExchange((BillOfExchangeAsset)asset);
                ((BillOfExchangeAsset) asset).getDebtors().add(debtor);
            }

            save(asset, executionContext);
        }
        if (asset instanceof ReceivableAsset && modelOwner!=null ) {
            ReceivableOwner owner = new ReceivableOwner();
            cz.talberia.colmanejb.util.EntityUtil.setBaseFields(owner);
            owner.setPartnerRoleType("RECOW");
            owner.setPartnerDescription(modelOwner.getDescription());
            owner.setConnectedEntiyDesc(asset.getDescription());
            owner.setPartner(modelOwner);
            owner.setReceivableAsset((ReceivableAsset)asset);
            ((ReceivableAsset) asset).setOwner(owner);
            save(asset, executionContext);
        }
        if (asset instanceof MovableAsset&& modelOwner!=null) {
            MovableOwner owner = new MovableOwner();
            cz.talberia.colmanejb.util.EntityUtil.setBaseFields(owner);
            owner.setPartnerRoleType("MOVOW");
            owner.setPartnerDescription(modelOwner.getDescription());
            owner.setConnectedEntiyDesc(asset.getDescription());
            owner.setPartner(modelOwner);
            owner.setMovableAsset((MovableAsset)asset);
            ((MovableAsset)asset).getAssetOwners().add(owner);
            save(asset, executionContext);
        }
        if (asset instanceof SecurityAsset && modelOwner!=null) {
            SecurityOwner owner = new SecurityOwner();
            cz.talberia.colmanejb.util.EntityUtil.setBaseFields(owner);
            owner.setPartnerRoleType("SECOW");
            owner.setPartnerDescription(modelOwner.getDescription());
            owner.setConnectedEntiyDesc(asset.getDescription());
            owner.setPartner(modelOwner);
            // A new securities owner holds the whole asset: share "1/1" and ownership type "SOL".
            owner.setOwnerShare("1/1");
            owner.setOwnershipType("SOL");
            owner.setSecuritiesToOwner((SecurityAsset)asset);
            ((SecurityAsset)asset).getOwner().add(owner);
            save(asset, executionContext);
        }
        if (asset instanceof DepositAsset&& modelOwner!=null) {
            AccountOwner owner = new AccountOwner();
            cz.talberia.colmanejb.util.EntityUtil.setBaseFields(owner);
            owner.setPartnerRoleType("DEPOW");
            owner.setPartnerDescription(modelOwner.getDescription());
            owner.setConnectedEntiyDesc(asset.getDescription());
            owner.setPartner(modelOwner);
            owner.setDeposit((DepositAsset)asset);
            ((DepositAsset)asset).setAccountOvner(owner);
            save(asset, executionContext);
        }
        if(asset instanceof OtherAsset&&modelOwner!=null){
            OtherAssetOwner owner = new OtherAssetOwner();
            cz.talberia.colmanejb.util.EntityUtil.setBaseFields(owner);
            owner.setPartnerRoleType("OTHOW");
            owner.setPartnerDescription(modelOwner.getDescription());
            owner.setConnectedEntiyDesc(asset.getDescription());
            owner.setPartner(modelOwner);
            owner.setOtherAsset((OtherAsset)asset);
            ((OtherAsset)asset).getOtherAssetOwners().add(owner);
            save(asset, executionContext);

        }
        // A non-life-insurance asset passes null, which setLifeInsuranceAsset ignores.
        LifeInsuranceAsset lifeInsuranceAsset=asset instanceof LifeInsuranceAsset?(LifeInsuranceAsset)asset:null;
        setLifeInsuranceAsset(lifeInsuranceAsset,modelOwner,executionContext);

        // A collector that still lacks its back reference after the defaults gets it set, has its
        // description computed and is saved.
        if(lifeInsuranceAsset!=null&&lifeInsuranceAsset.getBlockedFor()!=null&&lifeInsuranceAsset.getBlockedFor().getLifeInsurance()==null){
            lifeInsuranceAsset.getBlockedFor().setLifeInsurance(lifeInsuranceAsset);
            descriptionManager.calculateDescription(lifeInsuranceAsset.getBlockedFor());
            super.save(lifeInsuranceAsset.getBlockedFor(), executionContext);
        }
    }

    public void linkLoan(CollateralAsset asset, Long loanId, MethodExecutionContext executionContext) {
        // Builds a new modeled collateral and link between the asset and the loan. The limit is
        // the asset's base value in BCCY times its actual haircut, both through
        // NullSafeBigDecimalMethod: base 1,000,000 with haircut 0.3 gives 300,000. If the rule
        // container already finds the same link, a validation exception is thrown before anything
        // is saved; otherwise the collateral is saved before the link that references it.
        BasicLoan basicLoan = runJPQLQueryWithSingleResult("select l from BasicLoan l where l.id = ?", BasicLoan.class, loanId);
        LoanCollateralLink loanCollateralLink = new LoanCollateralLink();
        Collateral collateral = new Collateral();
        collateral.setCollateralEligibility(true);
        collateral.setCollateralAsset(asset);
        collateral.setAllocationCluster(asset.getAllocationCluster());
        collateral.setCurrency(asset.getCurrency());
        collateral.setEffectivenessDate(new Date());
        collateral.setLimitFixedAmountBCCY(NullSafeBigDecimalMethod.multiple(asset.getBaseValueBCCY(), NullSafeBigDecimalMethod.parse(asset.getActualHaircut())));
        collateral.setState("modeled");
        loanCollateralLink.setState("modeled");

        loanCollateralLink.setAllocationCluster(asset.getAllocationCluster());
        loanCollateralLink.setCollateral(collateral);
        loanCollateralLink.setLoan(basicLoan);

        if (CSCollateralRuleContainer.existsLoanCollateralLink(loanCollateralLink)) {
            throw new hu.appello.webdp.api.exception.ValidationException(null, null, "cscollateral/linkAlreadyExists");
        }

        super.save(collateral, executionContext);
        super.save(loanCollateralLink, executionContext);
    }

    public CollateralAsset getCollateralForNewValuation(Long collateralAssetId) {
        // The entity name is inserted through String.format. distinct removes the duplicate roots
        // produced by fetch-joining the valuation and item collections.
        String jpql = "select distinct asset from %s asset left join fetch asset.valuations left join fetch asset.actualValuation left join fetch asset.collateralTypeSettings left join fetch asset.assetItems ";
        CollateralAsset asset = runJPQLQueryWithSingleResult(String.format(jpql, "CollateralAsset") + " where asset.id = ?" , CollateralAsset.class, collateralAssetId);

        return asset;
    }

    @Override
    public List<Evaluation> fetchValuations(Long assetId) {
        // The query runs against the MovableAsset entity, so only valuations of movable assets are
        // returned.
        String jpql = "select asset.valuations from " +MovableAsset.class.getSimpleName() + " asset left join asset.valuations  where asset.id = ?";
        return runJPQLQuery(jpql , assetId);
    }

    /*
     * Get FunctionalUnit. Use LEFT JOIN FETCH for assetItems, impactedFUs and thirdPartyPledges.
     */
    @Override
    public FunctionalUnit findFunctionalUnitEager(Long id) {
        // distinct collapses the duplicate root rows that the three collection fetch joins
        // produce.
        return runJPQLQueryWithSingleResult("select distinct a from FunctionalUnit a " +
                                            "left join fetch a.assetItems i " +
                                            "left join fetch a.impactedFUs fus " +
                                            "left join fetch a.thirdPartyPledges t " +
                                            "where a.id = ?", FunctionalUnit.class, id);
    }

    public FunctionalUnit findFunctionalUnitByEvaluation(Evaluation evaluation) {
        // Goes from the evaluation to its asset and finds the functional unit with that id.
        // Setting the evaluation request and its supervision to their own values reads both
        // associations while the unit is still managed.
        evaluation = find(Evaluation.class, evaluation.getId());
        CollateralAsset collateralAsset = evaluation.getCollateralAsset();
        FunctionalUnit fu = find(FunctionalUnit.class, collateralAsset.getId());
        if (fu != null) {
            fu.setActualEvaluationRequest(fu.getActualEvaluationRequest());
            if (fu.getActualEvaluationRequest() != null) {
                fu.getActualEvaluationRequest().setSupervision(fu.getActualEvaluationRequest().getSupervision());
            }
        }
        return fu;
    }

    public boolean hasCollaterals(CollateralAsset asset) {
        // Flush mode is switched to COMMIT so the count does not trigger an automatic flush of
        // pending changes; only collaterals already in the database are counted. The previous mode
        // is restored in finally, also when the query fails.
        String jpql = "select count(collateral) from " + Collateral.class.getSimpleName() + " collateral WHERE collateral.collateralAsset = ?";
        FlushModeType flushModeType = getCrudManager().getEntityManager().getFlushMode();
        try{
            getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);
            Long result = runJPQLQueryWithSingleResult(jpql, asset);
            return result > 0;
        } finally {
            getCrudManager().getEntityManager().setFlushMode(flushModeType);
        }
    }

    @Override
    public List<Collateral> findCollateralsForAsset(CollateralAsset asset) {
        // Terminated collaterals are included.
        return findCollateralsForAsset(asset, false);
    }

    @Override
    public List<Collateral> findCollateralsForAsset(CollateralAsset asset, boolean notTerminated) {
        Map<String, Object> params = Maps.newHashMap();
        params.put("asset", asset);
        // notTerminated appends a filter on state 'terminated'; the same COMMIT flush-mode guard
        // as in hasCollaterals applies.
        String jpql = "FROM Collateral coll " +
                "WHERE coll.collateralAsset=:asset" + (notTerminated ? " and coll.state != 'terminated' " : "");
        FlushModeType flushModeType = getCrudManager().getEntityManager().getFlushMode();
        try{
            getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);
            return runJPQLQuery(jpql, Collateral.class, params);
        } finally {
            getCrudManager().getEntityManager().setFlushMode(flushModeType);
        }
    }

    public List<Collateral> findCollateralsForAssetWithProviders(CollateralAsset asset, boolean notTerminated) {
        Map<String, Object> params = Maps.newHashMap();
        params.put("asset", asset);
        // Same as findCollateralsForAsset, but the providers of each collateral are fetch-joined
        // for the provider sync.
        String jpql = "FROM Collateral coll left join fetch coll.collateralProviders " +
                "WHERE coll.collateralAsset=:asset" + (notTerminated ? " and coll.state != 'terminated' " : "");
        FlushModeType flushModeType = getCrudManager().getEntityManager().getFlushMode();
        try{
            getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);
            return runJPQLQuery(jpql, Collateral.class, params);
        } finally {
            getCrudManager().getEntityManager().setFlushMode(flushModeType);
        }
    }

    public boolean isIndependentOnRepayLoan(CollateralAsset collateralAsset) {
        // Counts the asset's preactivated and activated collaterals whose independence flag is not
        // TRUE; the asset qualifies when the count is zero, which includes an asset with no such
        // collaterals. Example: two activated collaterals, one flagged false, give count 1 and
        // false. A null asset returns false.
        if (collateralAsset == null) {
            return false;
        }

        long result;

        String jpql = "select count(collateral) from " + Collateral.class.getSimpleName() + " collateral " +
                "where " +
                "collateral.collateralAsset = :asset and " +
                "collateral.state in :states and " +
                "collateral.elgbIndependOnRepayLoan <> TRUE";
        TypedQuery<Long> query = getEntityManager().createQuery(jpql, Long.class);
        query.setParameter("asset", collateralAsset);
        query.setParameter("states", Arrays.asList(Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText()));
        result = query.getSingleResult() == null ? 0 : query.getSingleResult();
        return result==0;
    }

    private Partner getLoanMainDebtor(BasicLoan basicLoan) {
        // The loan is unwrapped from its proxy so getClass gives the concrete class for find. The
        // main debtor's partner is then loaded with its roles by the role id and resolved to its
        // implementation. A null loan, or a loan without main debtor, gives null.
        if (basicLoan != null) {
            if (basicLoan instanceof HibernateProxy) {
                basicLoan = (BasicLoan) ((HibernateProxy) basicLoan).getHibernateLazyInitializer().getImplementation();
            }

            basicLoan = find(basicLoan.getClass(), basicLoan.getId());

            if (basicLoan.getMainDebtor() != null) {
                Partner partner = runJPQLQueryWithSingleResult("select p from Partner p left join fetch p.partnerRoles pr where pr.id = ?", Partner.class, basicLoan.getMainDebtor().getId());
                return CollateralAssetBatchHelper.getImplementation(partner);
            }
        }

        return null;
    }

    /*
     * Sets monitoring and revaluation frequencies of asset by the client category of the loan's main debtor
     */
    private void setAssetFrequencies(CollateralAsset asset, MethodExecutionContext executionContext) {
        // Fires ClientCategoryRule on the main debtor and copies the monitoring and revaluation
        // periods for CORPORATE, MSE or RETAIL from the type settings into both the set and the
        // calculated frequency fields. Any other category, or no main debtor, leaves the
        // frequencies unchanged.
        Partner mainDebtor = getLoanMainDebtor(asset.getSelectedLoan());

        if (mainDebtor != null) {
            // fire ClientCategoryRule to determine the client category of the main debtor

            WebdpRule.RuleFiringContext ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);
            mainDebtor = (Partner) ruleExecutor.fireRule("ClientCategoryRule", (BusinessEntityHolder) mainDebtor, ruleFiringContext);

            if ("CORPORATE".equals(mainDebtor.getClientCategory())) {
                asset.setMonitoringFrequency(asset.getCollateralTypeSettings().getMonitoringPeriodCorp());
                asset.setCalculatedMonitoringFrequency(asset.getCollateralTypeSettings().getMonitoringPeriodCorp());
                asset.setRevaluationFrequency(asset.getCollateralTypeSettings().getRevaluationPeriodCorp());
                asset.setCalculatedRevaluationFrequency(asset.getCollateralTypeSettings().getRevaluationPeriodCorp());
            } else if ("MSE".equals(mainDebtor.getClientCategory())) {
                asset.setMonitoringFrequency(asset.getCollateralTypeSettings().getMonitoringPeriodMSE());
                asset.setCalculatedMonitoringFrequency(asset.getCollateralTypeSettings().getMonitoringPeriodMSE());
                asset.setRevaluationFrequency(asset.getCollateralTypeSettings().getRevaluationPeriodMSE());
                asset.setCalculatedRevaluationFrequency(asset.getCollateralTypeSettings().getRevaluationPeriodMSE());
            } else if ("RETAIL".equals(mainDebtor.getClientCategory())) {
                asset.setMonitoringFrequency(asset.getCollateralTypeSettings().getMonitoringPeriodRetail());
                asset.setCalculatedMonitoringFrequency(asset.getCollateralTypeSettings().getMonitoringPeriodRetail());
                asset.setRevaluationFrequency(asset.getCollateralTypeSettings().getRevaluationPeriodRetail());
                asset.setCalculatedRevaluationFrequency(asset.getCollateralTypeSettings().getRevaluationPeriodRetail());
            }
        }
    }


    @Override
    public void createCollateralProvidersForCollateralAsset(PartnerRole partnerRole, CollateralAsset asset,
                                                            MethodExecutionContext executionContext) {
        // Defaults to reading the asset's collaterals from the database.
        createCollateralProvidersForCollateralAsset(partnerRole, asset, executionContext, true);
    }

    @Override
    public void createCollateralProvidersForCollateralAsset(PartnerRole partnerRole, CollateralAsset asset,
                                                            MethodExecutionContext executionContext, boolean fetchCollaterals) {
        // Without fetching, the asset's in-memory collaterals are used minus terminated ones. With
        // fetching, every collateral of the asset is queried with its providers, terminated ones
        // included.
        List<Collateral> collaterals = new ArrayList<>();
        if (!fetchCollaterals) {
            for (Collateral coll : asset.getCollaterals()) {
                if(!"terminated".equals(coll.getState())) {
                    collaterals.add(coll);
                }
            }
        } else {
            collaterals = findCollateralsForAssetWithProviders(asset, false);
        }

        createCollateralProvidersForCollateralAssetInternal(partnerRole, collaterals, executionContext);

        // After creation, duplicate providers for the same partner and sjmPartner are removed per
        // collateral, keeping the first one returned. Example: two providers for partner P without
        // sjmPartner leave one; the removed one is also unlinked from the collateral's set before
        // deletion.
        for (Collateral collateral : collaterals) {
            List<CollateralProvider> providers = collateralManager.findCollateralProvidersByPartner(collateral, partnerRole.getPartner(), partnerRole.getSjmPartner());
            Set<CollateralProvider> uniqueProviders = new HashSet<>();
            for (CollateralProvider provider : providers) {
                if (containsPartnerRoleByPartnerAndSjmPartner(uniqueProviders, provider)) {
                    collateral.getCollateralProviders().remove(provider);
                    provider.setCollateral(null);
                    delete(provider, executionContext);
                } else {
                    uniqueProviders.add(provider);
                }
            }
        }
    }

    private void createCollateralProvidersForCollateralAssetInternal(PartnerRole partnerRole, List<Collateral> collateralList, MethodExecutionContext executionContext) {
        // For each collateral, the first existing provider for the role's partner and sjmPartner
        // is reused, or a new one in state CREATED is attached to the collateral. Partner data,
        // description, the original role and type COLPR are refreshed either way. A provider is
        // saved only when its collateral already has an id; for an unsaved collateral it only sits
        // in the provider set.
        for (Collateral collateral : collateralList) {
            CollateralProvider collateralProvider = null;
            List<CollateralProvider> providers = collateralManager.findCollateralProvidersByPartner(collateral,
                    partnerRole.getPartner(), partnerRole.getSjmPartner());
            if (!providers.isEmpty()) {
                collateralProvider = providers.get(0);
            }
            if (collateralProvider == null) {
                collateralProvider = new CollateralProvider();
                // The descriptor id is the WebdpModule annotation value of CollateralProvider, a
                // slash and the simple class name, e.g. "<module>/CollateralProvider". It is set
                // again below for reused providers.
                collateralProvider.setBusinessEntityDescriptorId(
                        collateralProvider.getClass().getAnnotation(WebdpModule.class).value() + "/" +
                        collateralProvider.getClass().getSimpleName());
                collateralProvider.setState(DefaultStateMachine.Status.CREATED.name());
                collateralProvider.setCollateral(collateral);
                collateral.getCollateralProviders().add(collateralProvider);
            }
            collateralProvider.setBusinessEntityDescriptorId(
                    collateralProvider.getClass().getAnnotation(WebdpModule.class).value() + "/" +
                    collateralProvider.getClass().getSimpleName());
            collateralProvider.setOriginalPartnerRole(partnerRole);
            collateralProvider.setPartner(partnerRole.getPartner());
            collateralProvider.setSjmPartner(partnerRole.getSjmPartner());
            collateralProvider.setPartnerDescription(partnerRole.getPartnerDescription());
            collateralProvider.setPartnerRoleType("COLPR");
            descriptionManager.calculateDescription(collateralProvider);

            if (collateral.getId() != null) {
                collateralProvider = save(collateralProvider, executionContext);
                logger.debug("Collateral provider saved with id: " + collateralProvider.getId());
            } else {
                logger.debug("Collateral provider not saved yet because collateral is not saved.");
            }
        }
    }

    public void deleteCollateralProvidersForCollateralAsset(PartnerRole partnerRole, CollateralAsset asset, MethodExecutionContext executionContext) {
        // Deletes the providers of this partner and sjmPartner on every collateral of the asset,
        // terminated ones included.
        for (Collateral collateral : findCollateralsForAsset(asset)) {
            List<CollateralProvider> providers = collateralManager.findCollateralProvidersByPartner(collateral,
                    partnerRole.getPartner(), partnerRole.getSjmPartner());
            delete(providers, executionContext);
        }
    }

    private void deleteRelatedCollateralProvidersForCollateralAsset(Set<? extends PartnerRole> ignoredOriginalPartnerRoles, CollateralAsset asset,
                                                                    MethodExecutionContext executionContext) {
        for (Collateral collateral : findCollateralsForAsset(asset)) {
            Iterator<CollateralProvider> collateralProviderIt = collateral.getCollateralProviders().iterator();
            while (collateralProviderIt.hasNext()) {
                CollateralProvider collateralProvider = collateralProviderIt.next();
                if ((collateralProvider.getOriginalPartnerRole() != null) &&! (ignoredOriginalPartnerRoles != null &&
                        containsPartnerRoleByPartnerAndSjmPartner(ignoredOriginalPartnerRoles, collateralProvider))) {
                    collateralProvider.setCollateral(null);
                    delete(collateralProvider, executionContext);
                    collateralProviderIt.remove();
                }
            }
        }
    }

    private boolean containsPartnerRoleByPartnerAndSjmPartner(Collection<? extends PartnerRole> partnerRoles, PartnerRole otherPartnerRole) {
        // Both the partner and the sjmPartner must match, with null matching only null: roles
        // A/null and A/B do not match.
        for (PartnerRole partnerRole : partnerRoles) {
            if (equalsPartner(partnerRole.getPartner(), otherPartnerRole.getPartner()) &&
                    equalsPartner(partnerRole.getSjmPartner(), otherPartnerRole.getSjmPartner())) {
                return true;
            }
        }

        return false;
    }

    private boolean equalsPartner(Partner p1, Partner p2) {
        // Relies on Partner.equals; two nulls are equal.
        if (p1 == null) {
            return p2 == null;
        }
        return p1.equals(p2);
    }

    @Override
    public boolean validateHasItemSameAsset(CollateralAssetItem collateralAssetItem, MovableAsset movableAsset ) {
        // Duplicates inside the loaded items are checked first. The database check then excludes
        // the item itself; an item without an id uses -100 in the id <> ? clause, so that
        // parameter is never null.
        if (validateHasItemSameAsset(movableAsset)) {
            return true;
        }
        if (collateralAssetItem instanceof MeanOfTransport) {
            MeanOfTransport meanOfTransport = (MeanOfTransport) collateralAssetItem;
            List<MeanOfTransport> list;

            // A null registration certificate must be matched with is null, since = ? with a null
            // parameter matches nothing in SQL.
            if (meanOfTransport.getRegistrationCertificate() == null) {
                list = runJPQLQuery("select mot FROM MeanOfTransport mot WHERE mot.registrationCertificate is null and mot.asset = ? and mot.id <> ?",
                        MeanOfTransport.class,
                        movableAsset,
                        meanOfTransport.getId() == null ? -100L : meanOfTransport.getId());
            } else {
                list = runJPQLQuery("select mot FROM MeanOfTransport mot WHERE mot.registrationCertificate = ? and mot.asset = ? and mot.id <> ?",
                        MeanOfTransport.class,
                        meanOfTransport.getRegistrationCertificate(),
                        movableAsset,
                        meanOfTransport.getId() == null ? -100L : meanOfTransport.getId());
            }
            return list.size() > 0;
        } else if (collateralAssetItem instanceof MovableAssetItem) {
            MovableAssetItem movableAssetItem = (MovableAssetItem) collateralAssetItem;
            Object[] params = {
                    movableAssetItem.getMnfgNo(),
                    movableAssetItem.getYearOfManufacture(),
                    movableAsset,
                    movableAssetItem.getId() == null ? -100L : movableAssetItem.getId(),
                    "cscollateral/MovableAssetItem"
            };
            String whereMnfgNo = "mai.mnfgNo = ?";
            String whereYearOfManufacture = "mai.yearOfManufacture = ?";

            List<Object> newParams = Lists.newArrayList();
            // Null key values become is null clauses and are left out of the parameter list, which
            // keeps the positional parameters aligned. Example: mnfgNo null and year 2010 give
            // "mai.mnfgNo is null and mai.yearOfManufacture = ?" with parameters [2010, asset, id,
            // descriptor].
            for (int i = 0; i < params.length; i++) {
                if (i==0 && params[i]==null) {
                    whereMnfgNo = "mai.mnfgNo is null";
                } else if (i==1 && params[i]==null) {
                    whereYearOfManufacture = "mai.yearOfManufacture is null";
                } else {
                    newParams.add(params[i]);
                }
            }

            // The descriptor filter restricts matches to rows whose descriptor id is exactly
            // cscollateral/MovableAssetItem.
            List<MovableAssetItem> list = runJPQLQuery("select mai FROM MovableAssetItem mai WHERE " +
                    whereMnfgNo + " and " +
                    whereYearOfManufacture +
                    " and mai.asset = ? and mai.id <> ? and mai.businessEntityDescriptorId = ? ",
                    MovableAssetItem.class,
                    newParams.toArray());
            return list.size() > 0;
        }
        return false;
    }

    /**
     * Validate if movableAsset has duplicate items - examine their keys in a hash set
     * @param movableAsset          movableAsset to validate
     * @return true if two of the loaded items share the same key
     */
    private boolean validateHasItemSameAsset(MovableAsset movableAsset) {
        // Works only on an initialized item collection, so it never triggers lazy loading; an
        // uninitialized one returns false. MeanOfTransport is tested before MovableAssetItem, so
        // transport items are keyed by their certificate ("null" when missing), and other movable
        // items by manufacturing number followed by year, e.g. "M1" and 2015 give "M12015". The
        // first repeated key returns true; items of other types get no key.
        boolean result = false;
        if (Hibernate.isInitialized( movableAsset.getAssetItems() ) && movableAsset.getAssetItems() != null) {
            Set<String> keys = Sets.newHashSet();
            for (CollateralAssetItem collateralAssetItem : movableAsset.getAssetItems()) {
                String key = null;
                if (collateralAssetItem instanceof MeanOfTransport) {
                    MeanOfTransport meanOfTransport = (MeanOfTransport) collateralAssetItem;
                     key = meanOfTransport.getRegistrationCertificate() == null ?
                            "null" : meanOfTransport.getRegistrationCertificate();
                } else if (collateralAssetItem instanceof MovableAssetItem) {
                    MovableAssetItem movableAssetItem = (MovableAssetItem) collateralAssetItem;
                    key = (movableAssetItem.getMnfgNo() == null ?
                                    "null":
                                    movableAssetItem.getMnfgNo()
                          )+
                          (movableAssetItem.getYearOfManufacture() == null ?
                                  "null":
                                  movableAssetItem.getYearOfManufacture().toString()
                          );
                }
                if (key != null) {
                    if (!keys.contains(key)) {
                        keys.add(key);
                    } else {
                        result = true;
                        break;
                    }
                }
            }
            // to java docs: public boolean add(E e)   - true if this set did not already contain the specified element
            //                                           false if this set already contains the specified element
        }
        return result;
    }

    @Override
    public boolean validateHasItemAnotherAsset(CollateralAssetItem collateralAssetItem, MovableAsset movableAsset ) {
        // Looks for the same item keys on any other asset; no self-exclusion is needed, since the
        // item's own asset is excluded. Null keys are handled as in the same-asset check.
        if (collateralAssetItem instanceof MeanOfTransport) {
            MeanOfTransport meanOfTransport = (MeanOfTransport) collateralAssetItem;
            List<MeanOfTransport> list;

            if (meanOfTransport.getRegistrationCertificate() == null) {
                list = runJPQLQuery("select mot FROM MeanOfTransport mot WHERE mot.registrationCertificate is null and mot.asset != ?",
                        MeanOfTransport.class,
                        movableAsset);
            } else {
                list = runJPQLQuery("select mot FROM MeanOfTransport mot WHERE mot.registrationCertificate = ? and mot.asset != ?",
                        MeanOfTransport.class,
                        meanOfTransport.getRegistrationCertificate() == null ? "null" : meanOfTransport.getRegistrationCertificate(),
                        movableAsset);
            }
            return list.size() > 0;
        } else if (collateralAssetItem instanceof MovableAssetItem) {
            MovableAssetItem movableAssetItem = (MovableAssetItem) collateralAssetItem;
            Object[] params = {
                    movableAssetItem.getMnfgNo(),
                    movableAssetItem.getYearOfManufacture(),
                    movableAsset
            };
            String whereMnfgNo = "mai.mnfgNo = ?";
            String whereYearOfManufacture = "mai.yearOfManufacture = ?";

            List<Object> newParams = Lists.newArrayList();
            for (int i = 0; i < params.length; i++) {
                if (i==0 && params[i]==null) {
                    whereMnfgNo = "mai.mnfgNo is null";
                } else if (i==1 && params[i]==null) {
                    whereYearOfManufacture = "mai.yearOfManufacture is null";
                } else {
                    newParams.add(params[i]);
                }
            }

            List<MovableAssetItem> list = runJPQLQuery("select mai FROM MovableAssetItem mai WHERE " +
                    whereMnfgNo + " and " +
                    whereYearOfManufacture +
                    " and mai.asset != ?",
                    MovableAssetItem.class,
                    newParams.toArray());
            return list.size() > 0;
        }
        return false;
    }

    @Override
    public CollateralAsset refreshAsset(CollateralAsset asset) {
        // Refreshes the asset in place through CSCollateralRuleContainer and returns the same
        // instance.
        CSCollateralRuleContainer.refreshAsset(asset);
        return asset;
    }


    public CollateralAsset getCollateralAssetByItem(CollateralAssetItem collateralAssetItem) {
        // Returns the item's asset, fetch-joined with the item, or null for an unsaved or unknown
        // item.
        if (collateralAssetItem == null || collateralAssetItem.getId() == null) {
            return null;
        }
        CollateralAssetItem item = runJPQLQueryWithSingleResult("select distinct cai " +
                "FROM CollateralAssetItem cai " +
                "left join fetch cai.asset " +
                " WHERE cai.id = ?", CollateralAssetItem.class, collateralAssetItem.getId());
        return item != null ? item.getAsset() : null;
    }

    @Override
    public CollateralAsset getAssetByItem(CollateralAssetItem collateralAssetItem) {
        if (collateralAssetItem == null || collateralAssetItem.getId() == null) {
            return null;
        }
        // Same as getCollateralAssetByItem, but under COMMIT flush mode, so the query does not
        // flush pending changes; the mode is restored in finally.
        FlushModeType flushModeType = getCrudManager().getEntityManager().getFlushMode();
        try{
            getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);
            CollateralAssetItem item = runJPQLQueryWithSingleResult("select distinct cai " +
                    "FROM CollateralAssetItem cai " +
                    "left join fetch cai.asset " +
                    " WHERE cai.id = ?", CollateralAssetItem.class, collateralAssetItem.getId());
            return item != null ? item.getAsset() : null;
        } finally {
            getCrudManager().getEntityManager().setFlushMode(flushModeType);
        }
    }

    public void validateMovableAssetItems(MovableAsset movableAsset, MethodExecutionContext executionContext) {
        // Two passes over the asset's stored movable items. Any duplicate on the same asset is a
        // hard error. Only after every item passes is a match on another asset raised as a
        // warning, which an accepted existingItemLinkedOtherAsset warning lets through.
        final List<MovableAssetItem> list = runJPQLQuery("select mai FROM MovableAssetItem mai WHERE mai.asset = ?",
                MovableAssetItem.class, new Object[]{movableAsset});

        for (final MovableAssetItem movableAssetItem : list) {
            if (validateHasItemSameAsset(movableAssetItem, movableAsset)) {
                throw new ValidationException("cscollateral/existingItemLinkedSameAsset", false);
            }
        }

        for (final MovableAssetItem movableAssetItem : list) {
            if (validateHasItemAnotherAsset(movableAssetItem, movableAsset)
                    && !executionContext.isWarningAccepted("cscollateral/existingItemLinkedOtherAsset")) {
                throw new ValidationException("cscollateral/existingItemLinkedOtherAsset", true);
            }
        }
    }

    @Override
    public CollateralAsset findCollateralAssetEagerly(final Long collateralAssetId) {
        CollateralAsset collateralAsset;
        final FlushModeType flushMode = getEntityManager().getFlushMode();
        try {
            // avoid auto flushing before the SELECT
            getEntityManager().setFlushMode(FlushModeType.COMMIT);

            // The fetch joins load collaterals and type settings in one query. The calls below
            // only touch further lazy associations so they are loaded while the persistence
            // context is open; their results are ignored.
            collateralAsset = runJPQLQueryWithSingleResult("select distinct ca from CollateralAsset ca left join fetch ca.collaterals left join fetch ca.collateralTypeSettings where ca.id = ?",
                    CollateralAsset.class,
                    collateralAssetId);

            CollectionUtils.isNotEmpty(collateralAsset.getAssetItems());
            CollectionUtils.isNotEmpty(collateralAsset.getLoanAssetAllResults());
            CollectionUtils.isNotEmpty(collateralAsset.getThirdPartyPledges());
            CollectionUtils.isNotEmpty(collateralAsset.getValuations());
            if (collateralAsset.getAllocationCluster() != null) {
                collateralAsset.getAllocationCluster().getId();
            }
            CollectionUtils.isNotEmpty(collateralAsset.getInsurances());
        } finally {
            getEntityManager().setFlushMode(flushMode);
		}

        return collateralAsset;
    }

    @Override
    public CollateralAsset findCollateralAssetEagerlyWithNewEntityManager(final Long collateralAssetId) {
        // Runs the same eager load in a separate EntityManager from the factory, so nothing is
        // flushed into or taken from the caller's persistence context. The entity is detached when
        // returned, and associations not touched below stay unloaded. Errors while clearing or
        // closing are only logged.
        final EntityManager em = getCrudManager().getEntityManagerFactory().createEntityManager();
        CollateralAsset collateralAsset = null;
        try {
            collateralAsset = runJPQLQueryWithSingleResult(em, "select distinct ca from CollateralAsset ca left join fetch ca.collaterals left join fetch ca.collateralTypeSettings where ca.id = ?",
                    CollateralAsset.class,
                    collateralAssetId);
            CollectionUtils.isNotEmpty(collateralAsset.getAssetItems());
            CollectionUtils.isNotEmpty(collateralAsset.getLoanAssetAllResults());
            CollectionUtils.isNotEmpty(collateralAsset.getThirdPartyPledges());
            CollectionUtils.isNotEmpty(collateralAsset.getValuations());
            if (collateralAsset.getAllocationCluster() != null) {
                collateralAsset.getAllocationCluster().getId();
            }
            CollectionUtils.isNotEmpty(collateralAsset.getInsurances());
        } finally {
            try {
                em.clear();
                em.close();
            } catch (final Exception e) {
                logger.error("", e);
            }
        }

        return collateralAsset;
    }

    private <E extends AuditedEntity<?>> List<E> runJPQLQuery(final EntityManager em, final String jpql, final Class<E> clazz, final Object... params) {
        // Binds params to positional parameters starting at 1; the assertion rejects a null array.
        Assert.notNull(params, "Params must be non null!");
        final TypedQuery<E> query = em.createQuery(jpql, clazz);
        if (params != null) {
            for (int pos = 0; pos < params.length; pos++) {
                query.setParameter(pos + 1, params[pos]);
            }
        }
        return query.getResultList();
    }

    private <E extends AuditedEntity<?>> E runJPQLQueryWithSingleResult(final EntityManager em, final String jpql, final Class<E> clazz, final Object... params) {
        // Returns null both when no row matches and when more than one does: two rows give null,
        // not the first one.
        Assert.notNull(params, "Params must be non null!");
        final TypedQuery<E> query = em.createQuery(jpql, clazz);
        if (params != null) {
            for (int pos = 0; pos < params.length; pos++) {
                query.setParameter(pos + 1, params[pos]);
            }
        }
        final List<E> resultList = query.getResultList();
        E result = null;
        if (resultList != null && !resultList.isEmpty()) {
            if (resultList.size() == 1) {
                result = resultList.get(0);
            }
        }
        return result;
    }

    @Override
    public List<ReceivableBankAccount> findBankAccountsForReceivableAsset(ReceivableAsset receivableAsset) {
        // An initialized collection is returned as a new list; otherwise the accounts are queried
        // by the asset id.
        if (Hibernate.isInitialized(receivableAsset.getBankAccounts())) {
            return new ArrayList<ReceivableBankAccount>(receivableAsset.getBankAccounts());
        }
        List<ReceivableBankAccount> bankAccountList = runJPQLQuery(
                "SELECT ba FROM ReceivableAsset ra JOIN ra.bankAccounts ba where ra.id = ?",
                ReceivableBankAccount.class,
                new Object[]{receivableAsset.getId()});
        return bankAccountList;
    }

    @Override
    public List<ReceivableBankAccount> findBankAccountsForReceivableAssetWithNewEntityManager(final Long receivableAssetId) {
        // Queries in a separate EntityManager that is cleared and closed afterwards; close errors
        // are only logged, and the returned accounts are detached.
        final EntityManager em = getCrudManager().getEntityManagerFactory().createEntityManager();
        List<ReceivableBankAccount> bankAccountList = null;
        try {
            bankAccountList = runJPQLQuery(em, "SELECT ba FROM ReceivableAsset ra JOIN ra.bankAccounts ba where ra.id = ?",
                    ReceivableBankAccount.class,
                    receivableAssetId);
        } finally {
            try {
                em.clear();
                em.close();
            } catch (final Exception e) {
                logger.error("", e);
            }
        }

        return bankAccountList;
    }

    @Override
    public Collection<AccountBlockage> findAccountBlockagesForDepositAsset(DepositAsset depositAsset) {
        // An initialized collection is returned itself, not a copy; an unsaved asset yields an
        // empty list without querying.
        if (Hibernate.isInitialized(depositAsset.getAccountBlockages())) {
            return depositAsset.getAccountBlockages();
        }
        if (depositAsset.getId() == null) {
            return Lists.newArrayList();
        }
        List<AccountBlockage> accountBlockagesList = runJPQLQuery(
                "SELECT ab FROM DepositAsset da JOIN da.accountBlockages ab where da.id = ?",
                AccountBlockage.class,
                new Object[]{depositAsset.getId()});
        return accountBlockagesList;
    }

    @Override
    public List<BasicLoan> getConnectedLoans(CollateralAsset asset) {
        // Only real loan-collateral links are followed; the main debtor and its partner are
        // fetched with each loan.
        return runJPQLQuery("SELECT DISTINCT loan " +
                "FROM CollateralAsset ca " +
                "JOIN ca.collaterals collateral " +
                "JOIN collateral.loanCollateralLinks lcLink " +
                "JOIN lcLink.loan loan " +
                "LEFT JOIN FETCH loan.mainDebtor mainDebtor " +
                "LEFT JOIN FETCH mainDebtor.partner partner " +
                "WHERE ca.id = ?", BasicLoan.class, asset.getId());
    }

    public List<DCLoan> getDCConnectedLoans(DCCollateralAsset asset) {
        return runJPQLQuery("SELECT DISTINCT loan " +
                "FROM DCCollateralAsset ca " +
                "JOIN ca.dcLoan loan " +
                "LEFT JOIN FETCH loan.dcMainDebtor mainDebtor " +
                "LEFT JOIN FETCH mainDebtor.partner partner " +
                "LEFT JOIN FETCH mainDebtor.sjmPartner sjmPartner " +
                "WHERE ca.id = ?", DCLoan.class, asset.getId());
    }

    @Override
    public List<BasicLoan> getAllLoans(CollateralAsset asset) {
        // Concatenates loans from real links and from modeled relation change items. The lists are
        // not merged, so a loan reachable both ways appears twice.
        List<BasicLoan> ret = runJPQLQuery("SELECT DISTINCT loan " +
                "FROM CollateralAsset ca " +
                "JOIN ca.collaterals collateral " +
                "JOIN collateral.loanCollateralLinks lcLink " +
                "JOIN lcLink.loan loan " +
                "WHERE ca.id = ?", BasicLoan.class, asset.getId());
        List<BasicLoan> ret2 = runJPQLQuery("SELECT DISTINCT loan " +
                "FROM CollateralAsset ca " +
                "JOIN ca.collaterals collateral " +
                "JOIN collateral.relationChangeItems lcLink " +
                "JOIN lcLink.basicLoan loan " +
                "WHERE ca.id = ?", BasicLoan.class, asset.getId());
        ret.addAll(ret2);
        return ret;
    }

    private boolean isRxRating(FscsClientRating fscsClientRating) {
        // A null or empty rating never matches.
        String rating = fscsClientRating.getClientRating();
        return StringUtils.isNotEmpty(rating) && RX_RATINGS.contains(rating);
    }

    @Override
    public void determinateMinDefaultDate(CollateralAsset asset, Boolean eodMode) {
        // Takes the earliest default date among main debtors whose rating is in RX_RATINGS; before
        // keeps the first one on equal dates. When none qualifies, null is written, clearing any
        // previous value.
        Date minDefaultDate = null;

        List<PartnerLoanRole> mainDebtorsOfAsset = getMainDebtorsOfAsset(asset, eodMode);
        for (PartnerLoanRole partnerLoanRole : mainDebtorsOfAsset) {
            if (partnerLoanRole != null
                    && partnerLoanRole.getPartner() != null
                    && partnerLoanRole.getPartner().getFscsClientRating() != null
                    && partnerLoanRole.getPartner().getFscsClientRating().getDefaultDate() != null
                    && isRxRating(partnerLoanRole.getPartner().getFscsClientRating())) {
                if (minDefaultDate == null || partnerLoanRole.getPartner().getFscsClientRating().getDefaultDate().before(minDefaultDate)) {
                    minDefaultDate = partnerLoanRole.getPartner().getFscsClientRating().getDefaultDate();
                }
            }
        }

        asset.setMinDefaultDate(minDefaultDate);
    }

    @Override
    public List<PartnerLoanRole> getMainDebtorsOfAsset(CollateralAsset collateralAsset, boolean eodMode) {
        // Which main debtors count depends on whether the asset has any activated or preactivated
        // collateral, and on eodMode. The list can hold duplicates when one loan is reached
        // through several collaterals, and nulls for loans without a main debtor.
        boolean hasActiveCollateral = collateralAssetManager.hasActiveCollateralToAsset(collateralAsset);
        List<PartnerLoanRole> partnerLoanRoles = Lists.newArrayList();

        for (Collateral collateral : collateralAsset.getCollaterals()) {
            // Each collateral is reloaded, so its loan links come from the current persistence
            // context.
            collateral = find(Collateral.class, collateral.getId());

            if (!hasActiveCollateral) {
                // - u collateralAsset nemá žádný kolateral s aktivním stavem
                // - mimo EOD zpracováváme všechny propojené Loan, kromě Terminated stavu
                if (eodMode) {
                    for (LoanCollateralLink link : collateral.getLoanCollateralLinks()) {
                        partnerLoanRoles.add(link.getLoan().getMainDebtor());
                    }
                } else {
                    for (BasicLoan basicLoan : collateralManager.findAllLoansForCollateral(collateral)) {
                        if (!"Terminated".equals(basicLoan.getState())) {
                            partnerLoanRoles.add(basicLoan.getMainDebtor());
                        }
                    }
                }
            } else {
                if ("activated".equals(collateral.getState())) {
                    // - zpracováváme všechny kolaterály s aktivním stavem
                    // - zpracováváme aktivní Loan pro tyto kolaterály
                    if (eodMode) {
                        for (LoanCollateralLink link : collateral.getLoanCollateralLinks()) {
                            BasicLoan loan = link.getLoan();
                            if ("active".equals(loan.getState())) {
                                partnerLoanRoles.add(loan.getMainDebtor());
                            }
                        }
                    } else {
                        partnerLoanRoles.addAll(collateralManager.getAllMainDebtorsToActiveLoan(collateral));
                    }

                } else if ("preactivated".equals(collateral.getState())) {
                    // - v EOD zpracováváme Loan ve stavu active nebo CREATED
                    if (eodMode) {
                        for (LoanCollateralLink link : collateral.getLoanCollateralLinks()) {
                            BasicLoan loan = link.getLoan();
                            if ("active".equals(loan.getState())
                                    || "CREATED".equals(loan.getState())
                                    ) {
                                partnerLoanRoles.add(loan.getMainDebtor());
                            }
                        }
                    } else {
                        partnerLoanRoles.addAll(collateralManager.getAllMainDebtorsToActiveOrVirtualLoan(collateral));
                    }
                }
            }
        }
        return partnerLoanRoles;
    }

    @Override
    public void createEvaulationforCollateralActivation(Collateral collateralParam, MethodExecutionContext executionContext) {

        // Runs when a collateral is activated. Unless the asset already has an Active H valuation,
        // the revaluation handler of its type settings decides what happens: "3" zeroes the base
        // value, first keeping it as modeling base value for functional units and movables; "4"
        // adds an Active N evaluation with zero base value; "5" recalculates the base value and
        // adds an Active N evaluation carrying it. Any other or missing handler does nothing.
        // Independently, an asset with no H valuation in any state gets one generated.
        Collateral collateral = find(Collateral.class, collateralParam.getId());
        // The current modeling is copied from the parameter to the reloaded collateral, because
        // generateEvaluation passes it on when computing an N evaluation's base value.
        collateral.setCurrentModeling(collateralParam.getCurrentModeling());

        CollateralAsset asset = find(CollateralAsset.class, collateral.getCollateralAsset().getId());
        if (asset instanceof HibernateProxy) {
            // Unwrapped so the instanceof checks below see the concrete asset class.
            asset = (CollateralAsset) ((HibernateProxy) asset).getHibernateLazyInitializer().getImplementation();
        }

        Date systemDate = batchManager.getSysdateWithTime();

        if (!hasAssetValuationByStateAndType(asset, "Active", CollateralSubtypeSettings.AllowedTypeOfManualValuation.H, Boolean.TRUE)) {
            CollateralSubtypeSettings settings = asset.getCollateralTypeSettings();
            // A null handler is mapped to an empty string, since a switch on a null String throws
            // NullPointerException; it then takes the default branch.
            switch (settings.getRevaluationHandler() != null ? settings.getRevaluationHandler() : "") {
                case "3":

                    // ukládání baseValue do modelingBaseValue při aktivaci kolaterálu

                    if (asset instanceof FunctionalUnit || asset instanceof MovableAsset) {

                        // The modeling base value is kept only when empty or zero: modeling 0 and
                        // base 500 give modeling 500, then base 0.
                        if (asset.getModelingBaseValue() == null || asset.getModelingBaseValue().compareTo(BigDecimal.ZERO) == 0) {
                            asset.setModelingBaseValue(asset.getBaseValue());
                        }

                    }

                    asset.setBaseValue(BigDecimal.ZERO);

                    getCrudManager().save(asset, executionContext);
                    break;

                case "4":

                    Evaluation evaluation = generateEvaluation(collateral, CollateralSubtypeSettings.AllowedTypeOfManualValuation.N, systemDate,
                            executionContext);

                    evaluation.setBaseValue(BigDecimal.ZERO);
                    evaluation.setEvaluationCurrency(asset.getCurrency());
                    evaluation.setEvaluationReason(Evaluation.EvaluationReasons.APPLICATION.getText());
                    evaluation.setHaircutValue(null);
                    evaluation.setEvaluationOrderedDate(null);
                    evaluation.setEvaluationNote(null);
                    evaluation.setState("Active");

                    // ukládání baseValue do modelingBaseValue při aktivaci kolaterálu
                    if (asset instanceof FunctionalUnit || asset instanceof MovableAsset) {
                        if (asset.getModelingBaseValue() == null || asset.getModelingBaseValue().compareTo(BigDecimal.ZERO) == 0) {
                            asset.setModelingBaseValue(asset.getBaseValue());
                        }
                    } else if (asset instanceof SecurityAsset) {

                        // Security items take the evaluation's finished date, which
                        // generateEvaluation set to the system date.
                        for (final CollateralAssetItem item : asset.getAssetItems()) {
                            item.setValuationDate(evaluation.getEvaluationFinishedDate());
                            getCrudManager().save(item, executionContext);
                        }
                    }

                    asset.setBaseValue(BigDecimal.ZERO);

                    getCrudManager().save(asset, executionContext);

                    valuationManager.createEvaluationHistory(evaluation, asset, "cscollateral/EvaluationHistory/manualEvaluation", false);
                    break;

                case "5":
                    // The calculated asset replaces the local reference, and its base value goes
                    // onto the evaluation.
                    asset = baseValueCalculator.calculateBaseValueForActivation(asset);

                    Evaluation evaluationSystem = generateEvaluation(collateral, CollateralSubtypeSettings.AllowedTypeOfManualValuation.N,
                            systemDate, executionContext);
                    evaluationSystem.setEvaluationCurrency(asset.getCurrency());
                    evaluationSystem.setEvaluationReason(Evaluation.EvaluationReasons.APPLICATION.getText());
                    evaluationSystem.setHaircutValue(null);
                    evaluationSystem.setEvaluationOrderedDate(null);
                    evaluationSystem.setEvaluationNote(null);
                    evaluationSystem.setState("Active");
                    evaluationSystem.setBaseValue(asset.getBaseValue());

                    if (asset instanceof SecurityAsset) {

                        for (final CollateralAssetItem item : asset.getAssetItems()) {
                            item.setValuationDate(evaluationSystem.getEvaluationFinishedDate());
                            getCrudManager().save(item, executionContext);
                        }
                    }

                    asset = collateralAssetBatchManager.refreshAssetWithSave(asset);

                    valuationManager.refreshAssetOnEvaluationInsert(evaluationSystem, executionContext);

                    valuationManager.createEvaluationHistory(evaluationSystem, asset, "cscollateral/EvaluationHistory/manualEvaluation", false);
                    break;

                default:
                    break;
            }
        }
        // The H evaluation is created only when the asset has no H valuation in any state. The
        // given haircut is first clamped to the maximum unless the override flag is TRUE: given
        // 0.5 with maximum 0.4 becomes 0.4.
        if (!hasAssetValuationByStateAndType(asset, null, CollateralSubtypeSettings.AllowedTypeOfManualValuation.H, Boolean.FALSE)) {
            // Haircut nesmí být větší než “Maximální Haircut” u Nastavení typu kolaterálu, pokud není nastaven příznak přepsání.
            BigDecimal givenHaircut = asset.getGivenHaircut();
            BigDecimal maxHaircut;
            maxHaircut = asset.getCollateralTypeSettings() == null ? null
                    : asset.getCollateralTypeSettings().getMaxHaircut();

            if (givenHaircut != null && maxHaircut != null && givenHaircut.compareTo(maxHaircut) > 0 && !Boolean.TRUE.equals(asset.getFlagOverrideMaxHaircut())) {
                asset.setGivenHaircut(maxHaircut);
            }

            Evaluation evaluationH = generateEvaluation(collateral, CollateralSubtypeSettings.AllowedTypeOfManualValuation.H, systemDate,
                    executionContext);
            evaluationH.setEvaluationNote("Haircut generation due to activation");
            valuationManager.updateAssetOnEvaluationInsert(evaluationH, false);
            valuationManager.createEvaluationHistory(evaluationH, asset, "cscollateral/EvaluationHistory/manualEvaluation", false);
        }
    }
    
    private Evaluation generateEvaluation(Collateral collateral, CollateralSubtypeSettings.AllowedTypeOfManualValuation type, Date systemDate,
            MethodExecutionContext executionContext) {

        // Collaterals of type CollateralFunctionalUnit get a RealEstateEvaluation. An H evaluation
        // carries the asset's given haircut and no base value or currency; an N evaluation carries
        // the summed base value and the asset currency. The evaluator is set through
        // ValuationManager before the evaluation is saved and returned.
        Evaluation evaluation = new Evaluation();
        if (collateral instanceof CollateralFunctionalUnit) {
            evaluation = new RealEstateEvaluation();
        }

        CollateralAsset asset = collateral.getCollateralAsset();
        evaluation.setCollateralAsset(asset);
        evaluation.setEvaluationReason(Evaluation.EvaluationReasons.APPLICATION.getText());
        evaluation.setEvaluationType(type.toString());
        evaluation.setEvaluationFinishedDate(systemDate);
        evaluation.setEvaluationOrderedDate(null);
        evaluation.setEvaluationNote(null);
        evaluation.setState("Active");

        if (type == CollateralSubtypeSettings.AllowedTypeOfManualValuation.H) {
            evaluation.setBaseValue(null);
            evaluation.setEvaluationCurrency(null);
            evaluation.setHaircutValue(asset.getGivenHaircut());
            evaluation.setAppraisalMethod("NA");
        }
        if (type == CollateralSubtypeSettings.AllowedTypeOfManualValuation.N) {
            calculateEvaluationBaseValue(asset, evaluation, collateral.getCurrentModeling());
            evaluation.setEvaluationCurrency(asset.getCurrency());
            evaluation.setHaircutValue(null);
        }

        valuationManager.modifyEvaluator(evaluation, false);

        return getCrudManager().save(evaluation, executionContext);
    }

    private void calculateEvaluationBaseValue(CollateralAsset asset, Evaluation evaluation, ModelingEntity modelingEntity) {

        // Sums the values of the stored asset's items through NullSafeBigDecimalMethod.add, e.g.
        // items of 100 and 50 give 150. An asset without items uses its base value instead.
        BigDecimal result = BigDecimal.ZERO;

        asset = find(CollateralAsset.class, asset.getId());

        if (asset.getAssetItems() != null && !asset.getAssetItems().isEmpty()) {

            CollateralAssetItem collateralAssetItem = null;
            for (final Iterator iter = asset.getAssetItems().iterator(); iter.hasNext();) {
                collateralAssetItem = (CollateralAssetItem) iter.next();
                result = NullSafeBigDecimalMethod.add(result, collateralAssetItem.getValue());
            }
        } else {
            result = asset.getBaseValue();
        }

        evaluation.setBaseValue(result);
    }

    public CollateralAsset copyCollateralAssetForModeling(Boolean assetItemsNeeded, Boolean insurancesNeeded, ModelingEntity modelingEntity, CollateralAsset collateralAsset,
            MethodExecutionContext executionContext) throws Exception {

        // Copies an asset as a new modeled asset of a modeling scenario. The clone excludes every
        // association; it then gets a new id, parent, state, asset ID and allocation cluster, with
        // its monitoring and valuation validity flags set to false, and is saved. Insurances are
        // shared rather than copied, items are copied except for functional units, and each asset
        // type's partner roles are copied with their back reference pointing at the copy. A change
        // item of type new registers the copy in the model, and the persistence context is cleared
        // before returning.
        CollateralAsset result = BeanUtils.cloneBean(collateralAsset, new String[] { "realEstatePledgers", "assetItems", "insurances", "assetAllResults",
                "assetHistoryRecords", "collateralAssetChangeItem", "costs", "loanAssetAllResults", "notifications", "realizations", "thirdPartyPledges", "valuations",
                "actualValuation", "actualResult", "emitter", "remitter", "avals", "debtors", "endorsements", "otherAssetOwners", "owner", "subdebtors", "bankAccounts",
                "assetOwners", "accountOvner", "bank", "blockedFor", "blockedAt", "insured", "securityCustodian", "owner", "provider", "guaranteeIssuer", "issuers",
                "accountBlockages", "modelingAssetRelations", "allocationCluster", "documents", "valuationHistoryRecords", "migratedPropertyCertificates",
                "propertyCertificates", "reductions" });

        result.setApprovalState(ApprovalStateUtil.calculateApprovalSateByCurrentModel(modelingEntity));
        result.setId(null);

        result.setParentCollateralAsset(collateralAsset);
        result.setState("modeled");

        // A fresh asset ID from CSCOLLATERAL_ASSET_SEQ, as for newly created assets.
        result.setAssetId(LuhnAlgorithm.generate(String.valueOf(sequenceManager.seqNextValue("CSCOLLATERAL_ASSET_SEQ"))));

        AllocationCluster cluster = super.save(new AllocationCluster(), executionContext);
        result.setAllocationCluster(cluster);

        result.setValidMonitoring(false);
        result.setValidValuation(false);
        
        descriptionManager.calculateDescription(result);
        
        result.setDateOfLastEvaluation(null); // modeling asset nemá poslední datum ohodnocení

        result = save(result, executionContext);

        // The original is found again and resolved to its implementation, so its type-specific
        // roles can be read below.
        collateralAsset = find(CollateralAsset.class, collateralAsset.getId());

        collateralAsset = CollateralAssetBatchHelper.getImplementation(collateralAsset);

        result.setInsurances(new HashSet<Insurance>());

        if (insurancesNeeded) {
            Insurance insuranceParam = null;
            for (final Iterator iter = collateralAsset.getInsurances().iterator(); iter.hasNext();) {

                insuranceParam = (Insurance) iter.next();

                Insurance insurance = find(Insurance.class, insuranceParam.getId());
                // The same Insurance entities are added, so the copy and the original share them;
                // the copy is saved after each addition.
                result.getInsurances().add(insurance);

                result = save(result, executionContext);
            }

        } else {
            // Without insurances, the collection is set to null rather than left empty.
            result.setInsurances(null);
        }
        result = save(result, executionContext);

        // Items of a functional unit are left to FunctionalUnitCopyExecutor below.
        if (!(collateralAsset instanceof FunctionalUnit)) {
            if (assetItemsNeeded) {
                CollateralAssetItem collateralAssetItem = null;
                for (final Iterator iter = collateralAsset.getAssetItems().iterator(); iter.hasNext();) {

                    collateralAssetItem = (CollateralAssetItem) iter.next();

                    if (collateralAssetItem instanceof SecurityAssetItem) {
                        // Each copied item is bound to the copy and saved; item types other than
                        // security, movable and other are skipped.
                        save(this.copySecurityAssetItem((SecurityAssetItem) collateralAssetItem, (SecurityAsset) result, executionContext), executionContext);
                    } else if (collateralAssetItem instanceof MovableAssetItem) {
                        save(this.copyMovableAssetItem((MovableAssetItem) collateralAssetItem, (MovableAsset) result), executionContext);
                    } else if (collateralAssetItem instanceof OtherAssetItem) {
                        save(this.copyOtherAssetItem((OtherAssetItem) collateralAssetItem, (OtherAsset) result), executionContext);
                    }
                }

            } else {
                result.getAssetItems().clear();
            }
        }
        result = save(result, executionContext);

        if (result instanceof FunctionalUnit) {

            // FunctionalUnitCopyExecutor copies the unit's own structures and receives
            // assetItemsNeeded to decide about items.
            FunctionalUnitCopyExecutor copyExecutor = new FunctionalUnitCopyExecutor(getCrudManager(), businessEntityManager, executionContext, assetItemsNeeded);
            FunctionalUnit fuOriginal = (FunctionalUnit) batchManager.getImplementation(collateralAsset);
            copyExecutor.executeCopy(fuOriginal, (FunctionalUnit) result);

        } else if (result instanceof GuaranteeAsset) {
            GuaranteeIssuer issuerCopy = new GuaranteeIssuer();
            GuaranteeIssuer originalIssuer = ((GuaranteeAsset) collateralAsset).getGuaranteeIssuer();
            if (originalIssuer != null) {
                // Properties are copied except the id, the back reference, partnerRole and
                // prnSignatureSections, so the copy becomes a new row pointing at the copied
                // asset. The same exclusions are used for every role copied below.
                BeanUtils.copyProperties(issuerCopy, originalIssuer, new String[] { "id", "guaranteeAsset", "partnerRole", "prnSignatureSections" });
                issuerCopy.setGuaranteeAsset((GuaranteeAsset) result);
                save(issuerCopy, executionContext);
            }
        } else if (result instanceof SecurityAsset) {
            // securities
            SecurityAsset originSecurityAsset = (SecurityAsset) collateralAsset, copyAsset = (SecurityAsset) result;
            SecurityCustodian originCustodian = originSecurityAsset.getSecurityCustodian();
            Set<SecurityOwner> originOwners = originSecurityAsset.getOwner();

            if (originCustodian != null) {
                SecurityCustodian copyCustodian = new SecurityCustodian();
                BeanUtils.copyProperties(copyCustodian, originCustodian, new String[] { "securities", "id", "partnerRole", "prnSignatureSections" });
                copyCustodian.setSecurities(copyAsset);
                save(copyCustodian, executionContext);
            }
            for (SecurityOwner oldOwner : originOwners) {
                SecurityOwner ownerCopy = new SecurityOwner();
                BeanUtils.copyProperties(ownerCopy, oldOwner, new String[] { "securitiesToOwner", "id", "partnerRole", "prnSignatureSections" });
                ownerCopy.setSecuritiesToOwner(copyAsset);
                save(ownerCopy, executionContext);
            }

        } else if (result instanceof LifeInsuranceAsset) {
            LifeInsuranceAsset copyAsset = (LifeInsuranceAsset) result;
            LifeInsuranceAsset originAsset = (LifeInsuranceAsset) collateralAsset;
            if (originAsset.getInsured() != null) {
                LifeInsInsuredPerson insuredCopy = new LifeInsInsuredPerson();
                BeanUtils.copyProperties(insuredCopy, originAsset.getInsured(), new String[] { "lifeInsurance", "id", "partnerRole", "prnSignatureSections" });
                insuredCopy.setLifeInsurance(copyAsset);
                save(insuredCopy, executionContext);
            }
            if (originAsset.getBlockedAt() != null) {
                LifeInsInsuranceCompany insuranceCompCopy = new LifeInsInsuranceCompany();
                BeanUtils.copyProperties(insuranceCompCopy, originAsset.getBlockedAt(), new String[] { "lifeInsurance", "id", "partnerRole", "prnSignatureSections" });
                insuranceCompCopy.setLifeInsurance(copyAsset);
                save(insuranceCompCopy, executionContext);
            }
            if (originAsset.getBlockedFor() != null) {
                LifeInsCollector collectorCopy = new LifeInsCollector();
                BeanUtils.copyProperties(collectorCopy, originAsset.getBlockedFor(), new String[] { "lifeInsurance", "id", "partnerRole", "prnSignatureSections" });
                collectorCopy.setLifeInsurance(copyAsset);
                save(collectorCopy, executionContext);
            }
        } else if (result instanceof DepositAsset) {
            DepositAsset copyAsset = (DepositAsset) result;
            DepositAsset originAsset = (DepositAsset) collateralAsset;
            if (originAsset.getAccountOvner() != null) {
                AccountOwner occOwner = new AccountOwner();
                BeanUtils.copyProperties(occOwner, originAsset.getAccountOvner(), new String[] { "deposit", "id", "partnerRole", "prnSignatureSections" });
                occOwner.setDeposit(copyAsset);
                save(occOwner, executionContext);
            }
            if (originAsset.getBank() != null) {
                DepositBank bankCopy = new DepositBank();
                BeanUtils.copyProperties(bankCopy, originAsset.getBank(), new String[] { "deposit", "id", "partnerRole", "prnSignatureSections" });
                bankCopy.setDeposit(copyAsset);
                save(bankCopy, executionContext);
            }
        } else if (result instanceof MovableAsset) {
            MovableAsset copyAsset = (MovableAsset) result;
            MovableAsset originAsset = (MovableAsset) collateralAsset;
            for (MovableOwner originOwner : originAsset.getAssetOwners()) {
                MovableOwner movCopy = new MovableOwner();
                BeanUtils.copyProperties(movCopy, originOwner, new String[] { "movableAsset", "id", "partnerRole", "prnSignatureSections" });
                movCopy.setMovableAsset(copyAsset);
                save(movCopy, executionContext);
            }
        } else if (result instanceof ReceivableAsset) {
            ReceivableAsset copyAsset = (ReceivableAsset) result;
            ReceivableAsset originAsset = (ReceivableAsset) collateralAsset;
            if (originAsset.getOwner() != null) {
                ReceivableOwner recOwner = new ReceivableOwner();
                BeanUtils.copyProperties(recOwner, originAsset.getOwner(), new String[] { "receivableAsset", "id", "partnerRole", "prnSignatureSections" });
                recOwner.setReceivableAsset(copyAsset);
                save(recOwner, executionContext);
            }
            for (RecievableSubdebtor originSubdebtor : originAsset.getSubdebtors()) {
                RecievableSubdebtor subCopy = new RecievableSubdebtor();
                BeanUtils.copyProperties(subCopy, originSubdebtor, new String[] { "receivableAsset", "id", "partnerRole", "prnSignatureSections" });
                subCopy.setReceivableAsset(copyAsset);
                save(subCopy, executionContext);
            }
        } else if (result instanceof OtherAsset) {
            OtherAsset copyAsset = (OtherAsset) result;
            OtherAsset originAsset = (OtherAsset) collateralAsset;
            for (OtherAssetOwner origOwn : originAsset.getOtherAssetOwners()) {
                OtherAssetOwner otherOwn = new OtherAssetOwner();
                BeanUtils.copyProperties(otherOwn, origOwn, new String[] { "otherAsset", "id", "partnerRole", "prnSignatureSections" });
                otherOwn.setOtherAsset(copyAsset);
                save(otherOwn, executionContext);
            }
        } else if (result instanceof BillOfExchangeAsset) {
            BillOfExchangeAsset copyAsset = (BillOfExchangeAsset) result;
            BillOfExchangeAsset originAsset = (BillOfExchangeAsset) collateralAsset;
            if (originAsset.getEmitter() != null) {
                BoeEmitter copyEmitter = new BoeEmitter();
                BeanUtils.copyProperties(copyEmitter, originAsset.getEmitter(), new String[] { "billOfExchange", "id", "partnerRole", "prnSignatureSections" });
                copyEmitter.setBillOfExchange(copyAsset);
                save(copyEmitter, executionContext);
            }
            for (BoeAval origAval : originAsset.getAvals()) {
                BoeAval copyAval = new BoeAval();
                BeanUtils.copyProperties(copyAval, origAval, new String[] { "billOfExchange", "id", "partnerRole", "prnSignatureSections" });
                copyAval.setBillOfExchange(copyAsset);
                save(copyAval, executionContext);
            }
            if (originAsset.getRemitter() != null) {
                BoeRemitter copyRemitter = new BoeRemitter();
                BeanUtils.copyProperties(copyRemitter, originAsset.getRemitter(), new String[] { "billOfExchange", "id", "partnerRole", "prnSignatureSections" });
                copyRemitter.setBillOfExchange(copyAsset);
                save(copyRemitter, executionContext);
            }
            for (BoeDebtor origDebtor : originAsset.getDebtors()) {
                BoeDebtor copyDebtor = new BoeDebtor();
                BeanUtils.copyProperties(copyDebtor, origDebtor, new String[] { "billOfExchange", "id", "partnerRole", "prnSignatureSections" });
                copyDebtor.setBillOfExchange(copyAsset);
                save(copyDebtor, executionContext);
            }
            for (BoeEndorsement origEndorsment : originAsset.getEndorsements()) {
                BoeEndorsement copyEndorsment = new BoeEndorsement();
                BeanUtils.copyProperties(copyEndorsment, origEndorsment, new String[] { "billOfExchange", "id", "partnerRole", "prnSignatureSections" });
                copyEndorsment.setBillOfExchange(copyAsset);
                save(copyEndorsment, executionContext);
            }
        } else if (result instanceof FinancialGuaranteeAsset) {
            FinancialGuaranteeAsset copyAsset = (FinancialGuaranteeAsset) result;
            FinancialGuaranteeAsset originAsset = (FinancialGuaranteeAsset) collateralAsset;
            if (originAsset.getIssuers() != null) {
                FinancialGuaranteeIssuer financialGuaranteeIssuer = new FinancialGuaranteeIssuer();
                BeanUtils.copyProperties(financialGuaranteeIssuer, originAsset.getIssuers(), new String[] { "deposit", "id", "partnerRole", "prnSignatureSections" });
                financialGuaranteeIssuer.setFinancialGuarantee(copyAsset);
                save(financialGuaranteeIssuer, executionContext);
            }
        }

        // Copies other than functional units drop their collaterals, the parent asset link and
        // documents, and get an empty history set before saving.
        if (!(result instanceof FunctionalUnit)) {
            result.setCollaterals(null);
            result.setCollateralAsset(null);

            result.getDocuments().clear();
            result.setAssetHistoryRecords(new HashSet<>());

            result = save(result, executionContext);
        }

        // Registers the copy as a new asset in the modeling scenario.
        AssetChangeItem newChangeItem = new AssetChangeItem();

        newChangeItem.setModel(modelingEntity);
        newChangeItem.setCollateralAsset(result);
        newChangeItem.setChangeType("new");

        newChangeItem = save(newChangeItem, executionContext);


        // The flush writes the copy and its roles. The collateral set is emptied before the
        // refresh, and clear then detaches everything, so the returned copy is detached.
        getEntityManager().flush();

        result.setCollaterals(new HashSet());
        refreshAssetWithSave(result, modelingEntity, executionContext);

        getEntityManager().flush();
        getEntityManager().clear();

        modelingManager.updateConnectedElement(modelingEntity, executionContext);
        return result;
    }



    private SecurityAssetItem copySecurityAssetItem(SecurityAssetItem collateralAssetItem, SecurityAsset copiedCollateralAsset, MethodExecutionContext executionContext) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The emitter is copied and saved first so the new item can refer to it; the item itself
        // is returned unsaved for the caller to save.
        SecurityAssetItem securityAssetItem = new SecurityAssetItem();
        BeanUtils.copyProperties(securityAssetItem, collateralAssetItem, new String[]{"id", "asset", "assetItemHistoryRecords", "evaluationRequest", "itemEmitter"});
        if (collateralAssetItem.getItemEmitter() != null) {
            SecurityEmitter copyEmitter = new SecurityEmitter();
            BeanUtils.copyProperties(copyEmitter, collateralAssetItem.getItemEmitter(), new String[]{"securityItem", "id", "partnerRole", "prnSignatureSections"});
            securityAssetItem.setItemEmitter(save(copyEmitter, executionContext));
        }
        securityAssetItem.setAsset(copiedCollateralAsset);
        return securityAssetItem;
    }

    private MovableAssetItem copyMovableAssetItem(MovableAssetItem collateralAssetItem, MovableAsset copiedCollateralAsset) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Keeps the subtype: a MeanOfTransport is copied into a new MeanOfTransport, and any other
        // movable item into a plain MovableAssetItem.
        MovableAssetItem movableAssetItem= null;
        Object o;
        if (collateralAssetItem instanceof MeanOfTransport) {
            o = new MeanOfTransport();

        } else {
            o = new MovableAssetItem();
        }
        BeanUtils.copyProperties(o, collateralAssetItem, new String[]{"id", "asset", "assetItemHistoryRecords", "evaluationRequest"});
        ((MovableAssetItem)o).setAsset(copiedCollateralAsset);
        return (MovableAssetItem) o;
    }

    private OtherAssetItem copyOtherAssetItem(OtherAssetItem collateralAssetItem, OtherAsset copiedCollateralAsset) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        OtherAssetItem otherAssetItem = new OtherAssetItem();
        BeanUtils.copyProperties(otherAssetItem, collateralAssetItem, new String[]{"id", "asset", "assetItemHistoryRecords", "evaluationRequest"});
        otherAssetItem.setAsset(copiedCollateralAsset);
        return otherAssetItem;
    }

    @Override
    public CollateralAsset findByAssetId(String assetId) {
        // Looks the asset up by its business asset ID, not by its database id.
        return this.runJPQLQueryWithSingleResult("select a from CollateralAsset a where a.assetId = ?", CollateralAsset.class, new Object[]{assetId});
    }

    @Override
    public boolean hasCollateralWithStates(CollateralAsset collateralAsset, String... statesParam) {
        // True when any collateral of the stored asset has exactly one of the given states;
        // passing no states gives false.
        Set<String> states = Sets.newHashSet(statesParam);
        collateralAsset = find(CollateralAsset.class, collateralAsset.getId());
        for (Collateral collateral: collateralAsset.getCollaterals()) {
            if (states.contains(collateral.getState())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCollateralWithStates(CollateralAsset collateralAsset, Collateral exceptionCollateral, String... statesParam) {
        // The excepted collateral is skipped by id; a null exception, or one without an id, skips
        // nothing.
        Set<String> states = Sets.newHashSet(statesParam);
        Long exceptionId = null;
        if (exceptionCollateral != null) {
            exceptionId = exceptionCollateral.getId();
        }
        collateralAsset = find(CollateralAsset.class, collateralAsset.getId());
        for (Collateral collateral: collateralAsset.getCollaterals()) {
            if (collateral.getId() != null && collateral.getId().equals(exceptionId)) {
                continue;
            }
            if (states.contains(collateral.getState())) {
                return true;
            }
        }
        return false;
    }

    // typeNegation set means a valuation of any type other than the given one matches
    private boolean hasAssetValuationByStateAndType(CollateralAsset asset, String state, CollateralSubtypeSettings.AllowedTypeOfManualValuation type, Boolean typeNegation) {
        // A null state accepts any state and a null type accepts any type; the search returns at
        // the first match. Example: ("Active", H, FALSE) is true exactly when an Active H
        // valuation exists, and (null, H, FALSE) when any H valuation exists.
        Iterator iterator = asset.getValuations().iterator();

        while(true) {
            Evaluation evaluation;
            do {
                do {
                    if (!iterator.hasNext()) {
                        return false;
                    }

                    evaluation = (Evaluation)iterator.next();
                } while(state != null && !state.equals(evaluation.getState()));
            } while(type != null && (!typeNegation ? !type.name().equals(evaluation.getEvaluationType()) : type.name().equals(evaluation.getEvaluationType())));

            return true;
        }
    }

    @Override
    public List<ThirdPartyPledge> findThirdPartyPledges(CollateralAsset collateralAsset) {
        return this.runJPQLQuery("SELECT thirdPartyPledge FROM CollateralAsset asset JOIN asset.thirdPartyPledges thirdPartyPledge LEFT JOIN FETCH thirdPartyPledge.thirdPartyPledger thirdPartyPledger WHERE asset = ?", ThirdPartyPledge.class, new Object[]{collateralAsset});
    }

    public Set<ThirdPartyPledge> findThirdPartyPledgesWithPartner(CollateralAsset collateralAsset) {
        // Also fetches each pledger's partner; turning the list into a set removes duplicate rows.
        List<ThirdPartyPledge> resultList = this.runJPQLQuery("SELECT thirdPartyPledge FROM CollateralAsset asset JOIN asset.thirdPartyPledges thirdPartyPledge LEFT JOIN FETCH thirdPartyPledge.thirdPartyPledger thirdPartyPledger LEFT JOIN FETCH thirdPartyPledger.partner WHERE asset = ?", ThirdPartyPledge.class, new Object[]{collateralAsset});
        Set<ThirdPartyPledge> result = new HashSet();
        if (!CollectionUtils.isEmpty(resultList)) {
            result.addAll(resultList);
        }

        return result;
    }

    public ValidationResult checkPartnerDuplication(PartnerRole partnerRole) {
        // The asset is taken from the role for guarantee issuers, movable, other-asset and
        // securities owners, and real estate pledgers; other role types give null. The check runs
        // only when the asset and partner are loaded, so it never triggers lazy loading.
        ValidationResult result = null;
        CollateralAsset asset = null;
        if (partnerRole instanceof GuaranteeIssuer) {
            asset = ((GuaranteeIssuer)partnerRole).getGuaranteeAsset();
        } else if (partnerRole instanceof MovableOwner) {
            asset = ((MovableOwner)partnerRole).getMovableAsset();
        } else if (partnerRole instanceof OtherAssetOwner) {
            asset = ((OtherAssetOwner)partnerRole).getOtherAsset();
        } else if (partnerRole instanceof RealEstatePledger) {
            asset = ((RealEstatePledger)partnerRole).getFunctionalUnit();
        } else if (partnerRole instanceof SecurityOwner) {
            asset = ((SecurityOwner)partnerRole).getSecuritiesToOwner();
        }

        if (Hibernate.isInitialized(asset) && asset != null && Hibernate.isInitialized(partnerRole.getPartner()) && partnerRole.getPartner() != null) {
            result = this.checkPartnerDuplication(asset, partnerRole.getPartner());
        }

        return result;
    }

    private ValidationResult checkPartnerDuplication(CollateralAsset parmAsset, Partner partner) {
        ValidationResult result = null;
        if (parmAsset.getId() == null) {
            return result;
        } else {
            // Reloads the asset with its roles and their partners, then counts the roles whose
            // partner matches by CLUID; the second match yields "cscollateral/partnerDuplication".
            // Example: owners A, B and another A give count 2. Roles are checked here only for
            // movable, other, functional-unit and securities assets, and an unsaved asset returns
            // null.
            CollateralAsset asset = this.fetchAssetPartners(parmAsset);
            Set<? extends PartnerRole> roles = null;
            if (asset instanceof MovableAsset) {
                roles = ((MovableAsset)asset).getAssetOwners();
            } else if (asset instanceof OtherAsset) {
                roles = ((OtherAsset)asset).getOtherAssetOwners();
            } else if (asset instanceof FunctionalUnit) {
                roles = ((FunctionalUnit)asset).getRealEstatePledgers();
            } else if (asset instanceof SecurityAsset) {
                roles = ((SecurityAsset)asset).getOwner();
            }

            if (CollectionUtils.isNotEmpty((Collection)roles)) {
                PartnerComparatorByCluid partnerComparator = new PartnerComparatorByCluid();
                int count = 0;
                Iterator iterator = roles.iterator();

                while(iterator.hasNext()) {
                    PartnerRole partnerRole = (PartnerRole)iterator.next();
                    if (partnerComparator.equals(partnerRole.getPartner(), partner)) {
                        ++count;
                        if (count > 1) {
                            result = new ValidationResult("cscollateral/partnerDuplication");
                            break;
                        }
                    }
                }
            }

            return result;
        }
    }

    private void checkPartnerDuplication(MethodExecutionContext executionContext) {
        ValidationException result = null;
        // New roles are gathered per association change. Only the first duplication found is kept,
        // and it is thrown after the loop; roles from different association changes are not
        // compared with each other.
        if (executionContext != null && executionContext.getTransitionExecutionContext() != null && executionContext.getTransitionExecutionContext().getAssociationModificationInfo() != null) {
            List<AssociationModificationInfo> infos = executionContext.getTransitionExecutionContext().getAssociationModificationInfo();
            Iterator infoIterator = infos.iterator();

            while(infoIterator.hasNext()) {
                AssociationModificationInfo associationModificationInfo = (AssociationModificationInfo)infoIterator.next();
                if (CollectionUtils.isNotEmpty(associationModificationInfo.getNewCompositeEntities())) {
                    Set<PartnerRole> roles = Sets.newHashSet();
                    Iterator entityIterator = associationModificationInfo.getNewCompositeEntities().iterator();

                    while(entityIterator.hasNext()) {
                        BusinessEntityHolder addedEntity = (BusinessEntityHolder)entityIterator.next();
                        if (addedEntity instanceof PartnerRole) {
                            roles.add((PartnerRole)addedEntity);
                        }
                    }

                    if (result == null) {
                        result = this.checkPartnerDuplication(roles);
                    }
                }
            }
        }

        if (result != null) {
            throw result;
        }

    }

    private ValidationException checkPartnerDuplication(Collection<? extends PartnerRole> roles) {
        // The first role whose partner CLUID was already seen yields an exception naming that
        // partner; roles without a partner are ignored. Example: roles for CLUIDs X, Y, X fail on
        // the third.
        ValidationException result = null;
        if (!CollectionUtils.isNotEmpty(roles)) {
            return result;
        } else {
            Set<String> cluids = Sets.newHashSet();
            Iterator iterator = roles.iterator();

            while(iterator.hasNext()) {
                PartnerRole partnerRole = (PartnerRole)iterator.next();
                if (partnerRole.getPartner() != null) {
                    if (cluids.contains(partnerRole.getPartner().getCluid())) {
                        result = new ValidationException(new ValidationResult("cscollateral/partnerSelectedMore", new Object[]{partnerRole.getPartner().getDescription()}));
                        break;
                    }

                    cluids.add(partnerRole.getPartner().getCluid());
                }
            }

            return result;
        }
    }

    private <E extends CollateralAsset> E fetchAssetPartners(E asset) {
        // The join paths depend on the asset type: the role collection and each role's partner.
        // Other types get no joins and are reloaded plain.
        List<Join> joins = Lists.newArrayList();
        if (asset instanceof GuaranteeAsset) {
            joins.add(new Join("guaranteeIssuer"));
            joins.add(new Join("guaranteeIssuer.partner"));
        } else if (asset instanceof MovableAsset) {
            joins.add(new Join("assetOwners"));
            joins.add(new Join("assetOwners.partner"));
        } else if (asset instanceof OtherAsset) {
            joins.add(new Join("otherAssetOwners"));
            joins.add(new Join("otherAssetOwners.partner"));
        } else if (asset instanceof FunctionalUnit) {
            joins.add(new Join("realEstatePledgers"));
            joins.add(new Join("realEstatePledgers.partner"));
        } else if (asset instanceof SecurityAsset) {
            joins.add(new Join("owner"));
            joins.add(new Join("owner.partner"));
        }

        return this.fetchAssetPartners(asset, joins);
    }

    private <E extends CollateralAsset> E fetchAssetPartners(E asset, List<Join> joins) {
        // Reloads by id with the joins through findByExpression; an empty result returns the
        // argument unchanged.
        Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("assetId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap();
        params.put("assetId", asset.getId());
        List<E> assets = this.getCrudManager().findByExpression(asset.getClass(), filter, null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(assets)) {
            return assets.get(0);
        } else {
            return asset;
        }
    }

    public DepositBank getDepositAssetDepositBank(Long depositAssetId) {
        // The inner join makes the result null when the deposit has no bank.
        String jpql = " select depBank from DepositAsset depositAsset inner join depositAsset.bank depBank left join fetch depBank.partner where depositAsset.id = ? ";
        DepositBank depositBank = this.runJPQLQueryWithSingleResult(jpql, DepositBank.class, new Object[]{ depositAssetId });
        return depositBank;
    }

    private LifeInsInsuranceCompany getLifeInsAssetBlockedAt(Long lifeInsuranceAssetId) {
        String jpql = " select blockedAt from LifeInsuranceAsset lifeInsuranceAsset  inner join lifeInsuranceAsset.blockedAt blockedAt  left join fetch blockedAt.partner where lifeInsuranceAsset.id = ? ";
        LifeInsInsuranceCompany lifeInsInsuranceCompany = this.runJPQLQueryWithSingleResult(jpql, LifeInsInsuranceCompany.class, new Object[]{ lifeInsuranceAssetId });
        return lifeInsInsuranceCompany;
    }

    private FinancialGuaranteeIssuer getFinancialGuaranteeAssetIssuer(Long financialGuaranteeAssetId) {
        String jpql = "select issuer from FinancialGuaranteeAsset finAsset inner join finAsset.issuers issuer left join fetch issuer.partner where finAsset.id = ?";
        FinancialGuaranteeIssuer financialGuaranteeIssuer = this.runJPQLQueryWithSingleResult(jpql, FinancialGuaranteeIssuer.class, new Object[]{ financialGuaranteeAssetId });
        return financialGuaranteeIssuer;
    }

    @Override
    public boolean hasCrossCollateral(CollateralAsset asset, Set<ModelingEntity> modelingEntities) {
        // Decides whether the asset's collaterals together secure more than one live loan. With
        // modeling entities, a non-terminated collateral not marked for termination counts when it
        // either keeps a live linked loan after removing loans deleted in those models, or has a
        // relation created in them. Without modeling entities, activated and preactivated
        // collaterals count. Two counted collaterals give true, none gives false, and a single one
        // is checked by isCrossCollateral. An asset with just one collateral goes straight to that
        // check.
        asset = this.find(CollateralAsset.class, asset.getId());
        if (asset.getCollaterals().size() > 1) {
            if (modelingEntities != null && modelingEntities.size() != 0) {
                Set<Collateral> countedCollaterals = Sets.newHashSet();
                Iterator collateralIterator = asset.getCollaterals().iterator();

                while(collateralIterator.hasNext()) {
                    Collateral collateral = (Collateral)collateralIterator.next();
                    // Either the terminated state or a termination mark excludes a collateral.
                    boolean isTerminated = collateral.getState().equals("terminated") || collateral.isMarkedForTermination();
                    if (!isTerminated) {
                        List<BasicLoan> loansOfCollateral = Lists.newArrayList();
                        Iterator linkIterator = collateral.getLoanCollateralLinks().iterator();

                        while(linkIterator.hasNext()) {
                            LoanCollateralLink loanCollateralLink = (LoanCollateralLink)linkIterator.next();
                            if (!loanCollateralLink.getLoan().isTerminated()) {
                                loansOfCollateral.add(loanCollateralLink.getLoan());
                            }
                        }

                        boolean isTheremodelledRelationshipThatMatters = false;
                        Iterator changeIterator = collateral.getRelationChangeItems().iterator();

                        while(changeIterator.hasNext()) {
                            RelationChangeItem relationChangeItem = (RelationChangeItem)changeIterator.next();
                            if (modelingEntities.contains(relationChangeItem.getModel())) {
                                // A relation created in one of the given models counts at once; a
                                // deleted one takes its loan off the live list. Other change types
                                // are ignored here.
                                if (relationChangeItem.getChangeType().equals("created")) {
                                    isTheremodelledRelationshipThatMatters = true;
                                    break;
                                }

                                if (relationChangeItem.getChangeType().equals("deleted")) {
                                    loansOfCollateral.remove(relationChangeItem.getBasicLoan());
                                }
                            }
                        }

                        if (isTheremodelledRelationshipThatMatters || !loansOfCollateral.isEmpty()) {
                            countedCollaterals.add(collateral);
                        }
                    }
                }

                if (countedCollaterals.size() > 1) {
                    return true;
                } else if (countedCollaterals.isEmpty()) {
                    return false;
                } else {
                    return this.isCrossCollateral(modelingEntities, countedCollaterals.iterator().next());
                }
            } else {
                Set<Collateral> legalCollaterals = Sets.newHashSet();
                Iterator collateralIterator = asset.getCollaterals().iterator();

                while(collateralIterator.hasNext()) {
                    Collateral collateral = (Collateral)collateralIterator.next();
                    // Without modeling entities, only activated and preactivated collaterals
                    // count.
                    if (Lists.newArrayList(new String[]{"activated", "preactivated"}).contains(collateral.getState())) {
                        legalCollaterals.add(collateral);
                    }
                }

                if (legalCollaterals.size() > 1) {
                    return true;
                } else if (legalCollaterals.isEmpty()) {
                    return false;
                } else {
                    return this.isCrossCollateral((Set)null, legalCollaterals.iterator().next());
                }
            }
        } else if (asset.getCollaterals().isEmpty()) {
            return false;
        } else {
            return this.isCrossCollateral(modelingEntities, asset.getCollaterals().iterator().next());
        }
    }

    // A collateral is cross-collateral when it secures more than one live loan,
    // taking modelled relation changes into account.
    private boolean isCrossCollateral(Set<ModelingEntity> modelingEntities, Collateral collateral) {
        // Example: links to loan L1 (live) and L2 (terminated), plus a relation to L3 created in a
        // given model, give {L1, L3}, so true. Any change type other than created removes its
        // loan.
        Set<BasicLoan> connectedLoans = new HashSet();
        Set<LoanCollateralLink> loanCollateralLinks = collateral.getLoanCollateralLinks();
        Iterator linkIterator = loanCollateralLinks.iterator();

        while(linkIterator.hasNext()) {
            LoanCollateralLink loanCollateralLink = (LoanCollateralLink)linkIterator.next();
            if (!loanCollateralLink.getLoan().isTerminated()) {
                connectedLoans.add(loanCollateralLink.getLoan());
            }
        }

        if (modelingEntities != null && modelingEntities.size() > 0) {
            Set<RelationChangeItem> relationChangeItems = collateral.getRelationChangeItems();
            Iterator changeIterator = relationChangeItems.iterator();

            while(changeIterator.hasNext()) {
                RelationChangeItem relationChangeItem = (RelationChangeItem)changeIterator.next();
                if (modelingEntities.contains(relationChangeItem.getModel())) {
                    if (relationChangeItem.getChangeType().equals("created")) {
                        connectedLoans.add(relationChangeItem.getBasicLoan());
                    } else {
                        connectedLoans.remove(relationChangeItem.getBasicLoan());
                    }
                }
            }
        }

        return connectedLoans.size() > 1;
    }

    /**
     * Finds partner by CLUID given in Code Element description. If the partner is not available locally, looks it up
     * in CRM and loads its data, throwing an error or a warning, which can be overridden.
     *
     * @param codeElement                Code element which description holds CLUID.
     * @param errorUniv                  Error unique identifier, thrown if the partner is not found.
     * @param warningUniv                Warning unique identifier, thrown if record exists in CRM and it's need to be replicated
     *                                   before using locally.
     * @param methodExecutionContext     Method execution context.
     *
     * @return Identified partner, or null.
     */
    public Partner getPartnerFromCodeElement(CodeElement codeElement,
                                             String errorUniv,
                                             String warningUniv,
                                             MethodExecutionContext methodExecutionContext) {

        // The CLUID is read from after the tag up to the next semicolon, or to the end, and then
        // trimmed: "X;CLUID: 12 ;Y" gives "12". A missing element, description or tag returns null
        // without any lookup.
        Partner identifiedPartner = null;

        if (null != codeElement) {
            String codeElemDesc = codeElement.getDescription();
            if (null != codeElemDesc) {
                String cluidTag = "CLUID:";
                int cluidTagIndex = codeElemDesc.indexOf(cluidTag);
                if (cluidTagIndex != -1) {
                    String cluid;
                    int valueEndIndex = codeElemDesc.indexOf(";", cluidTagIndex);
                    if (valueEndIndex != -1) {
                        cluid = codeElemDesc.substring(cluidTagIndex + cluidTag.length(), valueEndIndex);
                    } else {
                        // one entry
                        cluid = codeElemDesc.substring(cluidTagIndex + cluidTag.length());
                    }
                    cluid = cluid.trim();

                    // CLUIDs listed in this comma-separated property are taken from the local
                    // database only. When that lookup finds nothing, the load path below still
                    // runs.
                    String ignoreCRMForCluids = systemPropertyManager.getSystemProperty("cscollateral", "Partner", "ignoreCRMForCluids").getValue();
                    String[] ignoreCRMForCluidSplit = ignoreCRMForCluids == null ? new String[]{} : ignoreCRMForCluids.split(",");
                    List<String> ignoreCRMForCluidList = Arrays.asList(ignoreCRMForCluidSplit);

                    // cluids listed to ignore CRM are taken from DB only; otherwise the partner data are loaded
                    if (ignoreCRMForCluidList.contains(cluid)) {
                        identifiedPartner = partnerManager.getPartner(cluid);
                    }

                    if (null == identifiedPartner) {
                        Partner tempPartner = new Partner();
                        tempPartner.setCluid(cluid);

                        // A CLUID unknown locally is searched in the combined client search. No
                        // hit throws errorUniv; otherwise the placeholder takes the class of the
                        // first hit.
                        if (!partnerManager.partnerExistWithCluid(cluid)) {
                            /* Look for partner in CRM, if not found throw validation error. */
                            List<PartnerSearch> partnerSearches = partnerManager.searchCombinedClients(cluid, null);
                            if (partnerSearches.isEmpty()) {
                                ValidationException validationException = new ValidationException(errorUniv, false);
                                throw validationException;
                            }

                            tempPartner = BeanUtils.instantiate(partnerSearches.get(0).getColmanTargetClass());
                            tempPartner.setCluid(cluid);
                        }

                        // An accepted warning returns null, which callers treat as keeping the
                        // value stored in the database.
                        if (null != methodExecutionContext.getTransitionExecutionContext() &&
                                (methodExecutionContext.isWarningAccepted(warningUniv) || methodExecutionContext.isWarningAccepted("quickEditSave", 0L, warningUniv))) {
                            return null;
                        } else {
                            try {
                                // The client data load runs under its own CSMethodExecutionContext
                                // set in the thread local. A CSValidationException from it becomes
                                // a warning with warningUniv, and finally restores the caller's
                                // context in the thread local.
                                MethodExecutionContext ctx = new CSMethodExecutionContext(methodExecutionContext.getUserId(), false);
                                MethodExecutionContextTreadLocal.set(ctx);
                                identifiedPartner = partnerManager.loadClientData(tempPartner, ctx);
                            } catch (CSValidationException e) {
                                throw ErrorHandlerUtil.convertToWarning(warningUniv, e);
                            } finally {
                                MethodExecutionContextTreadLocal.set(methodExecutionContext);
                            }
                        }
                    }
                }
            }
        }
        return identifiedPartner;
    }

    private void setBlockedAtForLifeInsuranceAsset(LifeInsuranceAsset lifeInsuranceAsset, MethodExecutionContext methodExecutionContext, String insuranceCompanyRefFromDB, LifeInsInsuranceCompany previousBlockedAt) {
        // Acts only when a company code is set and either differs from the stored one, or nothing
        // is stored and no blocked-at role exists; stored "A" and new "B" act, while stored null
        // with an existing role does not. An accepted partner warning, or an unidentified partner,
        // restores the stored code. Otherwise the previous role is reused or a new one is created,
        // filled with the partner and type LINCO, and saved before the asset.
        String insuranceCompanyRef = lifeInsuranceAsset.getInsuranceCompany();

        if (null != insuranceCompanyRef &&
                ((insuranceCompanyRefFromDB != null && !insuranceCompanyRef.equals(insuranceCompanyRefFromDB)) ||
                        insuranceCompanyRefFromDB == null && lifeInsuranceAsset.getBlockedAt() == null)
                ) {

            CodeElement codeElement = codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/CBCOL_InsuranceCompany", insuranceCompanyRef);

            if (null != methodExecutionContext.getTransitionExecutionContext()) {
                if (methodExecutionContext.isWarningAccepted("cscollateral/lifeInsuranceCompanyPartnerWarning")) {
                    // Keep the insurance company stored in DB
                    lifeInsuranceAsset.setInsuranceCompany(insuranceCompanyRefFromDB);
                    return;
                }
            }

            Partner identifiedPartner = getPartnerFromCodeElement(codeElement, "cscollateral/lifeInsuranceCompanyPartnerNotFound", "cscollateral/lifeInsuranceCompanyPartnerWarning", methodExecutionContext);

            if (identifiedPartner != null) {

                getCrudManager().getEntityManager().flush();

                if (previousBlockedAt == null) {
                    previousBlockedAt = new LifeInsInsuranceCompany();
                }
                previousBlockedAt.setPartner(identifiedPartner);
                previousBlockedAt.setLifeInsurance(lifeInsuranceAsset);
                previousBlockedAt.setState("CREATED");
                previousBlockedAt.setPartnerDescription(identifiedPartner.getDescription());
                previousBlockedAt.setPartnerRoleType("LINCO");

                descriptionManager.calculateDescription(previousBlockedAt);
                this.save((AuditedEntity) previousBlockedAt, methodExecutionContext);

                lifeInsuranceAsset.setBlockedAt(previousBlockedAt);

                this.save((AuditedEntity) lifeInsuranceAsset, methodExecutionContext);
            } else {
                // Keep the insurance company stored in DB
                lifeInsuranceAsset.setInsuranceCompany(insuranceCompanyRefFromDB);
            }
        }
    }

    private void setIssuerForFinancialGuaranteeAsset(FinancialGuaranteeAsset financialGuaranteeAsset, MethodExecutionContext methodExecutionContext, String bankCodeRefFromDB, FinancialGuaranteeIssuer previousIssuer) {
        // Same pattern as the life insurance company, with the bank code and an issuer of type
        // FIGIS; the accepted warning is checked before the code element is read.
        String bankCodeRef = financialGuaranteeAsset.getBankCode();

        if (null != bankCodeRef &&
                ((bankCodeRefFromDB != null && !bankCodeRef.equals(bankCodeRefFromDB)) ||
                        bankCodeRefFromDB == null && financialGuaranteeAsset.getIssuers() == null)
                ) {

            if (null != methodExecutionContext.getTransitionExecutionContext()) {
                if (methodExecutionContext.isWarningAccepted("cscollateral/financialGuaranteeIssuerPartnerWarning")) {
                    // Keep the bank code stored in DB
                    financialGuaranteeAsset.setBankCode(bankCodeRefFromDB);
                    return;
                }
            }

            CodeElement codeElement = codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/CBCOL_BankCode", bankCodeRef);

            Partner identifiedPartner = getPartnerFromCodeElement(codeElement, "cscollateral/financialGuaranteeIssuerPartnerNotFound", "cscollateral/financialGuaranteeIssuerPartnerWarning", methodExecutionContext);

            if (null != identifiedPartner) {

                getCrudManager().getEntityManager().flush();

                if (previousIssuer == null) {
                    previousIssuer = new FinancialGuaranteeIssuer();
                }
                previousIssuer.setPartner(identifiedPartner);
                previousIssuer.setFinancialGuarantee(financialGuaranteeAsset);
                previousIssuer.setState("CREATED");
                previousIssuer.setPartnerDescription(identifiedPartner.getDescription());
                previousIssuer.setPartnerRoleType("FIGIS");
                descriptionManager.calculateDescription(previousIssuer);
                this.save((AuditedEntity) previousIssuer, methodExecutionContext);
                financialGuaranteeAsset.setIssuers(previousIssuer);
                this.save((AuditedEntity) financialGuaranteeAsset, methodExecutionContext);
            } else {
                // Keep the bank code stored in DB
                financialGuaranteeAsset.setBankCode(bankCodeRefFromDB);
            }
        }
    }

    private void setDepositBankForDepositAsset(DepositAsset depositAsset, MethodExecutionContext methodExecutionContext, String bankCodeRefFromDB, DepositBank previousBank) {
        // Same pattern for a deposit bank of type DEPBA. There is no separate accepted-warning
        // check here, so an accepted warning reaches getPartnerFromCodeElement, which returns
        // null, and the stored code is restored.
        String bankCodeRef = depositAsset.getBankCode();

        if (null != bankCodeRef &&
                ((bankCodeRefFromDB != null && !bankCodeRef.equals(bankCodeRefFromDB)) ||
                        bankCodeRefFromDB == null && depositAsset.getBank() == null)
                ) {
            CodeElement codeElement = codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/CBCOL_BankCode", bankCodeRef);

            Partner identifiedPartner = getPartnerFromCodeElement(codeElement, "cscollateral/depositBankPartnerNotFound", "cscollateral/depositBankPartnerWarning", methodExecutionContext);

            if (identifiedPartner != null) {

                getCrudManager().getEntityManager().flush();

                if (previousBank == null) {
                    previousBank = new DepositBank();
                }

                previousBank.setPartner(identifiedPartner);
                previousBank.setDeposit(depositAsset);
                previousBank.setState("CREATED");
                previousBank.setPartnerDescription(identifiedPartner.getDescription());
                previousBank.setPartnerRoleType("DEPBA");


                descriptionManager.calculateDescription(previousBank);
                this.save((AuditedEntity) previousBank, methodExecutionContext);

                depositAsset.setBank(previousBank);

                this.save((AuditedEntity) depositAsset, methodExecutionContext);
            } else {
                // Keep the bank code stored in DB
                depositAsset.setBankCode(bankCodeRefFromDB);
            }
        }
    }

    private void setBlockedAtInsuranceCompany(CollateralAsset asset, CollateralAsset transitionAsset, String insuranceCompanyRefFromDB, MethodExecutionContext methodExecutionContext) {
        // With no company code, the blocked-at role is deleted and cleared on both the saved asset
        // and the transition asset. Otherwise the stored role is loaded for reuse when the code
        // differs from the stored one, and the transition asset mirrors the final code, which may
        // have been restored to the stored value.
        if (asset instanceof LifeInsuranceAsset) {
            LifeInsuranceAsset lifeInsuranceAsset = (LifeInsuranceAsset) asset;
            // Remove blocked at if insurance company was removed
            if (null == lifeInsuranceAsset.getInsuranceCompany()) {
                if (null != lifeInsuranceAsset.getBlockedAt()) {
                    this.delete((AuditedEntity) lifeInsuranceAsset.getBlockedAt(), methodExecutionContext);
                }
                lifeInsuranceAsset.setBlockedAt(null);
                if (transitionAsset instanceof LifeInsuranceAsset) {
                    ((LifeInsuranceAsset) transitionAsset).setInsuranceCompany(null);
                    ((LifeInsuranceAsset) transitionAsset).setBlockedAt(null);
                }

                this.save((AuditedEntity) lifeInsuranceAsset, methodExecutionContext);
            } else {
                // Save or update blocked at if company is set or changed
                LifeInsInsuranceCompany previousBlockedAt = null;
                String insuranceCompanyRef = lifeInsuranceAsset.getInsuranceCompany();

                if (null != lifeInsuranceAsset.getId()) {
                    if ((insuranceCompanyRefFromDB != null && insuranceCompanyRef != null && !insuranceCompanyRefFromDB.equals(insuranceCompanyRef))
                            || (insuranceCompanyRefFromDB != null && insuranceCompanyRef == null)
                            || (insuranceCompanyRefFromDB == null && insuranceCompanyRef != null)
                            ) {
                        previousBlockedAt = this.getLifeInsAssetBlockedAt(lifeInsuranceAsset.getId());
                    }
                }

                setBlockedAtForLifeInsuranceAsset(lifeInsuranceAsset, methodExecutionContext, insuranceCompanyRefFromDB, previousBlockedAt);
                if (transitionAsset instanceof LifeInsuranceAsset) {
                    ((LifeInsuranceAsset) transitionAsset).setInsuranceCompany(lifeInsuranceAsset.getInsuranceCompany());
                }
            }
        }
    }

    private void setDepositBank(CollateralAsset asset, CollateralAsset transitionAsset, String bankCodeRefFromDB, MethodExecutionContext methodExecutionContext) {
        // A domestic account with a bank code gets its bank role created or updated, and the
        // stored role is loaded for reuse when the code changed. A foreign account or a missing
        // code deletes the bank role and clears bank and code on both the saved asset and the
        // transition asset.
        if (asset instanceof DepositAsset) {
            DepositAsset depositAsset = (DepositAsset) asset;

            if (!BooleanUtils.isTrue(depositAsset.getForeignAccount()) && depositAsset.getBankCode() != null) {
                DepositBank previousDepositBank = null;
                String bankCodeRef = depositAsset.getBankCode();

                if (null != depositAsset.getId()) {

                    if ((bankCodeRefFromDB != null && bankCodeRef != null && !bankCodeRefFromDB.equals(bankCodeRef))
                            || (bankCodeRefFromDB != null && bankCodeRef == null)
                            || (bankCodeRefFromDB == null && bankCodeRef != null)
                            ) {
                        previousDepositBank = this.getDepositAssetDepositBank(depositAsset.getId());
                    }
                }

                setDepositBankForDepositAsset(depositAsset, methodExecutionContext, bankCodeRefFromDB, previousDepositBank);
                if (transitionAsset instanceof DepositAsset) {
                    ((DepositAsset) transitionAsset).setBankCode(depositAsset.getBankCode());
                }
            } else {
                if (null != depositAsset.getBank()) {
                    delete((AuditedEntity) depositAsset.getBank(), methodExecutionContext);
                }
                depositAsset.setBank(null);
                depositAsset.setBankCode(null);
                if (transitionAsset instanceof DepositAsset) {
                    ((DepositAsset) transitionAsset).setBank(null);
                    ((DepositAsset) transitionAsset).setBankCode(null);
                }
                this.save((AuditedEntity) depositAsset, methodExecutionContext);
            }
        }
    }

    public Long getAssetId(Collateral collateral) {
        // Reads the asset id straight from the collateral table by the collateral's numeric id; a
        // non-numeric result gives null.
        Query nativeQuery = getEntityManager().createNativeQuery("select collateral_asset_id from cms_collateral where id = " + collateral.getId());

        Object singleResult = nativeQuery.getSingleResult();

        Long result = null;

        if (singleResult instanceof Number) {
            result = ((Number) singleResult).longValue();
        }

        return result;
    }

    /**
     * Tells whether the asset has an activated or preactivated collateral.
     *
     * @param collateralAsset asset to check
     */
    @Override
    public boolean hasActiveCollateralToAsset(CollateralAsset collateralAsset) {
        // An uninitialized collateral set is loaded through the batch manager, and the fetched
        // instance is then the one checked.
        if (!Hibernate.isInitialized(collateralAsset.getCollaterals())) {
            collateralAsset = collateralAssetBatchManager.fetchAsset(collateralAsset);
        }

        boolean hasActiveCollateral = false;

        if (collateralAsset != null && CollectionUtils.isNotEmpty(collateralAsset.getCollaterals())) {
            for (Collateral collateral : collateralAsset.getCollaterals()) {
                if ("activated".equals(collateral.getState()) || "preactivated".equals(collateral.getState())) {
                    hasActiveCollateral = true;
                    break;
                }
            }
        }

        return hasActiveCollateral;
    }

    @Override
    public boolean hasActivatedOrPreactivatedCollateralToAsset(CollateralAsset collateralAsset) {
        // Fetches every time. Its return value is not used, so the loop reads the collaterals of
        // the passed instance.
        this.collateralAssetBatchManager.fetchAsset(collateralAsset);
        boolean hasActiveCollateral = false;
        for (Collateral collateral : collateralAsset.getCollaterals()) {
            if ("activated".equals(collateral.getState()) || "preactivated".equals(collateral.getState())) {
                hasActiveCollateral = true;
                break;
            }
        }
        return hasActiveCollateral;
    }

    public boolean isAccountFieldsDisabled(DepositAsset depositAsset) {
        // True only when the deposit has an activated or preactivated collateral and at least one
        // account blockage with a blockage ID; an active collateral whose blockages all lack IDs
        // gives false.
        boolean result = hasActivatedOrPreactivatedCollateralToAsset(depositAsset);
        if (result) {
            Collection<AccountBlockage> blockages = findAccountBlockagesForDepositAsset(depositAsset);
            result = false;
            if (!CollectionUtils.isEmpty(blockages)) {
                for (AccountBlockage blockage : blockages) {
                    if (blockage.getBlockageID() != null) {
                        result = true;
                        break;
                    }
                }

            }
        }
        return result;
    }

    @Override
    public void handleDeleteItem(CollateralAsset asset, MethodExecutionContext methodExecutionContext) {
        // Reacts to asset items removed in this transition. For a functional unit, pledgers linked
        // to a removed item are dropped from the unit's set in place. When items were removed,
        // none remain, the asset is stored, and it has non-H valuations or an active collateral,
        // "cscollateral/cannotUnlinkLastAssetItem" is thrown.
        if (null != methodExecutionContext &&
                null != methodExecutionContext.getTransitionExecutionContext() &&
                null != methodExecutionContext.getTransitionExecutionContext().getAssociationModificationInfo()) {
            List<AssociationModificationInfo> associationModificationInfos = methodExecutionContext.getTransitionExecutionContext().getAssociationModificationInfo();
            for (AssociationModificationInfo associationModificationInfo : associationModificationInfos) {
                if (null != associationModificationInfo.getAssociationFieldDescriptorOfOwnerEntity() &&
                        associationModificationInfo.getAssociationFieldDescriptorOfOwnerEntity().contains("assetItems") &&
                        CollectionUtils.isNotEmpty(associationModificationInfo.getRemovedEntityIds())
                ) {
                    int removedItemCount = 0;
                    for (Object object : associationModificationInfo.getRemovedEntityIds()) {
                        // Only Long ids count as removed items; other objects are ignored.
                        if (object instanceof Long) {
                            removedItemCount++;
                            if (asset instanceof FunctionalUnit) {
                                RealEstateAssetItem realEstateAssetItem = find(RealEstateAssetItem.class, (Long) object);
                                if (null != realEstateAssetItem) {

                                    // Builds the kept set from a copy, then clears and refills the
                                    // unit's own set, so the managed collection instance stays the
                                    // same.
                                    Set<RealEstatePledger> pledgers = Sets.newHashSet(((FunctionalUnit) asset).getRealEstatePledgers());
                                    for (RealEstatePledger realEstatePledger : ((FunctionalUnit) asset).getRealEstatePledgers()) {
                                        if (realEstateAssetItem.getRealEstatePledgers().contains(realEstatePledger)) {
                                            pledgers.remove(realEstatePledger);
                                        }
                                    }
                                    ((FunctionalUnit) asset).getRealEstatePledgers().clear();
                                    ((FunctionalUnit) asset).getRealEstatePledgers().addAll(pledgers);
                                }
                            }
                        }
                    }
                    Set<CollateralAssetItem> items = asset.getAssetItems();
                    if (removedItemCount != 0 && (items == null || items.size() == 0) && asset.getId() != null &&
                            (valuationManager.hasNonHValuations(asset) || hasActiveCollateralToAsset(asset))) {
                        throw new ValidationException(new ValidationResult("cscollateral/cannotUnlinkLastAssetItem"));
                    }
                }
            }
        }
    }

    @Override
    public boolean hasAssetNonMarkedForTerminationCollateral(final CollateralAsset asset) {

        // Returns true when the number of non-terminated collaterals equals the number marked for
        // termination, and false for an asset without collaterals. Example: one terminated and two
        // marked collaterals give 2 = 2 and true; adding one unmarked active collateral makes it
        // false.
        CollateralAsset loadedAsset = find(CollateralAsset.class, asset.getId());

        if (loadedAsset.getCollaterals().isEmpty()) {
            return false;
        }


        // count marked for termination
        int markedForTerminationCollaterals = Lists.newArrayList(Iterables.filter(
                loadedAsset.getCollaterals(),
                new Predicate<Collateral>() {
                    @Override
                    public boolean apply(Collateral c) {
                        return c.isMarkedForTermination();
                    }
                })).size();

        int nonTerminatedCollaterals = 0;

        // Loads the asset again for the second count; a marked collateral that is also terminated
        // counts on the marked side only.
        for (Collateral c : find(CollateralAsset.class, asset.getId()).getCollaterals()) {
            if (!c.getState().equals("terminated")) {
                nonTerminatedCollaterals++;
            }
        }

        return nonTerminatedCollaterals == markedForTerminationCollaterals;
    }

    @Override
    public ModelingEntity.State getHighestModelStateConnectedToModification(final CollateralAsset asset,
        final boolean withMarkedForTerminationFilter) {

        // Native SQL in Oracle dialect, using DECODE and rownum. It gathers the models linked by
        // RelationChangeItem to the asset's non-terminated collaterals (optionally only those
        // marked for termination), drops activated models, and orders CREATED 1, proposed 2,
        // approved 3 descending. The first row is therefore the most advanced state: models in
        // CREATED and proposed give proposed.
        String highestModelStateQuery =
            "WITH connected_modeling_id AS ( " +
                "    SELECT DISTINCT model_id " +
                "    FROM " +
                "      cms_change_item " +
                "    WHERE " +
                "      dtype = 'RelationChangeItem' " +
                "      AND collateral_relation_id IN " +
                "          ( " +
                "            SELECT ID " +
                "            FROM " +
                "              cms_collateral " +
                "            WHERE " +
                "              collateral_asset_id = :assetId " +
                "              AND state <> 'terminated' " +
                (withMarkedForTerminationFilter ? " and is_marked_for_termination = 1 " : "") +
                ") " +
                "), states AS ( " +
                "    SELECT m.state state " +
                "    FROM " +
                "      cms_modeling_entity m " +
                "    WHERE " +
                "      m.id IN " +
                "      ( " +
                "        SELECT model_id " +
                "        FROM " +
                "          connected_modeling_id) " +
                "      AND m.state <> 'activated' " +
                "    ORDER BY " +
                "      DECODE(m.state, 'CREATED', 1, 'proposed', 2, 'approved', 3, 'activated', -1) DESC " +
                ") " +
                "SELECT s.state " +
                "FROM " +
                "states s " +
                "WHERE rownum = 1";

        Query query = getEntityManager().createNativeQuery(highestModelStateQuery);
        query.setParameter("assetId", asset.getId());

        // getSingleResult throws when no model is connected, and the returned state must name a
        // ModelingEntity.State constant for valueOf.
        Object result = query.getSingleResult();

        Assert.notNull(result, "Never happens, data error.");

        return ModelingEntity.State.valueOf(result.toString());
    }

    public List<MovableOwner> getMovableAssetOwners(Long movableAssetId) {
    	// Owners are returned with their partner and sjmPartner fetched.
    	String jpql = "select owner from MovableAsset movableAsset " + "inner join movableAsset.assetOwners owner "
				+ "left join fetch owner.partner partner " + "left join fetch owner.sjmPartner "
				+ "where movableAsset.id = ? " + "order by movableAsset.id ";
        List<MovableOwner> owners = runJPQLQuery(jpql, MovableOwner.class, movableAssetId);
        return owners;
    }

	public List<OtherAssetOwner> getOtherAssetOwners(Long otherAssetId) {
		String jpql = "select owner from OtherAsset otherAsset " + "inner join otherAsset.otherAssetOwners owner "
				+ "left join fetch owner.partner partner " + "where otherAsset.id = ? " + "order by otherAsset.id ";
		List<OtherAssetOwner> owners = runJPQLQuery(jpql, OtherAssetOwner.class, otherAssetId);
		return owners;
	}

	public ReceivableOwner getReceivableAssetOwner(Long receivableAssetId) {
        String jpql = "select owner from ReceivableAsset receivableAsset " + "inner join receivableAsset.owner owner "
                + "where receivableAsset.id = ? ";
        ReceivableOwner owner = runJPQLQueryWithSingleResult(jpql, ReceivableOwner.class, receivableAssetId);
        return owner;
    }

    public List<SecurityOwner> getSecurityAssetOwners(Long securityAssetId) {
        String jpql = "select o from SecurityAsset a join a.owner o " + "join fetch o.partner p "
                + "left join fetch o.sjmPartner " + "where a.id = ?";
        return runJPQLQuery(jpql, SecurityOwner.class, securityAssetId);
    }

    public List<BoeAval> getBillOfExchangeAssetAvals(Long billOfExchangeAssetId) {
        // Avals come ordered by their sequence number, with both partners fetched.
        String jpql = "SELECT aval FROM BillOfExchangeAsset billOfExchangeAsset "
                + "INNER JOIN billOfExchangeAsset.avals aval " + "LEFT JOIN FETCH aval.partner partner "
                + "LEFT JOIN FETCH aval.sjmPartner sjmPartner " + "WHERE billOfExchangeAsset.id = ? "
                + "ORDER BY aval.seqOfAval ";
        List<BoeAval> owners = runJPQLQuery(jpql, BoeAval.class, billOfExchangeAssetId);
        return owners;
    }

    public FinancialGuaranteeIssuer copyIssuer(Long portfolioGuranteeId, FinancialGuaranteeIssuer issuer) {
        // A null issuer is replaced by a new FIGIS role with base fields. When the portfolio
        // guarantee has an issuer with a partner, that partner and a new description are set.
        // Otherwise the original argument is returned (null when none was given), and the new role
        // is discarded.
        FinancialGuaranteeIssuer localIssuer = issuer == null ? new FinancialGuaranteeIssuer() : issuer;
        if (issuer == null) {
            cz.talberia.colmanejb.util.EntityUtil.setBaseFields(localIssuer);
            localIssuer.setPartnerRoleType("FIGIS");
        }
        String jpql = "select pg from PortfolioGurantee pg left join fetch pg.portfolioGuaranteeIssuer prole "
                + "left join fetch prole.partner p " + "where pg.id = ? ";
        PortfolioGurantee portfolioGurantee = runJPQLQueryWithSingleResult(jpql, PortfolioGurantee.class,
                portfolioGuranteeId);
        if (portfolioGurantee != null && portfolioGurantee.getPortfolioGuaranteeIssuer() != null
                && portfolioGurantee.getPortfolioGuaranteeIssuer().getPartner() != null) {
			localIssuer.setPartner(portfolioGurantee.getPortfolioGuaranteeIssuer().getPartner());
			descriptionManager.calculateDescription(localIssuer);
        } else {
            localIssuer = issuer;
        }
        return localIssuer;
    }

    public List<ValidationResult> assetFieldValidationsOnQuickEdit(BaseEntity entity,
                                                                   MethodExecutionContext executionContext,
                                                                   String language) {
        // Fires the rule on a deep clone under COMMIT flush mode, so the entity itself is not
        // changed and nothing is flushed while the rule reads. Clearing afterwards detaches
        // everything the rule loaded, along with every other managed entity of the context, before
        // the previous mode is restored.
        FlushModeType prevFlushMode = getEntityManager().getFlushMode();
        getEntityManager().setFlushMode(FlushModeType.COMMIT);
        WebdpRule.RuleFiringContext ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);
        List<ValidationResult> result = (List) ruleExecutor.fireRule("assetFieldValidationsOnQuickEdit", (BusinessEntityHolder) BeanUtils.deepCloneBean(entity), ruleFiringContext);
        getEntityManager().clear();
        getEntityManager().setFlushMode(prevFlushMode);
        return result;
    }

    public List<BusinessHistoryInterface> getHistoryItems(BusinessHistoryHolder businessHistoryHolder) {
        // Reloads the holder by its type (collateral, asset, asset item or insurance) and collects
        // its history rows; any other holder gives an empty list. Rows are sorted by create time
        // and then by id, and a missing time on either side falls back to id. Example: equal times
        // with ids 7 and 5 put 5 first.
        List<BusinessHistoryInterface> result = new ArrayList<BusinessHistoryInterface>();
        if (businessHistoryHolder instanceof Collateral) {
            Collateral collateral = (Collateral) businessHistoryHolder;
            collateral = find(Collateral.class, collateral.getId());
            final Set<CollateralHistory> collateralHistorySet = collateral.getHistory();
            result.addAll(collateralHistorySet);
        } else if (businessHistoryHolder instanceof CollateralAsset) {
            CollateralAsset collateralAsset = (CollateralAsset) businessHistoryHolder;
            collateralAsset = find(CollateralAsset.class, collateralAsset.getId());
            final Set<CollateralAssetHistory> collateralAssetHistorySet = collateralAsset.getHistory();
            result.addAll(collateralAssetHistorySet);
        } else if (businessHistoryHolder instanceof CollateralAssetItem) {
            CollateralAssetItem collateralAssetItem = (CollateralAssetItem) businessHistoryHolder;
            collateralAssetItem = find(CollateralAssetItem.class, collateralAssetItem.getId());
            final Set<CollateralAssetItemHistory> collateralAssetItemHistorySet = collateralAssetItem.getHistory();
            result.addAll(collateralAssetItemHistorySet);
        } else if (businessHistoryHolder instanceof Insurance) {
            Insurance insurance = (Insurance) businessHistoryHolder;
            insurance = find(Insurance.class, insurance.getId());
            final Set<InsuranceHistory> insuranceHistorySet = insurance.getHistory();
            result.addAll(insuranceHistorySet);
        }
        Collections.sort(result, new Comparator<BusinessHistoryInterface>() {
            @Override
            public int compare(BusinessHistoryInterface o1, BusinessHistoryInterface o2) {
                if (o1 instanceof AuditedEntity && o2 instanceof AuditedEntity) {
                    AuditedEntity a1 = (AuditedEntity) o1;
                    AuditedEntity a2 = (AuditedEntity) o2;
                    Date a1CreateTime = a1.getCreateTime();
                    Date a2CreateTime = a2.getCreateTime();
                    if (a1CreateTime != null && a2CreateTime != null) {
                        int result = a1CreateTime.compareTo(a2CreateTime);
                        if (result == 0) {
                            return (int) ((Long) a1.getId() - (Long) a2.getId());
                        } else {
                            return result;
                        }
                    } else {
                        return (int) ((Long) a1.getId() - (Long) a2.getId());
                    }
                } else {
                    return 0;
                }
            }
        });
        return result;
    }

    /**
	 * Checks whether the given Functional Unit contains any manually added items
	 * or any RealEstateAssetItem of a Physical Certificate other than the one
	 * being processed.
	 *
	 * @param functionalUnitId - ID of Functional Unit.
	 * @param pcId             - ID of Ph Cert that is actually processed
	 * @return true any manually added or RealEstateAssetItem of any non-processed
	 * Physical Certificate exist in the given Functional Unit.
	 */
    public boolean hasManuallyAddedOrOtherPCItems(Long functionalUnitId, Long pcId) {
        // The first count matches items whose descriptor id contains any of the four names through
        // LIKE '%...%'. The second counts the unit's items that belong to a property certificate
        // other than pcId.
        String jpql1 = "select count(item) from CollateralAssetItem item " +
                "inner join item.asset asset where asset.id = ?" +
                " and  (item.businessEntityDescriptorId like ? " +
                "or item.businessEntityDescriptorId like ? " +
                "or item.businessEntityDescriptorId like ? " +
                "or item.businessEntityDescriptorId like ?)";
        Integer manuallyAddedItemCount = new Integer(runJPQLQuery(jpql1, functionalUnitId, "%NonExistentBuildingREAI%", "%PlannedLot%", "%NonExistentBuildingUnitREAI%", "%NonRegisteredREAI%").get(0).toString());

        String jpql2 = "select count(item) from RealEstateAssetItem item " +
                "inner join item.asset asset  inner join item.propertyCertificate where asset.id = ? " +
                " and item.propertyCertificate.id != ?";
        Integer otherPCsItemCount = new Integer(runJPQLQuery(jpql2, functionalUnitId, pcId).get(0).toString());
        return (manuallyAddedItemCount != null && manuallyAddedItemCount.intValue() > 0) || (otherPCsItemCount != null && otherPCsItemCount.intValue() > 0);
    }

	@Override
	public String calculateApprovalState(CollateralAsset asset) {
		// Counts the collaterals per approval state. All legalTerminated gives legalTerminated;
		// only new and legalTerminated gives new; otherwise the highest of legal, approved and
		// proposed present wins, else new. Example: new, approved and legalTerminated give 1 + 1 ≠
		// 3, and then approved. An asset without collaterals keeps its own approval state.
		Set<Collateral> collaterals = find(CollateralAsset.class, asset.getId()).getCollaterals();
		Map<String, Long> stateCount = Maps.newHashMap();
		stateCount.put("new", 0L);
		stateCount.put("proposed", 0L);
		stateCount.put("approved", 0L);
		stateCount.put("legal", 0L);
		stateCount.put("legalTerminated", 0L);
		for (Collateral collateral : collaterals) {
			if (collateral.getApprovalState() != null) {
				stateCount.put(collateral.getApprovalState(), stateCount.get(collateral.getApprovalState()) + 1);
			}
		}
		String approvalState = asset.getApprovalState(); // default, if no Collaterals ...
		if (!collaterals.isEmpty()) {
			approvalState = "new";
			if (collaterals.size() == stateCount.get("legalTerminated").intValue()) {
				approvalState = "legalTerminated";
			} else if (collaterals.size() == stateCount.get("new").intValue() + stateCount.get("legalTerminated").intValue()) {
				approvalState = "new";
			} else if (stateCount.get("legal") > 0) {
				approvalState = "legal";
			} else if (stateCount.get("approved") > 0) {
				approvalState = "approved";
			} else if (stateCount.get("proposed") > 0) {
				approvalState = "proposed";
			}
		}
		return approvalState;
	}


    public boolean hasValidValuationWithoutHType(CollateralAsset asset) {
        // True when the stored asset has a non-H valuation in state Valid or Active; an unsaved or
        // unknown asset gives false.
        if (asset.getId() != null) {
            asset = find(CollateralAsset.class, asset.getId());
            if (asset == null) {
                return false;
            }
            for (Evaluation evaluation : asset.getValuations()) {
                if (!"H".equals(evaluation.getEvaluationType()) &&
                        ("Valid".equals(evaluation.getState()) || "Active".equals(evaluation.getState())))
                    return true;
            }
            return false;
        }
        return false;
    }


	/**
	 * Returns list of {@link AccountBlockage} entities related to {@link DepositAsset}
	 *
	 * @param depositAssetId id of {@link DepositAsset}
	 * @return list of {@link AccountBlockage}
	 */
	@Override
	public List<AccountBlockage> getDepositAssetAccountBlockages(Long depositAssetId) {
		String jpql = "select accountBlockage from DepositAsset asset " + "inner join asset.accountBlockages accountBlockage "
				+ "where asset.id = ?";
		List<AccountBlockage> accountBlockages = runJPQLQuery(jpql, AccountBlockage.class, depositAssetId);
		return accountBlockages;
	}


    /**
     * Returns a boolean if the result of the query is CollateralSubtypeSettings has AssetItemType
     *
     * @param movableAssetId - id
     * @return true if the AssetItemType is no_item
     */
    public boolean isNoItemsKind (Long movableAssetId) {
        String jpql = "select setting from MovableAsset asset " +
				"inner join asset.collateralTypeSettings setting " +
				"where asset.id = ? ";

        final CollateralSubtypeSettings setting = runJPQLQueryWithSingleResult(jpql, CollateralSubtypeSettings.class, movableAssetId);
        String assetItemType = setting.getAssetItemType();
        // The type match ignores case, so "NO_ITEM" also qualifies.
        if ((assetItemType!=null) && (assetItemType.equalsIgnoreCase("no_item"))) {
            return true;
        }
        return false;
    }


    /**
     * Returns actual valuation as a REL subtype
     *
     * @param assetId id of the Asset
     * @return RealEstateEvaluation
     */
    public RealEstateEvaluation getFUActualValuation(Long assetId) {
        String jpql = "select valuation from CollateralAsset asset "
                + "inner join asset.actualValuation valuation where asset.id = ?";
        final Evaluation actualValuation = runJPQLQueryWithSingleResult(jpql, Evaluation.class, assetId);

        // The actual valuation is found again by the RealEstateEvaluation subtype.
        RealEstateEvaluation realEstateEvaluation = find(RealEstateEvaluation.class, actualValuation.getId());
        return realEstateEvaluation;
    }


    /**
     * Returns previous valuation as a REL subtype
     *
     * @param assetId id of the Asset
     * @return RealEstateEvaluation
     */
    @Override
    public RealEstateEvaluation getFUPreviousValuation(Long assetId) {
        // Valuations whose type contains H or W1 are excluded. Of the rest, ordered newest first
        // by finished date, the second is returned. Example: three qualifying valuations return
        // the middle one; fewer than two return null.
        String jpql = "select valuation from CollateralAsset asset "
                + "inner join asset.valuations valuation where asset.id = ? and valuation.evaluationType not like '%H%' and valuation.evaluationType not like '%W1%' order by valuation.evaluationFinishedDate desc";
        final List<Evaluation> evaluations = runJPQLQuery(jpql, Evaluation.class, assetId);

        if (evaluations != null && evaluations.size() >= 2) {
            Evaluation previousValuation = evaluations.get(1);
            RealEstateEvaluation realEstateEvaluation = find(RealEstateEvaluation.class, previousValuation.getId());
            return realEstateEvaluation;
        } else {
            return null;
        }
    }


    public List<RealizationRevenue> getRealizations(CollateralAsset asset) {
        return runJPQLQuery("SELECT rr FROM RealizationRevenue rr WHERE rr.asset=?", RealizationRevenue.class, asset);
    }

    public List<DCRealizationRevenue> getDCRealizations(DCCollateralAsset asset) {
        return runJPQLQuery("SELECT rr FROM DCRealizationRevenue rr WHERE rr.asset=?", DCRealizationRevenue.class, asset);
    }

    @Override
    public PrnRealEstatePledgeContainer refreshPrnRealEstatePledgeContainer(PrnRealEstatePledgeContainer container) {
        // Loads the container's pledgers with their asset item, certificate and partners, and
        // replaces the container's set with a new set of them.
        List<RealEstatePledger> prnRealEstatePledgerLinks = runJPQLQuery(
                "SELECT l FROM RealEstatePledger l " +
                        "LEFT JOIN FETCH l.realEstateAssetItem reai " +
                        "LEFT JOIN FETCH reai.propertyCertificate pc " +
                        "LEFT JOIN l.containers c " +
                        "LEFT JOIN FETCH l.partner partner " +
                        "LEFT JOIN FETCH l.sjmPartner sjmPartner " +
                        "WHERE c.id=?", RealEstatePledger.class, container.getId());
        if (prnRealEstatePledgerLinks != null) {
            container.setPrnRealEstatePledgerLinks(new HashSet<RealEstatePledger>(prnRealEstatePledgerLinks));
        }
        return container;
    }

    public Set<FunctionalUnit> findFunctionalUnitsByPC(String propertyCertificateNumber, String cadastreArea) {
        // Unions the units whose current or migrated property certificates match the number and
        // cadastre territory, excluding assetId 'TEMP_FU'. The set removes units found both ways.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("propertyCertificateNumber", propertyCertificateNumber);
        params.put("cadastreArea", cadastreArea);
        List<FunctionalUnit> ret1 = runJPQLQuery("SELECT functionalUnit " +
                "FROM FunctionalUnit functionalUnit LEFT JOIN FETCH functionalUnit.actualValuation " +
                "actualValuation LEFT JOIN FETCH functionalUnit.collateralTypeSettings collateralTypeSettings " +
                "LEFT JOIN FETCH functionalUnit.propertyCertificates propertyCertificate " +
                "WHERE propertyCertificate.ownershipCertificateNumber=:propertyCertificateNumber AND " +
                "propertyCertificate.cadastreTerritory=:cadastreArea AND " +
                "functionalUnit.assetId<>'TEMP_FU'", FunctionalUnit.class, params);
        List<FunctionalUnit> ret2 = runJPQLQuery("SELECT functionalUnit " +
                "FROM FunctionalUnit functionalUnit LEFT JOIN FETCH functionalUnit.actualValuation " +
                "actualValuation LEFT JOIN FETCH functionalUnit.collateralTypeSettings collateralTypeSettings " +
                "LEFT JOIN FETCH functionalUnit.migratedPropertyCertificates propertyCertificate " +
                "WHERE propertyCertificate.ownershipCertificateNumber=:propertyCertificateNumber AND " +
                "propertyCertificate.cadastreTerritory=:cadastreArea AND " +
                "functionalUnit.assetId<>'TEMP_FU'", FunctionalUnit.class, params);

        Set<FunctionalUnit> ret = new HashSet<FunctionalUnit>(ret1.size() + ret2.size());
        ret.addAll(ret1);
        ret.addAll(ret2);

        return ret;
    }

    @Override
    public List<RealEstateBuildingNumber> fetchBuildingNumbers(Building building) {
        String jpql = "select buildingNumber from RealEstateBuildingNumber buildingNumber " +
                " where buildingNumber.realEstate = ? ";

        return runJPQLQuery(jpql, RealEstateBuildingNumber.class, building);
    }

    public Set<RealEstateRelationship> fetchRealEstateRelationshipFroms(Long reId) {
        // A null id returns null; otherwise the relations going out of the real estate are fetched
        // with their targets.
        if(reId == null) {
            return null;
        }

        RealEstate re = runJPQLQueryWithSingleResult("select re " +
                "from " + RealEstate.class.getSimpleName() + " re left join fetch re.realEstateRelFrom relations left join fetch relations.realEstateTo " +
                "where re.id = ? ", reId);

        return re.getRealEstateRelFrom();
    }

    @Override
    public Set<Lot> getRelatedLots(RealEstate re) {
        // Keeps only relation targets that are lots; a null or unsaved real estate gives null.
        if(re == null || re.getId() == null) {
            return null;
        }

        Set<Lot> result = new HashSet<Lot>();
        Set<RealEstateRelationship> relationships = fetchRealEstateRelationshipFroms(re.getId());

        for(RealEstateRelationship relationship : relationships) {
            if(relationship != null && relationship.getRealEstateTo() != null && relationship.getRealEstateTo() instanceof Lot) {
                result.add((Lot) relationship.getRealEstateTo());
            }
        }

        return result;
    }

    /**
     * Reduced Base Value = Base Value * (100% - reduction percentage)
     * @param asset
     * @return reduction result
     */
    @Override
    public BigDecimal calculateReducedBaseValue(CollateralAsset asset) {
        // The reduction percentage is a fraction subtracted from one: base 1000 with reduction 0.2
        // gives 1000 × 0.8 = 800. A missing actual result, base value or reduction gives null.
        if (asset.getActualResult() == null ||
                asset.getActualResult().getBaseValue() == null ||
                asset.getReductionPercentage() == null) {
            return null;
        } else {
            return asset.getActualResult().getBaseValue().
                    multiply(BigDecimal.ONE.subtract(asset.getReductionPercentage()));
        }
    }


    @Override
    public Set<ModelingAssetRelation> fetchModelingAssetRelations(CollateralAsset collateralAsset) {
        // A null or unsaved asset gets an empty set without a query.
        if (collateralAsset != null && collateralAsset.getId() != null) {
            CollateralAsset asset = runJPQLQueryWithSingleResult("select asset " +
                    "from " + CollateralAsset.class.getSimpleName() + " asset " +
                    "left join fetch asset.modelingAssetRelations " +
                    "where asset.id = ? ", collateralAsset.getId());

            return asset.getModelingAssetRelations();
        }
        return new HashSet<ModelingAssetRelation>();
    }

    public void clearAvalEndorsementLists(Long id,
                                          MethodExecutionContext executionContext) {
        // Deletes every aval and endorsement of the bill together with their collateral providers.
        // Each role is unlinked from the bill, and each of its providers loses the original-role
        // reference before deletion; then the role itself is deleted. Both lists are emptied and
        // the bill is saved.
        BillOfExchangeAsset asset = EJBHelper.getInstance().getEjb(BusinessEntityManager.class).find(BillOfExchangeAsset.class, id);
        // load the lazy collection before iterating it
        asset.getAvals().size();

        for (BoeAval aval : asset.getAvals()) {
            aval.setBillOfExchange(null);
            for (CollateralProvider ca : aval.getPartnerRole()) {
                ca.setOriginalPartnerRole(null);
                delete(ca , executionContext);
            }
            aval.getPartnerRole().clear();

            delete(aval , executionContext);
        }

        asset.getAvals().clear();

        asset.getEndorsements().size();

        for (BoeEndorsement endorsement : asset.getEndorsements()) {
            endorsement.setBillOfExchange(null);
            for (CollateralProvider ca : endorsement.getPartnerRole()) {
                ca.setOriginalPartnerRole(null);
                delete(ca , executionContext);
            }
            endorsement.getPartnerRole().clear();
            delete(endorsement , executionContext);
        }
        asset.getEndorsements().clear();


        save((AuditedEntity) asset, executionContext);

    }

    @Override
    public Set<CollateralAsset> getCollateralAssets(Partner partner, Set<String> states) {
        // Unions the assets of every type in which the partner holds a role, restricted to the
        // given states. A null state set becomes empty, and a partner without an id gives an empty
        // set. Financial guarantees also include those reached through portfolio guarantee
        // issuers.
        Set<CollateralAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            result.addAll(getBillOfExchangeAssets(partner, states));
            result.addAll(getDepositAssets(partner, states));
            result.addAll(getFinancialGuaranteeAssets(partner, states, true));
            result.addAll(getFunctionalUnits(partner, states));
            result.addAll(getGuaranteeAssets(partner, states));
            result.addAll(getLifeInsuranceAssets(partner, states));
            result.addAll(getMovableAssets(partner, states));
            result.addAll(getOtherAssets(partner, states));
            result.addAll(getReceivableAssets(partner, states));
            result.addAll(getSecurityAssets(partner, states));
        }
        return result;
    }

    private Set<BillOfExchangeAsset> getBillOfExchangeAssets(Partner partner, Set<String> states) {
        // Four queries cover emitter or remitter, avals, debtors and endorsements; merging into a
        // set removes assets found more than once.
        Set<BillOfExchangeAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            String jpql = "select asset " +
                    "from " + BillOfExchangeAsset.class.getSimpleName() + " asset " +
                    "left join asset.emitter emitter " +
                    "left join asset.remitter remitter " +
                    "where asset.state in :states and" +
                    " (emitter.partner.id = :partnerId or remitter.partner.id = :partnerId)";
            TypedQuery<BillOfExchangeAsset> query = getEntityManager().createQuery(jpql, BillOfExchangeAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());

            jpql = "select asset " +
                    "from " + BillOfExchangeAsset.class.getSimpleName() + " asset " +
                    "left join asset.avals aval " +
                    "where asset.state in :states and" +
                    " aval.partner.id = :partnerId";
            query = getEntityManager().createQuery(jpql, BillOfExchangeAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());

            jpql = "select asset " +
                    "from " + BillOfExchangeAsset.class.getSimpleName() + " asset " +
                    "left join asset.debtors debtor " +
                    "where asset.state in :states and" +
                    " debtor.partner.id = :partnerId";
            query = getEntityManager().createQuery(jpql, BillOfExchangeAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());

            jpql = "select asset " +
                    "from " + BillOfExchangeAsset.class.getSimpleName() + " asset " +
                    "left join asset.endorsements endorsement " +
                    "where asset.state in :states and" +
                    " endorsement.partner.id = :partnerId";
            query = getEntityManager().createQuery(jpql, BillOfExchangeAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());
        }
        return result;
    }

    private Set<DepositAsset> getDepositAssets(Partner partner, Set<String> states) {
        Set<DepositAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            // An asset matches when the partner is its account owner or its bank.
            String jpql = "select asset " +
                    "from " + DepositAsset.class.getSimpleName() + " asset " +
                    "left join asset.accountOvner accountOwner " +
                    "left join asset.bank bank " +
                    "where asset.state in :states and" +
                    " (accountOwner.partner.id = :partnerId or bank.partner.id = :partnerId)";
            TypedQuery<DepositAsset> query = getEntityManager().createQuery(jpql, DepositAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());
        }
        return result;
    }

    public Set<FinancialGuaranteeAsset> getFinancialGuaranteeAssets(Partner partner, Set<String> states) {
        // Public variant without the portfolio guarantee issuer query.
        return getFinancialGuaranteeAssets(partner, states, false);
    }

    private Set<FinancialGuaranteeAsset> getFinancialGuaranteeAssets(Partner partner, Set<String> states, boolean extended) {
        Set<FinancialGuaranteeAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            String jpql = "select asset " +
                    "from " + FinancialGuaranteeAsset.class.getSimpleName() + " asset " +
                    "left join asset.issuers issuer " +
                    "where asset.state in :states and" +
                    " issuer.partner.id = :partnerId";
            TypedQuery<FinancialGuaranteeAsset> query = getEntityManager().createQuery(jpql, FinancialGuaranteeAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());

            if (extended) {
                jpql = "select asset " +
                        "from " + FinancialGuaranteeAsset.class.getSimpleName() + " asset " +
                        "left join asset.portfolioGuarantee guarantee " +
                        "left join guarantee.portfolioGuaranteeIssuer pgi " +
                        "where asset.state in :states and" +
                        " pgi.partner.id = :partnerId";
                query = getEntityManager().createQuery(jpql, FinancialGuaranteeAsset.class);
                query.setParameter("partnerId", partner.getId());
                query.setParameter("states", states);
                result.addAll(query.getResultList());
            }
        }
        return result;
    }

    private Set<FunctionalUnit> getFunctionalUnits(Partner partner, Set<String> states) {
        Set<FunctionalUnit> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            // Matches real estate pledgers and, in the second query, third-party pledgers of the
            // unit's pledges.
            String jpql = "select asset " +
                    "from " + FunctionalUnit.class.getSimpleName() + " asset " +
                    "left join asset.realEstatePledgers pledger " +
                    "where asset.state in :states and" +
                    " pledger.partner.id = :partnerId";
            TypedQuery<FunctionalUnit> query = getEntityManager().createQuery(jpql, FunctionalUnit.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());

            jpql = "select asset " +
                    "from " + FunctionalUnit.class.getSimpleName() + " asset " +
                    "left join asset.thirdPartyPledges tppledge " +
                    "left join tppledge.thirdPartyPledger tpp " +
                    "where asset.state in :states and" +
                    " tpp.partner.id = :partnerId";
            query = getEntityManager().createQuery(jpql, FunctionalUnit.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());
        }
        return result;
    }

    public Set<GuaranteeAsset> getGuaranteeAssets(Partner partner, Set<String> states) {
        Set<GuaranteeAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            String jpql = "select asset " +
                    "from " + GuaranteeAsset.class.getSimpleName() + " asset " +
                    "left join asset.guaranteeIssuer gi " +
                    "where asset.state in :states and" +
                    " gi.partner.id = :partnerId";
            TypedQuery<GuaranteeAsset> query = getEntityManager().createQuery(jpql, GuaranteeAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());
        }
        return result;
    }

    private Set<LifeInsuranceAsset> getLifeInsuranceAssets(Partner partner, Set<String> states) {
        Set<LifeInsuranceAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            // Matches the blocked-for, blocked-at or insured partner.
            String jpql = "select asset " +
                    "from " + LifeInsuranceAsset.class.getSimpleName() + " asset " +
                    "left join asset.blockedFor bf " +
                    "left join asset.blockedAt ba " +
                    "left join asset.insured insured " +
                    "where asset.state in :states and" +
                    " (bf.partner.id = :partnerId or ba.partner.id = :partnerId or insured.partner.id = :partnerId)";
            TypedQuery<LifeInsuranceAsset> query = getEntityManager().createQuery(jpql, LifeInsuranceAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());
        }
        return result;
    }

    private Set<MovableAsset> getMovableAssets(Partner partner, Set<String> states) {
        Set<MovableAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            String jpql = "select asset " +
                    "from " + MovableAsset.class.getSimpleName() + " asset " +
                    "left join asset.assetOwners owner " +
                    "where asset.state in :states and" +
                    " owner.partner.id = :partnerId";
            TypedQuery<MovableAsset> query = getEntityManager().createQuery(jpql, MovableAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());
        }
        return result;
    }

    private Set<OtherAsset> getOtherAssets(Partner partner, Set<String> states) {
        Set<OtherAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            String jpql = "select asset " +
                    "from " + OtherAsset.class.getSimpleName() + " asset " +
                    "left join asset.otherAssetOwners owner " +
                    "where asset.state in :states and" +
                    " owner.partner.id = :partnerId";
            TypedQuery<OtherAsset> query = getEntityManager().createQuery(jpql, OtherAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());

            // Other assets also match through the pledged company of their items.
            jpql = "select asset " +
                    "from " + OtherAsset.class.getSimpleName() + " asset " +
                    "left join asset.assetItems assetItems " +
                    "left join assetItems.pledgedCompany company " +
                    "where asset.state in :states and" +
                    " company.partner.id = :partnerId";
            query = getEntityManager().createQuery(jpql, OtherAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());
        }
        return result;
    }

    private Set<ReceivableAsset> getReceivableAssets(Partner partner, Set<String> states) {
        Set<ReceivableAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            String jpql = "select asset " +
                    "from " + ReceivableAsset.class.getSimpleName() + " asset " +
                    "left join asset.owner owner " +
                    "where asset.state in :states and" +
                    " owner.partner.id = :partnerId";
            TypedQuery<ReceivableAsset> query = getEntityManager().createQuery(jpql, ReceivableAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());

            // Receivables match by owner and by subdebtors.
            jpql = "select asset " +
                    "from " + ReceivableAsset.class.getSimpleName() + " asset " +
                    "left join asset.subdebtors subdebtor " +
                    "where asset.state in :states and" +
                    " subdebtor.partner.id = :partnerId";
            query = getEntityManager().createQuery(jpql, ReceivableAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());
        }
        return result;
    }

    private Set<SecurityAsset> getSecurityAssets(Partner partner, Set<String> states) {
        Set<SecurityAsset> result = new HashSet<>();
        if (partner != null && partner.getId() != null) {
            if (states == null) {
                states = new HashSet<>();
            }
            String jpql = "select asset " +
                    "from " + SecurityAsset.class.getSimpleName() + " asset " +
                    "left join asset.securityCustodian sc " +
                    "left join asset.owner owner " +
                    "where asset.state in :states and" +
                    " (sc.partner.id = :partnerId or owner.partner.id = :partnerId)";
            TypedQuery<SecurityAsset> query = getEntityManager().createQuery(jpql, SecurityAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());

            // Securities match by custodian or owner, and by the emitter of their items.
            jpql = "select asset " +
                    "from " + SecurityAsset.class.getSimpleName() + " asset " +
                    "left join asset.assetItems assetItem " +
                    "left join assetItem.itemEmitter emitter " +
                    "where asset.state in :states and" +
                    " (emitter.partner.id = :partnerId)";
            query = getEntityManager().createQuery(jpql, SecurityAsset.class);
            query.setParameter("partnerId", partner.getId());
            query.setParameter("states", states);
            result.addAll(query.getResultList());
        }
        return result;
    }

    @Override
    public boolean areHaircutsGreaterThanZero(CollateralAsset asset) {
        // True only when the given haircut is above zero and the maximum haircut is either above
        // zero or not set: maximum null with given 0.1 gives true, and maximum 0 gives false. A
        // missing asset or missing type settings give false.
        if (asset != null && asset.getCollateralTypeSettings() != null) {
            boolean maxHaircutGreaterThenZero = false;
            if (asset.getCollateralTypeSettings().getMaxHaircut() != null) {
                if (asset.getCollateralTypeSettings().getMaxHaircut().compareTo(BigDecimal.ZERO) > 0) {
                    maxHaircutGreaterThenZero = true;
                }
            } else {
                maxHaircutGreaterThenZero = true;
            }
            return (maxHaircutGreaterThenZero
                    && (asset.getGivenHaircut() != null)
                    && (asset.getGivenHaircut().compareTo(BigDecimal.ZERO) > 0));
        }
        return false;
    }

    public CollateralAsset findCollateralAssetWithCollateralsAndDocuments(
            Long collateralAssetId) {
        // A null id returns null. Collaterals and type settings are fetch-joined, and the loop
        // loads activation document settings, main documents, documents and their collaterals
        // while the context is open.
        if (collateralAssetId == null) {
            return null;
        }
        CollateralAsset result = runJPQLQueryWithSingleResult("select distinct ca from "
                        + CollateralAsset.class.getSimpleName()
                        + " ca left join fetch ca.collaterals left join fetch ca.collateralTypeSettings " +
                        "where ca.id = ?",
                CollateralAsset.class, collateralAssetId);
        // touch the lazy associations so they are loaded
        for (Collateral collateral : result.getCollaterals()) {
            if (!CollectionUtils.isEmpty(collateral
                    .getCollateralActivationDocumentSettings())) {
                collateral.getCollateralActivationDocumentSettings().size();
            }
            for (Document document : collateral.getMainDocuments()) {
                document.getId();
            }
            for (Document document : collateral.getDocuments()) {
                document.getId();
                for (Collateral c : document.getCollaterals()) {
                    c.getId();
                }
            }
        }
        return result;
    }

    public Boolean availableForBorrowDocuments(Long collateralAssetId) {
        // Three-valued: null as soon as an internal notification 3100 was already sent for an
        // activated or preactivated collateral; true when such collaterals exist without it; false
        // when none exist or the id is null.
        if (collateralAssetId == null) {
            return false;
        }
        CollateralAsset asset = this.find(CollateralAsset.class, collateralAssetId);
        Set<String> searchedStates = new HashSet<>(Arrays.asList(Collateral.States.PREACTIVATED.getText(),
                Collateral.States.ACTIVATED.getText()));
        CSNotificationManager notificationManager = EJBHelper.getInstance().getEjb(CSNotificationManager.class);
        boolean collateralFound = false;
        for (Collateral collateral : asset.getCollaterals()) {
            if (collateral != null && searchedStates.contains(collateral.getState())) {
                collateralFound = true;
                if (!CollectionUtils.isEmpty(notificationManager.wasNotificationSent(
                        collateral, "3100", TaskNotification.NotificationTypes.INTERNAL))) {
                    return null;
                }
            }
        }
        return collateralFound;
    }

    


}
