package cz.talberia.colman_clm0001.services.partnermergesplitservice.v01_01;

import cz.talberia.colman_default.bom.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartnerMergeSplitResponse", propOrder = {"status"})
public class PartnerMergeSplitResponse {

    @XmlElement(name = "status")
    protected Status status;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
