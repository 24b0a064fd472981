package cz.talberia.colmanejb.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cz.talberia.colman.model.notifications.CNQTaskNotification;
import cz.talberia.colman.model.notifications.EmailTaskNotification;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colmanejb.ContainerTestSupport;

public class NotificationProcessingManagerBeanTest {

    private static <N extends TaskNotification> TaskNotification process(N notification) throws Exception {
        notification.setState("CREATED");
        N saved = ContainerTestSupport.crud().save(notification, ContainerTestSupport.systemContext());
        ContainerTestSupport.lookup("NotificationProcessingManagerBean", NotificationProcessingManager.class)
                .process(saved, ContainerTestSupport.systemContext());
        return ContainerTestSupport.crud().find(TaskNotification.class, saved.getId());
    }

    private static CNQTaskNotification cnq(String userName) {
        CNQTaskNotification notification = new CNQTaskNotification();
        notification.setEventId("1004");
        notification.setPrimaryEmployeeUserName(userName);
        notification.setDescription("Collateral needs a review");
        notification.setDomain("COLMAN");
        notification.setSeverity("INFO");
        notification.setType("COLMAN");
        return notification;
    }

    @Test
    public void anInternalNotificationIsSentAndMarkedPostProcessed() throws Exception {
        TaskNotification processed = process(new TaskNotification());

        assertEquals("SENT", processed.getState());
        assertTrue(processed.getProcessingFlags().contains(",POST_PROCESSED"));
    }

    @Test
    public void aCnqNotificationIsSentToTheQueueServiceAndFailsForAnUnknownUser() throws Exception {
        assertEquals("SENT", process(cnq("jnovak")).getState());
        assertEquals("FAILED", process(cnq("nobody")).getState());
    }

    @Test
    public void anEmailIsNotSentWhileTheMailServiceIsOff() throws Exception {
        EmailTaskNotification email = new EmailTaskNotification();
        email.setEmailTo("jan.novak@example.cz");
        email.setDescription("Collateral needs a review");

        assertEquals("NOT_SENT", process(email).getState());
    }
}
