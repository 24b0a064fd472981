package cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SaveNotificationRequest", propOrder = {"notification", "target"})
public class SaveNotificationRequest {

    @XmlElement(name = "notification")
    protected NotificationNew notification;
    @XmlElement(name = "target")
    protected Target target;

    public NotificationNew getNotification() {
        return notification;
    }

    public void setNotification(NotificationNew value) {
        this.notification = value;
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target value) {
        this.target = value;
    }
}
