package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegisterRecordRequest", propOrder = {"record", "sourceSystem"})
public class RegisterRecordRequest {

    @XmlElement(name = "record")
    protected RegistrationRecord record;
    @XmlElement(name = "sourceSystem")
    protected ApplicationSystem sourceSystem;

    public RegistrationRecord getRecord() {
        return record;
    }

    public void setRecord(RegistrationRecord value) {
        this.record = value;
    }

    public ApplicationSystem getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(ApplicationSystem value) {
        this.sourceSystem = value;
    }
}
