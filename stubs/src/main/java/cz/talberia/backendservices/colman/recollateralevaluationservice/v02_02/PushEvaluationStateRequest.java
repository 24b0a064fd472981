package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PushEvaluationStateRequest", propOrder = {"assetId", "evaluationId", "state"})
public class PushEvaluationStateRequest {

    @XmlElement(name = "assetId")
    protected String assetId;
    @XmlElement(name = "evaluationId")
    protected Long evaluationId;
    @XmlElement(name = "state")
    protected State state;

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String value) {
        this.assetId = value;
    }

    public Long getEvaluationId() {
        return evaluationId;
    }

    public void setEvaluationId(Long value) {
        this.evaluationId = value;
    }

    public State getState() {
        return state;
    }

    public void setState(State value) {
        this.state = value;
    }
}
