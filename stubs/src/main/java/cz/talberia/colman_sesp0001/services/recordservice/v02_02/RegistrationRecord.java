package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import cz.talberia.colman_sesp0001.bom.v02.service.steering.party.OrganizationUnitId;
import cz.talberia.colman_sesp0001.bom.v02.service.steering.party.UserId;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegistrationRecord", propOrder = {"components", "dossiers", "duid", "recordForm", "recordType", "registeredAt", "registeredBy"})
public class RegistrationRecord {

    @XmlElement(name = "components")
    protected RecordComponents components;
    @XmlElement(name = "dossiers")
    protected RegistrationRecordDossiers dossiers;
    @XmlElement(name = "duid")
    protected String duid;
    @XmlElement(name = "recordForm")
    protected String recordForm;
    @XmlElement(name = "recordType")
    protected String recordType;
    @XmlElement(name = "registeredAt")
    protected OrganizationUnitId registeredAt;
    @XmlElement(name = "registeredBy")
    protected UserId registeredBy;

    public RecordComponents getComponents() {
        return components;
    }

    public void setComponents(RecordComponents value) {
        this.components = value;
    }

    public RegistrationRecordDossiers getDossiers() {
        return dossiers;
    }

    public void setDossiers(RegistrationRecordDossiers value) {
        this.dossiers = value;
    }

    public String getDuid() {
        return duid;
    }

    public void setDuid(String value) {
        this.duid = value;
    }

    public String getRecordForm() {
        return recordForm;
    }

    public void setRecordForm(String value) {
        this.recordForm = value;
    }

    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(String value) {
        this.recordType = value;
    }

    public OrganizationUnitId getRegisteredAt() {
        return registeredAt;
    }

    public void setRegisteredAt(OrganizationUnitId value) {
        this.registeredAt = value;
    }

    public UserId getRegisteredBy() {
        return registeredBy;
    }

    public void setRegisteredBy(UserId value) {
        this.registeredBy = value;
    }
}
