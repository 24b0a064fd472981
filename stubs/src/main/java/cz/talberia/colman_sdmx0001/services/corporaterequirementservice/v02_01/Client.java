package cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Client", propOrder = {"cluid", "partyType"})
public class Client {

    @XmlElement(name = "cluid")
    protected String cluid;
    @XmlElement(name = "partyType")
    protected String partyType;

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String value) {
        this.cluid = value;
    }

    public String getPartyType() {
        return partyType;
    }

    public void setPartyType(String value) {
        this.partyType = value;
    }
}
