package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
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

    private static WatchdogPartnerMatchManager bean;
    private static CrudManager crud;

    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("WatchdogPartnerMatchManagerBean", WatchdogPartnerMatchManager.class);
        crud = ContainerTestSupport.crud();
    }

    private static <E extends AuditedEntity<?>> E save(E entity) {
        return crud.save(entity, ContainerTestSupport.systemContext());
    }

    private static WatchdogPerson cadastrePerson(String personalId) {
        return save(ContainerTestSupport.with(new WatchdogPerson(), "personalId", personalId));
    }

    @Test
    public void aPartnerThatFailedMatchingIsClosedWithQualityNone() throws Exception {
        WatchdogPerson failed = cadastrePerson("T3-7501013333");

        bean.processFailedPartnerMatch(failed.getId());

        WatchdogPartner stored = crud.find(WatchdogPartner.class, failed.getId());
        assertEquals("NONE", stored.getMatchQuality());
        assertTrue(stored.getProcessingFlags().contains("MATCHING_DONE"));
    }
}
