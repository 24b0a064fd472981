package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InsuranceIds", propOrder = {"insurance"})
public class InsuranceIds {

    @XmlElement(name = "insurance")
    protected List<InsuranceId> insurance;

    public List<InsuranceId> getInsurance() {
        if (insurance == null) {
            insurance = new ArrayList<>();
        }
        return this.insurance;
    }
}
