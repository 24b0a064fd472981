/*
 * Saves an organization through the framework's saveBusinessEntityMethod and deletes it through
 * deleteBusinessEntityMethod, both looked up on Organization. A partner that no role refers to is
 * removed by the delete. A partner referred to by a saved PartnerLoanRole makes the delete throw a
 * ValidationException whose first message id is "cscollateral/foreignKeyError", and the partner
 * stays in the store. Any other exception escapes and fails the test.
 */
package cz.talberia.colmanejb.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;

/** The partner's save and delete operations as the business-method framework finds and runs them. */
public class PartnerBusinessMethodsTest {

    private static Partner save(String cluid) {
        Organization organization = new Organization();
        organization.setCluid(cluid);
        // The organization has only a cluid set; the framework's save returns the stored partner,
        // whose id the tests use.
        return (Partner) BusinessMethods.find(Organization.class, "saveBusinessEntityMethod")
                .execute(organization, ContainerTestSupport.systemContext());
    }

    private static void delete(Partner partner) {
        BusinessMethods.find(Organization.class, "deleteBusinessEntityMethod").execute(partner, ContainerTestSupport.systemContext());
    }

    @Test
    public void savedPartnerWithoutRolesCanBeDeleted() throws Exception {
        Partner saved = save("T6-PBM-1");
        assertNotNull(saved.getId());

        delete(saved);

        // A null from find by the saved id shows that the delete removed the row.
        assertNull(ContainerTestSupport.crud().find(Organization.class, saved.getId()));
    }

    @Test
    public void partnerInARoleIsKeptWithAForeignKeyMessage() throws Exception {
        Partner saved = save("T6-PBM-2");
        PartnerLoanRole role = new PartnerLoanRole();
        role.setPartner(saved);
        // The saved role refers to the partner, which is the reference that should block the
        // delete.
        ContainerTestSupport.crud().save(role, ContainerTestSupport.systemContext());
        try {
            delete(saved);
            // The test fails here if the delete returns normally.
            fail("a partner in a role was deleted");
        } catch (ValidationException e) {
            // Only the first validation message is checked; its message id must be the foreign-key
            // one.
            assertEquals("cscollateral/foreignKeyError", e.getValidationMessages().get(0).getMessageUnivId());
        }
        // The partner is still found by its id after the refused delete.
        assertNotNull(ContainerTestSupport.crud().find(Organization.class, saved.getId()));
    }
}
