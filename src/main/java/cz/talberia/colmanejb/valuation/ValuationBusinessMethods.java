/*
 * Provides three operations on Evaluation records, save, delete and unlink, each as a factory
 * method that returns an anonymous framework method object holding the logic. The four managers
 * are fetched once per instance in the initializer block and used by every method object it
 * returns. Save checks currency and, for movable assets, a depreciation limit and economic
 * validity, then either creates the evaluation with its asset items or updates it. Delete and
 * unlink reload the stored evaluation, reject protected types and cases with too few valid
 * valuations, then mark it INACTIVE with a termination transition, save it and refresh its asset.
 */
package cz.talberia.colmanejb.valuation;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.valuation.ValuationManager;

import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;

import org.joda.time.DateTime;

@BusinessMethodContainer(businessEntityClass = Evaluation.class)
public class ValuationBusinessMethods {

	private CrudManager crudManager;
	private ValuationManager valuationManager;
	private final SystemPropertyManager systemPropertyManager;
	private final CSNotificationManager notificationManager;

	{
		// Instance initializers run before any constructor body, so all four managers are set
		// before a method object can be created.
		crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
		valuationManager = EJBHelper.getInstance().getEjb(ValuationManager.class);
		systemPropertyManager = EJBHelper.getInstance().getEjb(SystemPropertyManager.class);
		notificationManager = EJBHelper.getInstance().getEjb(CSNotificationManager.class);
	}

	@BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", 
	                         type = BusinessMethodType.OPERATION,
	                         nameUniv = "wdp/50")
	WebdpOperationMethod<Evaluation, Evaluation> save() {
		return new WebdpOperationMethod<Evaluation, Evaluation>("saveBusinessEntityMethod") {
			@Override
			protected Evaluation doProcess(Evaluation valuationParam) {
				// Puts this call's execution context into a thread-local before any manager call;
				// nothing here clears it.
				MethodExecutionContextTreadLocal.set(getExecutionContext());
				// Evaluations saved as INACTIVE skip the currency check.
				if (!RealEstateEvaluation.State.INACTIVE.toString().equals(valuationParam.getState())) {
					validateCurrency(valuationParam);
				}

				// The asset is loaded by id from the stored data, so the incoming evaluation only
				// needs to carry its asset's id.
				CollateralAsset collateralAsset = crudManager.find(CollateralAsset.class, valuationParam.getCollateralAsset().getId());

				// Both checks apply only to movable assets, and they run after the currency check,
				// so an inactivation by checkDepreciationLimit does not change whether currency
				// was checked.
				if (collateralAsset instanceof MovableAsset) {
					checkDepreciationLimit(collateralAsset, valuationParam);
					checkMaximumAssetEconomicValidity((MovableAsset) collateralAsset, valuationParam);
				}

				// A null id marks a new evaluation; any other id goes to saveValuation.
				if (null == valuationParam.getId()) {
					Evaluation evaluation = valuationManager.saveWithAssetItems(valuationParam, getExecutionContext());

					// History is written only for new evaluations whose type is not "H"
					// (case-insensitive) and that equal the asset's actual valuation.
					if (!"H".equalsIgnoreCase(evaluation.getEvaluationType())
							&& evaluation.equals(collateralAsset.getActualValuation())) {
						valuationManager.createEvaluationHistory(evaluation, collateralAsset,
								"cscollateral/EvaluationHistory/manualEvaluation", false);
					}

					return evaluation;
				} else {
					return valuationManager.saveValuation(valuationParam, getExecutionContext());
				}
			}
			
			private void checkDepreciationLimit(CollateralAsset asset, Evaluation valuationParam) {
				// Any missing asset setting, base value, limit or evaluation type means the limit
				// is not checked at all.
				if (asset == null
						|| asset.getCollateralTypeSettings() == null
						|| asset.getCollateralTypeSettings().getDepreciationBaseValueLimit() == null
						|| valuationParam == null
						|| valuationParam.getBaseValue() == null
						|| valuationParam.getEvaluationType() == null) {
					return;
				}
				
				// Only a base value strictly above the limit counts: with a limit of 100000, a
				// base of 100000 passes and 150000 triggers notification 1560 and sets the
				// evaluation INACTIVE, unless its type is allowed. The save still goes ahead
				// afterwards.
				if (valuationParam.getBaseValue().compareTo(asset.getCollateralTypeSettings().getDepreciationBaseValueLimit()) > 0
						&& !isAllowedAboveLimit(valuationParam.getEvaluationType())) {
					notificationManager.fireNotification("1560", (BusinessEntityHolder) asset, getExecutionContext());
					
					valuationParam.setState(RealEstateEvaluation.State.INACTIVE.toString());
				}
				
			}
			
			// Reads a comma-separated list of allowed types from system properties and matches the
			// type case-sensitively after trimming; for example "M1, M2" splits into "M1" and "
			// M2", so type "M2" matches. A value with no comma is compared whole after trimming,
			// and empty entries such as the gap in "M1,,M2" are skipped.
			private boolean isAllowedAboveLimit(final String type) {
				if (StringUtils.isEmpty(type)) {
					return false;
				}
				String allowedTypes = systemPropertyManager.getPropertyValueAsString("cscollateral", "valuation", "allowedTypeOfManualValuationAboveLimit");
				if (StringUtils.isEmpty(allowedTypes)) {
					return false;
				}
				if (allowedTypes.indexOf(",") < 0) {
					return type.equals(allowedTypes.trim());
				}
				
				String[] allowedTypesAboveLimit = allowedTypes.split(",");
				
				for(String allowed: allowedTypesAboveLimit) {
					if (!StringUtils.isEmpty(allowed.trim()) && type.equals(allowed.trim())) {
						return true;
					}
				}
				return false;
			}
			
			private void checkMaximumAssetEconomicValidity(MovableAsset asset, Evaluation valuationParam) {
			
				if (asset == null
						|| asset.getBaseValue() == null
						|| asset.getMaximumAssetEconomicValidity() == null
						|| valuationParam == null) {
					return;
				}
				// Rejects the save only when the evaluation is forced to be actual, the asset's
				// base value is numerically zero (compareTo ignores scale, so 0.00 counts), and
				// the validity year is not after the current year; a validity year equal to the
				// current year is already rejected.
				if (Boolean.TRUE.equals(valuationParam.isForced2BeActual()) && BigDecimal.ZERO.compareTo(asset.getBaseValue()) == 0 
						&& asset.getMaximumAssetEconomicValidity().intValue() <= new DateTime().getYear()) {
					throw new ValidationException("cscollateral/EMSG451", false);
				}
			}

			void validateCurrency(Evaluation evaluation) {
				// Loads the asset again by id, separately from the copy doProcess loaded.
				CollateralAsset collateralAsset = crudManager.find(CollateralAsset.class, evaluation.getCollateralAsset().getId());
				// Type "H" (case-insensitive) is exempt; every other type must use the asset's
				// currency.
				boolean valuationCurrencyOK = "H".equalsIgnoreCase(evaluation.getEvaluationType())
						|| collateralAsset.getCurrency().equals(evaluation.getEvaluationCurrency());

				if (!valuationCurrencyOK) {
					// A mismatch raises EMSG448 only inside a transition context and only until
					// that message is accepted; outside a transition the mismatch passes.
					if (getExecutionContext().getTransitionExecutionContext() != null && !getExecutionContext().isWarningAccepted("cscollateral/EMSG448")) {
						throw new ValidationException("cscollateral/EMSG448", true);
					}
				}
			}
		};
	}

	@BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", 
	                         type = BusinessMethodType.OPERATION,
	                         nameUniv = "wdp/80")
	WebdpOperationMethod<Void, Evaluation> delete() {
		return new WebdpOperationMethod<Void, Evaluation>("deleteBusinessEntityMethod") {
			@Override
			protected Void doProcess(Evaluation valuation) {
				// Works on the stored evaluation; the incoming object only supplies the id.
				valuation = crudManager.find(Evaluation.class, valuation.getId());
				
				// Types starting with "H" are compared case-sensitively here, unlike the
				// equalsIgnoreCase check on "H" in save.
				if(valuation.getEvaluationType().startsWith("H")) {
					throw new ValidationException("cscollateral/cannotDeleteHValuationErrMsg", false);
				}
				Integer validValuationsCount = valuationManager.getValidValuationsCount(valuation.getId());
				
				// Only a count below 1 is rejected, and a null count skips the check; unlink uses
				// a stricter limit of 1 or less.
				if(validValuationsCount != null && validValuationsCount < 1) {
					throw new ValidationException("cscollateral/valuationDeleteErrMsg", false);
				}
				
				// No row is removed: the evaluation is marked INACTIVE with a termination
				// transition, saved, and only then is the asset refreshed.
				valuation.setState(RealEstateEvaluation.State.INACTIVE.toString());
				valuation.setLastTransition("Active-to-TERMINATE1");
		        crudManager.save((AuditedEntity) valuation, getExecutionContext());
		        valuationManager.refreshAssetOnEvaluationRemove(valuation, getExecutionContext());
				return null;
			}
		};
	}

	
	@BusinessMethodDescriptor(methodKey = "unlinkValuation", type = BusinessMethodType.OPERATION, nameUniv = "cscollateral/unlinkValuation")
    WebdpBusinessMethod<Evaluation, Evaluation> unlinkValuation() {
        // Unlike save and delete, this returns a WebdpBusinessMethod whose logic sits in process
        // rather than doProcess.
        return new WebdpBusinessMethod<Evaluation, Evaluation>("unlinkValuation") {
            @Override
            protected Evaluation process(Evaluation valuation) {
            	// Both the evaluation and its asset are reloaded from stored data before any rule
            	// is checked.
            	valuation = crudManager.find(Evaluation.class, valuation.getId());
            	CollateralAsset asset = crudManager.find(CollateralAsset.class, valuation.getCollateralAsset().getId());
            	
            	// The exact type "W1" can never be unlinked.
            	if (valuation.getEvaluationType().equals("W1")) {
            		throw new ValidationException("cscollateral/EMSG446", false);
            	}
            	
            	if(valuation.getEvaluationType().startsWith("H")) {
					throw new ValidationException("cscollateral/cannotDeleteHValuationErrMsg", false);
				}
            	
            	// If this is the asset's actual valuation and it has a finish date, that date must
            	// fall in the current month of the current year; one finished in March cannot be
            	// unlinked in April.
            	if (asset.getActualValuation() != null && asset.getActualValuation().equals(valuation) && valuation.getEvaluationFinishedDate() != null) {
            		DateTime evaluationFinishedDate = new DateTime(valuation.getEvaluationFinishedDate());
            		DateTime currentDate = new DateTime();
            		
            		if (evaluationFinishedDate.getMonthOfYear() != currentDate.getMonthOfYear() || evaluationFinishedDate.getYear() != currentDate.getYear()) {
            		    throw new ValidationException("cscollateral/EMSG447", false);
                	}
            	}
            	
            	// For assets other than functional units that have items, the actual valuation
            	// cannot be unlinked.
            	if (!FunctionalUnit.getDescriptorId().equals(asset.getBusinessEntityDescriptorId()) && Evaluation.isWithItems(asset) && asset.getActualValuation() != null && asset.getActualValuation().equals(valuation)) {
            		throw new ValidationException("cscollateral/cannotDeleteTheActualValuationWithOfAssetsWithItems", false);
            	}
            	// For movable assets with items, ValuationManager decides whether removing this
            	// valuation is allowed.
            	if (Evaluation.isMovableWithItems(asset) && !valuationManager.validateMovableValidationRemoval(valuation)) {
            		throw new ValidationException("cscollateral/cannotDeleteThebaseEvaluationOfActualT8", false);
            	}
            	Integer validValuationsCount = valuationManager.getValidValuationsCount(valuation.getId());
            	// A count of 1 or less is rejected, so the last valid valuation always stays; a
            	// null count skips the check.
            	if (validValuationsCount != null && validValuationsCount <= 1) {
           		    throw new ValidationException("cscollateral/cannotDeleteThelastValidValuation", false);
               	}
                valuation.setState(RealEstateEvaluation.State.INACTIVE.toString());
                valuation.setLastTransition("Active-to-TERMINATE1");
                // The evaluator is updated before the save, and history is written only after the
                // asset refresh.
                valuationManager.modifyEvaluator(valuation, false);
                crudManager.save((AuditedEntity) valuation, getExecutionContext());
                valuationManager.refreshAssetOnEvaluationRemove(valuation, getExecutionContext());
                valuationManager.createEvaluationHistory(valuation, "cscollateral/EvaluationHistory/removedEvaluation");
                // Returns null even though the method is typed to return an Evaluation.
                return null;
            }
        };
    }

}
