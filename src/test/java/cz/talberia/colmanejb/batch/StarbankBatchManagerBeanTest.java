/*
 * Loads rows into the loans-and-guarantees stage and the co-debtor stage by SQL, runs the Starbank
 * chain's steps in order and checks what they stored. Known client ids are matched to existing
 * partners and unknown ones create partners. Rows of another source system are ignored, and a loan
 * missing from the feed is flagged as preselected for termination. A co-debtor naming an unknown
 * loan lands in the job's item log, and a last step builds the description of a co-debtor role the
 * chain created.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.slf4j.MDC;

import cz.talberia.colman.model.batchprocessing.CSBatchExecutionLog;
import cz.talberia.colman.model.batchprocessing.CSBatchItemsProcessingLog;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.LetterOfCredit;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.loan.Overdraft;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.batch.StarbankBatchManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** The Starbank chain's database steps on a feed of its own, and the description step that reads the roles they create. */
public class StarbankBatchManagerBeanTest {

    /**
     * MDC values are held per thread, so the job's log id is removed to keep it from reaching the
     * next test on the same thread.
     */
    @After
    public void clearMdc() {
        MDC.remove("batchExecutionLogID");
    }

    /**
     * Inserts a stage row with product P1, currency CZK and a PERSON main debtor; only source,
     * kind, number and debtor cluid vary.
     */
    private static void stage(String source, String kind, String number, String cluid) throws Exception {
        BatchFeedSupport.load("INSERT INTO CMS_LOANS_GUARANTEES_STAGE (ID, SOURCE_SYSTEM_ID, LOAN_KIND, LOAN_NUMBER, PRODUCT_CODE, CURRENCY,"
                + " MAIN_DEBTOR_CLUID, MAIN_DEBTOR_KIND) VALUES (?, ?, ?, ?, 'P1', 'CZK', ?, 'PERSON')", BatchFeedSupport.nextId(), source, kind, number, cluid);
    }

    /**
     * The partner name is derived from the cluid, so "T22-SB-CO" is staged with the name
     * "T22-SB-CO name".
     */
    private static void coDebtor(String loanNumber, String cluid) throws Exception {
        BatchFeedSupport.load("INSERT INTO CMS_SB_CODEBTORS_STAGE (ID, LOAN_NUMBER, CLUID, PARTNER_KIND, PARTNER_NAME) VALUES (?, ?, ?, 'PERSON', ?)",
                BatchFeedSupport.nextId(), loanNumber, cluid, cluid + " name");
    }

    /**
     * Fetch-joins the main debtor and its partner so the asserts can read them from the result;
     * get(0) throws if no such loan was stored.
     */
    private static BasicLoan starbankLoan(CrudManager crud, String number) {
        return crud.runJPQLQuery("SELECT l FROM BasicLoan l JOIN FETCH l.mainDebtor d JOIN FETCH d.partner WHERE l.sourceSystemId = 'SB' AND l.loanNumber = ?",
                BasicLoan.class, number).get(0);
    }

    @Test
    public void loansOverdraftsLettersOfCreditAndCoDebtorsAreMergedAndLoansNoLongerDeliveredPreselected() throws Exception {
        StarbankBatchManager bean = ContainerTestSupport.lookup("StarbankBatchManagerBean", StarbankBatchManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        // Both stage tables are emptied first so rows left by other tests do not enter this run.
        ContainerTestSupport.lookup("CSBatchManagerBean", CSBatchManager.class).truncateStageTable("LoansAndGuaranteesStage");
        BatchFeedSupport.load("DELETE FROM CMS_SB_CODEBTORS_STAGE");
        CSBatchExecutionLog job = BatchFeedSupport.startJob("T22_STARBANK");
        Person known = new Person();
        known.setCluid("T22-SB-KNOWN");
        known = crud.save(known, ContainerTestSupport.systemContext());
        // An active SB loan that the feed below does not contain; it must end flagged
        // PRESELECTED_TERMINATED.
        Loan gone = BatchFeedSupport.activeLoan("SB", "T22-SB-GONE", null);
        stage("SB", "LOAN", "T22-SB-L1", "T22-SB-KNOWN");
        stage("SB", "OVERDRAFT", "T22-SB-O1", "T22-SB-NEW");
        stage("SB", "LETTER_OF_CREDIT", "T22-SB-C1", "T22-SB-KNOWN");
        // A SYMB row in the same stage table, which the Starbank steps must leave unloaded.
        stage("SYMB", "LOAN", "T22-SB-SYMB", "T22-SB-KNOWN");
        coDebtor("T22-SB-L1", "T22-SB-CO");
        coDebtor("T22-SB-L1", "T22-SB-KNOWN");
        // T22-SB-NONE is not staged as a loan, so this row becomes the single failed item in the
        // job log.
        coDebtor("T22-SB-NONE", "T22-SB-CO");

        // The steps run in the chain's order; the co-debtor step follows the loan steps, since its
        // rows refer to T22-SB-L1 by loan number.
        bean.doLoansPreProcessTask(ContainerTestSupport.systemContext(), 5);
        bean.doLoansProcessTask(ContainerTestSupport.systemContext(), 5);
        bean.doOverdraftsProcessTask(ContainerTestSupport.systemContext(), 5);
        bean.doLetterOfCreditProcessTask(ContainerTestSupport.systemContext(), 5);
        bean.doCoDebtorsProcessTask(ContainerTestSupport.systemContext(), 5);
        bean.doLoansPostProcessTask(ContainerTestSupport.systemContext(), 5);

        BasicLoan loan = starbankLoan(crud, "T22-SB-L1");
        assertTrue(loan instanceof Loan);
        assertEquals(known.getId(), loan.getMainDebtor().getPartner().getId());
        BasicLoan overdraft = starbankLoan(crud, "T22-SB-O1");
        assertTrue(overdraft instanceof Overdraft);
        assertEquals("T22-SB-NEW", overdraft.getMainDebtor().getPartner().getCluid());
        assertTrue(starbankLoan(crud, "T22-SB-C1") instanceof LetterOfCredit);
        assertTrue(crud.runJPQLQuery("SELECT l FROM BasicLoan l WHERE l.loanNumber = 'T22-SB-SYMB'").isEmpty());
        // Exact equality with the comma-prefixed string shows the preselection flag is the only
        // one set on that loan.
        assertEquals(",PRESELECTED_TERMINATED", crud.find(BasicLoan.class, gone.getId()).getProcessingFlags());
        // Ordered by cluid, so index 0 is the newly created co-debtor T22-SB-CO and index 1 the
        // existing T22-SB-KNOWN.
        List<PartnerLoanRole> coDebtors = crud.runJPQLQuery("SELECT r FROM PartnerLoanRole r JOIN FETCH r.partner WHERE r.loanOfBorrower.id = ?"
                + " AND r.partnerRoleType = 'LONBR' ORDER BY r.partner.cluid", PartnerLoanRole.class, loan.getId());
        assertEquals(2, coDebtors.size());
        assertEquals("T22-SB-CO", coDebtors.get(0).getPartner().getCluid());
        assertEquals("T22-SB-KNOWN", coDebtors.get(1).getPartner().getCluid());
        // Only the role of the newly created co-debtor is checked for the MERGE flag.
        assertEquals(",MERGE", coDebtors.get(0).getProcessingFlags());
        List<CSBatchItemsProcessingLog> failed = BatchFeedSupport.itemLog(job);
        assertEquals(1, failed.size());
        assertEquals("loan T22-SB-NONE is unknown", failed.get(0).getErrorDescription());

        // The description step appends POST_PROCESSED after MERGE and fills the partner
        // description of that role.
        bean.calculatePartnerRoleDescription(ContainerTestSupport.systemContext(), coDebtors.get(0).getId());
        PartnerLoanRole described = crud.find(PartnerLoanRole.class, coDebtors.get(0).getId());
        assertEquals(",MERGE,POST_PROCESSED", described.getProcessingFlags());
        assertNotNull(described.getPartnerDescription());
    }
}
