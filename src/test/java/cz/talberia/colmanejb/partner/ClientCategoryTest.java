/*
 * Saves an organization with a stored category and, when asked, a servicing that carries a manual
 * category and a subsegment, then runs PartnerManager.fireClientCategoryRule on it and reads the
 * category from the partner that comes back. The cases trace as follows: CORPORATE with SME gives
 * CORPORATE in both the client and the servicing category, STANDARD with SME gives MSE, and
 * STANDARD with RETAIL gives RETAIL. With no servicing, the stored MSE is kept. Each test runs
 * under the ContainerTestSupport.signedIn rule.
 */
package cz.talberia.colmanejb.partner;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.partner.ClientServicing;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.ContainerTestSupport;

/** PartnerManager.fireClientCategoryRule: the seeded ClientCategoryRule takes the category from the client's servicing. */
public class ClientCategoryTest {

    @Rule
    public final TestRule context = ContainerTestSupport.signedIn("JNovak");

    /** A client served with the given manual category and subsegment; no servicing when both are null. */
    private static Partner categorized(String servicingCategoryManual, String servicingSubsegment, String storedCategory) throws Exception {
        Partner client = new Organization();
        // The nanoTime suffix gives every call its own cluid, so the four clients of one test are
        // distinct partners.
        client.setCluid("R20-CC-" + System.nanoTime());
        client.setClientCategory(storedCategory);
        client = ContainerTestSupport.crud().save(client, ContainerTestSupport.systemContext());
        // A servicing is saved only when at least one of the two values is given; the null, null
        // case therefore tests the client without servicing.
        if (servicingCategoryManual != null || servicingSubsegment != null) {
            ClientServicing servicing = new ClientServicing();
            servicing.setServicingCategoryManual(servicingCategoryManual);
            servicing.setServicingSubsegment(servicingSubsegment);
            servicing.setPartner(client);
            // The servicing is saved after the client because it points at the saved client, and
            // it is then set on the client in memory; the client is not saved again before the
            // rule runs.
            client.setClientServicing(ContainerTestSupport.crud().save(servicing, ContainerTestSupport.systemContext()));
        }
        // The rule's result is returned rather than the local client, and the assertions read the
        // category from that result.
        return ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class).fireClientCategoryRule(client, null);
    }

    @Test
    public void theServicingOfTheClientDecidesItsCategoryAndWithoutOneTheStoredCategoryStays() throws Exception {
        Partner corporate = categorized("CORPORATE", "SME", null);
        assertEquals("CORPORATE", corporate.getClientCategory());
        assertEquals("CORPORATE", corporate.getServicingCategory());
        assertEquals("MSE", categorized("STANDARD", "SME", null).getClientCategory());
        assertEquals("RETAIL", categorized("STANDARD", "RETAIL", null).getClientCategory());
        assertEquals("MSE", categorized(null, null, "MSE").getClientCategory());
    }
}
