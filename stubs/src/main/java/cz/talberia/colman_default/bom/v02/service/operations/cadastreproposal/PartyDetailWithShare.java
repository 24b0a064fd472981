package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import cz.talberia.colman_sknp0001.cdm.v02.crossdomain.simpletypes.CSCadastreFraction;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyDetailWithShare", propOrder = {"coownershipShare", "partyId"})
public class PartyDetailWithShare {

    @XmlElement(name = "coownershipShare")
    protected CSCadastreFraction coownershipShare;
    @XmlElement(name = "partyId")
    protected PartyId partyId;

    public CSCadastreFraction getCoownershipShare() {
        return coownershipShare;
    }

    public void setCoownershipShare(CSCadastreFraction value) {
        this.coownershipShare = value;
    }

    public PartyId getPartyId() {
        return partyId;
    }

    public void setPartyId(PartyId value) {
        this.partyId = value;
    }
}
