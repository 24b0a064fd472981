package cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_02;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.bankaddress.BankAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.PenaltyDefinition;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.Loans;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.signature.Signatures;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpBondPledgeAgreement", propOrder = {"accountNumber", "agreementNumber", "bankAddress", "bondBlock", "clients", "coDebtors", "collateralProviders", "directSaleClarification", "emittersConsentRequired", "evaluationDays", "evidence", "includingEarning", "loans", "otherPledges", "penalty", "prnPledgeRank", "signatures", "subjectToContractRegister"})
public class CorpBondPledgeAgreement {

    @XmlElement(name = "accountNumber")
    protected String accountNumber;
    @XmlElement(name = "agreementNumber")
    protected String agreementNumber;
    @XmlElement(name = "bankAddress")
    protected BankAddress bankAddress;
    @XmlElement(name = "bondBlock")
    protected BondPledgeShareBlock bondBlock;
    @XmlElement(name = "clients")
    protected Clients clients;
    @XmlElement(name = "coDebtors")
    protected CoDebtors coDebtors;
    @XmlElement(name = "collateralProviders")
    protected CollateralProviders collateralProviders;
    @XmlElement(name = "directSaleClarification")
    protected String directSaleClarification;
    @XmlElement(name = "emittersConsentRequired")
    protected Boolean emittersConsentRequired;
    @XmlElement(name = "evaluationDays")
    protected Integer evaluationDays;
    @XmlElement(name = "evidence")
    protected String evidence;
    @XmlElement(name = "includingEarning")
    protected Boolean includingEarning;
    @XmlElement(name = "loans")
    protected Loans loans;
    @XmlElement(name = "otherPledges")
    protected ThirdPartyPledges otherPledges;
    @XmlElement(name = "penalty")
    protected PenaltyDefinition penalty;
    @XmlElement(name = "prnPledgeRank")
    protected String prnPledgeRank;
    @XmlElement(name = "signatures")
    protected Signatures signatures;
    @XmlElement(name = "subjectToContractRegister")
    protected Boolean subjectToContractRegister;

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String value) {
        this.accountNumber = value;
    }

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

    public BondPledgeShareBlock getBondBlock() {
        return bondBlock;
    }

    public void setBondBlock(BondPledgeShareBlock value) {
        this.bondBlock = value;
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

    public String getDirectSaleClarification() {
        return directSaleClarification;
    }

    public void setDirectSaleClarification(String value) {
        this.directSaleClarification = value;
    }

    public Boolean isEmittersConsentRequired() {
        return emittersConsentRequired;
    }

    public void setEmittersConsentRequired(Boolean value) {
        this.emittersConsentRequired = value;
    }

    public Integer getEvaluationDays() {
        return evaluationDays;
    }

    public void setEvaluationDays(Integer value) {
        this.evaluationDays = value;
    }

    public String getEvidence() {
        return evidence;
    }

    public void setEvidence(String value) {
        this.evidence = value;
    }

    public Boolean isIncludingEarning() {
        return includingEarning;
    }

    public void setIncludingEarning(Boolean value) {
        this.includingEarning = value;
    }

    public Loans getLoans() {
        return loans;
    }

    public void setLoans(Loans value) {
        this.loans = value;
    }

    public ThirdPartyPledges getOtherPledges() {
        return otherPledges;
    }

    public void setOtherPledges(ThirdPartyPledges value) {
        this.otherPledges = value;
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

    public Boolean isSubjectToContractRegister() {
        return subjectToContractRegister;
    }

    public void setSubjectToContractRegister(Boolean value) {
        this.subjectToContractRegister = value;
    }
}
