/*
 * Recomputes a partner's workout figures and stores each one as a BigDecimal entry in the
 * partner's dynamic field map. The figures are realization income, assignment income, total
 * revenues, total costs and net income, in a plain family and a parallel family whose keys start
 * with "dc". Each public entry point reloads the partner through PartnerManager, runs the income
 * and cost sums, then total revenues, then net income, and saves. The order matters because every
 * later step reads map entries written by earlier ones, and an absent entry reads as zero. The
 * file also checks split sums against the amount received by the bank and converts split amounts
 * with an FX rate.
 */
package cz.talberia.colmanejb.rules;

import cz.talberia.colman.model.AbstractRevenue;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.workout.AssignmentRevenue;
import cz.talberia.colman.model.workout.Cost;
import cz.talberia.colman.model.workout.DCAssignmentRevenue;
import cz.talberia.colman.model.workout.DCCost;
import cz.talberia.colman.model.workout.DCRealizationRevenue;
import cz.talberia.colman.model.workout.RealizationRevenue;
import cz.talberia.colmanapi.asset.CollateralAssetRealizationManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;

import hu.appello.webdp.model.annotation.RuleFunctionContainer;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.EJBHelper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static methods; the only shared member is the logger, used for null-amount
 * warnings and wrong-type field errors.
 */
@RuleFunctionContainer("workout")
public class WorkoutRules {
    private static final Logger logger = LoggerFactory.getLogger(WorkoutRules.class);

    public static void calculateAll(Partner partner) {
        // Rebuilds all three plain sums from the partner's stored collections (null means no extra
        // item) before deriving totals, so nothing depends on previously saved values.
        partner = load(partner);
        calculateIncomeRealization(partner, null);
        calculateIncomeAssignment(partner, null);
        calculateTotalCosts(partner, null);
        calculateTotalRevenues(partner);
        calculateNetIncome(partner);
        save(partner);
    }

    public static void calculateRealization(RealizationRevenue realizationRevenue) {
        // A HashSet, so a partner that owns several splits is recalculated and saved only once,
        // given Partner's equals and hashCode.
        Set<Partner> partners = new HashSet<Partner>();
        PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        // When the revenue has an id, partners of the splits the manager returns for that id are
        // added too, so a partner that no longer appears in the current split list is still
        // recalculated.
        if (realizationRevenue.getId() != null) {
            RealizationRevenue oldRealizationRevenue = partnerManager.getRealizationRevenueWithNewEntityManager(realizationRevenue.getId());
            for (RealizationRevenue split : oldRealizationRevenue.getOtherLoanSplits()) {
                partners.add(split.getPartner());
            }
        }
        for (RealizationRevenue split : realizationRevenue.getOtherLoanSplits()) {
            partners.add(split.getPartner());
        }
        for (Partner partner : partners) {
            partner = load(partner);
            // Passing the edited revenue lets its splits for this partner be counted even if the
            // reloaded partner's collection lacks them.
            calculateIncomeRealization(partner, realizationRevenue);
            calculateTotalRevenues(partner);
            calculateNetIncome(partner);
            save(partner);
        }
    }

    public static void calculateCollateralAssetRealizedStatusWithSave(CollateralAsset asset) {
        CollateralAssetRealizationManager collateralAssetRealizationManager =
                EJBHelper.getInstance().getEjb(CollateralAssetRealizationManager.class);
        // Needs a non-null asset; only its id and the thread-local execution context are passed
        // on.
        collateralAssetRealizationManager.calculateCollateralRealizedStatusWithSave(
                asset.getId(),
                MethodExecutionContextTreadLocal.get());
    }

    public static void calculateAssignment(Partner partner, AssignmentRevenue assignmentRevenue) {
        partner = load(partner);
        // Costs are not recomputed here, so net income uses the totalCost value already stored in
        // the map.
        calculateIncomeAssignment(partner, assignmentRevenue);
        calculateTotalRevenues(partner);
        calculateNetIncome(partner);
        save(partner);
    }

    public static void calculateCost(Partner partner, Cost cost) {
        partner = load(partner);
        // Revenues are not recomputed, so net income subtracts the new cost total from the stored
        // totalRevenues.
        calculateTotalCosts(partner, cost);
        calculateNetIncome(partner);
        save(partner);
    }

    public static void calculateCostWithout(Partner partner, Cost cost) {
        partner = load(partner);
        calculateTotalCosts(partner, null);
        // Subtracts the given cost from the sum of the stored costs. With stored costs of 100 and
        // 40, removing the 40 gives 140 − 40 = 100.
        calculateTotalCostsWithout(partner, cost);
        calculateNetIncome(partner);
        save(partner);
    }

    public static void calculateSumAmount(RealizationRevenue realizationRevenue) {
        // Sums the amounts of the non-deleted splits, counting a null amount as zero, then
        // validates that sum against receivedByBank.
        BigDecimal sum = BigDecimal.ZERO;
        for (RealizationRevenue split : realizationRevenue.getOtherLoanSplits()) {
            if ((split.getDeleted() != null) && (split.getDeleted())) {
                continue;
            }
            BigDecimal amount = split.getAmount();
            if (amount == null) {
                amount = BigDecimal.ZERO;
            }
            sum = sum.add(amount);
        }
        // The amount is overwritten with receivedByBank, or zero when that is null, before the
        // check. The revenue therefore keeps this amount even when the exception below is thrown.
        realizationRevenue.setAmount(realizationRevenue.getReceivedByBank() == null ? BigDecimal.ZERO : realizationRevenue.getReceivedByBank());
        // Only a strictly greater sum fails, and compareTo ignores scale. Splits of 60 and 30
        // against 80 give 90 > 80 and throw; splits of 50 and 30.00 against 80 pass.
        if (sum.compareTo(realizationRevenue.getAmount()) > 0) {
            throw new ValidationException("cscollateral/RealizationRevenue/sumAmountGreaterThanReceivedByBank", false);
        }
    }

    public static void calculateAssignmentWithout(Partner partner, AssignmentRevenue assignmentRevenue) {
        partner = load(partner);
        // Assignment income is rebuilt from stored revenues minus this one; total cost is left as
        // stored.
        calculateIncomeAssignmentWithout(partner, assignmentRevenue);
        calculateTotalRevenues(partner);
        calculateNetIncome(partner);
        save(partner);
    }

    public static void calculateRealizationWithout(RealizationRevenue realizationRevenue) {
        Set<Partner> partners = new HashSet<Partner>();
        PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        // Uses the same partner collection as calculateRealization, so partners from both the
        // stored and the current split lists get the subtraction.
        if (realizationRevenue.getId() != null) {
            RealizationRevenue oldRealizationRevenue = partnerManager.getRealizationRevenueWithNewEntityManager(realizationRevenue.getId());
            for (RealizationRevenue split : oldRealizationRevenue.getOtherLoanSplits()) {
                partners.add(split.getPartner());
            }
        }
        for (RealizationRevenue split : realizationRevenue.getOtherLoanSplits()) {
            partners.add(split.getPartner());
        }
        for (Partner partner : partners) {
            partner = load(partner);
            calculateIncomeRealizationWithout(partner, realizationRevenue);
            calculateTotalRevenues(partner);
            calculateNetIncome(partner);
            save(partner);
        }
    }

    // ============ DC bricks

    public static void calculateDcAll(Partner partner) {
        // Same chain as calculateAll, but over the DC collections and the "dc" keys; the plain
        // keys are left as they are.
        partner = load(partner);
        calculateDcIncomeRealization(partner, null);
        calculateDcIncomeAssignment(partner, null);
        calculateDcTotalCosts(partner, null);
        calculateDcTotalRevenues(partner);
        calculateDcNetIncome(partner);
        save(partner);
    }

    public static void calculateDcRealization(DCRealizationRevenue realizationRevenue) {
        Set<Partner> partners = new HashSet<Partner>();
        PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        // Same gathering of partners as the plain variant, using the DC lookup by id.
        if (realizationRevenue.getId() != null) {
            DCRealizationRevenue oldRealizationRevenue = partnerManager.getDCRealizationRevenueWithNewEntityManager(realizationRevenue.getId());
            for (DCRealizationRevenue split : oldRealizationRevenue.getOtherLoanSplits()) {
                partners.add(split.getPartner());
            }
        }
        for (DCRealizationRevenue split : realizationRevenue.getOtherLoanSplits()) {
            partners.add(split.getPartner());
        }
        for (Partner partner : partners) {
            partner = load(partner);
            // Each partner's DC realization income includes the splits of this revenue that belong
            // to that partner.
            calculateDcIncomeRealization(partner, realizationRevenue);
            calculateDcTotalRevenues(partner);
            calculateDcNetIncome(partner);
            save(partner);
        }
    }

    public static void calculateDcAssignment(Partner partner, DCAssignmentRevenue assignmentRevenue) {
        partner = load(partner);
        // DC costs are not recomputed; dcNetIncome uses the stored dcTotalCost.
        calculateDcIncomeAssignment(partner, assignmentRevenue);
        calculateDcTotalRevenues(partner);
        calculateDcNetIncome(partner);
        save(partner);
    }

    public static void calculateDcCost(Partner partner, DCCost cost) {
        partner = load(partner);
        // DC revenues are not recomputed; dcNetIncome uses the stored dcTotalRevenues.
        calculateDcTotalCosts(partner, cost);
        calculateDcNetIncome(partner);
        save(partner);
    }

    public static void calculateDcCostWithout(Partner partner, DCCost cost) {
        partner = load(partner);
        calculateDcTotalCosts(partner, null);
        // The subtraction works on a fresh DC cost sum, so the result is the stored DC costs minus
        // this cost's amountBccy.
        calculateDcTotalCostsWithout(partner, cost);
        calculateDcNetIncome(partner);
        save(partner);
    }

    /**
     * Same check for DC revenues, with deleted splits left out of the sum.
     */
    public static void calculateDcSumAmount(DCRealizationRevenue realizationRevenue) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DCRealizationRevenue split : realizationRevenue.getOtherLoanSplits()) {
            if ((split.getDeleted() != null) && (split.getDeleted())) {
                continue;
            }
            BigDecimal amount = split.getAmount();
            if (amount == null) {
                amount = BigDecimal.ZERO;
            }
            sum = sum.add(amount);
        }
        // Same overwrite-then-compare order and the same error key as the plain check, so both
        // families report one message.
        realizationRevenue.setAmount(realizationRevenue.getReceivedByBank() == null ? BigDecimal.ZERO : realizationRevenue.getReceivedByBank());
        if (sum.compareTo(realizationRevenue.getAmount()) > 0) {
            throw new ValidationException("cscollateral/RealizationRevenue/sumAmountGreaterThanReceivedByBank", false);
        }
    }

    public static void calculateDcAssignmentWithout(Partner partner, DCAssignmentRevenue assignmentRevenue) {
        partner = load(partner);
        // Rebuilds DC assignment income from stored revenues, then removes this revenue's
        // amountBccy.
        calculateDcIncomeAssignmentWithout(partner, assignmentRevenue);
        calculateDcTotalRevenues(partner);
        calculateDcNetIncome(partner);
        save(partner);
    }

    public static void calculateDcRealizationWithout(DCRealizationRevenue realizationRevenue) {
        Set<Partner> partners = new HashSet<Partner>();
        PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        // Collects partners from both split lists before subtracting, as in
        // calculateRealizationWithout.
        if (realizationRevenue.getId() != null) {
            DCRealizationRevenue oldRealizationRevenue = partnerManager.getDCRealizationRevenueWithNewEntityManager(realizationRevenue.getId());
            for (DCRealizationRevenue split : oldRealizationRevenue.getOtherLoanSplits()) {
                partners.add(split.getPartner());
            }
        }
        for (DCRealizationRevenue split : realizationRevenue.getOtherLoanSplits()) {
            partners.add(split.getPartner());
        }
        for (Partner partner : partners) {
            partner = load(partner);
            calculateDcIncomeRealizationWithout(partner, realizationRevenue);
            calculateDcTotalRevenues(partner);
            calculateDcNetIncome(partner);
            save(partner);
        }
    }

    public static BigDecimal getSumOfAmounts(RealizationRevenue realizationRevenue) {
        // Same rule as calculateSumAmount: deleted splits are skipped and null amounts count as
        // zero; an empty split list returns zero.
        BigDecimal ret = BigDecimal.ZERO;
        for (RealizationRevenue split : realizationRevenue.getOtherLoanSplits()) {
            if ((split.getDeleted() != null) && (split.getDeleted())) {
                continue;
            }
            BigDecimal amount = split.getAmount();
            if (amount == null) {
                amount = BigDecimal.ZERO;
            }
            ret = ret.add(amount);
        }
        return ret;
    }

    public static void calculateBccyForSplits(BusinessEntityHolder<?> entity, Number fxRateWrap) {
        // The instanceof test alone already rejects null; any AbstractRevenue passes, not only the
        // two named types.
        if ((entity == null) || !(entity instanceof AbstractRevenue)) {
            throw new IllegalArgumentException("Type must be a RealizationRevenue or DCRealizationRevenue!");
        }

        if (fxRateWrap == null) {
            throw new IllegalArgumentException("FXRate cannot be null!!");
        }

        // Going through String.valueOf keeps a Double's decimal text, so 0.1 becomes exactly 0.1
        // rather than its binary expansion. A NaN or infinite rate makes the BigDecimal
        // constructor throw NumberFormatException.
        BigDecimal fxRate = new BigDecimal(String.valueOf(fxRateWrap));

        // Null or non-revenue elements are skipped without a message.
        for (Object object : ((AbstractRevenue<?>) entity).getOtherLoanSplits()) {
            if ((object == null) || !(object instanceof AbstractRevenue)) {
                continue;
            }
            AbstractRevenue<?> item = (AbstractRevenue<?>) object;

            BigDecimal amount = item.getAmount();
            if (amount != null) {
                // No rounding is applied, so the scale grows with the product: an amount of 200 at
                // rate 25.5 gives 5100.0.
                item.setAmountBccy(amount.multiply(fxRate));
            } else {
                item.setAmountBccy(BigDecimal.ZERO);
            }
        }
    }

    private static void calculateIncomeRealization(Partner partner, RealizationRevenue currentRealizationRevenue) {
        BigDecimal incomeRealization = BigDecimal.ZERO;
        // Copies the stored revenues into a set, so adding the current revenue's splits cannot
        // count one entity twice when it is already stored.
        Set<RealizationRevenue> realizationRevenues = new HashSet<RealizationRevenue>(partner.getRealizationRevenues());
        if (currentRealizationRevenue != null) {
            for (RealizationRevenue realizationRevenue : currentRealizationRevenue.getOtherLoanSplits()) {
                // Only the splits that belong to this partner are added; the rest belong to other
                // partners and are handled in their own pass.
                if (realizationRevenue.getPartner().equals(partner)) {
                    realizationRevenues.add(realizationRevenue);
                }
            }
        }
        for (RealizationRevenue realizationRevenue : realizationRevenues) {
            // Entries without a main loan split are ignored, so only split entries contribute to
            // realization income.
            if (realizationRevenue.getMainLoanSplit() == null) {
                continue;
            }
            BigDecimal amountBccy = realizationRevenue.getAmountBccy();
            if (amountBccy != null) {
                incomeRealization = incomeRealization.add(amountBccy);
            } else {
                // A missing converted amount is left out of the sum, not treated as an error.
                logger.warn("AmountBccy is null");
            }
        }
        set(partner, "incomeRealization", incomeRealization);
    }

    private static void calculateIncomeRealizationWithout(Partner partner, RealizationRevenue realizationRevenue) {
        calculateIncomeRealization(partner, null);
        // Starts from the sum over the stored revenues only, then takes out this revenue's splits
        // for the partner. Stored splits of 300 and 120, removing the 120, give 180.
        BigDecimal incomeRealization = get(partner, "incomeRealization");

        for (RealizationRevenue split : realizationRevenue.getOtherLoanSplits()) {
            // Splits without a partner are skipped here, and splits of other partners are ignored.
            if ((split.getPartner() != null) && split.getPartner().equals(partner)) {
                BigDecimal amountBccy = split.getAmountBccy();
                if (amountBccy != null) {
                    incomeRealization = incomeRealization.subtract(amountBccy);
                } else {
                    logger.warn("AmountBccy is null");
                }
            }
        }
        set(partner, "incomeRealization", incomeRealization);
    }

    private static void calculateIncomeAssignment(Partner partner, AssignmentRevenue currentAssignmentRevenue) {
        BigDecimal incomeAssignment = BigDecimal.ZERO;
        Set<AssignmentRevenue> assignmentRevenues = new HashSet<AssignmentRevenue>(partner.getAssignmentRevenues());
        if (currentAssignmentRevenue != null) {
            // Unlike realization, the revenue itself is added, with no partner or main-split
            // check.
            assignmentRevenues.add(currentAssignmentRevenue);
        }
        for (AssignmentRevenue assignmentRevenue : assignmentRevenues) {
            BigDecimal amountBccy = assignmentRevenue.getAmountBccy();
            if (amountBccy != null) {
                incomeAssignment = incomeAssignment.add(amountBccy);
            } else {
                logger.warn("AmountBccy is null");
            }
        }
        set(partner, "incomeAssignment", incomeAssignment);
    }

    private static void calculateIncomeAssignmentWithout(Partner partner, AssignmentRevenue assignmentRevenue) {
        calculateIncomeAssignment(partner, null);
        BigDecimal incomeAssignment = get(partner, "incomeAssignment");
        // Subtracts the full amountBccy of the given revenue; a null amount leaves the sum
        // unchanged and only logs.
        BigDecimal amountBccy = assignmentRevenue.getAmountBccy();
        if (amountBccy != null) {
            incomeAssignment = incomeAssignment.subtract(amountBccy);
        } else {
            logger.warn("AmountBccy is null");
        }
        set(partner, "incomeAssignment", incomeAssignment);
    }

    private static void calculateTotalRevenues(Partner partner) {
        // Both inputs come from the map, so they must be set first in the same call chain, or they
        // fall back to the saved or zero values.
        BigDecimal incomeRealization = get(partner, "incomeRealization");
        BigDecimal incomeAssignment = get(partner, "incomeAssignment");
        BigDecimal totalRevenues = incomeRealization.add(incomeAssignment);
        set(partner, "totalRevenues", totalRevenues);
    }

    private static void calculateTotalCosts(Partner partner, Cost currentCost) {
        BigDecimal totalCost = BigDecimal.ZERO;
        // The set prevents the current cost from being counted twice if the stored collection
        // already holds it.
        Set<Cost> costs = new HashSet<Cost>(partner.getCosts());
        if (currentCost != null) {
            costs.add(currentCost);
        }
        for (Cost cost : costs) {
            BigDecimal amountBccy = cost.getAmountBccy();
            if (amountBccy != null) {
                totalCost = totalCost.add(amountBccy);
            } else {
                logger.warn("AmountBccy is null");
            }
        }
        set(partner, "totalCost", totalCost);
    }

    private static void calculateTotalCostsWithout(Partner partner, Cost cost) {
        calculateTotalCosts(partner, null);
        // The base sum always comes from the stored costs, so the given cost counts only as a
        // subtraction.
        BigDecimal totalCost = get(partner, "totalCost");
        BigDecimal amountBccy = cost.getAmountBccy();
        if (amountBccy != null) {
            totalCost = totalCost.subtract(amountBccy);
        } else {
            logger.warn("AmountBccy is null");
        }
        set(partner, "totalCost", totalCost);
    }

    private static void calculateNetIncome(Partner partner) {
        BigDecimal totalRevenues = get(partner, "totalRevenues");
        BigDecimal totalCost = get(partner, "totalCost");
        // The result can be negative: revenues of 500 and costs of 640 give −140.
        BigDecimal netIncome = totalRevenues.subtract(totalCost);
        set(partner, "netIncome", netIncome);
    }

    /**
     * Mirrors calculateIncomeRealization over the partner's DC realization revenues, writing
     * "dcIncomeRealization".
     */
    private static void calculateDcIncomeRealization(Partner partner, DCRealizationRevenue currentRealizationRevenue) {
        BigDecimal incomeRealization = BigDecimal.ZERO;
        Set<DCRealizationRevenue> realizationRevenues = new HashSet<DCRealizationRevenue>(partner.getDcRealizationRevenues());
        if (currentRealizationRevenue != null) {
            for (DCRealizationRevenue realizationRevenue : currentRealizationRevenue.getOtherLoanSplits()) {
                if (realizationRevenue.getPartner().equals(partner)) {
                    realizationRevenues.add(realizationRevenue);
                }
            }
        }
        for (DCRealizationRevenue realizationRevenue : realizationRevenues) {
            if (realizationRevenue.getMainLoanSplit() == null) {
                continue;
            }
            BigDecimal amountBccy = realizationRevenue.getAmountBccy();
            if (amountBccy != null) {
                incomeRealization = incomeRealization.add(amountBccy);
            } else {
                logger.warn("AmountBccy is null");
            }
        }
        set(partner, "dcIncomeRealization", incomeRealization);
    }

    private static void calculateDcIncomeRealizationWithout(Partner partner, DCRealizationRevenue realizationRevenue) {
        calculateDcIncomeRealization(partner, null);
        // The DC sum is rebuilt from stored revenues before this revenue's splits for the partner
        // are subtracted.
        BigDecimal incomeRealization = get(partner, "dcIncomeRealization");

        for (DCRealizationRevenue split : realizationRevenue.getOtherLoanSplits()) {
            if ((split.getPartner() != null) && split.getPartner().equals(partner)) {
                BigDecimal amountBccy = split.getAmountBccy();
                if (amountBccy != null) {
                    incomeRealization = incomeRealization.subtract(amountBccy);
                } else {
                    logger.warn("AmountBccy is null");
                }
            }
        }
        set(partner, "dcIncomeRealization", incomeRealization);
    }

    private static void calculateDcIncomeAssignment(Partner partner, DCAssignmentRevenue currentAssignmentRevenue) {
        BigDecimal incomeAssignment = BigDecimal.ZERO;
        // Mirrors calculateIncomeAssignment for DC revenues; the current revenue is added with no
        // partner check.
        Set<DCAssignmentRevenue> assignmentRevenues = new HashSet<DCAssignmentRevenue>(partner.getDcAssignmentRevenues());
        if (currentAssignmentRevenue != null) {
            assignmentRevenues.add(currentAssignmentRevenue);
        }
        for (DCAssignmentRevenue assignmentRevenue : assignmentRevenues) {
            BigDecimal amountBccy = assignmentRevenue.getAmountBccy();
            if (amountBccy != null) {
                incomeAssignment = incomeAssignment.add(amountBccy);
            } else {
                logger.warn("AmountBccy is null");
            }
        }
        set(partner, "dcIncomeAssignment", incomeAssignment);
    }

    private static void calculateDcIncomeAssignmentWithout(Partner partner, DCAssignmentRevenue assignmentRevenue) {
        calculateDcIncomeAssignment(partner, null);
        // Same rebuild-then-subtract order as the plain assignment variant, on the
        // "dcIncomeAssignment" key.
        BigDecimal incomeAssignment = get(partner, "dcIncomeAssignment");
        BigDecimal amountBccy = assignmentRevenue.getAmountBccy();
        if (amountBccy != null) {
            incomeAssignment = incomeAssignment.subtract(amountBccy);
        } else {
            logger.warn("AmountBccy is null");
        }
        set(partner, "dcIncomeAssignment", incomeAssignment);
    }

    private static void calculateDcTotalRevenues(Partner partner) {
        // Reads only "dc" keys, so plain and DC totals never mix.
        BigDecimal incomeRealization = get(partner, "dcIncomeRealization");
        BigDecimal incomeAssignment = get(partner, "dcIncomeAssignment");
        BigDecimal totalRevenues = incomeRealization.add(incomeAssignment);
        set(partner, "dcTotalRevenues", totalRevenues);
    }

    private static void calculateDcTotalCosts(Partner partner, DCCost currentCost) {
        BigDecimal totalCost = BigDecimal.ZERO;
        // The same set-based merge as the plain costs, over getDcCosts.
        Set<DCCost> costs = new HashSet<DCCost>(partner.getDcCosts());
        if (currentCost != null) {
            costs.add(currentCost);
        }
        for (DCCost cost : costs) {
            BigDecimal amountBccy = cost.getAmountBccy();
            if (amountBccy != null) {
                totalCost = totalCost.add(amountBccy);
            } else {
                logger.warn("AmountBccy is null");
            }
        }
        set(partner, "dcTotalCost", totalCost);
    }

    private static void calculateDcTotalCostsWithout(Partner partner, DCCost cost) {
        calculateDcTotalCosts(partner, null);
        // Reads back the value that the previous line wrote.
        BigDecimal totalCost = get(partner, "dcTotalCost");
        BigDecimal amountBccy = cost.getAmountBccy();
        if (amountBccy != null) {
            totalCost = totalCost.subtract(amountBccy);
        } else {
            logger.warn("AmountBccy is null");
        }
        set(partner, "dcTotalCost", totalCost);
    }

    private static void calculateDcNetIncome(Partner partner) {
        BigDecimal totalRevenues = get(partner, "dcTotalRevenues");
        BigDecimal totalCost = get(partner, "dcTotalCost");
        // Result written under "dcNetIncome"; it may be negative.
        BigDecimal netIncome = totalRevenues.subtract(totalCost);
        set(partner, "dcNetIncome", netIncome);
    }

    private static BigDecimal get(Partner partner, String fieldName) {
        // A missing key yields zero, which lets totals run on a partner never calculated before.
        Object ret = partner.getDynamicFieldMap().get(fieldName);
        if (ret == null) {
            return BigDecimal.ZERO;
        } else if (!(ret instanceof BigDecimal)) {
            // A value of another type, such as a String "100", is logged and counts as zero, not
            // converted.
            logger.error("Field " + fieldName + " is not a BigDecimal, but " + ret.getClass().getName() + "");
            return BigDecimal.ZERO;
        }
        return (BigDecimal) ret;
    }

    private static void set(Partner partner, String fieldName, BigDecimal value) {
        // Overwrites any previous value under the key; the change reaches storage only through
        // save.
        partner.getDynamicFieldMap().put(fieldName, value);
    }

    private static Partner load(Partner partner) {
        PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        // Every entry point works on the instance returned here, not on the caller's object, so
        // the caller's Partner may not show the new values.
        return partnerManager.findPartner(partner);
    }

    private static void save(Partner partner) {
        partner.setDynamicFieldMap(partner.getDynamicFieldMap());
        PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        // The map entries written by set are persisted only by this call, so every entry point
        // ends with save, after all set calls.
        partnerManager.savePartner(partner, MethodExecutionContextTreadLocal.get());
    }
}
