/*
 * Builds a collateral asset securing several active loans, fires event 3028 on it through the
 * notification manager, and checks the stored product list of the e-mail notification. The helper
 * links one activated collateral to corporate loans plus a final retail loan. The test can thus
 * check both which loans are listed and how long the list may grow.
 */
package cz.talberia.colmanejb.notification.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.notifications.EmailTaskNotification;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** The e-mail notifications of the coded EML factory, fired through the notification manager with the seeded rule. */
public class EMLNotificationFactoryTest {

    /**
     * Applies ContainerTestSupport.actingAsSystem to every test method.
     */
    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    /** An activated collateral of the asset securing active loans of corporate debtors and, last, one of a retail debtor. */
    private static CollateralAsset assetWithCorporateLoans(String prefix, int loans) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        CollateralAsset asset = crud.save(new CollateralAsset(), ContainerTestSupport.systemContext());
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        collateral.setCollateralAsset(asset);
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        // Runs loans + 1 times, and the last pass, where i exceeds loans, takes the retail
        // category. With loans = 3, passes 1 to 3 save corporate loans and pass 4 saves a retail
        // loan numbered 4.
        for (int i = 1; i <= loans + 1; i++) {
            Partner debtor = new Partner();
            debtor.setClientCategory((i > loans ? Partner.ClientCategories.RETAIL : Partner.ClientCategories.CORPORATE).getText());
            PartnerLoanRole mainDebtor = new PartnerLoanRole();
            mainDebtor.setPartner(crud.save(debtor, ContainerTestSupport.systemContext()));
            Loan loan = new Loan();
            loan.setState("active");
            loan.setLoanNumber(prefix + "-LOAN-" + i);
            loan.setBsOutstanding(new BigDecimal("1250000.00"));
            loan.setCurrency("CZK");
            loan.setMainDebtor(mainDebtor);
            // Each loan is tied to the same collateral through a saved LoanCollateralLink, so all
            // of them secure one asset.
            LoanCollateralLink link = new LoanCollateralLink();
            ContainerTestSupport.with(link, "loan", crud.save(loan, ContainerTestSupport.systemContext()));
            ContainerTestSupport.with(link, "collateral", collateral);
            crud.save(link, ContainerTestSupport.systemContext());
        }
        return asset;
    }

    @Test
    public void aRevaluationOfAnAssetSecuringThreeCorporateLoansListsThemAllAndNoRetailOne() throws Exception {
        CollateralAsset asset = assetWithCorporateLoans("E3028", 3);

        List<TaskNotification> fired = ContainerTestSupport.lookup("CSNotificationManagerBean", CSNotificationManager.class)
                .fireNotification("3028", asset, ContainerTestSupport.systemContext());

        EmailTaskNotification email = (EmailTaskNotification) fired.stream().filter(n -> n instanceof EmailTaskNotification).findFirst().get();
        // The product list is read from the stored row; a length above 255 shows the three loan
        // entries are stored without being cut at that length.
        String productList = ContainerTestSupport.crud().find(TaskNotification.class, email.getId()).getProductList();
        assertTrue(productList.length() > 255);
        for (int i = 1; i <= 3; i++) {
            // The list itself is passed as the failure message, so a failed assertion shows what
            // was listed.
            assertTrue(productList, productList.contains("E3028-LOAN-" + i));
        }
        // The retail loan, number 4, must not appear, and the e-mail must be tied to the asset the
        // event was fired on.
        assertFalse(productList, productList.contains("E3028-LOAN-4"));
        assertEquals(asset.getId(), email.getAsset().getId());
    }
}
