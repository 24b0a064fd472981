package cz.talberia.colman_prnt_prnds0012.printingtemplates.corpsubordinationagreement.v02_01;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.bankaddress.BankAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.Loans;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.signature.Signatures;
import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpSubordinationAgreement", propOrder = {"agreementNumber", "bankAddress", "clients", "coDebtors", "collateralProviders", "contractDate", "contractIdentification", "limitAmount", "limitCurrency", "loans", "receivablesDate", "receivablesType", "signatures"})
public class CorpSubordinationAgreement {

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
    @XmlElement(name = "contractDate")
    protected XMLGregorianCalendar contractDate;
    @XmlElement(name = "contractIdentification")
    protected String contractIdentification;
    @XmlElement(name = "limitAmount")
    protected BigDecimal limitAmount;
    @XmlElement(name = "limitCurrency")
    protected String limitCurrency;
    @XmlElement(name = "loans")
    protected Loans loans;
    @XmlElement(name = "receivablesDate")
    protected XMLGregorianCalendar receivablesDate;
    @XmlElement(name = "receivablesType")
    protected String receivablesType;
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

    public CollateralProviders getCollateralProviders() {
        return collateralProviders;
    }

    public void setCollateralProviders(CollateralProviders value) {
        this.collateralProviders = value;
    }

    public XMLGregorianCalendar getContractDate() {
        return contractDate;
    }

    public void setContractDate(XMLGregorianCalendar value) {
        this.contractDate = value;
    }

    public String getContractIdentification() {
        return contractIdentification;
    }

    public void setContractIdentification(String value) {
        this.contractIdentification = value;
    }

    public BigDecimal getLimitAmount() {
        return limitAmount;
    }

    public void setLimitAmount(BigDecimal value) {
        this.limitAmount = value;
    }

    public String getLimitCurrency() {
        return limitCurrency;
    }

    public void setLimitCurrency(String value) {
        this.limitCurrency = value;
    }

    public Loans getLoans() {
        return loans;
    }

    public void setLoans(Loans value) {
        this.loans = value;
    }

    public XMLGregorianCalendar getReceivablesDate() {
        return receivablesDate;
    }

    public void setReceivablesDate(XMLGregorianCalendar value) {
        this.receivablesDate = value;
    }

    public String getReceivablesType() {
        return receivablesType;
    }

    public void setReceivablesType(String value) {
        this.receivablesType = value;
    }

    public Signatures getSignatures() {
        return signatures;
    }

    public void setSignatures(Signatures value) {
        this.signatures = value;
    }
}
