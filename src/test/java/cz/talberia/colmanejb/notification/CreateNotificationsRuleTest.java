/*
 * Fires events through the notification manager bean for saved partners and checks what the seeded
 * rule stores. Event 1001 yields one plain TaskNotification carrying the rule's text. Event 3042
 * yields one EmailTaskNotification addressed per client, which NotificationProcessingManager then
 * delivers to the container's GreenMail server. Each test saves its own partners first, so the
 * event always has a persisted entity with an id.
 */
package cz.talberia.colmanejb.notification;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import com.icegreen.greenmail.util.GreenMail;

import cz.talberia.colman.model.notifications.EmailTaskNotification;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.core.ColmanContainer;

/**
 * An event the coded factories answer for an entity, paired with the notifications of the seeded CreateNotificationsRule;
 * an e-mail notification goes to the client's relationship manager (RSM) and, processed, reaches the mail server the start runs.
 */
public class CreateNotificationsRuleTest {

    /**
     * Applies ContainerTestSupport.actingAsSystem around every test method of the class.
     */
    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    /**
     * Saves a new partner with the given cluid and fires event 1001 for the instance returned by
     * the save. It returns whatever list the manager produced.
     */
    private static List<TaskNotification> fired(String cluid) throws Exception {
        Partner client = new Partner();
        client.setCluid(cluid);
        client = ContainerTestSupport.crud().save(client, ContainerTestSupport.systemContext());
        return ContainerTestSupport.lookup("CSNotificationManagerBean", CSNotificationManager.class)
                .fireNotification("1001", client, ContainerTestSupport.systemContext());
    }

    @Test
    public void eachClientGetsOneInternalNotificationWithTheRulesText() throws Exception {
        // Two different cluids show the outcome holds per client: each pass saves a new partner
        // and expects exactly one notification of its own.
        for (String cluid : new String[] {"R20-N-1", "R20-N-2"}) {
            List<TaskNotification> fired = fired(cluid);

            assertEquals(1, fired.size());
            // Reading the notification back by id checks the stored row. The exact class
            // comparison rejects any subclass, such as an e-mail notification.
            TaskNotification stored = ContainerTestSupport.crud().find(TaskNotification.class, fired.get(0).getId());
            assertEquals(TaskNotification.class, stored.getClass());
            assertEquals("1001", stored.getEventId());
            assertEquals("Událost 1001", stored.getDescription());
        }
    }

    @Test
    public void anEmailNotificationOfAClientGoesToTheEmailOfHisRelationshipManager() throws Exception {
        // Clients, cluids and expected addresses are parallel arrays matched by index. Index 0
        // pairs a Person with cluid 1001 and the first address; index 1 pairs an Organization with
        // 2001 and the second.
        Partner[] clients = {new Person(), new Organization()};
        String[] cluids = {"1001", "2001"};
        String[] rsmEmails = {"jan.novak@example.cz", "eva.dvorakova@example.cz"};
        for (int i = 0; i < clients.length; i++) {
            clients[i].setCluid(cluids[i]);
            Partner client = ContainerTestSupport.crud().save(clients[i], ContainerTestSupport.systemContext());

            List<TaskNotification> fired = ContainerTestSupport.lookup("CSNotificationManagerBean", CSNotificationManager.class)
                    .fireNotification("3042", client, ContainerTestSupport.systemContext());

            assertEquals(1, fired.size());
            EmailTaskNotification email = ContainerTestSupport.crud().find(EmailTaskNotification.class, fired.get(0).getId());
            assertEquals(rsmEmails[i], email.getEmailTo());

            // Mailboxes are purged before processing so the count of one received message covers
            // only this e-mail, not the previous loop pass.
            GreenMail mailServer = ColmanContainer.mailServer();
            mailServer.purgeEmailFromAllMailboxes();
            ContainerTestSupport.lookup("NotificationProcessingManagerBean", NotificationProcessingManager.class)
                    .process(email, ContainerTestSupport.systemContext());
            // After processing, the stored state must be SENT. The delivered message then has the
            // expected address as first recipient and the rule's text as both subject and body.
            assertEquals("SENT", ContainerTestSupport.crud().find(TaskNotification.class, email.getId()).getState());
            MimeMessage[] received = mailServer.getReceivedMessages();
            assertEquals(1, received.length);
            assertEquals(rsmEmails[i], received[0].getAllRecipients()[0].toString());
            assertEquals("Událost 3042", received[0].getSubject());
            assertEquals("Událost 3042", received[0].getContent());
        }
    }
}
