package cz.talberia.colmanejb.notification;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanejb.ContainerTestSupport;

/** An event the coded factories answer for an entity, paired with the notifications of the seeded CreateNotificationsRule. */
public class CreateNotificationsRuleTest {

    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    private static List<TaskNotification> fired(String cluid) throws Exception {
        Partner client = new Partner();
        client.setCluid(cluid);
        client = ContainerTestSupport.crud().save(client, ContainerTestSupport.systemContext());
        return ContainerTestSupport.lookup("CSNotificationManagerBean", CSNotificationManager.class)
                .fireNotification("1001", client, ContainerTestSupport.systemContext());
    }

    @Test
    public void eachClientGetsOneInternalNotificationWithTheRulesText() throws Exception {
        for (String cluid : new String[] {"R20-N-1", "R20-N-2"}) {
            List<TaskNotification> fired = fired(cluid);

            assertEquals(1, fired.size());
            TaskNotification stored = ContainerTestSupport.crud().find(TaskNotification.class, fired.get(0).getId());
            assertEquals(TaskNotification.class, stored.getClass());
            assertEquals("1001", stored.getEventId());
            assertEquals("Událost 1001", stored.getDescription());
        }
    }
}
