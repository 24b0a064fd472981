package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegistrationRecordDossier", propOrder = {"cdmEntity", "reference"})
public class RegistrationRecordDossier {

    @XmlElement(name = "cdmEntity")
    protected String cdmEntity;
    @XmlElement(name = "reference")
    protected String reference;

    public String getCdmEntity() {
        return cdmEntity;
    }

    public void setCdmEntity(String value) {
        this.cdmEntity = value;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String value) {
        this.reference = value;
    }
}
