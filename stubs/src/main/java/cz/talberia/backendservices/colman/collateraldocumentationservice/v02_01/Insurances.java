package cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Insurances", propOrder = {"insurance"})
public class Insurances {

    @XmlElement(name = "insurance")
    protected List<Insurance> insurance;

    public List<Insurance> getInsurance() {
        if (insurance == null) {
            insurance = new ArrayList<>();
        }
        return this.insurance;
    }
}
