/*
 * Works out how a newly downloaded PropertyCertificate differs from the old one of the same
 * functional unit, and then applies those differences to the functional unit's asset items.
 * getChanges walks every RealEstateAssetItem of the old certificate, and then every new RealEstate
 * left unmatched. It sorts each one into a category on a DownloadNewVersionChanges, from owner,
 * pledger and owner-count tests, and records warnings for activated or preactivated collaterals.
 * executeChanges takes that result, re-reads the entities by id, and removes, moves or re-creates
 * asset items category by category. It then marks the old certificate outdated and attaches the
 * recorded notification details. getChanges must run first, because executeChanges acts only on
 * the lists it fills.
 */
package cz.talberia.colmanejb.propertycertificate;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerOrganization;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerPerson;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRight;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightUsage;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightUsageREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.LotSimplifiedEvidenceREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumber;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumberREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.notifications.TaskNotificationDetail;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerSearch;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.partnerrole.realestatepledger.RealEstatePledgerManager;
import cz.talberia.colmanapi.propertycertificate.DownloadNewVersionChanges;
import cz.talberia.colmanejb.esbintegration.converter.OrganizationServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.PersonServiceWrapper;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless local bean: apart from the injected managers, its only state is the two search
 * wrappers built in postConstruct, and they keep no per-call data in this code.
 */
@Stateless
@LocalBean
public class DownloadNewVersionManagerBean extends AbstractManager {

	@EJB
	private FunctionalUnitManager functionalUnitManager;
	@EJB
	private PropertyCertificateUtilsBean pcUtils;
	@EJB
	private RealEstatePledgerManager pledgerManager;
	@EJB
	private CSNotificationManager notificationManager;
	@EJB
	private DescriptionManager descriptionManager;
	@EJB
	private SystemPropertyManager systemPropertyManager;
	@EJB
	private PartnerManager partnerManager;
	@EJB
	private CollateralAssetManager collateralAssetManager;
	private static final Logger logger = LoggerFactory.getLogger(DownloadNewVersionManagerBean.class);
	/**
	 * Used by isPledgersIdentifiable to search for a client when no matching person is found
	 * through partnerManager.
	 */
	private PersonServiceWrapper personServiceWrapper;
    /**
     * Counterpart of personServiceWrapper for organisations, searched by registration number.
     */
    private OrganizationServiceWrapper organizationServiceWrapper;

	/**
	 * The wrappers are created here rather than injected, so both exist before any business method
	 * runs.
	 */
	@PostConstruct
	public void postConstruct() {
		personServiceWrapper = new PersonServiceWrapper();
		organizationServiceWrapper = new OrganizationServiceWrapper(); 
	}
	
	/**
	 * Compares oldPC and newPC and find the differences.
	 * @param oldPC PropertyCertificate from old version of LV
	 * @param newPC PropertyCertificate from new version of LV
	 * @return detailed information about differences of the LV versions.
	 */
	public DownloadNewVersionChanges getChanges(PropertyCertificate oldPC, PropertyCertificate newPC) {
		// The three flags are computed once for the whole certificates, not per real estate, so
		// every matched old item below follows the same branch of the decision tree.
		boolean areOwnersChanged = areOwnersChanged(oldPC, newPC);
		// True also when the old certificate has zero or one asset item, because there is nothing
		// to compare against.
		boolean oldPCHasSamePledgers = hasSamePledgers(oldPC);
		// Reads the owner limit from a system property; if it is missing, getChanges throws before
		// any item is categorised.
		boolean newPCHasFewOwners = hasFewOwners(newPC);
		
		// Records new real estates already paired with an old item, so the second loop handles
		// only real estates that are new to the functional unit; lookups use RealEstate
		// equals/hashCode.
		Set<RealEstate> processedNewREs = Sets.newHashSet();
		
		DownloadNewVersionChanges changes = new DownloadNewVersionChanges(oldPC, newPC);
		
		/*
		 * process all RealEstateAssetItem on old PC and find out if new PC conatins another version
		 * of the same RealEstate and what changed.
		 */
		outer: for (RealEstateAssetItem oldREAI : oldPC.getRealEstateAssetItems()) {
			// Matching is by getRealEstateID, and the first real estate on the new certificate
			// with that id wins.
			RealEstate newRE = findRealEstateOnPCByREAI(newPC, oldREAI);
			if (newRE != null) {
				// newpc have RE same as oldREAI
				processedNewREs.add(newRE);
				// Example: owners changed, old pledgers uniform, and the new certificate has 3
				// distinct owners with a limit of 5, so the item goes to the FewOwners list
				// together with its new real estate.
				if (areOwnersChanged) {
					if (oldPCHasSamePledgers) {
						if (newPCHasFewOwners) {
							changes.oldREAI_OnNewPC_OwnersChanged_SamePladgers_FewOwners(oldREAI, newRE);
						} else {
							changes.oldREAI_OnNewPC_OwnersChanged_SamePladgers_NoFewOwners(oldREAI, newRE);
						}
					} else {
						// Only the old item is stored here; executeChanges removes it and creates
						// no replacement, so it counts towards the "no REAI" warning below.
						changes.oldREAI_OnNewPC_OwnersChanged_NoSamePladgers(oldREAI);
					}
				} else {
					// The old item is kept and later moved to the new certificate with refreshed
					// data.
					changes.oldREAI_OnNewPC_NoOwnersChanged(oldREAI, newRE);
				}
			} else {
				// newpc does`t have RE same as oldREAI 
				// search on other PC
				RealEstateAssetItem thirdREAI = null;
				RealEstate thirdRE = null;
				// Only other certificates of the same functional unit in state "CREATED" are
				// searched; the old certificate itself is skipped.
				for (PropertyCertificate pc : oldPC.getFunctionalUnit().getPropertyCertificates()) {
					if (!pc.equals(oldPC) && "CREATED".equals(pc.getState())) {
						for (RealEstateAssetItem reai : pc.getRealEstateAssetItems()) {
							if (reai.getRealEstateID().equals(oldREAI.getRealEstateID())) {
								// The first matching asset item is kept; a second match on any of
								// those certificates makes the case irregular.
								if (thirdREAI == null) {
									thirdREAI = reai;
								} else {
									changes.oldREAI_IrregularCase(oldREAI);
									continue outer;
								}
							}
						}
					}
				}
				
				// Bare real estates on other certificates are searched only when no asset item was
				// found there.
				if (thirdREAI == null) {
					for (PropertyCertificate pc : oldPC.getFunctionalUnit().getPropertyCertificates()) {
						if (!pc.equals(oldPC) && "CREATED".equals(pc.getState())) {
							for (RealEstate re : pc.getRealEstates()) {
								if (re.getRealEstateID().equals(oldREAI.getRealEstateID())) {
									if (thirdRE == null) {
										thirdRE = re;
									} else {
										changes.oldREAI_IrregularCase(oldREAI);
										continue outer;
									}
								}
							}
						}
					}
				}
				// Another certificate already carries an asset item for this real estate, so the
				// old item is only removed.
				if (thirdREAI != null) {
					changes.oldREAI_OnThirdPC_OthetREAI(oldREAI);
				} else if (thirdREAI == null && thirdRE != null) {
					// The isEmpty guard is needed because hasSamePledgers returns true for a
					// certificate with no asset items, which would otherwise pass as "same
					// pledgers".
					if (!thirdRE.getPropertyCertificate().getRealEstateAssetItems().isEmpty() 
							&& hasSamePledgers(thirdRE.getPropertyCertificate())) {
						changes.oldREAI_OnThirdPC_NoOtherREAI_SamePledgers(oldREAI, thirdRE);
					} else {
						changes.oldREAI_OnThirdPC_NoOtherREAI_NoSamePledgers(oldREAI, thirdRE);
					}
				} else if (thirdREAI == null && thirdRE == null){
					// The real estate exists on no other CREATED certificate of the functional
					// unit.
					changes.oldREAI_NotPartOfAnyPC(oldREAI);
				} else {
					changes.oldREAI_IrregularCase(oldREAI);
				}
			}
		}
		
		// Second pass over new real estates not matched above; only asset items of other CREATED
		// certificates are searched, not bare real estates.
		outer: for (RealEstate newRE : newPC.getRealEstates()) {
			if (!processedNewREs.contains(newRE)) {
				RealEstateAssetItem thirdREAI = null;
				for (PropertyCertificate pc : oldPC.getFunctionalUnit().getPropertyCertificates()) {
					if (!pc.equals(oldPC) && "CREATED".equals(pc.getState())) {
						for (RealEstateAssetItem reai : pc.getRealEstateAssetItems()) {
							if (reai.getRealEstateID().equals(newRE.getRealEstateID())) {
								if (thirdREAI == null) {
									thirdREAI = reai;
								} else {
									// A new real estate held by two asset items elsewhere is
									// recorded as irregular and skipped.
									changes.newRE_IrregularCase(newRE);
									continue outer;
								}
							}
						}
					}
				}
				// No existing asset item anywhere in the functional unit carries this real estate.
				if (thirdREAI == null) {
					changes.newRE_NotPartOfAnyFU(newRE);
				} else {
					// The owner-count test uses the new certificate's flag, while the pledger test
					// below looks at the certificate of the found asset item.
					if (!newPCHasFewOwners) {
						changes.newRE_OnThirdPC_NoFewOwners(thirdREAI, newRE);
					} else {
						// The same empty-list guard as for the old items keeps an item-less
						// certificate from counting as having uniform pledgers.
						if (!thirdREAI.getPropertyCertificate().getRealEstateAssetItems().isEmpty()
							&& hasSamePledgers(thirdREAI.getPropertyCertificate())) {
							changes.newRE_OnThirdPC_FewOwners_SamePledgers(thirdREAI, newRE);
						} else {
							changes.newRE_OnThirdPC_FewOwners_NoSamePledgers(thirdREAI, newRE);
						}
					}
				}
			}
		}
		
		/* check for warnings */
		for (Collateral collateral : oldPC.getFunctionalUnit().getCollaterals()) {
			if ("activated".equals(collateral.getState()) || "preactivated".equals(collateral.getState())) {
				// Counts old items that will be removed with no replacement; for example, 4 asset
				// items in the functional unit, 2 of them NoSamePladgers and 2 NotPartOfAnyPC,
				// gives 4 == 4 and the warning.
				int deleted = changes.getOldREAI_OnNewPC_OwnersChanged_NoSamePladgers().size();
				deleted += changes.getOldREAI_OnThirdPC_NoOtherREAI_NoSamePledgers().size();
				deleted += changes.getOldREAI_NotPartOfAnyPC().size();
				deleted += changes.getOldREAI_IrregularCase().size();
				if (deleted == oldPC.getFunctionalUnit().getAssetItems().size()) {
					changes.addWarning(DownloadNewVersionChanges.UNIV_warningNoREAI);
				}
				// These two categories create new asset items without setting pledgers.
				if (!changes.getOldREAI_OnNewPC_OwnersChanged_SamePladgers_NoFewOwners().isEmpty()
						|| !changes.getNewRE_OnThirdPC_NoFewOwners().isEmpty()) {
					changes.addWarning(DownloadNewVersionChanges.UNIV_warningNoPledger);
				}
				// One unidentifiable pledger is enough, so the loop stops at the first.
				for (DownloadNewVersionChanges.Change change : changes.getOldREAI_OnNewPC_OwnersChanged_SamePladgers_FewOwners()) {
					if (!isPledgersIdentifiable(change.newRE)) {
						changes.addWarning(DownloadNewVersionChanges.UNIV_warningUnidentifiedPledger);
						break;
					}
				}
				// Once the warning is present, the remaining lists are skipped, which avoids
				// further partner lookups and external searches.
				if (!changes.getWarnings().contains(DownloadNewVersionChanges.UNIV_warningUnidentifiedPledger)) {
					for (DownloadNewVersionChanges.Change change : changes.getOldREAI_OnThirdPC_NoOtherREAI_SamePledgers()) {
						if (!isPledgersIdentifiable(change.newRE)) {
							changes.addWarning(DownloadNewVersionChanges.UNIV_warningUnidentifiedPledger);
							break;
						}
					}
				}
				if (!changes.getWarnings().contains(DownloadNewVersionChanges.UNIV_warningUnidentifiedPledger)) {
					for (DownloadNewVersionChanges.Change change : changes.getNewRE_OnThirdPC_FewOwners_SamePledgers()) {
						if (!isPledgersIdentifiable(change.newRE)) {
							changes.addWarning(DownloadNewVersionChanges.UNIV_warningUnidentifiedPledger);
							break;
						}
					}
				}
			}
		}
		
		return changes;
	}
	
	/**
	 * Execute the changes of download new version of LV.
	 * @param changes detailed information about differences
	 * @param ctx method execution context
	 */
	public void executeChanges(DownloadNewVersionChanges changes, MethodExecutionContext ctx) {
		// A bare User with language "EN" is built only for the document save below.
		User u = new User();
		u.setLanguageCode("EN");
		pcUtils.savePropertyCertificateDocument(changes.getNewPC().getDocument(), u, ctx);
		// Both certificates are re-read by id so that the following changes act on instances in
		// the current persistence context rather than on those held in changes.
		PropertyCertificate oldPC = find(PropertyCertificate.class, changes.getOldPC().getId());
		PropertyCertificate newPC = find(PropertyCertificate.class, changes.getNewPC().getId());
		
		/* remove all old REAI */
		removeOldREAIs(changes);
		
		// Removal has already run, so only the items kept unchanged remain to be moved: data and
		// child rows are refreshed from the new real estate, and the item is moved from the old
		// certificate to the new one.
		for (DownloadNewVersionChanges.Change change : changes.getOldREAI_OnNewPC_NoOwnersChanged()) {
			RealEstateAssetItem oldREAI = find(RealEstateAssetItem.class, change.oldREAI.getId());
			RealEstate newRE = find(RealEstate.class, change.newRE.getId());
			
			oldREAI.copyDataFromRealEstate(newRE);
			refreshLotSimplifiedEvidence(newRE, oldREAI);
			refreshRealEstateBuildingNumber(newRE, oldREAI, ctx);
			refreshConstructionRight(newRE, oldREAI, ctx);
			// Old relationship rows are deleted before saveRelations rebuilds them from the new
			// real estate, so the item does not keep links from the previous version.
			deleteRealEstateRelationshipREAIs(oldPC, oldREAI, ctx);
			pcUtils.saveRelations(newRE.getRealEstateRelFrom(), oldREAI, ctx);
			// Both collections are updated along with the owning field to keep the loaded object
			// graph consistent within this transaction.
			oldREAI.setPropertyCertificate(newPC);
			newPC.getRealEstateAssetItems().add(oldREAI);
			oldPC.getRealEstateAssetItems().remove(oldREAI);
			save(oldREAI, ctx);
			getEntityManager().flush();
		}
		
		// The matching old items were removed in removeOldREAIs; the new items made here get no
		// pledgers, which is what the warningNoPledger check in getChanges reports.
		for (DownloadNewVersionChanges.Change change : changes.getOldREAI_OnNewPC_OwnersChanged_SamePladgers_NoFewOwners()) {
			RealEstate newRE = find(RealEstate.class, change.newRE.getId());
			
			RealEstateAssetItem newREAI = pcUtils.createRealEstateAssetItem(newRE);
			newREAI.setOrderNumber(newRE.getOrderNumber());
			newREAI.setAsset(oldPC.getFunctionalUnit());
			// save returns the instance that the later calls and the second save use.
			newREAI = save(newREAI, ctx);
			descriptionManager.calculateDescription(newREAI);
			pcUtils.saveRelations(newRE.getRealEstateRelFrom(), newREAI, ctx);
			save(newREAI, ctx);
			getEntityManager().flush();
		}
		
		// Few-owner cases get new items whose pledgers are built and identified, through
		// setPledgersAndIdentifyThemInCRM.
		createNewREAIAndSetPledgers(changes.getOldREAI_OnNewPC_OwnersChanged_SamePladgers_FewOwners(), oldPC, ctx);
		
		// Here change.newRE holds the real estate found on the other certificate; its new item
		// receives pledgers through setSamePledgersForREAI.
		for (DownloadNewVersionChanges.Change change : changes.getOldREAI_OnThirdPC_NoOtherREAI_SamePledgers()) {
			RealEstate thirdRE = find(RealEstate.class, change.newRE.getId());
			RealEstateAssetItem newREAI = pcUtils.createRealEstateAssetItem(thirdRE);
			newREAI.setOrderNumber(thirdRE.getOrderNumber());
			newREAI.setAsset(oldPC.getFunctionalUnit());
			newREAI = save(newREAI, ctx);
			descriptionManager.calculateDescription(newREAI);
			pcUtils.saveRelations(thirdRE.getRealEstateRelFrom(), newREAI, ctx);
			pcUtils.setSamePledgersForREAI(newREAI, ctx);
			getEntityManager().flush();
		}
		
		// Same creation steps as the NoFewOwners loop above, for new real estates whose existing
		// item elsewhere was removed.
		for (DownloadNewVersionChanges.Change change : changes.getNewRE_OnThirdPC_NoFewOwners()) {
			RealEstate newRE = find(RealEstate.class, change.newRE.getId());
			
			RealEstateAssetItem newREAI = pcUtils.createRealEstateAssetItem(newRE);
			newREAI.setOrderNumber(newRE.getOrderNumber());
			newREAI.setAsset(oldPC.getFunctionalUnit());
			newREAI = save(newREAI, ctx);
			descriptionManager.calculateDescription(newREAI);
			pcUtils.saveRelations(newRE.getRealEstateRelFrom(), newREAI, ctx);
			save(newREAI, ctx);
			getEntityManager().flush();
		}
		
		createNewREAIAndSetPledgers(changes.getNewRE_OnThirdPC_FewOwners_SamePledgers(), oldPC, ctx);
		
		// The old certificate is marked "outdated" only after all items have been moved or
		// re-created.
		oldPC.setState("outdated");
		save(oldPC, ctx);
		save(newPC, ctx);
		
		// Handling the warrantors
		pcUtils.replaceThirdPartyPledge(oldPC, newPC, ctx);
		
		// Flushes before the notification fires, so the notification sees the new state in the
		// database.
		getEntityManager().flush();
		List<TaskNotification> notifications = notificationManager.fireNotification("1551", oldPC.getFunctionalUnit(), ctx);
		// Details are attached only when exactly one notification comes back; with zero or
		// several, the recorded details are not saved.
		if (notifications.size() == 1) {
			TaskNotification tn = notifications.get(0);
			for (TaskNotificationDetail tnd : changes.getTaskNotificationDetails()) {
				tnd.setTaskNotification(tn);
			}
			tn.getDetails().addAll(changes.getTaskNotificationDetails());
			
			saveBatch(changes.getTaskNotificationDetails(), ctx);
		}
		// Collateral-provider partner roles are recomputed for the functional unit after all item
		// changes.
		collateralAssetManager.updatePartnerRolesToCollateralProvider(oldPC.getFunctionalUnit(), null, ctx);
	}
	
	/**
	 * Pledgers are set right after the first save and before the description is calculated, so the
	 * description is computed with pledgers already present.
	 */
	private void createNewREAIAndSetPledgers(List<DownloadNewVersionChanges.Change> changes, PropertyCertificate oldPC, MethodExecutionContext ctx) {
		for (DownloadNewVersionChanges.Change change : changes) {
			RealEstate newRE = find(RealEstate.class, change.newRE.getId());
			
			RealEstateAssetItem newREAI = pcUtils.createRealEstateAssetItem(newRE);
			newREAI.setOrderNumber(newRE.getOrderNumber());
			newREAI.setAsset(oldPC.getFunctionalUnit());
			newREAI = save(newREAI, ctx);
			setPledgersAndIdentifyThemInCRM(newREAI);
			descriptionManager.calculateDescription(newREAI);
			pcUtils.saveRelations(newRE.getRealEstateRelFrom(), newREAI, ctx);
			save(newREAI, ctx);
			getEntityManager().flush();
		}
	}
	
	/**
	 * Removes every old-item category except NoOwnersChanged, whose items are moved instead, plus
	 * the existing items of the two new-real-estate categories that get replacements.
	 */
	private void removeOldREAIs(DownloadNewVersionChanges changes) {
		// The current flush mode is saved so that the finally block can restore it.
		FlushModeType flushModeType = getCrudManager().getEntityManager().getFlushMode();
		try {
			// The named flags pass history creation and collateral-provider deletion as true to
			// every removal.
			boolean createHistory = true;
			boolean deleteCollateralProvider = true;
			// With COMMIT mode, queries run during the removals do not auto-flush partly removed
			// state.
			getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);
			for (RealEstateAssetItem oldREAI : changes.getOldREAI_OnNewPC_OwnersChanged_NoSamePladgers()) {
				functionalUnitManager.removeRealEstateItem(find(RealEstateAssetItem.class, oldREAI.getId()), 
						createHistory, deleteCollateralProvider, false);
			}
			for (DownloadNewVersionChanges.Change change : changes.getOldREAI_OnNewPC_OwnersChanged_SamePladgers_NoFewOwners()) {
				functionalUnitManager.removeRealEstateItem(find(RealEstateAssetItem.class, change.oldREAI.getId()), 
						createHistory, deleteCollateralProvider, false);
			}
			for (DownloadNewVersionChanges.Change change : changes.getOldREAI_OnNewPC_OwnersChanged_SamePladgers_FewOwners()) {
				functionalUnitManager.removeRealEstateItem(find(RealEstateAssetItem.class, change.oldREAI.getId()), 
						createHistory, deleteCollateralProvider, false);
			}
			for (RealEstateAssetItem oldREAI : changes.getOldREAI_OnThirdPC_OthetREAI()) {
				functionalUnitManager.removeRealEstateItem(find(RealEstateAssetItem.class, oldREAI.getId()), 
						createHistory, deleteCollateralProvider, false);
			}
			for (DownloadNewVersionChanges.Change change : changes.getOldREAI_OnThirdPC_NoOtherREAI_SamePledgers()) {
				functionalUnitManager.removeRealEstateItem(find(RealEstateAssetItem.class, change.oldREAI.getId()),
						createHistory, deleteCollateralProvider, false);
			}
			for (RealEstateAssetItem oldREAI : changes.getOldREAI_OnThirdPC_NoOtherREAI_NoSamePledgers()) {
				functionalUnitManager.removeRealEstateItem(find(RealEstateAssetItem.class, oldREAI.getId()), 
						createHistory, deleteCollateralProvider, false);
			}
			for (RealEstateAssetItem oldREAI : changes.getOldREAI_NotPartOfAnyPC()) {
				functionalUnitManager.removeRealEstateItem(find(RealEstateAssetItem.class, oldREAI.getId()), 
						createHistory, deleteCollateralProvider, false);
			}
			for (RealEstateAssetItem oldREAI : changes.getOldREAI_IrregularCase()) {
				functionalUnitManager.removeRealEstateItem(find(RealEstateAssetItem.class, oldREAI.getId()), 
						createHistory, deleteCollateralProvider, false);
			}
			// For these two new-real-estate lists, the asset item held in change.oldREAI is
			// removed before a new item is created for the real estate.
			for (DownloadNewVersionChanges.Change change : changes.getNewRE_OnThirdPC_NoFewOwners()) {
				functionalUnitManager.removeRealEstateItem(find(RealEstateAssetItem.class, change.oldREAI.getId()),
						createHistory, deleteCollateralProvider, false);
			}
			for (DownloadNewVersionChanges.Change change : changes.getNewRE_OnThirdPC_FewOwners_SamePledgers()) {
				functionalUnitManager.removeRealEstateItem(find(RealEstateAssetItem.class, change.oldREAI.getId()),
						createHistory, deleteCollateralProvider, false);
			}
		} catch (Exception e) {
			// Any failure is rethrown as an unchecked IllegalStateException, which in an EJB
			// counts as a system exception and rolls back the container transaction.
			logger.error("error removing items", e);
			throw new IllegalStateException("error removing items", e);
		} finally {
			// Restored in finally, so the caller's flush mode survives a failed removal.
			getCrudManager().getEntityManager().setFlushMode(flushModeType);
		}
		// Flushing after the restore pushes all deletions to the database before executeChanges
		// creates new items.
		getCrudManager().getEntityManager().flush();
	}
	
	/**
	 * True only if every share owner on the real estate's certificate is found through
	 * partnerManager or by exactly one external search hit; for an "SJM" share, both persons must
	 * pass.
	 */
	private boolean isPledgersIdentifiable(RealEstate re) {
		try {
			for (RealEstateShare share : re.getPropertyCertificate().getRealEstateShares()) {
				String ownerType = share.getOwnerType();
				// Owner type codes are compared ignoring case; any code other than the three
				// handled makes the result false.
				if ("PE".equalsIgnoreCase(ownerType)) {
					// A share owner that is not of the expected class throws ClassCastException,
					// which the catch below turns into false.
					CadastreREShareOwnerPerson person = (CadastreREShareOwnerPerson) share.getShareOwner1();
					if (partnerManager.findPersonByPersonalId(person.getPersonalId().trim()) == null) {
						// Called only when the local lookup by trimmed personal id finds nothing.
						if (!isPledgersIdentifiable(personServiceWrapper.searchClients((String) null, person.getPersonalId().trim()))) {
							return false;
						}
					}
				} else if ("LE".equalsIgnoreCase(ownerType)) {
					CadastreREShareOwnerOrganization organization = (CadastreREShareOwnerOrganization) share.getShareOwner1();
					if (partnerManager.findOrganizationByRegistrationNumber(organization.getRegistrationNumber().trim()) == null) {
						if (!isPledgersIdentifiable(organizationServiceWrapper.searchClients((String) null, organization.getRegistrationNumber().trim()))) {
							return false;
						}
					}
				} else if ("SJM".equalsIgnoreCase(ownerType)) {
					CadastreREShareOwnerPerson person1 = (CadastreREShareOwnerPerson) share.getShareOwner1();
					CadastreREShareOwnerPerson person2 = (CadastreREShareOwnerPerson) share.getShareOwner2();
					if (partnerManager.findPersonByPersonalId(person1.getPersonalId().trim()) == null) {
						if (!isPledgersIdentifiable(personServiceWrapper.searchClients((String) null, person1.getPersonalId().trim()))) {
							return false;
						}
					}
					if (partnerManager.findPersonByPersonalId(person2.getPersonalId().trim()) == null) {
						if (!isPledgersIdentifiable(personServiceWrapper.searchClients((String) null, person2.getPersonalId().trim()))) {
							return false;
						}
					}
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			// Any exception, such as a null personal id, is logged and treated as not identifiable
			// rather than passed to getChanges.
			logger.warn("Cant identify pledger for " + re, e);
			return false;
		}
		return true;
	}
	
	/**
	 * Identifiable only when the search returns exactly one hit; a null list, an empty list or
	 * several hits all give false.
	 */
	private boolean isPledgersIdentifiable(List<PartnerSearch> partnerSearchList) {
		if ((partnerSearchList != null) && (partnerSearchList.size() == 1)) {
			PartnerSearch partnerSearch = partnerSearchList.get(0);
			// A partner of the search hit's target class is created with only its cluid, and its
			// client data is loaded under the system user.
			Partner partner = BeanUtils.instantiate(partnerSearch.getColmanTargetClass());
			partner.setCluid(partnerSearch.getCluid());
			if (null != partnerManager.loadClientData(partner, new MethodExecutionContext(User.SYSTEM_USER))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Pledgers are built for the item first, and each is reset to "UNIDENTIFIED" before
	 * identifyPledger tries to match it.
	 */
	private void setPledgersAndIdentifyThemInCRM(RealEstateAssetItem reai) {
		pledgerManager.setPledger(reai);
		for (RealEstatePledger pledger : reai.getRealEstatePledgers()) {
			pledger.setState("UNIDENTIFIED");
			pledgerManager.identifyPledger(pledger);
		}
	}
	
	/**
	 * Applies only when both objects are lots and the real estate has simplified evidence;
	 * otherwise any existing evidence on the item is left as it is.
	 */
	private void refreshLotSimplifiedEvidence(RealEstate realEstate, RealEstateAssetItem realEstateAssetItem) {
		if (realEstate instanceof Lot && realEstateAssetItem instanceof LotREAI) {
			if (null != ((Lot) realEstate).getLotSimplifiedEvidence()) {
				LotREAI newLot = (LotREAI)realEstateAssetItem;
				LotSimplifiedEvidenceREAI lotSimEvidenceReai = new LotSimplifiedEvidenceREAI();
	
				// An existing evidence row is reused and overwritten; only a new row gets its base
				// fields set.
				if (newLot.getLotSimEvidenceReai() == null) {
					EntityUtil.setBaseFields(lotSimEvidenceReai);
				} else {
					lotSimEvidenceReai = newLot.getLotSimEvidenceReai();
				}
	
				// Both sides of the one-to-one link are set, so the in-memory graph matches what
				// is persisted.
				newLot.setLotSimEvidenceReai(lotSimEvidenceReai);
				lotSimEvidenceReai.setLotReai(newLot);
	
				lotSimEvidenceReai.setCadastreLotOrigin(((Lot) realEstate).getLotSimplifiedEvidence().getCadastreLotOrigin());
				lotSimEvidenceReai.setOriginalCadastreTerritory(((Lot) realEstate).getLotSimplifiedEvidence().getOriginalCadastreTerritory());
				lotSimEvidenceReai.setLotPart(((Lot) realEstate).getLotSimplifiedEvidence().getLotPart());
			}
					
		}
	}
	
	/**
	 * Old building numbers are deleted only when the new real estate has some; if it has none, the
	 * item keeps its old ones and the loop below adds nothing.
	 */
	private void refreshRealEstateBuildingNumber(RealEstate realEstate, RealEstateAssetItem realEstateAssetItem, MethodExecutionContext ctx) {
		if (CollectionUtils.isNotEmpty(realEstate.getCadastreBuildingNumbers())) {
			// delete old building numbers
			for (RealEstateBuildingNumberREAI realEstateBuildingNumberREAI : realEstateAssetItem.getReBuildingNumReai()) {
				delete(realEstateBuildingNumberREAI, ctx);
			}
			realEstateAssetItem.getReBuildingNumReai().clear();
			// Flushes the deletions now, because within a single flush Hibernate issues inserts
			// before deletes, and the new rows below would otherwise be written while the old ones
			// still exist.
			getEntityManager().flush();
		}
		// if the new object has realEstateBuildingNumber,  create new objects with number, object order and part of city.
		for (RealEstateBuildingNumber buildingNumber : realEstate.getCadastreBuildingNumbers()) {
			RealEstateBuildingNumberREAI newBuildingNumber = new RealEstateBuildingNumberREAI();
			EntityUtil.setBaseFields(newBuildingNumber);
			newBuildingNumber.setCadastreBuildingNumber(buildingNumber.getCadastreBuildingNumber());
			newBuildingNumber.setCadastreCityPart(buildingNumber.getCadastreCityPart());
			newBuildingNumber.setObjectOrder(buildingNumber.getObjectOrder());
			newBuildingNumber.setRealEstateAssetItem(realEstateAssetItem);
			realEstateAssetItem.getReBuildingNumReai().add(newBuildingNumber);
		}
	}
	
	/**
	 * Acts only when both objects are construction rights: existing usage rows are deleted and
	 * flushed, then one row is added per usage of the real estate.
	 */
	private void refreshConstructionRight(RealEstate realEstate, RealEstateAssetItem realEstateAssetItem, MethodExecutionContext ctx) {
		if (realEstate instanceof ConstructionRight && realEstateAssetItem instanceof ConstructionRightREAI) {
			Set<ConstructionRightUsage> constructionRightUsages = ((ConstructionRight)realEstate).getConstructionRightUsages();

			if (CollectionUtils.isNotEmpty(((ConstructionRightREAI)realEstateAssetItem).getConsRightUsagesReai())) {
				// delete old CRU_REAI
				for (ConstructionRightUsageREAI constructionRightUsageREAI : ((ConstructionRightREAI)realEstateAssetItem).getConsRightUsagesReai()) {
					delete(constructionRightUsageREAI, ctx);
				}
				((ConstructionRightREAI)realEstateAssetItem).getConsRightUsagesReai().clear();
				getEntityManager().flush();
			}
			// create new ones from the R/E ones
			for (ConstructionRightUsage usage : constructionRightUsages) {
				ConstructionRightUsageREAI newconstRightUsage = new ConstructionRightUsageREAI();
				EntityUtil.setBaseFields(newconstRightUsage);
				newconstRightUsage.setConstructionRightUsage(usage.getConstructionRightUsage());
				newconstRightUsage.setConstructionRight((ConstructionRightREAI)realEstateAssetItem);
				((ConstructionRightREAI)realEstateAssetItem).getConsRightUsagesReai().add(newconstRightUsage);
			}
		} 
	}
	
	private void deleteRealEstateRelationshipREAIs(PropertyCertificate pc, RealEstateAssetItem reai, MethodExecutionContext ctx) {
		// If the relationship collection is not yet loaded and the item is persistent, the rows
		// are found by query and deleted without loading the collection; otherwise removal goes
		// through CollateralAssetItemManager.
		if ((!Hibernate.isInitialized(reai.getRealEstateRelFrom())) && reai.getId() != null) {
			// Selects relationship rows whose source item is reai on the given certificate;
			// distinct drops duplicates produced by the join through the real estate.
			String jpql = "select distinct rer_reai from RealEstate nonre join nonre.realEstateReaiRelTo rer_reai join rer_reai.realEstateFrom reai where reai.propertyCertificate = ? and reai = ?";
			List<RealEstateRelationshipREAI> relationshipREAIs = 
					runJPQLQuery(jpql, RealEstateRelationshipREAI.class, new Object[] { pc, reai });
			if (CollectionUtils.isNotEmpty(relationshipREAIs)) {
				for (RealEstateRelationshipREAI realEstateRelationshipREAI : relationshipREAIs) {
					delete(realEstateRelationshipREAI, ctx);
				}
				reai.getRealEstateRelFrom().clear();
			}
		} else {
			// CollateralAssetItemManager is looked up through EJBHelper at call time instead of
			// being injected as a field.
			CollateralAssetItemManager collateralAssetItemManager = EJBHelper.getInstance().getEjb(CollateralAssetItemManager.class);
			collateralAssetItemManager.removeRealEstateAssetItemRelationships(reai, ctx);
		}
	}
	
	/**
	 * Different share counts mean a change; otherwise each share of pc2 must find its owner from
	 * pc1 with an equal share string. Example: pc1 {A:1/2, B:1/2} and pc2 {A:1/2, C:1/2} gives
	 * true, because C is absent.
	 */
	private boolean areOwnersChanged(PropertyCertificate pc1, PropertyCertificate pc2) {
		Map<String, String> owners = Maps.newHashMap();
		if (pc1.getRealEstateShares().size() != pc2.getRealEstateShares().size()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Number of RealEstateShares are different on PC1 ["+pc1.getRealEstateShares().size()+"] and PC2 ["+pc2.getRealEstateShares().size()+"]");
			}
			return true;
		}
		for (RealEstateShare share : pc1.getRealEstateShares()) {
			// A duplicate owner identification in pc1 keeps only the share of its last entry.
			owners.put(share.getOwnerIdentification(), share.getOwnershipShare());
		}
		for (RealEstateShare share : pc2.getRealEstateShares()) {
			String ownerShare = owners.get(share.getOwnerIdentification());
			if (ownerShare == null || !ownerShare.equals(share.getOwnershipShare())) {
				if (logger.isDebugEnabled()) {
					if (ownerShare == null) {
						logger.debug("Owner "+share.getOwnerIdentification()+" not found on PC2");
					} else {
						logger.debug("Owner "+share.getOwnerIdentification()+" has different share on PC2 ["+ownerShare+" =/= "+share.getOwnershipShare()+"]");
					}
				}
				return true;
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Owners not changed.");
		}
		return false;
	}
	
	/**
	 * The first item's pledger map is the reference; every other item must have the same size and,
	 * for each key, an equal share. For example, {7:1/2} against {7:1/3} gives false.
	 */
	private boolean hasSamePledgers(PropertyCertificate pc) {
		Map<String, String> firstPledgers = Maps.newHashMap();
		boolean first = true;
		for (RealEstateAssetItem reai : pc.getRealEstateAssetItems()) {
			if (first) {
				firstPledgers = getPledgers(reai);
				first = false;
			} else {
				Map<String, String> pledgers = getPledgers(reai);
				if (firstPledgers.size() != pledgers.size()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Number of RealEstatePledgers are different on "+reai+" than on the others");
					}
					return false;
				}
				for (String pledger : pledgers.keySet()) {
					String firstPledgerShare = firstPledgers.get(pledger);
					if (firstPledgerShare == null || !firstPledgerShare.equals(pledgers.get(pledger))) {
						return false;
					}
				}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(pc+" has same pledgers on all RealEstateAssetItem.");
		}
		return true;
	}
	
	/**
	 * The key is the partner id when a partner is set, otherwise the cadastre owner identification
	 * with its ownership share; a pledger with neither throws IllegalStateException.
	 */
	private Map<String, String> getPledgers(RealEstateAssetItem reai) {
		Map<String, String> pledgers = Maps.newHashMap();
		for (RealEstatePledger pledger : reai.getRealEstatePledgers()) {
			if (pledger.getPartner() != null) {
				pledgers.put(pledger.getPartner().getId().toString(), pledger.getPledgeShare());
			} else if (pledger.getCadastreREShare() != null && pledger.getCadastreREShare().getOwnerIdentification() != null) {
				pledgers.put(pledger.getCadastreREShare().getOwnerIdentification(), pledger.getCadastreREShare().getOwnershipShare());
			} else {
				throw new IllegalStateException(pledger + " has neather partner nor cadastreREShare!");
			}
		}
		return pledgers;
	}
	
	/**
	 * Counts distinct owner identifications; for example, 3 shares held by 2 owners with a limit
	 * of 2 gives true.
	 */
	private boolean hasFewOwners(PropertyCertificate pc) {
		Set<String> owners = Sets.newHashSet();
		for (RealEstateShare share : pc.getRealEstateShares()) {
			owners.add(share.getOwnerIdentification());
		}
		return owners.size() <= getMaximumNumberOfOwners();
	}
	
	/**
	 * The property is read on every call, and a missing value throws instead of falling back to a
	 * default.
	 */
	private int getMaximumNumberOfOwners() {
		Integer maxNumberOfOwners = 
				systemPropertyManager.getPropertyValueAsInteger("cscollateral", "DownloadLV", "maxNumberOfFewOwners");
		if (maxNumberOfOwners == null) {
			throw new IllegalStateException("SystemProperty DownloadLV/maxNumberOfFewOwners not definied!");
		}
		return maxNumberOfOwners;
	}
	
	/**
	 * Returns the first real estate on pc with the same real estate id, or null; a real estate
	 * whose id is null throws NullPointerException.
	 */
	private RealEstate findRealEstateOnPCByREAI(PropertyCertificate pc, RealEstateAssetItem reai) {
		for (RealEstate re : pc.getRealEstates()) {
			if (re.getRealEstateID().equals(reai.getRealEstateID())) {
				return re;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first asset item on pc with the same real estate id as reai, or null.
	 */
	private RealEstateAssetItem findREAIOnPCByREAI(PropertyCertificate pc, RealEstateAssetItem reai) {
		for (RealEstateAssetItem reai1 : pc.getRealEstateAssetItems()) {
			if (reai1.getRealEstateID().equals(reai.getRealEstateID())) {
				return reai1;
			}
		}
		return null;
	}
}
