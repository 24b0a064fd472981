/*
 * Saves a loan, identified by loanId this time, and an empty daughter-company realization revenue.
 * The revenue gets a note and two unsaved splits on that loan, with amounts 80 and null, and is
 * then run through the framework's saveBusinessEntityMethod. The split with no amount is expected
 * to go, and the one kept split is expected to carry the note and the amount 80. The description
 * is read back from the store after the save.
 */
package cz.talberia.colmanejb.partner;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.workout.DCRealizationRevenue;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;

/** Saving a daughter-company realization revenue keeps its per-loan splits in step. */
public class DCCostAndRevenueBusinessMethodsTest {

    @Test
    public void keptSplitsTakeTheRevenueNoteAndSplitsWithoutAmountGo() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        BasicLoan loan = new BasicLoan();
        loan.setLoanId("T6-DC-1");
        loan = crud.save(loan, ContainerTestSupport.systemContext());
        // The revenue is stored before the splits are attached, so the save method receives an
        // existing main record with new splits.
        DCRealizationRevenue revenue = crud.save(new DCRealizationRevenue(), ContainerTestSupport.systemContext());
        revenue.setNote("T6 DC výnos");
        // The two amounts give one split to keep and one with a null amount.
        for (String amount : new String[] {"80", null}) {
            DCRealizationRevenue split = new DCRealizationRevenue();
            split.setMainLoanSplit(revenue);
            split.setLoan(loan);
            split.setAmount(amount == null ? null : new BigDecimal(amount));
            revenue.getOtherLoanSplits().add(split);
        }

        // The returned instance is ignored; the checks below read the splits and the revenue back
        // by id.
        BusinessMethods.find(DCRealizationRevenue.class, "saveBusinessEntityMethod").execute(revenue, ContainerTestSupport.systemContext());

        List<DCRealizationRevenue> splits = crud.runJPQLQuery(
                "select r from DCRealizationRevenue r where r.mainLoanSplit.id = ?", DCRealizationRevenue.class, revenue.getId());
        assertEquals(1, splits.size());
        assertEquals("T6 DC výnos", splits.get(0).getNote());
        // compareTo ignores scale, so 80 matches however many fractional digits the store returns.
        assertEquals(0, new BigDecimal("80").compareTo(splits.get(0).getAmount()));
        // the revenue lists its kept splits
        assertEquals("T6-DC-1: 80", crud.find(DCRealizationRevenue.class, revenue.getId()).getDescription());
    }
}
