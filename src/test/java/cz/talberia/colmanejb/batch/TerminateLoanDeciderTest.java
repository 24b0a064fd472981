/*
 * Saves active loans with different termination dates, runs the collateral-termination task on
 * each by id and reads back state and risk value. Only the loan whose termination date is already
 * past is expected to become Terminated with its risk value at zero. A future or missing date
 * leaves the loan active.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colmanapi.batch.CollateralTerminationBatchManager;
import cz.talberia.colmanejb.ContainerTestSupport;

/** The loan-termination batch step, deciding with the seeded terminateLoanLogicalDecider rule. */
public class TerminateLoanDeciderTest {

    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    /**
     * Milliseconds in a day, used to set termination dates one day back or thirty days ahead of
     * now.
     */
    private static final long DAY = 86400000L;

    /**
     * Every loan starts active in CZK with risk value 5000, so only the termination date differs
     * between calls.
     */
    private static BasicLoan afterTheBatch(Date terminationDate) throws Exception {
        Loan loan = new Loan();
        loan.setState("active");
        loan.setCurrency("CZK");
        loan.setRiskValue(new BigDecimal("5000"));
        loan.setTerminationDate(terminationDate);
        loan = ContainerTestSupport.crud().save(loan, ContainerTestSupport.systemContext());
        ContainerTestSupport.lookup("CollateralTerminationBatchManagerBean", CollateralTerminationBatchManager.class)
                .doTerminateCollateralDueToLoanTerminationTask(loan.getId(), ContainerTestSupport.systemContext());
        return ContainerTestSupport.crud().find(BasicLoan.class, loan.getId());
    }

    @Test
    public void aLoanWhoseTerminationDateHasComeIsTerminatedAndOthersStayActive() throws Exception {
        BasicLoan ended = afterTheBatch(new Date(System.currentTimeMillis() - DAY));
        BasicLoan running = afterTheBatch(new Date(System.currentTimeMillis() + 30 * DAY));
        BasicLoan open = afterTheBatch(null);

        assertEquals("Terminated", ended.getState());
        // compareTo checks the value is zero whatever its BigDecimal scale.
        assertEquals(0, BigDecimal.ZERO.compareTo(ended.getRiskValue()));
        assertEquals("active", running.getState());
        assertEquals("active", open.getState());
    }
}
