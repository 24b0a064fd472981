package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClientAlert", propOrder = {"active", "category", "createdBy", "directiveNumber", "duration", "durationUnit", "expirationDate", "message", "priority", "sourceSystemId", "sourceSystemRecordId", "type", "validFrom"})
public class ClientAlert {

    @XmlElement(name = "active")
    protected Boolean active;
    @XmlElement(name = "category")
    protected String category;
    @XmlElement(name = "createdBy")
    protected CreatedBy createdBy;
    @XmlElement(name = "directiveNumber")
    protected String directiveNumber;
    @XmlElement(name = "duration")
    protected BigDecimal duration;
    @XmlElement(name = "durationUnit")
    protected String durationUnit;
    @XmlElement(name = "expirationDate")
    protected XMLGregorianCalendar expirationDate;
    @XmlElement(name = "message")
    protected String message;
    @XmlElement(name = "priority")
    protected String priority;
    @XmlElement(name = "sourceSystemId")
    protected String sourceSystemId;
    @XmlElement(name = "sourceSystemRecordId")
    protected String sourceSystemRecordId;
    @XmlElement(name = "type")
    protected String type;
    @XmlElement(name = "validFrom")
    protected XMLGregorianCalendar validFrom;

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean value) {
        this.active = value;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String value) {
        this.category = value;
    }

    public CreatedBy getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(CreatedBy value) {
        this.createdBy = value;
    }

    public String getDirectiveNumber() {
        return directiveNumber;
    }

    public void setDirectiveNumber(String value) {
        this.directiveNumber = value;
    }

    public BigDecimal getDuration() {
        return duration;
    }

    public void setDuration(BigDecimal value) {
        this.duration = value;
    }

    public String getDurationUnit() {
        return durationUnit;
    }

    public void setDurationUnit(String value) {
        this.durationUnit = value;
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

    public String getPriority() {
        return priority;
    }

    public void setPriority(String value) {
        this.priority = value;
    }

    public String getSourceSystemId() {
        return sourceSystemId;
    }

    public void setSourceSystemId(String value) {
        this.sourceSystemId = value;
    }

    public String getSourceSystemRecordId() {
        return sourceSystemRecordId;
    }

    public void setSourceSystemRecordId(String value) {
        this.sourceSystemRecordId = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public XMLGregorianCalendar getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(XMLGregorianCalendar value) {
        this.validFrom = value;
    }
}
