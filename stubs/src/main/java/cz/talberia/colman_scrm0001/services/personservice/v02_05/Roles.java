package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Roles", propOrder = {"client"})
public class Roles {

    @XmlElement(name = "client")
    protected Client client;

    public Client getClient() {
        return client;
    }

    public void setClient(Client value) {
        this.client = value;
    }
}
