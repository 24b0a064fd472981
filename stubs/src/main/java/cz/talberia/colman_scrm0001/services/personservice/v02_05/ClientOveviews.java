package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClientOveviews", propOrder = {"clientOverview"})
public class ClientOveviews {

    @XmlElement(name = "clientOverview")
    protected List<ClientOverview> clientOverview;

    public List<ClientOverview> getClientOverview() {
        if (clientOverview == null) {
            clientOverview = new ArrayList<>();
        }
        return this.clientOverview;
    }
}
