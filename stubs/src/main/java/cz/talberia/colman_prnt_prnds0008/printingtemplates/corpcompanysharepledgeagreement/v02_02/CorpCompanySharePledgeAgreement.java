package cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_02;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.bankaddress.BankAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.PenaltyDefinition;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.Loans;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.signature.Signatures;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpCompanySharePledgeAgreement", propOrder = {"agreementDate", "agreementNumber", "banAlienation", "banPledge", "bankAddress", "clients", "coDebtors", "collateralProviders", "company", "companyOrigin", "contractName", "currentContractAgreementNumber", "directSaleClarification", "evaluationDays", "loans", "newCivilCode", "otherPledge", "penalty", "prnPledgeRank", "signatures", "statementData", "subjectToContractRegister"})
public class CorpCompanySharePledgeAgreement {

    @XmlElement(name = "agreementDate")
    protected XMLGregorianCalendar agreementDate;
    @XmlElement(name = "agreementNumber")
    protected String agreementNumber;
    @XmlElement(name = "banAlienation")
    protected Boolean banAlienation;
    @XmlElement(name = "banPledge")
    protected Boolean banPledge;
    @XmlElement(name = "bankAddress")
    protected BankAddress bankAddress;
    @XmlElement(name = "clients")
    protected Clients clients;
    @XmlElement(name = "coDebtors")
    protected CoDebtors coDebtors;
    @XmlElement(name = "collateralProviders")
    protected CollateralProviders collateralProviders;
    @XmlElement(name = "company")
    protected Company company;
    @XmlElement(name = "companyOrigin")
    protected String companyOrigin;
    @XmlElement(name = "contractName")
    protected String contractName;
    @XmlElement(name = "currentContractAgreementNumber")
    protected String currentContractAgreementNumber;
    @XmlElement(name = "directSaleClarification")
    protected String directSaleClarification;
    @XmlElement(name = "evaluationDays")
    protected Integer evaluationDays;
    @XmlElement(name = "loans")
    protected Loans loans;
    @XmlElement(name = "newCivilCode")
    protected String newCivilCode;
    @XmlElement(name = "otherPledge")
    protected Boolean otherPledge;
    @XmlElement(name = "penalty")
    protected PenaltyDefinition penalty;
    @XmlElement(name = "prnPledgeRank")
    protected String prnPledgeRank;
    @XmlElement(name = "signatures")
    protected Signatures signatures;
    @XmlElement(name = "statementData")
    protected XMLGregorianCalendar statementData;
    @XmlElement(name = "subjectToContractRegister")
    protected Boolean subjectToContractRegister;

    public XMLGregorianCalendar getAgreementDate() {
        return agreementDate;
    }

    public void setAgreementDate(XMLGregorianCalendar value) {
        this.agreementDate = value;
    }

    public String getAgreementNumber() {
        return agreementNumber;
    }

    public void setAgreementNumber(String value) {
        this.agreementNumber = value;
    }

    public Boolean isBanAlienation() {
        return banAlienation;
    }

    public void setBanAlienation(Boolean value) {
        this.banAlienation = value;
    }

    public Boolean isBanPledge() {
        return banPledge;
    }

    public void setBanPledge(Boolean value) {
        this.banPledge = value;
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

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company value) {
        this.company = value;
    }

    public String getCompanyOrigin() {
        return companyOrigin;
    }

    public void setCompanyOrigin(String value) {
        this.companyOrigin = value;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String value) {
        this.contractName = value;
    }

    public String getCurrentContractAgreementNumber() {
        return currentContractAgreementNumber;
    }

    public void setCurrentContractAgreementNumber(String value) {
        this.currentContractAgreementNumber = value;
    }

    public String getDirectSaleClarification() {
        return directSaleClarification;
    }

    public void setDirectSaleClarification(String value) {
        this.directSaleClarification = value;
    }

    public Integer getEvaluationDays() {
        return evaluationDays;
    }

    public void setEvaluationDays(Integer value) {
        this.evaluationDays = value;
    }

    public Loans getLoans() {
        return loans;
    }

    public void setLoans(Loans value) {
        this.loans = value;
    }

    public String getNewCivilCode() {
        return newCivilCode;
    }

    public void setNewCivilCode(String value) {
        this.newCivilCode = value;
    }

    public Boolean isOtherPledge() {
        return otherPledge;
    }

    public void setOtherPledge(Boolean value) {
        this.otherPledge = value;
    }

    public PenaltyDefinition getPenalty() {
        return penalty;
    }

    public void setPenalty(PenaltyDefinition value) {
        this.penalty = value;
    }

    public String getPrnPledgeRank() {
        return prnPledgeRank;
    }

    public void setPrnPledgeRank(String value) {
        this.prnPledgeRank = value;
    }

    public Signatures getSignatures() {
        return signatures;
    }

    public void setSignatures(Signatures value) {
        this.signatures = value;
    }

    public XMLGregorianCalendar getStatementData() {
        return statementData;
    }

    public void setStatementData(XMLGregorianCalendar value) {
        this.statementData = value;
    }

    public Boolean isSubjectToContractRegister() {
        return subjectToContractRegister;
    }

    public void setSubjectToContractRegister(Boolean value) {
        this.subjectToContractRegister = value;
    }
}
