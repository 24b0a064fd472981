package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import cz.talberia.colman_scrm0001.bom.v02.service.steering.party.CSClientId;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetClientProfileRequest", propOrder = {"client"})
public class GetClientProfileRequest {

    @XmlElement(name = "client")
    protected CSClientId client;

    public CSClientId getClient() {
        return client;
    }

    public void setClient(CSClientId value) {
        this.client = value;
    }
}
