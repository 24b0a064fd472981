package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyRoles", propOrder = {"partyRole"})
public class PartyRoles {

    @XmlElement(name = "partyRole")
    protected List<PartyRole> partyRole;

    public List<PartyRole> getPartyRole() {
        if (partyRole == null) {
            partyRole = new ArrayList<>();
        }
        return this.partyRole;
    }
}
