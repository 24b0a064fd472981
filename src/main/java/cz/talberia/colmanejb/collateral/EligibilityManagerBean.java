/*
 * Computes the eligibility flags of a collateral and its overall eligibility result.
 * calculateEligibility is the entry point: it skips terminated collaterals and reloads the
 * collateral outside EOD. It runs the checks that fit the asset's type (deposit rating, security
 * maturity, guarantor rating and eligibility, repayment vehicle), then the documentation,
 * registration and enforceability checks, storing each result on the collateral. It then derives
 * the main flags per collateral subtype, fires the eligibility rule and sets eligibility from the
 * rule's string result. Ratings are code-list descriptions compared as strings, and dates are
 * measured against the batch system date, while calculateEligibleGuarantorValues pushes a
 * partner's eligibility onto each live collateral of an asset.
 */
package cz.talberia.colmanejb.collateral;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.CollateralAssetHistoryItem;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralBillOfExchange;
import cz.talberia.colman.model.collateralsandassets.CollateralDeposit;
import cz.talberia.colman.model.collateralsandassets.CollateralFinancialGuarantee;
import cz.talberia.colman.model.collateralsandassets.CollateralFunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.CollateralGuarantee;
import cz.talberia.colman.model.collateralsandassets.CollateralLifeInsurance;
import cz.talberia.colman.model.collateralsandassets.CollateralMovable;
import cz.talberia.colman.model.collateralsandassets.CollateralOther;
import cz.talberia.colman.model.collateralsandassets.CollateralReceivable;
import cz.talberia.colman.model.collateralsandassets.CollateralSecurity;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.asset.CollateralAssetBatchManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.collateral.EligibilityManager;
import cz.talberia.colmanapi.history.CollateralAssetHistoryManager;
import cz.talberia.colmanapi.history.CollateralHistoryManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;
import cz.talberia.colmanejb.rules.CSDateRuleUtil;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class computes all the different eligibility flags of the <code>Collateral</code> object.
 */
@Stateless
public class EligibilityManagerBean extends AbstractManager implements EligibilityManager {

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(EligibilityManagerBean.class.getName());

    /**
     * Name of calculateEligibilityRule
     */
    private static final String CALCULATE_ELIGIBILITY_RULE = "calculateEligibilityRule";

    /**
     * References to ejb's
     */
    @EJB
    private CSBatchManager batchManager;

    /**
     * Loads the collateral used by the guarantor eligibility calculation through fetchCollateral.
     */
    @EJB
    private CollateralAssetBatchManager collateralAssetBatchManager;

    /**
     * Finds the partner that owns a bank code, for the providing-bank rating.
     */
    @EJB
    private PartnerManager partnerManager;

    /**
     * Resolves rating codes to code elements whose descriptions are then compared as ratings.
     */
    @EJB
    private CodeListManager codeListManager;

    /**
     * Fires the named eligibility rule against the collateral.
     */
    @EJB
    private RuleExecutor ruleExecutor;

    /**
     * Finds the loans linked to a collateral and, outside EOD, reloads a collateral together with
     * its asset.
     */
    @EJB
    private CollateralManager collateralManager;

    /**
     * Writes collateral history entries when the eligible-guarantor flag changes.
     */
    @EJB
    private CollateralHistoryManager collateralHistoryManager;

    /**
     * Writes asset history on the issuer item when a partner's eligibility is pushed to
     * collaterals.
     */
    @EJB
    private CollateralAssetHistoryManager assetHistoryManager;

    /**
     * This method reads the client rating code element with the given code. It then returns the code description.
     *
     * @param clientRating the client rating code element to be read
     * @return the code description of the client rating
     */
    private String getCodeElementRating(String clientRating) {
        // Stays null for a null code, for the codes NR and NK, and for a code missing from the
        // code list, so callers treat all of these as no rating.
        String result = null;
        if (clientRating != null && !"NR".equals(clientRating) && !"NK".equals(clientRating)) {
            // Callers compare the description, not the code, using plain String ordering.
            CodeElement codeElement = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode(
                    "CBCOL_FscsClientRating", clientRating, "cscollateral");
            if (codeElement == null) {
                // A missing element is only logged, and the method returns null instead of
                // failing.
                logger.warn("Cannot find code element for client rating: {}", clientRating);
            }
            else {
                result = codeElement.getDescription();
            }
        }
        return result;
    }

    /**
     * This method returns the worst code description from the client ratings of main debtors.
     *
     * @param collateral the collateral whose main debtors will be checked
     * @return the worst code description from the client ratings of main debtors.
     */
    private String getWorstRatingOfDebtors(Collateral collateral) {
        // Keeps the description that sorts last under String.compareTo, so descriptions "2" and
        // "5" give "5"; ties and null ratings leave the held value in place.
        String worstRating = null;
        // Reloads the collateral by id so its state, which filters the loans, is read from the
        // persistence context.
        collateral = find(Collateral.class, collateral.getId());
        // Only loans passing the state filter count, and a loan without a main debtor or whose
        // partner has no rating record is skipped.
        for (BasicLoan basicLoan : getLoansByCollateralAndState(collateral)) {
            if (basicLoan.getMainDebtor() != null && basicLoan.getMainDebtor().getPartner().getFscsClientRating() != null) {
                String ratingReference = basicLoan.getMainDebtor().getPartner().getFscsClientRating().getClientRating();
                String actualRating = getCodeElementRating(ratingReference);

                // While nothing is held, the next rating is taken even if it is null, so an
                // unrated first debtor does not block later ones.
                if (worstRating == null) {
                    worstRating = actualRating;
                }
                else {
                    if (actualRating != null && actualRating.compareTo(worstRating) > 0) {
                        worstRating = actualRating;
                    }
                }
            }
        }
        return worstRating;
    }

    /**
     * This method returns the best code description from the client ratings of main debtors.
     *
     * @param collateral the collateral whose main debtors will be checked
     * @return the best code description from the client ratings of main debtors.
     */
    private String getBestRatingOfDebtors(Collateral collateral) {
        // Mirrors the worst-rating search but keeps the description that sorts first, so "2" and
        // "5" give "2".
        String bestRating = null;
        collateral = find(Collateral.class, collateral.getId());
        for (BasicLoan basicLoan : getLoansByCollateralAndState(collateral)) {
            if (basicLoan.getMainDebtor() != null && basicLoan.getMainDebtor().getPartner().getFscsClientRating() != null) {
                String ratingReference = basicLoan.getMainDebtor().getPartner().getFscsClientRating().getClientRating();
                String actualRating = getCodeElementRating(ratingReference);
                if (bestRating == null) {
                    bestRating = actualRating;
                }
                else {
                    if (actualRating != null && actualRating.compareTo(bestRating) < 0) {
                        bestRating = actualRating;
                    }
                }
            }

        }
        return bestRating;
    }

    /**
     * This method gets the best rating from all the guarantors
     *
     * @param collateral collateral for which the collateral providers are checked
     * @return best rating from all the guarantors
     */
    private String getBestRatingOfProviders(Collateral collateral) {
        // Scans the providers attached to the collateral instead of loans, keeping the description
        // that sorts first in the same way as the debtor search.
        String bestRating = null;
        collateral = find(Collateral.class, collateral.getId());

        Set<CollateralProvider> collateralProviders = collateral.getCollateralProviders();
        for (CollateralProvider collateralProvider : collateralProviders) {
            // Cleverly handle partner not filled yet
            if (collateralProvider != null && collateralProvider.getPartner() != null && collateralProvider.getPartner()
                    .getFscsClientRating() != null) {
                String ratingReference = collateralProvider.getPartner().getFscsClientRating().getClientRating();
                String actualRating = getCodeElementRating(ratingReference);
                if (bestRating == null) {
                    bestRating = actualRating;
                }
                else {
                    if (actualRating != null && actualRating.compareTo(bestRating) < 0) {
                        bestRating = actualRating;
                    }
                }
            }
        }
        return bestRating;
    }

    /**
     * This method gets the client rating of the providing bank.
     *
     * @param providingBankCode code of the providing bank
     * @return client rating of the providing bank
     */
    private String getRatingOfProvidingBank(String providingBankCode) {
        // A null bank code, an unknown bank or a partner without a rating record all give null,
        // which the deposit check then replaces with a default.
        if (providingBankCode != null) {
            Partner partner = partnerManager.getPartnerByBankCode(providingBankCode);
            if (partner != null && partner.getFscsClientRating() != null) {
                String ratingReference = partner.getFscsClientRating().getClientRating();
                return getCodeElementRating(ratingReference);
            }
        }
        return null;
    }

    /**
     * This method retrives a list of loan according to the given collateral and state
     *
     * @param collateral collateral for which the loans are retrieved
     * @return list of loans
     */
    private List<BasicLoan> getLoansByCollateralAndState(Collateral collateral) {
        List<BasicLoan> loansToAsset = Lists.newArrayList();

        // For an activated collateral only loans in state active count; for other collateral
        // states every loan counts except those in state Terminated, which are always dropped.
        boolean onlyActiveLoans = "activated".equals(collateral.getState());

        for (BasicLoan basicLoan : collateralManager.findAllLoansForCollateral(collateral)) {
            if ((onlyActiveLoans && !"active".equals(basicLoan.getState())) || "Terminated"
                    .equals(basicLoan.getState())) {
                continue;
            }
            loansToAsset.add(basicLoan);
        }
        return loansToAsset;
    }

    /**
     * This method returns the maximum maturity date of the loan that are connected to the asset
     *
     * @param collateral collateral for which the max maturity date of non-terminated loans is computed
     * @return maximum maturity date of non-terminated loans connected to the collateral
     */
    private Date getMaxMaturityDateOfLoans(Collateral collateral) {
        // Unlike the rating searches, this reads every loan of the collateral and drops only state
        // Terminated and loans without a maturity date; null is returned when none is left.
        Date maxMaturityDate = null;
        collateral = find(Collateral.class, collateral.getId());
        for (BasicLoan basicLoan : collateralManager.findAllLoansForCollateral(collateral)) {
            if (!"Terminated".equals(basicLoan.getState()) && basicLoan.getMaturityDate() != null) {
                Date actualMaturityDate = basicLoan.getMaturityDate();
                if (maxMaturityDate == null) {
                    maxMaturityDate = actualMaturityDate;
                }
                else {
                    if (actualMaturityDate.compareTo(maxMaturityDate) > 0) {
                        maxMaturityDate = actualMaturityDate;
                    }
                }
            }
        }
        return maxMaturityDate;
    }

    /**
     * This method calculates the elgbRepaymentVehicle value.
     *
     * @param collateral the collateral whose <code>elgb</code> value will be calculated
     */
    private void calculateElgbRepaymentVehicle(Collateral collateral) {
        // The flag is true when the type settings say no repayment vehicle is needed, or when they
        // require one and the collateral's value is NU; a null setting gives false.
        boolean repaymentVehicle = false;
        CollateralAsset collateralAsset = collateral.getCollateralAsset();

        // Either a proxied asset or proxied type settings cause the asset to be unwrapped to its
        // concrete implementation before the settings are read.
        if (collateralAsset instanceof HibernateProxy || collateralAsset.getCollateralTypeSettings() instanceof HibernateProxy) {
            collateralAsset = CollateralAssetBatchHelper.getImplementation(collateral.getCollateralAsset());
        }
        repaymentVehicle = Boolean.FALSE.equals(collateralAsset.getCollateralTypeSettings().getRepaymentVehicle())
                || (Boolean.TRUE.equals(collateralAsset.getCollateralTypeSettings().getRepaymentVehicle()) && "NU"
                .equals(collateral.getRepaymentVehicle()));
        collateral.setElgbRepaymentVehicle(repaymentVehicle);
    }

    /**
     * This method calculates the elgbEnfDocumentation value.
     *
     * @param collateral the collateral whose <code>elgb</code> value will be calculated
     */
    private void calculateElgbEnfDocumentation(Collateral collateral) {

        boolean enforceableCollateralDocumentation = false;
        // SDOC and NSIC pass outright; NSEC passes only with a legal opinion dated strictly after
        // the system date minus two years, so an opinion exactly two years old fails.
        if ("SDOC".equals(collateral.getElgbDocType()) || "NSIC".equals(
                collateral.getElgbDocType()) || ("NSEC".equals(collateral.getElgbDocType())
                && collateral.getElgbDateLegOpinion() != null && collateral.getElgbDateLegOpinion()
                .after(CSDateRuleUtil.plusYears(batchManager.getSystemDate(), -2)))) {
            enforceableCollateralDocumentation = true;
        }

        collateral.setElgbEnfDocumentation(enforceableCollateralDocumentation);
    }

    /**
     * This method calculates the extRegistrationDone value.
     *
     * @param collateral the collateral whose <code>elgb</code> value will be calculated
     */
    private void calculateExtRegistrationDone(Collateral collateral) {
        boolean collateralIsProperlyRegistered = false;
        // Registration counts as done when no external registration is needed (flag null or
        // false), or when its start date is on or before the system date; a required registration
        // with no start date fails.
        if (collateral.getExtRegistrNeeded() == null || (!collateral.getExtRegistrNeeded() || (
                collateral.getExtRegistrationFrom() != null && !collateral.getExtRegistrationFrom()
                        .after(batchManager.getSystemDate())))) {
            collateralIsProperlyRegistered = true;
        }

        collateral.setExtRegistrationDone(collateralIsProperlyRegistered);
    }

    /**
     * This method calculates the enforceable value.
     *
     * @param collateral the collateral whose <code>elgb</code> value will be calculated
     */
    private void calculateEnforceable(Collateral collateral) {
        boolean enforceabilityOfCollateral = false;

        Date validFrom = collateral.getEffectivenessDate();
        // For functional units a forced effectiveness date replaces the ordinary one as the start
        // of validity.
        if (collateral instanceof CollateralFunctionalUnit && collateral.getForcedEffectivenessDate() != null) {
            validFrom = collateral.getForcedEffectivenessDate();
        }
        Date today = batchManager.getSystemDate();
        // Enforceable means the start date is set and not after the system date, and the end date
        // is absent or not before it, so both boundary days count as valid.
        if (validFrom != null && !validFrom.after(today) && (collateral.getValidTo() == null || !collateral.getValidTo()
                .before(today))) {
            enforceabilityOfCollateral = true;
        }
        collateral.setEnforceable(enforceabilityOfCollateral);
    }

    /**
     * This method calculates the elgbProperProviderRating.
     *
     * @param collateral the collateral whose <code>elgbProperProviderRating</code> value will be calculated
     */
    private void calculateElgbProperProviderRating(Collateral collateral) {
        // Unwraps the asset so the subtype test sees the concrete class.
        CollateralAsset collateralAsset = CollateralAssetBatchHelper.getImplementation(collateral.getCollateralAsset());
        if (collateralAsset instanceof DepositAsset) {
            // Starts true; a non-deposit asset leaves the stored flag untouched.
            boolean providerRatingBetterDebtorRating = true;

            String bankCode = collateral.getCollateralAsset().getBankCode();
            String iban = ((DepositAsset) collateralAsset).getIban();

            // An asset at bank code 0800 or 0888 with no IBAN skips the comparison and keeps the
            // flag true.
            boolean inCS = ("0800".equals(bankCode) || "0888".equals(bankCode)) && iban == null;

            if (!inCS) {
                String bestDebtorRate = getBestRatingOfDebtors(collateral);
                String providingBankRate = getRatingOfProvidingBank(bankCode);

                // A providing bank without a usable rating is treated as rating "7".
                if (providingBankRate == null) {
                    providingBankRate = "7";
                }

                // The flag stays true only when the best debtor description sorts strictly after
                // the bank's: debtor "5" against bank "3" stays true, debtor "2" against the
                // default "7" gives false, and no debtor rating gives false.
                if (bestDebtorRate == null) {
                    providerRatingBetterDebtorRating = false;
                }
                else if (bestDebtorRate.compareTo(providingBankRate) <= 0) {
                    providerRatingBetterDebtorRating = false;
                }
            }

            collateral.setElgbProperProviderRating(providerRatingBetterDebtorRating);
        }
    }

    /**
     * This method calculates the elgbSENoMismatch.
     *
     * @param collateral the collateral whose <code>elgbSENoMismatch</code> value will be calculated
     */
    private void calculateElgbSENoMismatch(Collateral collateral) {
        CollateralAsset collateralAsset = CollateralAssetBatchHelper.getImplementation(collateral.getCollateralAsset());
        if (collateralAsset instanceof SecurityAsset) {
            // Starts true, and a collateral without an end date keeps it; only security assets are
            // checked.
            boolean noMaturityMismatch = true;
            if (collateral.getValidTo() != null) {
                Date maxMaturityDateOfLoans = getMaxMaturityDateOfLoans(collateral);
                // With an end date but no maturity among the loans, the flag turns false.
                if (maxMaturityDateOfLoans == null) {
                    noMaturityMismatch = false;
                }
                else {
                    // An end date earlier than the latest loan maturity is a mismatch, while an
                    // equal date passes.
                    if (collateral.getValidTo().compareTo(maxMaturityDateOfLoans) < 0) {
                        noMaturityMismatch = false;
                    }
                }
            }

            collateral.setElgbSENoMismatch(noMaturityMismatch);
        }
    }

    /**
     * This method calculates the elgbGRatingComparison.
     *
     * @param collateral the collateral whose <code>elgbGRatingComparison</code> value will be calculated
     */
    private void calculateElgbGRatingComparison(Collateral collateral) {
        boolean ratingOfTheGuarantorIsLowerThanClientRating = false;
        String worstDebtorRate = getWorstRatingOfDebtors(collateral);
        String bestProviderRate = getBestRatingOfProviders(collateral);

        // True only when both ratings exist and the best provider description sorts strictly
        // before the worst debtor description, for example provider "2" against debtor "4".
        if (bestProviderRate != null && worstDebtorRate != null && bestProviderRate.compareTo(worstDebtorRate) < 0) {
            ratingOfTheGuarantorIsLowerThanClientRating = true;
        }

        collateral.setElgbGRatingComparison(ratingOfTheGuarantorIsLowerThanClientRating);
    }

    /**
     * This method calculates the elgbGEligibleGuarantor.
     *
     * @param collateral the collateral whose <code>elgbGEligibleGuarantor</code> value will be calculated
     * @param eodMode    true if the elgbGEligibleGuarantor is calculated for an EOD
     */
    @Override
    public void calculateElgbGEligibleGuarantor(Collateral collateral, boolean eodMode) {
        // Starts false, so a collateral whose type lies outside the guarantor groups ends with the
        // stored flag set to false below.
        Boolean bElgbGEligibleGuarantor = Boolean.FALSE;
        // The local reference is replaced by the fetched collateral, and every change below goes
        // to that instance.
        collateral = collateralAssetBatchManager.fetchCollateral(collateral);
        boolean isAssetModification = isAssetModification(collateral.getCollateralAsset());

        BigDecimal group = collateral.getCollateralAsset().getCollateralTypeSettings().getEligibleGuarantorGroup();
        // Groups 1 to 7 inclusive take part; compareTo ignores scale, so 7.00 counts as 7 while
        // 7.5 does not.
        if (group != null && group.compareTo(BigDecimal.ONE) >= 0 && group.compareTo(new BigDecimal("7")) <= 0) {
            Boolean issuerEligibility = getIssuerEligibility(collateral.getCollateralAsset());
            if (issuerEligibility == null) {
                // When the issuer yields no value, the stored flag is kept, or true is used when
                // nothing is stored yet.
                bElgbGEligibleGuarantor = collateral.getElgbGEligibleGuarantor() == null ? Boolean.TRUE
                        : collateral.getElgbGEligibleGuarantor();
            }
            else {
                bElgbGEligibleGuarantor = Boolean.TRUE.equals(issuerEligibility);
            }

            // The computed value is written only during EOD or when an asset save changed the
            // issuer; in other saves a true result is not written and the stored value remains.
            if (eodMode || (isAssetModification && wasIssuerChanged(collateral.getCollateralAsset()))) {
                // History is written before the setter runs, so its message carries the old value.
                if (collateral.getElgbGEligibleGuarantor() == null || !collateral.getElgbGEligibleGuarantor()
                        .equals(bElgbGEligibleGuarantor)) {
                    collateralHistoryManager.createCollateralHistory(collateral,
                            CollateralAssetHistoryItem.TransitionsForHistory.MODIFY,
                            String.format("EligibleGuarantor (%s)", collateral.getElgbGEligibleGuarantor()),
                            MethodExecutionContextTreadLocal.get());
                }
                collateral.setElgbGEligibleGuarantor(bElgbGEligibleGuarantor);
            }
        }
        // A false result is always stored, whichever branch produced it, including for groups
        // outside the range.
        if (Boolean.FALSE.equals(bElgbGEligibleGuarantor)) {
            collateral.setElgbGEligibleGuarantor(false);
        }

        // Outside EOD and asset saves, a difference from the value before modification is treated
        // as a manual edit: its time is stamped and history recorded. Because this runs after the
        // forced false above, a false written there that differs from the earlier value also
        // counts.
        if (!eodMode && !isAssetModification && isManualElgbGEligibleGuarantorChange(collateral)) {
            collateral.setElgbGEligibleGuarantorManualChange(batchManager.getSysdateWithTime());
            collateralHistoryManager.createCollateralHistory(collateral,
                    CollateralAssetHistoryItem.TransitionsForHistory.MODIFY,
                    String.format("EligibleGuarantor (%s)", collateral.getElgbGEligibleGuarantor()),
                    MethodExecutionContextTreadLocal.get());
        }
    }

    /**
     * This method checks if the current transition saves a collateral asset.
     *
     * @param asset the collateral asset of the calculated collateral
     * @return true if the entity before save of the current transition is a collateral asset
     */
    private boolean isAssetModification(CollateralAsset asset) {
        // The transition context comes from a thread-local, so the answer only reflects the
        // transition running on this thread; with no context or saved entity it is false.
        MethodExecutionContext ctx = MethodExecutionContextTreadLocal.get();
        if (ctx != null && ctx.getTransitionExecutionContext() != null && ctx.getTransitionExecutionContext()
                .getEntityBeforeSave() != null) {
            return ctx.getTransitionExecutionContext().getEntityBeforeSave() instanceof CollateralAsset;
        }
        else {
            return false;
        }
    }

    /**
     * This method checks if the <code>elgbGEligibleGuarantor</code> differs from its value before modification.
     *
     * @param collateral the collateral whose <code>elgbGEligibleGuarantor</code> value will be checked
     * @return true if the <code>elgbGEligibleGuarantor</code> was changed manually
     */
    private boolean isManualElgbGEligibleGuarantorChange(Collateral collateral) {
        // A change is a null flag whose earlier value was set, or a set flag that differs from the
        // earlier value; both null gives false, and true against null gives true.
        return (collateral.getElgbGEligibleGuarantor() == null && collateral.getElgbGEligibleGuarantorBeforeModification()
                != null) || (collateral.getElgbGEligibleGuarantor() != null && !collateral.getElgbGEligibleGuarantor()
                .equals(collateral.getElgbGEligibleGuarantorBeforeModification()));
    }

    /**
     * This method checks if the issuer of the collateral asset changed to another or if it changed from <code>null</code> to non-null value
     *
     * @param collateralAsset the collateral asset to be checked
     * @return true if the issuer changed to another
     */
    private boolean wasIssuerChanged(CollateralAsset collateralAsset) {
        // Only financial guarantee and guarantee assets can report a changed issuer; other types
        // and null give false.
        if (collateralAsset == null) {
            return false;
        }
        else if (collateralAsset instanceof FinancialGuaranteeAsset) {
            // Reloads by id and reads the current issuer partner's cluid, left null when the
            // issuer or its partner is missing, then compares it with the issuer recorded before
            // modification.
            FinancialGuaranteeAsset asset = find(FinancialGuaranteeAsset.class, collateralAsset.getId());

            String currentIssuer = null;
            if (asset.getIssuers() != null) {
                if (asset.getIssuers().getPartner() != null) {
                    currentIssuer = asset.getIssuers().getPartner().getCluid();
                }
            }

            return !StringUtils.isEqual(collateralAsset.getIssuerBeforeModification(), currentIssuer);
        }
        else if (collateralAsset instanceof GuaranteeAsset) {
            // Same comparison for guarantee assets, reading getGuaranteeIssuer in place of
            // getIssuers.
            GuaranteeAsset asset = find(GuaranteeAsset.class, collateralAsset.getId());

            String currentIssuer = null;
            if (asset.getGuaranteeIssuer() != null) {
                if (asset.getGuaranteeIssuer().getPartner() != null) {
                    currentIssuer = asset.getGuaranteeIssuer().getPartner().getCluid();
                }
            }

            return !StringUtils.isEqual(collateralAsset.getIssuerBeforeModification(), currentIssuer);
        }
        else {
            return false;
        }
    }

    /**
     * This method initiates the calculations for the different attributes of <code>Collateral</code>
     *
     * @param collateral the collateral whose attributes will be calculated
     * @param eodMode    true if the calculations are run from EOD
     */
    @Override
    public void calculateEligibility(Collateral collateral, boolean eodMode) {
        // A terminated collateral keeps all its stored flags and nothing is recomputed.
        if (Collateral.States.TERMINATED.getText().equals(collateral.getState())) {
            return;
        }
        if (!eodMode) {
            // Outside EOD the collateral is reloaded with its asset using the thread-local
            // context; in EOD the caller's instance is used as given.
            collateral = collateralManager.findWithAsset(collateral, MethodExecutionContextTreadLocal.get());
        }
        CollateralAsset collateralAsset = CollateralAssetBatchHelper.getImplementation(collateral.getCollateralAsset());

        // These type-specific steps must run before the main-flag derivation below, which reads
        // the flags they store.
        if (collateralAsset instanceof DepositAsset) {
            calculateElgbProperProviderRating(collateral);
        }
        if (collateralAsset instanceof SecurityAsset) {
            calculateElgbSENoMismatch(collateral);
        }
        if (collateralAsset instanceof FinancialGuaranteeAsset || collateralAsset instanceof GuaranteeAsset) {
            calculateElgbGRatingComparison(collateral);
            // The rating comparison runs before the guarantor eligibility, and both apply only to
            // financial guarantee and guarantee assets.
            calculateElgbGEligibleGuarantor(collateral, eodMode);
        }

        // Asset types other than these four keep whatever repayment-vehicle flag is already
        // stored.
        if (collateralAsset instanceof FunctionalUnit || collateralAsset instanceof MovableAsset
                || collateralAsset instanceof SecurityAsset || collateralAsset instanceof DepositAsset) {
            calculateElgbRepaymentVehicle(collateral);
        }

        // These three checks run for every asset type and feed the enforceability main flag.
        calculateElgbEnfDocumentation(collateral);
        calculateExtRegistrationDone(collateral);
        calculateEnforceable(collateral);

        RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
        String eligibilityRuleResult = "false";
        // Without an asset or type settings the rule is not fired and eligibility is false;
        // setCollateralMainElgb needs the settings for the general flag.
        if (collateral.getCollateralAsset() != null && collateral.getCollateralAsset().getCollateralTypeSettings() != null) {
            // The main flags are derived first so the rule can read them.
            setCollateralMainElgb(collateral);
            eligibilityRuleResult = (String) ruleExecutor.fireRule(CALCULATE_ELIGIBILITY_RULE,
                    (BusinessEntityHolder) collateral, ruleFiringContext);
            // Recomputes the main flags after the rule, overwriting any main flag the rule
            // assigned with values derived from the collateral as it now stands.
            setCollateralMainElgb(collateral);
        }
        // Boolean.valueOf gives true only for the text true in any letter case, and a null rule
        // result gives false.
        collateral.setCollateralEligibility(Boolean.valueOf(eligibilityRuleResult));
    }

    /**
     * Resets every main flag to true, takes the general flag from the type settings, then lets the
     * subtype method override the flags it handles. A flag a subtype leaves alone stays true, the
     * real-estate, receivable, deposit, security and guarantee flags are never overridden here,
     * and collateral subtypes not listed keep all the defaults.
     */
    private void setCollateralMainElgb(Collateral collateral) {
        collateral.setMainElgbGeneralFlag(true);
        collateral.setMainElgbEnforceabilityFlag(true);
        collateral.setMainElgbValuationFlag(true);
        collateral.setMainElgbMonitoringFlag(true);
        collateral.setMainElgbMonValFlag(true);
        collateral.setMainElgbInsuranceFlag(true);
        collateral.setMainElgbRealEstateFlag(true);
        collateral.setMainElgbReceivableFlag(true);
        collateral.setMainElgbDepositFlag(true);
        collateral.setMainElgbSecurityFlag(true);
        collateral.setMainElgbGuaranteeFlag(true);
        collateral.setMainElgbNoCorrelation(true);
        collateral.setMainElgbOtherFlag(true);
        collateral.setMainElgbGeneralFlag(collateral.getCollateralAsset().getCollateralTypeSettings().getGivenEligibility());

        if (collateral instanceof CollateralFunctionalUnit) {
            setCollateralFunctionalUnitMainEligibility(collateral);
        }
        else if (collateral instanceof CollateralMovable) {
            setCollateralMovableMainEligibility(collateral);
        }
        else if (collateral instanceof CollateralSecurity) {
            setCollateralSecurityMainEligibility(collateral);
        }
        else if (collateral instanceof CollateralGuarantee) {
            setCollateralGuaranteeMainEligibility(collateral);
        }
        else if (collateral instanceof CollateralFinancialGuarantee) {
            setCollateralFinancialGuaranteeMainEligibility(collateral);
        }
        else if (collateral instanceof CollateralReceivable) {
            setCollateralReceivableMainEligibility(collateral);
        }
        else if (collateral instanceof CollateralDeposit) {
            setCollateralDepositMainEligibility(collateral);
        }
        else if (collateral instanceof CollateralLifeInsurance) {
            setCollateralLifeInsuranceMainEligibility(collateral);
        }
        else if (collateral instanceof CollateralBillOfExchange) {
            setCollateralBillOfExchangeMainEligibility(collateral);
        }
        else if (collateral instanceof CollateralOther) {
            setCollateralOtherMainEligibility(collateral);
        }

        // This test compares against the lowercase text terminated and forces only the
        // enforceability flag to false.
        if ("terminated".equals(collateral.getState())) {
            collateral.setMainElgbEnforceabilityFlag(Boolean.FALSE);
        }
    }

    /**
     * Enforceability needs documentation, registration, validity and first rank all explicitly
     * true, with null counting as false.
     */
    private void setCollateralFunctionalUnitMainEligibility(Collateral collateral) {
        collateral.setMainElgbEnforceabilityFlag(Boolean.TRUE.equals(collateral.getElgbEnfDocumentation())
                && Boolean.TRUE.equals(collateral.getExtRegistrationDone())
                && Boolean.TRUE.equals(collateral.getEnforceable())
                && Boolean.TRUE.equals(collateral.getFirstElRank()));

        collateral.setMainElgbValuationFlag(Boolean.TRUE.equals(collateral.getCollateralAsset().getValidValuation()));

        // Monitoring passes when the settings do not require it (false or null) or the asset has
        // valid monitoring.
        collateral.setMainElgbMonitoringFlag(!Boolean.TRUE.equals(collateral.getCollateralAsset().getCollateralTypeSettings()
                .getMonitoringRequired()) || Boolean.TRUE.equals(collateral.getCollateralAsset().getValidMonitoring()));
        // Reads the two flags set just above, so this line must stay after them.
        collateral.setMainElgbMonValFlag(collateral.getMainElgbValuationFlag() && collateral.getMainElgbMonitoringFlag());

        collateral.setMainElgbInsuranceFlag(Boolean.TRUE.equals(collateral.getCollateralAsset().getValidInsurance()));

        // Functional units alone also need getElgbFUNonProject for the no-correlation flag.
        collateral.setMainElgbNoCorrelation(Boolean.TRUE.equals(collateral.getElgbIndependOnRepayLoan())
                && Boolean.TRUE.equals(collateral.getElgbFUMaterDepend())
                && Boolean.TRUE.equals(collateral.getElgbFUNonProject())
                && Boolean.TRUE.equals(collateral.getElgbRepaymentVehicle()));

        collateral.setMainElgbOtherFlag(Boolean.TRUE.equals(collateral.getCollateralAsset().getOwnerStatement()));
    }

    /**
     * Same as functional units except that no correlation omits getElgbFUNonProject and the other
     * flag is not set, so it stays true.
     */
    private void setCollateralMovableMainEligibility(Collateral collateral) {
        collateral.setMainElgbEnforceabilityFlag(Boolean.TRUE.equals(collateral.getElgbEnfDocumentation())
                && Boolean.TRUE.equals(collateral.getExtRegistrationDone())
                && Boolean.TRUE.equals(collateral.getEnforceable())
                && Boolean.TRUE.equals(collateral.getFirstElRank()));

        collateral.setMainElgbValuationFlag(Boolean.TRUE.equals(collateral.getCollateralAsset().getValidValuation()));

        collateral.setMainElgbMonitoringFlag(!Boolean.TRUE.equals(collateral.getCollateralAsset().getCollateralTypeSettings()
                .getMonitoringRequired()) || Boolean.TRUE.equals(collateral.getCollateralAsset().getValidMonitoring()));
        collateral.setMainElgbMonValFlag(collateral.getMainElgbValuationFlag() && collateral.getMainElgbMonitoringFlag());

        collateral.setMainElgbInsuranceFlag(Boolean.TRUE.equals(collateral.getCollateralAsset().getValidInsurance()));

        collateral.setMainElgbNoCorrelation(Boolean.TRUE.equals(collateral.getElgbIndependOnRepayLoan())
                && Boolean.TRUE.equals(collateral.getElgbFUMaterDepend())
                && Boolean.TRUE.equals(collateral.getElgbRepaymentVehicle()));
    }

    /**
     * Securities need documentation, registration, validity and first rank; monitoring and
     * insurance are not set and stay true, the combined flag equals valuation alone, and the other
     * flag follows getElgbSENoMismatch.
     */
    private void setCollateralSecurityMainEligibility(Collateral collateral) {
        collateral.setMainElgbEnforceabilityFlag(Boolean.TRUE.equals(collateral.getElgbEnfDocumentation())
                && Boolean.TRUE.equals(collateral.getExtRegistrationDone())
                && Boolean.TRUE.equals(collateral.getEnforceable())
                && Boolean.TRUE.equals(collateral.getFirstElRank()));

        collateral.setMainElgbValuationFlag(Boolean.TRUE.equals(collateral.getCollateralAsset().getValidValuation()));
        collateral.setMainElgbMonValFlag(collateral.getMainElgbValuationFlag());

        collateral.setMainElgbNoCorrelation(Boolean.TRUE.equals(collateral.getElgbIndependOnRepayLoan())
                && Boolean.TRUE.equals(collateral.getElgbFUMaterDepend())
                && Boolean.TRUE.equals(collateral.getElgbRepaymentVehicle()));

        collateral.setMainElgbOtherFlag(Boolean.TRUE.equals(collateral.getElgbSENoMismatch()));
    }

    /**
     * Guarantees need only documentation and validity for enforceability, with no registration or
     * rank; the other flag needs getElgbGDirect, getElgbGIrrevocable, getElgbGNoBailout and
     * getElgbGEligibleGuarantor all true.
     */
    private void setCollateralGuaranteeMainEligibility(Collateral collateral) {
        collateral.setMainElgbEnforceabilityFlag(Boolean.TRUE.equals(collateral.getElgbEnfDocumentation())
                && Boolean.TRUE.equals(collateral.getEnforceable()));

        collateral.setMainElgbValuationFlag(Boolean.TRUE.equals(collateral.getCollateralAsset().getValidValuation()));
        collateral.setMainElgbMonValFlag(collateral.getMainElgbValuationFlag());

        collateral.setMainElgbNoCorrelation(Boolean.TRUE.equals(collateral.getElgbIndependOnRepayLoan()));

        collateral.setMainElgbOtherFlag(Boolean.TRUE.equals(collateral.getElgbGDirect())
                && Boolean.TRUE.equals(collateral.getElgbGIrrevocable())
                && Boolean.TRUE.equals(collateral.getElgbGNoBailout())
                && Boolean.TRUE.equals(collateral.getElgbGEligibleGuarantor()));
    }

    /**
     * Same derivation as for guarantees, applied to the financial guarantee subtype.
     */
    private void setCollateralFinancialGuaranteeMainEligibility(Collateral collateral) {
        collateral.setMainElgbEnforceabilityFlag(Boolean.TRUE.equals(collateral.getElgbEnfDocumentation())
                && Boolean.TRUE.equals(collateral.getEnforceable()));

        collateral.setMainElgbValuationFlag(Boolean.TRUE.equals(collateral.getCollateralAsset().getValidValuation()));
        collateral.setMainElgbMonValFlag(collateral.getMainElgbValuationFlag());

        collateral.setMainElgbNoCorrelation(Boolean.TRUE.equals(collateral.getElgbIndependOnRepayLoan()));

        collateral.setMainElgbOtherFlag(Boolean.TRUE.equals(collateral.getElgbGDirect())
                && Boolean.TRUE.equals(collateral.getElgbGIrrevocable())
                && Boolean.TRUE.equals(collateral.getElgbGNoBailout())
                && Boolean.TRUE.equals(collateral.getElgbGEligibleGuarantor()));
    }

    /**
     * Receivables need registration but not first rank; the other flag needs the collateral's open
     * pledge plus four analysis flags read from the asset.
     */
    private void setCollateralReceivableMainEligibility(Collateral collateral) {
        collateral.setMainElgbEnforceabilityFlag(Boolean.TRUE.equals(collateral.getElgbEnfDocumentation())
                && Boolean.TRUE.equals(collateral.getExtRegistrationDone())
                && Boolean.TRUE.equals(collateral.getEnforceable()));

        collateral.setMainElgbValuationFlag(Boolean.TRUE.equals(collateral.getCollateralAsset().getValidValuation()));
        collateral.setMainElgbMonValFlag(collateral.getMainElgbValuationFlag());

        collateral.setMainElgbInsuranceFlag(Boolean.TRUE.equals(collateral.getCollateralAsset().getValidInsurance()));

        collateral.setMainElgbNoCorrelation(Boolean.TRUE.equals(collateral.getElgbIndependOnRepayLoan())
                && Boolean.TRUE.equals(collateral.getElgbFUMaterDepend()));

        collateral.setMainElgbOtherFlag(
                Boolean.TRUE.equals(collateral.getElgbOpenPledge()) && Boolean.TRUE.equals(collateral.getCollateralAsset().getElgbBorrowerAnalysis())
                        && Boolean.TRUE.equals(collateral.getCollateralAsset().getElgbCountriesOnly())
                        && Boolean.TRUE.equals(collateral.getCollateralAsset().getElgbConcentration())
                        && Boolean.TRUE.equals(collateral.getCollateralAsset().getElgbDiversification()));
    }

    /**
     * Deposits use the receivable enforceability rule; the other flag needs getElgbDPAuthPay,
     * getElgbOpenPledge and getElgbDPUncondIrrev all true.
     */
    private void setCollateralDepositMainEligibility(Collateral collateral) {
        collateral.setMainElgbEnforceabilityFlag(Boolean.TRUE.equals(collateral.getElgbEnfDocumentation())
                && Boolean.TRUE.equals(collateral.getExtRegistrationDone())
                && Boolean.TRUE.equals(collateral.getEnforceable()));

        collateral.setMainElgbValuationFlag(Boolean.TRUE.equals(collateral.getCollateralAsset().getValidValuation()));
        collateral.setMainElgbMonValFlag(collateral.getMainElgbValuationFlag());

        collateral.setMainElgbNoCorrelation(Boolean.TRUE.equals(collateral.getElgbIndependOnRepayLoan())
                && Boolean.TRUE.equals(collateral.getElgbFUMaterDepend())
                && Boolean.TRUE.equals(collateral.getElgbRepaymentVehicle()));

        collateral.setMainElgbOtherFlag(Boolean.TRUE.equals(collateral.getElgbDPAuthPay())
                && Boolean.TRUE.equals(collateral.getElgbOpenPledge())
                && Boolean.TRUE.equals(collateral.getElgbDPUncondIrrev()));
    }

    /**
     * Life insurance sets no insurance or other flag, so both stay true.
     */
    private void setCollateralLifeInsuranceMainEligibility(Collateral collateral) {
        collateral.setMainElgbEnforceabilityFlag(Boolean.TRUE.equals(collateral.getElgbEnfDocumentation())
                && Boolean.TRUE.equals(collateral.getEnforceable()));

        collateral.setMainElgbValuationFlag(Boolean.TRUE.equals(collateral.getCollateralAsset().getValidValuation()));
        collateral.setMainElgbMonValFlag(collateral.getMainElgbValuationFlag());

        collateral.setMainElgbNoCorrelation(Boolean.TRUE.equals(collateral.getElgbIndependOnRepayLoan())
                && Boolean.TRUE.equals(collateral.getElgbFUMaterDepend()));
    }

    /**
     * For bills of exchange, no correlation depends only on getElgbIndependOnRepayLoan, and
     * insurance and other stay true.
     */
    private void setCollateralBillOfExchangeMainEligibility(Collateral collateral) {
        collateral.setMainElgbEnforceabilityFlag(Boolean.TRUE.equals(collateral.getElgbEnfDocumentation())
                && Boolean.TRUE.equals(collateral.getEnforceable()));

        collateral.setMainElgbValuationFlag(Boolean.TRUE.equals(collateral.getCollateralAsset().getValidValuation()));
        collateral.setMainElgbMonValFlag(collateral.getMainElgbValuationFlag());

        collateral.setMainElgbNoCorrelation(Boolean.TRUE.equals(collateral.getElgbIndependOnRepayLoan()));
    }

    /**
     * Other collaterals match receivables for enforceability and insurance but leave the other
     * flag true.
     */
    private void setCollateralOtherMainEligibility(Collateral collateral) {
        collateral.setMainElgbEnforceabilityFlag(Boolean.TRUE.equals(collateral.getElgbEnfDocumentation())
                && Boolean.TRUE.equals(collateral.getExtRegistrationDone())
                && Boolean.TRUE.equals(collateral.getEnforceable()));

        collateral.setMainElgbValuationFlag(Boolean.TRUE.equals(collateral.getCollateralAsset().getValidValuation()));
        collateral.setMainElgbMonValFlag(collateral.getMainElgbValuationFlag());

        collateral.setMainElgbInsuranceFlag(Boolean.TRUE.equals(collateral.getCollateralAsset().getValidInsurance()));

        collateral.setMainElgbNoCorrelation(Boolean.TRUE.equals(collateral.getElgbIndependOnRepayLoan())
                && Boolean.TRUE.equals(collateral.getElgbFUMaterDepend()));
    }

    /**
     * This method updates the elgbGEligibleGuarantor value of the collaterals attached to the given asset.
     *
     * @param asset   the asset whose attached collaterals will be updated
     * @param partner the partner whose eligible codebtor or eligible guarantor value will be considered
     * @param context the method execution context used for history and saving
     */
    public void calculateEligibleGuarantorValues(CollateralAsset asset, Partner partner, MethodExecutionContext context) {
        // A null or unsaved asset has no collaterals to update, so nothing happens.
        if (asset == null || asset.getId() == null) {
            return;
        }
        // Reloads the asset so its collaterals and type settings come from the persistence
        // context.
        asset = find(CollateralAsset.class, asset.getId());
        logger.info("Merging for asset " + asset);

        // The asset's code-form pair decides whether the partner's codebtor or guarantor flag is
        // used, as in getIssuerEligibility.
        Boolean elgbValue = considerCodebtor(asset) ? partner.getElgbCoDebtor() : partner.getElgbGuarantor();

        for (Collateral collateral : asset.getCollaterals()) {
            // A null value leaves every collateral unchanged; the test sits inside the loop, so
            // each collateral is logged.
            if (elgbValue == null) {
                logger.info("Invalid value to change elgbGEligibleGuarantor of collateral (" + collateral
                        + "), value remains unchanged!");
                continue;
            }

            if (Collateral.States.TERMINATED.getText().equals(collateral.getState())) {
                continue;
            }

            // A manual change stamped after the partner's last value change is kept; the partner's
            // change date must be set whenever such a stamp exists, since after is called with it.
            if (collateral.getElgbGEligibleGuarantorManualChange() != null && collateral.getElgbGEligibleGuarantorManualChange()
                    .after(partner.getElgbValueChange())) {
                continue;
            }
            logger.info("Changed elgbGEligibleGuarantor of collateral " + collateral + " to " + elgbValue);
            collateral.setElgbGEligibleGuarantor(elgbValue);

            // History goes on the asset's issuer item, records both partner flags, and is written
            // once per updated collateral.
            assetHistoryManager.createCollateralAssetHistory(getIssuerForHistory(asset),
                    CollateralAssetHistoryItem.TransitionsForHistory.MODIFY, String
                            .format("Eligible codebtor(%s), Eligible guarantor(%s)", Boolean.TRUE
                                    .equals(partner.getElgbCoDebtor()), Boolean.TRUE.equals(partner.getElgbGuarantor())),
                    context);
            // Each collateral is saved on its own with the caller's context.
            save((AuditedEntity) collateral, context);
        }
    }

    /**
     * Returns the issuer item of a reloaded financial guarantee or guarantee asset, and null for
     * any other type.
     */
    private CollateralAssetHistoryItem getIssuerForHistory(CollateralAsset asset) {
        if (asset == null) {
            return null;
        }
        else if (asset instanceof FinancialGuaranteeAsset) {
            FinancialGuaranteeAsset fgAsset = find(FinancialGuaranteeAsset.class, asset.getId());
            return fgAsset.getIssuers();
        }
        else if (asset instanceof GuaranteeAsset) {
            GuaranteeAsset gAsset = find(GuaranteeAsset.class, asset.getId());
            return gAsset.getGuaranteeIssuer();
        }
        else {
            return null;
        }
    }

    /**
     * Builds the pair as code, hyphen, form (code G1 with form F gives G1-F) and looks for it in a
     * system property by plain substring search, so the pair only has to appear somewhere in the
     * property text; an empty property gives false.
     */
    private boolean considerCodebtor(CollateralAsset asset) {
        String settingsValue = String.format("%s-%s", asset.getCollateralTypeSettings().getCollateralCode(), asset
                .getCollateralTypeSettings().getCollateralForm());
        String propertyValue = EJBHelper.getInstance().getEjb(SystemPropertyManager.class)
                .getPropertyValueAsString("cscollateral", "Collateral", "eligibleCodebtorRelevantSettings");
        if (!StringUtils.isEmpty(propertyValue) && propertyValue.contains(settingsValue)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns the issuer partner's codebtor or guarantor flag, or null when the asset is null, of
     * another type, or has no issuer partner; the caller treats null as keeping the stored value.
     */
    private Boolean getIssuerEligibility(CollateralAsset asset) {
        if (asset == null) {
            return null;
        }
        else if (asset instanceof FinancialGuaranteeAsset) {
            // A saved asset is reloaded by id, while an unsaved one is read as given, so a new
            // asset's issuer is still seen.
            FinancialGuaranteeAsset fgAsset =
                    asset.getId() != null ? find(FinancialGuaranteeAsset.class, asset.getId())
                            : (FinancialGuaranteeAsset) asset;
            if (fgAsset.getIssuers() != null && fgAsset.getIssuers().getPartner() != null) {
                Partner issuer = fgAsset.getIssuers().getPartner();
                return considerCodebtor(asset) ? issuer.getElgbCoDebtor() : issuer.getElgbGuarantor();
            }
            else {
                return null;
            }
        }
        else if (asset instanceof GuaranteeAsset) {
            GuaranteeAsset gAsset =
                    asset.getId() != null ? find(GuaranteeAsset.class, asset.getId()) : (GuaranteeAsset) asset;
            if (gAsset.getGuaranteeIssuer() != null && gAsset.getGuaranteeIssuer().getPartner() != null) {
                Partner issuer = gAsset.getGuaranteeIssuer().getPartner();
                return considerCodebtor(asset) ? issuer.getElgbCoDebtor() : issuer.getElgbGuarantor();
            }
            else {
                return null;
            }
        }

        return null;
    }

}
