package cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "NotificationQueueNotification", targetNamespace = "http://talberia.cz/colman_srev0001/services/notificationqueuenotification/v02_01")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface NotificationQueueNotification {

    @WebMethod(operationName = "saveNotification", action = "http://talberia.cz/colman_srev0001/services/notificationqueuenotification/v02_01/saveNotification")
    @WebResult(name = "SaveNotificationResponse", targetNamespace = "http://talberia.cz/colman_srev0001/services/notificationqueuenotification/v02_01", partName = "parameters")
    SaveNotificationResponse saveNotification(@WebParam(name = "SaveNotificationRequest", targetNamespace = "http://talberia.cz/colman_srev0001/services/notificationqueuenotification/v02_01", partName = "parameters") SaveNotificationRequest parameters);
}
