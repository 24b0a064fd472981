package cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01;

import cz.talberia.esbstub.EsbAddress;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * JAX-WS client of the NotificationQueueNotification contract. No WSDL file ships with it: the description is read from
 * the service itself, at the address in integration.NotificationQueueNotification.destinationURL of the application properties.
 */
@WebServiceClient(name = "NotificationQueueNotification", targetNamespace = "http://talberia.cz/colman_srev0001/services/notificationqueuenotification/v02_01")
public class NotificationQueueNotification_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_srev0001/services/notificationqueuenotification/v02_01", "NotificationQueueNotification");
    public static final QName PORT = new QName("http://talberia.cz/colman_srev0001/services/notificationqueuenotification/v02_01", "NotificationQueueNotificationPort");

    public NotificationQueueNotification_Service() {
        super(wsdl(), SERVICE);
    }

    private static URL wsdl() {
        try {
            return new URL(EsbAddress.of(NotificationQueueNotification.class) + "?wsdl");
        } catch (MalformedURLException e) {
            throw new WebServiceException("no address for NotificationQueueNotification", e);
        }
    }

    @WebEndpoint(name = "NotificationQueueNotificationPort")
    public NotificationQueueNotification getNotificationQueueNotification() {
        return super.getPort(PORT, NotificationQueueNotification.class);
    }
}
