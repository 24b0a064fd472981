package cz.talberia.colmanejb.notification;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

/** An event the coded factories answer for an entity, paired with the notifications of the seeded CreateNotificationsRule. */
public class CreateNotificationsRuleTest {

    private MethodExecutionContext previous;

    @Before
    public void setContext() {
        previous = MethodExecutionContextTreadLocal.get();
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
    }

    @After
    public void clearContext() {
        MethodExecutionContextTreadLocal.set(previous);
    }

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
