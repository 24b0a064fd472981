/*
 * Checks that the conversion handler picks its converter by source and target class. A CRM client
 * overview becomes a PersonOverview carrying names, cluid and the CREATED state. A pair with no
 * registered converter is refused.
 */
package cz.talberia.colmanejb.esbintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import cz.talberia.colman.model.partner.PersonOverview;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.Client;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.ClientOverview;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.Roles;
import cz.talberia.colmanejb.ContainerTestSupport;

public class ModelConversationHandlerTest {

    @Test
    public void convertsWithTheConverterRegisteredForTheSourceAndTargetClass() throws Exception {
        ModelConversationHandler handler = ContainerTestSupport.lookup("ModelConversationHandler", ModelConversationHandler.class);
        ClientOverview overview = new ClientOverview();
        overview.setForename("Jana");
        overview.setSurname("Novakova");
        // The cluid sits under roles and client, so both objects are created before it is set.
        overview.setRoles(new Roles());
        overview.getRoles().setClient(new Client());
        overview.getRoles().getClient().setCluid("1000000001");

        PersonOverview person = handler.convert(overview, PersonOverview.class);

        assertEquals("Jana", person.getForename());
        assertEquals("Novakova", person.getSurname());
        assertEquals("1000000001", person.getCluid());
        // The source carries no state, so CREATED is expected to come from the converter.
        assertEquals("CREATED", person.getState());
    }

    @Test
    public void pairWithoutConverterIsRefused() throws Exception {
        ModelConversationHandler handler = ContainerTestSupport.lookup("ModelConversationHandler", ModelConversationHandler.class);
        try {
            handler.convert(new ClientOverview(), String.class);
            fail("converted without a converter");
        } catch (RuntimeException e) {
            // The refusal may arrive wrapped, so causeOf digs out the IllegalArgumentException.
            // Only the start of the message, naming the source class, is compared, and
            // String.valueOf keeps a null message from throwing here.
            assertEquals(true, String.valueOf(ContainerTestSupport.causeOf(e, IllegalArgumentException.class).getMessage())
                    .startsWith("Converter not found for type source: " + ClientOverview.class.getName()));
        }
    }
}
