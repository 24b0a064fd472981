package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Supervision", propOrder = {"appraisalMethod", "contractAppraiser", "currentStandardPrice", "evaluationCurrency", "evaluationFinishedDate", "evaluationOrderedDate", "evaluationType", "evaluator", "futureStandardPrice", "liquidationPeriod", "originalPrice", "reproductivePrice", "risks", "supervizor"})
public class Supervision {

    @XmlElement(name = "appraisalMethod")
    protected String appraisalMethod;
    @XmlElement(name = "contractAppraiser")
    protected Boolean contractAppraiser;
    @XmlElement(name = "currentStandardPrice")
    protected BigDecimal currentStandardPrice;
    @XmlElement(name = "evaluationCurrency")
    protected String evaluationCurrency;
    @XmlElement(name = "evaluationFinishedDate")
    protected XMLGregorianCalendar evaluationFinishedDate;
    @XmlElement(name = "evaluationOrderedDate")
    protected XMLGregorianCalendar evaluationOrderedDate;
    @XmlElement(name = "evaluationType")
    protected String evaluationType;
    @XmlElement(name = "evaluator")
    protected Evaluator evaluator;
    @XmlElement(name = "futureStandardPrice")
    protected BigDecimal futureStandardPrice;
    @XmlElement(name = "liquidationPeriod")
    protected Integer liquidationPeriod;
    @XmlElement(name = "originalPrice")
    protected BigDecimal originalPrice;
    @XmlElement(name = "reproductivePrice")
    protected BigDecimal reproductivePrice;
    @XmlElement(name = "risks")
    protected Risks risks;
    @XmlElement(name = "supervizor")
    protected Supervizor supervizor;

    public String getAppraisalMethod() {
        return appraisalMethod;
    }

    public void setAppraisalMethod(String value) {
        this.appraisalMethod = value;
    }

    public Boolean isContractAppraiser() {
        return contractAppraiser;
    }

    public void setContractAppraiser(Boolean value) {
        this.contractAppraiser = value;
    }

    public BigDecimal getCurrentStandardPrice() {
        return currentStandardPrice;
    }

    public void setCurrentStandardPrice(BigDecimal value) {
        this.currentStandardPrice = value;
    }

    public String getEvaluationCurrency() {
        return evaluationCurrency;
    }

    public void setEvaluationCurrency(String value) {
        this.evaluationCurrency = value;
    }

    public XMLGregorianCalendar getEvaluationFinishedDate() {
        return evaluationFinishedDate;
    }

    public void setEvaluationFinishedDate(XMLGregorianCalendar value) {
        this.evaluationFinishedDate = value;
    }

    public XMLGregorianCalendar getEvaluationOrderedDate() {
        return evaluationOrderedDate;
    }

    public void setEvaluationOrderedDate(XMLGregorianCalendar value) {
        this.evaluationOrderedDate = value;
    }

    public String getEvaluationType() {
        return evaluationType;
    }

    public void setEvaluationType(String value) {
        this.evaluationType = value;
    }

    public Evaluator getEvaluator() {
        return evaluator;
    }

    public void setEvaluator(Evaluator value) {
        this.evaluator = value;
    }

    public BigDecimal getFutureStandardPrice() {
        return futureStandardPrice;
    }

    public void setFutureStandardPrice(BigDecimal value) {
        this.futureStandardPrice = value;
    }

    public Integer getLiquidationPeriod() {
        return liquidationPeriod;
    }

    public void setLiquidationPeriod(Integer value) {
        this.liquidationPeriod = value;
    }

    public BigDecimal getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(BigDecimal value) {
        this.originalPrice = value;
    }

    public BigDecimal getReproductivePrice() {
        return reproductivePrice;
    }

    public void setReproductivePrice(BigDecimal value) {
        this.reproductivePrice = value;
    }

    public Risks getRisks() {
        return risks;
    }

    public void setRisks(Risks value) {
        this.risks = value;
    }

    public Supervizor getSupervizor() {
        return supervizor;
    }

    public void setSupervizor(Supervizor value) {
        this.supervizor = value;
    }
}
