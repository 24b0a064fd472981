package cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_02;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.bankaddress.BankAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.PenaltyDefinition;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate.RealEstateCadastreBlocks;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.Loans;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.signature.Signatures;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpRealEstatePledgeAgreement", propOrder = {"agreementNumber", "bankAddress", "clients", "coDebtors", "collateralProviders", "currentContract", "directSaleClarification", "documentSegment", "electronicPledgeErasure", "erasureSubByBank", "evidenceNumber", "loans", "penalty", "propertyCertificates", "reInAttachment", "realEstates", "signatures", "subjectToContractRegister"})
public class CorpRealEstatePledgeAgreement {

    @XmlElement(name = "agreementNumber")
    protected String agreementNumber;
    @XmlElement(name = "bankAddress")
    protected BankAddress bankAddress;
    @XmlElement(name = "clients")
    protected Clients clients;
    @XmlElement(name = "coDebtors")
    protected CoDebtors coDebtors;
    @XmlElement(name = "collateralProviders")
    protected CollateralProviders collateralProviders;
    @XmlElement(name = "currentContract")
    protected CurrentContract currentContract;
    @XmlElement(name = "directSaleClarification")
    protected String directSaleClarification;
    @XmlElement(name = "documentSegment")
    protected String documentSegment;
    @XmlElement(name = "electronicPledgeErasure")
    protected Boolean electronicPledgeErasure;
    @XmlElement(name = "erasureSubByBank")
    protected Boolean erasureSubByBank;
    @XmlElement(name = "evidenceNumber")
    protected String evidenceNumber;
    @XmlElement(name = "loans")
    protected Loans loans;
    @XmlElement(name = "penalty")
    protected PenaltyDefinition penalty;
    @XmlElement(name = "propertyCertificates")
    protected PropertyCertificates propertyCertificates;
    @XmlElement(name = "reInAttachment")
    protected String reInAttachment;
    @XmlElement(name = "realEstates")
    protected RealEstateCadastreBlocks realEstates;
    @XmlElement(name = "signatures")
    protected Signatures signatures;
    @XmlElement(name = "subjectToContractRegister")
    protected Boolean subjectToContractRegister;

    public String getAgreementNumber() {
        return agreementNumber;
    }

    public void setAgreementNumber(String value) {
        this.agreementNumber = value;
    }

    public BankAddress getBankAddress() {
        return bankAddress;
    }

    public void setBankAddress(BankAddress value) {
        this.bankAddress = value;
    }

    public Clients getClients() {
        return clients;
    }

    public void setClients(Clients value) {
        this.clients = value;
    }

    public CoDebtors getCoDebtors() {
        return coDebtors;
    }

    public void setCoDebtors(CoDebtors value) {
        this.coDebtors = value;
    }

    public CollateralProviders getCollateralProviders() {
        return collateralProviders;
    }

    public void setCollateralProviders(CollateralProviders value) {
        this.collateralProviders = value;
    }

    public CurrentContract getCurrentContract() {
        return currentContract;
    }

    public void setCurrentContract(CurrentContract value) {
        this.currentContract = value;
    }

    public String getDirectSaleClarification() {
        return directSaleClarification;
    }

    public void setDirectSaleClarification(String value) {
        this.directSaleClarification = value;
    }

    public String getDocumentSegment() {
        return documentSegment;
    }

    public void setDocumentSegment(String value) {
        this.documentSegment = value;
    }

    public Boolean isElectronicPledgeErasure() {
        return electronicPledgeErasure;
    }

    public void setElectronicPledgeErasure(Boolean value) {
        this.electronicPledgeErasure = value;
    }

    public Boolean isErasureSubByBank() {
        return erasureSubByBank;
    }

    public void setErasureSubByBank(Boolean value) {
        this.erasureSubByBank = value;
    }

    public String getEvidenceNumber() {
        return evidenceNumber;
    }

    public void setEvidenceNumber(String value) {
        this.evidenceNumber = value;
    }

    public Loans getLoans() {
        return loans;
    }

    public void setLoans(Loans value) {
        this.loans = value;
    }

    public PenaltyDefinition getPenalty() {
        return penalty;
    }

    public void setPenalty(PenaltyDefinition value) {
        this.penalty = value;
    }

    public PropertyCertificates getPropertyCertificates() {
        return propertyCertificates;
    }

    public void setPropertyCertificates(PropertyCertificates value) {
        this.propertyCertificates = value;
    }

    public String getReInAttachment() {
        return reInAttachment;
    }

    public void setReInAttachment(String value) {
        this.reInAttachment = value;
    }

    public RealEstateCadastreBlocks getRealEstates() {
        return realEstates;
    }

    public void setRealEstates(RealEstateCadastreBlocks value) {
        this.realEstates = value;
    }

    public Signatures getSignatures() {
        return signatures;
    }

    public void setSignatures(Signatures value) {
        this.signatures = value;
    }

    public Boolean isSubjectToContractRegister() {
        return subjectToContractRegister;
    }

    public void setSubjectToContractRegister(Boolean value) {
        this.subjectToContractRegister = value;
    }
}
