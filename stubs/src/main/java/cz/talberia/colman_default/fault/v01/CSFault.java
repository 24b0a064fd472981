package cz.talberia.colman_default.fault.v01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CSFault", propOrder = {"details", "errorCode", "errorMessage", "errorReason", "reason"})
@XmlRootElement(name = "CSFault")
public class CSFault {

    @XmlElement(name = "details")
    protected String details;
    @XmlElement(name = "errorCode")
    protected String errorCode;
    @XmlElement(name = "errorMessage")
    protected String errorMessage;
    @XmlElement(name = "errorReason")
    protected String errorReason;
    @XmlElement(name = "reason")
    protected String reason;

    public String getDetails() {
        return details;
    }

    public void setDetails(String value) {
        this.details = value;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String value) {
        this.errorCode = value;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String value) {
        this.errorMessage = value;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String value) {
        this.errorReason = value;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String value) {
        this.reason = value;
    }
}
