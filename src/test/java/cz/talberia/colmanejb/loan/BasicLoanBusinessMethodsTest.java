/*
 * Runs loan state machine transitions inside the test container and checks what their business
 * methods stored. Each test builds or stores a loan and passes it to run with a state machine and
 * a transition name. It then reads the database back through the CRUD manager. The signed-in rule
 * gives every test a user context before any transition starts, and the tests share no fields.
 */
package cz.talberia.colmanejb.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.loan.LoanAgreementNumberHistory;
import cz.talberia.colman.model.loan.Overdraft;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/** The loan's save and delete business methods, run by state machine transitions. */
public class BasicLoanBusinessMethodsTest {

    /** The transitions run on the screen's thread, after the sign-in. */
    @Rule
    public final TestRule context = ContainerTestSupport.signedIn("JNovak");

    /**
     * startTransition and finishTransition get the same TransitionExecutionContext, created here
     * for the system user rather than the signed-in one. The entity that finishTransition hands
     * back is cast to BasicLoan.
     */
    private static BasicLoan run(BasicLoan loan, String machine, String transition) throws Exception {
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);
        StateMachineTransitionInstance instance = stateMachines.startTransition(loan, machine, transition, tctx, false);
        return (BasicLoan) stateMachines.finishTransition(instance, tctx).getEntity();
    }

    /**
     * Persists a plain Loan in the given state with a limit of 250000 CZK. The loan number is the
     * agreement number with a prefix, so "T6-AGR-1" gives "T6-T6-AGR-1". The instance that save
     * returns is handed back, and it carries the id the tests look up.
     */
    private static Loan stored(String state, String agreementNumber) throws Exception {
        Loan loan = new Loan();
        loan.setState(state);
        loan.setLoanNumber("T6-" + agreementNumber);
        loan.setLoanAgreementNumber(agreementNumber);
        loan.setCurrency("CZK");
        loan.setCurrentLimit(new BigDecimal("250000"));
        return ContainerTestSupport.crud().save(loan, ContainerTestSupport.systemContext());
    }

    @Test
    public void savedLoanKeepsItsFormerAgreementNumberAsHistory() throws Exception {
        Loan loan = stored("active", "T6-AGR-1");
        // The new agreement number is set only on the in-memory object, so the stored row still
        // holds "T6-AGR-1" when the transition saves. That difference is what the history row is
        // expected to capture.
        loan.setLoanAgreementNumber("T6-AGR-2");

        run(loan, "cscollateral/BasicLoanStateMachine", "active-to-Terminated");

        CrudManager crud = ContainerTestSupport.crud();
        BasicLoan saved = crud.find(BasicLoan.class, loan.getId());
        assertEquals("Terminated", saved.getState());
        assertEquals("T6-AGR-2", saved.getLoanAgreementNumber());
        // compareTo is used because BigDecimal.equals also compares scale. The risk value must
        // equal the 250000 limit that stored set.
        assertEquals(0, new BigDecimal("250000").compareTo(saved.getRiskValue()));
        // The positional parameter binds this loan's id, so history rows of other loans are not
        // counted. Exactly one row, holding the former number, is expected.
        List<LoanAgreementNumberHistory> history = crud.runJPQLQuery(
                "select h from LoanAgreementNumberHistory h where h.loan.id = ?", LoanAgreementNumberHistory.class, loan.getId());
        assertEquals(1, history.size());
        assertEquals("T6-AGR-1", history.get(0).getLoanAgreementNumber());
    }

    @Test
    public void createTransitionHandsBackTheLoanStoredInTheClassOfItsLogicalProduct() throws Exception {
        // Both product codes start from a plain new Loan. The create transition is expected to
        // return an Overdraft for OVERDRAFT and a Loan for LOAN01.
        for (String productCode : new String[] {"OVERDRAFT", "LOAN01"}) {
            Loan loan = new Loan();
            loan.setLogicalProductCode(productCode);
            loan.setCurrency("CZK");
            loan.setCurrentLimit(new BigDecimal("100000"));
            PartnerLoanRole debtor = new PartnerLoanRole();
            // The partner and the role are saved before the loan refers to them.
            debtor.setPartner(ContainerTestSupport.crud().save(new Person(), ContainerTestSupport.systemContext()));
            loan.setMainDebtor(ContainerTestSupport.crud().save(debtor, ContainerTestSupport.systemContext()));

            BasicLoan created = run(loan, "cscollateral/BasicLoanStateMachine", "create");

            // The exact class is compared, so a subclass would fail. The stored row must then load
            // back in that same class.
            assertEquals(productCode.equals("OVERDRAFT") ? Overdraft.class : Loan.class, created.getClass());
            BasicLoan stored = ContainerTestSupport.crud().find(BasicLoan.class, created.getId());
            assertEquals(created.getClass(), stored.getClass());
            assertEquals("CREATED", stored.getState());
            // The generated number is the failure message, so a mismatch shows the number that was
            // produced.
            assertTrue(created.getLoanNumber(), created.getLoanNumber().startsWith("CL"));
            assertEquals(stored.getLoanNumber(), created.getLoanNumber());
            assertEquals(stored.getAllocationCluster().getId(), created.getAllocationCluster().getId());
        }
    }

    @Test
    public void deleteTransitionRemovesTheLoan() throws Exception {
        // The delete transition comes from the generic default state machine, not the
        // loan-specific one used by the other tests.
        Loan loan = stored("CREATED", "T6-AGR-9");

        run(loan, "wdp/DefaultStateMachine", "delete");

        // The transition's return value is ignored. A null from find is the only check.
        assertNull(ContainerTestSupport.crud().find(BasicLoan.class, loan.getId()));
    }
}
