package cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NotificationNew", propOrder = {"applicationLink", "creationDate", "domain", "expirationDate", "message", "severity", "source", "type"})
public class NotificationNew {

    @XmlElement(name = "applicationLink")
    protected String applicationLink;
    @XmlElement(name = "creationDate")
    protected XMLGregorianCalendar creationDate;
    @XmlElement(name = "domain")
    protected String domain;
    @XmlElement(name = "expirationDate")
    protected XMLGregorianCalendar expirationDate;
    @XmlElement(name = "message")
    protected String message;
    @XmlElement(name = "severity")
    protected String severity;
    @XmlElement(name = "source")
    protected String source;
    @XmlElement(name = "type")
    protected String type;

    public String getApplicationLink() {
        return applicationLink;
    }

    public void setApplicationLink(String value) {
        this.applicationLink = value;
    }

    public XMLGregorianCalendar getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(XMLGregorianCalendar value) {
        this.creationDate = value;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String value) {
        this.domain = value;
    }

    public XMLGregorianCalendar getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(XMLGregorianCalendar value) {
        this.expirationDate = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String value) {
        this.severity = value;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String value) {
        this.source = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }
}
