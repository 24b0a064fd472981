/*
 * Loads clients by cluid through PartnerManager.loadClient and checks the fields that come out of
 * the CDM code-table maps, and checks what a forced reload leaves in the store. Before and after
 * each test the system context is put on and taken off the thread-local, so no context is left
 * behind for later tests on the same thread. The second test reloads the same person and
 * organization twice with forceClientLoad set, and each time checks that every client still has
 * exactly one servicing. It then queries the group member stored with the organization and the
 * organization's single servicing.
 */
package cz.talberia.colmanejb.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

/** A client loaded from CRM (the ESB stand-in's records): its coded fields pass through the CDM code-table maps. */
public class ClientLoadFromCrmTest {

    @Before
    public void actAsSystemUser() {
        // loadClient is also given the system context explicitly; the thread-local copy covers
        // code that reads the context from the thread instead.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
    }

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void personAndOrganizationGetTheirCodedFieldsMapped() throws Exception {
        PartnerManager bean = ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class);

        // The result is assigned to Person for cluid 1001 and to Organization for cluid 2001, so
        // the record type decides the partner subclass loadClient builds.
        Person person = bean.loadClient("1001", ContainerTestSupport.systemContext());
        Organization organization = bean.loadClient("2001", ContainerTestSupport.systemContext());

        assertEquals("M", person.getGender());
        assertEquals("CZ", person.getCitizenship());
        assertEquals("CZ", person.getTaxResidency());
        assertEquals("CZ", organization.getTaxResidency());
        assertEquals("LE", organization.getPartyType());
    }

    /** A forced load of a stored client replaces its servicing; the organization's ESSO group brings its other member. */
    @Test
    public void aClientLoadedAgainKeepsOneServicingAndItsGroupMemberIsStoredWithIt() throws Exception {
        PartnerManager bean = ContainerTestSupport.lookup("PartnerManagerBean", PartnerManager.class);
        MethodExecutionContext forced = ContainerTestSupport.systemContext();
        // Setting forceClientLoad to "true" in the context parameters makes loadClient reload
        // clients that are already stored; both loads in the loop use this context.
        forced.setMethodExecutionParameters(Collections.singletonMap("forceClientLoad", "true"));

        // The second pass reloads clients the first pass stored, so the servicing count below
        // checks that a reload replaces the servicing rather than adding another.
        for (int load = 0; load < 2; load++) {
            Person person = bean.loadClient("1001", forced);
            Organization organization = bean.loadClient("2002", forced);

            // The descriptions follow the pattern name, number, then FO for the person and PO for
            // the organization, joined by " - ".
            assertEquals("Novák Jan - 7501011234 - FO", person.getDescription());
            assertEquals("Jan Novák (jnovak)", person.getRsmUser());
            assertEquals("Morava Holding a.s. - 26987654 - PO", organization.getDescription());
            assertEquals("LEADER", organization.getEssoMembershipType());
            for (Long id : new Long[] {person.getId(), organization.getId()}) {
                assertEquals(1, ContainerTestSupport.crud().runJPQLQuery("select s from ClientServicing s where s.partner.id = ?1", id).size());
            }
        }
        // The member is found by its own cluid 2001 together with the group cluid 2002, and its
        // membership type is expected to be MEMBER.
        assertTrue(ContainerTestSupport.crud().runJPQLQuery(
                "select p.essoMembershipType from Partner p where p.cluid = ?1 and p.essoGroupCluid = ?2", "2001", "2002").contains("MEMBER"));
        // The concatenation turns each servicing of 2002 into one string; a list of exactly one
        // element shows that the two forced loads left a single servicing with category CORPORATE
        // and subsegment LARGE_CORPORATE.
        assertEquals(Collections.singletonList("CORPORATE LARGE_CORPORATE"), ContainerTestSupport.crud().runJPQLQuery(
                "select s.servicingCategoryManual || ' ' || s.servicingSubsegment from ClientServicing s where s.partner.cluid = ?1", "2002"));
    }
}
