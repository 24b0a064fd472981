package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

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
    protected List<Client> client;

    public List<Client> getClient() {
        if (client == null) {
            client = new ArrayList<>();
        }
        return this.client;
    }
}
