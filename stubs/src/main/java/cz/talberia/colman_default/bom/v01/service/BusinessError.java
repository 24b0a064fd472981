package cz.talberia.colman_default.bom.v01.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BusinessError", propOrder = {"code", "domain", "entity", "entityFieldName", "entityId", "message", "severity"})
public class BusinessError {

    @XmlElement(name = "code")
    protected String code;
    @XmlElement(name = "domain")
    protected String domain;
    @XmlElement(name = "entity")
    protected String entity;
    @XmlElement(name = "entityFieldName")
    protected String entityFieldName;
    @XmlElement(name = "entityId")
    protected String entityId;
    @XmlElement(name = "message")
    protected String message;
    @XmlElement(name = "severity")
    protected CSBusinessErrorSeverity severity;

    public String getCode() {
        return code;
    }

    public void setCode(String value) {
        this.code = value;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String value) {
        this.domain = value;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String value) {
        this.entity = value;
    }

    public String getEntityFieldName() {
        return entityFieldName;
    }

    public void setEntityFieldName(String value) {
        this.entityFieldName = value;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String value) {
        this.entityId = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public CSBusinessErrorSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(CSBusinessErrorSeverity value) {
        this.severity = value;
    }
}
