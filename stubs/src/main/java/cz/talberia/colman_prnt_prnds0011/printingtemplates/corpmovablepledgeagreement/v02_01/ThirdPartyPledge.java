/*
 * Holds one third-party pledge's fields for JAXB field binding in the listed order. The accessors
 * do no checks, so any field may be null.
 */
package cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_01;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.Partner;
import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ThirdPartyPledge", propOrder = {"contractDate", "contractIdentification", "currency", "limitFixedAmount", "pledgeType", "pledger", "recordNumber"})
public class ThirdPartyPledge {

    @XmlElement(name = "contractDate")
    protected XMLGregorianCalendar contractDate;
    @XmlElement(name = "contractIdentification")
    protected String contractIdentification;
    @XmlElement(name = "currency")
    protected String currency;
    @XmlElement(name = "limitFixedAmount")
    protected BigDecimal limitFixedAmount;
    @XmlElement(name = "pledgeType")
    protected String pledgeType;
    @XmlElement(name = "pledger")
    protected Partner pledger;
    @XmlElement(name = "recordNumber")
    protected String recordNumber;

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

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String value) {
        this.currency = value;
    }

    public BigDecimal getLimitFixedAmount() {
        return limitFixedAmount;
    }

    public void setLimitFixedAmount(BigDecimal value) {
        this.limitFixedAmount = value;
    }

    public String getPledgeType() {
        return pledgeType;
    }

    public void setPledgeType(String value) {
        this.pledgeType = value;
    }

    public Partner getPledger() {
        return pledger;
    }

    public void setPledger(Partner value) {
        this.pledger = value;
    }

    public String getRecordNumber() {
        return recordNumber;
    }

    public void setRecordNumber(String value) {
        this.recordNumber = value;
    }
}
