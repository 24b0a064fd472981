package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Evaluations", propOrder = {"valuation"})
public class Evaluations {

    @XmlElement(name = "valuation")
    protected List<LinkEvaluation> valuation;

    public List<LinkEvaluation> getValuation() {
        if (valuation == null) {
            valuation = new ArrayList<>();
        }
        return this.valuation;
    }
}
