/*
 * Drives the collateral-termination batch bean one collateral at a time and checks state, grace
 * period and TaskNotification event ids afterwards. ofATerminatedLoan builds a debtor
 * organization, a loan terminated a day ago and an activated collateral linked to it. afterTheStep
 * runs doCollateralTermination on the collateral's id and reloads the collateral. The tests
 * therefore first let the step set a grace period, then move the grace date into the past and run
 * the step again so it terminates the collateral. daysOfGrace measures the grace date against the
 * batch's system date, not the wall clock.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import com.icegreen.greenmail.util.GreenMail;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.notifications.EmailTaskNotification;
import cz.talberia.colman.model.partner.MergedPartner;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.batch.CollateralTerminationBatchManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.core.ColmanContainer;
import cz.talberia.colmanejb.notification.NotificationProcessingManager;

import hu.appello.webdp.ejb.core.CrudManager;

/** The batch steps terminating the collaterals of terminated loans: a grace period first, a corporate client's confirmation (3042) where the seeded kind asks for the termination document, the termination once the period has passed. */
public class CollateralTerminationDueToLoanTerminationTest {

    /**
     * Every test runs acting as the system user through this rule from the test support class.
     */
    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    /** An activated collateral on the asset, of the seeded subtype row of the code, of a loan terminated yesterday whose main debtor is a client of the category. */
    private static Collateral ofATerminatedLoan(String cluid, String category, CollateralAsset asset, String collateralCode) throws Exception {
        // The debtor is saved first so the role refers to a persisted partner; the asset, loan,
        // collateral and link are saved in the order in which each refers to the one before.
        CrudManager crud = ContainerTestSupport.crud();
        Organization debtor = new Organization();
        debtor.setCluid(cluid);
        debtor.setClientCategory(category);
        PartnerLoanRole role = new PartnerLoanRole();
        role.setPartner(crud.save(debtor, ContainerTestSupport.systemContext()));
        Loan loan = new Loan();
        loan.setState("Terminated");
        loan.setCurrency("CZK");
        // One day before now, so the loan counts as already terminated when the step runs.
        loan.setTerminationDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)));
        loan.setMainDebtor(role);
        asset.setCurrency("CZK");
        // Takes the first seeded subtype row with the given code, ordered by id; get(0) throws if
        // the seed has no row for that code.
        asset.setCollateralTypeSettings((CollateralSubtypeSettings) crud.runJPQLQuery(
                "from CollateralSubtypeSettings s where s.collateralCode = ?1 order by s.id", collateralCode).get(0));
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        collateral.setSyndicatedLoan(false);
        // The collateral's asset is set by field name, with the persisted asset.
        ContainerTestSupport.with(collateral, "collateralAsset", crud.save(asset, ContainerTestSupport.systemContext()));
        LoanCollateralLink link = new LoanCollateralLink();
        link.setLoan(crud.save(loan, ContainerTestSupport.systemContext()));
        link.setCollateral(crud.save(collateral, ContainerTestSupport.systemContext()));
        // The collateral is returned from the saved link, so callers get the persisted instance
        // with its id.
        return crud.save(link, ContainerTestSupport.systemContext()).getCollateral();
    }

    private static Collateral afterTheStep(Collateral collateral) throws Exception {
        // A single step for a single collateral; the collateral is then read again by id, so the
        // caller sees what the step wrote.
        ContainerTestSupport.lookup("CollateralTerminationBatchManagerBean", CollateralTerminationBatchManager.class)
                .doCollateralTermination(collateral.getId(), ContainerTestSupport.systemContext());
        return ContainerTestSupport.crud().find(Collateral.class, collateral.getId());
    }

    private static long daysOfGrace(Collateral collateral) throws Exception {
        Date systemDate = ContainerTestSupport.lookup("CSBatchManagerBean", CSBatchManager.class).getSystemDate();
        // Dividing by a day in milliseconds and rounding gives whole days. A grace date 60 days
        // after the system date gives 5184000000 / 86400000 = 60, and a few hours of time-of-day
        // difference still round to 60.
        return Math.round((collateral.getGracePeriodDate().getTime() - systemDate.getTime()) / (double) TimeUnit.DAYS.toMillis(1));
    }

    @Test
    public void aCorporateDebtorsCollateralGetsItsGracePeriodLongerWithAMergeHistoryAndIsTerminatedWithItsNotificationOnceItHasPassed()
            throws Exception {
        // The first step on a fresh collateral leaves it activated and only sets its grace date.
        Collateral corporate = afterTheStep(ofATerminatedLoan("T39-CT-1", "CORPORATE", new FinancialGuaranteeAsset(), "FG01"));
        // The merge record makes T39-CT-2 a master cluid, so the second debtor's collateral gets
        // 90 days of grace instead of 60.
        MergedPartner merge = new MergedPartner();
        merge.setMasterCluid("T39-CT-2");
        merge.setSlaveCluid("T39-CT-2-OLD");
        ContainerTestSupport.crud().save(merge, ContainerTestSupport.systemContext());
        Collateral merged = afterTheStep(ofATerminatedLoan("T39-CT-2", "CORPORATE", new FinancialGuaranteeAsset(), "FG01"));

        assertEquals("activated", corporate.getState());
        assertEquals(60, daysOfGrace(corporate));
        assertEquals(90, daysOfGrace(merged));

        // Moving the grace date to yesterday and saving means the next step finds the period over
        // and terminates the collateral.
        corporate.setGracePeriodDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)));
        corporate = afterTheStep(ContainerTestSupport.crud().save(corporate, ContainerTestSupport.systemContext()));
        assertEquals("terminated", corporate.getState());
        // The failure message lists every event id of the collateral. The condition needs at least
        // one id starting with 3026, which LIKE '3026%' matches for both 3026 and 30261.
        assertTrue(ContainerTestSupport.crud().runJPQLQuery("select n.eventId from TaskNotification n where n.collateral.id = ?1", corporate.getId())
                .toString(), ContainerTestSupport.crud().runJPQLQuery("select n.eventId from TaskNotification n where n.collateral.id = ?1 and n.eventId like ?2",
                        corporate.getId(), "3026%").size() > 0);
    }

    @Test
    public void aCorporateClientIsAskedToConfirmTheTerminationOnlyForACollateralWhoseSeededKindAsksForTheDocument() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        // Both collaterals go through the first step, so they are in their grace period when the
        // confirmations are sent.
        Collateral deposit = afterTheStep(ofATerminatedLoan("2002", "CORPORATE", new DepositAsset(), "DP01"));
        Collateral guarantee = afterTheStep(ofATerminatedLoan("2001", "CORPORATE", new FinancialGuaranteeAsset(), "FG01"));
        // Old mail is purged so the count of received messages below covers only the e-mail of
        // this confirmation.
        GreenMail mailServer = ColmanContainer.mailServer();
        mailServer.purgeEmailFromAllMailboxes();

        ContainerTestSupport.lookup("CollateralTerminationBatchManagerBean", CollateralTerminationBatchManager.class)
                .sendConfirmCollateralTerminationNotification(10);

        // one confirmation (3042), to the deposit's client, and the e-mail at his relationship manager (CRM stand-in's team of 2002)
        List<EmailTaskNotification> confirmations = crud.runJPQLQuery("select n from EmailTaskNotification n, LoanCollateralLink l "
                + "where n.eventId = ?1 and n.client = l.loan.mainDebtor.partner and l.collateral.id in (?2, ?3)", "3042", deposit.getId(), guarantee.getId());
        assertEquals(1, confirmations.size());
        // No mail is sent until the notification is processed; processing it delivers the one
        // message checked below.
        ContainerTestSupport.lookup("NotificationProcessingManagerBean", NotificationProcessingManager.class)
                .process(confirmations.get(0), ContainerTestSupport.systemContext());
        MimeMessage[] received = mailServer.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("eva.dvorakova@example.cz", received[0].getAllRecipients()[0].toString());
        assertEquals("Událost 3042", received[0].getSubject());
        // The deposit collateral carries the ",NTF3042DONE" flag once its confirmation has been
        // sent.
        assertTrue(crud.find(Collateral.class, deposit.getId()).getProcessingFlags().contains(",NTF3042DONE"));
        CollateralManager collaterals = ContainerTestSupport.lookup("CollateralManagerBean", CollateralManager.class);
        // The deposit's debtor has one collateral waiting for confirmation, and the guarantee's
        // debtor has none.
        assertEquals(1, collaterals.findCollateralsToConfirmForExternalWorkflowRelevancy(debtorOf(deposit)).size());
        assertTrue(collaterals.findCollateralsToConfirmForExternalWorkflowRelevancy(debtorOf(guarantee)).isEmpty());

        // The guarantee is reloaded so the flag check and the back-dating use its current stored
        // state.
        guarantee = crud.find(Collateral.class, guarantee.getId());
        assertFalse(guarantee.getProcessingFlags().contains(",NTF3042DONE"));
        guarantee.setGracePeriodDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)));
        guarantee = afterTheStep(crud.save(guarantee, ContainerTestSupport.systemContext()));
        assertEquals("terminated", guarantee.getState());
        // Without the document the guarantee is terminated with event 30261 alone, not 3026.
        assertEquals(Arrays.asList("30261"), crud.runJPQLQuery("select n.eventId from TaskNotification n where n.collateral.id = ?1", guarantee.getId()));
    }

    @Test
    public void anMseClientsTerminationGoesToTheWorkflowUnlessItsMainProductIsAWrittenOffStarbankLoan() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        // These collaterals skip the first step, and their grace dates are back-dated directly in
        // the loop below.
        Collateral writtenOff = ofATerminatedLoan("T51-WO", "MSE", new DepositAsset(), "DP01");
        Collateral repaid = ofATerminatedLoan("T51-RP", "MSE", new DepositAsset(), "DP01");
        // Finds the loan linked to the writtenOff collateral, so that loan can be marked as a
        // written-off SB loan.
        Loan loan = crud.runJPQLQuery("select loan from Loan loan, LoanCollateralLink link where link.loan = loan and link.collateral.id = ?1",
                Loan.class, writtenOff.getId()).get(0);
        loan.setSourceSystemId("SB");
        loan.setStatus("8");
        loan.setStatusDepreciation("2");
        crud.save(loan, ContainerTestSupport.systemContext());
        // A single step per back-dated collateral must terminate both.
        for (Collateral collateral : new Collateral[] {writtenOff, repaid}) {
            collateral.setGracePeriodDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)));
            assertEquals("terminated", afterTheStep(crud.save(collateral, ContainerTestSupport.systemContext())).getState());
        }

        // status 8, depreciation 2 is in the DP01 row's list: no document workflow, 30261 instead of 3026
        assertFalse(crud.find(Collateral.class, writtenOff.getId()).getStartExternalWorkflow());
        assertEquals(Arrays.asList("30261"), crud.runJPQLQuery("select n.eventId from TaskNotification n where n.collateral.id = ?1", writtenOff.getId()));
        // The repaid collateral's loan keeps its defaults, so it starts the external workflow and
        // gets event 3026.
        assertTrue(crud.find(Collateral.class, repaid.getId()).getStartExternalWorkflow());
        assertEquals(Arrays.asList("3026"), crud.runJPQLQuery("select n.eventId from TaskNotification n where n.collateral.id = ?1", repaid.getId()));
    }

    /**
     * Returns the main debtor's partner of the first link found for the collateral; get(0) throws
     * if the collateral has no link.
     */
    private static Partner debtorOf(Collateral collateral) throws Exception {
        return (Partner) ContainerTestSupport.crud().runJPQLQuery("select l.loan.mainDebtor.partner from LoanCollateralLink l where l.collateral.id = ?1",
                collateral.getId()).get(0);
    }
}
