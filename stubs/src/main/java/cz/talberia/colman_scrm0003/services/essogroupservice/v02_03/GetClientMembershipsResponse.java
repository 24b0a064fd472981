package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import cz.talberia.colman_default.bom.v02.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetClientMembershipsResponse", propOrder = {"essoMemberships", "status"})
public class GetClientMembershipsResponse {

    @XmlElement(name = "essoMemberships")
    protected GetEssoMemberships essoMemberships;
    @XmlElement(name = "status")
    protected Status status;

    public GetEssoMemberships getEssoMemberships() {
        return essoMemberships;
    }

    public void setEssoMemberships(GetEssoMemberships value) {
        this.essoMemberships = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
