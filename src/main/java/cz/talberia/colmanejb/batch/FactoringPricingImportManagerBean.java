/*
 * Imports factoring receivable prices from staging rows into collateral asset valuations.
 * processFactoringReceivablesPrice loads a stage by id and checks it step by step. It needs five
 * required fields, an asset with the staged id, a collateral on it that is neither terminated nor
 * released, and a collateral type that allows revaluation from factoring. Each failed check adds a
 * warning, and all warnings are thrown together in one CSMultipleValidationException. When every
 * check passes, saveReceivableValuations adds a new active Evaluation if value, currency or
 * valuation date differ from the asset's current one. It then marks the stage PROCESSED and saves
 * it.
 */
package cz.talberia.colmanejb.batch;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.FactoringReceivablesPriceStage;
import cz.talberia.colmanapi.batch.FactoringPricingImportManager;
import cz.talberia.colmanapi.collateral.CollateralSubtypeSettingsManager;
import cz.talberia.colmanapi.exception.CSMultipleValidationException;
import cz.talberia.colmanapi.exception.CSValidationMessage;
import cz.talberia.colmanapi.valuation.ValuationManager;

import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.EJBTransactionRolledbackException;
import javax.ejb.Stateless;

@Stateless
public class FactoringPricingImportManagerBean extends CSBatchManagerBean implements FactoringPricingImportManager  {

    @EJB
    private UserManager userManager;

    /**
     * Collateral states are compared with these values ignoring case, so "Terminated" and
     * "TERMINATED" both match.
     */
    private static final String TERMINATED = "terminated";
    private static final String RELEASED = "released";

    private static final String ACTIVE = "Active";

    /**
     * Returns the loan numbers of every loan linked through a collateral to the asset with the
     * given assetId, as a raw list.
     */
    private List<?> getAssetIdToLoanIdMappingsByAssetId(String assetId) {
        final String jpql = "select loan.loanNumber " +
                "from BasicLoan loan " +
                "join loan.loanCollateralLinks loanCollateralLink " +
                "join loanCollateralLink.collateral collateral " +
                "join collateral.collateralAsset collateralAsset " +
                "where collateralAsset.assetId = ?";
        return runJPQLQuery(jpql, new Object[] {assetId});
    }

    /**
     * Finds the registration number of the organisation that is main debtor on the loan with this
     * number. If the single-result query throws EJBTransactionRolledbackException, null is
     * returned instead.
     */
    private String getLoanIdToRegistrationNoMappingsByAccountID(String accountID) {
        String returnValue = null;
        final String jpql = "select distinct partner.registrationNumber " +
                "from BasicLoan basicLoan " +
                "join basicLoan.mainDebtor partnerRole " +
                "join partnerRole.partner partner " +
                "where partner.businessEntityDescriptorId = 'cscollateral/Organization' " +
                "and basicLoan.loanNumber = ?";
        try {
            returnValue = (String)runJPQLQueryWithSingleResult(jpql, new Object[] {accountID});
        } catch (EJBTransactionRolledbackException e) {
            // no registration number found
        }

        return returnValue;
    }

    private CollateralAsset getCollateralAssetByAssetId (String assetId) {
        // Valuations are fetch-joined, and DISTINCT collapses the duplicate asset rows this join
        // yields when an asset has several valuations. Only assets with at least one staged price
        // row under the same assetId are returned.
        final String jpql =
                "select distinct asset from CollateralAsset asset " +
                        "left join fetch asset.valuations " +
                        "where exists (select stage from FactoringReceivablesPriceStage stage where stage.assetId = asset.assetId) " +
                        "and asset.assetId = ?";
        return runJPQLQueryWithSingleResult(jpql, CollateralAsset.class, new Object[] {assetId});
    }


    private void saveReceivableValuations(FactoringReceivablesPriceStage factoringReceivablesPriceStage, CollateralAsset asset)  {
        List<CollateralAsset> assets = new ArrayList<CollateralAsset>();
        List<Evaluation> newValuations = new ArrayList<Evaluation>();

        // The asset's current valuation is what the new staged price is compared against.
        Evaluation previousEvaluation = asset.getActualValuation();

        //Tect ci uz hodnota bola zamestana..ak uz ta molo zamestana tak preskakuj
        if (previousEvaluation == null ||
                previousEvaluation.getBaseValue().compareTo(factoringReceivablesPriceStage.getBaseValue()) != 0 ||
                !previousEvaluation.getEvaluationCurrency().equalsIgnoreCase(factoringReceivablesPriceStage.getCurrency()) ||
                !previousEvaluation.getEvaluationFinishedDate().equals(factoringReceivablesPriceStage.getValuationDate())) {

            // The asset's own value, currency and last evaluation date are updated before the new
            // evaluation is built.
            asset.setDateOfLastEvaluation(factoringReceivablesPriceStage.getValuationDate());
            asset.setBaseValue(factoringReceivablesPriceStage.getBaseValue());
            asset.setCurrency(factoringReceivablesPriceStage.getCurrency());

            Evaluation newEvaluation = new Evaluation();
            newEvaluation.setCreateTime(new Date());

            // The evaluation's create user comes from the current execution context's user login.
            User user = userManager.findUserById(getMethodExecutionContext().getUserId());
            newEvaluation.setCreateUser(user.getLoginName());
            newEvaluation.setState(ACTIVE);
            newEvaluation.setBaseValue(factoringReceivablesPriceStage.getBaseValue());
            newEvaluation.setCollateralAsset(asset);
            newEvaluation.setEvaluationCurrency(factoringReceivablesPriceStage.getCurrency());
            newEvaluation.setCreateTime(new Date());
            newEvaluation.setEvaluationReason(Evaluation.EvaluationReasons.REEVALUATION.getText());
            // The default appraisal method is looked up from the asset's collateral type settings.
            newEvaluation.setEvaluationType("N");
            newEvaluation.setAppraisalMethod(EJBHelper.getInstance().getEjb(CollateralSubtypeSettingsManager.class).getDefaultAppraisalMethod(asset.getCollateralTypeSettings()));
            newEvaluation.setEvaluationFinishedDate(factoringReceivablesPriceStage.getValuationDate());

            // Sets the descriptor id, create and last times, state and SYSTEM users on the
            // evaluation. Because it runs after the setters above, its create user and create time
            // are the values stored.
            setWebDPAuditAttributes(newEvaluation);
            asset.setActualValuation(newEvaluation);

            assets.add(asset);
            newValuations.add(newEvaluation);

            // The history is copied into a new LinkedHashSet that keeps the existing order and
            // puts the new evaluation last; a null history starts empty.
            Set<Evaluation> evaluationHistorySet = asset.getValuations();
            if (evaluationHistorySet == null) {
                evaluationHistorySet = new LinkedHashSet<Evaluation>();
            }
            LinkedHashSet<Evaluation> updatedEvaluationHistorySet = new LinkedHashSet<Evaluation>(evaluationHistorySet);
            updatedEvaluationHistorySet.add(newEvaluation);
            asset.setValuations(updatedEvaluationHistorySet);

            EJBHelper.getInstance().getEjb(ValuationManager.class).modifyEvaluator(newEvaluation, false);

            // valuation History
            EJBHelper.getInstance().getEjb(ValuationManager.class).createEvaluationHistory(newEvaluation, asset,"cscollateral/EvaluationHistory/manualEvaluation",false);
        }

        // The stage is flagged PROCESSED whether or not a new valuation was created. For example,
        // a row repeating the current value, currency and date is still marked and saved.
        addProcessingFlag("PROCESSED", factoringReceivablesPriceStage);
        save(factoringReceivablesPriceStage, getMethodExecutionContext());

        // Batch saves run only when an evaluation was created; the evaluations are saved before
        // the updated assets.
        if (newValuations.size() != 0) {
            saveBatch(newValuations, getMethodExecutionContext(), true);
            saveBatch(assets, getMethodExecutionContext(), true);
        }
    }

    private void setWebDPAuditAttributes(AuditedEntity entity) {
        Date date = new Date();
        entity.setBusinessEntityDescriptorId("cscollateral/" + entity.getClass().getSimpleName());
        entity.setCreateTime(date);
        entity.setLastTime(date);
        entity.setState("Active");
        entity.setLastUser("SYSTEM");
        entity.setCreateUser("SYSTEM");
    }

    public FactoringReceivablesPriceStage processFactoringReceivablesPrice (Long id) {
        FactoringReceivablesPriceStage factoringReceivablesPriceStage = find(FactoringReceivablesPriceStage.class, id);

        List<String> missingFields = new ArrayList<String>();
        List<CSValidationMessage> validationMessages = new ArrayList<CSValidationMessage>();


        // All missing fields are collected first, so one EMSG59 warning names every missing field
        // in a single comma-delimited list.
        if (StringUtils.isEmpty(factoringReceivablesPriceStage.getAssetId())) {
            missingFields.add("assetId");
        }

        if (StringUtils.isEmpty(factoringReceivablesPriceStage.getRegistrationNumber())) {
            missingFields.add("registrationNumber");
        }

        if (StringUtils.isEmpty(factoringReceivablesPriceStage.getAccountID())) {
            missingFields.add("accountID");
        }

        if (StringUtils.isEmpty(factoringReceivablesPriceStage.getAgreementNumber())) {
            missingFields.add("agreementNumber");
        }

        if (factoringReceivablesPriceStage.getValuationDate() == null) {
            missingFields.add("valuationDate");
        }

        CollateralAsset asset = null;

        if (CollectionUtils.isNotEmpty(missingFields)) {
            validationMessages.add(new CSValidationMessage("EMSG59", universalLanguageManager.getValue("cscollateral/EMSG59", "en", new Object[] {StringUtils.collectionToCommaDelimitedString(missingFields)}), factoringReceivablesPriceStage, CSValidationMessage.ValidationSeverity.WARNING));
        } else {

            asset = getCollateralAssetByAssetId(factoringReceivablesPriceStage.getAssetId());

            // Besides the query returning an asset, its assetId must equal the staged value as an
            // exact string before the other checks run.
            if (asset == null || !factoringReceivablesPriceStage.getAssetId().equals(asset.getAssetId())) {
                validationMessages.add(new CSValidationMessage("EMSG57", String.format("Collateral Asset Id %s does not exist in Colman.", factoringReceivablesPriceStage.getAssetId()), factoringReceivablesPriceStage, CSValidationMessage.ValidationSeverity.WARNING));
            } else {
                Set<Collateral> collaterals = asset.getCollaterals();

                // An asset without collaterals and one whose collaterals are all terminated or
                // released get different warnings. The collateral type check below runs either
                // way, so one stage can collect several warnings.
                if (CollectionUtils.isEmpty(collaterals)) {
                    validationMessages.add(new CSValidationMessage("EMSGCA", universalLanguageManager.getValue("cscollateral/EMSGCA", "en", new Object[] {factoringReceivablesPriceStage.getAssetId()}), factoringReceivablesPriceStage, CSValidationMessage.ValidationSeverity.WARNING));
                } else if (!hasNotTerminatedAndReleasedCollateral(collaterals)) {
                        validationMessages.add(new CSValidationMessage("EMSG64", "The collateral has already been terminated", factoringReceivablesPriceStage, CSValidationMessage.ValidationSeverity.WARNING));
                }

                // Null type settings skip this check, while a null eligibility flag counts the
                // same as false and adds the warning.
                if (asset.getCollateralTypeSettings() != null && (asset.getCollateralTypeSettings().getElgbMonitoredByFactoringCS() == null || !asset.getCollateralTypeSettings().getElgbMonitoredByFactoringCS())) {
                    validationMessages.add(new CSValidationMessage("EMSG65", "Collateral type does not allow automatic revaluation from FCS.", factoringReceivablesPriceStage, CSValidationMessage.ValidationSeverity.WARNING));
                }
            }
        }


        // Any warning aborts the import before anything is saved, including the stage's PROCESSED
        // flag.
        if (CollectionUtils.isNotEmpty(validationMessages)) {
            throw new CSMultipleValidationException(validationMessages);
        }

        saveReceivableValuations(factoringReceivablesPriceStage, asset);

        return factoringReceivablesPriceStage;
    }

    /**
     * Returns true as soon as one collateral is in a state other than terminated or released. For
     * example, {terminated, Active} gives true, while {Released, TERMINATED} gives false.
     */
    private boolean hasNotTerminatedAndReleasedCollateral(Set<Collateral> collaterals) {
        for (Collateral collateral : collaterals) {
            if (!collateral.getState().equalsIgnoreCase(TERMINATED) && !collateral.getState().equalsIgnoreCase(RELEASED)) {
                return true;
            }
        }
        return false;
    }
}
