package cz.talberia.colman_scrm0003.services.essogroupservice.v02_03;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetMembershipsClient", propOrder = {"cluid", "essoGroup"})
public class GetMembershipsClient {

    @XmlElement(name = "cluid")
    protected String cluid;
    @XmlElement(name = "essoGroup")
    protected GetMembershipsEsso essoGroup;

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String value) {
        this.cluid = value;
    }

    public GetMembershipsEsso getEssoGroup() {
        return essoGroup;
    }

    public void setEssoGroup(GetMembershipsEsso value) {
        this.essoGroup = value;
    }
}
