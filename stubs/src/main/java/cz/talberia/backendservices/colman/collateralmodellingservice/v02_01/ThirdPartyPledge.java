package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ThirdPartyPledge", propOrder = {"client", "effectivenessDate", "forcedEffectivenessDate", "limitFixedAmountBCCY", "note", "rank", "reducedLimitFixedAmount", "reducedlimitFixedAmountBCCY", "validTo"})
public class ThirdPartyPledge {

    @XmlElement(name = "client")
    protected PartyId client;
    @XmlElement(name = "effectivenessDate")
    protected XMLGregorianCalendar effectivenessDate;
    @XmlElement(name = "forcedEffectivenessDate")
    protected XMLGregorianCalendar forcedEffectivenessDate;
    @XmlElement(name = "limitFixedAmountBCCY")
    protected BigDecimal limitFixedAmountBCCY;
    @XmlElement(name = "note")
    protected String note;
    @XmlElement(name = "rank")
    protected BigDecimal rank;
    @XmlElement(name = "reducedLimitFixedAmount")
    protected BigDecimal reducedLimitFixedAmount;
    @XmlElement(name = "reducedlimitFixedAmountBCCY")
    protected BigDecimal reducedlimitFixedAmountBCCY;
    @XmlElement(name = "validTo")
    protected XMLGregorianCalendar validTo;

    public PartyId getClient() {
        return client;
    }

    public void setClient(PartyId value) {
        this.client = value;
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
