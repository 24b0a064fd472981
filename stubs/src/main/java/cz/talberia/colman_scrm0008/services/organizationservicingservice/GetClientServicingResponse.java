package cz.talberia.colman_scrm0008.services.organizationservicingservice;

import cz.talberia.colman_default.bom.v02.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetClientServicingResponse", propOrder = {"clientServicing", "status"})
public class GetClientServicingResponse {

    @XmlElement(name = "clientServicing")
    protected ClientServicing clientServicing;
    @XmlElement(name = "status")
    protected Status status;

    public ClientServicing getClientServicing() {
        return clientServicing;
    }

    public void setClientServicing(ClientServicing value) {
        this.clientServicing = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
