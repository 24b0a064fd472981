package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import cz.talberia.colman_default.bom.v02.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetComponentResponse", propOrder = {"record", "status"})
public class GetComponentResponse {

    @XmlElement(name = "record")
    protected Record record;
    @XmlElement(name = "status")
    protected Status status;

    public Record getRecord() {
        return record;
    }

    public void setRecord(Record value) {
        this.record = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
