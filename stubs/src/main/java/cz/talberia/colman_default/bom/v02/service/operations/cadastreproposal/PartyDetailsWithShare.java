package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyDetailsWithShare", propOrder = {"partyDetailWithShare"})
public class PartyDetailsWithShare {

    @XmlElement(name = "partyDetailWithShare")
    protected List<PartyDetailWithShare> partyDetailWithShare;

    public List<PartyDetailWithShare> getPartyDetailWithShare() {
        if (partyDetailWithShare == null) {
            partyDetailWithShare = new ArrayList<>();
        }
        return this.partyDetailWithShare;
    }
}
