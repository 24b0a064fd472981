package cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_01;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.bankaddress.BankAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.Loans;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.PenaltyDefinition;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.signature.Signatures;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpInsurancePledgeAgreement", propOrder = {"agreementNumber", "bankAddress", "clients", "coDebtors", "coOwners", "collateralProviders", "currentContract", "documentSegment", "evidenceNumber", "insuranceAgreement", "insuranceCompanies", "insuranceObject", "loans", "numberOfLots", "numberOfObjects", "penalty", "policyHolders", "previousAgreement", "project", "signatures"})
public class CorpInsurancePledgeAgreement {

    @XmlElement(name = "agreementNumber")
    protected String agreementNumber;
    @XmlElement(name = "bankAddress")
    protected BankAddress bankAddress;
    @XmlElement(name = "clients")
    protected Clients clients;
    @XmlElement(name = "coDebtors")
    protected CoDebtors coDebtors;
    @XmlElement(name = "coOwners")
    protected CoOwners coOwners;
    @XmlElement(name = "collateralProviders")
    protected CollateralProviders collateralProviders;
    @XmlElement(name = "currentContract")
    protected CurrentContract currentContract;
    @XmlElement(name = "documentSegment")
    protected String documentSegment;
    @XmlElement(name = "evidenceNumber")
    protected String evidenceNumber;
    @XmlElement(name = "insuranceAgreement")
    protected InsuranceAgreement insuranceAgreement;
    @XmlElement(name = "insuranceCompanies")
    protected InsuranceCompanies insuranceCompanies;
    @XmlElement(name = "insuranceObject")
    protected String insuranceObject;
    @XmlElement(name = "loans")
    protected Loans loans;
    @XmlElement(name = "numberOfLots")
    protected Object numberOfLots;
    @XmlElement(name = "numberOfObjects")
    protected Integer numberOfObjects;
    @XmlElement(name = "penalty")
    protected PenaltyDefinition penalty;
    @XmlElement(name = "policyHolders")
    protected PolicyHolders policyHolders;
    @XmlElement(name = "previousAgreement")
    protected PreviousAgreement previousAgreement;
    @XmlElement(name = "project")
    protected String project;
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

    public CoOwners getCoOwners() {
        return coOwners;
    }

    public void setCoOwners(CoOwners value) {
        this.coOwners = value;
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

    public InsuranceAgreement getInsuranceAgreement() {
        return insuranceAgreement;
    }

    public void setInsuranceAgreement(InsuranceAgreement value) {
        this.insuranceAgreement = value;
    }

    public InsuranceCompanies getInsuranceCompanies() {
        return insuranceCompanies;
    }

    public void setInsuranceCompanies(InsuranceCompanies value) {
        this.insuranceCompanies = value;
    }

    public String getInsuranceObject() {
        return insuranceObject;
    }

    public void setInsuranceObject(String value) {
        this.insuranceObject = value;
    }

    public Loans getLoans() {
        return loans;
    }

    public void setLoans(Loans value) {
        this.loans = value;
    }

    public Object getNumberOfLots() {
        return numberOfLots;
    }

    public void setNumberOfLots(Object value) {
        this.numberOfLots = value;
    }

    public Integer getNumberOfObjects() {
        return numberOfObjects;
    }

    public void setNumberOfObjects(Integer value) {
        this.numberOfObjects = value;
    }

    public PenaltyDefinition getPenalty() {
        return penalty;
    }

    public void setPenalty(PenaltyDefinition value) {
        this.penalty = value;
    }

    public PolicyHolders getPolicyHolders() {
        return policyHolders;
    }

    public void setPolicyHolders(PolicyHolders value) {
        this.policyHolders = value;
    }

    public PreviousAgreement getPreviousAgreement() {
        return previousAgreement;
    }

    public void setPreviousAgreement(PreviousAgreement value) {
        this.previousAgreement = value;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String value) {
        this.project = value;
    }

    public Signatures getSignatures() {
        return signatures;
    }

    public void setSignatures(Signatures value) {
        this.signatures = value;
    }
}
