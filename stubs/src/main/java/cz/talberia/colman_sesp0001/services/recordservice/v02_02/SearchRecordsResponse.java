package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import cz.talberia.colman_default.bom.v02.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchRecordsResponse", propOrder = {"records", "status"})
public class SearchRecordsResponse {

    @XmlElement(name = "records")
    protected Records records;
    @XmlElement(name = "status")
    protected Status status;

    public Records getRecords() {
        return records;
    }

    public void setRecords(Records value) {
        this.records = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
