package cz.talberia.colman_sods0001.services.clientratingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetClientRatingRequest", propOrder = {"client"})
public class GetClientRatingRequest {

    @XmlElement(name = "client")
    protected CsClientId client;

    public CsClientId getClient() {
        return client;
    }

    public void setClient(CsClientId value) {
        this.client = value;
    }
}
