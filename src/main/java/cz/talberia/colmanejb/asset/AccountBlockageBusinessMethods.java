/*
 * Registers the business operations for account blockages and keeps each blockage's external
 * account reservation and its deposit asset's base value in step. Each operation factory returns
 * an anonymous WebdpOperationMethod whose doProcess calls CrudManager or one of the static
 * helpers, so the same logic is reachable both as a framework operation and as a direct static
 * call. Reservation create and update run only for bank code "0800" with a non-empty bank account,
 * while reservation delete runs unconditionally. The base value is recomputed from the asset's
 * blockages, and an Evaluation is recorded when it changes. Deleting a blockage first removes its
 * reservation, then recomputes the base value without it, and only then deletes the entity.
 */
package cz.talberia.colmanejb.asset;

import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01.Fault;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.CSTransitionExecutionContextImpl;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.valuation.ValuationManager;
import cz.talberia.colmanejb.esbintegration.converter.AccountReservationServiceWrapper;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.businessmethod.BaseDeleteMethod;
import hu.appello.webdp.ejb.businessmethod.BaseSaveMethod;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.model.statemachine.EntityInfo;
import hu.appello.webdp.model.statemachine.StateMachineTransition;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds every operation below to the AccountBlockage entity type.
 */
@BusinessMethodContainer(businessEntityClass = AccountBlockage.class)
public class AccountBlockageBusinessMethods {

	/**
	 * The state strings differ in case and are compared with equals, so they must match the stored
	 * states exactly; the base value calculation uses the same values as literals.
	 */
	private static final String ACCOUNT_BLOCKAGE_STATE_CREATED = "CREATED";
	private static final String ACCOUNT_BLOCKAGE_STATE_ACTIVE = "Active";
	private static final Logger logger = LoggerFactory.getLogger(AccountBlockageBusinessMethods.class.getName());
	
    protected static final String ACCOUNT_BLOCKAGE_CREATED_TO_ACTIVATED_TRANSITION = "CREATED-to-Active";

    /**
     * These managers are looked up once per instance, while the static helpers look up their own,
     * so the helpers do not depend on an instance.
     */
    private final CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
    private final CollateralAssetManager collateralAssetManager = EJBHelper.getInstance()
            .getEjb(CollateralAssetManager.class);


    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<AccountBlockage, AccountBlockage> save() {
        return new BaseSaveMethod<AccountBlockage, AccountBlockage>("saveBusinessEntityMethod") {

            private static final long serialVersionUID = 1L;

            @Override
            protected AccountBlockage doSave(AccountBlockage entity) {
                // Plain persistence with no reservation call; the state and dates are saved as
                // given.
                return getCrudManager().save(entity, getExecutionContext());
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80")
    WebdpOperationMethod<Void, AccountBlockage> delete() {
        return new BaseDeleteMethod<AccountBlockage>("deleteBusinessEntityMethod") {
            private static final long serialVersionUID = 1L;

            @Override
            protected void doDelete(AccountBlockage entity) {
            	// The reservation is removed and the blockage saved before anything else, so a
            	// Fault aborts the delete before the entity is touched.
            	deleteAccountReservation(entity, getExecutionContext());
	   			// Passing the entity as ignoredBlockage excludes it from the sum while it still
	   			// exists in the database; this call goes through the overload that also saves and
	   			// refreshes the asset.
	   			calculateDepositAssetBaseValue(entity.getDeposit(), entity, false, false, false, getExecutionContext());
                getCrudManager().delete(entity, getExecutionContext());
            }
        };
    }
    
    @BusinessMethodDescriptor(methodKey = "createAccountReservation", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/createAccountReservation")
    WebdpOperationMethod<AccountBlockage, AccountBlockage> createAccountReservation() {
    	return new WebdpOperationMethod<AccountBlockage, AccountBlockage>("createAccountReservation") {

            private static final long serialVersionUID = 1L;
			@Override
			protected AccountBlockage doProcess(AccountBlockage accountBlockage) {
				// The static helper may move the dates to today and set the state, and it changes
				// the passed instance, which is why that same instance is returned.
				AccountBlockageBusinessMethods.createAccountReservation(accountBlockage, getExecutionContext());
				return accountBlockage;
			}
		};
    }

    @BusinessMethodDescriptor(methodKey = "updateAccountReservation", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/updateAccountReservation")
    WebdpOperationMethod<AccountBlockage, AccountBlockage> updateAccountReservation() {
    	return new WebdpOperationMethod<AccountBlockage, AccountBlockage>("updateAccountReservation") {

            private static final long serialVersionUID = 1L;
			
            @Override
			protected AccountBlockage doProcess(AccountBlockage accountBlockage) {
				
            	// The blockage must have a deposit, since its bank code is read directly.
            	DepositAsset depositAsset = accountBlockage.getDeposit();
        		// Any other bank code leaves the blockage unchanged and unsaved.
        		if (depositAsset.getBankCode() != null && depositAsset.getBankCode().equals("0800")) {
        			if (StringUtils.isEmpty(depositAsset.getBankAccount())){
        				logger.debug("Bank account is empty, data is not eligible for account reservation.");
        			} else {
        				try {
            				new AccountReservationServiceWrapper().convertUpdateAccountReservationForAccountBlockage(depositAsset, accountBlockage);
            				
            				// Today at local midnight, so the start and end date comparisons below
            				// ignore the time of day.
            				Calendar cal = Calendar.getInstance();
        					cal.set(Calendar.HOUR_OF_DAY, 0);
        					cal.set(Calendar.MINUTE, 0);
        					cal.set(Calendar.SECOND, 0);
        					cal.set(Calendar.MILLISECOND, 0);
        					Date today = cal.getTime();
            				
        					// set account blockage state
			            	if (accountBlockage.getState().equals(ACCOUNT_BLOCKAGE_STATE_CREATED) &&
			            			accountBlockage.getBlockageID() != null &&
			            			accountBlockage.getBlockageStartDate() != null &&
			            			!today.before(accountBlockage.getBlockageStartDate()) &&
			            			(accountBlockage.getBlockageEndDate() == null || !accountBlockage.getBlockageEndDate().before(today))
			            			) {
			            		// Reached only when the state is exactly CREATED, a blockage ID is
			            		// present, the start is on or before today and the end is absent
			            		// or on or after today; for example start yesterday with no end
			            		// becomes Active, but start tomorrow stays CREATED.
			            		accountBlockage.setState(ACCOUNT_BLOCKAGE_STATE_ACTIVE);
			            	}
			            	// Saved whether or not the state changed, using the instance
			            	// CrudManager.
			            	crudManager.save(accountBlockage, getExecutionContext());
						} catch (Fault e) {
							logger.error("Error creating account reservation", e);
							throw new RuntimeException("Cannot create account reservation.", e);
						}
        			}
        		} else {
        			logger.debug("Bank code is not eligible for account reservation.");
        		}
        		
				return accountBlockage;
			}
		};
    }

    @BusinessMethodDescriptor(methodKey = "deleteAccountReservation", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/deleteAccountReservation")
    WebdpOperationMethod<AccountBlockage, AccountBlockage> deleteAccountReservation() {
    	return new WebdpOperationMethod<AccountBlockage, AccountBlockage>("deleteAccountReservation") {

            private static final long serialVersionUID = 1L;
			@Override
			protected AccountBlockage doProcess(AccountBlockage accountBlockage) {
				
				deleteAccountReservation(accountBlockage, getExecutionContext());
				
				return accountBlockage;
			}
		};
    }

    @BusinessMethodDescriptor(methodKey = "calculateDepositAssetBaseValue", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/calculateDepositAssetBaseValue")
    WebdpOperationMethod<AccountBlockage, AccountBlockage> calculateDepositAssetBaseValue() {
    	return new WebdpOperationMethod<AccountBlockage, AccountBlockage>("calculateDepositAssetBaseValue") {

            private static final long serialVersionUID = 1L;
			@Override
			protected AccountBlockage doProcess(AccountBlockage accountBlockage) {
	   			calculateDepositAssetBaseValue(accountBlockage.getDeposit(), null, false, false, false, getExecutionContext());
				return accountBlockage;
			}
		};
    }

	/**
	 * Normalises the dates first, then for an eligible deposit calls the reservation service and
	 * saves the blockage. For any other bank code it marks the blockage Active without saving it,
	 * leaving persistence to the caller. With an eligible code but an empty bank account, the
	 * dates may change, but the state is not changed and nothing is saved.
	 */
	public static void createAccountReservation(AccountBlockage accountBlockage, MethodExecutionContext executionContext) {
		CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
		DepositAsset depositAsset = accountBlockage.getDeposit();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date today = cal.getTime();

		// Dates are clamped so they are never in the past; for example a start ten days ago and an
		// end three days ago both become today, while a future end is kept.
		if (accountBlockage.getBlockageStartDate() == null || accountBlockage.getBlockageStartDate().before(today)) {
			accountBlockage.setBlockageStartDate(today);
		}
		if (accountBlockage.getBlockageEndDate() != null && accountBlockage.getBlockageEndDate().before(today)) {
			accountBlockage.setBlockageEndDate(today);
		}

		if (depositAsset.getBankCode() != null && depositAsset.getBankCode().equals("0800")) {
			if (StringUtils.isEmpty(depositAsset.getBankAccount())){
				logger.debug("Bank account is empty, data is not eligible for account reservation.");
			} else {
				try {
					new AccountReservationServiceWrapper().convertCreateAccountReservationForAccountBlockage(depositAsset, accountBlockage);
					// Saved only after the service call returns without a Fault.
					crudManager.save(accountBlockage, executionContext);
				} catch (Fault e) {
					logger.error("Error creating account reservation", e);
					throw new RuntimeException("Cannot create account reservation.", e);
				}
			}
		} else {
			logger.debug("Bank code is not eligible for account reservation.");
			accountBlockage.setState(ACCOUNT_BLOCKAGE_STATE_ACTIVE);
		}
	}

	/**
	 * Unlike creation, this does no bank code or bank account check, and it always calls the
	 * service and then saves the blockage.
	 */
	public static void deleteAccountReservation(AccountBlockage accountBlockage, MethodExecutionContext executionContext) {
		CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
		DepositAsset depositAsset = accountBlockage.getDeposit();
		try {
			new AccountReservationServiceWrapper().convertDeleteAccountReservationForAccountBlockage(depositAsset, accountBlockage);
			crudManager.save(accountBlockage, executionContext);
		} catch (Fault e) {
			logger.error("Error creating account reservation", e);
			throw new RuntimeException("Cannot create account reservation.", e);
		}
	}

    public static void calculateDepositAssetBaseValue(DepositAsset depositAsset, AccountBlockage ignoredBlockage, boolean forceValuation, boolean collateralTermination, boolean forceHasActivatedCollateral, MethodExecutionContext executionContext) {
    	// Defaults forceRefreshAsset to true, so the asset is always saved and refreshed.
    	calculateDepositAssetBaseValue(depositAsset, ignoredBlockage, forceValuation, collateralTermination, forceHasActivatedCollateral, true, executionContext);
    }

    /**
     * 
     * @param depositAsset
     * @param ignoredBlockage blockage not included in the calculation. Used when a blockage is deleted
     * @param forceValuation If true, the valuation will be created, if it changed, even though hasActivatedOrPreactivatedCollateralToAsset is false
     * otherwise the valuation will be created when hasActivatedOrPreactivatedCollateralToAsset and the value is different
     */
	public static void calculateDepositAssetBaseValue(DepositAsset depositAsset, AccountBlockage ignoredBlockage, boolean forceValuation, boolean collateralTermination, boolean forceHasActivatedCollateral, boolean forceRefreshAsset, MethodExecutionContext executionContext) {
		CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
	   	CollateralAssetManager collateralAssetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);
		CSBatchManager batchManager = EJBHelper.getInstance().getEjb(CSBatchManager.class);
		// A null asset is a no-op.
		if (depositAsset == null) return;
		depositAsset = batchManager.getImplementation(depositAsset);
		// Reloads by id so that the sum and the comparison use the stored asset rather than the
		// caller's copy; the method returns if the asset no longer exists.
		depositAsset = crudManager.find(DepositAsset.class, depositAsset.getId());	//always the fresh version
		if (depositAsset == null) return;
		// forceHasActivatedCollateral skips the lookup and selects the Active branch of the filter
		// below.
		boolean hasActivatedOrPreactivatedCollateralToAsset = forceHasActivatedCollateral || collateralAssetManager.hasActivatedOrPreactivatedCollateralToAsset(depositAsset);
		BigDecimal old = depositAsset.getBaseValue();
		BigDecimal sum = BigDecimal.ZERO;
		// Only blockages with a claim value count, and the state selects which ones: only Active
		// ones when collateral is activated, otherwise only CREATED ones. For example, Active 100,
		// CREATED 50 and Active with no claim value give 100 with activated collateral and 50
		// without.
		Collection<AccountBlockage> blockages = collateralAssetManager.findAccountBlockagesForDepositAsset(depositAsset);
		for (AccountBlockage elem : blockages) {
			if(elem.getClaimValue()==null)
				continue;
			if (ignoredBlockage != null && elem.equals(ignoredBlockage))
				  continue;
			if (hasActivatedOrPreactivatedCollateralToAsset && !elem.getState().equals("Active"))
				continue;
			if (!hasActivatedOrPreactivatedCollateralToAsset && !elem.getState().equals("CREATED"))
				continue;
			sum = sum.add(elem.getClaimValue());
		}
		// With no activated collateral and no blockages, the base value is left as it was;
		// otherwise it is set, even to zero.
		if(hasActivatedOrPreactivatedCollateralToAsset || !blockages.isEmpty())
			depositAsset.setBaseValue(sum);
		boolean createEvalhistory = false; 
		// compareTo ignores scale, so 100 and 100.00 count as equal. A null old value never
		// produces an evaluation, even though the base value was just set.
		if (old != null && old.compareTo(sum) != 0 && (hasActivatedOrPreactivatedCollateralToAsset || forceValuation)) {
			Evaluation evaluation = new Evaluation();
			evaluation.setCollateralAsset(depositAsset);
			EntityUtil.setBaseFields(evaluation);
			evaluation.setBaseValue(sum);
			evaluation.setEvaluationCurrency(depositAsset.getCurrency());
			// A termination is recorded with reason OTHER and a note; anything else is a
			// re-evaluation with no note.
			evaluation.setEvaluationReason(collateralTermination ? Evaluation.EvaluationReasons.OTHER.getText() : Evaluation.EvaluationReasons.REEVALUATION.getText());
			evaluation.setEvaluationNote(collateralTermination ? "Termination" : null);
			evaluation.setHaircutValue(null);
			evaluation.setEvaluationType(CollateralSubtypeSettings.AllowedTypeOfManualValuation.N);
			evaluation.setEvaluationOrderedDate(null);
			evaluation.setState("Active");
			// In end-of-day mode the batch system date is used instead of the wall-clock time.
			if(executionContext instanceof CSMethodExecutionContext && ((CSMethodExecutionContext)executionContext).isEodMode())
				evaluation.setEvaluationFinishedDate(batchManager.getSystemDate());
			else
				evaluation.setEvaluationFinishedDate(new Date());
			// The new evaluation becomes the actual valuation, so modifyEvaluator and the history
			// below both act on it.
			depositAsset.getValuations().add(evaluation);
			depositAsset.setActualValuation(evaluation);
			depositAsset.setDateOfLastEvaluation(evaluation.getEvaluationFinishedDate());
			ValuationManager valuationManager = EJBHelper.getInstance().getEjb(ValuationManager.class);
			valuationManager.modifyEvaluator(depositAsset.getActualValuation(), false);
			// The evaluation is saved even when forceRefreshAsset is false, in which case the
			// asset changes are left to the caller to persist.
			crudManager.save(evaluation, executionContext);
			createEvalhistory = true;
		}
		if(forceRefreshAsset){
			crudManager.save(depositAsset, executionContext);
			collateralAssetManager.refreshAsset(depositAsset);
		}
		// The history is written after the asset has been saved, when saving is requested.
		if (createEvalhistory) {
			ValuationManager valuationManager = EJBHelper.getInstance().getEjb(ValuationManager.class);
			valuationManager.createEvaluationHistory(depositAsset.getActualValuation(), depositAsset,
					"cscollateral/EvaluationHistory/manualEvaluation",false);
		}
	}

    @BusinessMethodDescriptor(methodKey = "activateAccountBlockageIfRequired", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/activateAccountBlockageIfRequired")
    WebdpOperationMethod<AccountBlockage, AccountBlockage> activateAccountBlockageIfRequired() {
    	return new WebdpOperationMethod<AccountBlockage, AccountBlockage>("activateAccountBlockageIfRequired") {

            private static final long serialVersionUID = 1L;
			@Override
			protected AccountBlockage doProcess(AccountBlockage accountBlockage) {
				DepositAsset depositAsset = accountBlockage.getDeposit();
				// Without activated or preactivated collateral, the blockage is returned untouched
				// and no reservation is created.
				if (collateralAssetManager.hasActivatedOrPreactivatedCollateralToAsset(depositAsset)) {
					createAccountReservation(accountBlockage, getExecutionContext());
				}
				return accountBlockage;
			}
		};
    }

    private TransitionExecutionContext createTransitionExecutionContext(BusinessEntityHolder<?> entityHolder, String transitionId, Long userId) {
        TransitionExecutionContext context = new CSTransitionExecutionContextImpl(userId, true);
        // An unsaved entity gets a null entity id in the context.
        context.setEntityId(entityHolder.getId() == null ? null : entityHolder.getId().toString());
        context.setBusinessEntityDescriptorId(entityHolder.getBusinessEntityDescriptorId());
        context.setTransitionId(transitionId);
        return context;
    }

    // runs the given state machine transition on the entity and returns the resulting entity
    @SuppressWarnings("unchecked")
    private <T extends AuditedEntity<?>> T triggerTransition(T entity, String transitionRef, MethodExecutionContext executionContext) {
        StateMachineManager stateMachineManager = EJBHelper.getInstance().getEjb(StateMachineManager.class);
        StateMachineTransition stateMachineTransition = stateMachineManager.getStateMachine(entity, null).getTransition(transitionRef);
        // Overwrites any transition context already held by executionContext.
        executionContext.setTransitionExecutionContext(createTransitionExecutionContext(entity, transitionRef, executionContext.getUserId()));
        StateMachineTransitionInstance stateMachineTransIns = stateMachineManager.startTransition(entity,
                stateMachineTransition.getStateMachineEntityId(), stateMachineTransition.getId(),
                executionContext.getTransitionExecutionContext(), false);
        stateMachineTransIns.setEntityInfo(new EntityInfo());
        // The transition is started and finished in one call, and the entity the transition
        // instance holds is returned.
        stateMachineManager.finishTransition(stateMachineTransIns, executionContext.getTransitionExecutionContext());
        return (T) stateMachineTransIns.getEntity();
    }

}
