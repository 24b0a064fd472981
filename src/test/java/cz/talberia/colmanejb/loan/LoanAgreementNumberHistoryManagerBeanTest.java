/*
 * Calls trackChange on the history manager with a stored loan and an unsaved loan that differs
 * only in agreement number. The returned history row must hold the old number and point to the
 * stored loan. Repeating the call must return that same row, and comparing the loan with itself
 * must return null.
 */
package cz.talberia.colmanejb.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.LoanAgreementNumberHistory;
import cz.talberia.colmanapi.loan.LoanAgreementNumberHistoryManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class LoanAgreementNumberHistoryManagerBeanTest {

    @Test
    public void changedAgreementNumberKeepsTheOldOneOnceAsHistory() throws Exception {
        LoanAgreementNumberHistoryManager bean = ContainerTestSupport.lookup("LoanAgreementNumberHistoryManagerBean",
                LoanAgreementNumberHistoryManager.class);
        BasicLoan before = new BasicLoan();
        // The agreement number is set by property name through ContainerTestSupport.with. Only
        // before is saved; after stays transient.
        ContainerTestSupport.with(before, "loanAgreementNumber", "T1-AGR-1");
        before = ContainerTestSupport.crud().save(before, ContainerTestSupport.systemContext());
        BasicLoan after = new BasicLoan();
        ContainerTestSupport.with(after, "loanAgreementNumber", "T1-AGR-2");

        LoanAgreementNumberHistory history = bean.trackChange(before, after, ContainerTestSupport.systemContext());

        assertEquals("T1-AGR-1", history.getLoanAgreementNumber());
        assertEquals(before.getId(), history.getLoan().getId());
        // The same arguments again must yield the same id, so no second history row is added for
        // an unchanged pair.
        assertEquals(history.getId(), bean.trackChange(before, after, ContainerTestSupport.systemContext()).getId());
        assertNull(bean.trackChange(before, before, ContainerTestSupport.systemContext()));
    }
}
