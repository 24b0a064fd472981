package cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Insurance", propOrder = {"deeplink", "insuranceCompany", "insuranceId", "insuranceNumber", "insurancePayer", "insurancePledgeAgreementNumber", "insuranceValidTo"})
public class Insurance {

    @XmlElement(name = "deeplink")
    protected String deeplink;
    @XmlElement(name = "insuranceCompany")
    protected String insuranceCompany;
    @XmlElement(name = "insuranceId")
    protected String insuranceId;
    @XmlElement(name = "insuranceNumber")
    protected String insuranceNumber;
    @XmlElement(name = "insurancePayer")
    protected String insurancePayer;
    @XmlElement(name = "insurancePledgeAgreementNumber")
    protected String insurancePledgeAgreementNumber;
    @XmlElement(name = "insuranceValidTo")
    protected XMLGregorianCalendar insuranceValidTo;

    public String getDeeplink() {
        return deeplink;
    }

    public void setDeeplink(String value) {
        this.deeplink = value;
    }

    public String getInsuranceCompany() {
        return insuranceCompany;
    }

    public void setInsuranceCompany(String value) {
        this.insuranceCompany = value;
    }

    public String getInsuranceId() {
        return insuranceId;
    }

    public void setInsuranceId(String value) {
        this.insuranceId = value;
    }

    public String getInsuranceNumber() {
        return insuranceNumber;
    }

    public void setInsuranceNumber(String value) {
        this.insuranceNumber = value;
    }

    public String getInsurancePayer() {
        return insurancePayer;
    }

    public void setInsurancePayer(String value) {
        this.insurancePayer = value;
    }

    public String getInsurancePledgeAgreementNumber() {
        return insurancePledgeAgreementNumber;
    }

    public void setInsurancePledgeAgreementNumber(String value) {
        this.insurancePledgeAgreementNumber = value;
    }

    public XMLGregorianCalendar getInsuranceValidTo() {
        return insuranceValidTo;
    }

    public void setInsuranceValidTo(XMLGregorianCalendar value) {
        this.insuranceValidTo = value;
    }
}
