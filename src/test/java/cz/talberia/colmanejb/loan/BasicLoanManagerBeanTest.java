/*
 * Calls the loan manager bean directly, without a signed-in rule, and passes the system context
 * wherever a method takes one. Helper methods persist what each test needs: loans optionally
 * placed under a parent line, collateral links in a chosen state, and loans whose organization
 * debtor has a given client category. Each test then queries the bean and checks its answers
 * against those rows.
 */
package cz.talberia.colmanejb.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.ejb.core.CrudManager;

public class BasicLoanManagerBeanTest {

    private static BasicLoanManager bean() throws Exception {
        return ContainerTestSupport.lookup("BasicLoanManagerBean", BasicLoanManager.class);
    }

    /**
     * Sets the parent line before saving; a null parent makes a standalone loan. The saved
     * instance comes back typed as the caller's class, so a MultiPurposeLine can still be used as
     * one.
     */
    private static <L extends BasicLoan> L loan(L loan, BasicLoan mpl) throws Exception {
        loan.setMpl(mpl);
        return ContainerTestSupport.crud().save(loan, ContainerTestSupport.systemContext());
    }

    /**
     * Saves an asset first, then a collateral on that asset in the given state, then a link from
     * the loan to the collateral. Fields are set by property name through
     * ContainerTestSupport.with.
     */
    private static void link(BasicLoan loan, String collateralState) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Collateral collateral = new Collateral();
        ContainerTestSupport.with(collateral, "collateralAsset", crud.save(new FinancialGuaranteeAsset(), ContainerTestSupport.systemContext()));
        collateral.setState(collateralState);
        LoanCollateralLink link = new LoanCollateralLink();
        ContainerTestSupport.with(link, "loan", loan);
        ContainerTestSupport.with(link, "collateral", crud.save(collateral, ContainerTestSupport.systemContext()));
        crud.save(link, ContainerTestSupport.systemContext());
    }

    /**
     * The partner is persisted before the role points at it. The role is set on the loan without a
     * save of its own.
     */
    private static void debtorLoan(String cluid, String category, String state) throws Exception {
        Organization debtor = new Organization();
        debtor.setCluid(cluid);
        debtor.setClientCategory(category);
        PartnerLoanRole role = new PartnerLoanRole();
        role.setPartner(ContainerTestSupport.crud().save(debtor, ContainerTestSupport.systemContext()));
        Loan loan = new Loan();
        loan.setState(state);
        loan.setMainDebtor(role);
        ContainerTestSupport.crud().save(loan, ContainerTestSupport.systemContext());
    }

    @Test
    public void onlyAnActiveLoanOfACorporateDebtorCounts() throws Exception {
        // The three debtors each differ in one attribute: T6-BL-2 is retail and T6-BL-3 is
        // terminated. Only T6-BL-1, which is corporate and active, is expected to count.
        debtorLoan("T6-BL-1", "CORPORATE", "active");
        debtorLoan("T6-BL-2", "RETAIL", "active");
        debtorLoan("T6-BL-3", "CORPORATE", "terminated");

        assertTrue(bean().existsActiveLoanForCluid("T6-BL-1"));
        assertFalse(bean().existsActiveLoanForCluid("T6-BL-2"));
        assertFalse(bean().existsActiveLoanForCluid("T6-BL-3"));
    }

    @Test
    public void savedLoanWithoutNumberGetsAClusterAndAVirtualNumber() throws Exception {
        // The loan is saved once through the CRUD manager and then again through the bean with a
        // null second argument. No loan number was set, so the bean has to assign one.
        BasicLoan saved = bean().save(loan(new Loan(), null), null, ContainerTestSupport.systemContext());

        assertNotNull(saved.getAllocationCluster());
        // Expects CL followed by exactly eight digits, and the number itself is the failure
        // message.
        assertTrue(saved.getLoanNumber(), saved.getLoanNumber().matches("CL\\d{8}"));
        // The generated number must work as an evidence number that finds the same row.
        assertEquals(saved.getId(), bean().findLoanByEvidenceNumber(saved.getLoanNumber(), Loan.class).getId());
    }

    @Test
    public void newLoanOfAnUnknownLogicalProductIsRefused() throws Exception {
        // The loan is never saved beforehand, so the bean sees a new loan whose product code
        // matches no logical product.
        Loan loan = new Loan();
        loan.setLogicalProductCode("T6-NO-PRODUCT");
        try {
            bean().save(loan, null, ContainerTestSupport.systemContext());
            fail("a loan of an unknown product was created");
        } catch (ValidationException e) {
            // Only the first validation message is checked, and only by its message id.
            assertEquals("cscollateral/missingLogicalProduct", e.getValidationMessages().get(0).getMessageUnivId());
        }
    }

    @Test
    public void lineIsSecuredThroughItsChildOnlyUnlessDirectlyAndTerminatedCollateralsDoNotCount() throws Exception {
        // The line gets a child loan linked to an activated collateral. Separately, other is a
        // standalone loan linked only to a terminated collateral.
        MultiPurposeLine mpl = loan(new MultiPurposeLine(), null);
        link(loan(new Loan(), mpl), "activated");
        Loan other = loan(new Loan(), null);
        link(other, "terminated");

        // With false, the line counts as secured through its child. With true, only its own links
        // count, and it has none. A terminated collateral alone leaves other unsecured.
        assertTrue(bean().isSecured(mpl, false));
        assertFalse(bean().isSecured(mpl, true));
        assertFalse(bean().isSecured(other, false));
    }
}
