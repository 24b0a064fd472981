package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyDetail", propOrder = {"party"})
public class PartyDetail {

    @XmlElement(name = "party")
    protected PartyId party;

    public PartyId getParty() {
        return party;
    }

    public void setParty(PartyId value) {
        this.party = value;
    }
}
