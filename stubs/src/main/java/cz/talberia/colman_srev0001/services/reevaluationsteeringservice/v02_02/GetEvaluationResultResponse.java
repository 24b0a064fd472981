package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import cz.talberia.colman_default.bom.v02.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetEvaluationResultResponse", propOrder = {"evaluationId", "evaluationState", "functionalUnit", "spzResult", "status", "supervision"})
public class GetEvaluationResultResponse {

    @XmlElement(name = "evaluationId")
    protected Long evaluationId;
    @XmlElement(name = "evaluationState")
    protected EvaluationState evaluationState;
    @XmlElement(name = "functionalUnit")
    protected FunctionalUnit functionalUnit;
    @XmlElement(name = "spzResult")
    protected SpzResult spzResult;
    @XmlElement(name = "status")
    protected Status status;
    @XmlElement(name = "supervision")
    protected Supervision supervision;

    public Long getEvaluationId() {
        return evaluationId;
    }

    public void setEvaluationId(Long value) {
        this.evaluationId = value;
    }

    public EvaluationState getEvaluationState() {
        return evaluationState;
    }

    public void setEvaluationState(EvaluationState value) {
        this.evaluationState = value;
    }

    public FunctionalUnit getFunctionalUnit() {
        return functionalUnit;
    }

    public void setFunctionalUnit(FunctionalUnit value) {
        this.functionalUnit = value;
    }

    public SpzResult getSpzResult() {
        return spzResult;
    }

    public void setSpzResult(SpzResult value) {
        this.spzResult = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }

    public Supervision getSupervision() {
        return supervision;
    }

    public void setSupervision(Supervision value) {
        this.supervision = value;
    }
}
