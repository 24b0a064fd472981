package cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01;

import cz.talberia.esbstub.EsbAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * JAX-WS client of the NotificationQueueNotification contract, built without a WSDL file: the port goes to the address
 * in integration.NotificationQueueNotification.destinationURL of the application properties.
 */
@WebServiceClient(name = "NotificationQueueNotification", targetNamespace = "http://talberia.cz/colman_srev0001/services/notificationqueuenotification/v02_01")
public class NotificationQueueNotification_Service extends Service {

    public static final QName SERVICE = new QName("http://talberia.cz/colman_srev0001/services/notificationqueuenotification/v02_01", "NotificationQueueNotification");
    public static final QName PORT = new QName("http://talberia.cz/colman_srev0001/services/notificationqueuenotification/v02_01", "NotificationQueueNotificationPort");

    public NotificationQueueNotification_Service() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, EsbAddress.of(NotificationQueueNotification.class));
    }

    @WebEndpoint(name = "NotificationQueueNotificationPort")
    public NotificationQueueNotification getNotificationQueueNotification() {
        return super.getPort(PORT, NotificationQueueNotification.class);
    }
}
