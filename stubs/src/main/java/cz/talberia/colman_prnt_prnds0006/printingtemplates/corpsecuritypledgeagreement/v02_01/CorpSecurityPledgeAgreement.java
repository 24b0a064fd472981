package cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_01;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.bankaddress.BankAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.Loans;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.PenaltyDefinition;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.security.security.SecurityPledgeShareBlock;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.signature.Signatures;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpSecurityPledgeAgreement", propOrder = {"administrators", "agreementDate", "agreementNumber", "bankAddress", "clients", "coDebtors", "collateralProviders", "custodians", "earnings", "emitterConsent", "emitters", "loans", "penalty", "securityBlock", "shareholdersMeetingDate", "signatures"})
public class CorpSecurityPledgeAgreement {

    @XmlElement(name = "administrators")
    protected Administrators administrators;
    @XmlElement(name = "agreementDate")
    protected XMLGregorianCalendar agreementDate;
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
    @XmlElement(name = "custodians")
    protected Custodians custodians;
    @XmlElement(name = "earnings")
    protected Boolean earnings;
    @XmlElement(name = "emitterConsent")
    protected Boolean emitterConsent;
    @XmlElement(name = "emitters")
    protected Emitters emitters;
    @XmlElement(name = "loans")
    protected Loans loans;
    @XmlElement(name = "penalty")
    protected PenaltyDefinition penalty;
    @XmlElement(name = "securityBlock")
    protected List<SecurityPledgeShareBlock> securityBlock;
    @XmlElement(name = "shareholdersMeetingDate")
    protected XMLGregorianCalendar shareholdersMeetingDate;
    @XmlElement(name = "signatures")
    protected Signatures signatures;

    public Administrators getAdministrators() {
        return administrators;
    }

    public void setAdministrators(Administrators value) {
        this.administrators = value;
    }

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

    public Custodians getCustodians() {
        return custodians;
    }

    public void setCustodians(Custodians value) {
        this.custodians = value;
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

    public Emitters getEmitters() {
        return emitters;
    }

    public void setEmitters(Emitters value) {
        this.emitters = value;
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

    public List<SecurityPledgeShareBlock> getSecurityBlock() {
        if (securityBlock == null) {
            securityBlock = new ArrayList<>();
        }
        return this.securityBlock;
    }

    public XMLGregorianCalendar getShareholdersMeetingDate() {
        return shareholdersMeetingDate;
    }

    public void setShareholdersMeetingDate(XMLGregorianCalendar value) {
        this.shareholdersMeetingDate = value;
    }

    public Signatures getSignatures() {
        return signatures;
    }

    public void setSignatures(Signatures value) {
        this.signatures = value;
    }
}
