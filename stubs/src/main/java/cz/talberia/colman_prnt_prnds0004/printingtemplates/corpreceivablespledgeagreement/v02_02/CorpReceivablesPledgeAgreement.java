package cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_02;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.bankaddress.BankAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.PenaltyDefinition;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.Loans;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.signature.Signatures;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpReceivablesPledgeAgreement", propOrder = {"accounts", "agreementNumber", "bankAddress", "clients", "coDebtors", "collateralProviders", "directSaleClarification", "inWritting", "loans", "numberOfTradeAgreements", "openPledge", "penalty", "pledgeRank", "proposalDay", "signatures", "subdebtorForeigner", "subjectToContractRegister", "term", "thirdPartyPledges"})
public class CorpReceivablesPledgeAgreement {

    @XmlElement(name = "accounts")
    protected List<Accounts> accounts;
    @XmlElement(name = "agreementNumber")
    protected String agreementNumber;
    @XmlElement(name = "bankAddress")
    protected BankAddress bankAddress;
    @XmlElement(name = "clients")
    protected Clients clients;
    @XmlElement(name = "coDebtors")
    protected CoDebtors coDebtors;
    @XmlElement(name = "collateralProviders")
    protected CollatteralProviders collateralProviders;
    @XmlElement(name = "directSaleClarification")
    protected String directSaleClarification;
    @XmlElement(name = "inWritting")
    protected String inWritting;
    @XmlElement(name = "loans")
    protected Loans loans;
    @XmlElement(name = "numberOfTradeAgreements")
    protected Integer numberOfTradeAgreements;
    @XmlElement(name = "openPledge")
    protected Boolean openPledge;
    @XmlElement(name = "penalty")
    protected PenaltyDefinition penalty;
    @XmlElement(name = "pledgeRank")
    protected String pledgeRank;
    @XmlElement(name = "proposalDay")
    protected String proposalDay;
    @XmlElement(name = "signatures")
    protected Signatures signatures;
    @XmlElement(name = "subdebtorForeigner")
    protected String subdebtorForeigner;
    @XmlElement(name = "subjectToContractRegister")
    protected Boolean subjectToContractRegister;
    @XmlElement(name = "term")
    protected String term;
    @XmlElement(name = "thirdPartyPledges")
    protected ThirdPartyPledges thirdPartyPledges;

    public List<Accounts> getAccounts() {
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
        return this.accounts;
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

    public String getDirectSaleClarification() {
        return directSaleClarification;
    }

    public void setDirectSaleClarification(String value) {
        this.directSaleClarification = value;
    }

    public String getInWritting() {
        return inWritting;
    }

    public void setInWritting(String value) {
        this.inWritting = value;
    }

    public Loans getLoans() {
        return loans;
    }

    public void setLoans(Loans value) {
        this.loans = value;
    }

    public Integer getNumberOfTradeAgreements() {
        return numberOfTradeAgreements;
    }

    public void setNumberOfTradeAgreements(Integer value) {
        this.numberOfTradeAgreements = value;
    }

    public Boolean isOpenPledge() {
        return openPledge;
    }

    public void setOpenPledge(Boolean value) {
        this.openPledge = value;
    }

    public PenaltyDefinition getPenalty() {
        return penalty;
    }

    public void setPenalty(PenaltyDefinition value) {
        this.penalty = value;
    }

    public String getPledgeRank() {
        return pledgeRank;
    }

    public void setPledgeRank(String value) {
        this.pledgeRank = value;
    }

    public String getProposalDay() {
        return proposalDay;
    }

    public void setProposalDay(String value) {
        this.proposalDay = value;
    }

    public Signatures getSignatures() {
        return signatures;
    }

    public void setSignatures(Signatures value) {
        this.signatures = value;
    }

    public String getSubdebtorForeigner() {
        return subdebtorForeigner;
    }

    public void setSubdebtorForeigner(String value) {
        this.subdebtorForeigner = value;
    }

    public Boolean isSubjectToContractRegister() {
        return subjectToContractRegister;
    }

    public void setSubjectToContractRegister(Boolean value) {
        this.subjectToContractRegister = value;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String value) {
        this.term = value;
    }

    public ThirdPartyPledges getThirdPartyPledges() {
        return thirdPartyPledges;
    }

    public void setThirdPartyPledges(ThirdPartyPledges value) {
        this.thirdPartyPledges = value;
    }
}
