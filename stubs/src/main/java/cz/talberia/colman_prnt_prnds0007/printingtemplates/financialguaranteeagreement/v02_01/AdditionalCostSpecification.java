package cz.talberia.colman_prnt_prnds0007.printingtemplates.financialguaranteeagreement.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdditionalCostSpecification", propOrder = {"additionalCostAmount", "additionalCostCurrency", "additionalCostPercentage"})
public class AdditionalCostSpecification {

    @XmlElement(name = "additionalCostAmount")
    protected BigDecimal additionalCostAmount;
    @XmlElement(name = "additionalCostCurrency")
    protected String additionalCostCurrency;
    @XmlElement(name = "additionalCostPercentage")
    protected BigDecimal additionalCostPercentage;

    public BigDecimal getAdditionalCostAmount() {
        return additionalCostAmount;
    }

    public void setAdditionalCostAmount(BigDecimal value) {
        this.additionalCostAmount = value;
    }

    public String getAdditionalCostCurrency() {
        return additionalCostCurrency;
    }

    public void setAdditionalCostCurrency(String value) {
        this.additionalCostCurrency = value;
    }

    public BigDecimal getAdditionalCostPercentage() {
        return additionalCostPercentage;
    }

    public void setAdditionalCostPercentage(BigDecimal value) {
        this.additionalCostPercentage = value;
    }
}
