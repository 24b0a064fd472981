package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProposalId", propOrder = {"proposalId"})
public class ProposalId {

    @XmlElement(name = "proposalId")
    protected String proposalId;

    public String getProposalId() {
        return proposalId;
    }

    public void setProposalId(String value) {
        this.proposalId = value;
    }
}
