package cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Collateral", propOrder = {"agreementNumber", "baseValue", "collateralCode", "collateralForm", "collateralId", "currency", "deeplink", "loanNumber"})
public class Collateral {

    @XmlElement(name = "agreementNumber")
    protected String agreementNumber;
    @XmlElement(name = "baseValue")
    protected Double baseValue;
    @XmlElement(name = "collateralCode")
    protected String collateralCode;
    @XmlElement(name = "collateralForm")
    protected String collateralForm;
    @XmlElement(name = "collateralId")
    protected String collateralId;
    @XmlElement(name = "currency")
    protected String currency;
    @XmlElement(name = "deeplink")
    protected String deeplink;
    @XmlElement(name = "loanNumber")
    protected String loanNumber;

    public String getAgreementNumber() {
        return agreementNumber;
    }

    public void setAgreementNumber(String value) {
        this.agreementNumber = value;
    }

    public Double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(Double value) {
        this.baseValue = value;
    }

    public String getCollateralCode() {
        return collateralCode;
    }

    public void setCollateralCode(String value) {
        this.collateralCode = value;
    }

    public String getCollateralForm() {
        return collateralForm;
    }

    public void setCollateralForm(String value) {
        this.collateralForm = value;
    }

    public String getCollateralId() {
        return collateralId;
    }

    public void setCollateralId(String value) {
        this.collateralId = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String value) {
        this.currency = value;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public void setDeeplink(String value) {
        this.deeplink = value;
    }

    public String getLoanNumber() {
        return loanNumber;
    }

    public void setLoanNumber(String value) {
        this.loanNumber = value;
    }
}
