package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InsuranceId", propOrder = {"insuranceContractNumber"})
public class InsuranceId {

    @XmlElement(name = "insuranceContractNumber")
    protected String insuranceContractNumber;

    public String getInsuranceContractNumber() {
        return insuranceContractNumber;
    }

    public void setInsuranceContractNumber(String value) {
        this.insuranceContractNumber = value;
    }
}
