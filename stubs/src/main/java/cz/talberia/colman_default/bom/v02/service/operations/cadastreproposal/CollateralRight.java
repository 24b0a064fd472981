package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollateralRight", propOrder = {"debts", "description", "partyDetailsWithShare", "realEstateDetailsWithShare"})
public class CollateralRight {

    @XmlElement(name = "debts")
    protected Debts debts;
    @XmlElement(name = "description")
    protected String description;
    @XmlElement(name = "partyDetailsWithShare")
    protected PartyDetailsWithShare partyDetailsWithShare;
    @XmlElement(name = "realEstateDetailsWithShare")
    protected RealEstateDetailsWithShare realEstateDetailsWithShare;

    public Debts getDebts() {
        return debts;
    }

    public void setDebts(Debts value) {
        this.debts = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public PartyDetailsWithShare getPartyDetailsWithShare() {
        return partyDetailsWithShare;
    }

    public void setPartyDetailsWithShare(PartyDetailsWithShare value) {
        this.partyDetailsWithShare = value;
    }

    public RealEstateDetailsWithShare getRealEstateDetailsWithShare() {
        return realEstateDetailsWithShare;
    }

    public void setRealEstateDetailsWithShare(RealEstateDetailsWithShare value) {
        this.realEstateDetailsWithShare = value;
    }
}
