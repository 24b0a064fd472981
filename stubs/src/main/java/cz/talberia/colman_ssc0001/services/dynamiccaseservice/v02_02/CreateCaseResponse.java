package cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02;

import cz.talberia.colman_default.bom.service.BusinessErrors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"caseId", "status"})
public class CreateCaseResponse {

    @XmlElement(name = "caseId")
    protected String caseId;
    @XmlElement(name = "status", required = true)
    protected CreateCaseResponse.Status status;

    public String getCaseId() {
        return caseId;
    }

    public void setCaseId(String value) {
        this.caseId = value;
    }

    public CreateCaseResponse.Status getStatus() {
        return status;
    }

    public void setStatus(CreateCaseResponse.Status value) {
        this.status = value;
    }

    /** The service result travels as its plain value here (OK, WRN, ERR). */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"result", "errors"})
    public static class Status {

        @XmlElement(name = "result", required = true)
        protected String result;
        @XmlElement(name = "errors")
        protected BusinessErrors errors;

        public String getResult() {
            return result;
        }

        public void setResult(String value) {
            this.result = value;
        }

        public BusinessErrors getErrors() {
            return errors;
        }

        public void setErrors(BusinessErrors value) {
            this.errors = value;
        }
    }
}
