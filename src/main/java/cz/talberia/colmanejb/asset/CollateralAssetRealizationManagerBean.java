/*
 * Works out a collateral asset's realized status. It builds four string inputs from the asset's
 * collaterals, linked loans and realization revenues, then passes them to the
 * "collateralRealizedStatus" rule. The linked-defaulted-loan status is computed first and gates
 * two of the other inputs: loan status is evaluated only when it is "Terminated", and CNB
 * classification only when it is "NotDefaulted". Recovery status uses the revenues that share the
 * asset's latest decision date, sorted by type, date and id. Any input that cannot be determined
 * is passed as the literal string "null", and a "null" answer from the rule becomes a Java null
 * before the asset is updated.
 */
package cz.talberia.colmanejb.asset;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.workout.RealizationRevenue;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.asset.CollateralAssetRealizationManager;
import cz.talberia.colmanejb.rules.CSDateRuleUtil;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class CollateralAssetRealizationManagerBean extends AbstractManager implements CollateralAssetRealizationManager {

    private static final Logger logger = LoggerFactory.getLogger(CollateralAssetRealizationManagerBean.class);

    @EJB
    private RuleExecutor ruleExecutor;
    @EJB
    private CollateralAssetManager collateralAssetManager;
    @EJB
    private SystemPropertyManager systemPropertyManager;
    @EJB
    private CollateralAssetBatchHelper collateralAssetBatchHelper;

    /**
     * Outcomes of the linked-defaulted-loan check; NULL reaches the rule as lowercase "null", the
     * others by their enum names.
     */
    private enum StateEnum {
        NULL, Terminated, NotDefaulted, Defaulted
    }

    private enum CNBClientClassificationEnum {
        NotSold, NotLiquidation
    }

    /**
     * Values passed to the rule as recoveryStatus; nullRecovery covers both "no revenues" and
     * "last revenue outside the run-out window".
     */
    private enum RecoveryStateEnum {
        nullRecovery, zeroRecovery, partialRecovery, fullRecovery
    }

    private enum LoanStatusEnum {
        active, writeOff_FL, writeOff_CC, closed
    }

    /**
     * Property names under module cscollateral, group CnbClientClassification, each holding a
     * comma-separated list of worst-classification codes.
     */
    private final String NOT_SOLD_CNB_CLASSIFICATIONS_PROPERTY_NAME = "notSoldCNBClassifications";
    private final String NOT_LIQUIDATION_CNB_CLASSIFICATIONS_PROPERTY_NAME = "notLiquidationCNBClassifications";

    @Override
    public void calculateCollateralRealizedStatusWithSave(Long assetId, MethodExecutionContext executionContext) {
        // The asset is loaded, changed in memory by the calculation and saved in this same call;
        // the calculation itself only mutates the entity.
        CollateralAsset asset = getCrudManager().find(CollateralAsset.class, assetId);
        calculateCollateralRealizedStatus(asset, executionContext);
        getCrudManager().save(asset, executionContext);
    }

    @Override
    public void calculateCollateralRealizedStatus(CollateralAsset asset, MethodExecutionContext executionContext) {

        String language = "en";

        RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);
        // Computed once and reused, because the CNB classification and loan status inputs both
        // return "null" unless this has one specific value.
        String linkedDefaultedLoanStatus = getLinkedDefaultedLoanStatus(asset);
        ruleFiringContext.getCustomVariables().put("linkedDefaultedLoanStatus", linkedDefaultedLoanStatus);
        ruleFiringContext.getCustomVariables().put("recoveryStatus", getRecoveryStatus(asset));
        ruleFiringContext.getCustomVariables().put("cnbClassification", getCNBClassification(asset, linkedDefaultedLoanStatus));
        ruleFiringContext.getCustomVariables().put("loanStatus", getLoanStatus(asset, linkedDefaultedLoanStatus, executionContext));

        // The rule sees the asset plus the four custom variables; a textual "null" result is
        // normalised below so it compares equal to an unset status.
        String realizedStatus = (String) ruleExecutor.fireRule("collateralRealizedStatus", asset, ruleFiringContext);
        if ("null".equalsIgnoreCase(realizedStatus)) {
            realizedStatus = null;
        }
        // Dates change only when the status actually changes, so a rerun with the same outcome
        // keeps the earlier change date; realizedDate is set on a change to "V" and left as is
        // when the status later moves away.
        if (!StringUtils.isEqual(realizedStatus, asset.getRealizedStatus())) {
            Date today = collateralAssetBatchHelper.getToday();
            asset.setRealizedStatus(realizedStatus);
            asset.setRealizedStatusChange(today);
            if ("V".equals(realizedStatus)) {
                asset.setRealizedDate(today);
            }
        }
    }

    /**
     * Returns "null" unless the linked status is "Terminated". Otherwise it gathers distinct loans
     * in state "active" or "Terminated", reached from preactivated, activated or terminated
     * collaterals through loan links or relation change items. The calculateLoanStatuses rule
     * classifies each loan, and the results are merged.
     */
    private String getLoanStatus(CollateralAsset asset, String linkedDefaultedLoanStatus, MethodExecutionContext executionContext) {
        LoanStatusEnum result = null;
        if (!StateEnum.Terminated.toString().equals(linkedDefaultedLoanStatus)) {
            return String.valueOf(result);
        }
        // A set, so a loan reachable through several collaterals or through both link kinds is
        // classified once, by BasicLoan equality.
        Set<BasicLoan> basicLoans = new HashSet<>();

        for (Collateral collateral : asset.getCollaterals()) {
            if (!Collateral.States.PREACTIVATED.getText().equals(collateral.getState()) && !Collateral.States.ACTIVATED.getText().equals(collateral.getState()) &&
                    !Collateral.States.TERMINATED.getText().equals(collateral.getState())) {
                continue;
            }
            for (LoanCollateralLink link : collateral.getLoanCollateralLinks()) {
                if (link.getLoan() == null) {
                    continue;
                }
                BasicLoan loan = link.getLoan();
                if (!"active".equals(loan.getState()) && !"Terminated".equals(loan.getState())) {
                    continue;
                }
                basicLoans.add(loan);
            }
            for (RelationChangeItem link : collateral.getRelationChangeItems()) {
                if (link.getBasicLoan() == null) {
                    continue;
                }
                BasicLoan loan = link.getBasicLoan();
                if (!"active".equals(loan.getState()) && !"Terminated".equals(loan.getState())) {
                    continue;
                }
                basicLoans.add(loan);
            }
        }

        boolean hasWriteOff_FL = false;
        boolean hasWriteOff_CC = false;
        boolean hasClosed = false;
        boolean hasActive = false;
        for (BasicLoan loan : basicLoans) {
            // Each loan gets a fresh firing context; results other than the four enum names are
            // ignored.
            String calculatedLoanStatus = (String) ruleExecutor.fireRule("calculateLoanStatuses", loan, ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext));
            if (LoanStatusEnum.active.toString().equals(calculatedLoanStatus)) {
                hasActive = true;
            } else if (LoanStatusEnum.writeOff_FL.toString().equals(calculatedLoanStatus)) {
                hasWriteOff_FL = true;
            } else if (LoanStatusEnum.writeOff_CC.toString().equals(calculatedLoanStatus)) {
                hasWriteOff_CC = true;
            } else if (LoanStatusEnum.closed.toString().equals(calculatedLoanStatus)) {
                hasClosed = true;
            }
        }
        // Any writeOff_FL wins, then writeOff_CC, then active, and closed only when nothing else
        // was seen. For example {active, writeOff_CC} gives writeOff_CC, {active, closed} gives
        // active, and no classified loans give "null".
        if (hasActive && !hasWriteOff_CC && !hasWriteOff_FL) {
            result = LoanStatusEnum.active;
        } else if (hasWriteOff_FL) {
            result = LoanStatusEnum.writeOff_FL;
        } else if (hasWriteOff_CC && !hasWriteOff_FL) {
            result = LoanStatusEnum.writeOff_CC;
        } else if (!hasActive && !hasWriteOff_FL && !hasWriteOff_CC && hasClosed) {
            result = LoanStatusEnum.closed;
        }
        return String.valueOf(result);
    }

    /**
     * Returns "null" unless the linked status is "NotDefaulted". It collects the main-debtor
     * partners of active or "Terminated" loans on activated collaterals only, and checks each
     * partner's worst CNB classification against the two configured lists.
     */
    private String getCNBClassification(CollateralAsset asset, String linkedDefaultedLoanStatus) {
        CNBClientClassificationEnum result = null;
        if (!StateEnum.NotDefaulted.toString().equals(linkedDefaultedLoanStatus)) {
            return String.valueOf(result);
        }
		
		List<String> notSoldClassifications = getCNBClassifications(NOT_SOLD_CNB_CLASSIFICATIONS_PROPERTY_NAME);
		List<String> notLiquidationClassifications = getCNBClassifications(NOT_LIQUIDATION_CNB_CLASSIFICATIONS_PROPERTY_NAME);
        Set<Partner> mainDebtors = new HashSet<>();

        for (Collateral collateral : asset.getCollaterals()) {
            if (!Collateral.States.ACTIVATED.getText().equals(collateral.getState())) {
                continue;
            }
            for (LoanCollateralLink link : collateral.getLoanCollateralLinks()) {
                if (link.getLoan() == null) {
                    continue;
                }
                BasicLoan loan = link.getLoan();
                if (!"active".equals(loan.getState()) && !"Terminated".equals(loan.getState())) {
                    continue;
                }
                if (loan.getMainDebtor() != null) {
                    mainDebtors.add(loan.getMainDebtor().getPartner());
                }
            }
            for (RelationChangeItem link : collateral.getRelationChangeItems()) {
                if (link.getBasicLoan() == null) {
                    continue;
                }
                BasicLoan loan = link.getBasicLoan();
                if (!"active".equals(loan.getState()) && !"Terminated".equals(loan.getState())) {
                    continue;
                }
                if (loan.getMainDebtor() != null) {
                    mainDebtors.add(loan.getMainDebtor().getPartner());
                }
            }
        }
        // Both flags start true, so no debtors, unclassified debtors or codes in neither list
        // yield NotSold. A not-sold code clears the not-liquidation flag and a not-liquidation
        // code clears the not-sold flag; a code in both lists counts only as not-sold.
        boolean isAllNotSold = true;
        boolean isAllNotLiquidiation = true;
        for (Partner partner : mainDebtors) {
            if (partner.getCnbClientClassification() == null) {
                continue;
            }
            String worstClassification = partner.getCnbClientClassification().getCnbWorstClassification();
            if (notSoldClassifications.contains(worstClassification)) {
                isAllNotLiquidiation = false;
            } else if (notLiquidationClassifications.contains(worstClassification)) {
                isAllNotSold = false;
            }
            // Once both flags are cleared the result is fixed at "null", so the remaining partners
            // are skipped.
            if (!isAllNotSold && !isAllNotLiquidiation) {
                break;
            }
        }
        // NotSold is checked first: a not-sold debtor plus a neither-list debtor gives NotSold, a
        // not-sold plus a not-liquidation debtor gives "null", and only not-liquidation debtors
        // give NotLiquidation.
        if (isAllNotSold) {
            result = CNBClientClassificationEnum.NotSold;
        } else if (isAllNotLiquidiation) {
            result = CNBClientClassificationEnum.NotLiquidation;
        }
		return String.valueOf(result);
	}
	
	/**
	 * A missing property or null value yields an empty list. Entries are split on commas without
	 * trimming, so "A, B" produces " B", which does not match "B".
	 */
	private List<String> getCNBClassifications(String propertyName) {
		String cnbClassifications = null;
        try {
            cnbClassifications = systemPropertyManager.getSystemProperty("cscollateral", "CnbClientClassification", propertyName).getValue();
        } catch (SystemPropertyNotFoundException e) {
            //property is not defined
        }
		List<String> result = new ArrayList<>();
		if (cnbClassifications != null) {
			result = Arrays.asList(cnbClassifications.split(","));
		}
        return result;
    }

    /**
     * Any Defaulted collateral wins at once; otherwise NotDefaulted beats Terminated, and
     * Terminated holds only if no NotDefaulted collateral was seen. For example [terminated,
     * activated without an R-rated debtor] gives "NotDefaulted", and collaterals only in other
     * states give "null".
     */
    private String getLinkedDefaultedLoanStatus(CollateralAsset asset) {
        StateEnum result = StateEnum.NULL;
        boolean isNotDefaulted = false;
        boolean isTerminated = false;
        for (Collateral collateral : asset.getCollaterals()) {
            if (getLinkedDefaultedLoanStatus(collateral) == StateEnum.Defaulted) {
                result = StateEnum.Defaulted;
                isNotDefaulted = false;
                isTerminated = false;
                break;
            } else if (getLinkedDefaultedLoanStatus(collateral) == StateEnum.NotDefaulted) {
                isNotDefaulted = true;
                isTerminated = false;
            } else if (!isNotDefaulted && getLinkedDefaultedLoanStatus(collateral) == StateEnum.Terminated) {
                isTerminated = true;
            }
        }
        if (isNotDefaulted) {
            result = StateEnum.NotDefaulted;
        } else if (isTerminated) {
            result = StateEnum.Terminated;
        }
        // NULL is rendered as lowercase "null", the same marker the other inputs use for an
        // undetermined value.
        return result == StateEnum.NULL ? "null" : result.toString();
    }

    /**
     * States are compared with the lowercase literals "terminated" and "activated"; any other
     * state gives NULL. An activated collateral is Defaulted when an active loan's main debtor is
     * R-rated.
     */
    private StateEnum getLinkedDefaultedLoanStatus(Collateral collateral) {
        StateEnum result = StateEnum.NULL;
        if ("terminated".equals(collateral.getState())) {
            result = StateEnum.Terminated;
        } else if ("activated".equals(collateral.getState())) {
            if (hasMainDebtorR(collateral)) {
                result = StateEnum.Defaulted;
            } else {
                result = StateEnum.NotDefaulted;
            }
        }
        return result;
    }

    /**
     * True once any loan link points to an "active" loan whose main debtor's FSCS client rating
     * starts with "R" in either case. Unlike the other scans, "Terminated" loans and relation
     * change items are not considered.
     */
    private boolean hasMainDebtorR(Collateral collateral) {
        boolean mainDebtorR = false;
        for (LoanCollateralLink link : collateral.getLoanCollateralLinks()) {
            if (link.getLoan() == null) {
                continue;
            }
            if (!"active".equals(link.getLoan().getState())) {
                continue;
            }
            PartnerLoanRole mainDebtor = link.getLoan().getMainDebtor();
            if (mainDebtor != null &&
                    mainDebtor.getPartner() != null &&
                    mainDebtor.getPartner().getFscsClientRating() != null &&
                    mainDebtor.getPartner().getFscsClientRating().getClientRating() != null &&
                    mainDebtor.getPartner().getFscsClientRating().getClientRating().toUpperCase().startsWith("R")) {
                mainDebtorR = true;
                break;
            }
        }
        return mainDebtorR;
    }


    /**
     * No revenues on the latest decision date gives nullRecovery. A zero total gives zeroRecovery,
     * e.g. amounts 5 and -5; null amounts count as zero, and compareTo ignores scale so 0.00
     * matches. Otherwise the last revenue in sort order decides.
     */
    private String getRecoveryStatus(CollateralAsset asset) {
        RecoveryStateEnum recoveryState = RecoveryStateEnum.nullRecovery;
        List<RealizationRevenue> realizations = getRealizations(asset);
        if (CollectionUtils.isNotEmpty(realizations)) {
            RealizationRevenue lastRealizationRevenue = null;
            BigDecimal sum = BigDecimal.ZERO;
            for (RealizationRevenue realizationRevenue : realizations) {
                // After the loop this holds the last sorted element, the one with the highest type
                // priority number and, within that type, the latest date; e.g. with PA and WH
                // revenues the WH one decides.
                lastRealizationRevenue = realizationRevenue;
                BigDecimal amount = realizationRevenue.getAmount();
                if (amount == null) {
                    amount = BigDecimal.ZERO;
                }
                sum = sum.add(amount);
            }
            if (lastRealizationRevenue != null) {
                if (sum.compareTo(BigDecimal.ZERO) == 0) {
                    recoveryState = RecoveryStateEnum.zeroRecovery;
                } else {
                    recoveryState = getRecoveryState(lastRealizationRevenue);
                }
            }
        }
        return recoveryState.toString();
    }

    /**
     * A revenue counts only if its realization date falls in the run-out window ending today. Then
     * "PA" means partial and any other type full recovery; a missing or older date gives
     * nullRecovery even with a nonzero total.
     */
    private RecoveryStateEnum getRecoveryState(RealizationRevenue realizationRevenue) {
        RecoveryStateEnum recoveryState = RecoveryStateEnum.nullRecovery;
        Date today = collateralAssetBatchHelper.getToday();

        // Defaults to six months; any failure reading the property is logged and keeps the
        // default.
        Integer recoveryPeriodRunOutMonths = 6;
        try {
            recoveryPeriodRunOutMonths = systemPropertyManager.getPropertyValueAsInteger("cscollateral", "CollateralAsset", "recoveryPeriodRunOutMonths");
        } catch (Exception e) {
            logger.error("", e);
        }
        // The window starts today minus the configured months; a realization on the start day
        // itself is included through the zero-day difference check.
        Date periodStart = CSDateRuleUtil.plusMonths(today, -recoveryPeriodRunOutMonths);

        if (realizationRevenue.getRealizationDate() != null && (realizationRevenue.getRealizationDate().after(periodStart) ||
                CSDateRuleUtil.getDifferenceInDaysWithCheck(realizationRevenue.getRealizationDate(), periodStart) == 0)) {

            if ("PA".equals(realizationRevenue.getRevenueType())) {
                recoveryState = RecoveryStateEnum.partialRecovery;
            } else {
                recoveryState = RecoveryStateEnum.fullRecovery;
            }
        }

        return recoveryState;
    }

    /**
     * Native query taking MAX of the decision dates, joining each realization revenue row to its
     * cost-and-revenue row by shared ID. A Timestamp or java.sql.Date value is converted to
     * java.util.Date; any other value, including null when the asset has no revenues, gives null.
     */
    private Date getRealizationsMaxDecisionDate(CollateralAsset asset) {
        Date result = null;
        List<Object[]> list = runSQLQuery("SELECT MAX(car.DECISION_DATE) FROM CMS_REALIZATION_REVENUE rr JOIN CMS_COST_AND_REVENUE car ON car.ID = rr.ID WHERE rr.ASSET_ID =? ",
                new Object[]{asset.getId()});

        if (CollectionUtils.isNotEmpty(list)) {
            Object date = list.get(0);
            if (date instanceof Timestamp) {
                result = new Date(((Timestamp) date).getTime());
            } else if (date instanceof java.sql.Date) {
                result = new Date(((java.sql.Date) date).getTime());
            }
        }
        return result;
    }

    /**
     * Only revenues on the asset's latest decision date are returned, so earlier decisions are
     * ignored; no date gives a new empty list.
     */
    private List<RealizationRevenue> getRealizations(CollateralAsset asset) {
        Date decisionDate = getRealizationsMaxDecisionDate(asset);
        if (decisionDate == null) {
            return Lists.newArrayList();
        }
        List<RealizationRevenue> result = runJPQLQuery("SELECT rr FROM RealizationRevenue rr WHERE rr.asset = ? and rr.decisionDate = ? ", RealizationRevenue.class,
                new Object[]{asset, decisionDate});

        // getRecoveryStatus takes the last element. Sorting is ascending by type priority, then by
        // realization date with nulls first, then by id.
        Collections.sort(result, new Comparator<RealizationRevenue>() {

            @Override
            public int compare(RealizationRevenue rr1, RealizationRevenue rr2) {
                int result = Integer.valueOf(getTypePriority(rr1)).compareTo(Integer.valueOf(getTypePriority(rr2)));
                if (result == 0) {
                    result = compareDate(rr1.getRealizationDate(), rr2.getRealizationDate());
                    if (result == 0) {
                        result = rr1.getId().compareTo(rr2.getId());
                    }
                }
                return result;
            }

            private int compareDate(Date d1, Date d2) {
                if (d1 == null && d2 == null) {
                    return 0;
                }
                if (d1 == null) {
                    return -1;
                }
                if (d2 == null) {
                    return 1;
                }
                return d1.compareTo(d2);
            }

            // PA sorts first and unknown types last, so an unknown-type or WH revenue ends up last
            // ahead of LP and PA.
            private int getTypePriority(RealizationRevenue rr) {
                if ("PA".equals(rr.getRevenueType())) {
                    return 1;
                } else if ("LP".equals(rr.getRevenueType())) {
                    return 2;
                } else if ("WH".equals(rr.getRevenueType())) {
                    return 3;
                } else {
                    return 4;
                }
            }
        });
        return result;
    }
}
