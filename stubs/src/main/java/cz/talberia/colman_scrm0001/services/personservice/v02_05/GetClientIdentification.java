package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetClientIdentification", propOrder = {"cluid"})
public class GetClientIdentification {

    @XmlElement(name = "cluid")
    protected String cluid;

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String value) {
        this.cluid = value;
    }
}
