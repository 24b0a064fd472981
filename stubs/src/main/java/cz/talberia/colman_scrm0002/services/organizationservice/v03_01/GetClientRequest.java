package cz.talberia.colman_scrm0002.services.organizationservice.v03_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetClientRequest", propOrder = {"client"})
public class GetClientRequest {

    @XmlElement(name = "client")
    protected CSClientId client;

    public CSClientId getClient() {
        return client;
    }

    public void setClient(CSClientId value) {
        this.client = value;
    }
}
