package cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_01;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.bankaddress.BankAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.Loans;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.PenaltyDefinition;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.signature.Signatures;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpBondPledgeAgreement", propOrder = {"accountNumber", "agreementNumber", "bankAddress", "bondBlock", "clients", "coDebtors", "collateralProviders", "earnings", "emitterConsent", "evidence", "loans", "otherPledges", "penalty", "signatures"})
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
    @XmlElement(name = "earnings")
    protected Boolean earnings;
    @XmlElement(name = "emitterConsent")
    protected Boolean emitterConsent;
    @XmlElement(name = "evidence")
    protected String evidence;
    @XmlElement(name = "loans")
    protected Loans loans;
    @XmlElement(name = "otherPledges")
    protected ThirdPartyPledges otherPledges;
    @XmlElement(name = "penalty")
    protected PenaltyDefinition penalty;
    @XmlElement(name = "signatures")
    protected Signatures signatures;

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

    public Boolean isEarnings() {
        return earnings;
    }

    public void setEarnings(Boolean value) {
        this.earnings = value;
    }

    public Boolean isEmitterConsent() {
        return emitterConsent;
    }

    public void setEmitterConsent(Boolean value) {
        this.emitterConsent = value;
    }

    public String getEvidence() {
        return evidence;
    }

    public void setEvidence(String value) {
        this.evidence = value;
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

    public Signatures getSignatures() {
        return signatures;
    }

    public void setSignatures(Signatures value) {
        this.signatures = value;
    }
}
