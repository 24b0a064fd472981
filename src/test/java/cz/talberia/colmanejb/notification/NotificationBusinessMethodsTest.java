/*
 * Runs the Create_Notification business method registered for Partner with an eventId parameter,
 * then counts the task notifications stored for that event.
 */
package cz.talberia.colmanejb.notification;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;

public class NotificationBusinessMethodsTest {

    /**
     * Counts stored notifications carrying the event id through a positional JPQL parameter; the
     * query on TaskNotification also matches its subclasses.
     */
    private static long storedOfEvent(String eventId) throws Exception {
        return ContainerTestSupport.crud().runJPQLQuery("select n from TaskNotification n where n.eventId = ?1", eventId).size();
    }

    @Test
    public void theCreateNotificationOperationFiresTheEventGivenAsParameter() throws Exception {
        WebdpBusinessMethod<Object, Object> operation = BusinessMethods.find(Partner.class, "Create_Notification");
        MethodExecutionContext context = ContainerTestSupport.systemContext();
        // The event comes only from the context's parameter map, and execute gets a null entity.
        // Exactly one stored notification for 9002 therefore shows that the parameter was read.
        context.getMethodExecutionParameters().put("eventId", "9002");

        operation.execute(null, context);

        assertEquals(1, storedOfEvent("9002"));
    }
}
