/*
 * Exposes four framework operations for collateral assets: save, updating account restraints,
 * checking a change of asset type, and delete. The save operation works in three stages. It first
 * deletes account reservations for bank accounts removed from a receivable asset. It then tidies
 * the asset and creates reservations for eligible new bank accounts. Finally, after the save, it
 * revalidates functional units whose items changed and rebuilds the provider partner roles.
 * updateAccountRestraints hands doSave a stored snapshot through the "assetDB" custom parameter.
 * Two private helpers read single entities through a separate entity manager.
 */
package cz.talberia.colmanejb.asset;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.other.OtherAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableBankAccount;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.history.EvaluationHistory;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.Fault;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.partnerrole.realestatepledger.RealEstatePledgerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.valuation.ValuationManager;
import cz.talberia.colmanejb.esbintegration.converter.AccountReservationServiceWrapper;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.ejb.businessmethod.BaseSaveMethod;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.association.AssociationModificationInfo;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.model.message.InformationMessage;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business methods for {@link CollateralAsset} entities.
 */
@SuppressWarnings({"rawtypes", "serial"})
@BusinessMethodContainer(businessEntityClass = CollateralAsset.class)
public class CollateralAssetBusinessMethods {
	// Shared by every instance; used for failures of the account reservation service and for the
	// skipped bank-account cases.
	private static final Logger logger = LoggerFactory.getLogger(CollateralAssetBusinessMethods.class.getName());

	// All five managers are looked up once, in the constructor, and shared by the anonymous
	// operation objects each factory method returns.
	private final CollateralAssetManager collateralAssetManager;
	private final CrudManager crudManager;
	private final FunctionalUnitManager functionalUnitManager;
	private final ValuationManager valuationManager;
	private final BusinessEntityManager businessEntityManager;
	
	/**
	 * Creates business methods.
	 */
	public CollateralAssetBusinessMethods() {
		collateralAssetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);
		crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
		functionalUnitManager = EJBHelper.getInstance().getEjb(FunctionalUnitManager.class);
		valuationManager = EJBHelper.getInstance().getEjb(ValuationManager.class);
		businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
	}
	
	/**
	 * Saves {@link CollateralAsset} entity.
	 * Process of save guarantees that account reservations are deleted for every {@link ReceivableBankAccount} removed from {@link ReceivableAsset}.
	 * @return {@link CollateralAsset}
	 */
	@BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
	WebdpOperationMethod<CollateralAsset, CollateralAsset> save() {

		// dbItemIds below is per operation object: doSave fills it from the stored asset, and
		// afterSave compares it with the saved asset's items.
		return new BaseSaveMethod<CollateralAsset, CollateralAsset>("saveBusinessEntityMethod") {
			private static final long serialVersionUID = 1L;
			
			/* Ids of items before modification is saved in database */
			final List<String> dbItemIds = Lists.newArrayList();
			
			// Runs before the framework save; reservations for removed accounts are cancelled
			// here, before super.doProcess persists the removal.
			@Override
			protected CollateralAsset doProcess(CollateralAsset entity) {

				// set method execution context if it is missing
				if (!(MethodExecutionContextTreadLocal.get() instanceof CSMethodExecutionContext)) {
					// Ensures the thread-local context is a CSMethodExecutionContext; an existing
					// one of that type is left in place.
					MethodExecutionContextTreadLocal.set(getExecutionContext());
				}

				// account reservations are deleted for every ReceivableBankAccount removed from ReceivableAsset
				if (entity instanceof ReceivableAsset) {
					// Reservations are handled only when the asset backs an activated or
					// preactivated collateral; otherwise removed accounts are dropped without any
					// service call.
					if (collateralAssetManager.hasActivatedOrPreactivatedCollateralToAsset(entity)) {
						AccountReservationServiceWrapper accountRestraintService = new AccountReservationServiceWrapper();
						// The removed accounts are read through a separate entity manager so the
						// rows come back as stored. COMMIT flush mode keeps its queries from
						// triggering automatic flushes; the manager is cleared and closed in the
						// finally block.
						EntityManager em = crudManager.getEntityManagerFactory().createEntityManager();
						try {
							em.setFlushMode(FlushModeType.COMMIT);
							if (CollectionUtils.isNotEmpty(getExecutionContext().getTransitionExecutionContext().getAssociationModificationInfo())) {
								for (Iterator<AssociationModificationInfo> it = getExecutionContext().getTransitionExecutionContext().getAssociationModificationInfo().iterator(); it.hasNext();) {
									AssociationModificationInfo associationModificationInfo = it.next();
									String relationFieldDescriptorItemId = associationModificationInfo.getAssociationFieldDescriptorOfOwnerEntity();
									BusinessEntityDescriptorItem relationFieldDescriptorItem = businessEntityManager.getBusinessEntityDescriptorItemById(relationFieldDescriptorItemId);
									String fieldReferenceName = relationFieldDescriptorItem.getReferenceName();
									// Only modifications of the association whose field reference
									// name is "bankAccounts" are treated; other associations of
									// the asset are ignored.
									if (fieldReferenceName.equals("bankAccounts")) {
										for (Object obj : associationModificationInfo.getRemovedEntityIds()) {
											ReceivableBankAccount account = findWithNewEntityManager(em, ReceivableBankAccount.class, obj);
											// A removed id with no stored row, or with more than
											// one matching row (the helper returns null then), is
											// skipped.
											if (account == null) {
												continue;
											}
											try {
												accountRestraintService.convertDeleteAccountReservationForReceivableBankAccount((ReceivableAsset) entity, account);
											} catch (ValidationException e2) {
												// Before rethrowing, the asset is detached from the
												// shared entity manager so its pending changes are
												// no longer tracked there.
												crudManager.getEntityManager().detach(entity);
												throw e2;
											} catch (Fault e) {
												logger.error("Error creating account restraint", e);
												// A service Fault is wrapped in an unchecked
												// exception, so the save stops and nothing further
												// is processed.
												throw new RuntimeException("Cannot create account restraint.", e);
											}
										}
									}
								}
							}
						} finally {
							try {
								em.clear();
								em.close();
							} catch (Exception e) {
								logger.error("Entity manager cannot be closed", e);
							}
						}
					}
				}

				return super.doProcess(entity);
			}

			@Override
			protected CollateralAsset doSave(CollateralAsset asset) {
				
				/* Get CollateralAsset in database before modification */
				CollateralAsset assetDb = null;
				if (asset.getId() != null) {
					// updateAccountRestraints places a snapshot under "assetDB"; when it is
					// present it is reused instead of loading the asset again. New assets (null
					// id) keep assetDb null.
					if (getExecutionContext().getEntityInfo().getCustomParameters().get("assetDB") != null) {
						assetDb = (CollateralAsset) getExecutionContext().getEntityInfo().getCustomParameters().get("assetDB");
					} else {
						assetDb = collateralAssetManager.findCollateralAssetEagerlyWithNewEntityManager(asset.getId());
					}

					/* Delete RealEstateAssetItems that are at assetDB and not at entity */
					if (asset instanceof FunctionalUnit) {
						RealEstatePledgerManager pledgerManager = EJBHelper.getInstance().getEjb(RealEstatePledgerManager.class);
						boolean showWarningAboutELNNV = false;
						
						// Records the stored item signatures before any items are removed, for the
						// comparison in afterSave.
						saveItemIds(assetDb, dbItemIds);
						
						for (CollateralAssetItem item : assetDb.getAssetItems()) {
							// Items present in the stored asset but absent from the incoming one
							// are removed in a new transaction; the containment test relies on the
							// items' equals.
							if (item instanceof RealEstateAssetItem && !asset.getAssetItems().contains(item)) {
								// The ELNNV lookup stops once one removed item is found connected;
								// the warning is added at most once per save.
								if (!showWarningAboutELNNV && pledgerManager.isConnectedToELNNV((RealEstateAssetItem) item)) {
									showWarningAboutELNNV = true;
								}
								
								functionalUnitManager.removeRealEstateItemInNewTransaction((RealEstateAssetItem) item);
							}
						}

						if (showWarningAboutELNNV) {
							getExecutionContext().getInformationMessages().add(new InformationMessage("cscollateral/EMSG419", true));
						}
					}
				}

				// check if we are deleting functional unit
				if ((getExecutionContext().getTransitionExecutionContext() == null) || !getExecutionContext().isWarningAccepted("cscollateral/fuexist_parm")) {
					if (asset instanceof FunctionalUnit) {
						collateralAssetManager.handleDeleteItem(asset, getExecutionContext());
					}
				}

				if (asset instanceof ReceivableAsset) {
					if (collateralAssetManager.hasActivatedOrPreactivatedCollateralToAsset(asset)) {
						AccountReservationServiceWrapper accountRestraintServiceWrapper = new AccountReservationServiceWrapper();

						// Today at local midnight, so that dates earlier in the same day still
						// compare as not before today.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						Date today = cal.getTime();

						Set<ReceivableBankAccount> activateableBankAccounts = new HashSet<ReceivableBankAccount>();
						for (ReceivableBankAccount account : ((ReceivableAsset) asset).getBankAccounts()) {
							// Accounts that already carry a blockage ID are left unchanged and get
							// no new reservation.
							if (account.getBlockageID() != null) {
								continue;
							}

							// A missing or past start date is moved to today, and a past end date
							// is clamped to today, before eligibility is checked.
							if (account.getBlockageStartDate() == null || account.getBlockageStartDate().before(today)) {
								account.setBlockageStartDate(today);
							}

							if (account.getBlockageEndDate() != null && account.getBlockageEndDate().before(today)) {
								account.setBlockageEndDate(today);
							}

							// if bank account is eligible for creating account restraint
							// bank account should not be empty
							// dates should not be in past
							if (account.getBankCode() != null && account.getBankCode().equals("0800")) {
								if (StringUtils.isEmpty(account.getBankAccount())) {
									logger.debug("Bank account is empty, data is not eligible for account reservation.");
									continue;
								}
								if (account.getBlockageStartDate() != null && account.getBlockageStartDate().before(today)) {
									logger.info("Blockage start date is in the past, data is not eligible for account reservation.");
									continue;
								}
								if (account.getBlockageEndDate() != null && account.getBlockageEndDate().before(today)) {
									logger.info("Blockage end date is in the past, data is not eligible for account reservation.");
									continue;
								}

								activateableBankAccounts.add(account);
							} else {
								logger.debug("Bank code is not eligible for account reservation.");
							}
						}

						try {
							// The wrapper is called with the eligible set even when it is empty.
							// Each eligible account is then saved, which persists the dates
							// adjusted above.
							accountRestraintServiceWrapper.convertCreateAccountReservation((ReceivableAsset) asset, activateableBankAccounts);
							for (ReceivableBankAccount account : activateableBankAccounts) {
								crudManager.save(account, getExecutionContext());
							}
						} catch (Fault e) {
							logger.error("Error creating account restraint", e);
							throw new RuntimeException("Cannot create account restraint.", e);
						}

					}
				}

				if (asset.getId() != null) {
					// Only existing assets are merged. The returned managed instance replaces the
					// parameter, so every later step works on the merged copy.
					asset = getCrudManager().merge(asset);
					if ((asset instanceof FunctionalUnit) || (asset instanceof SecurityAsset) || (asset instanceof OtherAsset) || (asset instanceof MovableAsset)) {
						collateralAssetManager.handleDeleteItem(asset, getExecutionContext());
					}
				}

				// erase isin in case of privately traded
				if (asset instanceof SecurityAsset) {
					for (CollateralAssetItem item : asset.getAssetItems()) {
						if (item instanceof SecurityAssetItem) {
							Boolean publiclyTraded = ((SecurityAssetItem) item).getSecurityPubliclyTraded();
							// A null flag is treated as not publicly traded, so the ISIN is
							// cleared in that case as well.
							if (publiclyTraded == null || !publiclyTraded.booleanValue()) {
								((SecurityAssetItem) item).setIsin(null);
							}
						}
					}
				}

				//Important additional fields with "elgb" prefix are set only when asset is monitored by factoring CS.
				//If the asset has been modified from factoring CS to not factoring CS then the fields have to be reseted. 
				if (asset.getElgbMonitoredByFactoringCS() == null || !asset.getElgbMonitoredByFactoringCS()) {
					// Booleans are reset to false and the other fields to null whenever the flag
					// is null or false, not only when it changes.
					asset.setElgbBorrowerAnalysis(null);
					asset.setElgbConcentration(false);
					asset.setElgbCountriesOnly(null);
					asset.setElgbDiversification(false);
				}
				
				// The manager receives both the modified asset and the stored snapshot; the
				// snapshot is null for a new asset.
				return collateralAssetManager.saveBusiness(asset, assetDb, getExecutionContext());
			}
			
			// Adds one signature per saved item: the id, followed by the last-modification millis
			// when present. For example, id 42 with lastTime 1000 gives "421000". The list is
			// sorted so the comparison does not depend on item order; items without an id are
			// skipped.
			private void saveItemIds(CollateralAsset asset, List<String> idContainer) {
				if (CollectionUtils.isNotEmpty(asset.getAssetItems())) {
					for (CollateralAssetItem item : asset.getAssetItems()) {
						if (item.getId() != null) {
							if (item.getLastTime() == null) {
								idContainer.add(item.getId().toString());
							}
							else {
								idContainer.add(item.getId().toString() + String.valueOf(item.getLastTime().getTime()));
							}
						}
					}
					
					Collections.sort(idContainer);
				}
			}
			
			@Override
			protected void afterSave(CollateralAsset entity) {
				if (entity instanceof FunctionalUnit) {
					List<String> afterItemIds = Lists.newArrayList();
					saveItemIds(entity, afterItemIds);
					// For a new functional unit dbItemIds stays empty, so any saved item triggers
					// the duplicity check. For an existing one, an added, removed or
					// re-timestamped item changes the list.
					if (!dbItemIds.equals(afterItemIds)) {
						ValidationException error = EJBHelper.getInstance().getEjb(FunctionalUnitManager.class).functionalUnitDuplicityValidation((FunctionalUnit)entity, getExecutionContext());
						if (error != null) throw error;
					}
				}

				// Partner roles are deleted before the framework's afterSave and rebuilt after it.
				// The update is passed null as its second argument.
				collateralAssetManager.deletePartnerRolesToCollateralProvider(entity, getExecutionContext());
				super.afterSave(entity);
				collateralAssetManager.updatePartnerRolesToCollateralProvider(entity, null, getExecutionContext());
			}
		};
	}
	
	/**
	 * Updates account restraints of {@link CollateralAsset}.
	 * 
	 * @return nothing
	 */
	@BusinessMethodDescriptor(methodKey = "updateAccountRestraints", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/updateAccountRestraint")
	WebdpOperationMethod<Void, CollateralAsset> updateAccountRestraints() {
		return new WebdpOperationMethod<Void, CollateralAsset>("updateAccountRestraints") {
			@Override
			protected Void doProcess(CollateralAsset asset) {
				
				// the stored asset is loaded from db and passed on to the save
				CollateralAsset assetDb = collateralAssetManager.findCollateralAssetEagerlyWithNewEntityManager(asset.getId());
				// The key must match the lookup in doSave, which uses this snapshot instead of
				// loading its own.
				getExecutionContext().getEntityInfo().getCustomParameters().put("assetDB", assetDb);
				EJBHelper.getInstance().getEjb(CollateralManager.class).updateAccountRestraintsFor(asset, getExecutionContext());
				
				return null;
			}
		};
	}

	/**
	 * Validates change of asset type.
	 * Removes valuations and/or items when needed.
	 * 
	 * @return {@link CollateralAsset}
	 */
	@BusinessMethodDescriptor(methodKey = "validateAssetTypeChange", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/validateAssetTypeChange")
	WebdpOperationMethod<CollateralAsset, CollateralAsset> validateAssetTypeChange() {
		return new WebdpOperationMethod<CollateralAsset, CollateralAsset>("validateAssetTypeChange") {
			@Override
			protected CollateralAsset doProcess(CollateralAsset asset) {
				// we process only movable, security and other asset
				if (!(asset instanceof MovableAsset) && !(asset instanceof SecurityAsset) && !(asset instanceof OtherAsset)) {
					// Asset types outside these three are returned unchanged and are not saved.
					return asset;
				}

				// Null or "no_item" means the new type takes no items; any other value is the
				// descriptor id every item must carry.
				String assetItemType = asset.getCollateralTypeSettings().getAssetItemType();

				if (asset.getAssetItems().size() == 0) {
					// the case when no item has been saved

					if ((assetItemType != null) && !assetItemType.equals("no_item")) {
						// items were required but has not been supplied, we have to ask

						raiseWarning("cscollateral/CollateralAsset/ChangeTypeRequiresItems");

						if (asset instanceof MovableAsset) {
							((MovableAsset) asset).setEvaluationPrice(null);
							((MovableAsset) asset).setEvaluationPriceDate(null);
						}
						removeItems(asset);
						removeValuations(asset);
						asset.setBaseValue(BigDecimal.ZERO);
					} // end of if items were required - no items
				} //end of if no items saved
				else {
					// there exists items -> check for types if they meet new asset type

					if ((assetItemType != null) && !assetItemType.equals("no_item")) {
						// items are required

						// there may be an incompatible item which should be deleted

						boolean foundIncompatibleTypes = false;
						for (CollateralAssetItem item : asset.getAssetItems()) {
							// An item with no descriptor id counts as incompatible; one mismatch
							// is enough to remove every item, not just the mismatched ones.
							if ((item.getBusinessEntityDescriptorId() == null) || !item.getBusinessEntityDescriptorId().equals(assetItemType)) {

								// this item is incompatible
								foundIncompatibleTypes = true;
								break;
							}
						} // end of asset items for

						if (foundIncompatibleTypes) {
							raiseWarning("cscollateral/CollateralAsset/ChangeTypeIncompatibleItems");

							removeItems(asset);
							removeValuations(asset);
							asset.setBaseValue(BigDecimal.ZERO);
						}
					} else {
						// items are not required and some items exist - delete them and all the valuations
						raiseWarning("cscollateral/CollateralAsset/ChangeTypeNoItems");

						removeItems(asset);
						removeValuations(asset);
						asset.setBaseValue(BigDecimal.ZERO);
					}
				} // else of if no item saved

				// Runs on every path through the three handled types, including when nothing was
				// removed.
				crudManager.save(asset, getExecutionContext());

				return asset;
			}

			/**
			 * Raises warning if universe ID of warning has not been accepted.
			 * 
			 * @param univId
			 *            universe ID of warning
			 */
			private void raiseWarning(String univId) {
				// Converts an unaccepted warning into a validation error flagged as a warning.
				// Once it is accepted, the caller continues.
				if (!getExecutionContext().isWarningAccepted(univId)) {
					throw new ValidationException(new ValidationResult(univId, true, null));
				}
			}

			/**
			 * Removes all valuations from asset.
			 * 
			 * @param asset
			 *            collateral asset
			 */
			private void removeValuations(CollateralAsset asset) {
				// The valuations are copied first because the live collection is cleared before
				// they are deleted.
				List<Evaluation> valuations = new ArrayList<Evaluation>(asset.getValuations());
				Evaluation actualEvaluation = asset.getActualValuation(); 

				asset.setActualValuation(null);
				asset.setDateOfLastEvaluation(null);
				asset.getValuations().clear();

				for (Evaluation evaluation : valuations) {
					crudManager.delete(evaluation, getExecutionContext());
				}

				for (EvaluationHistory valuationHistory : new ArrayList<EvaluationHistory>(asset.getValuationHistoryRecords())) {
					crudManager.delete(valuationHistory, getExecutionContext());
				}
				asset.getValuationHistoryRecords().clear();

				crudManager.save(asset, getExecutionContext());
				// The actual valuation is marked inactive, and the asset refreshed, only if its
				// state equals the ACTIVE name of RealEstateEvaluation.State.
				if (actualEvaluation != null && RealEstateEvaluation.State.ACTIVE.toString().equals(actualEvaluation.getState())) {
					actualEvaluation.setState(RealEstateEvaluation.State.INACTIVE.toString());
					valuationManager.refreshAssetOnEvaluationRemove(actualEvaluation, getExecutionContext());
				}
				// Flushes so the deletions and the save reach the database before the operation
				// returns.
				crudManager.getEntityManager().flush();
			}

			/**
			 * Removes all items from asset.
			 * 
			 * @param asset
			 *            collateral asset.
			 */
			private void removeItems(CollateralAsset asset) {
				// Iterates over a copy so deleting items does not modify the collection being
				// traversed; the live collection is cleared afterwards.
				for (CollateralAssetItem item : new ArrayList<CollateralAssetItem>(asset.getAssetItems())) {
					crudManager.delete(item, getExecutionContext());
				}
				asset.getAssetItems().clear();
			}
		};
	}
	
	/**
	 * Deletes {@link CollateralAsset} entity.
	 * 
	 * @return {@link CollateralAsset}
	 */
	@BusinessMethodDescriptor(methodKey="deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80")
	WebdpOperationMethod<CollateralAsset, CollateralAsset> delete() {
		return new WebdpOperationMethod<CollateralAsset, CollateralAsset>("deleteBusinessEntityMethod") {

			@Override
			protected CollateralAsset doProcess(CollateralAsset asset) {
				// Assets backing a collateral in any of these three states cannot be deleted; the
				// rejection carries the given message key.
				if (collateralAssetManager.hasCollateralWithStates(asset, new String[] {"activated", "preactivated", "terminated"})) {
					throw new ValidationException(new ValidationResult("cscollateral/assetDeleteConfirmMessageHasActiveCollateral"));
				}

				ModelingManager modelingManager = EJBHelper.getInstance().getEjb(ModelingManager.class);
				CollateralAssetManager collateralAssetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);

				// The related modelings are gathered before the delete, because they are found
				// through the asset.
				List<ModelingEntity> relatedModelings = modelingManager.getRelatedModelings(asset);

				collateralAssetManager.delete(asset, getExecutionContext());

				// activate the models related to the deleted asset
				modelingManager.activateModels(Sets.newHashSet(relatedModelings), getExecutionContext());
				
				// Returns a new, empty CollateralAsset rather than the deleted entity.
				return new CollateralAsset();
			}
		};
	}

	/**
	 * Finds entity of given class by id using given entity manager.
	 * 
	 * @param em entity manager
	 * @param entityClass entity class
	 * @param id entity id
	 * @return found entity or null
	 */
	private <T extends AuditedEntity<?>, I> T findWithNewEntityManager(EntityManager em, Class<T> entityClass, I id) {
		// Uses the simple class name as the entity name. For ReceivableBankAccount this gives
		// "select a from ReceivableBankAccount a where a.id = ?", with the id bound as parameter
		// 1.
		return runJPQLQueryWithSingleResult(em, "select a from " + entityClass.getSimpleName() + " a where a.id = ?", entityClass, id);
	}
	
	/**
	 * Run JPQL query against DB using the entity manager passed as argument.
	 * 
	 * @param em entity manager
	 * @param jpql query
	 * @param clazz result class
	 * @param params positional parameters
	 * @return the single result, or null if there is not exactly one
	 */
	private <E extends AuditedEntity<?>> E runJPQLQueryWithSingleResult(EntityManager em, final String jpql, final Class<E> clazz, final Object... params) {

		// An explicit null array is rejected; with no arguments, params is an empty array and no
		// parameters are bound.
		Assert.notNull(params, "Params must be non null!");

		TypedQuery<E> query = em.createQuery(jpql, clazz);

		int pos = 0;
		for (; pos < params.length; pos++) {
			// JPA positional parameters start at 1, so array index 0 is bound to parameter 1.
			query.setParameter(pos + 1, params[pos]);
		}

		final List<E> resultList = query.getResultList();
		E result = null;

		// Zero rows and several rows both yield null; only exactly one row is returned.
		if ((resultList != null) && !resultList.isEmpty() && (resultList.size() == 1)) {
			result = resultList.get(0);
		}

		return result;
	}
	
}
