package cz.talberia.colman.model.notification.cps;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Part of the CPS requirement that CPS notifications carry as XML (JAXB, field access). */
@XmlAccessorType(XmlAccessType.FIELD)
public class InsurancesType {

    private List<InsuranceType> insurance = new ArrayList<>();

    public List<InsuranceType> getInsurance() {
        return insurance;
    }
}
