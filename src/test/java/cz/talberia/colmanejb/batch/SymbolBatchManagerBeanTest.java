/*
 * Feeds the Symbols chain through SQL inserts into its loans-and-guarantees and multi-purpose-line
 * stage tables, runs the chain's steps and reads back the loans and partners they stored. The
 * first test covers an update, new loans of each kind, a new partner, preselection of loans
 * missing from the feed and a row rejected for lacking a debtor. It then runs the Java
 * post-process and description steps on the results. The second test shows a feed whose failed
 * rows reach the limit storing nothing and marking the job failed. The third checks the lookup of
 * loans by the stage row they came from.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.MDC;

import cz.talberia.colman.model.batchprocessing.CSBatchExecutionLog;
import cz.talberia.colman.model.batchprocessing.CSBatchItemsProcessingLog;
import cz.talberia.colman.model.loan.BankGuaranteeLoan;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.LetterOfCredit;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.loan.Overdraft;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager.BatchJobExitCode;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.batch.SymbolBatchManager;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** The Symbols chain's database steps on a feed of its own, and the Java steps that read what they change. */
public class SymbolBatchManagerBeanTest {

    /**
     * Source SYMB, currency CZK and current limit 1000 are fixed; the eight placeholders take id,
     * kind, number, product code, termination date, debtor cluid, debtor kind and debtor name, in
     * that order.
     */
    private static final String LG_STAGE = "INSERT INTO CMS_LOANS_GUARANTEES_STAGE (ID, SOURCE_SYSTEM_ID, LOAN_KIND, LOAN_NUMBER, PRODUCT_CODE, CURRENCY,"
            + " CURRENT_LIMIT, TERMINATION_DATE, MAIN_DEBTOR_CLUID, MAIN_DEBTOR_KIND, MAIN_DEBTOR_NAME) VALUES (?, 'SYMB', ?, ?, ?, 'CZK', 1000, ?, ?, ?, ?)";

    private SymbolBatchManager bean;
    private CSBatchManager batchManager;
    private CrudManager crud;
    private CSBatchExecutionLog job;

    @Before
    public void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("SymbolBatchManagerBean", SymbolBatchManager.class);
        crud = ContainerTestSupport.crud();
        batchManager = ContainerTestSupport.lookup("CSBatchManagerBean", CSBatchManager.class);
        // Emptied before every test, together with a new job, so rows from another test are not
        // merged into this one.
        batchManager.truncateStageTable("LoansAndGuaranteesStage");
        batchManager.truncateStageTable("MPLStage");
        job = BatchFeedSupport.startJob("T22_SYMBOLS");
    }

    @After
    public void clearMdc() {
        MDC.remove("batchExecutionLogID");
    }

    /**
     * Returns the stage row id so a test can match it against a loan's stage merge id; a null
     * cluid also leaves the debtor name null.
     */
    private long stage(String kind, String number, String productCode, Timestamp terminated, String cluid, String debtorKind) throws Exception {
        long id = BatchFeedSupport.nextId();
        BatchFeedSupport.load(LG_STAGE, id, kind, number, productCode, terminated, cluid, debtorKind, cluid == null ? null : cluid + " name");
        return id;
    }

    /**
     * The same fetch-join lookup as in the Starbank test, here for source SYMB; get(0) throws when
     * no loan was stored.
     */
    private BasicLoan symbolsLoan(String number) throws Exception {
        List<BasicLoan> loans = crud.runJPQLQuery("SELECT l FROM BasicLoan l JOIN FETCH l.mainDebtor d JOIN FETCH d.partner WHERE l.sourceSystemId = 'SYMB' AND l.loanNumber = ?",
                BasicLoan.class, number);
        return loans.get(0);
    }

    @Test
    public void mergesLoadTheFeedAndThePreselectionFlagsTheLoansEndedInTheSource() throws Exception {
        Person known = new Person();
        known.setCluid("T22-SYM-KNOWN");
        known = crud.save(known, ContainerTestSupport.systemContext());
        // An existing loan with product P1 that the feed restages with P2.
        BatchFeedSupport.activeLoan("SYMB", "T22-SYM-L1", "P1");
        // Absent from the feed, so the preselection step must flag it.
        Loan gone = BatchFeedSupport.activeLoan("SYMB", "T22-SYM-GONE", null);
        long changedRow = stage("LOAN", "T22-SYM-L1", "P2", null, "T22-SYM-KNOWN", "PERSON");
        // Its termination timestamp is the current time, and the new guarantee it creates ends
        // flagged PRESELECTED_TERMINATED besides MERGE.
        stage("BANK_GUARANTEE", "T22-SYM-G1", "G1", new Timestamp(System.currentTimeMillis()), "T22-SYM-NEW", "ORGANIZATION");
        // A row with no debtor at all; this is the one the item log records as failed.
        stage("LOAN", "T22-SYM-L2", "P1", null, null, null);
        stage("OVERDRAFT", "T22-SYM-O1", "O1", null, "T22-SYM-KNOWN", "PERSON");
        stage("LETTER_OF_CREDIT", "T22-SYM-C1", "C1", null, "T22-SYM-KNOWN", "PERSON");
        // The multi-purpose line comes through its own stage table and is loaded by its own step.
        BatchFeedSupport.load("INSERT INTO CMS_MPL_STAGE (ID, SOURCE_SYSTEM_ID, LOAN_NUMBER, PRODUCT_CODE, CURRENCY, MAIN_DEBTOR_CLUID, MAIN_DEBTOR_KIND)"
                + " VALUES (?, 'SYMB', 'T22-SYM-M1', 'M1', 'CZK', 'T22-SYM-KNOWN', 'PERSON')", BatchFeedSupport.nextId());

        assertEquals(BatchJobExitCode.SUCCESS, bean.doLoansPreProcessTask(ContainerTestSupport.systemContext(), 5));
        bean.doLoansAndGuaranteesProcessTask(ContainerTestSupport.systemContext(), 5);
        bean.doAccountsAndOverdraftsProcessTask(ContainerTestSupport.systemContext(), 5);
        bean.doLettersOfCreditProcessTask(ContainerTestSupport.systemContext(), 5);
        bean.doMultiPurposeLineProcessTask(ContainerTestSupport.systemContext(), 5);
        bean.doLoansPostProcessTask(ContainerTestSupport.systemContext(), 5);

        BasicLoan updated = symbolsLoan("T22-SYM-L1");
        assertEquals(",PRODUCT_CODE_CHANGED", updated.getProcessingFlags());
        assertEquals("P2", updated.getType());
        // The stored stage merge id is the id of the stage row that changed the loan, compared by
        // value with compareTo.
        assertEquals(0, BigDecimal.valueOf(changedRow).compareTo(updated.getStageMergeId()));
        // The restaged loan has the existing person, found by cluid, as its main debtor.
        assertEquals(known.getId(), updated.getMainDebtor().getPartner().getId());
        BasicLoan guarantee = symbolsLoan("T22-SYM-G1");
        assertTrue(guarantee instanceof BankGuaranteeLoan);
        assertEquals(",MERGE,PRESELECTED_TERMINATED", guarantee.getProcessingFlags());
        Partner newDebtor = guarantee.getMainDebtor().getPartner();
        // MAIN_DEBTOR_KIND ORGANIZATION makes the new partner an Organization, itself flagged
        // MERGE.
        assertTrue(newDebtor instanceof Organization);
        assertEquals(",MERGE", newDebtor.getProcessingFlags());
        assertTrue(symbolsLoan("T22-SYM-O1") instanceof Overdraft);
        assertTrue(symbolsLoan("T22-SYM-C1") instanceof LetterOfCredit);
        assertTrue(symbolsLoan("T22-SYM-M1") instanceof MultiPurposeLine);
        assertEquals(",PRESELECTED_TERMINATED", crud.find(BasicLoan.class, gone.getId()).getProcessingFlags());
        assertTrue(crud.runJPQLQuery("SELECT l FROM BasicLoan l WHERE l.loanNumber = 'T22-SYM-L2'").isEmpty());
        List<CSBatchItemsProcessingLog> failed = BatchFeedSupport.itemLog(job);
        assertEquals(1, failed.size());
        assertEquals("CMS_LOANS_GUARANTEES_STAGE", failed.get(0).getEntityName());
        assertEquals("main debtor - is no partner", failed.get(0).getErrorDescription());

        // The Java steps then run on what the database steps created: the post-process rule on the
        // new guarantee and the description on its new debtor.
        batchManager.fireLoanPostProcessRule(ContainerTestSupport.systemContext(), guarantee.getId());
        bean.calculatePartnerDescription(ContainerTestSupport.systemContext(), newDebtor.getId());
        assertTrue(crud.find(BasicLoan.class, guarantee.getId()).getProcessingFlags().endsWith(",POST_PROCESSED"));
        assertNotNull(crud.find(Partner.class, newDebtor.getId()).getDescription());
    }

    @Test
    public void aFeedWhoseFailedRowsReachTheLimitMergesNothing() throws Exception {
        // One valid row and one without a debtor, run below with 1 as the last argument.
        stage("LOAN", "T22-SYM-L3", "P1", null, "T22-SYM-KNOWN", "PERSON");
        stage("LOAN", "T22-SYM-L4", "P1", null, null, null);

        try {
            bean.doLoansAndGuaranteesProcessTask(ContainerTestSupport.systemContext(), 1);
            // fail() throws an AssertionError, which is not an Exception, so the catch below does
            // not swallow it.
            fail("the failure limit was reached");
        } catch (Exception expected) {
            // The job row is read back inside the catch to check that it was marked FAILED with
            // the procedure's name in its error text.
            CSBatchExecutionLog log = crud.find(CSBatchExecutionLog.class, job.getId());
            assertEquals("FAILED", log.getStatus());
            assertTrue(log.getErrorDescription().startsWith("Stored procedure cms_symbols.merge_loans_and_guarantees failed."));
        }
        // Even the valid row T22-SYM-L3 was not stored, so the failed step merged nothing.
        assertFalse(crud.runJPQLQuery("SELECT l FROM BasicLoan l WHERE l.loanNumber = 'T22-SYM-L3'").iterator().hasNext());
    }

    @Test
    public void theLoansOfTheGivenStageRowsAreFoundAndNoOthers() throws Exception {
        // Two stage rows; each loan below is tied to one of them through its stage merge id.
        long asked = stage("LOAN", "T22-SYM-L6", "P1", null, null, null);
        long other = stage("LOAN", "T22-SYM-L7", "P1", null, null, null);
        Loan wanted = BatchFeedSupport.activeLoan("SYMB", "T22-SYM-L6", "P1");
        wanted.setStageMergeId(BigDecimal.valueOf(asked));
        crud.save(wanted, ContainerTestSupport.systemContext());
        Loan unwanted = BatchFeedSupport.activeLoan("SYMB", "T22-SYM-L7", "P1");
        unwanted.setStageMergeId(BigDecimal.valueOf(other));
        crud.save(unwanted, ContainerTestSupport.systemContext());

        // Only the first stage row's id is passed, so the loan tied to the second row must not be
        // returned.
        List<BasicLoan> found = ContainerTestSupport.lookup("BasicLoanManagerBean", BasicLoanManager.class)
                .findLoansByStageIds(Collections.singletonList(BigDecimal.valueOf(asked)));
        assertEquals(1, found.size());
        assertEquals(wanted.getId(), found.get(0).getId());
    }
}
