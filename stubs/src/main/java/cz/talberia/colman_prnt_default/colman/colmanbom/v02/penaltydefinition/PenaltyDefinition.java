package cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PenaltyDefinition", propOrder = {"amount", "currency", "percent"})
public class PenaltyDefinition {

    @XmlElement(name = "amount")
    protected BigDecimal amount;
    @XmlElement(name = "currency")
    protected String currency;
    @XmlElement(name = "percent")
    protected BigDecimal percent;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal value) {
        this.amount = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String value) {
        this.currency = value;
    }

    public BigDecimal getPercent() {
        return percent;
    }

    public void setPercent(BigDecimal value) {
        this.percent = value;
    }
}
