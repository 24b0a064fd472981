/*
 * Checks that refreshLoan computes a stored loan's risk value, copies the debtor's probability of
 * default and sets the allocation priority flag. loan persists a debtor with probability of
 * default 0.02 and a loan with the given currency, limit, balance and drawing end. refreshed runs
 * refreshLoan on that loan and hands back the same object, which the tests inspect in memory
 * without reloading.
 */
package cz.talberia.colmanejb.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.util.BaseException;

/** BasicLoanManager.refreshLoan with the seeded rules calculateRiskValue, calculateLoanPriorityAttrs and allocationPriority. */
public class RefreshLoanTest {

    @Rule
    public final TestRule context = ContainerTestSupport.signedIn("JNovak");

    /**
     * limit and balance are decimal strings. A null drawingEnd leaves no drawing end set. The
     * debtor's cluid gets System.nanoTime() so each call makes a distinct debtor.
     */
    private static Loan loan(String currency, String limit, String balance, Date drawingEnd) throws Exception {
        Person debtor = new Person();
        debtor.setCluid("R20-RL-" + System.nanoTime());
        debtor.setProbabilityOfDefault(new BigDecimal("0.02"));
        PartnerLoanRole role = new PartnerLoanRole();
        role.setPartner(ContainerTestSupport.crud().save(debtor, ContainerTestSupport.systemContext()));
        Loan loan = new Loan();
        loan.setState("active");
        loan.setCurrency(currency);
        loan.setCurrentLimit(new BigDecimal(limit));
        loan.setBsOutstanding(new BigDecimal(balance));
        loan.setDrawingEnd(drawingEnd);
        loan.setMainDebtor(role);
        return ContainerTestSupport.crud().save(loan, ContainerTestSupport.systemContext());
    }

    private static Loan refreshed(Loan loan) throws Exception {
        // The result of refreshLoan is discarded. The assertions rely on the passed loan being
        // updated in place.
        ContainerTestSupport.lookup("BasicLoanManagerBean", BasicLoanManager.class).refreshLoan(loan, null, false, ContainerTestSupport.systemContext());
        return loan;
    }

    @Test
    public void theLimitIsAtRiskUntilTheBalanceExceedsItAndTheDebtorsDefaultProbabilityIsTaken() throws Exception {
        // With a limit of 1000 and a balance of 400, the risk is 1000. With a balance of 1500, the
        // risk is 1500. In both cases the risk is the larger of the two amounts.
        Loan withinLimit = refreshed(loan("CZK", "1000", "400", null));
        Loan overdrawn = refreshed(loan("CZK", "1000", "1500", null));

        assertEquals(0, new BigDecimal("1000").compareTo(withinLimit.getRiskValue()));
        assertEquals(0, new BigDecimal("1500").compareTo(overdrawn.getRiskValue()));
        assertEquals(0, new BigDecimal("0.02").compareTo(withinLimit.getMainDebtorPd()));
        assertFalse(withinLimit.getAllocationPriority());
    }

    @Test
    public void afterTheDrawingEndOnlyTheBalanceIsAtRisk() throws Exception {
        // The drawing end is one day before now. With the same limit of 1000 and balance of 400,
        // the risk drops to the balance, 400.
        Loan drawn = refreshed(loan("CZK", "1000", "400", new Date(System.currentTimeMillis() - 86400000L)));

        assertEquals(0, new BigDecimal("400").compareTo(drawn.getRiskValue()));
    }

    @Test
    public void aLoanWithoutCurrencyIsRefused() throws Exception {
        // Any exception is accepted here. The cause chain is searched for a BaseException, and
        // that exception's message is compared.
        try {
            refreshed(loan(null, "1000", "400", null));
            fail("a loan without currency was refreshed");
        } catch (Exception e) {
            assertEquals("BasicLoan has no currency!", ContainerTestSupport.causeOf(e, BaseException.class).getMessage());
        }
    }
}
