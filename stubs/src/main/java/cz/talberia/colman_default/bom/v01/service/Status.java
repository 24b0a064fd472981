package cz.talberia.colman_default.bom.v01.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Status", propOrder = {"errors", "result"})
public class Status {

    @XmlElement(name = "errors")
    protected BusinessErrors errors;
    @XmlElement(name = "result")
    protected CSServiceResult result;

    public BusinessErrors getErrors() {
        return errors;
    }

    public void setErrors(BusinessErrors value) {
        this.errors = value;
    }

    public CSServiceResult getResult() {
        return result;
    }

    public void setResult(CSServiceResult value) {
        this.result = value;
    }
}
