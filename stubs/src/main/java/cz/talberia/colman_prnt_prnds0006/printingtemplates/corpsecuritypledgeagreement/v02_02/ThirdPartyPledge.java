package cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_02;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ThirdPartyPledge", propOrder = {"contractIdentification", "contractSignatureDate", "currency", "effectivenessDate", "forcedEffectivenessDate", "limitFixedAmount", "limitFixedAmountBCCY", "note", "otherPledgeHolder", "pledgeRegistryRecordNumber", "pledger", "rank", "reducedLimitFixedAmount", "reducedlimitFixedAmountBCCY", "validTo"})
public class ThirdPartyPledge {

    @XmlElement(name = "contractIdentification")
    protected String contractIdentification;
    @XmlElement(name = "contractSignatureDate")
    protected XMLGregorianCalendar contractSignatureDate;
    @XmlElement(name = "currency")
    protected String currency;
    @XmlElement(name = "effectivenessDate")
    protected XMLGregorianCalendar effectivenessDate;
    @XmlElement(name = "forcedEffectivenessDate")
    protected XMLGregorianCalendar forcedEffectivenessDate;
    @XmlElement(name = "limitFixedAmount")
    protected BigDecimal limitFixedAmount;
    @XmlElement(name = "limitFixedAmountBCCY")
    protected BigDecimal limitFixedAmountBCCY;
    @XmlElement(name = "note")
    protected String note;
    @XmlElement(name = "otherPledgeHolder")
    protected String otherPledgeHolder;
    @XmlElement(name = "pledgeRegistryRecordNumber")
    protected String pledgeRegistryRecordNumber;
    @XmlElement(name = "pledger")
    protected Partner pledger;
    @XmlElement(name = "rank")
    protected BigDecimal rank;
    @XmlElement(name = "reducedLimitFixedAmount")
    protected BigDecimal reducedLimitFixedAmount;
    @XmlElement(name = "reducedlimitFixedAmountBCCY")
    protected BigDecimal reducedlimitFixedAmountBCCY;
    @XmlElement(name = "validTo")
    protected XMLGregorianCalendar validTo;

    public String getContractIdentification() {
        return contractIdentification;
    }

    public void setContractIdentification(String value) {
        this.contractIdentification = value;
    }

    public XMLGregorianCalendar getContractSignatureDate() {
        return contractSignatureDate;
    }

    public void setContractSignatureDate(XMLGregorianCalendar value) {
        this.contractSignatureDate = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String value) {
        this.currency = value;
    }

    public XMLGregorianCalendar getEffectivenessDate() {
        return effectivenessDate;
    }

    public void setEffectivenessDate(XMLGregorianCalendar value) {
        this.effectivenessDate = value;
    }

    public XMLGregorianCalendar getForcedEffectivenessDate() {
        return forcedEffectivenessDate;
    }

    public void setForcedEffectivenessDate(XMLGregorianCalendar value) {
        this.forcedEffectivenessDate = value;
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

    public String getNote() {
        return note;
    }

    public void setNote(String value) {
        this.note = value;
    }

    public String getOtherPledgeHolder() {
        return otherPledgeHolder;
    }

    public void setOtherPledgeHolder(String value) {
        this.otherPledgeHolder = value;
    }

    public String getPledgeRegistryRecordNumber() {
        return pledgeRegistryRecordNumber;
    }

    public void setPledgeRegistryRecordNumber(String value) {
        this.pledgeRegistryRecordNumber = value;
    }

    public Partner getPledger() {
        return pledger;
    }

    public void setPledger(Partner value) {
        this.pledger = value;
    }

    public BigDecimal getRank() {
        return rank;
    }

    public void setRank(BigDecimal value) {
        this.rank = value;
    }

    public BigDecimal getReducedLimitFixedAmount() {
        return reducedLimitFixedAmount;
    }

    public void setReducedLimitFixedAmount(BigDecimal value) {
        this.reducedLimitFixedAmount = value;
    }

    public BigDecimal getReducedlimitFixedAmountBCCY() {
        return reducedlimitFixedAmountBCCY;
    }

    public void setReducedlimitFixedAmountBCCY(BigDecimal value) {
        this.reducedlimitFixedAmountBCCY = value;
    }

    public XMLGregorianCalendar getValidTo() {
        return validTo;
    }

    public void setValidTo(XMLGregorianCalendar value) {
        this.validTo = value;
    }
}
