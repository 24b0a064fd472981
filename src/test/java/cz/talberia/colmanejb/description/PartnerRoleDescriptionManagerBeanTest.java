/*
 * Checks how the partner-role description bean fills three texts: a role's partner text, its
 * stored pledger text, and the text of the entity the role belongs to. Every test builds unsaved
 * objects whose partners already have descriptions. It then calls calculateDescription with a
 * boolean that, as the second test shows, forces the stored pledger text to be recalculated.
 */
package cz.talberia.colmanejb.description;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.description.PartnerRoleDescriptionManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class PartnerRoleDescriptionManagerBeanTest {

    /**
     * An Organization typed as Partner; only its description feeds the role texts.
     */
    private static Partner partner(String description) {
        Partner partner = new Organization();
        partner.setDescription(description);
        return partner;
    }

    private static PartnerRoleDescriptionManager bean() throws Exception {
        return ContainerTestSupport.lookup("PartnerRoleDescriptionManagerBean", PartnerRoleDescriptionManager.class);
    }

    @Test
    public void pledgerNamesBothSpousesKeepsThatTextAndNamesItsItem() throws Exception {
        RealEstatePledger pledger = new RealEstatePledger();
        pledger.setPartner(partner("Jan Novák"));
        pledger.setSjmPartner(partner("Eva Nováková"));
        RealEstateAssetItem item = new RealEstateAssetItem();
        item.setDescription("T6 byt 3+1");
        pledger.setRealEstateAssetItem(item);

        // The partner and the spouse partner are joined with one space, that same text is stored
        // as the pledger description, and the asset item's description becomes the connected
        // entity text.
        bean().calculateDescription(pledger, false);

        assertEquals("Jan Novák Eva Nováková", pledger.getPartnerDescription());
        assertEquals("Jan Novák Eva Nováková", pledger.getPledgerDescription());
        assertEquals("T6 byt 3+1", pledger.getConnectedEntiyDesc());
    }

    @Test
    public void pledgerWithoutPartnersShowsTheStoredTextUnlessAnUpdateIsForced() throws Exception {
        RealEstatePledger pledger = new RealEstatePledger();
        ContainerTestSupport.with(pledger, "pledgerDescription", "Původní zástavce");

        // With no partners and no forcing, the stored pledger text is shown. Forcing on the same
        // pledger then overwrites that text with an empty string.
        bean().calculateDescription(pledger, false);
        assertEquals("Původní zástavce", pledger.getPartnerDescription());

        bean().calculateDescription(pledger, true);
        assertEquals("", pledger.getPledgerDescription());
    }

    @Test
    public void borrowerRoleIsNamedAfterItsLoan() throws Exception {
        BasicLoan loan = new BasicLoan();
        loan.setDescription("T6 úvěr 42");
        PartnerLoanRole borrower = new PartnerLoanRole();
        borrower.setPartnerRoleType("LONBR");
        borrower.setLoanOfBorrower(loan);
        borrower.setPartner(partner("Firma a.s."));

        // For role type LONBR, the connected entity text is taken from the borrower's loan.
        bean().calculateDescription(borrower, false);

        assertEquals("Firma a.s.", borrower.getPartnerDescription());
        assertEquals("T6 úvěr 42", borrower.getConnectedEntiyDesc());
    }
}
