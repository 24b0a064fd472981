package cz.talberia.colmanejb.partner;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.partner.ClientServicing;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

/** PartnerManager.fireClientCategoryRule: the seeded ClientCategoryRule takes the category from the client's servicing. */
public class ClientCategoryTest {

    private MethodExecutionContext previous;

    @Before
    public void signIn() throws Exception {
        previous = MethodExecutionContextTreadLocal.get();
        ContainerTestSupport.context();
        new CSCollateralLoginHandler().authenticate("JNovak", "heslo", null);
    }

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(previous);
    }

    /** A client served with the given manual category and subsegment; no servicing when both are null. */
    private static Partner categorized(String servicingCategoryManual, String servicingSubsegment, String storedCategory) throws Exception {
        Partner client = new Organization();
        client.setCluid("R20-CC-" + System.nanoTime());
        client.setClientCategory(storedCategory);
        client = ContainerTestSupport.crud().save(client, ContainerTestSupport.systemContext());
        if (servicingCategoryManual != null || servicingSubsegment != null) {
            ClientServicing servicing = new ClientServicing();
            servicing.setServicingCategoryManual(servicingCategoryManual);
            servicing.setServicingSubsegment(servicingSubsegment);
            servicing.setPartner(client);
            client.setClientServicing(ContainerTestSupport.crud().save(servicing, ContainerTestSupport.systemContext()));
        }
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
