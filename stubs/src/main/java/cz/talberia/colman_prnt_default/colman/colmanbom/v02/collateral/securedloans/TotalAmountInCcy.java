package cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TotalAmountInCcy", propOrder = {"currency", "sumAmount"})
public class TotalAmountInCcy {

    @XmlElement(name = "currency")
    protected String currency;
    @XmlElement(name = "sumAmount")
    protected BigDecimal sumAmount;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String value) {
        this.currency = value;
    }

    public BigDecimal getSumAmount() {
        return sumAmount;
    }

    public void setSumAmount(BigDecimal value) {
        this.sumAmount = value;
    }
}
