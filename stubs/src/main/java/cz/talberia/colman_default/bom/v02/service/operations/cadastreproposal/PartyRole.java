package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyRole", propOrder = {"role"})
public class PartyRole {

    @XmlElement(name = "role")
    protected ENPledgeProposalPartyRole role;

    public ENPledgeProposalPartyRole getRole() {
        return role;
    }

    public void setRole(ENPledgeProposalPartyRole value) {
        this.role = value;
    }
}
