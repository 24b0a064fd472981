package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Insurance", propOrder = {"currency", "dateOfValidFrom", "dateOfValidTo", "insuranceAmount", "insuranceAmountBCCY", "insuranceComment", "insuranceCompany", "insuranceContractNumber", "insuranceIncomes", "insuranceType", "monitoringDate", "monitoringNeeded", "monitoringPeriod", "pledgeAgreementNumber", "pledgedFrom", "pledgedTo", "rank", "regularPayment", "regularPaymentPeriod"})
public class Insurance {

    @XmlElement(name = "currency")
    protected String currency;
    @XmlElement(name = "dateOfValidFrom")
    protected XMLGregorianCalendar dateOfValidFrom;
    @XmlElement(name = "dateOfValidTo")
    protected XMLGregorianCalendar dateOfValidTo;
    @XmlElement(name = "insuranceAmount")
    protected BigDecimal insuranceAmount;
    @XmlElement(name = "insuranceAmountBCCY")
    protected BigDecimal insuranceAmountBCCY;
    @XmlElement(name = "insuranceComment")
    protected String insuranceComment;
    @XmlElement(name = "insuranceCompany")
    protected String insuranceCompany;
    @XmlElement(name = "insuranceContractNumber")
    protected String insuranceContractNumber;
    @XmlElement(name = "insuranceIncomes")
    protected InsuranceIncomes insuranceIncomes;
    @XmlElement(name = "insuranceType")
    protected String insuranceType;
    @XmlElement(name = "monitoringDate")
    protected XMLGregorianCalendar monitoringDate;
    @XmlElement(name = "monitoringNeeded")
    protected Boolean monitoringNeeded;
    @XmlElement(name = "monitoringPeriod")
    protected Integer monitoringPeriod;
    @XmlElement(name = "pledgeAgreementNumber")
    protected String pledgeAgreementNumber;
    @XmlElement(name = "pledgedFrom")
    protected XMLGregorianCalendar pledgedFrom;
    @XmlElement(name = "pledgedTo")
    protected XMLGregorianCalendar pledgedTo;
    @XmlElement(name = "rank")
    protected BigDecimal rank;
    @XmlElement(name = "regularPayment")
    protected BigDecimal regularPayment;
    @XmlElement(name = "regularPaymentPeriod")
    protected String regularPaymentPeriod;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String value) {
        this.currency = value;
    }

    public XMLGregorianCalendar getDateOfValidFrom() {
        return dateOfValidFrom;
    }

    public void setDateOfValidFrom(XMLGregorianCalendar value) {
        this.dateOfValidFrom = value;
    }

    public XMLGregorianCalendar getDateOfValidTo() {
        return dateOfValidTo;
    }

    public void setDateOfValidTo(XMLGregorianCalendar value) {
        this.dateOfValidTo = value;
    }

    public BigDecimal getInsuranceAmount() {
        return insuranceAmount;
    }

    public void setInsuranceAmount(BigDecimal value) {
        this.insuranceAmount = value;
    }

    public BigDecimal getInsuranceAmountBCCY() {
        return insuranceAmountBCCY;
    }

    public void setInsuranceAmountBCCY(BigDecimal value) {
        this.insuranceAmountBCCY = value;
    }

    public String getInsuranceComment() {
        return insuranceComment;
    }

    public void setInsuranceComment(String value) {
        this.insuranceComment = value;
    }

    public String getInsuranceCompany() {
        return insuranceCompany;
    }

    public void setInsuranceCompany(String value) {
        this.insuranceCompany = value;
    }

    public String getInsuranceContractNumber() {
        return insuranceContractNumber;
    }

    public void setInsuranceContractNumber(String value) {
        this.insuranceContractNumber = value;
    }

    public InsuranceIncomes getInsuranceIncomes() {
        return insuranceIncomes;
    }

    public void setInsuranceIncomes(InsuranceIncomes value) {
        this.insuranceIncomes = value;
    }

    public String getInsuranceType() {
        return insuranceType;
    }

    public void setInsuranceType(String value) {
        this.insuranceType = value;
    }

    public XMLGregorianCalendar getMonitoringDate() {
        return monitoringDate;
    }

    public void setMonitoringDate(XMLGregorianCalendar value) {
        this.monitoringDate = value;
    }

    public Boolean isMonitoringNeeded() {
        return monitoringNeeded;
    }

    public void setMonitoringNeeded(Boolean value) {
        this.monitoringNeeded = value;
    }

    public Integer getMonitoringPeriod() {
        return monitoringPeriod;
    }

    public void setMonitoringPeriod(Integer value) {
        this.monitoringPeriod = value;
    }

    public String getPledgeAgreementNumber() {
        return pledgeAgreementNumber;
    }

    public void setPledgeAgreementNumber(String value) {
        this.pledgeAgreementNumber = value;
    }

    public XMLGregorianCalendar getPledgedFrom() {
        return pledgedFrom;
    }

    public void setPledgedFrom(XMLGregorianCalendar value) {
        this.pledgedFrom = value;
    }

    public XMLGregorianCalendar getPledgedTo() {
        return pledgedTo;
    }

    public void setPledgedTo(XMLGregorianCalendar value) {
        this.pledgedTo = value;
    }

    public BigDecimal getRank() {
        return rank;
    }

    public void setRank(BigDecimal value) {
        this.rank = value;
    }

    public BigDecimal getRegularPayment() {
        return regularPayment;
    }

    public void setRegularPayment(BigDecimal value) {
        this.regularPayment = value;
    }

    public String getRegularPaymentPeriod() {
        return regularPaymentPeriod;
    }

    public void setRegularPaymentPeriod(String value) {
        this.regularPaymentPeriod = value;
    }
}
