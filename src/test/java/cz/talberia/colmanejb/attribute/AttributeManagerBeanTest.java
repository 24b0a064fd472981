/*
 * Drives the attribute manager bean that builds the aggregated attributes XML of partners and
 * loans. Partners are saved organizations with a cluid and client category, roles tie them to a
 * loan, and a helper counts occurrences of an element in the XML. The tests check the partner
 * XML's list wrapper and absent cluid, that a loan lists each distinct partner once, that
 * recalculating a borrower leaves the main debtor's stored XML unchanged, and that fetching a
 * partner resolves a client-servicing reference.
 */
package cz.talberia.colmanejb.attribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.ClientServicing;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerAttributes;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colmanapi.attribute.AttributeManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class AttributeManagerBeanTest {

    /**
     * Saves an organization as the partner, with the given cluid and client category and a fixed
     * party type.
     */
    private static Partner partner(String cluid, String category) throws Exception {
        Organization organization = new Organization();
        organization.setCluid(cluid);
        organization.setClientCategory(category);
        organization.setPartyType("ORGANIZATION");
        return ContainerTestSupport.crud().save(organization, ContainerTestSupport.systemContext());
    }

    /**
     * Builds an unsaved role; tests pass null loanOfBorrower for the main debtor and the loan
     * itself for borrowers.
     */
    private static PartnerLoanRole role(Partner partner, BasicLoan loanOfBorrower) {
        PartnerLoanRole role = new PartnerLoanRole();
        role.setPartner(partner);
        role.setLoanOfBorrower(loanOfBorrower);
        return role;
    }

    /**
     * Splitting with limit -1 keeps trailing empty strings, so a match at the very end still
     * counts: "a<x>b<x>" splits into "a", "b" and "" and yields 3 - 1 = 2. The part is a regular
     * expression, which the element tags used here match literally.
     */
    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    public void partnerXmlListsItsAttributesWithoutTheCluid() throws Exception {
        AttributeManager bean = ContainerTestSupport.lookup("AttributeManagerBean", AttributeManager.class);
        Partner partner = partner("T6-ATTR-1", "CORPORATE");

        bean.calculateAuthorizationXml(partner);

        String xml = partner.getAggregatedAttributesXml();
        // The XML is the assertion message, so a failure prints it.
        assertTrue(xml, xml.startsWith("<list>\n") && xml.endsWith("</list>"));
        assertEquals(1, count(xml, "<clientCategory>CORPORATE</clientCategory>"));
        assertFalse(xml, xml.contains("T6-ATTR-1"));
    }

    @Test
    public void loanXmlHoldsEachDistinctDebtorAndBorrowerOnce() throws Exception {
        AttributeManager bean = ContainerTestSupport.lookup("AttributeManagerBean", AttributeManager.class);
        Partner debtor = partner("T6-ATTR-2", "CORPORATE");
        BasicLoan loan = new BasicLoan();
        loan.setMainDebtor(role(debtor, null));
        // The same partner is main debtor and borrower; one CORPORATE entry shows the XML holds
        // each distinct partner once.
        loan.getBorrowers().add(role(debtor, loan));
        loan.getBorrowers().add(role(partner("T6-ATTR-3", "RETAIL"), loan));
        loan = ContainerTestSupport.crud().save(loan, ContainerTestSupport.systemContext());

        bean.calculateAuthorizationXml(loan, false);

        String xml = loan.getAggregatedAttributesXml();
        assertEquals(xml, 1, count(xml, "<clientCategory>CORPORATE</clientCategory>"));
        assertEquals(xml, 1, count(xml, "<clientCategory>RETAIL</clientCategory>"));
    }

    @Test
    public void aBorrowersChangeLeavesTheMainDebtorsXmlAlone() throws Exception {
        AttributeManager bean = ContainerTestSupport.lookup("AttributeManagerBean", AttributeManager.class);
        Partner debtor = partner("T6-ATTR-4", "CORPORATE");
        bean.calculateAuthorizationXml(debtor);
        // The debtor's XML is computed and saved before the loan exists, so the later check reads
        // a stored value.
        ContainerTestSupport.crud().save(debtor, ContainerTestSupport.systemContext());
        BasicLoan loan = new BasicLoan();
        loan.setMainDebtor(role(debtor, null));
        loan.getBorrowers().add(role(partner("T6-ATTR-5", "RETAIL"), loan));
        loan = ContainerTestSupport.crud().save(loan, ContainerTestSupport.systemContext());
        Partner borrower = ContainerTestSupport.crud().find(Partner.class, loan.getBorrowers().iterator().next().getPartner().getId());
        // The borrower's attributes are captured before the category change and passed as the old
        // state to the recalculation.
        PartnerAttributes old = bean.getPartnerAttributes(borrower);

        borrower.setClientCategory("SME");
        bean.calculateAuthorizationXml(borrower, old);

        // The debtor is reloaded so the check sees what was stored.
        String debtorXml = ContainerTestSupport.crud().find(Partner.class, debtor.getId()).getAggregatedAttributesXml();
        assertEquals(debtorXml, 1, count(debtorXml, "<clientCategory>CORPORATE</clientCategory>"));
        assertFalse(debtorXml, debtorXml.contains("SME"));
    }

    @Test
    public void fetchingAPartnerLoadsItsClientServicingAndKeepsItsRow() throws Exception {
        AttributeManager bean = ContainerTestSupport.lookup("AttributeManagerBean", AttributeManager.class);
        Partner partner = partner("T6-ATTR-6", "CORPORATE");
        ClientServicing servicing = new ClientServicing();
        servicing.setPartner(partner);
        servicing.setOrgUnitId("OU-6");
        servicing = ContainerTestSupport.crud().save(servicing, ContainerTestSupport.systemContext());
        // a partner whose client servicing is not loaded yet
        partner.setClientServicing(ContainerTestSupport.crud().getEntityManager().getReference(ClientServicing.class, servicing.getId()));

        Partner fetched = bean.fetchPartner(partner);

        // The fetched partner's servicing is readable with its org unit.
        assertEquals("OU-6", fetched.getClientServicing().getOrgUnitId());
        // Fetching has not removed the servicing row.
        assertNotNull(ContainerTestSupport.crud().find(ClientServicing.class, servicing.getId()));
    }
}
