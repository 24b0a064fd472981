package cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_02;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.bankaddress.BankAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.PenaltyDefinition;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.Loans;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.security.SecurityPledgeShareBlock;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.signature.Signatures;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpSecurityPledgeAgreement", propOrder = {"administrators", "agreementDate", "agreementNumber", "bankAddress", "clients", "coDebtors", "collateralProviders", "custodians", "directSaleClarification", "emitters", "emittersConsentRequired", "evaluationDays", "includingEarning", "loans", "numberOfExtraCopies", "otherPledge", "otherPledges", "penalty", "prnPledgeRank", "propertyAccounts", "securityBlock", "shareholdersMeetingDate", "signatures", "subjectToContractRegister"})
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
    @XmlElement(name = "directSaleClarification")
    protected String directSaleClarification;
    @XmlElement(name = "emitters")
    protected Emitters emitters;
    @XmlElement(name = "emittersConsentRequired")
    protected Boolean emittersConsentRequired;
    @XmlElement(name = "evaluationDays")
    protected Integer evaluationDays;
    @XmlElement(name = "includingEarning")
    protected Boolean includingEarning;
    @XmlElement(name = "loans")
    protected Loans loans;
    @XmlElement(name = "numberOfExtraCopies")
    protected Integer numberOfExtraCopies;
    @XmlElement(name = "otherPledge")
    protected Boolean otherPledge;
    @XmlElement(name = "otherPledges")
    protected ThirdPartyPledges otherPledges;
    @XmlElement(name = "penalty")
    protected PenaltyDefinition penalty;
    @XmlElement(name = "prnPledgeRank")
    protected String prnPledgeRank;
    @XmlElement(name = "propertyAccounts")
    protected PropertyAccounts propertyAccounts;
    @XmlElement(name = "securityBlock")
    protected List<SecurityPledgeShareBlock> securityBlock;
    @XmlElement(name = "shareholdersMeetingDate")
    protected XMLGregorianCalendar shareholdersMeetingDate;
    @XmlElement(name = "signatures")
    protected Signatures signatures;
    @XmlElement(name = "subjectToContractRegister")
    protected Boolean subjectToContractRegister;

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

    public String getDirectSaleClarification() {
        return directSaleClarification;
    }

    public void setDirectSaleClarification(String value) {
        this.directSaleClarification = value;
    }

    public Emitters getEmitters() {
        return emitters;
    }

    public void setEmitters(Emitters value) {
        this.emitters = value;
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

    public Integer getNumberOfExtraCopies() {
        return numberOfExtraCopies;
    }

    public void setNumberOfExtraCopies(Integer value) {
        this.numberOfExtraCopies = value;
    }

    public Boolean isOtherPledge() {
        return otherPledge;
    }

    public void setOtherPledge(Boolean value) {
        this.otherPledge = value;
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

    public PropertyAccounts getPropertyAccounts() {
        return propertyAccounts;
    }

    public void setPropertyAccounts(PropertyAccounts value) {
        this.propertyAccounts = value;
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

    public Boolean isSubjectToContractRegister() {
        return subjectToContractRegister;
    }

    public void setSubjectToContractRegister(Boolean value) {
        this.subjectToContractRegister = value;
    }
}
