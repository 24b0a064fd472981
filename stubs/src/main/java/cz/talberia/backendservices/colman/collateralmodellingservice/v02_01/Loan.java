package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Loan", propOrder = {"flexibleOverdraft", "instanceId", "loanCurrency", "mainDebtor", "mplParent", "riskValue"})
public class Loan {

    @XmlElement(name = "flexibleOverdraft")
    protected Boolean flexibleOverdraft;
    @XmlElement(name = "instanceId")
    protected ProductInstanceId instanceId;
    @XmlElement(name = "loanCurrency")
    protected String loanCurrency;
    @XmlElement(name = "mainDebtor")
    protected ClientId mainDebtor;
    @XmlElement(name = "mplParent")
    protected ProductInstanceId mplParent;
    @XmlElement(name = "riskValue")
    protected BigDecimal riskValue;

    public Boolean isFlexibleOverdraft() {
        return flexibleOverdraft;
    }

    public void setFlexibleOverdraft(Boolean value) {
        this.flexibleOverdraft = value;
    }

    public ProductInstanceId getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(ProductInstanceId value) {
        this.instanceId = value;
    }

    public String getLoanCurrency() {
        return loanCurrency;
    }

    public void setLoanCurrency(String value) {
        this.loanCurrency = value;
    }

    public ClientId getMainDebtor() {
        return mainDebtor;
    }

    public void setMainDebtor(ClientId value) {
        this.mainDebtor = value;
    }

    public ProductInstanceId getMplParent() {
        return mplParent;
    }

    public void setMplParent(ProductInstanceId value) {
        this.mplParent = value;
    }

    public BigDecimal getRiskValue() {
        return riskValue;
    }

    public void setRiskValue(BigDecimal value) {
        this.riskValue = value;
    }
}
