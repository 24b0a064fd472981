package cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Insurance", propOrder = {"insuranceCompany", "insuranceContractNumber"})
public class Insurance {

    @XmlElement(name = "insuranceCompany")
    protected String insuranceCompany;
    @XmlElement(name = "insuranceContractNumber")
    protected String insuranceContractNumber;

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
}
