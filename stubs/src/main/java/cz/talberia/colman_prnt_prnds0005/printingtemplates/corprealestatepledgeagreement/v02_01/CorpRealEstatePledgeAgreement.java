package cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_01;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.bankaddress.BankAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.Loans;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.PenaltyDefinition;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate.RealEstateCadastreBlocks;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.signature.Signatures;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpRealEstatePledgeAgreement", propOrder = {"agreementNumber", "bankAddress", "bansPledge", "cadastreBanInscription", "clients", "coDebtors", "collateralProviders", "currentContract", "documentSegment", "evidenceNumber", "insuranceRequired", "loans", "penalty", "propertyCertificates", "realEstates", "signatures"})
public class CorpRealEstatePledgeAgreement {

    @XmlElement(name = "agreementNumber")
    protected String agreementNumber;
    @XmlElement(name = "bankAddress")
    protected BankAddress bankAddress;
    @XmlElement(name = "bansPledge")
    protected Boolean bansPledge;
    @XmlElement(name = "cadastreBanInscription")
    protected Boolean cadastreBanInscription;
    @XmlElement(name = "clients")
    protected Clients clients;
    @XmlElement(name = "coDebtors")
    protected CoDebtors coDebtors;
    @XmlElement(name = "collateralProviders")
    protected CollateralProviders collateralProviders;
    @XmlElement(name = "currentContract")
    protected CurrentContract currentContract;
    @XmlElement(name = "documentSegment")
    protected String documentSegment;
    @XmlElement(name = "evidenceNumber")
    protected String evidenceNumber;
    @XmlElement(name = "insuranceRequired")
    protected Boolean insuranceRequired;
    @XmlElement(name = "loans")
    protected Loans loans;
    @XmlElement(name = "penalty")
    protected PenaltyDefinition penalty;
    @XmlElement(name = "propertyCertificates")
    protected PropertyCertificates propertyCertificates;
    @XmlElement(name = "realEstates")
    protected RealEstateCadastreBlocks realEstates;
    @XmlElement(name = "signatures")
    protected Signatures signatures;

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

    public Boolean isBansPledge() {
        return bansPledge;
    }

    public void setBansPledge(Boolean value) {
        this.bansPledge = value;
    }

    public Boolean isCadastreBanInscription() {
        return cadastreBanInscription;
    }

    public void setCadastreBanInscription(Boolean value) {
        this.cadastreBanInscription = value;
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

    public String getDocumentSegment() {
        return documentSegment;
    }

    public void setDocumentSegment(String value) {
        this.documentSegment = value;
    }

    public String getEvidenceNumber() {
        return evidenceNumber;
    }

    public void setEvidenceNumber(String value) {
        this.evidenceNumber = value;
    }

    public Boolean isInsuranceRequired() {
        return insuranceRequired;
    }

    public void setInsuranceRequired(Boolean value) {
        this.insuranceRequired = value;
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
}
