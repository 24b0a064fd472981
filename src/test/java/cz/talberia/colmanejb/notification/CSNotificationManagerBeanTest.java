package cz.talberia.colmanejb.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.model.rule.WebdpRule;

public class CSNotificationManagerBeanTest {

    /** The notification rules are configuration the module does not hold: one rule for the test events 90xx is stored. */
    @BeforeClass
    public static void rule() throws Exception {
        if (ContainerTestSupport.crud().find(WebdpRule.class, "cscollateral/CreateNotificationsRule") != null) {
            return;
        }
        WebdpRule rule = new WebdpRule();
        rule.setId("cscollateral/CreateNotificationsRule");
        rule.setModuleName("cscollateral");
        rule.setReferenceName("CreateNotificationsRule");
        rule.setExpression("if (eventId.startsWith('90')) { n = new cz.talberia.colman.model.notifications.TaskNotification();"
                + " n.setEventId(eventId); n.setDescription('Událost @{notification.eventId}'); fact.getCreatedNotificationsList().add(n); } fact");
        ContainerTestSupport.crud().save(rule, ContainerTestSupport.systemContext());
    }

    private static CSNotificationManager bean() throws Exception {
        return ContainerTestSupport.lookup("CSNotificationManagerBean", CSNotificationManager.class);
    }

    @Test
    public void anEventWithoutEntityStoresTheRulesNotificationsWithTheirTextResolved() throws Exception {
        List<TaskNotification> fired = bean().fireNotification("9001", null, ContainerTestSupport.systemContext());

        assertEquals(1, fired.size());
        TaskNotification stored = ContainerTestSupport.crud().find(TaskNotification.class, fired.get(0).getId());
        assertEquals("9001", stored.getEventId());
        assertEquals("CORPORATE", stored.getSegment());
        assertEquals("Událost 9001", stored.getDescription());
    }

    @Test
    public void anEventNoCodedFactoryHandlesForTheEntityGivesNoNotification() throws Exception {
        Partner partner = ContainerTestSupport.crud().save(new Partner(), ContainerTestSupport.systemContext());

        assertTrue(bean().fireNotification("9001", partner, ContainerTestSupport.systemContext()).isEmpty());
    }
}
