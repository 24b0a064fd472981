package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Collateral", propOrder = {"acceptableValue", "agreementNumber", "collateralAllocations", "collateralAsset", "collateralEligibility", "collateralId", "collateralProviders", "effectivenessDate", "elgbFUMaterDepend", "elgbIndependOnRepayLoan", "extRegistrationFrom", "forcedEffectivenessDate", "freeCollateralValue", "lienCreatedInfoDate", "limitFixedAmount", "limitFixedAmountBCCY", "limitFixedCurrency", "nominalValue", "note", "pledgeRegistrarEntryNo", "pledgeRegistrarName", "rank", "securingOtherFutureLoans", "signingDate", "subjectOfTheLoan", "syndicatedLoan", "validTo"})
public class Collateral {

    @XmlElement(name = "acceptableValue")
    protected BigDecimal acceptableValue;
    @XmlElement(name = "agreementNumber")
    protected String agreementNumber;
    @XmlElement(name = "collateralAllocations")
    protected CollateralAllocations collateralAllocations;
    @XmlElement(name = "collateralAsset")
    protected CollateralAssetId collateralAsset;
    @XmlElement(name = "collateralEligibility")
    protected Boolean collateralEligibility;
    @XmlElement(name = "collateralId")
    protected String collateralId;
    @XmlElement(name = "collateralProviders")
    protected CollateralProviders collateralProviders;
    @XmlElement(name = "effectivenessDate")
    protected XMLGregorianCalendar effectivenessDate;
    @XmlElement(name = "elgbFUMaterDepend")
    protected Boolean elgbFUMaterDepend;
    @XmlElement(name = "elgbIndependOnRepayLoan")
    protected Boolean elgbIndependOnRepayLoan;
    @XmlElement(name = "extRegistrationFrom")
    protected XMLGregorianCalendar extRegistrationFrom;
    @XmlElement(name = "forcedEffectivenessDate")
    protected XMLGregorianCalendar forcedEffectivenessDate;
    @XmlElement(name = "freeCollateralValue")
    protected BigDecimal freeCollateralValue;
    @XmlElement(name = "lienCreatedInfoDate")
    protected XMLGregorianCalendar lienCreatedInfoDate;
    @XmlElement(name = "limitFixedAmount")
    protected BigDecimal limitFixedAmount;
    @XmlElement(name = "limitFixedAmountBCCY")
    protected BigDecimal limitFixedAmountBCCY;
    @XmlElement(name = "limitFixedCurrency")
    protected String limitFixedCurrency;
    @XmlElement(name = "nominalValue")
    protected BigDecimal nominalValue;
    @XmlElement(name = "note")
    protected String note;
    @XmlElement(name = "pledgeRegistrarEntryNo")
    protected String pledgeRegistrarEntryNo;
    @XmlElement(name = "pledgeRegistrarName")
    protected String pledgeRegistrarName;
    @XmlElement(name = "rank")
    protected BigDecimal rank;
    @XmlElement(name = "securingOtherFutureLoans")
    protected String securingOtherFutureLoans;
    @XmlElement(name = "signingDate")
    protected XMLGregorianCalendar signingDate;
    @XmlElement(name = "subjectOfTheLoan")
    protected Boolean subjectOfTheLoan;
    @XmlElement(name = "syndicatedLoan")
    protected Boolean syndicatedLoan;
    @XmlElement(name = "validTo")
    protected XMLGregorianCalendar validTo;

    public BigDecimal getAcceptableValue() {
        return acceptableValue;
    }

    public void setAcceptableValue(BigDecimal value) {
        this.acceptableValue = value;
    }

    public String getAgreementNumber() {
        return agreementNumber;
    }

    public void setAgreementNumber(String value) {
        this.agreementNumber = value;
    }

    public CollateralAllocations getCollateralAllocations() {
        return collateralAllocations;
    }

    public void setCollateralAllocations(CollateralAllocations value) {
        this.collateralAllocations = value;
    }

    public CollateralAssetId getCollateralAsset() {
        return collateralAsset;
    }

    public void setCollateralAsset(CollateralAssetId value) {
        this.collateralAsset = value;
    }

    public Boolean isCollateralEligibility() {
        return collateralEligibility;
    }

    public void setCollateralEligibility(Boolean value) {
        this.collateralEligibility = value;
    }

    public String getCollateralId() {
        return collateralId;
    }

    public void setCollateralId(String value) {
        this.collateralId = value;
    }

    public CollateralProviders getCollateralProviders() {
        return collateralProviders;
    }

    public void setCollateralProviders(CollateralProviders value) {
        this.collateralProviders = value;
    }

    public XMLGregorianCalendar getEffectivenessDate() {
        return effectivenessDate;
    }

    public void setEffectivenessDate(XMLGregorianCalendar value) {
        this.effectivenessDate = value;
    }

    public Boolean isElgbFUMaterDepend() {
        return elgbFUMaterDepend;
    }

    public void setElgbFUMaterDepend(Boolean value) {
        this.elgbFUMaterDepend = value;
    }

    public Boolean isElgbIndependOnRepayLoan() {
        return elgbIndependOnRepayLoan;
    }

    public void setElgbIndependOnRepayLoan(Boolean value) {
        this.elgbIndependOnRepayLoan = value;
    }

    public XMLGregorianCalendar getExtRegistrationFrom() {
        return extRegistrationFrom;
    }

    public void setExtRegistrationFrom(XMLGregorianCalendar value) {
        this.extRegistrationFrom = value;
    }

    public XMLGregorianCalendar getForcedEffectivenessDate() {
        return forcedEffectivenessDate;
    }

    public void setForcedEffectivenessDate(XMLGregorianCalendar value) {
        this.forcedEffectivenessDate = value;
    }

    public BigDecimal getFreeCollateralValue() {
        return freeCollateralValue;
    }

    public void setFreeCollateralValue(BigDecimal value) {
        this.freeCollateralValue = value;
    }

    public XMLGregorianCalendar getLienCreatedInfoDate() {
        return lienCreatedInfoDate;
    }

    public void setLienCreatedInfoDate(XMLGregorianCalendar value) {
        this.lienCreatedInfoDate = value;
    }

    public BigDecimal getLimitFixedAmount() {
        return limitFixedAmount;
    }

    public void setLimitFixedAmount(BigDecimal value) {
        this.limitFixedAmount = value;
    }

    public BigDecimal getLimitFixedAmountBCCY() {
        return limitFixedAmountBCCY;
    }

    public void setLimitFixedAmountBCCY(BigDecimal value) {
        this.limitFixedAmountBCCY = value;
    }

    public String getLimitFixedCurrency() {
        return limitFixedCurrency;
    }

    public void setLimitFixedCurrency(String value) {
        this.limitFixedCurrency = value;
    }

    public BigDecimal getNominalValue() {
        return nominalValue;
    }

    public void setNominalValue(BigDecimal value) {
        this.nominalValue = value;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String value) {
        this.note = value;
    }

    public String getPledgeRegistrarEntryNo() {
        return pledgeRegistrarEntryNo;
    }

    public void setPledgeRegistrarEntryNo(String value) {
        this.pledgeRegistrarEntryNo = value;
    }

    public String getPledgeRegistrarName() {
        return pledgeRegistrarName;
    }

    public void setPledgeRegistrarName(String value) {
        this.pledgeRegistrarName = value;
    }

    public BigDecimal getRank() {
        return rank;
    }

    public void setRank(BigDecimal value) {
        this.rank = value;
    }

    public String getSecuringOtherFutureLoans() {
        return securingOtherFutureLoans;
    }

    public void setSecuringOtherFutureLoans(String value) {
        this.securingOtherFutureLoans = value;
    }

    public XMLGregorianCalendar getSigningDate() {
        return signingDate;
    }

    public void setSigningDate(XMLGregorianCalendar value) {
        this.signingDate = value;
    }

    public Boolean isSubjectOfTheLoan() {
        return subjectOfTheLoan;
    }

    public void setSubjectOfTheLoan(Boolean value) {
        this.subjectOfTheLoan = value;
    }

    public Boolean isSyndicatedLoan() {
        return syndicatedLoan;
    }

    public void setSyndicatedLoan(Boolean value) {
        this.syndicatedLoan = value;
    }

    public XMLGregorianCalendar getValidTo() {
        return validTo;
    }

    public void setValidTo(XMLGregorianCalendar value) {
        this.validTo = value;
    }
}
