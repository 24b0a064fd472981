/*
 * Seeds six secured functional units that differ in loan type, days to maturity, client category
 * and rating. The test then runs the quittance-offer batch and queries TaskNotification rows of
 * event 3044 to see which units were notified and with which segment. securedUnit persists the
 * whole chain through the CRUD manager in the system context: person, rating, loan with main
 * debtor, subtype settings, unit, collateral and the loan-collateral link. All asset ids share the
 * prefix "T25-QO-", so the LIKE queries see only this test's rows.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.notifications.QuittanceOfferKafkaTaskNotification;
import cz.talberia.colman.model.partner.FscsClientRating;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.batch.CSNotificationBatchManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** The quittance-offer batch (event 3044) as its scheduler runs it: only units whose RETAIL or MSE debtor's loan ends in the offer window get notified. */
public class CSNotificationBatchManagerBeanTest {

    /**
     * The maturity is today plus maturityInDays, so whether a unit falls in the offer window
     * depends on the day the test runs. Each entity is saved before the next object refers to it.
     */
    private static void securedUnit(String assetId, String loanType, int maturityInDays, String clientCategory, String rating) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Person client = new Person();
        client.setClientCategory(clientCategory);
        // The saved instance replaces the local one, because the rating and the debtor role must
        // point at the persisted person.
        client = crud.save(client, ContainerTestSupport.systemContext());
        FscsClientRating clientRating = new FscsClientRating();
        // The rating has no setters in use here, so its value and its partner are set by field
        // name.
        ContainerTestSupport.with(clientRating, "clientRating", rating);
        ContainerTestSupport.with(clientRating, "partner", client);
        crud.save(clientRating, ContainerTestSupport.systemContext());
        PartnerLoanRole debtor = new PartnerLoanRole();
        debtor.setPartner(client);
        Calendar maturity = Calendar.getInstance();
        maturity.add(Calendar.DAY_OF_YEAR, maturityInDays);
        BasicLoan loan = new BasicLoan();
        loan.setState("active");
        loan.setSourceSystemId("SB");
        loan.setType(loanType);
        loan.setMaturityDate(maturity.getTime());
        loan.setMainDebtor(debtor);
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setCollateralCode("RE01");
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId(assetId);
        unit.setCollateralTypeSettings(crud.save(settings, ContainerTestSupport.systemContext()));
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        collateral.setCollateralAsset(crud.save(unit, ContainerTestSupport.systemContext()));
        LoanCollateralLink link = new LoanCollateralLink();
        link.setLoan(crud.save(loan, ContainerTestSupport.systemContext()));
        link.setCollateral(crud.save(collateral, ContainerTestSupport.systemContext()));
        crud.save(link, ContainerTestSupport.systemContext());
    }

    @Test
    public void onlyUnitsOfRetailAndMseDebtorsWithALoanEndingInTheOfferWindowAreNotified() throws Exception {
        // Units 1 and 2 fit every condition, with 27 and 28 days to maturity. Unit 3 has an
        // OVERDRAFT loan, unit 4 a CORPORATE debtor, unit 5 the rating R1, and unit 6 a maturity
        // 40 days away; each of these differs from unit 1 in exactly one value.
        securedUnit("T25-QO-1", "MORTGAGE", 27, "RETAIL", "A");
        securedUnit("T25-QO-2", "MORTGAGE", 28, "MSE", "B");
        securedUnit("T25-QO-3", "OVERDRAFT", 27, "RETAIL", "A");
        securedUnit("T25-QO-4", "MORTGAGE", 27, "CORPORATE", "A");
        securedUnit("T25-QO-5", "MORTGAGE", 27, "RETAIL", "R1");
        securedUnit("T25-QO-6", "MORTGAGE", 40, "RETAIL", "A");

        // The scheduler-facing method has to report SUCCESS before the notifications are checked.
        assertEquals(CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS, ContainerTestSupport
                .lookup("CSNotificationBatchManagerBean", CSNotificationBatchManager.class).generateQuittaneOfferNotifications(ContainerTestSupport.systemContext()));
        CrudManager crud = ContainerTestSupport.crud();
        // Distinct asset ids in order show that only units 1 and 2 got any 3044 notification.
        assertEquals(Arrays.asList("T25-QO-1", "T25-QO-2"), crud.runJPQLQuery("select distinct n.asset.assetId from TaskNotification n "
                + "where n.eventId = ?1 and n.asset.assetId like ?2 order by n.asset.assetId", "3044", "T25-QO-%"));
        // Each pair holds an expected asset id and the category its notifications should carry.
        for (String[] unit : new String[][] {{"T25-QO-1", "RETAIL"}, {"T25-QO-2", "MSE"}}) {
            List<Object[]> sent = crud.runJPQLQuery("select type(n), n.segment, n.loan.mainDebtor.partner.clientCategory from TaskNotification n "
                    + "where n.eventId = ?1 and n.asset.assetId = ?2", "3044", unit[0]);
            // Each notified unit gets two notifications, and both carry the debtor's category as
            // the segment.
            assertEquals(2, sent.size());
            for (Object[] notification : sent) {
                assertEquals(unit[1], notification[1]);
                assertEquals(unit[1], notification[2]);
            }
            // type(n) yields the entity class, so comparing by identity counts exactly one Kafka
            // notification among the two.
            assertEquals(1, sent.stream().filter(n -> n[0] == QuittanceOfferKafkaTaskNotification.class).count());
        }
    }
}
