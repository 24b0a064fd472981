/*
 * Exercises two checks of NotificationRules on loans built in memory. The first matches a loan
 * against a comma-separated list of status members. The second decides, from the collateral
 * subtype settings and the main debtor's client category, whether a termination document is
 * generated. Every loan comes from one helper, so source, status and depreciation are the same in
 * all of them.
 */
package cz.talberia.colmanejb.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colmanejb.core.ColmanContainer;

public class NotificationRulesTest {

    @BeforeClass
    public static void container() {
        // the rules look their CrudManager up when the class loads
        ColmanContainer.get();
    }

    /**
     * Every loan here has source GOBL, status ACTIVE and depreciation WRITTEN; only the category
     * of the main debtor's partner varies.
     */
    private static Loan loan(String clientCategory) {
        Loan loan = new Loan();
        loan.setSourceSystemId("GOBL");
        loan.setStatus("ACTIVE");
        loan.setStatusDepreciation("WRITTEN");
        Partner partner = new Partner();
        partner.setClientCategory(clientCategory);
        PartnerLoanRole debtor = new PartnerLoanRole();
        debtor.setPartner(partner);
        loan.setMainDebtor(debtor);
        return loan;
    }

    @Test
    public void loanStatusMembersNeedSourceTypeStatusAndDepreciationToMatch() {
        Loan loan = loan("RETAIL");

        // No member fits: the first names the wrong depreciation, the third has BG where this
        // loan's members have L, the last has another source, and BAD fits nothing.
        assertFalse(NotificationRules.isLoanMatchingStatus(loan, "GOBL_L_ACTIVE.OTHER,BAD,GOBL_BG_ACTIVE,SYMB_L_ACTIVE"));
        // One fitting member among others is enough, and the part after the dot must equal the
        // depreciation status.
        assertTrue(NotificationRules.isLoanMatchingStatus(loan, "BAD,GOBL_L_ACTIVE.WRITTEN"));
        // A member with no part after the dot matches whatever the depreciation is.
        assertTrue(NotificationRules.isLoanMatchingStatus(loan, "GOBL_L_ACTIVE"));
    }

    @Test
    public void terminationDocumentFollowsTheSettingOfTheDebtorsCategory() {
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setGenerateTerminationDocumCorp("ALWAYS");
        settings.setGenerateTerminationDocumMSE("EXT_REG");
        settings.setGenerateTerminationDocumRetail("NO");
        CollateralAsset asset = new CollateralAsset();
        asset.setCollateralTypeSettings(settings);
        Collateral collateral = new Collateral();
        collateral.setCollateralAsset(asset);

        // With no loan at all the result is true for these settings.
        assertTrue(NotificationRules.isGenerateTerminationDocument(collateral, null));
        assertFalse(NotificationRules.isGenerateTerminationDocument(collateral, loan("RETAIL")));
        // MSE is set to EXT_REG, so the answer is false until the external registration is marked
        // done and true after it.
        assertFalse(NotificationRules.isGenerateTerminationDocument(collateral, loan("MSE")));
        collateral.setExtRegistrationDone(true);
        assertTrue(NotificationRules.isGenerateTerminationDocument(collateral, loan("MSE")));
        // A category with no setting of its own, such as PRIVATE, gives false.
        assertFalse(NotificationRules.isGenerateTerminationDocument(collateral, loan("PRIVATE")));
    }
}
