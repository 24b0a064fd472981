/*
 * Saves notifications of several kinds in CREATED state, runs them through
 * NotificationProcessingManager and reads the stored state back. A plain notification ends SENT
 * with a POST_PROCESSED flag, and a CNQ notification's outcome depends on whether its user name is
 * known. E-mail notifications go to the container's GreenMail server: comma-separated recipients
 * give one delivered copy per recipient, semicolon-separated ones end FAILED, and a blank
 * recipient ends NOT_SENT.
 */
package cz.talberia.colmanejb.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

import cz.talberia.colman.model.notifications.CNQTaskNotification;
import cz.talberia.colman.model.notifications.EmailTaskNotification;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.core.ColmanContainer;

public class NotificationProcessingManagerBeanTest {

    /**
     * Forces the CREATED state, saves, processes the saved instance and re-reads it by id. The
     * returned state is therefore what processing stored, not the in-memory object.
     */
    private static <N extends TaskNotification> TaskNotification process(N notification) throws Exception {
        notification.setState("CREATED");
        N saved = ContainerTestSupport.crud().save(notification, ContainerTestSupport.systemContext());
        ContainerTestSupport.lookup("NotificationProcessingManagerBean", NotificationProcessingManager.class)
                .process(saved, ContainerTestSupport.systemContext());
        return ContainerTestSupport.crud().find(TaskNotification.class, saved.getId());
    }

    /**
     * Fills a CNQ notification with fixed event, description, domain, severity and type, so the
     * user name is the only difference between the SENT and FAILED cases.
     */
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
        // Flags form a comma-prefixed list, so contains matches the POST_PROCESSED entry wherever
        // it sits.
        assertTrue(processed.getProcessingFlags().contains(",POST_PROCESSED"));
    }

    @Test
    public void aCnqNotificationIsSentToTheQueueServiceAndFailsForAnUnknownUser() throws Exception {
        assertEquals("SENT", process(cnq("jnovak")).getState());
        assertEquals("FAILED", process(cnq("nobody")).getState());
    }

    /**
     * Subject and HTML description are fixed, and the recipient string is passed unchanged,
     * separators and spaces included.
     */
    private static EmailTaskNotification email(String emailTo) {
        EmailTaskNotification email = new EmailTaskNotification();
        email.setEmailTo(emailTo);
        email.setSubject("Událost 3041");
        email.setDescription("<p>Collateral needs a review</p>");
        return email;
    }

    @Test
    public void anEmailReachesTheMailServerOnceForEachRecipient() throws Exception {
        GreenMail mailServer = ColmanContainer.mailServer();
        // Purging first keeps messages from earlier tests out of the count.
        mailServer.purgeEmailFromAllMailboxes();

        assertEquals("SENT", process(email("jan.novak@example.cz, petra.svobodova@example.cz")).getState());

        // one copy in each recipient's mailbox, each with one To header that names both
        MimeMessage[] received = mailServer.getReceivedMessages();
        assertEquals(2, received.length);
        for (MimeMessage message : received) {
            assertEquals(1, message.getHeader("To").length);
            assertEquals(2, message.getRecipients(Message.RecipientType.TO).length);
            // Each copy has the configured sender, the subject, and the HTML description as its
            // body.
            assertEquals("colman@localhost", message.getFrom()[0].toString());
            assertEquals("Událost 3041", message.getSubject());
            assertEquals("<p>Collateral needs a review</p>", message.getContent());
        }
    }

    @Test
    public void anEmailFailsForABadAddressAndIsNotSentWithoutOne() throws Exception {
        // With a semicolon between the addresses processing ends FAILED, while a whitespace-only
        // recipient ends NOT_SENT, so a blank recipient is told apart from a malformed one.
        assertEquals("FAILED", process(email("jan.novak@example.cz;petra.svobodova@example.cz")).getState());
        assertEquals("NOT_SENT", process(email(" ")).getState());
    }
}
