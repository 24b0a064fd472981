package cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_01;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.Partner;
import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Bond", propOrder = {"bondName", "bondType", "currency", "emitter", "isin", "itemNumber", "nominalValue", "securityPubliclyTraded"})
public class Bond {

    @XmlElement(name = "bondName")
    protected String bondName;
    @XmlElement(name = "bondType")
    protected String bondType;
    @XmlElement(name = "currency")
    protected String currency;
    @XmlElement(name = "emitter")
    protected Partner emitter;
    @XmlElement(name = "isin")
    protected String isin;
    @XmlElement(name = "itemNumber")
    protected BigDecimal itemNumber;
    @XmlElement(name = "nominalValue")
    protected BigDecimal nominalValue;
    @XmlElement(name = "securityPubliclyTraded")
    protected Boolean securityPubliclyTraded;

    public String getBondName() {
        return bondName;
    }

    public void setBondName(String value) {
        this.bondName = value;
    }

    public String getBondType() {
        return bondType;
    }

    public void setBondType(String value) {
        this.bondType = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String value) {
        this.currency = value;
    }

    public Partner getEmitter() {
        return emitter;
    }

    public void setEmitter(Partner value) {
        this.emitter = value;
    }

    public String getIsin() {
        return isin;
    }

    public void setIsin(String value) {
        this.isin = value;
    }

    public BigDecimal getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(BigDecimal value) {
        this.itemNumber = value;
    }

    public BigDecimal getNominalValue() {
        return nominalValue;
    }

    public void setNominalValue(BigDecimal value) {
        this.nominalValue = value;
    }

    public Boolean isSecurityPubliclyTraded() {
        return securityPubliclyTraded;
    }

    public void setSecurityPubliclyTraded(Boolean value) {
        this.securityPubliclyTraded = value;
    }
}
