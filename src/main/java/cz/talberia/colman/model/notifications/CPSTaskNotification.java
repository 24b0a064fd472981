/*
 * A TaskNotification subtype for CPS whose payload is the requirement as an XML string, plus the
 * request type.
 */
package cz.talberia.colman.model.notifications;

import javax.persistence.*;

/** A notification for CPS; carries its requirement as XML. */
@Entity
public class CPSTaskNotification extends TaskNotification {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as a large object. The declared length of 1000000 is what the JPA provider uses when
     * it generates the column.
     */
    @Lob
    @Column(name = "NOTIFICATION_XML", length = 1000000)
    private String notificationXML;

    @Column(name = "REQUEST_TYPE")
    private String requestType;

    public String getNotificationXML() {
        return notificationXML;
    }

    public void setNotificationXML(String notificationXML) {
        this.notificationXML = notificationXML;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }
}
