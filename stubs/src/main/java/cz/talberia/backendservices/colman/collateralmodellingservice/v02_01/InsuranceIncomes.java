package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InsuranceIncomes", propOrder = {"insuranceIncome"})
public class InsuranceIncomes {

    @XmlElement(name = "insuranceIncome")
    protected List<InsuranceIncome> insuranceIncome;

    public List<InsuranceIncome> getInsuranceIncome() {
        if (insuranceIncome == null) {
            insuranceIncome = new ArrayList<>();
        }
        return this.insuranceIncome;
    }
}
