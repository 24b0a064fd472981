package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.CadastreProposal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegisterProposalAsyncRequest", propOrder = {"cadastreProposal", "proposalId"})
public class RegisterProposalAsyncRequest {

    @XmlElement(name = "cadastreProposal")
    protected CadastreProposal cadastreProposal;
    @XmlElement(name = "proposalId")
    protected ProposalId proposalId;

    public CadastreProposal getCadastreProposal() {
        return cadastreProposal;
    }

    public void setCadastreProposal(CadastreProposal value) {
        this.cadastreProposal = value;
    }

    public ProposalId getProposalId() {
        return proposalId;
    }

    public void setProposalId(ProposalId value) {
        this.proposalId = value;
    }
}
