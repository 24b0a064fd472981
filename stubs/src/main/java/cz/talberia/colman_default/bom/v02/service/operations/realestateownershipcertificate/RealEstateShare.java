package cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate;

import cz.talberia.colman_srev0001.cdm.v02.crossdomain.simpletypes.CSCadastreFraction;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateShare", propOrder = {"ownershipShare", "party"})
public class RealEstateShare {

    @XmlElement(name = "ownershipShare")
    protected CSCadastreFraction ownershipShare;
    @XmlElement(name = "party")
    protected Party party;

    public CSCadastreFraction getOwnershipShare() {
        return ownershipShare;
    }

    public void setOwnershipShare(CSCadastreFraction value) {
        this.ownershipShare = value;
    }

    public Party getParty() {
        return party;
    }

    public void setParty(Party value) {
        this.party = value;
    }
}
