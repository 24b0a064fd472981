package cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InsuranceAgreement", propOrder = {"contractSignatureDate", "insuranceContractNumber", "insuranceContractType"})
public class InsuranceAgreement {

    @XmlElement(name = "contractSignatureDate")
    protected XMLGregorianCalendar contractSignatureDate;
    @XmlElement(name = "insuranceContractNumber")
    protected String insuranceContractNumber;
    @XmlElement(name = "insuranceContractType")
    protected String insuranceContractType;

    public XMLGregorianCalendar getContractSignatureDate() {
        return contractSignatureDate;
    }

    public void setContractSignatureDate(XMLGregorianCalendar value) {
        this.contractSignatureDate = value;
    }

    public String getInsuranceContractNumber() {
        return insuranceContractNumber;
    }

    public void setInsuranceContractNumber(String value) {
        this.insuranceContractNumber = value;
    }

    public String getInsuranceContractType() {
        return insuranceContractType;
    }

    public void setInsuranceContractType(String value) {
        this.insuranceContractType = value;
    }
}
