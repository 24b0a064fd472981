package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetClientRequest", propOrder = {"client"})
public class GetClientRequest {

    @XmlElement(name = "client")
    protected GetClientIdentification client;

    public GetClientIdentification getClient() {
        return client;
    }

    public void setClient(GetClientIdentification value) {
        this.client = value;
    }
}
