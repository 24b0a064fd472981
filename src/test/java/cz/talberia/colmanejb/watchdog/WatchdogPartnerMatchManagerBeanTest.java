/*
 * Exercises the watchdog partner match bean on saved cadastre persons. One test closes a failed
 * match. The others run CRM matching on shared persons whose personal id month is out of range or
 * raised by 70. A finished match leaves quality NONE and the MATCHING_DONE flag on the stored
 * partner, while a refused one leaves the quality unset.
 */
package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colman.model.watchdog.WatchdogPartner;
import cz.talberia.colman.model.watchdog.WatchdogPerson;
import cz.talberia.colmanapi.watchdog.WatchdogPartnerMatchManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;

public class WatchdogPartnerMatchManagerBeanTest {

    /**
     * Both are looked up once before all tests and used by the static helpers.
     */
    private static WatchdogPartnerMatchManager bean;
    private static CrudManager crud;

    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("WatchdogPartnerMatchManagerBean", WatchdogPartnerMatchManager.class);
        crud = ContainerTestSupport.crud();
    }

    /**
     * Saves any audited entity under the system context and returns the saved instance, which the
     * tests use for its id.
     */
    private static <E extends AuditedEntity<?>> E save(E entity) {
        return crud.save(entity, ContainerTestSupport.systemContext());
    }

    private static WatchdogPerson cadastrePerson(String personalId) {
        // Only the personal id is set; this person is never sent to CRM matching, only closed as
        // failed.
        return save(ContainerTestSupport.with(new WatchdogPerson(), "personalId", personalId));
    }

    @Test
    public void aPartnerThatFailedMatchingIsClosedWithQualityNone() throws Exception {
        WatchdogPerson failed = cadastrePerson("T3-7501013333");

        bean.processFailedPartnerMatch(failed.getId());

        WatchdogPartner stored = crud.find(WatchdogPartner.class, failed.getId());
        assertEquals("NONE", stored.getMatchQuality());
        // Besides the NONE quality, the flag marks the partner as done, so matching is not retried
        // for it.
        assertTrue(stored.getProcessingFlags().contains("MATCHING_DONE"));
    }

    /** A shared cadastre person of the given name, which matching searches in CRM by the birth date of its personal id alone. */
    private static WatchdogPerson cadastrePerson(String personalId, String forename, String surname) {
        // Name, shared flag and an internal id derived from the personal id are set by property
        // name before the single save.
        WatchdogPerson person = ContainerTestSupport.with(new WatchdogPerson(), "personalId", personalId);
        ContainerTestSupport.with(person, "forename", forename);
        ContainerTestSupport.with(person, "surname", surname);
        ContainerTestSupport.with(person, "sharedPartnerFlag", Boolean.TRUE);
        return save(ContainerTestSupport.with(person, "partyInternalId", "T56-" + personalId));
    }

    @Test
    public void aPersonalIdWithAMonthOutOfRangeIsRefusedInsteadOfMatchingAnotherBirthDate() throws Exception {
        // Month 13 of 1974 is no date; read leniently it is 1 January 1975, the birth date of Jan Novák in CRM.
        WatchdogPerson person = cadastrePerson("7413011234", "Jan", "Novák");
        // The call has to fail; reaching the next line means the bad date was accepted, so the
        // test fails itself.
        try {
            bean.matchCRMWithWatchdogPerson(person.getId(), ContainerTestSupport.systemContext());
            throw new AssertionError("a personal id with month 13 was matched");
        } catch (RuntimeException e) {
            // The runtime exception from the container is expected to stem from an
            // IllegalArgumentException raised over the month.
            ContainerTestSupport.causeOf(e, IllegalArgumentException.class);
        }
        // The refused person keeps no match quality, so nothing was stored for it.
        assertNull(crud.find(WatchdogPartner.class, person.getId()).getMatchQuality());
    }

    @Test
    public void aPersonalIdWithTheMonthRaisedBy70GoesThroughMatching() throws Exception {
        // The month digits 71 minus 70 give month 1, a valid date, so matching runs to the end.
        WatchdogPerson person = cadastrePerson("0471015678", "Eva", "Malá");

        bean.matchCRMWithWatchdogPerson(person.getId(), ContainerTestSupport.systemContext());

        WatchdogPartner stored = crud.find(WatchdogPartner.class, person.getId());
        // The person ends with quality NONE and is flagged as done, as after a failed match.
        assertEquals("NONE", stored.getMatchQuality());
        assertTrue(stored.getProcessingFlags().contains("MATCHING_DONE"));
    }
}
