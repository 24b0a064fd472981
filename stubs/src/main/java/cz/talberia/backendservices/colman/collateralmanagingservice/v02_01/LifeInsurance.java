package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LifeInsurance", propOrder = {"insuranceCompany", "insuranceContractNumber", "insuredPerson", "premium", "premiumFrequency", "signingDate", "validFrom", "validTo"})
public class LifeInsurance {

    @XmlElement(name = "insuranceCompany")
    protected InsuranceCompany insuranceCompany;
    @XmlElement(name = "insuranceContractNumber")
    protected String insuranceContractNumber;
    @XmlElement(name = "insuredPerson")
    protected InsuredPerson insuredPerson;
    @XmlElement(name = "premium")
    protected BigDecimal premium;
    @XmlElement(name = "premiumFrequency")
    protected String premiumFrequency;
    @XmlElement(name = "signingDate")
    protected XMLGregorianCalendar signingDate;
    @XmlElement(name = "validFrom")
    protected XMLGregorianCalendar validFrom;
    @XmlElement(name = "validTo")
    protected XMLGregorianCalendar validTo;

    public InsuranceCompany getInsuranceCompany() {
        return insuranceCompany;
    }

    public void setInsuranceCompany(InsuranceCompany value) {
        this.insuranceCompany = value;
    }

    public String getInsuranceContractNumber() {
        return insuranceContractNumber;
    }

    public void setInsuranceContractNumber(String value) {
        this.insuranceContractNumber = value;
    }

    public InsuredPerson getInsuredPerson() {
        return insuredPerson;
    }

    public void setInsuredPerson(InsuredPerson value) {
        this.insuredPerson = value;
    }

    public BigDecimal getPremium() {
        return premium;
    }

    public void setPremium(BigDecimal value) {
        this.premium = value;
    }

    public String getPremiumFrequency() {
        return premiumFrequency;
    }

    public void setPremiumFrequency(String value) {
        this.premiumFrequency = value;
    }

    public XMLGregorianCalendar getSigningDate() {
        return signingDate;
    }

    public void setSigningDate(XMLGregorianCalendar value) {
        this.signingDate = value;
    }

    public XMLGregorianCalendar getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(XMLGregorianCalendar value) {
        this.validFrom = value;
    }

    public XMLGregorianCalendar getValidTo() {
        return validTo;
    }

    public void setValidTo(XMLGregorianCalendar value) {
        this.validTo = value;
    }
}
