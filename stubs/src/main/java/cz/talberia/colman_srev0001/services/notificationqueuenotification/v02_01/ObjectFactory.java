package cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public NotificationNew createNotificationNew() {
        return new NotificationNew();
    }

    public SaveNotificationRequest createSaveNotificationRequest() {
        return new SaveNotificationRequest();
    }

    public SaveNotificationResponse createSaveNotificationResponse() {
        return new SaveNotificationResponse();
    }

    public Target createTarget() {
        return new Target();
    }

    public UserIdentification createUserIdentification() {
        return new UserIdentification();
    }

    public UserIdentifications createUserIdentifications() {
        return new UserIdentifications();
    }
}
