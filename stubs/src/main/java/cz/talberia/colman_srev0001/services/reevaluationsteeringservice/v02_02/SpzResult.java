package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SpzResult", propOrder = {"annualRentalIncome", "appartmentType", "appraisalMethod", "balconyArea", "buildOffArea", "buildUpArea", "buildingState", "cellarArea", "characterOfTheMainBuilding", "constructionType", "currentStandardPrice", "evaluationCurrency", "evaluationFinishedDate", "evaluationOrderedDate", "evaluationReason", "evaluationSubmission", "evaluationType", "evaluationUniqueCode", "expertId", "flatArea", "futureStandardPrice", "garageArea", "gardenArea", "liquidationPeriod", "realEstateClassification", "reproductivePrice", "risks", "saleability", "terraceArea", "totalArea", "username", "yearFinished", "yearOfChange", "yearOfReconstruction"})
public class SpzResult {

    @XmlElement(name = "annualRentalIncome")
    protected BigDecimal annualRentalIncome;
    @XmlElement(name = "appartmentType")
    protected String appartmentType;
    @XmlElement(name = "appraisalMethod")
    protected String appraisalMethod;
    @XmlElement(name = "balconyArea")
    protected String balconyArea;
    @XmlElement(name = "buildOffArea")
    protected String buildOffArea;
    @XmlElement(name = "buildUpArea")
    protected String buildUpArea;
    @XmlElement(name = "buildingState")
    protected String buildingState;
    @XmlElement(name = "cellarArea")
    protected String cellarArea;
    @XmlElement(name = "characterOfTheMainBuilding")
    protected String characterOfTheMainBuilding;
    @XmlElement(name = "constructionType")
    protected String constructionType;
    @XmlElement(name = "currentStandardPrice")
    protected BigDecimal currentStandardPrice;
    @XmlElement(name = "evaluationCurrency")
    protected String evaluationCurrency;
    @XmlElement(name = "evaluationFinishedDate")
    protected XMLGregorianCalendar evaluationFinishedDate;
    @XmlElement(name = "evaluationOrderedDate")
    protected XMLGregorianCalendar evaluationOrderedDate;
    @XmlElement(name = "evaluationReason")
    protected String evaluationReason;
    @XmlElement(name = "evaluationSubmission")
    protected String evaluationSubmission;
    @XmlElement(name = "evaluationType")
    protected String evaluationType;
    @XmlElement(name = "evaluationUniqueCode")
    protected String evaluationUniqueCode;
    @XmlElement(name = "expertId")
    protected String expertId;
    @XmlElement(name = "flatArea")
    protected String flatArea;
    @XmlElement(name = "futureStandardPrice")
    protected BigDecimal futureStandardPrice;
    @XmlElement(name = "garageArea")
    protected String garageArea;
    @XmlElement(name = "gardenArea")
    protected String gardenArea;
    @XmlElement(name = "liquidationPeriod")
    protected Integer liquidationPeriod;
    @XmlElement(name = "realEstateClassification")
    protected String realEstateClassification;
    @XmlElement(name = "reproductivePrice")
    protected BigDecimal reproductivePrice;
    @XmlElement(name = "risks")
    protected Risks risks;
    @XmlElement(name = "saleability")
    protected String saleability;
    @XmlElement(name = "terraceArea")
    protected String terraceArea;
    @XmlElement(name = "totalArea")
    protected String totalArea;
    @XmlElement(name = "username")
    protected String username;
    @XmlElement(name = "yearFinished")
    protected String yearFinished;
    @XmlElement(name = "yearOfChange")
    protected String yearOfChange;
    @XmlElement(name = "yearOfReconstruction")
    protected String yearOfReconstruction;

    public BigDecimal getAnnualRentalIncome() {
        return annualRentalIncome;
    }

    public void setAnnualRentalIncome(BigDecimal value) {
        this.annualRentalIncome = value;
    }

    public String getAppartmentType() {
        return appartmentType;
    }

    public void setAppartmentType(String value) {
        this.appartmentType = value;
    }

    public String getAppraisalMethod() {
        return appraisalMethod;
    }

    public void setAppraisalMethod(String value) {
        this.appraisalMethod = value;
    }

    public String getBalconyArea() {
        return balconyArea;
    }

    public void setBalconyArea(String value) {
        this.balconyArea = value;
    }

    public String getBuildOffArea() {
        return buildOffArea;
    }

    public void setBuildOffArea(String value) {
        this.buildOffArea = value;
    }

    public String getBuildUpArea() {
        return buildUpArea;
    }

    public void setBuildUpArea(String value) {
        this.buildUpArea = value;
    }

    public String getBuildingState() {
        return buildingState;
    }

    public void setBuildingState(String value) {
        this.buildingState = value;
    }

    public String getCellarArea() {
        return cellarArea;
    }

    public void setCellarArea(String value) {
        this.cellarArea = value;
    }

    public String getCharacterOfTheMainBuilding() {
        return characterOfTheMainBuilding;
    }

    public void setCharacterOfTheMainBuilding(String value) {
        this.characterOfTheMainBuilding = value;
    }

    public String getConstructionType() {
        return constructionType;
    }

    public void setConstructionType(String value) {
        this.constructionType = value;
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

    public String getEvaluationReason() {
        return evaluationReason;
    }

    public void setEvaluationReason(String value) {
        this.evaluationReason = value;
    }

    public String getEvaluationSubmission() {
        return evaluationSubmission;
    }

    public void setEvaluationSubmission(String value) {
        this.evaluationSubmission = value;
    }

    public String getEvaluationType() {
        return evaluationType;
    }

    public void setEvaluationType(String value) {
        this.evaluationType = value;
    }

    public String getEvaluationUniqueCode() {
        return evaluationUniqueCode;
    }

    public void setEvaluationUniqueCode(String value) {
        this.evaluationUniqueCode = value;
    }

    public String getExpertId() {
        return expertId;
    }

    public void setExpertId(String value) {
        this.expertId = value;
    }

    public String getFlatArea() {
        return flatArea;
    }

    public void setFlatArea(String value) {
        this.flatArea = value;
    }

    public BigDecimal getFutureStandardPrice() {
        return futureStandardPrice;
    }

    public void setFutureStandardPrice(BigDecimal value) {
        this.futureStandardPrice = value;
    }

    public String getGarageArea() {
        return garageArea;
    }

    public void setGarageArea(String value) {
        this.garageArea = value;
    }

    public String getGardenArea() {
        return gardenArea;
    }

    public void setGardenArea(String value) {
        this.gardenArea = value;
    }

    public Integer getLiquidationPeriod() {
        return liquidationPeriod;
    }

    public void setLiquidationPeriod(Integer value) {
        this.liquidationPeriod = value;
    }

    public String getRealEstateClassification() {
        return realEstateClassification;
    }

    public void setRealEstateClassification(String value) {
        this.realEstateClassification = value;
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

    public String getSaleability() {
        return saleability;
    }

    public void setSaleability(String value) {
        this.saleability = value;
    }

    public String getTerraceArea() {
        return terraceArea;
    }

    public void setTerraceArea(String value) {
        this.terraceArea = value;
    }

    public String getTotalArea() {
        return totalArea;
    }

    public void setTotalArea(String value) {
        this.totalArea = value;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public String getYearFinished() {
        return yearFinished;
    }

    public void setYearFinished(String value) {
        this.yearFinished = value;
    }

    public String getYearOfChange() {
        return yearOfChange;
    }

    public void setYearOfChange(String value) {
        this.yearOfChange = value;
    }

    public String getYearOfReconstruction() {
        return yearOfReconstruction;
    }

    public void setYearOfReconstruction(String value) {
        this.yearOfReconstruction = value;
    }
}
