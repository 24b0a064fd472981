package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EvaluationState", propOrder = {"ready"})
public class EvaluationState {

    @XmlElement(name = "ready")
    protected Boolean ready;

    public Boolean isReady() {
        return ready;
    }

    public void setReady(Boolean value) {
        this.ready = value;
    }
}
