package cz.talberia.colman_prnt_prnds0012.printingtemplates.corpsubordinationagreement.v02_02;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.bankaddress.BankAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.Loans;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.signature.Signatures;
import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpSubordinationAgreement", propOrder = {"agreementNumber", "bankAddress", "clients", "coDebtors", "collateralProviders", "loans", "receivablesAmount", "receivablesCurrency", "receivablesOriginDate", "signatures", "subjectToContractRegister", "subordinateContracts", "surchargeAgreement", "surchargeAmount", "surchargeContractDate", "surchargeCurrency", "surchargeRefundDecisionDate"})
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
    @XmlElement(name = "loans")
    protected Loans loans;
    @XmlElement(name = "receivablesAmount")
    protected BigDecimal receivablesAmount;
    @XmlElement(name = "receivablesCurrency")
    protected String receivablesCurrency;
    @XmlElement(name = "receivablesOriginDate")
    protected XMLGregorianCalendar receivablesOriginDate;
    @XmlElement(name = "signatures")
    protected Signatures signatures;
    @XmlElement(name = "subjectToContractRegister")
    protected Boolean subjectToContractRegister;
    @XmlElement(name = "subordinateContracts")
    protected SubordinateContracts subordinateContracts;
    @XmlElement(name = "surchargeAgreement")
    protected String surchargeAgreement;
    @XmlElement(name = "surchargeAmount")
    protected BigDecimal surchargeAmount;
    @XmlElement(name = "surchargeContractDate")
    protected XMLGregorianCalendar surchargeContractDate;
    @XmlElement(name = "surchargeCurrency")
    protected String surchargeCurrency;
    @XmlElement(name = "surchargeRefundDecisionDate")
    protected XMLGregorianCalendar surchargeRefundDecisionDate;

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

    public Loans getLoans() {
        return loans;
    }

    public void setLoans(Loans value) {
        this.loans = value;
    }

    public BigDecimal getReceivablesAmount() {
        return receivablesAmount;
    }

    public void setReceivablesAmount(BigDecimal value) {
        this.receivablesAmount = value;
    }

    public String getReceivablesCurrency() {
        return receivablesCurrency;
    }

    public void setReceivablesCurrency(String value) {
        this.receivablesCurrency = value;
    }

    public XMLGregorianCalendar getReceivablesOriginDate() {
        return receivablesOriginDate;
    }

    public void setReceivablesOriginDate(XMLGregorianCalendar value) {
        this.receivablesOriginDate = value;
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

    public SubordinateContracts getSubordinateContracts() {
        return subordinateContracts;
    }

    public void setSubordinateContracts(SubordinateContracts value) {
        this.subordinateContracts = value;
    }

    public String getSurchargeAgreement() {
        return surchargeAgreement;
    }

    public void setSurchargeAgreement(String value) {
        this.surchargeAgreement = value;
    }

    public BigDecimal getSurchargeAmount() {
        return surchargeAmount;
    }

    public void setSurchargeAmount(BigDecimal value) {
        this.surchargeAmount = value;
    }

    public XMLGregorianCalendar getSurchargeContractDate() {
        return surchargeContractDate;
    }

    public void setSurchargeContractDate(XMLGregorianCalendar value) {
        this.surchargeContractDate = value;
    }

    public String getSurchargeCurrency() {
        return surchargeCurrency;
    }

    public void setSurchargeCurrency(String value) {
        this.surchargeCurrency = value;
    }

    public XMLGregorianCalendar getSurchargeRefundDecisionDate() {
        return surchargeRefundDecisionDate;
    }

    public void setSurchargeRefundDecisionDate(XMLGregorianCalendar value) {
        this.surchargeRefundDecisionDate = value;
    }
}
