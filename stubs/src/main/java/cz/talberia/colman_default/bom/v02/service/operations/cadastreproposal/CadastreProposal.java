package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CadastreProposal", propOrder = {"agreementNumber", "attachments", "cadastreSite", "deeds", "directDebitingBankAccount", "legalRelations", "name", "notes", "parties", "proposalId", "realEstates"})
public class CadastreProposal {

    @XmlElement(name = "agreementNumber")
    protected String agreementNumber;
    @XmlElement(name = "attachments")
    protected Attachments attachments;
    @XmlElement(name = "cadastreSite")
    protected String cadastreSite;
    @XmlElement(name = "deeds")
    protected Deeds deeds;
    @XmlElement(name = "directDebitingBankAccount")
    protected BankAccount directDebitingBankAccount;
    @XmlElement(name = "legalRelations")
    protected LegalRelations legalRelations;
    @XmlElement(name = "name")
    protected String name;
    @XmlElement(name = "notes")
    protected Notes notes;
    @XmlElement(name = "parties")
    protected Parties parties;
    @XmlElement(name = "proposalId")
    protected ProposalId proposalId;
    @XmlElement(name = "realEstates")
    protected RealEstates realEstates;

    public String getAgreementNumber() {
        return agreementNumber;
    }

    public void setAgreementNumber(String value) {
        this.agreementNumber = value;
    }

    public Attachments getAttachments() {
        return attachments;
    }

    public void setAttachments(Attachments value) {
        this.attachments = value;
    }

    public String getCadastreSite() {
        return cadastreSite;
    }

    public void setCadastreSite(String value) {
        this.cadastreSite = value;
    }

    public Deeds getDeeds() {
        return deeds;
    }

    public void setDeeds(Deeds value) {
        this.deeds = value;
    }

    public BankAccount getDirectDebitingBankAccount() {
        return directDebitingBankAccount;
    }

    public void setDirectDebitingBankAccount(BankAccount value) {
        this.directDebitingBankAccount = value;
    }

    public LegalRelations getLegalRelations() {
        return legalRelations;
    }

    public void setLegalRelations(LegalRelations value) {
        this.legalRelations = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Notes getNotes() {
        return notes;
    }

    public void setNotes(Notes value) {
        this.notes = value;
    }

    public Parties getParties() {
        return parties;
    }

    public void setParties(Parties value) {
        this.parties = value;
    }

    public ProposalId getProposalId() {
        return proposalId;
    }

    public void setProposalId(ProposalId value) {
        this.proposalId = value;
    }

    public RealEstates getRealEstates() {
        return realEstates;
    }

    public void setRealEstates(RealEstates value) {
        this.realEstates = value;
    }
}
