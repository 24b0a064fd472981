/*
 * Builds an approved collateral whose asset is pledged for two active loans of one corporate
 * debtor, then asks the notification factory for the notifications of two events and reads the
 * product list of the first e-mail notification for each. Event 3028 is raised on the collateral
 * asset and its list gives, for each loan, the main debtor, the loan number, the balance
 * outstanding with its currency and the account executive. Event 3034 is raised on the collateral
 * and gives only the debtor and the agreement number. Both the expected and the actual text are
 * cut into loan entries and compared as sets.
 */
package cz.talberia.colmanejb.notification.resolvers;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.notifications.EmailTaskNotification;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.notification.factory.NotificationFactoryFacade;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.BusinessEntityHolder;

/** The connected loans of an e-mail notification's product list, labelled in the notification language (cs). */
public class ConnectedLoansResolverTest {

    /**
     * Each test runs inside the rule from ContainerTestSupport.actingAsSystem(), and the saves and
     * the factory lookup below run under it.
     */
    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    /** An asset pledged by an approved collateral that secures two active loans of a corporate client. */
    private static Collateral pledgeOfTwoLoans(String key) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Partner debtor = new Organization();
        debtor.setClientCategory("CORPORATE");
        // The saved debtor is the one partner that both loan roles point at, so both loans share a
        // single main debtor.
        debtor = crud.save(debtor, ContainerTestSupport.systemContext());
        Collateral collateral = new Collateral();
        collateral.setState("approved");
        // The asset is saved and set on the collateral before the collateral is saved; the test
        // reaches it again through getCollateralAsset.
        collateral.setCollateralAsset(crud.save(new CollateralAsset(), ContainerTestSupport.systemContext()));
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        // With i = 1 and 2 the loans get numbers key-L1 and key-L2, agreements key-AG1 and
        // key-AG2, outstanding amounts 1000 and 2000 CZK and executives E1 and E2, which is what
        // the expected lists spell out.
        for (int i = 1; i <= 2; i++) {
            PartnerLoanRole mainDebtor = new PartnerLoanRole();
            mainDebtor.setPartner(debtor);
            // The expected lists print the role's description, key plus " s.r.o.", as the main
            // debtor; the partner itself has no name set.
            mainDebtor.setPartnerDescription(key + " s.r.o.");
            Loan loan = new Loan();
            loan.setState("active");
            loan.setLoanNumber(key + "-L" + i);
            loan.setLoanAgreementNumber(key + "-AG" + i);
            loan.setBsOutstanding(new BigDecimal(i * 1000));
            loan.setCurrency("CZK");
            loan.setAccExecutive("E" + i);
            loan.setAccExecutiveName("Executive " + i);
            loan.setMainDebtor(mainDebtor);
            LoanCollateralLink link = new LoanCollateralLink();
            // The loan is saved before it is put into the link, and the link is saved last, once
            // both the loan and the collateral are stored.
            ContainerTestSupport.with(link, "loan", crud.save(loan, ContainerTestSupport.systemContext()));
            ContainerTestSupport.with(link, "collateral", collateral);
            crud.save(link, ContainerTestSupport.systemContext());
        }
        return collateral;
    }

    private static String productList(String eventId, BusinessEntityHolder<?> entity) throws Exception {
        // Null goes in as the third argument; only the first EmailTaskNotification among the
        // event's notifications counts, and null comes back if there is none.
        for (TaskNotification notification : ContainerTestSupport.lookup("NotificationFactoryFacade", NotificationFactoryFacade.class)
                .getNotifications(eventId, entity, null, ContainerTestSupport.systemContext())) {
            if (notification instanceof EmailTaskNotification) {
                return notification.getProductList();
            }
        }
        return null;
    }

    @Test
    public void theLongListOfAnAssetAndTheShortOneOfACollateralNameEachLoansFieldsByTheirLabels() throws Exception {
        Collateral collateral = pledgeOfTwoLoans("CLR-1");

        // The amounts are expected as 2000.0000000000 and 1000.0000000000, so the outstanding set
        // from i * 1000 is rendered with ten fractional digits.
        assertEquals(loans("\nHlavní dlužník: CLR-1 s.r.o.\nČíslo úvěru: CLR-1-L2\nRozvahová angažovanost: 2000.0000000000 CZK\nSprávce úvěru: E2 Executive 2\n"
                + "\nHlavní dlužník: CLR-1 s.r.o.\nČíslo úvěru: CLR-1-L1\nRozvahová angažovanost: 1000.0000000000 CZK\nSprávce úvěru: E1 Executive 1\n"),
                loans(productList("3028", collateral.getCollateralAsset())));
        // The collateral's short list carries no balance and no executive, only the debtor and the
        // agreement numbers AG2 and AG1.
        assertEquals(loans("\nHlavní dlužník: CLR-1 s.r.o.\nČíslo úvěrové smlouvy: CLR-1-AG2\n\nHlavní dlužník: CLR-1 s.r.o.\nČíslo úvěrové smlouvy: CLR-1-AG1\n"),
                loans(productList("3034", collateral)));
    }

    /** The list's loans, one entry each: the loans' query has no order, so neither has the list. */
    private static Set<String> loans(String productList) {
        // The lookahead cuts just before each "\nHlavní dlužník" and keeps that text in every
        // piece; because the result is a set, two identical entries would count once.
        return new HashSet<>(Arrays.asList(productList.split("(?=\nHlavní dlužník)")));
    }
}
