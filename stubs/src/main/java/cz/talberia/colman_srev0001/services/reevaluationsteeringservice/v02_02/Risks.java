package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Risks", propOrder = {"risk"})
public class Risks {

    @XmlElement(name = "risk")
    protected List<RealEstateRisk> risk;

    public List<RealEstateRisk> getRisk() {
        if (risk == null) {
            risk = new ArrayList<>();
        }
        return this.risk;
    }
}
