package cz.talberia.colman_prnt_prnds0009.printingtemplates.corpaccountpledgeagreement.v02_01;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.bankaddress.BankAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.Loans;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.PenaltyDefinition;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.signature.Signatures;
import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpAccountPledgeAgreement", propOrder = {"accounts", "agreementNumber", "bankAddress", "clients", "coDebtors", "collateralProviders", "extRegistrNeeded", "loans", "minBalance", "negativePledge", "penalty", "signatures"})
public class CorpAccountPledgeAgreement {

    @XmlElement(name = "accounts")
    protected BankAccounts accounts;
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
    @XmlElement(name = "extRegistrNeeded")
    protected Boolean extRegistrNeeded;
    @XmlElement(name = "loans")
    protected Loans loans;
    @XmlElement(name = "minBalance")
    protected BigDecimal minBalance;
    @XmlElement(name = "negativePledge")
    protected Boolean negativePledge;
    @XmlElement(name = "penalty")
    protected PenaltyDefinition penalty;
    @XmlElement(name = "signatures")
    protected Signatures signatures;

    public BankAccounts getAccounts() {
        return accounts;
    }

    public void setAccounts(BankAccounts value) {
        this.accounts = value;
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

    public Boolean isExtRegistrNeeded() {
        return extRegistrNeeded;
    }

    public void setExtRegistrNeeded(Boolean value) {
        this.extRegistrNeeded = value;
    }

    public Loans getLoans() {
        return loans;
    }

    public void setLoans(Loans value) {
        this.loans = value;
    }

    public BigDecimal getMinBalance() {
        return minBalance;
    }

    public void setMinBalance(BigDecimal value) {
        this.minBalance = value;
    }

    public Boolean isNegativePledge() {
        return negativePledge;
    }

    public void setNegativePledge(Boolean value) {
        this.negativePledge = value;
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
