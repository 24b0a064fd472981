package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoanLimit", propOrder = {"loanCurrency", "riskValue"})
public class LoanLimit {

    @XmlElement(name = "loanCurrency")
    protected String loanCurrency;
    @XmlElement(name = "riskValue")
    protected BigDecimal riskValue;

    public String getLoanCurrency() {
        return loanCurrency;
    }

    public void setLoanCurrency(String value) {
        this.loanCurrency = value;
    }

    public BigDecimal getRiskValue() {
        return riskValue;
    }

    public void setRiskValue(BigDecimal value) {
        this.riskValue = value;
    }
}
