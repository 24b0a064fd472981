package cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyRelationshipGet", propOrder = {"client"})
public class PartyRelationshipGet {

    @XmlElement(name = "client")
    protected CSClientType client;

    public CSClientType getClient() {
        return client;
    }

    public void setClient(CSClientType value) {
        this.client = value;
    }
}
