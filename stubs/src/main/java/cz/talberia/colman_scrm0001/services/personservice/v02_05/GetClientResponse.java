package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import cz.talberia.colman_default.bom.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetClientResponse", propOrder = {"client", "status"})
public class GetClientResponse {

    @XmlElement(name = "client")
    protected Client client;
    @XmlElement(name = "status")
    protected Status status;

    public Client getClient() {
        return client;
    }

    public void setClient(Client value) {
        this.client = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
