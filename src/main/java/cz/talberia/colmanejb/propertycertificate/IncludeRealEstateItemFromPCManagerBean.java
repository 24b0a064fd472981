/*
 * Applies a selection of real estates on a property certificate to the certificate's functional
 * unit. The public saveAction reloads the certificate and compares the selection with the
 * technical keys the unit already holds. From that it works out which RealEstateAssetItem records
 * to remove and which to add, applies both with flushes in between, validates the result and then
 * adjusts the history rows written for the change. saveAfterRefreshFUFromCadastre runs the same
 * path in its own transaction for batches of certificates after a cadastre refresh. In that path
 * the last-item and duplicity checks run once over the final functional unit, and history query
 * rewriting is switched off around each certificate's save.
 */
package cz.talberia.colmanejb.propertycertificate;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.CollateralAssetHistoryItem;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.history.CollateralAssetHistory;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.partnerrole.realestatepledger.RealEstatePledgerManager;
import cz.talberia.colmanapi.propertycertificate.IncludeRealEstateItemFromPCManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.thread.QueryRewritingHistoryInterceptorController;
import cz.talberia.colmanapi.valuation.ValuationManager;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.message.InformationMessage;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.FlushModeType;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Property certificate manager implementation responsible for manipulating realestate items from certificate in frontend (including)
 * 
 */
@Stateless
public class IncludeRealEstateItemFromPCManagerBean extends AbstractManager implements IncludeRealEstateItemFromPCManager {

	private static final Logger logger = LoggerFactory.getLogger(IncludeRealEstateItemFromPCManagerBean.class);

	@EJB
	private PropertyCertificateUtilsBean pcUtils;

	@EJB
	private RealEstatePledgerManager realEstatePledgerManager;
	
	@EJB
	private FunctionalUnitManager functionalUnitManager;
	
	@EJB
	private CollateralAssetBatchManager collateralAssetBatchManager;
	
	@EJB
	private CollateralAssetManager collateralAssetManager;
	
	@EJB
	private ValuationManager valuationManager;
	
	private void saveAction(PropertyCertificate certificate, Collection<RealEstate> selectedItems, MethodExecutionContext executionContext) {
		// The default path runs both the last-item check and the duplicity check, and treats the
		// change as a user edit rather than a cadastre refresh.
		saveAction(certificate, selectedItems, false, false, false, executionContext);
	}

	private void saveAction(PropertyCertificate certificate, Collection<RealEstate> selectedItems, 
			boolean skipLastReaiCheck, boolean skipFUDuplicityCheck, boolean isRefreshFromCadastre, MethodExecutionContext executionContext) {
		// Without a certificate, its functional unit or a selection there is nothing to compare,
		// so the call does nothing.
		if (null == certificate || null == certificate.getFunctionalUnit() || null == selectedItems) {
			return;
		}
		// Selected pledgers are held only on the passed-in instance, so they are kept before the
		// certificate is re-read by id and copied onto the found copy, where addRealEstate later
		// reads them.
		List<RealEstatePledger> selectedPledgersTmp = certificate.getSelectedPledgers();
		certificate = find(PropertyCertificate.class, certificate.getId());
		certificate.setSelectedPledgers(selectedPledgersTmp);
		// Snapshot of the asset items before any change, used to restore the certificate if the
		// duplicity check fails.
		Set<RealEstateAssetItem> originalCertificateAssetItems= Sets.newHashSet(certificate.getRealEstateAssetItems());
		Set<RealEstate> originalItems = new HashSet<RealEstate>();
		Collection<String> keys = functionalUnitManager.getRealEstatesItemsTechnikalKeys(certificate);
		// A real estate counts as already included only when its ID is among the unit's technical
		// keys; one with a null ID is never treated as included.
		for (RealEstate re : certificate.getRealEstates()) {
			if (null != re.getRealEstateID() && keys.contains(re.getRealEstateID())) {
				originalItems.add(re);
			}
		}		
		Set<RealEstate> realEstatesToRemove = Sets.newHashSet();
		Set<RealEstate> realEstatesToAdd = Sets.newHashSet();
		// With pledger overwrite on, every included item is removed and the whole selection
		// re-added, so the selected pledgers reach all of them; e.g. included {A,B} and selection
		// {B,C} give remove {A,B}, add {B,C}.
		if(BooleanUtils.isTrue(certificate.getPledgerOverwriteForSelectedItems())){
			realEstatesToRemove = originalItems; 
			realEstatesToAdd = Sets.newHashSet(selectedItems);
		} else {
			// Otherwise only the difference is applied: included {A,B} and selection {B,C} give
			// add {C} and remove {A}, leaving B alone; selected items not on this certificate are
			// ignored.
			for (RealEstate realEstateOnPc : certificate.getRealEstates()) {
				if (!originalItems.contains(realEstateOnPc) && selectedItems.contains(realEstateOnPc)) {
					realEstatesToAdd.add(realEstateOnPc); 
				} else if (originalItems.contains(realEstateOnPc) && !selectedItems.contains(realEstateOnPc)) {
					realEstatesToRemove.add(realEstateOnPc);
				}
			}
		}
		FunctionalUnit fu = find(FunctionalUnit.class, certificate.getFunctionalUnit().getId());
		if(!skipLastReaiCheck){
			// Predicts the unit's item count after the change, e.g. 1 item, 1 removed, 0 added
			// gives 0; unlinking is then refused if hasNonHValuations or
			// hasActiveCollateralToAsset reports true.
			if(fu.getAssetItems().size() - realEstatesToRemove.size() + realEstatesToAdd.size() == 0){ // unlinking last REAI
				if (valuationManager.hasNonHValuations(fu) // PC doesnt contain any reai - valuation can not exist
				|| collateralAssetManager.hasActiveCollateralToAsset(fu)) {
					throw new ValidationException(new ValidationResult("cscollateral/cannotUnlinkLastAssetItem"));
				}
			}
		}
		// Removal and the partner role update are flushed before additions start, so the removals
		// reach the database first.
		boolean showWarningAboutELNNV = removeRealEstate(certificate, realEstatesToRemove, isRefreshFromCadastre);
		collateralAssetManager.updatePartnerRolesToCollateralProvider(fu, null, executionContext);
		getEntityManager().flush();
		if(showWarningAboutELNNV){
			// The warning is recorded as an information message rather than thrown, so the save
			// goes on.
			executionContext.getInformationMessages().add(new InformationMessage("cscollateral/EMSG419", true));
		}
		addRealEstate(certificate,realEstatesToAdd);
		getEntityManager().flush();
		// On a duplicity error the certificate is re-read, its original asset items and their
		// back-references are restored and the functional unit is reloaded before the error is
		// thrown.
		if(!skipFUDuplicityCheck){
			ValidationException error = functionalUnitManager.functionalUnitDuplicityValidation(certificate.getFunctionalUnit(), executionContext);
			if (null != error) {
				certificate = find(PropertyCertificate.class, certificate.getId());
				certificate.setRealEstateAssetItems(originalCertificateAssetItems);
				for(RealEstateAssetItem reai : originalCertificateAssetItems){
					reai.setPropertyCertificate(certificate);
				}
				certificate.setFunctionalUnit(find(FunctionalUnit.class, certificate.getFunctionalUnit().getId()));
				throw error;
			}
		}
		
		// History adjustment runs last, after all flushes, so both statements see the rows written
		// for this change.
		removeHistoryRecordsForUntouchedItems(certificate);
		updateHistoryRecordsForAddedItems(certificate);
		
	}
	
	/**
	 * Matches real estates to the certificate's own RealEstateAssetItem records by
	 * getRealEstateID; other CollateralAssetItem types become null and are dropped, and the set
	 * result collapses duplicates.
	 */
	private Collection<RealEstateAssetItem> convertToRealEstateAssetItems(
			PropertyCertificate propertyCertificate,
			Collection<RealEstate> items) {

		
		// Collections2.transform returns a live view, so each contains check below calls
		// getRealEstateID again on every real estate.
		Collection<String> itemIds = Collections2.transform(items, new Function<RealEstate, String>() {

			@Override
			public String apply(RealEstate item) {
				
				return item.getRealEstateID();
			}});
		return FluentIterable
				.from(propertyCertificate.getRealEstateAssetItems())
				.transform(
						new Function<CollateralAssetItem, RealEstateAssetItem>() {

							@Override
							public RealEstateAssetItem apply(CollateralAssetItem item) {
								return item instanceof RealEstateAssetItem ? (RealEstateAssetItem)item:null;
							}
						})
				.filter(Predicates.notNull())
				.filter(new Predicate<RealEstateAssetItem>() {

					@Override
					public boolean apply(RealEstateAssetItem item) {
						return itemIds.contains(item.getRealEstateID());
					}
				}).toSet();
	}	
	
	/**
	 * Deletes the unit's asset history rows at the highest current_revision found for it in the
	 * item history table that have a previous_revision set.
	 */
	private void removeHistoryRecordsForUntouchedItems(PropertyCertificate certificate) {
		
		String deleteCollAssetHistory = "delete from CMS_COLL_ASSET_HISTORY "
				+ " where collateral_asset_id = " + certificate.getFunctionalUnit().getId()
				+ " and current_revision = ("
				+ "\t\tselect max(current_revision) from CMS_COLL_ASSET_ITEM_HIST "
				+ "\t\twhere target_id = " + certificate.getFunctionalUnit().getId()
				+ ") and previous_revision is not null";
		
		// The statement runs as native SQL, outside the entity manager's tracked state.
		getCrudManager().executeNativeSql(deleteCollAssetHistory);
		
	}
	/**
	 * Updates history records for REAI added while working with certificate
	 * @param certificate
	 */
	private void updateHistoryRecordsForAddedItems(PropertyCertificate certificate) {
		
		// Rows at that same revision with no previous revision are relabelled with the
		// added-entity transition key.
		String historyUpdate = "update CMS_COLL_ASSET_HISTORY "
				+ " set transition = 'cscollateral/entityAddedOperationForHistory' "
				+ " where collateral_asset_id = " + certificate.getFunctionalUnit().getId()
				+ " and current_revision = ("
				+ "\t\tselect max(current_revision) from CMS_COLL_ASSET_ITEM_HIST "
				+ "\t\twhere target_id = " + certificate.getFunctionalUnit().getId()
				+ ") and previous_revision is null";
		
		getCrudManager().executeNativeSql(historyUpdate);
		
	}

	@Override
	public void saveAction(PropertyCertificate certificate, MethodExecutionContext executionContext) {
		// The selection comes from getSelectedRealEstate; without it nothing is saved and no
		// description is recalculated.
		if (null == certificate || null == certificate.getFunctionalUnit() || null == certificate.getSelectedRealEstate()) {
			return;
		}
		saveAction(certificate, certificate.getSelectedRealEstate(), executionContext);
		// The description is recalculated on the instance passed in, after the private save has
		// re-read and changed its own copy.
		collateralAssetBatchManager.calculateRealEstateDescription(certificate);
	}

	/**
	 * Remove real estates from specified certificate.
	 * @param propertyCertificate
	 * @param realEstatesToRemove
	 * @param isRefreshFromCadastre
	 * @return warning about ELN/NV really shall be used/showed
	 */
	private boolean removeRealEstate(PropertyCertificate propertyCertificate, Collection<RealEstate> realEstatesToRemove, boolean isRefreshFromCadastre) {
		// Returns false without touching anything for an unsaved certificate or an empty set.
		if (null == propertyCertificate || null == propertyCertificate.getId() || CollectionUtils.isEmpty(realEstatesToRemove)) {
			return false;			
		}
		// flush only on commit while the items are being removed; the original flush mode is restored afterwards
		FlushModeType flushModeType = getCrudManager().getEntityManager().getFlushMode();
		// Only real estates that have an asset item on this certificate are removed; others are
		// skipped.
		Collection<RealEstateAssetItem> items = convertToRealEstateAssetItems(propertyCertificate, realEstatesToRemove);	
		boolean showWarningAboutELNNV = false;
		try{
			// The flush mode is restored in finally even when a removal fails; the exception is
			// logged and rethrown.
			getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);
			for (RealEstateAssetItem item : items) {
				// Once any pledger container with getElnnv set is found, the scan is skipped for
				// the remaining items, but every item is still removed.
				if (!showWarningAboutELNNV && null != item.getRealEstatePledgers()) {
					for (RealEstatePledger realEstatePledger : item.getRealEstatePledgers()) {
						if (null != realEstatePledger && null != realEstatePledger.getContainers()) {
							for (PrnRealEstatePledgeContainer container : realEstatePledger.getContainers()) {
								if (null != container && null != container.getElnnv()) {
									showWarningAboutELNNV = true;
									break;
								}
							}
							if (showWarningAboutELNNV) {
								break;
							}
						}
					}
				}
				// isRefreshFromCadastre is passed through unchanged to the unit manager.
				functionalUnitManager.removeRealEstateItem(item, true, true, isRefreshFromCadastre);
			}
		} catch (Exception e) {
				logger.error("error removing items", e);
				throw e;
		} finally {
			getCrudManager().getEntityManager().setFlushMode(flushModeType);
		}
		// as the flush mode was FlushModeType.COMMIT we have to execute whole flush here
		getCrudManager().getEntityManager().flush();
		return showWarningAboutELNNV;
	}

	/**
	 * Selected pledgers are set up on the unit once, before any item is added; the unit and the
	 * certificate are saved even when no new item is added.
	 */
	private void addRealEstate(PropertyCertificate certificate, Collection<RealEstate> newItems) {
		FunctionalUnit functionalUnit = certificate.getFunctionalUnit();
		List<RealEstatePledger> selectedPledgers = certificate.getSelectedPledgers();
		// The context comes from the thread-local holder, not from the caller's parameter.
		MethodExecutionContext context = MethodExecutionContextTreadLocal.get();		
		if (newItems != null && !newItems.isEmpty()) {
			if (null != selectedPledgers && selectedPledgers.size() > 0) {
				for (RealEstatePledger realEstatePledger : selectedPledgers) {
					setupPledger(functionalUnit, realEstatePledger);
				}
			}
			Collection<String> functionalUnitKeys = functionalUnitManager.getRealEstatesItemsTechnikalKeys(certificate); 
			for (RealEstate item : newItems) {
					// Each real estate is re-read by id so the found instance is used from here
					// on.
					item = find(RealEstate.class, item.getId());
					// Keys already on the unit are skipped, which keeps a real estate from being
					// linked twice.
					if (null != item.getRealEstateID() && functionalUnitKeys.contains(item.getRealEstateID())){
						continue;
					}
					RealEstateAssetItem realEstateAssetItem = pcUtils.createRealEstateAssetItem(item);
					pcUtils.createReaiRelation(realEstateAssetItem, item, context);
					// The new asset item takes its order number from the real estate.
					realEstateAssetItem.setOrderNumber(item.getOrderNumber());
					save(realEstateAssetItem, context);
					addRealEstate(functionalUnit,item,realEstateAssetItem,selectedPledgers);
				
			}
		}
		save(functionalUnit, context);
		save(certificate, context);
	}

	private void addRealEstate(FunctionalUnit functionalUnit,
			RealEstate selectedItem, RealEstateAssetItem realEstateAssetItem, List<RealEstatePledger> selectedPledgers) {		
		MethodExecutionContext context = MethodExecutionContextTreadLocal.get();
		realEstateAssetItem.setAsset(functionalUnit);
		if (null == functionalUnit.getAssetItems()) {
			functionalUnit.setAssetItems(new HashSet<CollateralAssetItem>());
		}
		functionalUnit.getAssetItems().add(realEstateAssetItem);
		pcUtils.saveRelations(selectedItem.getRealEstateRelFrom(), realEstateAssetItem, context);
		pcUtils.clonePledgersForREAI(selectedPledgers, realEstateAssetItem, context);
	}

	@Override
	public void setupPledger(FunctionalUnit functionalUnit, RealEstatePledger pledger) {
		// Delegates to the pledger manager with no extra logic.
		realEstatePledgerManager.setupPledger(functionalUnit, pledger);
	}
	
	public void cancelAction() {
	}

	public void showPdfAction() {
	}
	
	/**
	 * Save action used for refreshing the functional unit from cadastre; skips the last REAI and duplicity checks.
	 */
	private void saveActionOnlyForRefreshFUFromCadastre(PropertyCertificate propertyCertificate, MethodExecutionContext executionContext) {
		// Uses the same guard as the public saveAction.
		if (null == propertyCertificate || null == propertyCertificate.getFunctionalUnit() || null == propertyCertificate.getSelectedRealEstate()) {
			return;
		}
		// The interceptor is switched back on in finally, even when the save throws.
		QueryRewritingHistoryInterceptorController.disable();
		try {
			// Runs with both checks skipped and the refresh flag set; the caller checks the final
			// unit afterwards.
			saveAction(propertyCertificate, propertyCertificate.getSelectedRealEstate(), true, true, true, executionContext);
		} finally {
			QueryRewritingHistoryInterceptorController.enable();
		}
	}

	// creating new transaction
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void saveAfterRefreshFUFromCadastre(Set<PropertyCertificate> saveableProblematics, Map<PropertyCertificate, Set<RealEstateShare>> simples, 
			Set<RealEstateAssetItem> ownershipsChanged,
			Map<Long, String> acceptedWarnings, MethodExecutionContext context) {
		// Nothing is saved when both inputs are empty; a null or empty ownershipsChanged alone
		// does not stop the call.
		if (CollectionUtils.isEmpty(saveableProblematics) && (simples == null || simples.isEmpty())) {
			return;			
		}
		saveableProblematics = saveableProblematics == null ? Collections.emptySet() : saveableProblematics;
		simples = simples == null ? Collections.emptyMap() : simples;
		
		if(!CollectionUtils.isEmpty(ownershipsChanged)){		
			// Each asset item whose ownership changed gets a DELETE history record, and so does
			// each of its pledgers, with that item's or pledger's description.
			for(RealEstateAssetItem reai : ownershipsChanged){
				reai = find(RealEstateAssetItem.class, reai.getId());
				createCollateralAssetHistory(reai, CollateralAssetHistoryItem.TransitionsForHistory.DELETE, String.format("Due to ownership change - %s", reai.getDescription()), context);
				
				reai.getRealEstatePledgers().forEach(
						pledger -> createCollateralAssetHistory(pledger,
								CollateralAssetHistoryItem.TransitionsForHistory.DELETE, String.format("Due to ownership change - %s", pledger.getDescription()),
								context));				
			}
		}
	
		
		// Later checks use only the unit of the last certificate processed, with simples handled
		// after saveableProblematics.
		FunctionalUnit functionalUnit = null;
		for (PropertyCertificate pc : saveableProblematics) {
			saveActionOnlyForRefreshFUFromCadastre(pc, context);
			pc = find(PropertyCertificate.class, pc.getId());
			functionalUnit = pc.getFunctionalUnit();
		}
		for (PropertyCertificate pc : simples.keySet()) {
			saveActionOnlyForRefreshFUFromCadastre(pc, context);
			// Pledgers for simple certificates are created after their items are saved, from the
			// shares mapped to that certificate.
			realEstatePledgerManager.createPledgersAfterRefreshFromCadastre(pc, simples.get(pc));
			pc = find(PropertyCertificate.class, pc.getId());
			functionalUnit = pc.getFunctionalUnit();
		}
		functionalUnit = save(functionalUnit, context);
		getEntityManager().flush();
		// validation if being deleted must occur after functional unit saving
		if (functionalUnit.getAssetItems().size() == 0) { // there are no reai after update - valuation can not exist
			if(valuationManager.hasNonHValuations(functionalUnit)
			|| collateralAssetManager.hasActiveCollateralToAsset(functionalUnit)){
				throw new ValidationException(new ValidationResult("cscollateral/cannotUnlinkLastAssetItem"));
			}
		}
		
		// Duplicity validation runs only when acceptedWarnings is null, and the error carries the
		// unit id through setFunctionId.
		if(acceptedWarnings == null){
			ValidationException error = functionalUnitManager.functionalUnitDuplicityValidation(functionalUnit, context);
			if (null != error) {				
				error.setFunctionId(functionalUnit.getId());
				throw error;
			}
		}
		// Descriptions are recalculated only after all checks pass, on certificates re-read by id.
		for (PropertyCertificate pc : saveableProblematics) {		
			pc = find(PropertyCertificate.class, pc.getId());
			collateralAssetBatchManager.calculateRealEstateDescription(pc);
		}
		for (PropertyCertificate pc : simples.keySet()) {		
			pc = find(PropertyCertificate.class, pc.getId());
			collateralAssetBatchManager.calculateRealEstateDescription(pc);
		}		
	}
	

	
	/**
	 * Creates and saves a collateral asset history record for the given item.
	 * @param item
	 */
	private void createCollateralAssetHistory(CollateralAssetHistoryItem item, CollateralAssetHistoryItem.TransitionsForHistory transition, String description, 
			MethodExecutionContext ctx) {
		// A null item produces no record; otherwise the item's asset is both the entity and the
		// source and the item is the target.
		if (item == null) {
			return;
		}
		CollateralAssetHistory history = new CollateralAssetHistory();
		EntityUtil.setBaseFields(history);		
		
		history.setEntity(item.getAsset());

		history.setTransition(transition.getText());
		history.setSourceEntity(item.getAsset().getBusinessEntityDescriptorId());
		history.setTargetEntity(item.getBusinessEntityDescriptorId());
		history.setTargetId(item.getId());
		history.setTargetDescription(description);

		save(history, ctx);
	}


}
