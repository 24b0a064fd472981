package cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_02;

import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.PartnerReferred;
import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BoeCollateral", propOrder = {"avalAmount", "avalReferred", "currency"})
public class BoeCollateral {

    @XmlElement(name = "avalAmount")
    protected BigDecimal avalAmount;
    @XmlElement(name = "avalReferred")
    protected PartnerReferred avalReferred;
    @XmlElement(name = "currency")
    protected String currency;

    public BigDecimal getAvalAmount() {
        return avalAmount;
    }

    public void setAvalAmount(BigDecimal value) {
        this.avalAmount = value;
    }

    public PartnerReferred getAvalReferred() {
        return avalReferred;
    }

    public void setAvalReferred(PartnerReferred value) {
        this.avalReferred = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String value) {
        this.currency = value;
    }
}
