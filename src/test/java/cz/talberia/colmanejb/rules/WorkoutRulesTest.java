/*
 * Checks how WorkoutRules sums the loan splits of a realization revenue and compares the sum with
 * what the bank received, using revenues built in memory.
 */
package cz.talberia.colmanejb.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Test;

import cz.talberia.colman.model.workout.RealizationRevenue;

import hu.appello.webdp.model.validation.ValidationException;

public class WorkoutRulesTest {

    /**
     * Null strings leave the value null; a deleted split of 500 is always appended, so every test
     * also shows that deleted splits are left out.
     */
    private static RealizationRevenue revenue(String receivedByBank, String... splitAmounts) {
        RealizationRevenue revenue = new RealizationRevenue();
        revenue.setReceivedByBank(receivedByBank == null ? null : new BigDecimal(receivedByBank));
        for (String amount : splitAmounts) {
            RealizationRevenue split = new RealizationRevenue();
            split.setAmount(amount == null ? null : new BigDecimal(amount));
            revenue.getOtherLoanSplits().add(split);
        }
        RealizationRevenue deleted = new RealizationRevenue();
        deleted.setAmount(new BigDecimal("500"));
        deleted.setDeleted(true);
        revenue.getOtherLoanSplits().add(deleted);
        return revenue;
    }

    @Test
    public void splitsMayTakeUpToWhatTheBankReceivedLeavingDeletedOnesOut() {
        // Splits 40 + 70 + null make 110 with the deleted 500 excluded, which equals the 110.00
        // received, so nothing is thrown.
        RealizationRevenue revenue = revenue("110.00", "40", "70", null);

        WorkoutRules.calculateSumAmount(revenue);

        // BigDecimal.equals compares scale, so the stored amount must be exactly 110.00, not 110.
        assertEquals(new BigDecimal("110.00"), revenue.getAmount());
        // compareTo ignores scale, so any form of 110 passes here.
        assertEquals(0, new BigDecimal("110").compareTo(WorkoutRules.getSumOfAmounts(revenue)));
    }

    @Test
    public void splitsAboveWhatTheBankReceivedAreRejected() {
        try {
            // With receivedByBank missing the limit counts as zero, so even 0.01 is too much.
            WorkoutRules.calculateSumAmount(revenue(null, "0.01"));
            fail("splits above a missing receivedByBank (zero) passed");
        } catch (ValidationException e) {
            assertEquals("cscollateral/RealizationRevenue/sumAmountGreaterThanReceivedByBank",
                    e.getValidationResults().get(0).getValidationMessageUnivId());
        }
    }
}
