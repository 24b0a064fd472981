package cz.talberia.esbstub;

import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.User;
import cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01.NotificationNew;
import cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01.NotificationQueueNotification;
import cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01.SaveNotificationRequest;
import cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01.SaveNotificationResponse;
import cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01.UserIdentification;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): the notification queue. A notification is queued as a
 * "notification" record for each target user; a target user without a "user" record is refused.
 */
@WebService(endpointInterface = "cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01.NotificationQueueNotification",
        targetNamespace = "http://talberia.cz/colman_srev0001/services/notificationqueuenotification/v02_01",
        serviceName = "NotificationQueueNotification", portName = "NotificationQueueNotificationPort")
public class NotificationQueueNotificationStandIn extends EsbService implements NotificationQueueNotification {

    public NotificationQueueNotificationStandIn() {
        EsbRecords.kind("notification", NotificationNew.class);
    }

    @Override
    public SaveNotificationResponse saveNotification(SaveNotificationRequest request) {
        SaveNotificationResponse response = new SaveNotificationResponse();
        if (request.getNotification() == null || request.getTarget() == null || request.getTarget().getUsers() == null
                || request.getTarget().getUsers().getUser().isEmpty()) {
            response.setStatus(EsbStatus.error(Status.class, "MISSING_TARGET", "the notification has no target user"));
            return response;
        }
        for (UserIdentification user : request.getTarget().getUsers().getUser()) {
            if (records().one("user", String.valueOf(user.getUsername()), User.class) == null) {
                response.setStatus(EsbStatus.notFound(Status.class, "User", user.getUsername()));
                return response;
            }
        }
        for (UserIdentification user : request.getTarget().getUsers().getUser()) {
            records().add("notification", user.getUsername(), request.getNotification());
        }
        response.setStatus(EsbStatus.ok(Status.class));
        return response;
    }
}
