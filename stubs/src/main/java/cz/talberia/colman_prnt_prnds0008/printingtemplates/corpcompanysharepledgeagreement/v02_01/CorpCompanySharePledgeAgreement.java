package cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_01;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.bankaddress.BankAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.Loans;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.PenaltyDefinition;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.signature.Signatures;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpCompanySharePledgeAgreement", propOrder = {"agreementDate", "agreementNumber", "banAlienation", "banPledge", "bankAddress", "clients", "coDebtors", "collateralProviders", "companyShare", "loans", "newCivilCode", "otherPledge", "penalty", "pledgeShares", "signatures", "statementDate"})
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
    @XmlElement(name = "companyShare")
    protected CompanyShare companyShare;
    @XmlElement(name = "loans")
    protected Loans loans;
    @XmlElement(name = "newCivilCode")
    protected String newCivilCode;
    @XmlElement(name = "otherPledge")
    protected Boolean otherPledge;
    @XmlElement(name = "penalty")
    protected PenaltyDefinition penalty;
    @XmlElement(name = "pledgeShares")
    protected PledgeShares pledgeShares;
    @XmlElement(name = "signatures")
    protected Signatures signatures;
    @XmlElement(name = "statementDate")
    protected XMLGregorianCalendar statementDate;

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

    public CompanyShare getCompanyShare() {
        return companyShare;
    }

    public void setCompanyShare(CompanyShare value) {
        this.companyShare = value;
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

    public PledgeShares getPledgeShares() {
        return pledgeShares;
    }

    public void setPledgeShares(PledgeShares value) {
        this.pledgeShares = value;
    }

    public Signatures getSignatures() {
        return signatures;
    }

    public void setSignatures(Signatures value) {
        this.signatures = value;
    }

    public XMLGregorianCalendar getStatementDate() {
        return statementDate;
    }

    public void setStatementDate(XMLGregorianCalendar value) {
        this.statementDate = value;
    }
}
