/*
 * Saves one loan of each of three kinds, runs the loan post-process rule on each by id and reads
 * back the product code the rule left. Loans saved with a null code get the code of their kind. A
 * loan with its own code keeps it and is still flagged as post-processed.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.loan.Overdraft;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanejb.ContainerTestSupport;

/** The loan post-processing step of the loan batches: the seeded ComputeLogicalProductCodeRule names each loan's product. */
public class LoanPostProcessTest {

    /**
     * A JUnit rule wraps each test in the context that ContainerTestSupport.actingAsSystem()
     * supplies.
     */
    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    /**
     * The code is set before the first save so the rule sees it on the stored row; the reload by
     * id shows what the rule wrote.
     */
    private static BasicLoan postProcessed(BasicLoan loan, String logicalProductCode) throws Exception {
        loan.setLogicalProductCode(logicalProductCode);
        loan = ContainerTestSupport.crud().save(loan, ContainerTestSupport.systemContext());
        ContainerTestSupport.lookup("CSBatchManagerBean", CSBatchManager.class).fireLoanPostProcessRule(ContainerTestSupport.systemContext(), loan.getId());
        return ContainerTestSupport.crud().find(BasicLoan.class, loan.getId());
    }

    @Test
    public void loansWithoutProductCodeGetTheCodeOfTheirKindAndAKnownCodeIsKept() throws Exception {
        assertEquals("OVERDRAFT", postProcessed(new Overdraft(), null).getLogicalProductCode());
        assertEquals("MPL01", postProcessed(new MultiPurposeLine(), null).getLogicalProductCode());
        BasicLoan kept = postProcessed(new Loan(), "R20-OWN-CODE");
        assertEquals("R20-OWN-CODE", kept.getLogicalProductCode());
        // The POST_PROCESSED flag is checked on the loan whose code was kept, so the flag does not
        // depend on the code changing.
        assertEquals(true, ContainerTestSupport.lookup("CSBatchManagerBean", CSBatchManager.class).hasProcessingFlag("POST_PROCESSED", kept));
    }
}
