package cz.talberia.backendservices.colman.registerproposalcallbackservice.v02_01;

import cz.talberia.colman_default.bom.v02.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegisterProposalCallbackRequest", propOrder = {"auxiliaryProcedureNumber", "proposal", "proposalContent", "status"})
public class RegisterProposalCallbackRequest {

    @XmlElement(name = "auxiliaryProcedureNumber")
    protected String auxiliaryProcedureNumber;
    @XmlElement(name = "proposal")
    protected ProposalId proposal;
    @XmlElement(name = "proposalContent")
    protected ProposalContent proposalContent;
    @XmlElement(name = "status")
    protected Status status;

    public String getAuxiliaryProcedureNumber() {
        return auxiliaryProcedureNumber;
    }

    public void setAuxiliaryProcedureNumber(String value) {
        this.auxiliaryProcedureNumber = value;
    }

    public ProposalId getProposal() {
        return proposal;
    }

    public void setProposal(ProposalId value) {
        this.proposal = value;
    }

    public ProposalContent getProposalContent() {
        return proposalContent;
    }

    public void setProposalContent(ProposalContent value) {
        this.proposalContent = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
