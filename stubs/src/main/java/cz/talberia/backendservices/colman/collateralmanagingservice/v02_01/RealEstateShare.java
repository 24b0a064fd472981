package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import cz.talberia.colman_clm0004.cdm.v02.crossdomain.simpletypes.CSFraction;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateShare", propOrder = {"ownershipShare", "party"})
public class RealEstateShare {

    @XmlElement(name = "ownershipShare")
    protected CSFraction ownershipShare;
    @XmlElement(name = "party")
    protected Party party;

    public CSFraction getOwnershipShare() {
        return ownershipShare;
    }

    public void setOwnershipShare(CSFraction value) {
        this.ownershipShare = value;
    }

    public Party getParty() {
        return party;
    }

    public void setParty(Party value) {
        this.party = value;
    }
}
