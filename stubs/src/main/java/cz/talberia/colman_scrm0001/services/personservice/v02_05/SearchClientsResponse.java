package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import cz.talberia.colman_default.bom.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchClientsResponse", propOrder = {"clientOveviews", "status"})
public class SearchClientsResponse {

    @XmlElement(name = "clientOveviews")
    protected ClientOveviews clientOveviews;
    @XmlElement(name = "status")
    protected Status status;

    public ClientOveviews getClientOveviews() {
        return clientOveviews;
    }

    public void setClientOveviews(ClientOveviews value) {
        this.clientOveviews = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
