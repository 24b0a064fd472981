package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstatePledger", propOrder = {"cluid", "party", "sjmSpouse2Cluid"})
public class RealEstatePledger {

    @XmlElement(name = "cluid")
    protected String cluid;
    @XmlElement(name = "party")
    protected Party party;
    @XmlElement(name = "sjmSpouse2Cluid")
    protected String sjmSpouse2Cluid;

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String value) {
        this.cluid = value;
    }

    public Party getParty() {
        return party;
    }

    public void setParty(Party value) {
        this.party = value;
    }

    public String getSjmSpouse2Cluid() {
        return sjmSpouse2Cluid;
    }

    public void setSjmSpouse2Cluid(String value) {
        this.sjmSpouse2Cluid = value;
    }
}
