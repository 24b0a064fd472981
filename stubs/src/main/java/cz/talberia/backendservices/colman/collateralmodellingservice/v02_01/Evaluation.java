package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Evaluation", propOrder = {"baseValue", "evaluationFinishedDate", "evaluationNote", "evaluationNumber", "evaluationOrderedDate", "evaluationReason", "evaluationType", "expertId", "haircutValue", "sourceSystem"})
public class Evaluation {

    @XmlElement(name = "baseValue")
    protected BigDecimal baseValue;
    @XmlElement(name = "evaluationFinishedDate")
    protected XMLGregorianCalendar evaluationFinishedDate;
    @XmlElement(name = "evaluationNote")
    protected String evaluationNote;
    @XmlElement(name = "evaluationNumber")
    protected String evaluationNumber;
    @XmlElement(name = "evaluationOrderedDate")
    protected XMLGregorianCalendar evaluationOrderedDate;
    @XmlElement(name = "evaluationReason")
    protected String evaluationReason;
    @XmlElement(name = "evaluationType")
    protected String evaluationType;
    @XmlElement(name = "expertId")
    protected String expertId;
    @XmlElement(name = "haircutValue")
    protected BigDecimal haircutValue;
    @XmlElement(name = "sourceSystem")
    protected SystemId sourceSystem;

    public BigDecimal getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(BigDecimal value) {
        this.baseValue = value;
    }

    public XMLGregorianCalendar getEvaluationFinishedDate() {
        return evaluationFinishedDate;
    }

    public void setEvaluationFinishedDate(XMLGregorianCalendar value) {
        this.evaluationFinishedDate = value;
    }

    public String getEvaluationNote() {
        return evaluationNote;
    }

    public void setEvaluationNote(String value) {
        this.evaluationNote = value;
    }

    public String getEvaluationNumber() {
        return evaluationNumber;
    }

    public void setEvaluationNumber(String value) {
        this.evaluationNumber = value;
    }

    public XMLGregorianCalendar getEvaluationOrderedDate() {
        return evaluationOrderedDate;
    }

    public void setEvaluationOrderedDate(XMLGregorianCalendar value) {
        this.evaluationOrderedDate = value;
    }

    public String getEvaluationReason() {
        return evaluationReason;
    }

    public void setEvaluationReason(String value) {
        this.evaluationReason = value;
    }

    public String getEvaluationType() {
        return evaluationType;
    }

    public void setEvaluationType(String value) {
        this.evaluationType = value;
    }

    public String getExpertId() {
        return expertId;
    }

    public void setExpertId(String value) {
        this.expertId = value;
    }

    public BigDecimal getHaircutValue() {
        return haircutValue;
    }

    public void setHaircutValue(BigDecimal value) {
        this.haircutValue = value;
    }

    public SystemId getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(SystemId value) {
        this.sourceSystem = value;
    }
}
