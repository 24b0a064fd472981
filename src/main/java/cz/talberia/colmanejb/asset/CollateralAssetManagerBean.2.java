package cz.talberia.colmanejb.asset;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.lifeinsurance.LifeInsuranceAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.LifeInsCollector;
import cz.talberia.colman.model.partner.LifeInsInsuredPerson;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.DefaultValueManager;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.collateral.CollateralSubtypeSettingsManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.util.EntityUtil;
import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.StringUtils;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang3.BooleanUtils;
import org.hibernate.proxy.HibernateProxy;

@Stateless
public class CollateralAssetManagerBean extends AbstractManager implements CollateralAssetManager {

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
	private PartnerManager partnerManager;

	@EJB
	private SystemPropertyManager systemPropertyManager;

	@EJB
	private DescriptionManager  descriptionManager;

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
			refAsset.setGuaranteeIssuer(newAsset.getGuaranteeIssuer());
			getCrudManager().save(newAsset.getGuaranteeIssuer(), executionContext);
		}
	}

	@Override
	public CollateralAsset saveBusiness(CollateralAsset entity, CollateralAsset entityInDB, MethodExecutionContext executionContext) {

		//kontrola Business pravidel
		if (!isModifyType(executionContext)) {
			// Business validation is skipped for the modifyType transition.
			validation(entity, entityInDB, executionContext);
		}

		// remember old collateral type
		CollateralAsset typeAsset = entity;
		// A new asset or the modifyType transition is rebuilt from its subtype settings; any other
		// save keeps the incoming entity as the type asset.
		if(entity.getId() == null || isModifyType(executionContext)) {
			// get new CollateralSubtypeSettings for new collateral type
			CollateralSubtypeSettings csts = getCollateralSubtypeSettings(entity, executionContext);
			// When no subtype settings match, the incoming entity is saved unchanged as the type
			// asset.
			if(csts != null) {
				if (entity.getId() == null) {
					// crate new type and change csts for entity
					typeAsset = createBySubtypeSettings(csts, entity, executionContext);
				} else {
					// change csts for old type
					modifyTypeValidation(csts, entity);
					// Runs before the selected loan lookup below, which walks the asset's
					// collaterals.
					collateralAssetBatchManager.fetchAsset(entity);
					// default SelectedLoan
					if(entity.getSelectedLoan() == null) {
						entity.setSelectedLoan(getFirstMaindebtorsBasicLoan(entity));
					}
					// create new type and change csts for entity
					typeAsset = changeBySubtypeSettings(csts, createBySubtypeSettings(csts, entity, executionContext));
				}
			}
		}

		// The stored bank code and insurance company are read before the save and refresh below
		// and passed on as the previous values; with no stored entity both stay null.
		String bankCodeRefFromDB = (entityInDB == null) ? null : entityInDB.getBankCode();

		String insuranceCompanyRefFromDB = null;
		if (entityInDB instanceof LifeInsuranceAsset) {
			insuranceCompanyRefFromDB = ((LifeInsuranceAsset)entityInDB).getInsuranceCompany();
		}
		// create new type
		if (typeAsset.getId() == null) { // insert
			save(typeAsset, typeAsset.getCurrentModeling(), executionContext);
		}

		// set Deposit Bank

		setDepositBank(typeAsset, entity, bankCodeRefFromDB, executionContext);

		// An account owner sent without an id takes the id of the owner already stored for this
		// asset; if the stored asset has no owner, it keeps no id.
		if (entity instanceof DepositAsset) {
			if (((DepositAsset) entity).getAccountOvner() != null &&
				((DepositAsset) entity).getAccountOvner().getId() == null) {

				DepositAsset depositAsset = find(DepositAsset.class, entity.getId());
				if(depositAsset.getAccountOvner() != null) {
					((DepositAsset) entity).getAccountOvner().setId(depositAsset.getAccountOvner().getId());
				}

			}
		}


		// From here on the refreshed instance is used, including for the life insurance step.
		typeAsset = collateralAssetBatchManager.refreshAssetWithSave(typeAsset);

		if (typeAsset instanceof LifeInsuranceAsset) {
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

	/**
	 * Returns false when there is no transition context.
	 */
	private boolean isModifyType(MethodExecutionContext executionContext) {
		return executionContext.getTransitionExecutionContext()!=null
				&& "modifyType".equals(executionContext.getTransitionExecutionContext().getTransitionId());
	}

	@Override
	public CollateralSubtypeSettings getCollateralSubtypeSettings(CollateralAsset entity, MethodExecutionContext executionContext) {

		CollateralSubtypeSettings csts = null;
		if(entity.getCollateralTypeSettings() != null) {
			List<CollateralSubtypeSettings> subTypes = collateralSubtypeSettingsManager.getCollateralSubtypeSettings(
					entity.getCollateralTypeSettings().getCollateralCode(),
					entity.getCollateralTypeSettings().getCollateralClass(),
					entity.getCollateralTypeSettings().getCollateralCategory(),
					entity.getCollateralTypeSettings().getCollateralSubCategory(),
					entity.getCollateralTypeSettings().getCollateralForm());

			// With several matching subtype settings the first is used; no type settings or an
			// empty list gives null.
			if (!subTypes.isEmpty()) {
				csts = subTypes.get(0);
			}
		}
		return csts;
	}

	/**
	 * Only an asset without an id is instantiated from the subtype's physical class and given the
	 * maximum haircut; an existing asset keeps its haircut. Default values are applied after all
	 * fields are copied.
	 */
	private CollateralAsset createBySubtypeSettings(CollateralSubtypeSettings csts, CollateralAsset entity, MethodExecutionContext executionContext) {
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
		setAssetFrequencies(typeAsset, executionContext);

		if (typeAsset instanceof MovableAsset) {
			((MovableAsset) typeAsset).setDepreciationGroup(csts.getDepreciationGroup());
		}
		// A null flag counts as false, and all five eligibility flags take the same value.
		Boolean monitored = BooleanUtils.isTrue(csts.getElgbMonitoredByFactoringCS());

		typeAsset.setElgbMonitoredByFactoringCS(monitored);
		typeAsset.setElgbBorrowerAnalysis(monitored);
		typeAsset.setElgbCountriesOnly(monitored);
		typeAsset.setElgbConcentration(monitored);
		typeAsset.setElgbDiversification(monitored);

		// Edit Default Values
		typeAsset = (CollateralAsset) defaultValueManager.setDefaultValues(typeAsset);
		return typeAsset;
	}

	private void setLifeInsuranceAsset(LifeInsuranceAsset lifeInsuranceAsset, Partner mainDebtor, MethodExecutionContext executionContext) {
		if (lifeInsuranceAsset != null && lifeInsuranceAsset.getCollateralTypeSettings() != null
				&& lifeInsuranceAsset.getCollateralTypeSettings().getCollateralCode() != null) {

			// The insurance company is cleared unless the collateral code appears in this
			// comma-separated list; an empty property always clears it. Codes are compared exactly
			// as split, so surrounding spaces become part of a code.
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
							// The collector is saved first so that the saved instance is linked to
							// the asset; the back reference and description are set afterwards and
							// it is saved again.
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
				Person person = null;
				// The proxy is unwrapped so the Person and Organization checks below see the real
				// class.
				if (mainDebtor instanceof HibernateProxy) {
					mainDebtor = (Partner) ((HibernateProxy) mainDebtor).getHibernateLazyInitializer().getImplementation();
				}
				if (mainDebtor instanceof Person) {
					person = (Person) mainDebtor;
				}
				// For an organization its person is used; if the debtor is neither type, no
				// insured person is set.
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
			Set<Collateral> entities = Sets.newHashSet(entity.getCollaterals());
			for (Collateral collateral : entities) {
				collateral.setExtRegistrNeeded(csts.getExternalRegistryNeeded());

				// A null or false registry flag clears all three registration fields.
				if (BooleanUtils.isNotTrue(csts.getExternalRegistryNeeded())) {
					collateral.setExtRegistrationFrom(null);
					collateral.setPledgeRegistrarEntryNo(null);
					collateral.setPledgeRegistrarName(null);
				}

				// Each collateral is saved with the thread-local execution context, because this
				// method receives none.
				collateralManager.save(collateral, entity.getCurrentModeling(), MethodExecutionContextTreadLocal.get());
			}
		}
		return entity;
	}

	@Override
	public CollateralAsset refreshAssetWithSave(Collateral in_collateral, ModelingEntity modelingEntity,
			MethodExecutionContext executionContext) {
		Collateral collateral = collateralManager.findWithAsset(in_collateral, executionContext);
		return refreshAssetWithSave(collateral.getCollateralAsset(), modelingEntity, executionContext);
	}

	@Override
	public CollateralAsset refreshAssetWithSave(CollateralAsset asset, ModelingEntity modelingEntity,
			MethodExecutionContext executionContext) {
		// The newly created change item is cleared before every refresh done through this method.
		asset.setNewlyCreatedAssetChangeItem(null);
		asset = collateralAssetBatchManager.refreshAssetWithSave(asset);
		return asset;
	}

}
