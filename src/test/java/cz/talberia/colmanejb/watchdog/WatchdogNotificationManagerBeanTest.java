package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colman.model.partner.ClientAlert;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.watchdog.WatchdogPartner;
import cz.talberia.colman.model.watchdog.WatchdogPartnerMatch;
import cz.talberia.colman.model.watchdog.WatchdogPerson;
import cz.talberia.colmanapi.watchdog.WatchdogNotificationManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class WatchdogNotificationManagerBeanTest {

    private static WatchdogNotificationManager bean;

    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("WatchdogNotificationManagerBean", WatchdogNotificationManager.class);
    }

    /** A client with alerts given as "TYPE" (active) or "-TYPE" (inactive). */
    private static Partner client(String... alerts) {
        Partner client = new Partner();
        for (String alert : alerts) {
            ClientAlert clientAlert = new ClientAlert();
            clientAlert.setType(alert.replace("-", ""));
            clientAlert.setActive(!alert.startsWith("-"));
            client.getClientAlerts().add(clientAlert);
        }
        return client;
    }

    private static WatchdogPartner matchedTo(Partner... clients) {
        WatchdogPartner partner = new WatchdogPerson();
        for (Partner client : clients) {
            WatchdogPartnerMatch match = new WatchdogPartnerMatch();
            match.setPartner(client);
            partner.getMatches().add(match);
        }
        return partner;
    }

    @Test
    public void onlyAlertsActiveAtEveryMatchedClientForbidTheNotification() {
        WatchdogPartner partner = matchedTo(client("A", "B", "-X"), null, client("B", "C", "X"));

        assertEquals(Collections.singleton("B"), bean.getForbiddenAlerts(partner));
    }

    @Test
    public void aFirstClientWithoutActiveAlertsForbidsNothing() {
        assertTrue(bean.getForbiddenAlerts(matchedTo(client("-A"), client("A"))).isEmpty());
        assertTrue(bean.getForbiddenAlerts(matchedTo()).isEmpty());
    }
}
