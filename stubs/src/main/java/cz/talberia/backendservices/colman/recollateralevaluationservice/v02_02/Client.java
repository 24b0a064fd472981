package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Client", propOrder = {"cluid"})
public class Client {

    @XmlElement(name = "cluid")
    protected String cluid;

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String value) {
        this.cluid = value;
    }
}
