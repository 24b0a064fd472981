package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyId", propOrder = {"cluid", "sjmPartnerCluid"})
public class PartyId {

    @XmlElement(name = "cluid")
    protected String cluid;
    @XmlElement(name = "sjmPartnerCluid")
    protected String sjmPartnerCluid;

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String value) {
        this.cluid = value;
    }

    public String getSjmPartnerCluid() {
        return sjmPartnerCluid;
    }

    public void setSjmPartnerCluid(String value) {
        this.sjmPartnerCluid = value;
    }
}
