/*
 * Checks which terminated collateral is marked for the release-of-collateral workflow. For each
 * debtor, the helper builds a rated partner of a given client category and an active loan with
 * that partner as main debtor. It also builds an activated collateral, linked to the loan, on an
 * asset whose subtype settings have release of collateral set. The test first asks the bean
 * whether the workflow can start. It then sends the termination notice for both collaterals under
 * the context built for the run and reads the stored processing flags back.
 */
package cz.talberia.colmanejb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.FscsClientRating;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.user.User;

public class ReleaseOfCollateralWorkflowTest {

    /** An activated collateral of a releasable asset, securing a loan of a rated debtor of the given client category. */
    private static Collateral collateralOfDebtor(String clientCategory, String collateralId) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Partner debtor = new Partner();
        debtor.setClientCategory(clientCategory);
        debtor = crud.save(debtor, ContainerTestSupport.systemContext());
        FscsClientRating rating = new FscsClientRating();
        rating.setPartner(debtor);
        rating.setClientRating("5");
        crud.save(rating, ContainerTestSupport.systemContext());
        // The role is not saved through the CRUD bean itself; it is only set on the loan before
        // the loan is saved.
        PartnerLoanRole mainDebtor = new PartnerLoanRole();
        mainDebtor.setPartner(debtor);
        BasicLoan loan = new BasicLoan();
        loan.setState("active");
        loan.setMainDebtor(mainDebtor);
        loan = crud.save(loan, ContainerTestSupport.systemContext());
        // Settings, then asset, then collateral are saved in that order, so each row refers to one
        // already stored.
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setReleaseOfCollateral(true);
        CollateralAsset asset = new CollateralAsset();
        asset.setCollateralTypeSettings(crud.save(settings, ContainerTestSupport.systemContext()));
        Collateral collateral = new Collateral();
        collateral.setState(Collateral.States.ACTIVATED.getText());
        collateral.setCollateralID(collateralId);
        collateral.setCollateralAsset(crud.save(asset, ContainerTestSupport.systemContext()));
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());
        // The link ties the collateral to the loan, and through the loan's main debtor to the
        // client category.
        LoanCollateralLink link = new LoanCollateralLink();
        link.setLoan(loan);
        link.setCollateral(collateral);
        crud.save(link, ContainerTestSupport.systemContext());
        return collateral;
    }

    @Test
    public void theEndOfDayTerminationMarksOnlyTheCollateralOfACorporateDebtorForTheReleaseWorkflow() throws Exception {
        CollateralManager bean = ContainerTestSupport.lookup("CollateralManagerBean", CollateralManager.class);
        Collateral corporate = collateralOfDebtor(Partner.ClientCategories.CORPORATE.getText(), "RCW-COLL-1");
        Collateral retail = collateralOfDebtor(Partner.ClientCategories.RETAIL.getText(), "RCW-COLL-2");
        assertTrue(bean.canStartReleaseOfCollateralWorkflow(corporate));
        assertFalse(bean.canStartReleaseOfCollateralWorkflow(retail));

        CSMethodExecutionContext endOfDay = new CSMethodExecutionContext(User.SYSTEM_USER, true);
        // The same context is put on the thread and passed to each call; the finally block leaves
        // the system context on the thread, not whatever was there before the test.
        MethodExecutionContextTreadLocal.set(endOfDay);
        try {
            bean.sendNotifOnTermination(corporate, endOfDay);
            bean.sendNotifOnTermination(retail, endOfDay);
        } finally {
            MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        }

        CrudManager crud = ContainerTestSupport.crud();
        // String.valueOf turns a null flag value into "null", so an unmarked collateral fails the
        // contains check instead of throwing.
        assertTrue(String.valueOf(crud.find(Collateral.class, corporate.getId()).getProcessingFlags())
                .contains("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW"));
        assertFalse(String.valueOf(crud.find(Collateral.class, retail.getId()).getProcessingFlags())
                .contains("MARKED_FOR_RELEASE_COLLATERAL_WORKFLOW"));
    }
}
