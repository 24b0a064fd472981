package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetEssoMembers", propOrder = {"cluid"})
public class GetEssoMembers {

    @XmlElement(name = "cluid")
    protected String cluid;

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String value) {
        this.cluid = value;
    }
}
