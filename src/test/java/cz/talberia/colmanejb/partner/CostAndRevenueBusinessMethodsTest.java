/*
 * Builds a saved loan and a saved realization revenue, gives the revenue three in-memory splits
 * and runs the framework's saveBusinessEntityMethod on it. The splits are one kept split with
 * amount 100, one flagged deleted with 50, and one with no amount. The expected result is that
 * only the 100 split is stored, that it takes the revenue's note, and that the revenue's
 * description reads "loan number: amount" for that split alone.
 */
package cz.talberia.colmanejb.partner;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.workout.RealizationRevenue;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;

/** Saving a realization revenue keeps its per-loan splits in step, as the business-method framework runs it. */
public class CostAndRevenueBusinessMethodsTest {

    /**
     * Links a new split to both the main revenue and the loan, and appends it to the main
     * revenue's otherLoanSplits, which is the list the save method receives; the returned split is
     * not used by the test.
     */
    private static RealizationRevenue split(RealizationRevenue main, BasicLoan loan, String amount, boolean deleted) {
        RealizationRevenue split = new RealizationRevenue();
        split.setMainLoanSplit(main);
        split.setLoan(loan);
        // A null amount stays null, producing the split without an amount that the save is
        // expected to drop.
        split.setAmount(amount == null ? null : new BigDecimal(amount));
        split.setDeleted(deleted);
        main.getOtherLoanSplits().add(split);
        return split;
    }

    @Test
    public void keptSplitsTakeTheRevenueDataAndNameTheDescriptionWhileDroppedOnesGo() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        BasicLoan loan = new BasicLoan();
        loan.setLoanNumber("T6-CR-L1");
        loan = crud.save(loan, ContainerTestSupport.systemContext());
        RealizationRevenue revenue = new RealizationRevenue();
        revenue.setAmount(new BigDecimal("300"));
        revenue = crud.save(revenue, ContainerTestSupport.systemContext());
        // The note is set only after the revenue is saved, so it can reach the stored split only
        // through the business method's save.
        revenue.setNote("T6 dražba");
        split(revenue, loan, "100", false);
        split(revenue, loan, "50", true);
        split(revenue, loan, null, false);

        // The save is looked up by entity class and method name in the framework and executed on
        // the revenue with its unsaved splits; the description is read from the instance it
        // returns.
        RealizationRevenue saved = (RealizationRevenue) BusinessMethods.find(RealizationRevenue.class, "saveBusinessEntityMethod")
                .execute(revenue, ContainerTestSupport.systemContext());

        assertEquals("T6-CR-L1: 100", saved.getDescription());
        List<RealizationRevenue> splits = crud.runJPQLQuery(
                "select r from RealizationRevenue r where r.mainLoanSplit.id = ?", RealizationRevenue.class, revenue.getId());
        // One stored split out of three: the one flagged deleted and the one with a null amount
        // are not kept.
        assertEquals(1, splits.size());
        assertEquals("T6 dražba", splits.get(0).getNote());
        // compareTo is used because BigDecimal.equals also compares scale, so a stored 100.00
        // would not equal 100.
        assertEquals(0, new BigDecimal("100").compareTo(splits.get(0).getAmount()));
    }
}
