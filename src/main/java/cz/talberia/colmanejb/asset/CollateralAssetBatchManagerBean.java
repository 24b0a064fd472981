/*
 * Recomputes and persists the derived state of collateral assets. refreshAsset runs a fixed
 * sequence of steps: it loads missing associations, applies valuation changes and depreciation,
 * and recalculates dates, insurance/monitoring/valuation validity, haircut, ranks, base-currency
 * and realizable values, then refreshes the linked collaterals. The refreshAssetWithSave overloads
 * save a changed child entity, load its owning asset, and run that asset through refreshAsset plus
 * a save of the asset and its loaded relations. The fetch methods load only uninitialized
 * associations with an id query and copy them onto the caller's instance. Saves read the execution
 * context from MethodExecutionContextTreadLocal, so it must be set for the current thread.
 */
package cz.talberia.colmanejb.asset;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.CollateralAssetHistoryItem;
import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnitSharedItemsImp;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.history.CollateralAssetHistory;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.insurance.InsuranceMonitoring;
import cz.talberia.colman.model.insurance.UmbrellaInsurance;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.InsuranceBeneficiary;
import cz.talberia.colman.model.partner.InsuranceCompany;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PolicyHolder;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.KondorSecurityPrice;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.asset.CollateralAssetRealizationManager;
import cz.talberia.colmanapi.attribute.AttributeManager;
import cz.talberia.colmanapi.collateral.CollateralSubtypeSettingsManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.exception.CSMultipleValidationException;
import cz.talberia.colmanapi.exception.CSValidationMessage;
import cz.talberia.colmanapi.fequency.FrequencyCalculationManager;
import cz.talberia.colmanapi.insurance.InsuranceManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.valuation.ValuationManager;
import cz.talberia.colmanejb.batch.CSBatchManagerBean;
import cz.talberia.colmanejb.rules.CSDateRuleUtil;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.util.RateHelper;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.api.systemproperty.SysDateUtil;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.model.statemachine.StateMachineTransition;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.BooleanUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless bean whose fields are only the logger and injected beans, so no data carries over
 * between calls; per-call state travels in parameters, the thread-local execution context and the
 * persistence context.
 */
@Stateless
public class CollateralAssetBatchManagerBean extends CSBatchManagerBean implements CollateralAssetBatchManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(CollateralAssetBatchManagerBean.class);

    /*
     * managers
     */
    @EJB
    private UserManager userManager;

    @EJB
    private CollateralManager collateralManager;

    @EJB
    private CollateralAssetManager collateralAssetManager;

    @EJB
    private CodeListManager codeListManager;

    @EJB
    private FrequencyCalculationManager frequencyCalculationManager;

    @EJB
    private DescriptionManager descriptionManager;

    @EJB
    private ValuationManager valuationManager;

    @EJB
    private AttributeManager attributeManager;

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private InsuranceManager insuranceManager;

    @EJB
    private CollateralAssetRealizationManager collateralAssetRealizationManager;

    @EJB
    private CSNotificationManager notificationManager;

    /*
     * helpers and calculation managers
     */
    @EJB
    private CollateralAssetBatchHelper collateralAssetBatchHelper;

    /**
     * refreshAsset hands the base value/depreciation, haircut, last-date, connected-entity and
     * rank steps to these injected helpers; this bean decides the order they run in and what
     * happens with their results.
     */
    @EJB
    private CollateralAssetBatchBaseValue collateralAssetBatchBaseValue;

    @EJB
    private CollateralAssetBatchHairCut collateralAssetBatchHairCut;

    @EJB
    private CollateralAssetBatchLastDate collateralAssetBatchLastDate;

    @EJB
    private CollateralAssetBatchConnectedEntities collateralAssetBatchConnectedEntities;

    @EJB
    private CollateralAssetBatchRank collateralAssetBatchRank;

    @Override
    public CollateralAsset refreshAsset(CollateralAsset parmAsset, boolean eodMode) {
        // A null asset or one without an id is returned as given, because later steps query by id
        // or save, and neither works for an entity that was never stored.
        if (parmAsset == null || parmAsset.getId() == null) {
            return parmAsset;
        }
        LOGGER.info("Starting UC__UC01192_Refresh_Collateral_Asset...");
        LOGGER.debug("Collateral Asset ID: " + parmAsset.getId());

        // fetchAsset runs on the instance getImplementation returns, and asset is reassigned after
        // each step that can return another object, so the instanceof checks below (DepositAsset,
        // MovableAsset) test the object actually in use.
        CollateralAsset asset = fetchAsset(CollateralAssetBatchHelper.getImplementation(parmAsset));

        // In end-of-day mode each collateral's loan-link getter is called while the asset is
        // freshly fetched; the returned collection is discarded, so only the access itself matters
        // here.
        if (eodMode) {
            for (Collateral coll : asset.getCollaterals()) {
                coll.getLoanCollateralLinks();
            }
        }

        // object refresh
        asset = CollateralAssetBatchHelper.getImplementation(asset);
        // insuranceNeeded is mirrored from the subtype settings before connected entities are
        // refreshed, so later steps in this run read the value from the settings.
        refreshFromSubtypeSetting(asset);
        // The connected-entity refresh can hand back a different instance, so the result is
        // reassigned and passed through getImplementation again before any further type checks.
        asset = collateralAssetBatchConnectedEntities.refreshConnectedEntities(asset, eodMode);
        asset = CollateralAssetBatchHelper.getImplementation(asset);

        // actual valuation
        setActualValuation(asset, eodMode);

        // base value of deposit asset
        if (asset instanceof DepositAsset) {
            // Deposit assets get their base value recomputed here, ahead of the haircut, BCCY,
            // realizable value and initial values that read getBaseValue further down; the null
            // and four false flags are passed as they stand together with the thread-local
            // context.
            AccountBlockageBusinessMethods.calculateDepositAssetBaseValue((DepositAsset) asset, null,
                false, false, false, false, MethodExecutionContextTreadLocal.get());
        }

        // calculate maximum asset economic validity and depreciation for Movable asset
        boolean depreciationApplied = false;
        // For movable assets the economic-validity year is updated before depreciation runs. The
        // depreciation result is kept in a flag until the end, so the matching evaluation history
        // entry is written only after every other value has been recalculated.
        if (asset instanceof MovableAsset) {
            updateMaximumAssetEconomicValidity((MovableAsset) asset, eodMode);
            depreciationApplied = collateralAssetBatchBaseValue.depreciation((MovableAsset) asset, eodMode);
        }

        // plus determinate min default date
        collateralAssetManager.determinateMinDefaultDate(asset, eodMode);
        // Last monitoring and last evaluation dates are calculated on parmAsset, the caller's
        // object, not on the reassigned asset. The two may or may not be the same instance,
        // depending on what the earlier steps returned.
        collateralAssetBatchLastDate.calculateDateOfLastMonitoring(parmAsset);
        collateralAssetBatchLastDate.calculateDateOfLastEvaluation(parmAsset);

        // expected revaluation and monitoring

        Date storedDateOfExpectedRevaluation = parmAsset.getDateOfExpectedRevaluation();
        // Both expected dates are captured before the frequency calculation overwrites them, so
        // wasDateChanged can compare the old and new values; for example, a stored null followed
        // by a newly computed date counts as a change.
        Date storedDateOfExpectedMonitoring = parmAsset.getDateOfExpectedMonitoring();
        // Recomputes monitoring and evaluation frequencies and the next expected dates on
        // parmAsset; the eodMode flag is passed through unchanged.
        frequencyCalculationManager.setEvaluationAndMonitoringFrequencyAndNextDate(parmAsset, eodMode);

        // Send 3050 (reevaluation) / 3051 (remonitoring) when the expected date changed

        if (!asset.isTerminated() && wasDateChanged(storedDateOfExpectedRevaluation, parmAsset.getDateOfExpectedRevaluation())) {
            // The reevaluation notification goes out only for assets that are not terminated and
            // whose expected revaluation date actually moved; it uses the context returned by
            // getMethodExecutionContext.
            send3050Notification(parmAsset, getMethodExecutionContext());
        }

        // Same rule for the expected monitoring date, firing the 3051 notification instead.
        if (!asset.isTerminated() && wasDateChanged(storedDateOfExpectedMonitoring, parmAsset.getDateOfExpectedMonitoring())) {
            send3051Notification(parmAsset, getMethodExecutionContext());
        }

        // Order matters here. The coverage type must be set before calculateValidInsurance reads
        // it, and the haircut must be set before the reduced base value, realizable value and
        // initial values that read getActualHaircut.
        calculateInsuranceCoverageType(asset);
        calculateValidInsurance(asset);
        calculateValidMonitoring(asset);
        calculateValidValuation(asset);
        calculateActualHairCut(asset, eodMode);
        // The reduced base value is computed by collateralAssetManager from the asset as it stands
        // now, after the haircut above.
        asset.setReducedBaseValue(collateralAssetManager.calculateReducedBaseValue(asset));
        // The rank and eligibility-rank helpers may return another instance, so asset is
        // reassigned after each call.
        asset = refreshRank(asset);
        asset = refreshEligibilityRank(asset);
        // BCCY amounts are calculated before calculateInitialValues, because the initial BCCY base
        // value is copied from getBaseValueBCCY.
        calculateBCCY(asset);
        calculateRealizableValue(asset);
        // Passing false makes canStoreInitials check the asset's collaterals for an activated one
        // itself.
        calculateInitialValues(asset, false);
        descriptionManager.calculateDescription(asset);
        descriptionManager.calculateLoanPartnersDescription(asset);
        // refreshCollateral merges the asset and refreshes every collateral. The managed instance
        // it returns replaces asset, so the flag, authorization and realization steps below act on
        // that instance.
        asset = refreshCollateral(asset, eodMode);
        asset.setHasActivatedOrPreactivatedCollateral(collateralAssetManager.hasActivatedOrPreactivatedCollateralToAsset(asset));
        // Authorization XML is recalculated with the inverse of eodMode as its flag.
        attributeManager.calculateAuthorizationXml(asset, !eodMode);
        if (eodMode) {
            // The collateral realized status is recalculated only in end-of-day runs.
            collateralAssetRealizationManager.calculateCollateralRealizedStatus(asset, MethodExecutionContextTreadLocal.get());
        }
        // When depreciation changed the value, the actual valuation gets its evaluator updated and
        // a manual-evaluation history entry, with the based-on-manual flag passed as false.
        if (depreciationApplied) {
            valuationManager.modifyEvaluator(asset.getActualValuation());
            valuationManager.createEvaluationHistory(asset.getActualValuation(), asset, "cscollateral/EvaluationHistory/manualEvaluation", false);
        }
        // Rotation of valuators runs last and writes history entries when its flags change.
        calculateRotationOfValuators(asset);

        LOGGER.info("Finished UC__UC01192_Refresh_Collateral_Asset");
        return asset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void send3050Notification(CollateralAsset asset, MethodExecutionContext ctx) {
        // A null asset is ignored; otherwise the common sender is called with type code "3050".
        if (asset == null) {
            return;
        }

        send305x("3050", asset, ctx);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void send3051Notification(CollateralAsset asset, MethodExecutionContext ctx) {
        // A null asset is ignored; otherwise the common sender is called with type code "3051".
        if (asset == null) {
            return;
        }

        send305x("3051", asset, ctx);
    }

    /**
     * Common method to sent notification 3050 - Send Reevaluation or 3051 - Send Remonitoring
     *
     * @param type
     *            type of notification
     * @param asset
     *            dataModel of Collateral Asset
     * @param ctx
     *            MethodExecutionContext
     */
    private void send305x(String type, CollateralAsset asset, MethodExecutionContext ctx) {
        // The evaluationId attribute is always put into the map. It holds the real-estate
        // evaluation id only when the asset is not terminated and its unproxied actual valuation
        // is a RealEstateEvaluation; otherwise it is null.
        Map<String, Object> customAttrs = new HashMap<String, Object>();
        if (asset.isTerminated()) {
            customAttrs.put("evaluationId", null);
        } else {
            // EntityUtil.unproxy runs before the instanceof test, so the check is made on the
            // object unproxy returns.
            Evaluation valuation = EntityUtil.unproxy(asset.getActualValuation());
            if (valuation instanceof RealEstateEvaluation) {
                customAttrs.put("evaluationId", ((RealEstateEvaluation) valuation).getEvaluationId());
            } else {
                customAttrs.put("evaluationId", null);
            }
        }

        // The notification is fired with the type code, the asset, the custom attributes and the
        // caller's context.
        notificationManager.fireNotification(type, asset, customAttrs, ctx);
    }

    /**
     * Checks if date was changed. Null and null is not a change
     *
     * @param originalDate
     * @param currentDate
     * @return true - date was changed
     *         false - date was not changed
     */
    private boolean wasDateChanged(Date originalDate, Date currentDate) {
        // null - null is not a change
        if (originalDate == null && currentDate == null) {
            // Two nulls are not a change. Exactly one null is a change. Two non-null dates are
            // compared by compareTo.
            return false;
        }

        if ((originalDate == null && currentDate != null)
            || (originalDate != null && currentDate == null)) {
            return true;
        }

        // dates differ
        if (originalDate.compareTo(currentDate) != 0) {
            // Date.compareTo compares full millisecond instants, so two values on the same day but
            // at different times count as a change.
            return true;
        }

        return false;
    }

    @Override
    public void calculateInitialValues(CollateralAsset asset, boolean hasActivatedCollateral) {
        // if initials cannot be stored, do not store initial attributes
        if (!canStoreInitials(asset, hasActivatedCollateral)) {
            // When canStoreInitials refuses, the method returns before writing anything, so any
            // initial values stored earlier stay as they are.
            return;
        }

        // save Initial Relevant Limit [Base value BCCY]
        if (!asset.isFloatingAsset()) {
            // A non-floating asset copies its own base value and BCCY value as the initial ones.
            asset.setInitialBaseValue(asset.getBaseValue());
            asset.setInitialBaseValueBCCY(asset.getBaseValueBCCY());
        } else {
            // A floating asset takes its initial base values from the actual allocation result.
            // Without a result those two fields keep their earlier content, while the currency,
            // valuation date and rate below are still overwritten.
            if (asset.getActualResult() != null) {
                asset.setInitialBaseValue(asset.getActualResult().getBaseValue());
                asset.setInitialBaseValueBCCY(asset.getActualResult().getBaseValueBCCY());
            }
        }
        // base value currency
        asset.setInitialBaseValueCurrency(asset.getCurrency());
        // date of last evaluation
        asset.setInitialValuationDate(asset.getDateOfLastEvaluation());
        // actual haircut
        asset.setInitialValuationRate(asset.getActualHaircut());
    }

    private void calculateInsuranceCoverageType(CollateralAsset asset) {
        // A null asset, or one without collateral type settings, keeps whatever coverage type it
        // already had.
        if (asset == null) {
            return;
        }
        // asset must have collateralTypeSettings
        if (asset.getCollateralTypeSettings() == null) {
            return;
        } else {
            // When insurance is needed, the insurances are loaded if they are not loaded yet, and
            // the asset's insurances are scanned for a valid one.
            if (Boolean.TRUE.equals(asset.getCollateralTypeSettings().getInsuranceNeeded())) {
                // fetchInsurances returns the same instance it is given, so this reassignment
                // keeps the same asset.
                asset = fetchInsurances(asset);
                // if there is a not terminated, adequate Insurance valid today
                // insuranceValidity is true, otherwise false

                boolean insuranceValidity = false;
                if (CollectionUtils.isNotEmpty(asset.getInsurances())) {
                    for (Insurance insurance : asset.getInsurances()) {
                        // An insurance counts when its state is not "Terminated", today falls
                        // inside its validity (start on or before today, end missing or on or
                        // after today), and its adequacy is TRUE. The first match ends the loop.
                        if (!insurance.getState().equals("Terminated")
                            && between(insurance.getDateOfValidFrom(), insurance.getDateOfValidTo())
                            && Boolean.TRUE.equals(insurance.getAdequacy()))
                        {
                            insuranceValidity = true;
                            break;
                        }
                    }
                }

                // if insuranceValidity is false
                if (!insuranceValidity) {
                    // The three assignments override each other in order: NOT_COVERED, then
                    // umbrella if the settings ask for it, then individual when a valid insurance
                    // exists. For example, an umbrella-flagged asset with a valid adequate
                    // insurance ends as COVERED_BY_INDIVIDUAL, and without one ends as
                    // COVERED_BY_UMBRELLA.
                    asset.setInsuranceCoverageType(Insurance.CoverageTypes.NOT_COVERED);
                }

                if (Boolean.TRUE.equals(asset.getCollateralTypeSettings().getInsuredByUmbrella())) {
                    // if the asset has collateralTypeSettings with insuredByUmbrella
                    // insuranceCoverageType is set to Covered by Umbrella
                    asset.setInsuranceCoverageType(Insurance.CoverageTypes.COVERED_BY_UMBRELLA);
                }
                // if insuranceValidity is true
                if (insuranceValidity) {
                    asset.setInsuranceCoverageType(Insurance.CoverageTypes.COVERED_BY_INDIVIDUAL);
                }
            } else {
                // Settings that do not require insurance (false or null) give NOT_REQUIRED.
                asset.setInsuranceCoverageType(Insurance.CoverageTypes.NOT_REQUIRED);
            }
        }
    }

    private void updateMaximumAssetEconomicValidity(MovableAsset asset, boolean eodMode) {
        // The method does nothing in end-of-day runs, without settings, for the "no_item" asset
        // item type, or when the user has overridden the value.
        if (eodMode || asset == null || asset.getCollateralTypeSettings() == null ||
                "no_item".equals(asset.getCollateralTypeSettings().getAssetItemType()) ||
                Boolean.TRUE.equals(asset.getMaximumAssetEconomicValidityOverridden()))
        {
            return;
        }

        // calculate real value
        Date tempMAEV = collateralAssetBatchBaseValue.getMaximumAssetEconomicValidity(asset);
        if (tempMAEV == null) {
            // A null result clears the stored year and resets the overridden flag to false.
            asset.setMaximumAssetEconomicValidity(null);
            asset.setMaximumAssetEconomicValidityOverridden(false);
        } else {
            Calendar tempMAEVCalendar = Calendar.getInstance();
            tempMAEVCalendar.setTime(tempMAEV);

            if (!Boolean.TRUE.equals(asset.getMaximumAssetEconomicValidityOverridden())) {
                // The year is written only when it is missing or different, so an unchanged value
                // is left alone.
                if (asset.getMaximumAssetEconomicValidity() == null ||
                        tempMAEVCalendar.get(Calendar.YEAR) != asset.getMaximumAssetEconomicValidity())
                {
                    asset.setMaximumAssetEconomicValidity(tempMAEVCalendar.get(Calendar.YEAR));
                }
            } else {
                if (asset.getMaximumAssetEconomicValidity() != null &&
                        tempMAEVCalendar.get(Calendar.YEAR) == asset.getMaximumAssetEconomicValidity())
                {
                    // the field maximumAssetEconomicValidityOverridden needs to be reset
                    asset.setMaximumAssetEconomicValidityOverridden(false);
                }
            }
        }
    }

    private boolean canStoreInitials(CollateralAsset asset, boolean hasActivatedCollateral) {
        // asset must exists
        if (asset == null) {
            // A null asset cannot store initials.
            return false;
        }
        // asset must have activated collateral
        if (!hasActivatedCollateral) {
            // When the caller already reports an activated collateral, the collateral scan is
            // skipped.
            if (!hasActivatedCollateral(asset)) {
                return false;
            }
        }
        // floating asset has not base value
        if (asset.isFloatingAsset()) {
            // Floating assets qualify without a base value. Non-floating assets also need a
            // non-null base value. For example, a non-floating asset with an activated collateral
            // but no base value returns false.
            return true;
        }
        if (asset.getBaseValue() == null) {
            return false;
        }
        return true;
    }

    private boolean hasActivatedCollateral(CollateralAsset asset) {
        if (asset == null) {
            return false;
        }
        // Returns true on the first collateral whose state equals the ACTIVATED text; an empty
        // collection gives false.
        for (Collateral collateral : asset.getCollaterals()) {
            if (Collateral.States.ACTIVATED.getText().equals(collateral.getState())) {
                return true;
            }
        }
        return false;
    }

    private void setActualValuation(CollateralAsset asset, boolean eodMode) {
        // A non-null result from findIfActualValuationChanged is treated as the new actual
        // valuation; null leaves the asset untouched.
        Evaluation newActual = valuationManager.findIfActualValuationChanged(asset);
        if (newActual != null) {
            // The asset is reloaded by id. The link, saves and date update that follow act on the
            // instance find returns, not on the caller's object.
            asset = find(CollateralAsset.class, asset.getId());
            // save the new Actual Valuation
            newActual.setCollateralAsset(asset);
            // The evaluation is saved with its asset link first. After that the asset is pointed
            // at it and saved too.
            save(newActual, MethodExecutionContextTreadLocal.get());

            // Update the Actual Valuation reference
            asset.setActualValuation(newActual);
            save(asset, MethodExecutionContextTreadLocal.get());

            // Evaluated / Re-monitored date
            if ((asset.getCollateralTypeSettings() != null) &&
                    (asset.getCollateralTypeSettings().getMonitoringRequired() != null) &&
                    (asset.getCollateralTypeSettings().getMonitoringRequired()))
            {
                asset.setDateOfLastMonitoring(newActual.getEvaluationFinishedDate());
            }

            // Follow-up logic for the changed actual valuation runs with the same eodMode flag.
            valuationManager.logicOnActualValuationChange(asset, eodMode);
        }
    }

    private void refreshFromSubtypeSetting(CollateralAsset asset) {
        // Copies the flag only when the settings are already loaded, so this step never triggers a
        // lazy load by itself.
        if (asset.getCollateralTypeSettings() != null &&
            Hibernate.isInitialized(asset.getCollateralTypeSettings()))
        {
            asset.setInsuranceNeeded(asset.getCollateralTypeSettings().getInsuranceNeeded());
        }
    }

    /**
     * Converts amounts held in the asset currency into base currency with RateHelper.exchange.
     * FunctionalUnit assets also get their replacement and future values converted, then every
     * asset gets its base value and limit fixed amount converted.
     */
    public void calculateBCCY(CollateralAsset asset) {
        // calculate also asset specific fields in BCCY
        if (asset instanceof FunctionalUnit) {
            ((FunctionalUnit) asset).setReplacementValueBCCY(RateHelper.getInstance()
                    .exchange(((FunctionalUnit) asset).getReplacementValue(), asset.getCurrency()));
            ((FunctionalUnit) asset).setFutureValueBCCY(RateHelper.getInstance()
                    .exchange(((FunctionalUnit) asset).getFutureValue(), asset.getCurrency()));
        }

        // Base Value (BCCY)
        asset.setBaseValueBCCY(RateHelper.getInstance().exchange(asset.getBaseValue(), asset.getCurrency()));
        // Limit Fixed Amount (BCCY)
        asset.setLimitFixedAmountBCCY(RateHelper.getInstance().exchange(asset.getLimitFixedAmount(), asset.getCurrency()));
    }

    @Override
    public void calculateRealEstateDescription(PropertyCertificate propertyCertificate) {
        // Hibernate.isInitialized returns true for null, so the following null check is what keeps
        // a certificate without a functional unit out. Otherwise the unit's items are loaded and
        // saved with fresh descriptions.
        if (Hibernate.isInitialized(propertyCertificate.getFunctionalUnit()) && propertyCertificate.getFunctionalUnit() != null) {
            fetchAssetItems(propertyCertificate.getFunctionalUnit());
            saveAssetItems(propertyCertificate.getFunctionalUnit());
        }
    }

    /**
     * Saves all asset items.
     *
     * @param asset
     */
    private void saveAssetItems(CollateralAsset asset) {
        // A null or empty item collection saves nothing. Each item's description is recalculated
        // before the save, so the stored row carries it. The two false flags are passed to the
        // crud manager as they stand.
        if (CollectionUtils.isNotEmpty(asset.getAssetItems())) {
            for (CollateralAssetItem assetItem : asset.getAssetItems()) {
                descriptionManager.calculateDescription(assetItem);
                getCrudManager().save(assetItem, MethodExecutionContextTreadLocal.get(), false, false);
            }
        }
    }

    // *****************************************************************************************************
    // SUPPLIER METHODS
    // *****************************************************************************************************

    @Override
    public CollateralAsset refreshAssetWithSave(CollateralAsset parmAsset) {
        // A null argument returns null.
        if (parmAsset == null) {
            return null;
        }

        // Pending changes are flushed first, so the queries made during the refresh read the
        // current database state.
        getEntityManager().flush();

        // The refresh runs in non-end-of-day mode, so the rank check, monitoring-validity date
        // logic and authorization flags use their interactive settings.
        CollateralAsset asset = refreshAsset(parmAsset, false);
        // The modeling entity is read from the caller's object and reused for both the asset and
        // the collateral saves below.
        ModelingEntity currentModelingEntity = parmAsset.getCurrentModeling();

        // Asset items are loaded if needed and saved with recalculated descriptions before the
        // asset itself is saved.
        fetchAssetItems(asset);
        saveAssetItems(asset);

        asset = CollateralAssetBatchHelper.getImplementation(asset);
        // The asset is saved through collateralAssetManager together with the modeling entity, not
        // through the plain save used for the other relations.
        collateralAssetManager.save(asset, currentModelingEntity, MethodExecutionContextTreadLocal.get());

        // Each related collection is saved only when it is already initialized, so nothing is
        // loaded just to be saved. The loop runs over a HashSet copy, not over the entity's own
        // collection.
        if (Hibernate.isInitialized(asset.getValuations())
                && CollectionUtils.isNotEmpty(asset.getValuations())) {
            Set<Evaluation> entities = Sets.newHashSet(asset.getValuations());
            for (Evaluation evaluation : entities) {
                // An evaluation is saved only when find returns a different object for its id,
                // meaning the one in the collection is not the instance held by the persistence
                // context.
                if (evaluation != find(Evaluation.class, evaluation.getId())) {
                    super.save(evaluation, MethodExecutionContextTreadLocal.get());
                }
            }
        }

        if (Hibernate.isInitialized(asset.getCollaterals())
                && CollectionUtils.isNotEmpty(asset.getCollaterals())) {
            Set<Collateral> entities = Sets.newHashSet(asset.getCollaterals());
            for (Collateral collateral : entities) {
                // Collaterals go through collateralManager with the modeling entity. Pledges,
                // insurances and shared-item links use the inherited save.
                collateralManager.save(collateral, currentModelingEntity, MethodExecutionContextTreadLocal.get());
            }
        }

        if (Hibernate.isInitialized(asset.getThirdPartyPledges())
                && CollectionUtils.isNotEmpty(asset.getThirdPartyPledges())) {
            Set<ThirdPartyPledge> entities = Sets.newHashSet(asset.getThirdPartyPledges());
            for (ThirdPartyPledge thirdPartyPledge : entities) {
                super.save(thirdPartyPledge, MethodExecutionContextTreadLocal.get());
            }
        }

        if (Hibernate.isInitialized(asset.getInsurances())
                && CollectionUtils.isNotEmpty(asset.getInsurances())) {
            Set<Insurance> entities = Sets.newHashSet(asset.getInsurances());
            for (Insurance insurance : entities) {
                // Each insurance gets its description and authorization XML recalculated before it
                // is saved.
                descriptionManager.calculateDescription(insurance);
                attributeManager.calculateAuthorizationXml(insurance);
                super.save(insurance, MethodExecutionContextTreadLocal.get());
            }
        }

        // For a functional unit, both directions of the shared-items link (impacted units and
        // units it shares items with) are saved, again only when loaded.
        if (asset instanceof FunctionalUnit) {
            FunctionalUnit functionalUnit = (FunctionalUnit) asset;
            if (Hibernate.isInitialized(functionalUnit.getImpactedFUs())
                    && CollectionUtils.isNotEmpty(functionalUnit.getImpactedFUs())) {
                Set<FunctionalUnitSharedItemsImp> entities = Sets.newHashSet(functionalUnit.getImpactedFUs());
                for (FunctionalUnitSharedItemsImp functionalUnitSharedItemsImp : entities) {
                    super.save(functionalUnitSharedItemsImp, MethodExecutionContextTreadLocal.get());
                }
            }
            if (Hibernate.isInitialized(functionalUnit.getHasSharedItemsWith())
                    && CollectionUtils.isNotEmpty(functionalUnit.getHasSharedItemsWith())) {
                Set<FunctionalUnitSharedItemsImp> entities = Sets.newHashSet(functionalUnit.getHasSharedItemsWith());
                for (FunctionalUnitSharedItemsImp functionalUnitSharedItemsImp : entities) {
                    super.save(functionalUnitSharedItemsImp, MethodExecutionContextTreadLocal.get());
                }
            }
        }

        // Returns the refreshed implementation instance, which may differ from parmAsset.
        return asset;
    }

    private void saveRankChanges(CollateralAsset asset) {
        // A separate EntityManager reads the stored rank straight from the database, not the value
        // already changed in the current persistence context. getSingleResult throws when the
        // collateral row is absent, so every collateral here must already be stored.
        EntityManager em = getCrudManager().getEntityManagerFactory().createEntityManager();
        try {
            // for each collateral check if rank changed
            for (Collateral collateral : asset.getCollaterals()) {
                TypedQuery<BigDecimal> query = em.createQuery(
                    "select c.rank from Collateral c where c.id = :collId", BigDecimal.class);
                query.setParameter("collId", collateral.getId());
                BigDecimal rank = query.getSingleResult();

                // if rank changed, save the collateral
                if ((rank == null && collateral.getRank() != null) ||
                        (rank != null && collateral.getRank() == null) ||
                        (rank != null && collateral.getRank() != null && rank.compareTo(collateral.getRank()) != 0))
                {
                    save(collateral, MethodExecutionContextTreadLocal.get());
                }
            }
        } finally {
            // The extra EntityManager is cleared and closed in finally. A failure there is logged,
            // not rethrown.
            try {
                em.clear();
                em.close();
            } catch (Exception e) {
                LOGGER.error("", e);
            }
        }
    }

    private CollateralAsset refreshCollateral(CollateralAsset asset, boolean eodMode) {
        // An asset without collaterals skips the whole block and is returned without the merge.
        if (CollectionUtils.isNotEmpty(asset.getCollaterals())) {
            // The database rank comparison runs only outside end-of-day mode.
            if (!eodMode) {
                saveRankChanges(asset);
            }

            // make the current asset managed (merge)
            asset = save(asset, MethodExecutionContextTreadLocal.get());

            for (Collateral collateral : asset.getCollaterals()) {
                // The settings below go to the instance refreshCollateral returns, which is bound
                // to the loop variable.
                collateral = collateralManager.refreshCollateral(collateral, eodMode, asset.getCurrency());

                /*
                 * Calculate HZL information
                 */
                asset = CollateralAssetBatchHelper.getImplementation(asset);
                if (asset instanceof FunctionalUnit) {
                    // HZL eligibility is true only when underConstruction is exactly FALSE, and
                    // null counts as not eligible. The final flag also needs the user's
                    // non-eligible choice not to be TRUE. For example, underConstruction false
                    // with choice null makes both flags true.
                    collateral.setHzlEligible(BooleanUtils.isFalse(((FunctionalUnit) asset).getUnderConstruction()));
                    collateral.setFinalHzlEligible(BooleanUtils.isTrue(collateral.getHzlEligible()) &&
                        !BooleanUtils.isTrue(((FunctionalUnit) asset).getHzlNonEligibleByUserChoice()));
                }

                descriptionManager.calculateDescriptionWithoutAssetCalc(collateral);
                descriptionManager.calculateLoanPartnersDescription(collateral);
                // Authorization XML uses the inverse of eodMode, the same as for the asset.
                attributeManager.calculateAuthorizationXml(collateral, !eodMode);
            }
        }
        return asset;
    }

    @Override
    public Collateral refreshAsset(Collateral collateral) {
        // Loads the collateral's asset if needed, refreshes it in non-end-of-day mode and stores
        // the result back on the collateral. Unlike refreshAssetWithSave, no explicit asset save
        // step follows here.
        collateral = fetchCollateral(collateral);
        collateral.setCollateralAsset(refreshAsset(collateral.getCollateralAsset(), false));

        return collateral;
    }

    @Override
    public ThirdPartyPledge refreshAssetWithSave(ThirdPartyPledge thirdPartyPledge) {
        // The pledge is saved first and its asset loaded afterwards; the asset id does not change,
        // so the refresh with save acts on the pledge's current asset.
        thirdPartyPledge = super.save(thirdPartyPledge, MethodExecutionContextTreadLocal.get());
        // fetch underlying collateral assets (id will not change)
        thirdPartyPledge = fetchThirdPartyPledge(thirdPartyPledge);

        thirdPartyPledge.setCollateralAsset(refreshAssetWithSave(thirdPartyPledge.getCollateralAsset()));

        descriptionManager.calculateDescription(thirdPartyPledge);

        return thirdPartyPledge;
    }

    @Override
    public Insurance refreshAssetWithSave(Insurance insurance) {
        // The insurance is refreshed with the true flag and saved before its assets are loaded, so
        // the assets see the saved instance.
        insuranceManager.refreshInsurance(insurance, true);
        insurance = super.save(insurance, MethodExecutionContextTreadLocal.get());
        // fetch underlying collateral assets (id will not change)
        insurance = fetchInsurance(insurance);

        if (CollectionUtils.isNotEmpty(insurance.getAssets())) {
            Set<CollateralAsset> assets = Sets.newHashSet(insurance.getAssets());
            for (CollateralAsset asset : assets) {
                // we need to refresh Collateral Asset
                asset = collateralAssetManager.findCollateralAssetEagerly(asset.getId());
                asset.getInsurances().add(insurance);
                refreshAssetWithSave(asset);
            }

            // write the asset changes to the database
            getEntityManager().flush();
        }

        descriptionManager.calculateDescription(insurance);

        return insurance;
    }

    @Override
    public FunctionalUnitSharedItemsImp refreshAssetWithSave(FunctionalUnitSharedItemsImp functionalUnitSharedItemsImp) {
        // Saves the shared-items link, loads its functional unit if needed, then refreshes and
        // saves that unit through the asset path.
        functionalUnitSharedItemsImp = super.save(functionalUnitSharedItemsImp, MethodExecutionContextTreadLocal.get());
        // fetch underlying functional unit (id will not change)
        functionalUnitSharedItemsImp = fetchFunctionalUnitSharedItemsImp(functionalUnitSharedItemsImp);

        functionalUnitSharedItemsImp.setFunctionalUnit((FunctionalUnit) refreshAssetWithSave(functionalUnitSharedItemsImp
                .getFunctionalUnit()));

        return functionalUnitSharedItemsImp;
    }

    public Evaluation refreshAssetWithSave(Evaluation evaluation) {
        // Saves the evaluation, loads its asset if needed, then refreshes and saves the asset and
        // links the result back.
        evaluation = super.save(evaluation, MethodExecutionContextTreadLocal.get());
        // fetch underlying collateral asset (id will not change)
        evaluation = fetchEvaluation(evaluation);

        evaluation.setCollateralAsset(refreshAssetWithSave(evaluation.getCollateralAsset()));

        return evaluation;
    }

    @Override
    public CollateralAssetItem refreshAssetWithSave(CollateralAssetItem collateralAssetItem) {
        // Saves the item, loads its owning asset through a fetch join if needed, then refreshes
        // and saves that asset.
        collateralAssetItem = super.save(collateralAssetItem, MethodExecutionContextTreadLocal.get());
        collateralAssetItem = fetchCollateralAssetItem(collateralAssetItem);

        collateralAssetItem.setAsset(refreshAssetWithSave(collateralAssetItem.getAsset()));
        return collateralAssetItem;
    }

    @Override
    public Boolean calculateMovableAssetItemDepreciation(MovableAssetItem assetItem) {
        // Delegates to the base-value helper and returns its Boolean unchanged.
        return collateralAssetBatchBaseValue.calculateMovableAssetItemDepreciation(assetItem);
    }

    public Boolean calculateMovableAssetItemDepreciation(MovableAssetItem assetItem, Date evaluationDate) {
        // Same delegation, with an explicit evaluation date passed through.
        return collateralAssetBatchBaseValue.calculateMovableAssetItemDepreciation(assetItem, evaluationDate);
    }

    private void checkRevMaxHaircutChange(CollateralAsset asset) {

        CollateralSubtypeSettings settings =
                asset.getCollateralTypeSettings();

        // Without a revised maximum haircut there is nothing to apply.
        if (settings.getRevMaxHaircut() == null) return;

        // Stops when the revised maximum is less than or equal to the current maximum (compareTo
        // below 1). It continues when the revised value is larger or no maximum is set.
        if (settings.getMaxHaircut() != null &&
                settings.getRevMaxHaircut().compareTo(settings.getMaxHaircut()) < 1)
        {
            return;
        }

        if (asset.getGivenHaircut() != null && settings.getMaxHaircut() != null)
        {
            // BigDecimal.compareTo returns -1, 0 or 1, so the switch covers every outcome. For
            // example, with max 0.5 and revised 0.6: a given haircut of 0.5 becomes 0.6, 0.55
            // becomes 0.6, and 0.7 or 0.4 stay as they are.
            switch (asset.getGivenHaircut().compareTo(
                    settings.getMaxHaircut ()))
            {
                case 0:
                {
                    asset.setGivenHaircut(settings.getRevMaxHaircut ());
                    break;
                }

                case 1:
                {
                    if (asset.getGivenHaircut().
                            compareTo(settings.getRevMaxHaircut ()) < 0)
                    {
                        asset.setGivenHaircut(settings.getRevMaxHaircut ());
                    }

                    break;
                }
            }
        }

        // The settings entity itself takes the revised value and is saved. On later refreshes the
        // revised maximum then equals the maximum, and the method returns at the second check.
        settings.setMaxHaircut(settings.getRevMaxHaircut ());
        save(settings, MethodExecutionContextTreadLocal.get());
    }

    private void calculateActualHairCut(CollateralAsset asset, boolean eodMode) {
        // The revised maximum is applied first, so the haircut calculation sees the adjusted given
        // haircut.
        checkRevMaxHaircutChange(asset);
        // Issuer id and rating date are captured before the calculation, so the end-of-day branch
        // can detect whether the calculation changed them.
        Long currentIssuer = asset.getCurrentIssuerId();
        Date currentIssuerRatingDate = asset.getCurrentIssuerRatingDate();
        CollateralAssetBatchHairCut.HaircutCalculationResult haircutCalculationResult = collateralAssetBatchHairCut.calculateActualHairCut(asset, eodMode);
        BigDecimal originalActualHaircut = asset.getActualHaircut();
        BigDecimal newActualHaircut = haircutCalculationResult.actualHaircut;

        // A change is recorded only when a previous haircut existed and differs. A first-time
        // haircut (previously null) creates no evaluation.
        boolean changed = originalActualHaircut != null && originalActualHaircut.compareTo(newActualHaircut) != 0;
        asset.setActualHaircut(newActualHaircut);
        if (changed)
        {
            createHaircutEvaluation(asset, haircutCalculationResult.notes);
        }
        else if(asset.isReactivation())
        {
            // The note shows the haircut as a whole percentage: 0.255 becomes 25.5, rounded
            // half-up to "26".
            final String notes = universalLanguageManager.getValue("cscollateral/automaticHaircutNote17", getLanguage(), newActualHaircut.multiply(NullSafeBigDecimalMethod.HUNDRED).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString());
            createHaircutEvaluation(asset, notes);
            asset.setReactivation(false);
        }
        if(eodMode)
        {
            // In end-of-day runs an issuer change takes priority over a rating-date change, so at
            // most one issuer evaluation is created per refresh.
            if(currentIssuer == null && asset.getCurrentIssuerId() != null
                    || currentIssuer != null && !currentIssuer.equals(asset.getCurrentIssuerId()))
            {
                final String notes = universalLanguageManager.getValue("cscollateral/automaticHaircutNote16", getLanguage(), newActualHaircut.multiply(NullSafeBigDecimalMethod.HUNDRED).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString());
                createHValuationForIssuerChange(notes, asset);
            }
            else if(currentIssuerRatingDate == null && asset.getCurrentIssuerRatingDate() != null
                    || currentIssuerRatingDate != null && !currentIssuerRatingDate.equals(asset.getCurrentIssuerRatingDate()))
            {
                final String notes = universalLanguageManager.getValue("cscollateral/automaticHaircutNote15", getLanguage(), newActualHaircut.multiply(NullSafeBigDecimalMethod.HUNDRED).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString());
                createHValuationForIssuerChange(notes, asset);
            }
        }
    }

    private void createHValuationForIssuerChange(String notes, CollateralAsset asset) {
        // The evaluation finish date and the asset's last evaluation date both take the issuer
        // rating date, and the evaluation is marked as issuer-change related.
        createHaircutEvaluation(asset, notes, asset.getCurrentIssuerRatingDate(), Boolean.TRUE);
        asset.setDateOfLastEvaluation(asset.getCurrentIssuerRatingDate());
    }

    private String getLanguage()
    {
        // Falls back to "cz" when the context has no user id; otherwise uses the language code of
        // that user.
        String result = "cz";
        if (MethodExecutionContextTreadLocal.get().getUserId() != null)
        {
            User user = userManager.findUserById(MethodExecutionContextTreadLocal.get().getUserId());
            result = user.getLanguageCode();
        }
        return result;
    }

    private void createHaircutEvaluation(CollateralAsset asset, String notes) {
        // Plain haircut evaluations keep the helper's finish date and leave issuerChangeRelated
        // null.
        createHaircutEvaluation(asset, notes, null, null);
    }

    private void createHaircutEvaluation(CollateralAsset asset, String notes, Date evaluationFinishedDate, Boolean issuerChangeRelated) {
        final MethodExecutionContext context = MethodExecutionContextTreadLocal.get();

        final TransitionExecutionContext transitionExecutionContext = context.getTransitionExecutionContext();

        // Counts as based on manual evaluation only when the current transition is
        // "INITIAL-to-Active" on an Evaluation or RealEstateEvaluation descriptor. The flag is
        // passed to the history entry.
        final boolean basedOnManualEvaluation = transitionExecutionContext != null  &&
                ("cscollateral/Evaluation".equals(transitionExecutionContext.getBusinessEntityDescriptorId()) ||
                "cscollateral/RealEstateEvaluation".equals(transitionExecutionContext.getBusinessEntityDescriptorId())) &&
                "INITIAL-to-Active".equals(transitionExecutionContext.getTransitionId());

        // The helper builds the evaluation from the asset and notes; this method then overrides
        // the finish date (when given), the issuer flag and the evaluator before saving.
        final Evaluation evaluation = collateralAssetBatchHairCut.createHTypeEvaluationByHaircutChange(asset, notes);
        if(evaluationFinishedDate != null)
        {
            evaluation.setEvaluationFinishedDate(evaluationFinishedDate);
        }
        evaluation.setIssuerChangeRelated(issuerChangeRelated);
        // The explicit evaluator login is set after modifyEvaluator, so that login is what is
        // saved. It comes from the context user, or the system user when the context has none.
        valuationManager.modifyEvaluator(evaluation, false);
        evaluation.setEvaluator(userManager.findUserById(context.getUserId() != null ? context.getUserId() : User.SYSTEM_USER).getLoginName());
        evaluation.setCreatingByHaircutRule(true);
        save(evaluation, context);
        // History is created only after the evaluation is saved.
        valuationManager.createEvaluationHistory(evaluation, asset, "cscollateral/EvaluationHistory/manualEvaluation", basedOnManualEvaluation);
    }

    private CollateralAsset refreshRank(CollateralAsset asset) {
        // Delegates to the rank helper; the returned instance may differ from the argument.
        return collateralAssetBatchRank.refreshRank(asset);
    }

    private CollateralAsset refreshEligibilityRank(CollateralAsset asset) {
        return collateralAssetBatchRank.refreshEligibilityRank(asset);
    }

    private void calculateRealizableValue(CollateralAsset asset) {
        // The realizable value is computed in asset currency and then converted separately, so
        // both values come from the same rounded amount.
        BigDecimal realizableValue = calculateRealizableValue(asset.getBaseValue(), asset.getActualHaircut(), asset.getCurrency());
        BigDecimal realizableValueBCCY = RateHelper.getInstance().exchange(realizableValue, asset.getCurrency());

        asset.setRealizableValue(realizableValue);
        asset.setRealizableValueBCCY(realizableValueBCCY);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BigDecimal calculateRealizableValue(BigDecimal baseValue, BigDecimal actualHaircut, String currency) {
        // Multiplies base value by haircut, each passed through checkNull with zero as fallback,
        // rounds to two decimals half-up, then applies the currency's rounding. For example,
        // 1000000 and 0.65 give 650000.00; a null haircut gives zero.
        BigDecimal realizableValue = CollateralAssetBatchHairCut.checkNull(baseValue, BigDecimal.ZERO).multiply(CollateralAssetBatchHairCut.checkNull(actualHaircut, BigDecimal.ZERO)).setScale(2, RoundingMode.HALF_UP);
        return RateHelper.getInstance().round(currency, realizableValue);
    }

    private boolean between(Date startDate, Date endDate) {
        // Start must be present and on or before today. End may be missing, or must be on or after
        // today. The day-difference check makes the same calendar day match regardless of time.
        // For example, start yesterday with no end gives true.
        Date today = collateralAssetBatchHelper.getToday();

        return (startDate != null)
            && ((CSDateRuleUtil.getDifferenceInDaysWithCheck(today, startDate) == 0) || startDate.before(today))
            && ((endDate == null) || (CSDateRuleUtil.getDifferenceInDaysWithCheck(today, endDate) == 0) || endDate.after(today));
    }

    private void calculateRotationOfValuators(CollateralAsset asset)
    {
        // The previous flags are normalized so null counts as false. A history entry is written
        // whenever the value after the calculation is not equal to that normalized value, so a
        // null afterwards also counts as a change.
        final Boolean nextRotation = Boolean.TRUE.equals(asset.getNextRotation());
        final Boolean rotationBreach = Boolean.TRUE.equals(asset.getBreachOfRotation());

        valuationManager.calculateRotationOfValidators(asset);

        if (!nextRotation.equals(asset.getNextRotation())) {
            createCollateralAssetHistoryItem(asset, CollateralAssetHistoryItem.TransitionsForHistory.MODIFY,
                    String.format("%s: %s -> %s", universalLanguageManager.getValue("cscollateral/312198354222", getLanguage()), nextRotation, asset.getNextRotation()));
        }

        if (!rotationBreach.equals(asset.getBreachOfRotation())) {
            createCollateralAssetHistoryItem(asset, CollateralAssetHistoryItem.TransitionsForHistory.MODIFY,
                    String.format("%s: %s -> %s", universalLanguageManager.getValue("cscollateral/312198354322", getLanguage()), rotationBreach, asset.getBreachOfRotation()));
        }
    }

    private void createCollateralAssetHistoryItem(CollateralAsset asset, CollateralAssetHistoryItem.TransitionsForHistory transition, String description)
    {
        // History rows name the asset as both source and target. The description holds the label
        // with the old and new values, formatted as "label: old -> new".
        final CollateralAssetHistory history = new CollateralAssetHistory();
        EntityUtil.setBaseFields(history);
        history.setEntity(asset);
        history.setTransition(transition.getText());
        history.setTargetEntity(asset.getBusinessEntityDescriptorId());
        history.setTargetId(asset.getId());
        history.setSourceEntity(asset.getBusinessEntityDescriptorId());
        history.setTargetDescription(description);
        save(history, MethodExecutionContextTreadLocal.get());
    }

    private void calculateValidValuation(CollateralAsset asset) {
        // True when the last evaluation is on or before today and the expected revaluation is
        // missing or not yet passed. For example, an expected revaluation dated yesterday gives
        // false.
        asset.setValidValuation(between(asset.getDateOfLastEvaluation(), asset.getDateOfExpectedRevaluation()));
    }

    private void calculateValidMonitoring(CollateralAsset asset) {
        // asset must have collateralTypeSettings
        if (asset.getCollateralTypeSettings() == null) {
            return;
        }
        asset = CollateralAssetBatchHelper.getImplementation(asset);

        boolean monitoringValidity = false;
        // When monitoring is not required (false or null), the flag is false; otherwise the same
        // date window as for valuation is applied.
        if (Boolean.TRUE.equals(asset.getCollateralTypeSettings().getMonitoringRequired())) {
            monitoringValidity = between(asset.getDateOfLastMonitoring(), asset.getDateOfExpectedMonitoring());
        }
        asset.setValidMonitoring(monitoringValidity);
    }

    private void calculateValidInsurance(CollateralAsset asset) {
        // True only for NOT_REQUIRED, COVERED_BY_INDIVIDUAL or COVERED_BY_UMBRELLA, compared by
        // their text; any other value, including null, gives false.
        asset.setValidInsurance(Arrays
            .asList(Insurance.CoverageTypes.NOT_REQUIRED.getText(),
                Insurance.CoverageTypes.COVERED_BY_INDIVIDUAL.getText(),
                Insurance.CoverageTypes.COVERED_BY_UMBRELLA.getText())
            .contains(asset.getInsuranceCoverageType()));
    }

    @SuppressWarnings("unused")
    private boolean hasValidUmbrellaInsurance()
    {
        final Date today = collateralAssetBatchHelper.getToday();

        List<UmbrellaInsurance> umbrellaInsurances = getCrudManager()
                .runJPQLQuery(
                        "select ui from UmbrellaInsurance ui where ui.validFrom <= ? and (ui.validTo is null or ui.validTo >= ?)",
                        UmbrellaInsurance.class,
                        new Object[] { today, today
                        }
                        );

        return (umbrellaInsurances.size() > 0);
    }

    public Boolean isValueEditable(CollateralAsset asset, Boolean isValuation) {
        // Loads settings, collaterals and valuations if needed. Any collateral in state
        // "activated" makes the value not editable.
        fetchAssetValuation(asset);
        if (CollectionUtils.isNotEmpty(asset.getCollaterals())) {
            for (Collateral collateral :asset.getCollaterals()) {
                if ("activated".equals(collateral.getState())) {
                    return Boolean.FALSE;
                }
            }
        }
        if (CollectionUtils.isNotEmpty(asset.getValuations())) {
            for (Evaluation evaluation : asset.getValuations()) {
                // Only Active evaluations block editing. For a valuation, a type not starting with
                // "H" (case-insensitive) blocks, while a null type does not. Otherwise only the
                // exact type "H" blocks.
                if ("Active".equals(evaluation.getState())) {
                    if (isValuation) {
                        if (evaluation.getEvaluationType() != null && !evaluation.getEvaluationType().toUpperCase().startsWith("H")) {
                            return Boolean.FALSE;
                        }
                    } else {
                        if ("H".equals(evaluation.getEvaluationType())) {
                            return Boolean.FALSE;
                        }
                    }
                }
            }
        }
        return Boolean.TRUE;
    }

    public CollateralAsset fetchAssetValuation(CollateralAsset asset) {
        // Already-initialized associations keep their in-memory content. Only missing ones are
        // joined in the id query and copied onto the given instance, which is returned. No match
        // leaves the instance unchanged.
        boolean collateralTypeSettingsOk = Hibernate.isInitialized(asset.getCollateralTypeSettings());
        boolean collateralsOk = Hibernate.isInitialized(asset.getCollaterals());
        boolean valuationsOk = Hibernate.isInitialized(asset.getValuations());

        if (asset.getId() == null || collateralTypeSettingsOk && collateralsOk && valuationsOk) {
            return asset;
        }

        Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("assetId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("assetId", asset.getId());
        List<Join> joins = Lists.newArrayList();

        if (!collateralTypeSettingsOk) {
            joins.add(new Join("collateralTypeSettings"));
        }

        if (!collateralsOk) {
            joins.add(new Join("collaterals"));
        }

        if (!valuationsOk) {
            joins.add(new Join("valuations"));
        }

        List<CollateralAsset> entities = getCrudManager().findByExpression(CollateralAsset.class, filter, null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(entities)) {
            if (!collateralTypeSettingsOk) {
                asset.setCollateralTypeSettings(entities.get(0).getCollateralTypeSettings());
            }

            if (!collateralsOk) {
                asset.setCollaterals(entities.get(0).getCollaterals());
            }

            if (!valuationsOk) {
                asset.setValuations(entities.get(0).getValuations());
            }
        }
        return asset;
    }

    @Override
    public CollateralAsset fetchAsset(CollateralAsset asset) {
        // Same lazy pattern as fetchAssetValuation, for settings, collaterals, actual valuation,
        // actual result and reductions.
        boolean collateralTypeSettingsOk = Hibernate.isInitialized(asset.getCollateralTypeSettings());
        boolean collateralsOk = Hibernate.isInitialized(asset.getCollaterals());
        boolean actualValuationOk = Hibernate.isInitialized(asset.getActualValuation());
        boolean actualResultOk = Hibernate.isInitialized(asset.getActualResult());
        boolean reductionsOk = Hibernate.isInitialized(asset.getReductions());

        // An unsaved asset, or one with everything loaded, is returned without a query.
        if (asset.getId() == null || collateralTypeSettingsOk && collateralsOk && actualValuationOk && actualResultOk && reductionsOk) {
            return asset;
        }

        Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("assetId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("assetId", asset.getId());
        List<Join> joins = Lists.newArrayList();

        if (!collateralTypeSettingsOk) {
            joins.add(new Join("collateralTypeSettings"));
        }

        if (!collateralsOk) {
            joins.add(new Join("collaterals"));
        }

        if (!actualValuationOk) {
            joins.add(new Join("actualValuation"));
        }

        if (!actualResultOk) {
            joins.add(new Join("actualResult"));
        }

        if (!reductionsOk) {
            joins.add(new Join("reductions"));
        }

        List<CollateralAsset> entities = getCrudManager().findByExpression(CollateralAsset.class, filter, null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(entities)) {
            CollateralAsset newAsset = entities.get(0);

            if (!collateralTypeSettingsOk) {
                asset.setCollateralTypeSettings(newAsset.getCollateralTypeSettings());
            }

            if (!collateralsOk) {
                asset.setCollaterals(newAsset.getCollaterals());
            }

            // When the actual valuation is loaded here, the last evaluation date is derived from
            // its finish date (null without a valuation), and the valuation is linked back to this
            // instance instead of the query's copy.
            if (!actualValuationOk) {
                Evaluation actualValuation = newAsset.getActualValuation();
                asset.setActualValuation(actualValuation);

                asset.setDateOfLastEvaluation(actualValuation != null ? actualValuation.getEvaluationFinishedDate() : null);

                if (actualValuation != null) {
                    actualValuation.setCollateralAsset(asset);
                }
            }

            if (!actualResultOk) {
                AssetAllocationResult actualResult = newAsset.getActualResult();
                asset.setActualResult(actualResult);
            }

            if (!reductionsOk) {
                asset.setReductions(newAsset.getReductions());
            }
        }

        return asset;
    }

    @Override
    public CollateralAsset fetchAssetItems(CollateralAsset asset) {
        // Loads asset items only for a stored asset whose items are not yet initialized, and
        // copies them onto the given instance.
        if (asset.getId() == null || Hibernate.isInitialized(asset.getAssetItems())) {
            return asset;
        }

        Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entityId", asset.getId());
        List<Join> joins = Lists.newArrayList(new Join("assetItems"));

        List<CollateralAsset> entities = getCrudManager().findByExpression(CollateralAsset.class, filter, null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(entities)) {
            asset.setAssetItems(entities.get(0).getAssetItems());
        }

        return asset;
    }

    public CollateralAsset fetchMovableAsset(CollateralAsset asset) {
        // Same lazy pattern, for asset items and valuations.
        boolean assetItemsOk = Hibernate.isInitialized(asset.getAssetItems());
        boolean valuationsOk = Hibernate.isInitialized(asset.getValuations());

        if (asset.getId() == null || assetItemsOk && valuationsOk) {
            return asset;
        }

        Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entityId", asset.getId());
        List<Join> joins = Lists.newArrayList();

        if (!assetItemsOk) {
            joins.add(new Join("assetItems"));
        }

        if (!valuationsOk) {
            joins.add(new Join("valuations"));
        }

        List<CollateralAsset> entities = getCrudManager().findByExpression(CollateralAsset.class, filter, null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(entities)) {
            if (!assetItemsOk) {
                asset.setAssetItems(entities.get(0).getAssetItems());
            }

            if (!valuationsOk) {
                asset.setValuations(entities.get(0).getValuations());
            }
        }

        return asset;
    }

    public CollateralAsset fetchInsurances(CollateralAsset asset) {
        // Loads insurances only for a stored asset whose insurances are not yet initialized;
        // otherwise the instance is returned as is.
        if (asset.getId() == null || Hibernate.isInitialized(asset.getInsurances())) {
            return asset;
        }

        Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entityId", asset.getId());
        List<Join> joins = Lists.newArrayList(new Join("insurances"));

        List<CollateralAsset> entities = getCrudManager().findByExpression(CollateralAsset.class, filter, null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(entities)) {
            asset.setInsurances(entities.get(0).getInsurances());
        }

        return asset;
    }

    @Override
    public CollateralAsset fetchValuations(CollateralAsset asset) {
        // Delegates without forcing, so loaded valuations are kept.
        return fetchValuations(asset, false);
    }

    public CollateralAsset fetchValuations(CollateralAsset asset, boolean forceFetch) {
        // With forceFetch the valuations are reloaded from the database even when already
        // initialized, replacing the in-memory collection.
        if (!forceFetch && (asset.getId() == null || Hibernate.isInitialized(asset.getValuations()))) {
            return asset;
        }

        Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entityId", asset.getId());
        List<Join> joins = Lists.newArrayList(new Join("valuations"));

        List<CollateralAsset> entities = getCrudManager().findByExpression(CollateralAsset.class, filter, null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(entities)) {
            asset.setValuations(entities.get(0).getValuations());
        }

        return asset;
    }

    @Override
    public Collateral fetchCollateral(Collateral collateral) {
        // Loads the collateral's asset only when the collateral is stored and the asset reference
        // is not initialized.
        if (collateral.getId() == null || Hibernate.isInitialized(collateral.getCollateralAsset())) {
            return collateral;
        }

        Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entityId", collateral.getId());
        List<Join> joins = Lists.newArrayList(new Join("collateralAsset"));

        List<Collateral> entities = getCrudManager().findByExpression(Collateral.class, filter, null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(entities)) {
            collateral.setCollateralAsset(entities.get(0).getCollateralAsset());
        }

        return collateral;
    }

    public Collateral fetchCollateralType(Collateral collateral) {
        // Skips the query when the asset is loaded, present and has its settings loaded. Otherwise
        // both the asset and the nested settings path are joined in one query by collateral id.
        if (collateral.getId() == null || Hibernate.isInitialized(collateral.getCollateralAsset())
                && collateral.getCollateralAsset() != null && Hibernate.isInitialized(collateral.getCollateralAsset().getCollateralTypeSettings())) {
            return collateral;
        }

        Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("assetId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("assetId", collateral.getId());
        List<Join> joins = Lists.newArrayList(new Join("collateralAsset"),
                new Join("collateralAsset.collateralTypeSettings"));

        List<Collateral> entities = getCrudManager().findByExpression(Collateral.class, filter, null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(entities)) {
            collateral.setCollateralAsset(entities.get(0).getCollateralAsset());
        }

        return collateral;
    }

    @Override
    public ThirdPartyPledge fetchThirdPartyPledge(ThirdPartyPledge thirdPartyPledge) {
        // Loads the pledge's asset only when the pledge is stored and the reference is not
        // initialized.
        if (thirdPartyPledge.getId() == null || Hibernate.isInitialized(thirdPartyPledge.getCollateralAsset())) {
            return thirdPartyPledge;
        }

        Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entityId", thirdPartyPledge.getId());
        List<Join> joins = Lists.newArrayList(new Join("collateralAsset"));

        List<ThirdPartyPledge> entities = getCrudManager().findByExpression(ThirdPartyPledge.class, filter, null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(entities)) {
            thirdPartyPledge.setCollateralAsset(entities.get(0).getCollateralAsset());
        }

        return thirdPartyPledge;
    }

    @Override
    public Insurance fetchInsurance(Insurance insurance) {
        // Loads the insurance's assets only when the insurance is stored and the collection is not
        // initialized.
        if (insurance.getId() == null || Hibernate.isInitialized(insurance.getAssets())) {
            return insurance;
        }

        Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entityId", insurance.getId());
        List<Join> joins = Lists.newArrayList(new Join("assets"));

        List<Insurance> entities = getCrudManager().findByExpression(Insurance.class, filter, null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(entities)) {
            insurance.setAssets(entities.get(0).getAssets());
        }

        return insurance;
    }

    @Override
    public FunctionalUnitSharedItemsImp fetchFunctionalUnitSharedItemsImp(
            FunctionalUnitSharedItemsImp functionalUnitSharedItemsImp) {
        // Loads the functional unit only when the link is stored and the unit is not initialized.
        if (functionalUnitSharedItemsImp.getId() == null || Hibernate.isInitialized(functionalUnitSharedItemsImp.getFunctionalUnit())) {
            return functionalUnitSharedItemsImp;
        }

        Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entityId", functionalUnitSharedItemsImp.getId());
        List<Join> joins = Lists.newArrayList(new Join("functionalUnit"));

        List<FunctionalUnitSharedItemsImp> entities = getCrudManager().findByExpression(FunctionalUnitSharedItemsImp.class, filter, null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(entities)) {
            functionalUnitSharedItemsImp.setFunctionalUnit(entities.get(0).getFunctionalUnit());
        }

        return functionalUnitSharedItemsImp;
    }

    public Evaluation fetchEvaluation(Evaluation evaluation) {
        // Loads the evaluation's asset only when the evaluation is stored and the asset is not
        // initialized.
        if (evaluation.getId() == null || Hibernate.isInitialized(evaluation.getCollateralAsset())) {
            return evaluation;
        }

        Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entityId", evaluation.getId());
        List<Join> joins = Lists.newArrayList(new Join("collateralAsset"));

        List<Evaluation> entities = getCrudManager().findByExpression(Evaluation.class, filter, null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(entities)) {
            evaluation.setCollateralAsset(entities.get(0).getCollateralAsset());
        }

        return evaluation;
    }

    @Override
    public CollateralAssetItem fetchCollateralAssetItem(CollateralAssetItem collateralAssetItem) {
        if (collateralAssetItem.getId() == null || Hibernate.isInitialized(collateralAssetItem.getAsset())) {
            return collateralAssetItem;
        }

        // The JPQL names the item's runtime class, so the query targets that subclass, and the
        // left join fetch loads the asset. A null result leaves the item unchanged.
        CollateralAssetItem assetItem = runJPQLQueryWithSingleResult("select a from "
                + collateralAssetItem.getClass().getSimpleName() + " a left join fetch a.asset b where a.id = ?",
                collateralAssetItem.getClass(), collateralAssetItem.getId());

        if (assetItem != null) {
            collateralAssetItem.setAsset(assetItem.getAsset());
        }

        return collateralAssetItem;
    }

    public KondorSecurityPrice getKondorSecurityPriceByIsin(String isin)
    {
        // Looks up the price row by ISIN as a single result.
        final String jpql = "from " + KondorSecurityPrice.class.getSimpleName() + " where isin = ?";
        return runJPQLQueryWithSingleResult(jpql, KondorSecurityPrice.class, isin);
    }

    public SecurityAsset doUpdatePubliclyTradedSecurities(final Long securityAssetId) {

        final SecurityAsset securityAsset = getCrudManager().find(SecurityAsset.class, securityAssetId);

        List<CSValidationMessage> validationMessages = new ArrayList<>();

        BigDecimal baseValue = BigDecimal.ZERO;
        Boolean foundByIsin = false;
        // Items that are not security items add an EMSG69 warning and are skipped. Warnings are
        // collected for every item, not thrown at once.
        for (CollateralAssetItem collateralAssetItem : securityAsset.getAssetItems())
        {
            collateralAssetItem = CollateralAssetBatchHelper.getImplementation(collateralAssetItem);

            if(!(collateralAssetItem instanceof SecurityAssetItem))
            {
                validationMessages.add(new CSValidationMessage("EMSG69",
                        "CollateralAssetItem with id " + collateralAssetItem.getId() + " is not a SecurityAssetItem but " + collateralAssetItem.getClass().getSimpleName(),
                        collateralAssetItem, CSValidationMessage.ValidationSeverity.WARNING));
                continue;
            }

            final SecurityAssetItem securityAssetItem = (SecurityAssetItem)collateralAssetItem;
            // For publicly traded items, a missing ISIN adds EMSG68, and a non-empty ISIN with no
            // price row or null price adds EMSG53.
            if (securityAssetItem.getSecurityPubliclyTraded())
            {
                if(securityAssetItem.getIsin() == null)
                {
                    validationMessages.add(new CSValidationMessage("EMSG68",
                            "ISIN is null for security asset item with id: " + securityAssetItem.getId(),
                            collateralAssetItem, CSValidationMessage.ValidationSeverity.WARNING));
                }

                final KondorSecurityPrice kondorSecurityPrice = getKondorSecurityPriceByIsin(securityAssetItem.getIsin());

                if(StringUtils.isNotEmpty(securityAssetItem.getIsin()) && (kondorSecurityPrice == null || kondorSecurityPrice.getPrice() == null))
                {
                    validationMessages.add(new CSValidationMessage("EMSG53",
                            "There is no price available for the securityAsset or the securityAssetItem in the latest Kondor batch with isin " + securityAssetItem.getIsin(),
                            collateralAssetItem, CSValidationMessage.ValidationSeverity.WARNING));
                }

                BigDecimal price = null;
                if(kondorSecurityPrice != null){
                    // A differing currency is converted from the price currency into the asset
                    // currency. A conversion failure, or a missing currency on either side, adds
                    // EMSG52 and leaves the price null.
                    if(securityAsset.getCurrency() != null && kondorSecurityPrice.getCurrency() != null)
                    {
                        if(!org.apache.commons.lang3.StringUtils.equals(securityAsset.getCurrency(), kondorSecurityPrice.getCurrency()))
                        {
                            try
                            {
                                price = RateHelper.getInstance().exchange(kondorSecurityPrice.getCurrency(), securityAsset.getCurrency(), kondorSecurityPrice.getPrice());
                            }
                            catch (Exception e)
                            {
                                validationMessages.add(new CSValidationMessage("EMSG52",
                                        "No currency for security asset with id " + securityAsset.getId(),
                                        collateralAssetItem, CSValidationMessage.ValidationSeverity.WARNING));
                            }
                        }
                        else
                        {
                            price = kondorSecurityPrice.getPrice();
                        }
                    }
                    else
                    {
                        validationMessages.add(new CSValidationMessage("EMSG52",
                                "No currency for security asset with id " + securityAsset.getId(),
                                collateralAssetItem, CSValidationMessage.ValidationSeverity.WARNING));
                    }
                }

                if(securityAssetItem.getItemNumber() == null)
                {
                    validationMessages.add(new CSValidationMessage("EMSG51",
                                "The value of the security asset number field is not defined.",
                                collateralAssetItem, CSValidationMessage.ValidationSeverity.WARNING));
                }

                if(price != null && securityAssetItem.getItemNumber() != null ){
                    // Value is price times the item number scaled to six decimals. For example, a
                    // price of 12.5 and 100 items give 1250.0000000.
                    BigDecimal newValue = price.multiply(securityAssetItem.getItemNumber().setScale(6, BigDecimal.ROUND_HALF_UP));

                    // The item is saved only when the value is new or differs from the stored one.
                    if(newValue != null && (securityAssetItem.getValue() == null || newValue.compareTo(securityAssetItem.getValue()) != 0))
                    {
                        securityAssetItem.setPrice(price);
                        securityAssetItem.setValue(newValue);
                        save(securityAssetItem, getMethodExecutionContext());
                    }

                    // Set only when a value was computed. The sum feeds the asset's base value.
                    foundByIsin = true;
                    baseValue = baseValue.add(newValue != null ? newValue : BigDecimal.ZERO);
                }
            }
        }

        // All collected warnings are thrown together after the loop. The base value, evaluation
        // and processing flag below are then not reached.
        if(CollectionUtils.isNotEmpty(validationMessages))
        {
            throw new CSMultipleValidationException(validationMessages);
        }

        if(foundByIsin)
        {
            securityAsset.setBaseValue(baseValue);

            // The evaluation is built after the base value is set, so it copies the new total.
            final Evaluation newEvaluation = createEvaluation(securityAsset);
            save(newEvaluation, getMethodExecutionContext());

            // The evaluation is saved before and after these two calls, so changes they make to it
            // are stored. History is written only when the update reports it is needed.
            boolean createHistory = valuationManager.updateAssetOnEvaluationInsert(newEvaluation, true);
            valuationManager.modifyEvaluator(newEvaluation, false);

            save(newEvaluation, getMethodExecutionContext());
            if(createHistory)
            {
                valuationManager.createEvaluationHistory(newEvaluation, securityAsset, "cscollateral/EvaluationHistory/manualEvaluation", false);
            }
        }

        // The processing flag is added even when no price was found, as long as no warning was
        // raised.
        addProcessingFlag("KONDOR_SEC_IMPORT_PROCESSED", securityAsset);
        save(securityAsset, getMethodExecutionContext());

        return securityAsset;
    }

    private Evaluation createEvaluation(CollateralAsset securityAsset)
    {
        // A fresh active evaluation of type "T4" is created by "SYSTEM", with reevaluation as the
        // reason and the current system date as its finish date. Its appraisal method comes from
        // the subtype settings manager.
        final Evaluation newEvaluation = new Evaluation();
        newEvaluation.setCreateTime(new Date());
        newEvaluation.setCreateUser("SYSTEM");
        newEvaluation.setState(RealEstateEvaluation.State.ACTIVE.toString());
        newEvaluation.setBaseValue(securityAsset.getBaseValue());
        newEvaluation.setCollateralAsset(securityAsset);
        newEvaluation.setEvaluationCurrency(securityAsset.getCurrency());
        newEvaluation.setEvaluationReason(Evaluation.EvaluationReasons.REEVALUATION.getText());
        newEvaluation.setEvaluationType("T4");

        newEvaluation.setAppraisalMethod(EJBHelper.getInstance().getEjb(CollateralSubtypeSettingsManager.class).getDefaultAppraisalMethod(securityAsset.getCollateralTypeSettings()));
        newEvaluation.setEvaluationFinishedDate(SysDateUtil.getSysDate());

        return newEvaluation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Insurance replaceInsurance(Insurance insurance, MethodExecutionContext executionContext) {

        // The descriptor id is built from the source's runtime class simple name.
        Insurance copiedInsurance = new Insurance();
        copiedInsurance.setBusinessEntityDescriptorId("cscollateral/" + insurance.getClass().getSimpleName());

        copyInsurance(insurance, copiedInsurance);
        copyInsurancePartners(insurance, copiedInsurance, executionContext);

        // Existing monitorings are copied before the fresh ones are moved over, so a fresh
        // monitoring marked as actual replaces the copied actual one.
        copyExistingMonitorings(insurance, copiedInsurance);

        // Keeps the original's fresh monitorings, so they can be put back if the create transition
        // fails.
        Set<InsuranceMonitoring> reloadListIfException = new HashSet<>();
        redirectNewMonitorings(insurance, copiedInsurance, reloadListIfException);

        // Id, last transition and state are cleared, so the "create" transition treats the copy as
        // a new entity.
        copiedInsurance.setId(null);
        copiedInsurance.setLastTransition(null);
        copiedInsurance.setState(null);
        copiedInsurance.setReplace(true);
        copiedInsurance.setAggregatedAttributesXml(insurance.getAggregatedAttributesXml());

        StateMachineManager stateMachineManager = EJBHelper.getInstance().getEjb(
                StateMachineManager.class);
        StateMachineTransition stateMachineTransition = stateMachineManager.getStateMachine(copiedInsurance, null).getTransition(
                "create");

        StateMachineTransitionInstance stateMachineTransIns = stateMachineManager.startTransition(copiedInsurance,
                stateMachineTransition.getStateMachineEntityId(), stateMachineTransition.getId(),
                executionContext.getTransitionExecutionContext(), false);

        try {
            stateMachineTransIns = stateMachineManager.finishTransition(stateMachineTransIns,
                    executionContext.getTransitionExecutionContext());
        } catch (ValidationException e) {
            insurance.getFreshInsuranceMonitorings().addAll(reloadListIfException);
            throw e;
        }

        // The entity returned by the transition is the result. The original's assets then get this
        // copy added and are refreshed with save.
        copiedInsurance = (Insurance) stateMachineTransIns.getEntity();
        refreshInsuranceAllAssets(insurance, copiedInsurance);

        return copiedInsurance;
    }

    private void copyExistingMonitorings(Insurance insurance, Insurance copiedInsurance) {
        InsuranceMonitoring copiedMonitoring;
        // Each copy takes every property except id, insurance and insuranceOfActual. If copying
        // fails, the stack trace is printed and the partly copied monitoring is still added.
        for (InsuranceMonitoring monitoring : insuranceManager.getInsuranceMonitorings(insurance)) {
            copiedMonitoring = new InsuranceMonitoring();
            try {
                // copy everything except id, insurance, insuranceOfActual
                BeanUtils.copyProperties(copiedMonitoring, monitoring, new String[] {"id", "insuranceOfActual", "insurance"});
            } catch (Exception e) {
                e.printStackTrace();
            }
            copiedMonitoring.setInsurance(copiedInsurance);

            // set one which is actual to be actual on prospective insurance
            if (monitoring.getId().equals(insurance.getActualMonitoring().getId())) {
                copiedMonitoring.setInsuranceOfActual(copiedInsurance);
                copiedInsurance.setActualMonitoring(copiedMonitoring);
            }
            copiedInsurance.getInsuranceMonitorings().add(copiedMonitoring);
        }
    }

    private void redirectNewMonitorings(Insurance insurance, Insurance copiedInsurance,
            Set<InsuranceMonitoring> reloadListIfException) {

        // Fresh monitorings move to the copy. When several are marked as actual, the last one
        // visited ends as the copy's actual monitoring.
        copiedInsurance.getFreshInsuranceMonitorings().addAll(insurance.getFreshInsuranceMonitorings());
        for (InsuranceMonitoring monitoring : copiedInsurance.getFreshInsuranceMonitorings()) {
            monitoring.setInsurance(copiedInsurance);
            if (monitoring.getInsuranceOfActual() != null) {
                copiedInsurance.setActualMonitoring(monitoring);
                monitoring.setInsuranceOfActual(copiedInsurance);
            }
            copiedInsurance.getInsuranceMonitorings().add(monitoring);
        }

        // kept for restoring the fresh monitorings on validation error
        reloadListIfException.addAll(insurance.getFreshInsuranceMonitorings());
        insurance.getFreshInsuranceMonitorings().clear();
    }

    private void copyInsurance(Insurance insurance, Insurance copiedInsurance) {
        // Copies contract, validity, amount, payment, pledge, rank, comment, adequacy and
        // monitoring-type fields. Partners, monitorings, id and state are handled elsewhere.
        copiedInsurance.setInsuranceContractNumber(insurance.getInsuranceContractNumber());
        copiedInsurance.setContractSignatureDate(insurance.getContractSignatureDate());
        copiedInsurance.setDateOfValidFrom(insurance.getDateOfValidFrom());
        copiedInsurance.setDateOfValidTo(insurance.getDateOfValidTo());
        copiedInsurance.setInsuranceContractType(insurance.getInsuranceContractType());
        copiedInsurance.setInsuranceType(insurance.getInsuranceType());
        copiedInsurance.setInsuranceAmount(insurance.getInsuranceAmount());
        copiedInsurance.setInsuranceAmountBCCY(insurance.getInsuranceAmountBCCY());
        copiedInsurance.setCurrency(insurance.getCurrency());
        copiedInsurance.setRegularPayment(insurance.getRegularPayment());
        copiedInsurance.setRegularPaymentPeriod(insurance.getRegularPaymentPeriod());
        copiedInsurance.setPledgeAgreementNumber(insurance.getPledgeAgreementNumber());
        copiedInsurance.setPledgedFrom(insurance.getPledgedFrom());
        copiedInsurance.setPledgedTo(insurance.getPledgedTo());
        copiedInsurance.setRank(insurance.getRank());
        copiedInsurance.setRankDescription(insurance.getRankDescription());
        copiedInsurance.setInsuranceComment(insurance.getInsuranceComment());
        copiedInsurance.setAdequacy(insurance.getAdequacy());
        copiedInsurance.setMonitoringType(insurance.getMonitoringType());
    }

    public Partner copyInsuranceCompanyPartner(InsuranceCompany insuranceCompany)
    {
        // Returns a copy of the unwrapped partner, or null when there is no insurance company or
        // no partner.
        if(insuranceCompany != null && insuranceCompany.getPartner() != null)
        {
            return businessEntityManager.copyEntity(CollateralAssetBatchHelper.getImplementation(insuranceCompany.getPartner()));
        }
        return null;
    }

    private void copyInsurancePartners(Insurance insurance, Insurance copiedInsurance,
            MethodExecutionContext executionContext) {

        // For each of the three partner roles, an unsaved instance is moved to the copy and
        // removed from the original, while a stored one is copied with copyEntity. In both cases
        // the result is reset to CREATED with no id or role and linked to the copy.
        if (insurance.getInsuranceCompany() != null) {
            InsuranceCompany insuranceCompany = null;
            if (insurance.getInsuranceCompany().getId() == null) {
                insuranceCompany = insurance.getInsuranceCompany();
                // clear the original instance
                insurance.setInsuranceCompany(null);
            } else {
                insuranceCompany = businessEntityManager.copyEntity(insurance.getInsuranceCompany());
            }
            insuranceCompany.setState(DefaultStateMachine.Status.CREATED.name());
            insuranceCompany.setId(null);
            insuranceCompany.setPartnerRole(null);
            insuranceCompany.setInsurance(copiedInsurance);

            // The code-list value is copied into the new insurance's dynamic fields when present.
            // When it resolves to an element other than "OTH", the company name and a partner
            // looked up in a new transaction replace the copied ones.
            String insuranceCompanyCB = (String) insurance.getDynamicFieldMap().get("insuranceCompanyCB");
            CodeElement otherInsuranceCompany = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode(
                    "CBCOL_InsuranceCompany", "OTH", "cscollateral");
            CodeElement codeElement = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode(
                    "CBCOL_InsuranceCompany", insuranceCompanyCB, "cscollateral");

            if (insuranceCompanyCB != null) {
                copiedInsurance.getDynamicFieldMap().put("insuranceCompanyCB", insuranceCompanyCB);
            }

            if (codeElement != null && !codeElement.equals(otherInsuranceCompany)) {
                insuranceCompany.setInsuranceCompany(codeElement.getReferenceName());
                Partner partner = insuranceManager.getPartnerInNewTransaction(codeElement, executionContext);
                insuranceCompany.setPartner(partner);
            }

            copiedInsurance.setInsuranceCompany(insuranceCompany);
        }

        if (insurance.getInsBenefeiciaries() != null) {
            InsuranceBeneficiary insuranceBeneficiary = null;
            if (insurance.getInsBenefeiciaries().getId() == null) {
                insuranceBeneficiary = insurance.getInsBenefeiciaries();
                // clear the original instance
                insurance.setInsBenefeiciaries(null);
            } else {
                insuranceBeneficiary = businessEntityManager.copyEntity(insurance.getInsBenefeiciaries());
            }
            insuranceBeneficiary.setState(DefaultStateMachine.Status.CREATED.name());
            insuranceBeneficiary.setId(null);
            insuranceBeneficiary.setPartnerRole(null);
            insuranceBeneficiary.setInsurance(copiedInsurance);
            copiedInsurance.setInsBenefeiciaries(insuranceBeneficiary);
        }

        if (insurance.getPolicyHolder() != null) {
            PolicyHolder policyHolder = null;
            if (insurance.getPolicyHolder().getId() == null) {
                policyHolder = insurance.getPolicyHolder();
                // clear the original instance
                insurance.setPolicyHolder(null);
            } else {
                policyHolder = businessEntityManager.copyEntity(insurance.getPolicyHolder());
            }
            policyHolder.setState(DefaultStateMachine.Status.CREATED.name());
            policyHolder.setId(null);
            policyHolder.setPartnerRole(null);
            policyHolder.setInsurance(copiedInsurance);
            copiedInsurance.setPolicyHolder(policyHolder);
        }
    }

    private void refreshInsuranceAllAssets(Insurance insurance, Insurance copiedInsurance) {
        // Loads the original insurance's assets. Each asset whose insurances are loaded gets the
        // replacement added and is refreshed with save.
        insurance = fetchInsurance(insurance);
        if (CollectionUtils.isNotEmpty(insurance.getAssets())) {
            Set<CollateralAsset> assets = Sets.newHashSet(insurance.getAssets());
            for (CollateralAsset collateralAsset : assets) {
                collateralAsset = fetchInsurances(collateralAsset);
                if (Hibernate.isInitialized(collateralAsset.getInsurances()) && collateralAsset.getInsurances() != null) {
                    collateralAsset.getInsurances().add(copiedInsurance);
                    refreshAssetWithSave(collateralAsset);
                }
            }
        }
    }

    public BigDecimal getNoItemsMovableAssetBaseValueWithDepreciation(MovableAsset asset, BigDecimal evaluationPrice, Date priceDate)
    {
        // Uses today from the batch helper as the evaluation date.
        final Date today = collateralAssetBatchHelper.getToday();
        return getNoItemsMovableAssetBaseValueWithDepreciation(asset, evaluationPrice, priceDate, today);
    }

    public BigDecimal getNoItemsMovableAssetBaseValueWithDepreciation(MovableAsset asset, BigDecimal evaluationPrice, Date priceDate, Date evalDate)
    {
        // The number of years from price date to evaluation date drives depreciation, and is 0
        // when no evaluation date is given. For example, a price date three years earlier gives 3.
        int years = 0;
        if (evalDate != null) {
            years = CSDateRuleUtil.getDifferenceInYearsWithCheck(priceDate, evalDate);
        }

        CollateralAsset collateralAsset = CollateralAssetBatchHelper.getImplementation(asset);

        BigDecimal percentage = collateralAssetBatchBaseValue.getEvaluationDeprectaionPercentage(asset);
        // Without a depreciation percentage the evaluation price is returned unchanged. Otherwise
        // the depreciated value is rounded for the asset currency when one is set.
        if (percentage != null) {
            BigDecimal newBaseValue = collateralAssetBatchBaseValue.getEvaluationBaseValue(evaluationPrice, percentage, years);
            if (collateralAsset.getCurrency() != null) {
                newBaseValue = RateHelper.getInstance().round(collateralAsset.getCurrency(), newBaseValue);
            }

            return newBaseValue;
        }
        return evaluationPrice;
    }
}
