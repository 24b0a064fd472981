package cz.talberia.colman_scrm0005.services.personalertservice;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Alerts", propOrder = {"alert"})
public class Alerts {

    @XmlElement(name = "alert")
    protected List<ClientAlert> alert;

    public List<ClientAlert> getAlert() {
        if (alert == null) {
            alert = new ArrayList<>();
        }
        return this.alert;
    }
}
