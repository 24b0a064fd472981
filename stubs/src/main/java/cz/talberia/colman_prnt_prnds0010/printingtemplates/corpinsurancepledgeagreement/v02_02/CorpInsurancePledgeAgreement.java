package cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.bankaddress.BankAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.PenaltyDefinition;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.Loans;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.signature.Signatures;
import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpInsurancePledgeAgreement", propOrder = {"agreementNumber", "bankAddress", "clients", "coDebtors", "coInsurers", "coOwners", "collateralProviders", "documentSegment", "evidenceNumber", "insuranceAgreement", "insuranceCompanies", "insuranceObjectDescription", "insurancePledgeContract", "loans", "lotsDescription", "penalty", "policyHolders", "prnAnnouncementForCoInsurer", "prnNumberOfLots", "prnNumberOfObjects", "prnPledgeRank", "prnProjectDescription", "signatures", "subjectToContractRegister"})
public class CorpInsurancePledgeAgreement {

    @XmlElement(name = "agreementNumber")
    protected String agreementNumber;
    @XmlElement(name = "bankAddress")
    protected BankAddress bankAddress;
    @XmlElement(name = "clients")
    protected Clients clients;
    @XmlElement(name = "coDebtors")
    protected CoDebtors coDebtors;
    @XmlElement(name = "coInsurers")
    protected CoInsurer coInsurers;
    @XmlElement(name = "coOwners")
    protected CoOwners coOwners;
    @XmlElement(name = "collateralProviders")
    protected CollateralProviders collateralProviders;
    @XmlElement(name = "documentSegment")
    protected String documentSegment;
    @XmlElement(name = "evidenceNumber")
    protected String evidenceNumber;
    @XmlElement(name = "insuranceAgreement")
    protected InsuranceAgreement insuranceAgreement;
    @XmlElement(name = "insuranceCompanies")
    protected InsuranceCompanies insuranceCompanies;
    @XmlElement(name = "insuranceObjectDescription")
    protected String insuranceObjectDescription;
    @XmlElement(name = "insurancePledgeContract")
    protected InsurancePledgeContract insurancePledgeContract;
    @XmlElement(name = "loans")
    protected Loans loans;
    @XmlElement(name = "lotsDescription")
    protected String lotsDescription;
    @XmlElement(name = "penalty")
    protected PenaltyDefinition penalty;
    @XmlElement(name = "policyHolders")
    protected PolicyHolders policyHolders;
    @XmlElement(name = "prnAnnouncementForCoInsurer")
    protected String prnAnnouncementForCoInsurer;
    @XmlElement(name = "prnNumberOfLots")
    protected BigDecimal prnNumberOfLots;
    @XmlElement(name = "prnNumberOfObjects")
    protected BigDecimal prnNumberOfObjects;
    @XmlElement(name = "prnPledgeRank")
    protected String prnPledgeRank;
    @XmlElement(name = "prnProjectDescription")
    protected String prnProjectDescription;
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

    public CoInsurer getCoInsurers() {
        return coInsurers;
    }

    public void setCoInsurers(CoInsurer value) {
        this.coInsurers = value;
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

    public String getInsuranceObjectDescription() {
        return insuranceObjectDescription;
    }

    public void setInsuranceObjectDescription(String value) {
        this.insuranceObjectDescription = value;
    }

    public InsurancePledgeContract getInsurancePledgeContract() {
        return insurancePledgeContract;
    }

    public void setInsurancePledgeContract(InsurancePledgeContract value) {
        this.insurancePledgeContract = value;
    }

    public Loans getLoans() {
        return loans;
    }

    public void setLoans(Loans value) {
        this.loans = value;
    }

    public String getLotsDescription() {
        return lotsDescription;
    }

    public void setLotsDescription(String value) {
        this.lotsDescription = value;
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

    public String getPrnAnnouncementForCoInsurer() {
        return prnAnnouncementForCoInsurer;
    }

    public void setPrnAnnouncementForCoInsurer(String value) {
        this.prnAnnouncementForCoInsurer = value;
    }

    public BigDecimal getPrnNumberOfLots() {
        return prnNumberOfLots;
    }

    public void setPrnNumberOfLots(BigDecimal value) {
        this.prnNumberOfLots = value;
    }

    public BigDecimal getPrnNumberOfObjects() {
        return prnNumberOfObjects;
    }

    public void setPrnNumberOfObjects(BigDecimal value) {
        this.prnNumberOfObjects = value;
    }

    public String getPrnPledgeRank() {
        return prnPledgeRank;
    }

    public void setPrnPledgeRank(String value) {
        this.prnPledgeRank = value;
    }

    public String getPrnProjectDescription() {
        return prnProjectDescription;
    }

    public void setPrnProjectDescription(String value) {
        this.prnProjectDescription = value;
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
