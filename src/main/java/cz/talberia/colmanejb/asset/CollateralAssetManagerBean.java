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
import cz.talberia.colmanapi.util.EntityUtil;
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

@Stateless
public class CollateralAssetManagerBean extends AbstractManager implements CollateralAssetManager {
	private static final String UPDATE_ASSETS_BY_PARENT = "update CollateralAsset a set a.parentCollateralAsset = null where a.parentCollateralAsset = ?";

	private static final Logger logger = LoggerFactory.getLogger(CollateralAssetManagerBean.class);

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

	@EJB
	private CollateralAssetManager collateralAssetManager;

	@EJB
	private InsuranceManager insuranceManager;
	
	@EJB
	private CollateralAssetBatchBaseValue baseValueCalculator;

	@EJB
	private PropertyCertificateManager propertyCertificateManager;

	@EJB
	private FunctionalUnitManager functionalUnitManager;

	private static final List<String> RX_RATINGS = Lists.newArrayList("R1","R1A","R1B","R2A","R2B","R2C","R3","R4","R5","L");

	/**
	 * Vrati null ak je mozne otvorit okno pre REV, inak kluc chybovej spravy
	 */
	public String testRevEvaluationWindowOpenable(CollateralAsset entity) {
		Assert.notNull(entity);
		Assert.notNull(entity.getId());
		// The argument may be detached or partly loaded, so the checks below run on a freshly
		// loaded instance with the same id.
		entity = find(CollateralAsset.class, entity.getId());
		
		if (entity.getAssetItems().isEmpty()) {
			return "cscollateral/realestatesnotexist";
		}

		boolean result = false;
		// At least one item must be an existing property, meaning not a non-existent building, a
		// non-existent building unit or a planned lot. Otherwise the "unavailable" key is
		// returned.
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

		// Null means the window can open. That needs only one collateral of the asset with a
		// non-empty provider list.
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
			asset = getCrudManager().find(CollateralAsset.class, asset.getId());

			// A set, so a document reached through several collaterals, the asset and insurances
			// is checked for deletion once.
			Set<Document> docs = Sets.newHashSet();
			for(Collateral collateral : collateralAssetManager.findCollateralsForAsset(asset)) {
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
				document.getAssets().remove(asset);
				asset.getDocuments().remove(document);
				docs.add(document);
			}

			for (Insurance insurance : asset.getInsurances()) {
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

			// Flushed so the unlinking above is written before each document is loaded again and
			// its remaining links are judged.
			getEntityManager().flush();

			for (Document doc : docs) {
				doc = getCrudManager().find(Document.class, doc.getId());
				// getting a non-existent doc might happen when more assets are being deleted
				// the first attemp to delete the document will pass, while others, even if in the list collected by getDocuments() will result in null
				// this however will cause no harm - one delete run will succed
				if (doc != null) {
					// A document is deleted only when no asset and no collateral refer to it any
					// more. For an InternalDocument, no insurance may refer to it through prn
					// links either.
					boolean deletable = doc.getAssets().isEmpty() && doc.getCollaterals().isEmpty();
					deletable &= (!(doc instanceof InternalDocument) || ((InternalDocument) doc).getPrnInsuranceLinks().isEmpty());
					if (deletable) {
						getCrudManager().delete(doc, executionContext);
					}
				}
			}

			// clear references from child assets to the deleted asset
			getCrudManager().executeUpdate(UPDATE_ASSETS_BY_PARENT, asset);

			if (CollectionUtils.isNotEmpty(asset.getInsurances())) {
				insuranceManager.deleteInsurances(asset, executionContext);
			}

			// Ak je typu FU, tak vymazem aj nehnutelnosti
			if (asset instanceof FunctionalUnit) {
				FunctionalUnit fu = EntityUtil.unproxy(((FunctionalUnit) asset));
				for (PropertyCertificate propertyCertificate : fu.getPropertyCertificates()) {
					propertyCertificateManager.deletePCWithoutValidation(propertyCertificate, executionContext);
				}
				// Deleted certificates are removed from the collection so the unit no longer
				// refers to them.
				fu.getPropertyCertificates().clear();
				List<FunctionalUnitMatch> matches = getCrudManager().runJPQLQuery("SELECT match FROM FunctionalUnitMatch match where match.functionalUnit = ?", FunctionalUnitMatch.class, asset);
				for (FunctionalUnitMatch match : matches) {
					// Each watchdog real estate drops its reference to the match before the match
					// is deleted.
					for (WatchdogAbstractRealEstate re : match.getRealEstates()) {
						re.getFuMatches().remove(match);
					}
					getCrudManager().delete(match, executionContext);
				}
			}

			getCrudManager().executeNativeSql("delete from CMS_ASSET_DOC_LINK where ASSETS_ID = " + asset.getId());

			// Flush and clear, then load again, so the final delete works on a fresh instance.
			// None of the objects changed in the steps above are still attached.
			getCrudManager().getEntityManager().flush();
			getCrudManager().getEntityManager().clear();

			// zmazeme historiu
			asset = getCrudManager().find(CollateralAsset.class, asset.getId());
			// History records are detached from the asset before the asset itself is deleted.
			asset.getAssetHistoryRecords().clear();
			getCrudManager().delete(asset, executionContext, false, true);

			getCrudManager().getEntityManager().flush();
			
		} catch (Exception e) {
			// Any failure in the whole delete goes to DeleteUtil, which uses the schema helper to
			// decide whether a validation exception is thrown.
			DeleteUtil.throwValidationExceptionIfNeeded(e, schemaHelper);
		}
	}

	@Override
	public Boolean hasRightForOverrideMaxHaircut(MethodExecutionContext executionContext) {
        // Stays false unless one of the user's roles equals the configured override role exactly.
        // A user with no roles gets false.
        Boolean hasRight = Boolean.FALSE;
        
        String overrideRole = systemPropertyManager.getSystemProperty("cscollateral/CollateralAsset/overrideMaximumHaircatRole").getValue();

        UserManager userManager = (UserManager) EJBHelper.getInstance().getEjb(UserManager.class);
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
		// Haircut checks apply only to saved assets whose type settings define a maximum haircut.
		if (asset.getCollateralTypeSettings() != null && asset.getCollateralTypeSettings().getMaxHaircut() != null && asset.getId() != null) {

	        BigDecimal maxHairCut = asset.getCollateralTypeSettings().getMaxHaircut();
            // When the given haircut is at or under the maximum, or is null, the else branch
            // clears the override flag.
            if (asset.getGivenHaircut() != null && asset.getGivenHaircut().compareTo(maxHairCut) > 0) {
                // check is there any h valuation in active state
            	boolean hActive = false;
                // The saved asset is checked for valuations first. The submitted entity's
                // collection is reloaded only if it was never initialized.
                if (CollectionUtils.isNotEmpty(find(CollateralAsset.class, asset.getId()).getValuations())) {
                	CollateralAsset collateralAsset = asset;
                	if (!Hibernate.isInitialized(collateralAsset.getValuations())) {
                		collateralAsset = getCollateralForNewValuation(collateralAsset.getId());
                	}
                	for (Evaluation evaluation : collateralAsset.getValuations()) {
                		// An active valuation of type "H" allows a haircut above the maximum
                		// without permission or confirmation.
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
                        // The maximum is shown as a whole percent, truncated. For example, 0.3
                        // shows as "30%" and 0.255 as "25%".
                        throw new ValidationException(new ValidationResult(
                                "cscollateral/valuationErrGivenHaircutTooBig", 
                                asset.getCollateralTypeSettings().getMaxHaircut()
                                        .multiply(new BigDecimal(100)).intValue() + "%"));
                    } else {
                        String messageUnivId = "cscollateral/confirmHaircutOverride";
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

		checkPartnerDuplication(executionContext);
		
		/* Kontrola na duplicnost partnerov */
		if (executionContext != null && executionContext.getTransitionExecutionContext() != null
			&& executionContext.getTransitionExecutionContext().getAssociationModificationInfo() != null) {
			// BoE
			if (asset instanceof BillOfExchangeAsset) {
				// Only a foreign bill of exchange has its emitter checked for duplication against
				// its debtors.
				if (BooleanUtils.isTrue(((BillOfExchangeAsset) asset).getIsForeign())) {
					partnerManager.checkPartnerDuplicity("cscollateral/sameDebtorEmitter",
						executionContext.getTransitionExecutionContext().getAssociationModificationInfo(),
						((BillOfExchangeAsset) asset).getEmitter(), "debtors");
				}

			}
		}
	}
	
	private boolean changeGivenHaircutValue(CollateralAsset asset, CollateralAsset assetInDB, boolean quickEdit) {

		// If quick edit enabled and asset is not newly created - check if givenHaircut has changed
		// if true - use warning
		if (quickEdit) {
			// In modeling, a missing stored state is loaded by id.
			if (assetInDB == null) {
				assetInDB = find(CollateralAsset.class, asset.getId());
			}

			// An asset newly created in the model is compared with its stored value. Other assets
			// are compared with the value recorded in their givenHaircut change item.
			if (modelingManager.isNewlyCreatedInModel(asset, asset.getCurrentModeling(), true)) {
				// change given haircut rate for newly created asset
				return !asset.getGivenHaircut().equals(assetInDB.getGivenHaircut());

			} else {
				for (AssetChangeItem assetChangeItem : assetInDB.getCollateralAssetChangeItem()) {
					if ("givenHaircut".equals(assetChangeItem.getFieldName())) {
						// BigDecimal.equals also compares scale, so 0.30 and 0.3 count as a
						// change.
						return !asset.getGivenHaircut().equals(new BigDecimal(assetChangeItem.getFieldNewValue()));
					}
				}

				// No givenHaircut change item is treated as a change.
				return true;

			}
			
		} else {
			// Outside modeling, assetInDB must be non-null here.
			return !asset.getGivenHaircut().equals(assetInDB.getGivenHaircut());
		}
	}
	
	/**
	 * Checks that all asset items are of the item types allowed by the subtype settings.
	 */
	private void modifyTypeValidation(CollateralSubtypeSettings csts, CollateralAsset asset) {
		List<String> allowedBussEntityDescriptorStrings = null;
		String allowedItemTypes = csts.getAssetItemType();

		// A null or empty setting means no item type restriction.
		if (StringUtils.isNotEmpty(allowedItemTypes)) {
			// delete blank chars from allowed items
			allowedItemTypes = allowedItemTypes.replaceAll(" ", "");
			allowedBussEntityDescriptorStrings = Arrays.asList(allowedItemTypes.split(","));
		}

		if (allowedBussEntityDescriptorStrings != null) {
			collateralAssetBatchManager.fetchAssetItems(asset);
			if (CollectionUtils.isNotEmpty(asset.getAssetItems())) {
				for (CollateralAssetItem assetItem : asset.getAssetItems()) {
					// Each item is unwrapped to its implementation before its class is mapped to
					// an entity URL. A wrapper class would not match any allowed type.
					CollateralAssetItem item = CollateralAssetBatchHelper.getImplementation(assetItem);
					if (!allowedBussEntityDescriptorStrings.contains(ModuleUtils.getModulAndEntityUrlForEntity(item.getClass()))) {
						throw new ValidationException("cscollateral/mismatchingItemTypes", false);
					}
				}
			}
		}
	}

    public CollateralAsset saveBusiness(CollateralAsset entity, MethodExecutionContext executionContext) {
       
    	// stored state of a deposit asset
    	final CollateralAsset assetDb;
    	// The stored state is kept only for already saved deposits, for all others it stays null.
    	// It is final so the local SaveMethod can use it.
    	if (entity.getId() != null && entity instanceof DepositAsset) {
    		assetDb = find(DepositAsset.class, entity.getId());
    	} else {
    		assetDb = null;
    	}
        
        class SaveMethod extends BaseSaveMethod<CollateralAsset, CollateralAsset> {
			SaveMethod(String name) {
				super(name);
			}

			@Override
			public CollateralAsset doSave(CollateralAsset entity) {
				entity = saveBusiness(entity, assetDb, executionContext);

				// reload the saved asset
				return find(CollateralAsset.class, entity.getId());
			}

			@Override
			public CollateralAsset doProcess(CollateralAsset entity) {
				return (CollateralAsset) super.doProcess(entity);
			}
		}

		SaveMethod saveMethod = new SaveMethod("saveMethod");

		// Check if field at originalEntity was not cleared
		if (entity.getId() != null) {
			// The stored asset before the change. It is handled per type and then set as the
			// transition context's entity before save.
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
						PartnerRole originalOwner = find(PartnerRole.class, ((ReceivableAsset) collateralAsset).getOwner().getId());
						PartnerRole newOwner = find(PartnerRole.class, ((ReceivableAsset) entity).getOwner().getId());
						// Owners are compared by cluid. When the owner changes, the old owner's
						// provider roles are deleted, then the owner is removed from the stored
						// asset.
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

			// Detached so the stored snapshot is not written back or merged with the entity that
			// is being saved.
			getCrudManager().getEntityManager().detach(collateralAsset);

			// A transition context is created when missing so the before-save state can be
			// attached.
			if (executionContext.getTransitionExecutionContext() == null) {
				TransitionExecutionContext tex = new TransitionExecutionContext(executionContext.getUserId());
				executionContext.setTransitionExecutionContext(tex);
			}
            
			executionContext.setEntityInfo(new EntityInfo());
            
			executionContext.getTransitionExecutionContext().setEntityBeforeSave(collateralAsset);
		}

		saveMethod.setExecutionContext(executionContext);

        // The context is put on the thread before processing so code called during the save can
        // reach it.
        MethodExecutionContextTreadLocal.set(executionContext);
        
        return saveMethod.doProcess(entity);
    }

    


}
