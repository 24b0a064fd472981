/*
 * Fires event 9001 through CSNotificationManagerBean and checks what is stored and returned. With
 * no entity, the rules yield one task notification, stored as CREATED with its segment and
 * resolved description. NotificationProcessingManagerBean then moves it to SENT. With a Partner as
 * the entity, the same event yields an empty list.
 */
package cz.talberia.colmanejb.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class CSNotificationManagerBeanTest {

    private static CSNotificationManager bean() throws Exception {
        return ContainerTestSupport.lookup("CSNotificationManagerBean", CSNotificationManager.class);
    }

    @Test
    public void anEventWithoutEntityStoresTheRulesNotificationsWithTheirTextResolvedReadyToBeSent() throws Exception {
        // A null entity is passed. The returned list holds the created notifications, and their
        // ids are used to reload the stored rows.
        List<TaskNotification> fired = bean().fireNotification("9001", null, ContainerTestSupport.systemContext());

        assertEquals(1, fired.size());
        TaskNotification stored = ContainerTestSupport.crud().find(TaskNotification.class, fired.get(0).getId());
        assertEquals("9001", stored.getEventId());
        assertEquals("CORPORATE", stored.getSegment());
        assertEquals("Událost 9001", stored.getDescription());
        assertEquals("CREATED", stored.getState());
        // Processing the reloaded notification changes its state from CREATED to SENT, which is
        // checked on a fresh read.
        ContainerTestSupport.lookup("NotificationProcessingManagerBean", NotificationProcessingManager.class)
                .process(stored, ContainerTestSupport.systemContext());
        assertEquals("SENT", ContainerTestSupport.crud().find(TaskNotification.class, stored.getId()).getState());
    }

    @Test
    public void anEventNoCodedFactoryHandlesForTheEntityGivesNoNotification() throws Exception {
        Partner partner = ContainerTestSupport.crud().save(new Partner(), ContainerTestSupport.systemContext());

        assertTrue(bean().fireNotification("9001", partner, ContainerTestSupport.systemContext()).isEmpty());
    }
}
