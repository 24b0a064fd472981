/*
 * Builds a minimal OK get-client answer whose only content is one contact postal address. It maps
 * that answer onto a freshly saved Person, then reads the person's stored postal addresses back
 * with JPQL as single formatted strings. The context is set on the thread inside the test and
 * cleared after it.
 */
package cz.talberia.colmanejb.partner;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman_default.bom.service.CSServiceResult;
import cz.talberia.colman_default.bom.service.Status;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.Client;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.Contacts;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientResponse;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.PostalAddress;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.PostalAddresses;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

/** A person-service client answer copied onto a stored person (no bean calls PersonUtils): its contacts replace the stored ones. */
public class PersonUtilsTest {

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void theContactPostalAddressOfTheAnswerIsStoredWithItsData() throws Exception {
        // The thread carries the same system context that is passed explicitly to the save and the
        // mapping below.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        // The person must be stored first, because the query at the end selects addresses by its
        // id.
        Person person = ContainerTestSupport.crud().save(new Person(), ContainerTestSupport.systemContext());
        PostalAddress address = new PostalAddress();
        address.setStreet("Masarykova");
        address.setBuildingNumber("12");
        address.setCity("Brno");
        address.setZipCode("60200");
        address.setCountry("CZ");
        GetClientResponse response = new GetClientResponse();
        response.setStatus(new Status());
        // Only the successful OK answer is covered here.
        response.getStatus().setResult(CSServiceResult.OK);
        response.setClient(new Client());
        response.getClient().setContacts(new Contacts());
        response.getClient().getContacts().setPostalAddresses(new PostalAddresses());
        // Only the contact slot of the postal addresses is filled. Every other part of the client
        // stays unset.
        response.getClient().getContacts().getPostalAddresses().setContact(address);

        PersonUtils.mapGetClientResponseToPerson(response, person, ContainerTestSupport.systemContext());

        // concat joins the address fields in a fixed layout. Street Masarykova, number 12, zip
        // 60200, city Brno and country CZ give "Masarykova 12, 60200 Brno, CZ".
        List<?> stored = ContainerTestSupport.crud().runJPQLQuery(
                "select concat(pa.street, ' ', pa.buildingNumber, ', ', pa.zipCode, ' ', pa.city, ', ', pa.country) from PostalAddress pa where pa.partner.id = ?1", person.getId());
        // Comparing with a one-element list also shows that exactly one postal address row belongs
        // to the person.
        assertEquals(Arrays.asList("Masarykova 12, 60200 Brno, CZ"), stored);
    }
}
