package cz.talberia.colman_scrm0002.services.organizationservice.v03_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClientOverview", propOrder = {"client", "name", "registrationNumber"})
public class ClientOverview {

    @XmlElement(name = "client")
    protected Client client;
    @XmlElement(name = "name")
    protected String name;
    @XmlElement(name = "registrationNumber")
    protected String registrationNumber;

    public Client getClient() {
        return client;
    }

    public void setClient(Client value) {
        this.client = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String value) {
        this.registrationNumber = value;
    }
}
