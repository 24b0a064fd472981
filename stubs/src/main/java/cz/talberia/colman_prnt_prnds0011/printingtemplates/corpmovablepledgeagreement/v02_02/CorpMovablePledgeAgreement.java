/*
 * Holds the agreement's data as a JAXB-bound bean. Field access means JAXB reads and writes the
 * protected fields directly, and propOrder fixes the XML element order to the listed sequence.
 * Every accessor is a plain get or set with no checks, so any field may be null. The Boolean
 * values from isExtRegistrNeeded and isSubjectToContractRegister, and the Integer evaluationDays,
 * must be null-tested before unboxing.
 */
package cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_02;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.bankaddress.BankAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.PenaltyDefinition;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.Loans;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorpMovablePledgeAgreement", propOrder = {"agreementName", "agreementNumber", "bankAddress", "clients", "coDebtors", "collateralProviders", "directSaleClarification", "evaluationDays", "extRegistrNeeded", "items", "loans", "movableType", "otherPledges", "ownershipType", "penalty", "prnPledgeRank", "propertyRestriction", "publicRegister", "retentionTitle", "signatureDate", "subjectToContractRegister", "suppliers"})
public class CorpMovablePledgeAgreement {

    @XmlElement(name = "agreementName")
    protected String agreementName;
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
    @XmlElement(name = "directSaleClarification")
    protected String directSaleClarification;
    @XmlElement(name = "evaluationDays")
    protected Integer evaluationDays;
    @XmlElement(name = "extRegistrNeeded")
    protected Boolean extRegistrNeeded;
    @XmlElement(name = "items")
    protected MovableItems items;
    @XmlElement(name = "loans")
    protected Loans loans;
    @XmlElement(name = "movableType")
    protected String movableType;
    @XmlElement(name = "otherPledges")
    protected ThirdPartyPledges otherPledges;
    @XmlElement(name = "ownershipType")
    protected String ownershipType;
    @XmlElement(name = "penalty")
    protected PenaltyDefinition penalty;
    @XmlElement(name = "prnPledgeRank")
    protected String prnPledgeRank;
    @XmlElement(name = "propertyRestriction")
    protected String propertyRestriction;
    @XmlElement(name = "publicRegister")
    protected String publicRegister;
    @XmlElement(name = "retentionTitle")
    protected String retentionTitle;
    @XmlElement(name = "signatureDate")
    protected XMLGregorianCalendar signatureDate;
    @XmlElement(name = "subjectToContractRegister")
    protected Boolean subjectToContractRegister;
    @XmlElement(name = "suppliers")
    protected Suppliers suppliers;

    public String getAgreementName() {
        return agreementName;
    }

    public void setAgreementName(String value) {
        this.agreementName = value;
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

    public String getDirectSaleClarification() {
        return directSaleClarification;
    }

    public void setDirectSaleClarification(String value) {
        this.directSaleClarification = value;
    }

    public Integer getEvaluationDays() {
        return evaluationDays;
    }

    public void setEvaluationDays(Integer value) {
        this.evaluationDays = value;
    }

    public Boolean isExtRegistrNeeded() {
        return extRegistrNeeded;
    }

    public void setExtRegistrNeeded(Boolean value) {
        this.extRegistrNeeded = value;
    }

    public MovableItems getItems() {
        return items;
    }

    public void setItems(MovableItems value) {
        this.items = value;
    }

    public Loans getLoans() {
        return loans;
    }

    public void setLoans(Loans value) {
        this.loans = value;
    }

    public String getMovableType() {
        return movableType;
    }

    public void setMovableType(String value) {
        this.movableType = value;
    }

    public ThirdPartyPledges getOtherPledges() {
        return otherPledges;
    }

    public void setOtherPledges(ThirdPartyPledges value) {
        this.otherPledges = value;
    }

    public String getOwnershipType() {
        return ownershipType;
    }

    public void setOwnershipType(String value) {
        this.ownershipType = value;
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

    public String getPropertyRestriction() {
        return propertyRestriction;
    }

    public void setPropertyRestriction(String value) {
        this.propertyRestriction = value;
    }

    public String getPublicRegister() {
        return publicRegister;
    }

    public void setPublicRegister(String value) {
        this.publicRegister = value;
    }

    public String getRetentionTitle() {
        return retentionTitle;
    }

    public void setRetentionTitle(String value) {
        this.retentionTitle = value;
    }

    public XMLGregorianCalendar getSignatureDate() {
        return signatureDate;
    }

    public void setSignatureDate(XMLGregorianCalendar value) {
        this.signatureDate = value;
    }

    public Boolean isSubjectToContractRegister() {
        return subjectToContractRegister;
    }

    public void setSubjectToContractRegister(Boolean value) {
        this.subjectToContractRegister = value;
    }

    public Suppliers getSuppliers() {
        return suppliers;
    }

    public void setSuppliers(Suppliers value) {
        this.suppliers = value;
    }
}
