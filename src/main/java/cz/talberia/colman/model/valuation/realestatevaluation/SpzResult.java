/*
 * Stores one evaluation result for a property. It holds valuation figures (base value, future
 * standard and reproductive prices, rental income, liquidation period), the building's
 * description, areas and years, evaluation dates, reason, type and currency, expert data, and the
 * set of Risk rows pointing at it. It links to its EvaluationRequest through a key that the
 * database clears when that request row is deleted.
 */
package cz.talberia.colman.model.valuation.realestatevaluation;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.math.BigDecimal;
import java.util.*;
import java.util.Date;
import javax.persistence.*;

@Entity
public class SpzResult extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * None of the BigDecimal columns in this class declares precision or scale, so their sizes
     * follow the provider's defaults.
     */
    @Column(name = "ANNUAL_RENTAL_INCOME")
    private BigDecimal annualRentalIncome;

    @Column(name = "APPARTMENT_TYPE")
    private String appartmentType;

    @Column(name = "APPRAISAL_METHOD")
    private String appraisalMethod;

    /**
     * Areas are kept as text, not numbers: "20" sorts after "100" as a string, and any sum needs
     * parsing first.
     */
    @Column(name = "BALCONY_AREA")
    private String balconyArea;

    @Column(name = "BASE_VALUE")
    private BigDecimal baseValue;

    /**
     * BUILD_OF_AREA and BUILD_UP_AREA are separate columns with separate accessors, and setting
     * one leaves the other untouched.
     */
    @Column(name = "BUILD_OF_AREA")
    private String buildOfArea;

    @Column(name = "BUILD_UP_AREA")
    private String buildUpArea;

    @Column(name = "BUILDING_STATE")
    private String buildingState;

    @Column(name = "CELLAR_AREA")
    private String cellarArea;

    @Column(name = "CHARACTER_OF_THE_MAIN_BUILDING")
    private String characterOfTheMainBuilding;

    @Column(name = "CONSTRUCTION_TYPE")
    private String constructionType;

    /**
     * A plain string. Nothing here applies it to the BigDecimal amounts, which carry no currency
     * of their own.
     */
    @Column(name = "EVALUATION_CURRENCY")
    private String evaluationCurrency;

    /**
     * Both evaluation dates are TIMESTAMP, so the time of day is kept; nothing checks that the
     * finished date comes after the ordered date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EVALUATION_FINISHED_DATE")
    private Date evaluationFinishedDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EVALUATION_ORDERED_DATE")
    private Date evaluationOrderedDate;

    /**
     * Reason, submission and type are free strings, and nothing here restricts them to a fixed set
     * of values.
     */
    @Column(name = "EVALUATION_REASON")
    private String evaluationReason;

    // The accept (EvaluationRequestManagerBean.cleanEvaluationRequest) deletes the request it came with: no link stays.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EVALUATION_REQUEST_ID", foreignKey = @ForeignKey(name = "FK_SPZRESULT_EVALUATION_REQUEST",
            foreignKeyDefinition = "FOREIGN KEY (EVALUATION_REQUEST_ID) REFERENCES EvaluationRequest ON DELETE SET NULL"))
    private EvaluationRequest evaluationRequest;

    @Column(name = "EVALUATION_SUBMISSION")
    private String evaluationSubmission;

    @Column(name = "EVALUATION_TYPE")
    private String evaluationType;

    /**
     * Unique code, expert id and expert user name match fields of RealEstateEvaluation by name,
     * but nothing in this class copies them there.
     */
    @Column(name = "EVALUATION_UNIQUE_CODE")
    private String evaluationUniqueCode;

    @Column(name = "EXPERT_ID")
    private String expertId;

    @Column(name = "EXPERT_USER_NAME")
    private String expertUserName;

    @Column(name = "FLAT_AREA")
    private String flatArea;

    /**
     * Future standard and reproductive prices are BigDecimal wrappers, so null means not set, and
     * any arithmetic on them has to check for null first.
     */
    @Column(name = "FUTURE_STANDARD_PRICE")
    private BigDecimal futureStandardPrice;

    @Column(name = "GARAGE_AREA")
    private String garageArea;

    @Column(name = "GARDEN_AREA")
    private String gardenArea;

    @Column(name = "LIQUIDATION_PERIOD")
    private BigDecimal liquidationPeriod;

    @Column(name = "REAL_ESTATE_CLASSIFICATION")
    private String realEstateClassification;

    @Column(name = "REPRODUCTIVE_PRICE")
    private BigDecimal reproductivePrice;

    /**
     * Inverse side of Risk.spzResult. No cascade is declared, so persisting or removing this
     * SpzResult does not persist or remove its risks; the set is filled from rows whose
     * SPZ_RESULT_ID points here.
     */
    @OneToMany(mappedBy = "spzResult")
    private Set<Risk> risks = new HashSet<>();

    @Column(name = "SALEABILITY")
    private String saleability;

    @Column(name = "TERRACE_AREA")
    private String terraceArea;

    /**
     * Not computed from the part areas: each area is set on its own, so the parts need not add up
     * to this value.
     */
    @Column(name = "TOTAL_AREA")
    private String totalArea;

    /**
     * Years are strings too, so a value such as "1998" is not checked to be a number or a
     * plausible year.
     */
    @Column(name = "YEAR_FINISHED")
    private String yearFinished;

    @Column(name = "YEAR_OF_CHANGE")
    private String yearOfChange;

    /**
     * The reconstruction year sits beside the finish year and the change year, and nothing here
     * orders or compares them.
     */
    @Column(name = "YEAR_OF_RECONSTRUCTION")
    private String yearOfReconstruction;

    public BigDecimal getAnnualRentalIncome() {
        return annualRentalIncome;
    }

    public void setAnnualRentalIncome(BigDecimal annualRentalIncome) {
        this.annualRentalIncome = annualRentalIncome;
    }

    public String getAppartmentType() {
        return appartmentType;
    }

    public void setAppartmentType(String appartmentType) {
        this.appartmentType = appartmentType;
    }

    public String getAppraisalMethod() {
        return appraisalMethod;
    }

    public void setAppraisalMethod(String appraisalMethod) {
        this.appraisalMethod = appraisalMethod;
    }

    public String getBalconyArea() {
        return balconyArea;
    }

    public void setBalconyArea(String balconyArea) {
        this.balconyArea = balconyArea;
    }

    public BigDecimal getBaseValue() {
        return baseValue;
    }

    /**
     * Keeps the caller's BigDecimal with its scale: 100 and 100.00 compare equal by compareTo but
     * not by equals.
     */
    public void setBaseValue(BigDecimal baseValue) {
        this.baseValue = baseValue;
    }

    public String getBuildOfArea() {
        return buildOfArea;
    }

    public void setBuildOfArea(String buildOfArea) {
        this.buildOfArea = buildOfArea;
    }

    public String getBuildUpArea() {
        return buildUpArea;
    }

    public void setBuildUpArea(String buildUpArea) {
        this.buildUpArea = buildUpArea;
    }

    public String getBuildingState() {
        return buildingState;
    }

    public void setBuildingState(String buildingState) {
        this.buildingState = buildingState;
    }

    public String getCellarArea() {
        return cellarArea;
    }

    public void setCellarArea(String cellarArea) {
        this.cellarArea = cellarArea;
    }

    public String getCharacterOfTheMainBuilding() {
        return characterOfTheMainBuilding;
    }

    public void setCharacterOfTheMainBuilding(String characterOfTheMainBuilding) {
        this.characterOfTheMainBuilding = characterOfTheMainBuilding;
    }

    public String getConstructionType() {
        return constructionType;
    }

    public void setConstructionType(String constructionType) {
        this.constructionType = constructionType;
    }

    public String getEvaluationCurrency() {
        return evaluationCurrency;
    }

    public void setEvaluationCurrency(String evaluationCurrency) {
        this.evaluationCurrency = evaluationCurrency;
    }

    /**
     * Returns the stored Date object itself, so mutating it alters the entity without a call to
     * setEvaluationFinishedDate.
     */
    public Date getEvaluationFinishedDate() {
        return evaluationFinishedDate;
    }

    public void setEvaluationFinishedDate(Date evaluationFinishedDate) {
        this.evaluationFinishedDate = evaluationFinishedDate;
    }

    public Date getEvaluationOrderedDate() {
        return evaluationOrderedDate;
    }

    public void setEvaluationOrderedDate(Date evaluationOrderedDate) {
        this.evaluationOrderedDate = evaluationOrderedDate;
    }

    public String getEvaluationReason() {
        return evaluationReason;
    }

    public void setEvaluationReason(String evaluationReason) {
        this.evaluationReason = evaluationReason;
    }

    /**
     * ON DELETE SET NULL acts only in the database, and foreignKeyDefinition only shapes the
     * generated schema. After the request row is deleted, an already loaded SpzResult still holds
     * the old reference until it is refreshed.
     */
    public EvaluationRequest getEvaluationRequest() {
        return evaluationRequest;
    }

    public void setEvaluationRequest(EvaluationRequest evaluationRequest) {
        this.evaluationRequest = evaluationRequest;
    }

    public String getEvaluationSubmission() {
        return evaluationSubmission;
    }

    public void setEvaluationSubmission(String evaluationSubmission) {
        this.evaluationSubmission = evaluationSubmission;
    }

    public String getEvaluationType() {
        return evaluationType;
    }

    public void setEvaluationType(String evaluationType) {
        this.evaluationType = evaluationType;
    }

    public String getEvaluationUniqueCode() {
        return evaluationUniqueCode;
    }

    public void setEvaluationUniqueCode(String evaluationUniqueCode) {
        this.evaluationUniqueCode = evaluationUniqueCode;
    }

    public String getExpertId() {
        return expertId;
    }

    public void setExpertId(String expertId) {
        this.expertId = expertId;
    }

    public String getExpertUserName() {
        return expertUserName;
    }

    public void setExpertUserName(String expertUserName) {
        this.expertUserName = expertUserName;
    }

    public String getFlatArea() {
        return flatArea;
    }

    public void setFlatArea(String flatArea) {
        this.flatArea = flatArea;
    }

    public BigDecimal getFutureStandardPrice() {
        return futureStandardPrice;
    }

    public void setFutureStandardPrice(BigDecimal futureStandardPrice) {
        this.futureStandardPrice = futureStandardPrice;
    }

    public String getGarageArea() {
        return garageArea;
    }

    public void setGarageArea(String garageArea) {
        this.garageArea = garageArea;
    }

    public String getGardenArea() {
        return gardenArea;
    }

    public void setGardenArea(String gardenArea) {
        this.gardenArea = gardenArea;
    }

    public BigDecimal getLiquidationPeriod() {
        return liquidationPeriod;
    }

    public void setLiquidationPeriod(BigDecimal liquidationPeriod) {
        this.liquidationPeriod = liquidationPeriod;
    }

    public String getRealEstateClassification() {
        return realEstateClassification;
    }

    public void setRealEstateClassification(String realEstateClassification) {
        this.realEstateClassification = realEstateClassification;
    }

    public BigDecimal getReproductivePrice() {
        return reproductivePrice;
    }

    public void setReproductivePrice(BigDecimal reproductivePrice) {
        this.reproductivePrice = reproductivePrice;
    }

    /**
     * Returns the live set. Adding or removing here changes only the in-memory collection on the
     * inverse side, not SPZ_RESULT_ID in the Risk rows.
     */
    public Set<Risk> getRisks() {
        return risks;
    }

    /**
     * Replacing the set writes nothing to the database, because the link is owned by
     * Risk.setSpzResult. Passing null leaves getRisks returning null.
     */
    public void setRisks(Set<Risk> risks) {
        this.risks = risks;
    }

    public String getSaleability() {
        return saleability;
    }

    public void setSaleability(String saleability) {
        this.saleability = saleability;
    }

    public String getTerraceArea() {
        return terraceArea;
    }

    public void setTerraceArea(String terraceArea) {
        this.terraceArea = terraceArea;
    }

    public String getTotalArea() {
        return totalArea;
    }

    public void setTotalArea(String totalArea) {
        this.totalArea = totalArea;
    }

    public String getYearFinished() {
        return yearFinished;
    }

    public void setYearFinished(String yearFinished) {
        this.yearFinished = yearFinished;
    }

    public String getYearOfChange() {
        return yearOfChange;
    }

    public void setYearOfChange(String yearOfChange) {
        this.yearOfChange = yearOfChange;
    }

    public String getYearOfReconstruction() {
        return yearOfReconstruction;
    }

    public void setYearOfReconstruction(String yearOfReconstruction) {
        this.yearOfReconstruction = yearOfReconstruction;
    }
}
