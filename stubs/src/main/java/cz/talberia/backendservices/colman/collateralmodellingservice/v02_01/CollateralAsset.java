package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollateralAsset", propOrder = {"actualHaircut", "assetId", "assetName", "baseValue", "baseValueBCCY", "businessDescription", "ceilingType", "collateralAssetPartnerRoles", "crossCollateral", "currency", "dateOfExpectedMonitoring", "dateOfExpectedRevaluation", "dateOfLastEvaluation", "dateOfLastMonitoring", "description", "evaluations", "flagOverrideMaxHaircut", "insurances", "limitFixedAmountBCCY", "limitPercentage", "modelingStatus", "monitoringFequency", "realizableValue", "realizableValueBCCY", "revaluationFequency", "specificData", "thirdPartyPledges", "type", "userSetDateOfMonitoring", "userSetdateOfExpRev", "validMonitoring", "validValuation"})
public class CollateralAsset {

    @XmlElement(name = "actualHaircut")
    protected BigDecimal actualHaircut;
    @XmlElement(name = "assetId")
    protected String assetId;
    @XmlElement(name = "assetName")
    protected String assetName;
    @XmlElement(name = "baseValue")
    protected BigDecimal baseValue;
    @XmlElement(name = "baseValueBCCY")
    protected BigDecimal baseValueBCCY;
    @XmlElement(name = "businessDescription")
    protected String businessDescription;
    @XmlElement(name = "ceilingType")
    protected String ceilingType;
    @XmlElement(name = "collateralAssetPartnerRoles")
    protected CollateralAssetPartnerRoles collateralAssetPartnerRoles;
    @XmlElement(name = "crossCollateral")
    protected Boolean crossCollateral;
    @XmlElement(name = "currency")
    protected String currency;
    @XmlElement(name = "dateOfExpectedMonitoring")
    protected XMLGregorianCalendar dateOfExpectedMonitoring;
    @XmlElement(name = "dateOfExpectedRevaluation")
    protected XMLGregorianCalendar dateOfExpectedRevaluation;
    @XmlElement(name = "dateOfLastEvaluation")
    protected XMLGregorianCalendar dateOfLastEvaluation;
    @XmlElement(name = "dateOfLastMonitoring")
    protected XMLGregorianCalendar dateOfLastMonitoring;
    @XmlElement(name = "description")
    protected String description;
    @XmlElement(name = "evaluations")
    protected Evaluations evaluations;
    @XmlElement(name = "flagOverrideMaxHaircut")
    protected Boolean flagOverrideMaxHaircut;
    @XmlElement(name = "insurances")
    protected InsuranceIds insurances;
    @XmlElement(name = "limitFixedAmountBCCY")
    protected BigDecimal limitFixedAmountBCCY;
    @XmlElement(name = "limitPercentage")
    protected BigDecimal limitPercentage;
    @XmlElement(name = "modelingStatus")
    protected ENAllocateCollateralsAssetModellingStatus modelingStatus;
    @XmlElement(name = "monitoringFequency")
    protected String monitoringFequency;
    @XmlElement(name = "realizableValue")
    protected BigDecimal realizableValue;
    @XmlElement(name = "realizableValueBCCY")
    protected BigDecimal realizableValueBCCY;
    @XmlElement(name = "revaluationFequency")
    protected String revaluationFequency;
    @XmlElement(name = "specificData")
    protected CollateralAssetSpecificData specificData;
    @XmlElement(name = "thirdPartyPledges")
    protected ThirdPartyPledges thirdPartyPledges;
    @XmlElement(name = "type")
    protected CollateralType type;
    @XmlElement(name = "userSetDateOfMonitoring")
    protected XMLGregorianCalendar userSetDateOfMonitoring;
    @XmlElement(name = "userSetdateOfExpRev")
    protected XMLGregorianCalendar userSetdateOfExpRev;
    @XmlElement(name = "validMonitoring")
    protected Boolean validMonitoring;
    @XmlElement(name = "validValuation")
    protected Boolean validValuation;

    public BigDecimal getActualHaircut() {
        return actualHaircut;
    }

    public void setActualHaircut(BigDecimal value) {
        this.actualHaircut = value;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String value) {
        this.assetId = value;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String value) {
        this.assetName = value;
    }

    public BigDecimal getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(BigDecimal value) {
        this.baseValue = value;
    }

    public BigDecimal getBaseValueBCCY() {
        return baseValueBCCY;
    }

    public void setBaseValueBCCY(BigDecimal value) {
        this.baseValueBCCY = value;
    }

    public String getBusinessDescription() {
        return businessDescription;
    }

    public void setBusinessDescription(String value) {
        this.businessDescription = value;
    }

    public String getCeilingType() {
        return ceilingType;
    }

    public void setCeilingType(String value) {
        this.ceilingType = value;
    }

    public CollateralAssetPartnerRoles getCollateralAssetPartnerRoles() {
        return collateralAssetPartnerRoles;
    }

    public void setCollateralAssetPartnerRoles(CollateralAssetPartnerRoles value) {
        this.collateralAssetPartnerRoles = value;
    }

    public Boolean isCrossCollateral() {
        return crossCollateral;
    }

    public void setCrossCollateral(Boolean value) {
        this.crossCollateral = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String value) {
        this.currency = value;
    }

    public XMLGregorianCalendar getDateOfExpectedMonitoring() {
        return dateOfExpectedMonitoring;
    }

    public void setDateOfExpectedMonitoring(XMLGregorianCalendar value) {
        this.dateOfExpectedMonitoring = value;
    }

    public XMLGregorianCalendar getDateOfExpectedRevaluation() {
        return dateOfExpectedRevaluation;
    }

    public void setDateOfExpectedRevaluation(XMLGregorianCalendar value) {
        this.dateOfExpectedRevaluation = value;
    }

    public XMLGregorianCalendar getDateOfLastEvaluation() {
        return dateOfLastEvaluation;
    }

    public void setDateOfLastEvaluation(XMLGregorianCalendar value) {
        this.dateOfLastEvaluation = value;
    }

    public XMLGregorianCalendar getDateOfLastMonitoring() {
        return dateOfLastMonitoring;
    }

    public void setDateOfLastMonitoring(XMLGregorianCalendar value) {
        this.dateOfLastMonitoring = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public Evaluations getEvaluations() {
        return evaluations;
    }

    public void setEvaluations(Evaluations value) {
        this.evaluations = value;
    }

    public Boolean isFlagOverrideMaxHaircut() {
        return flagOverrideMaxHaircut;
    }

    public void setFlagOverrideMaxHaircut(Boolean value) {
        this.flagOverrideMaxHaircut = value;
    }

    public InsuranceIds getInsurances() {
        return insurances;
    }

    public void setInsurances(InsuranceIds value) {
        this.insurances = value;
    }

    public BigDecimal getLimitFixedAmountBCCY() {
        return limitFixedAmountBCCY;
    }

    public void setLimitFixedAmountBCCY(BigDecimal value) {
        this.limitFixedAmountBCCY = value;
    }

    public BigDecimal getLimitPercentage() {
        return limitPercentage;
    }

    public void setLimitPercentage(BigDecimal value) {
        this.limitPercentage = value;
    }

    public ENAllocateCollateralsAssetModellingStatus getModelingStatus() {
        return modelingStatus;
    }

    public void setModelingStatus(ENAllocateCollateralsAssetModellingStatus value) {
        this.modelingStatus = value;
    }

    public String getMonitoringFequency() {
        return monitoringFequency;
    }

    public void setMonitoringFequency(String value) {
        this.monitoringFequency = value;
    }

    public BigDecimal getRealizableValue() {
        return realizableValue;
    }

    public void setRealizableValue(BigDecimal value) {
        this.realizableValue = value;
    }

    public BigDecimal getRealizableValueBCCY() {
        return realizableValueBCCY;
    }

    public void setRealizableValueBCCY(BigDecimal value) {
        this.realizableValueBCCY = value;
    }

    public String getRevaluationFequency() {
        return revaluationFequency;
    }

    public void setRevaluationFequency(String value) {
        this.revaluationFequency = value;
    }

    public CollateralAssetSpecificData getSpecificData() {
        return specificData;
    }

    public void setSpecificData(CollateralAssetSpecificData value) {
        this.specificData = value;
    }

    public ThirdPartyPledges getThirdPartyPledges() {
        return thirdPartyPledges;
    }

    public void setThirdPartyPledges(ThirdPartyPledges value) {
        this.thirdPartyPledges = value;
    }

    public CollateralType getType() {
        return type;
    }

    public void setType(CollateralType value) {
        this.type = value;
    }

    public XMLGregorianCalendar getUserSetDateOfMonitoring() {
        return userSetDateOfMonitoring;
    }

    public void setUserSetDateOfMonitoring(XMLGregorianCalendar value) {
        this.userSetDateOfMonitoring = value;
    }

    public XMLGregorianCalendar getUserSetdateOfExpRev() {
        return userSetdateOfExpRev;
    }

    public void setUserSetdateOfExpRev(XMLGregorianCalendar value) {
        this.userSetdateOfExpRev = value;
    }

    public Boolean isValidMonitoring() {
        return validMonitoring;
    }

    public void setValidMonitoring(Boolean value) {
        this.validMonitoring = value;
    }

    public Boolean isValidValuation() {
        return validValuation;
    }

    public void setValidValuation(Boolean value) {
        this.validValuation = value;
    }
}
