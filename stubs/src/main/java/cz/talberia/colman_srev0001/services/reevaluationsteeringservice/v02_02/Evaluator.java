package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Evaluator", propOrder = {"additionalDegree", "degree", "evaluatorId", "forename", "surname"})
public class Evaluator {

    @XmlElement(name = "additionalDegree")
    protected String additionalDegree;
    @XmlElement(name = "degree")
    protected String degree;
    @XmlElement(name = "evaluatorId")
    protected EvaluatorId evaluatorId;
    @XmlElement(name = "forename")
    protected String forename;
    @XmlElement(name = "surname")
    protected String surname;

    public String getAdditionalDegree() {
        return additionalDegree;
    }

    public void setAdditionalDegree(String value) {
        this.additionalDegree = value;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String value) {
        this.degree = value;
    }

    public EvaluatorId getEvaluatorId() {
        return evaluatorId;
    }

    public void setEvaluatorId(EvaluatorId value) {
        this.evaluatorId = value;
    }

    public String getForename() {
        return forename;
    }

    public void setForename(String value) {
        this.forename = value;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String value) {
        this.surname = value;
    }
}
