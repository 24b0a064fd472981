package cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_02;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.bankaddress.BankAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.PenaltyDefinition;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.Loans;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.signature.Signatures;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpBlankBillOfExchangeAgreement", propOrder = {"agreementNumber", "avalists", "bankAddress", "boeCollaterals", "clients", "coDebtors", "collateralProviders", "csDocumentNumber", "currentContract", "documentSegment", "duid", "evidenceNumber", "loans", "penalty", "signatures", "subjectToContractRegister"})
public class CorpBlankBillOfExchangeAgreement {

    @XmlElement(name = "agreementNumber")
    protected String agreementNumber;
    @XmlElement(name = "avalists")
    protected Avalists avalists;
    @XmlElement(name = "bankAddress")
    protected BankAddress bankAddress;
    @XmlElement(name = "boeCollaterals")
    protected BoeCollaterals boeCollaterals;
    @XmlElement(name = "clients")
    protected Clients clients;
    @XmlElement(name = "coDebtors")
    protected CoDebtors coDebtors;
    @XmlElement(name = "collateralProviders")
    protected CollatteralProviders collateralProviders;
    @XmlElement(name = "csDocumentNumber")
    protected String csDocumentNumber;
    @XmlElement(name = "currentContract")
    protected CurrentContract currentContract;
    @XmlElement(name = "documentSegment")
    protected String documentSegment;
    @XmlElement(name = "duid")
    protected String duid;
    @XmlElement(name = "evidenceNumber")
    protected String evidenceNumber;
    @XmlElement(name = "loans")
    protected Loans loans;
    @XmlElement(name = "penalty")
    protected PenaltyDefinition penalty;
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

    public Avalists getAvalists() {
        return avalists;
    }

    public void setAvalists(Avalists value) {
        this.avalists = value;
    }

    public BankAddress getBankAddress() {
        return bankAddress;
    }

    public void setBankAddress(BankAddress value) {
        this.bankAddress = value;
    }

    public BoeCollaterals getBoeCollaterals() {
        return boeCollaterals;
    }

    public void setBoeCollaterals(BoeCollaterals value) {
        this.boeCollaterals = value;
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

    public CollatteralProviders getCollateralProviders() {
        return collateralProviders;
    }

    public void setCollateralProviders(CollatteralProviders value) {
        this.collateralProviders = value;
    }

    public String getCsDocumentNumber() {
        return csDocumentNumber;
    }

    public void setCsDocumentNumber(String value) {
        this.csDocumentNumber = value;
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

    public String getDuid() {
        return duid;
    }

    public void setDuid(String value) {
        this.duid = value;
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
