package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import cz.talberia.colman_sdms0001.bom.v02.service.steering.party.CSClientId;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Clients", propOrder = {"client"})
public class Clients {

    @XmlElement(name = "client")
    protected List<CSClientId> client;

    public List<CSClientId> getClient() {
        if (client == null) {
            client = new ArrayList<>();
        }
        return this.client;
    }
}
