/*
 * Maps one row of settings per collateral subtype: seventy-six nullable columns of flags, text
 * codes, decimals, one integer and a validFrom/validTo window, besides the generated text id. The
 * class does no calculation, and each accessor only reads or assigns its field, so any rule
 * linking these values lives in the code that reads them. Because @Id sits on a field, JPA uses
 * field access, and Hibernate fills the fields directly on load without calling the setters. The
 * getId/setId pair meets the contract of the AuditedEntity<String> superclass, whose type argument
 * matches the String id.
 */
package cz.talberia.colman.model.collateralsandassets;

import hu.appello.webdp.model.common.AuditedEntity;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

@Entity
public class CollateralSubtypeSettings extends AuditedEntity<String> {

    /**
     * Fixed explicitly, so Java serialization does not derive an identifier from the class shape;
     * adding or removing fields keeps older serialized forms readable, with fields missing from
     * the stream left null.
     */
    private static final long serialVersionUID = 1L;

    /** A text id: BulkValuationsUpdateManagerBean reads the settings ids as String. */
    @Id
    @GeneratedValue(generator = "collateralSubtypeSettingsId")
    @org.hibernate.annotations.GenericGenerator(name = "collateralSubtypeSettingsId", strategy = "uuid2")
    @Column(name = "ID")
    private String id;

    /**
     * Lists the codes a manual valuation type may take, each constant carrying a lower-case text;
     * the allowedTypeOfManualValuation column below is a plain String and no mapping binds it to
     * this enum, so callers convert between the two themselves.
     */
    public enum AllowedTypeOfManualValuation {
        /**
         * Names and texts differ in case: valueOf("t7") throws IllegalArgumentException because
         * only "T7" is a constant name, so stored text has to be matched against getText(), for
         * example by looping over values().
         */
        H("h"), N("n"), T7("t7");

        /**
         * Assigned once, when the constructor runs for each constant during enum initialisation,
         * and final, so a constant's text cannot change at run time.
         */
        private final String text;

        AllowedTypeOfManualValuation(String text) {
            this.text = text;
        }

        /**
         * Returns the lower-case code rather than name(); for T7 this gives "t7", while name() and
         * the default toString() both give "T7".
         */
        public String getText() {
            return text;
        }
    }

    /**
     * Boolean wrappers such as this one hold three states, and a NULL column loads as null, so if
     * (getAllocationMortgagePriority()) throws NullPointerException on unboxing, while
     * Boolean.TRUE.equals(...) reads null as false.
     */
    @Column(name = "ALLOCATION_MORTGAGE_PRIORITY")
    private Boolean allocationMortgagePriority;

    /**
     * One text column whose content format this class neither defines nor checks, so every reader
     * and writer must agree on how values inside it are encoded.
     */
    @Column(name = "ALLOWED_APPRAISAL_METHODS")
    private String allowedAppraisalMethods;

    /**
     * Holds text, not the AllowedTypeOfManualValuation enum, so JPA stores whatever string is set
     * without checking it against h, n or t7; compare it with getText() when reading.
     */
    @Column(name = "ALLOWED_TYPE_OF_MANUAL_VALUATION")
    private String allowedTypeOfManualValuation;

    @Column(name = "ANALYTICAL_ACCOUNT")
    private String analyticalAccount;

    @Column(name = "APPLY_RATING_HAIRCUT_CUT")
    private String applyRatingHaircutCut;

    @Column(name = "ASSET_ITEM_TYPE")
    private String assetItemType;

    /**
     * The only column given an explicit length: with 4000, a long description fits here, while
     * codeFormDescriptionEN keeps the JPA default of 255, so a 300-character English text fits
     * this field but not that one when the schema follows these annotations.
     */
    @Column(name = "CODE_FORM_DESCRIPTION", length = 4000)
    private String codeFormDescription;

    @Column(name = "CODE_FORM_DESCRIPTION_EN")
    private String codeFormDescriptionEN;

    /**
     * This and the next four columns are classification codes stored as free text, with no enum or
     * lookup mapping here, so queries on them match exact strings, case included.
     */
    @Column(name = "COLLATERAL_CATEGORY")
    private String collateralCategory;

    @Column(name = "COLLATERAL_CLASS")
    private String collateralClass;

    @Column(name = "COLLATERAL_CODE")
    private String collateralCode;

    @Column(name = "COLLATERAL_FORM")
    private String collateralForm;

    @Column(name = "COLLATERAL_SUB_CATEGORY")
    private String collateralSubCategory;

    /**
     * Forms a pair with collateralizationUp; no ordering between the two is checked here, and
     * either may be null.
     */
    @Column(name = "COLLATERALIZATION_DOWN")
    private BigDecimal collateralizationDown;

    @Column(name = "COLLATERALIZATION_UP")
    private BigDecimal collateralizationUp;

    /**
     * Set independently of countrySpecificValuationRates, so a true flag with null rates, or rates
     * with a false or null flag, can both be stored.
     */
    @Column(name = "COUNTRY_SPECIFIC_VR_AVAILABLE")
    private Boolean countrySpecificVRAvailable;

    @Column(name = "COUNTRY_SPECIFIC_VALUATION_RATES")
    private String countrySpecificValuationRates;

    /**
     * crmSubtype and crmType are separate text columns; nothing here keeps a subtype consistent
     * with its type.
     */
    @Column(name = "CRM_SUBTYPE")
    private String crmSubtype;

    @Column(name = "CRM_TYPE")
    private String crmType;

    /**
     * The only Integer column; a NULL value loads as null, so unboxing it to int without a check
     * throws NullPointerException.
     */
    @Column(name = "DEPRECIATION_ASSET_ECONOMIC_LIFE_CYCLE")
    private Integer depreciationAssetEconomicLifeCycle;

    @Column(name = "DEPRECIATION_BASE_VALUE_LIMIT")
    private BigDecimal depreciationBaseValueLimit;

    @Column(name = "DEPRECIATION_GROUP")
    private String depreciationGroup;

    @Column(name = "ELGB_MONITORED_BY_FACTORING_CS")
    private Boolean elgbMonitoredByFactoringCS;

    /**
     * Three independent flags, one per approach; any number of them may be true at once, and each
     * may also be null.
     */
    @Column(name = "ELIGIBILITY_APPROACH_IRBA")
    private Boolean eligibilityApproachIRBA;

    @Column(name = "ELIGIBILITY_APPROACH_IRBF")
    private Boolean eligibilityApproachIRBF;

    @Column(name = "ELIGIBILITY_APPROACH_STD")
    private Boolean eligibilityApproachSTD;

    /**
     * BigDecimal fields compare by value only through compareTo: equals also checks scale, so new
     * BigDecimal("1").equals(new BigDecimal("1.00")) is false while compareTo returns 0.
     */
    @Column(name = "ELIGIBLE_GUARANTOR_GROUP")
    private BigDecimal eligibleGuarantorGroup;

    @Column(name = "EXTERNAL_REGISTRY_NEEDED")
    private Boolean externalRegistryNeeded;

    /**
     * The Corp, MSE and Retail variants of one setting sit in parallel columns; nothing derives
     * one from another, so callers pick the column matching the segment, and a further segment
     * needs its own column, field and accessors.
     */
    @Column(name = "FUTURE_NEW_VALUE_MAX_DIFF_CORP")
    private BigDecimal futureNewValueMaxDiffCorp;

    @Column(name = "FUTURE_NEW_VALUE_MAX_DIFF_MSE")
    private BigDecimal futureNewValueMaxDiffMSE;

    @Column(name = "FUTURE_NEW_VALUE_MAX_DIFF_RETAIL")
    private BigDecimal futureNewValueMaxDiffRetail;

    /**
     * Another Corp/MSE/Retail triple, this time held as text rather than as Boolean like the flags
     * around it, so its values are whatever strings callers write.
     */
    @Column(name = "GENERATE_TERMINATION_DOCUM_CORP")
    private String generateTerminationDocumCorp;

    @Column(name = "GENERATE_TERMINATION_DOCUM_MSE")
    private String generateTerminationDocumMSE;

    @Column(name = "GENERATE_TERMINATION_DOCUM_RETAIL")
    private String generateTerminationDocumRetail;

    /**
     * Stands beside the triple above as a fourth, separate text column; this class applies no
     * relation between it and the other three.
     */
    @Column(name = "GENERATE_TERMINATION_DOCUMN_NOT_FOR_LOAN_STATUSES")
    private String generateTerminationDocumnNotForLoanStatuses;

    @Column(name = "GIVEN_ELIGIBILITY")
    private Boolean givenEligibility;

    @Column(name = "HC")
    private BigDecimal hc;

    @Column(name = "HFX")
    private BigDecimal hfx;

    @Column(name = "HZL_PERCENTAGE")
    private BigDecimal hzlPercentage;

    @Column(name = "ID_TYP_CNB")
    private BigDecimal idTypCNB;

    @Column(name = "INSURANCE_NEEDED")
    private Boolean insuranceNeeded;

    @Column(name = "INSURED_BY_UMBRELLA")
    private Boolean insuredByUmbrella;

    /**
     * With accessors named getIsActive and setIsActive, JavaBeans tools and EL expressions see a
     * property named isActive, not active; renaming the accessors would rename that property.
     */
    @Column(name = "IS_ACTIVE")
    private Boolean isActive;

    @Column(name = "LGD")
    private BigDecimal lgd;

    @Column(name = "MAX_HAIRCUT")
    private BigDecimal maxHaircut;

    @Column(name = "MISSING_MONITORING_HAIRCUT_CORR")
    private BigDecimal missingMonitoringHaircutCorr;

    /**
     * A monitoring period per segment kept as text; no unit or format is defined here, so it must
     * be parsed the same way wherever it is read.
     */
    @Column(name = "MONITORING_PERIOD_CORP")
    private String monitoringPeriodCorp;

    @Column(name = "MONITORING_PERIOD_MSE")
    private String monitoringPeriodMSE;

    @Column(name = "MONITORING_PERIOD_RETAIL")
    private String monitoringPeriodRetail;

    /**
     * Set independently of the three monitoring period columns above, so a period may be present
     * while this flag is false or null.
     */
    @Column(name = "MONITORING_REQUIRED")
    private Boolean monitoringRequired;

    @Column(name = "NOT_FIXED_VALUATION")
    private Boolean notFixedValuation;

    @Column(name = "NOT_VALID_INSURANCE_HAIRCUT_CORR")
    private BigDecimal notValidInsuranceHaircutCorr;

    /**
     * Five numbered columns rather than a collection: each has its own field and accessor pair, so
     * code choosing one by index has to switch over 1 to 5, and a sixth value needs a new column,
     * field and two accessors.
     */
    @Column(name = "NOT_VALID_VALUATION_HAIRCUT_CORR1")
    private BigDecimal notValidValuationHaircutCorr1;

    @Column(name = "NOT_VALID_VALUATION_HAIRCUT_CORR2")
    private BigDecimal notValidValuationHaircutCorr2;

    @Column(name = "NOT_VALID_VALUATION_HAIRCUT_CORR3")
    private BigDecimal notValidValuationHaircutCorr3;

    @Column(name = "NOT_VALID_VALUATION_HAIRCUT_CORR4")
    private BigDecimal notValidValuationHaircutCorr4;

    @Column(name = "NOT_VALID_VALUATION_HAIRCUT_CORR5")
    private BigDecimal notValidValuationHaircutCorr5;

    @Column(name = "PDGUARANTOR")
    private BigDecimal pdguarantor;

    @Column(name = "PHYSICAL_CLASS")
    private String physicalClass;

    /**
     * When settings are sorted by this value, order with compareTo and handle nulls explicitly,
     * for instance with Comparator.nullsLast, since Comparator.naturalOrder throws
     * NullPointerException on a null priority.
     */
    @Column(name = "PRIORITY")
    private BigDecimal priority;

    @Column(name = "RAT_REGULATORY_C_STAR_STAR")
    private BigDecimal ratRegulatoryCStarStar;

    @Column(name = "RAT_REGULATORY_FX_HAIRCUT")
    private BigDecimal ratRegulatoryFXHaircut;

    @Column(name = "RECOVERY_RATE")
    private BigDecimal recoveryRate;

    @Column(name = "REFERENCE_RATIO")
    private BigDecimal referenceRatio;

    @Column(name = "RELEASE_OF_COLLATERAL")
    private Boolean releaseOfCollateral;

    @Column(name = "REPAYMENT_VEHICLE")
    private Boolean repaymentVehicle;

    @Column(name = "RESIDENTIAL_RE")
    private Boolean residentialRE;

    @Column(name = "REV_MAX_HAIRCUT")
    private BigDecimal revMaxHaircut;

    @Column(name = "REVALUATION_HANDLER")
    private String revaluationHandler;

    /**
     * Same per-segment text layout as the monitoring periods, again with no unit or format defined
     * in this class.
     */
    @Column(name = "REVALUATION_PERIOD_CORP")
    private String revaluationPeriodCorp;

    @Column(name = "REVALUATION_PERIOD_MSE")
    private String revaluationPeriodMSE;

    @Column(name = "REVALUATION_PERIOD_RETAIL")
    private String revaluationPeriodRetail;

    @Column(name = "RISK_WEIGHT")
    private BigDecimal riskWeight;

    @Column(name = "RWA_ELIGIBLE")
    private Boolean rwaEligible;

    /**
     * TIMESTAMP keeps the time of day as well as the date, so midnight and noon on the same day
     * are stored as different values; test a moment against the full instants, not just their
     * dates.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALID_FROM")
    private Date validFrom;

    /**
     * May be null like validFrom; no ordering between the two is checked here, so a window whose
     * end precedes its start can still be persisted.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALID_TO")
    private Date validTo;

    /**
     * Every accessor from here on only reads or assigns its field; with field access Hibernate
     * bypasses them when loading rows, so logic added to a setter will not run for values read
     * from the database.
     */
    public Boolean getAllocationMortgagePriority() {
        return allocationMortgagePriority;
    }

    public void setAllocationMortgagePriority(Boolean allocationMortgagePriority) {
        this.allocationMortgagePriority = allocationMortgagePriority;
    }

    public String getAllowedAppraisalMethods() {
        return allowedAppraisalMethods;
    }

    public void setAllowedAppraisalMethods(String allowedAppraisalMethods) {
        this.allowedAppraisalMethods = allowedAppraisalMethods;
    }

    public String getAllowedTypeOfManualValuation() {
        return allowedTypeOfManualValuation;
    }

    public void setAllowedTypeOfManualValuation(String allowedTypeOfManualValuation) {
        this.allowedTypeOfManualValuation = allowedTypeOfManualValuation;
    }

    public String getAnalyticalAccount() {
        return analyticalAccount;
    }

    public void setAnalyticalAccount(String analyticalAccount) {
        this.analyticalAccount = analyticalAccount;
    }

    public String getApplyRatingHaircutCut() {
        return applyRatingHaircutCut;
    }

    public void setApplyRatingHaircutCut(String applyRatingHaircutCut) {
        this.applyRatingHaircutCut = applyRatingHaircutCut;
    }

    public String getAssetItemType() {
        return assetItemType;
    }

    public void setAssetItemType(String assetItemType) {
        this.assetItemType = assetItemType;
    }

    public String getCodeFormDescription() {
        return codeFormDescription;
    }

    public void setCodeFormDescription(String codeFormDescription) {
        this.codeFormDescription = codeFormDescription;
    }

    public String getCodeFormDescriptionEN() {
        return codeFormDescriptionEN;
    }

    public void setCodeFormDescriptionEN(String codeFormDescriptionEN) {
        this.codeFormDescriptionEN = codeFormDescriptionEN;
    }

    public String getCollateralCategory() {
        return collateralCategory;
    }

    public void setCollateralCategory(String collateralCategory) {
        this.collateralCategory = collateralCategory;
    }

    public String getCollateralClass() {
        return collateralClass;
    }

    public void setCollateralClass(String collateralClass) {
        this.collateralClass = collateralClass;
    }

    public String getCollateralCode() {
        return collateralCode;
    }

    public void setCollateralCode(String collateralCode) {
        this.collateralCode = collateralCode;
    }

    public String getCollateralForm() {
        return collateralForm;
    }

    public void setCollateralForm(String collateralForm) {
        this.collateralForm = collateralForm;
    }

    public String getCollateralSubCategory() {
        return collateralSubCategory;
    }

    public void setCollateralSubCategory(String collateralSubCategory) {
        this.collateralSubCategory = collateralSubCategory;
    }

    public BigDecimal getCollateralizationDown() {
        return collateralizationDown;
    }

    public void setCollateralizationDown(BigDecimal collateralizationDown) {
        this.collateralizationDown = collateralizationDown;
    }

    public BigDecimal getCollateralizationUp() {
        return collateralizationUp;
    }

    public void setCollateralizationUp(BigDecimal collateralizationUp) {
        this.collateralizationUp = collateralizationUp;
    }

    public Boolean getCountrySpecificVRAvailable() {
        return countrySpecificVRAvailable;
    }

    public void setCountrySpecificVRAvailable(Boolean countrySpecificVRAvailable) {
        this.countrySpecificVRAvailable = countrySpecificVRAvailable;
    }

    public String getCountrySpecificValuationRates() {
        return countrySpecificValuationRates;
    }

    public void setCountrySpecificValuationRates(String countrySpecificValuationRates) {
        this.countrySpecificValuationRates = countrySpecificValuationRates;
    }

    public String getCrmSubtype() {
        return crmSubtype;
    }

    public void setCrmSubtype(String crmSubtype) {
        this.crmSubtype = crmSubtype;
    }

    public String getCrmType() {
        return crmType;
    }

    public void setCrmType(String crmType) {
        this.crmType = crmType;
    }

    public Integer getDepreciationAssetEconomicLifeCycle() {
        return depreciationAssetEconomicLifeCycle;
    }

    public void setDepreciationAssetEconomicLifeCycle(Integer depreciationAssetEconomicLifeCycle) {
        this.depreciationAssetEconomicLifeCycle = depreciationAssetEconomicLifeCycle;
    }

    public BigDecimal getDepreciationBaseValueLimit() {
        return depreciationBaseValueLimit;
    }

    public void setDepreciationBaseValueLimit(BigDecimal depreciationBaseValueLimit) {
        this.depreciationBaseValueLimit = depreciationBaseValueLimit;
    }

    public String getDepreciationGroup() {
        return depreciationGroup;
    }

    public void setDepreciationGroup(String depreciationGroup) {
        this.depreciationGroup = depreciationGroup;
    }

    public Boolean getElgbMonitoredByFactoringCS() {
        return elgbMonitoredByFactoringCS;
    }

    public void setElgbMonitoredByFactoringCS(Boolean elgbMonitoredByFactoringCS) {
        this.elgbMonitoredByFactoringCS = elgbMonitoredByFactoringCS;
    }

    public Boolean getEligibilityApproachIRBA() {
        return eligibilityApproachIRBA;
    }

    public void setEligibilityApproachIRBA(Boolean eligibilityApproachIRBA) {
        this.eligibilityApproachIRBA = eligibilityApproachIRBA;
    }

    public Boolean getEligibilityApproachIRBF() {
        return eligibilityApproachIRBF;
    }

    public void setEligibilityApproachIRBF(Boolean eligibilityApproachIRBF) {
        this.eligibilityApproachIRBF = eligibilityApproachIRBF;
    }

    public Boolean getEligibilityApproachSTD() {
        return eligibilityApproachSTD;
    }

    public void setEligibilityApproachSTD(Boolean eligibilityApproachSTD) {
        this.eligibilityApproachSTD = eligibilityApproachSTD;
    }

    public BigDecimal getEligibleGuarantorGroup() {
        return eligibleGuarantorGroup;
    }

    public void setEligibleGuarantorGroup(BigDecimal eligibleGuarantorGroup) {
        this.eligibleGuarantorGroup = eligibleGuarantorGroup;
    }

    public Boolean getExternalRegistryNeeded() {
        return externalRegistryNeeded;
    }

    public void setExternalRegistryNeeded(Boolean externalRegistryNeeded) {
        this.externalRegistryNeeded = externalRegistryNeeded;
    }

    public BigDecimal getFutureNewValueMaxDiffCorp() {
        return futureNewValueMaxDiffCorp;
    }

    public void setFutureNewValueMaxDiffCorp(BigDecimal futureNewValueMaxDiffCorp) {
        this.futureNewValueMaxDiffCorp = futureNewValueMaxDiffCorp;
    }

    public BigDecimal getFutureNewValueMaxDiffMSE() {
        return futureNewValueMaxDiffMSE;
    }

    public void setFutureNewValueMaxDiffMSE(BigDecimal futureNewValueMaxDiffMSE) {
        this.futureNewValueMaxDiffMSE = futureNewValueMaxDiffMSE;
    }

    public BigDecimal getFutureNewValueMaxDiffRetail() {
        return futureNewValueMaxDiffRetail;
    }

    public void setFutureNewValueMaxDiffRetail(BigDecimal futureNewValueMaxDiffRetail) {
        this.futureNewValueMaxDiffRetail = futureNewValueMaxDiffRetail;
    }

    public String getGenerateTerminationDocumCorp() {
        return generateTerminationDocumCorp;
    }

    public void setGenerateTerminationDocumCorp(String generateTerminationDocumCorp) {
        this.generateTerminationDocumCorp = generateTerminationDocumCorp;
    }

    public String getGenerateTerminationDocumMSE() {
        return generateTerminationDocumMSE;
    }

    public void setGenerateTerminationDocumMSE(String generateTerminationDocumMSE) {
        this.generateTerminationDocumMSE = generateTerminationDocumMSE;
    }

    public String getGenerateTerminationDocumRetail() {
        return generateTerminationDocumRetail;
    }

    public void setGenerateTerminationDocumRetail(String generateTerminationDocumRetail) {
        this.generateTerminationDocumRetail = generateTerminationDocumRetail;
    }

    public String getGenerateTerminationDocumnNotForLoanStatuses() {
        return generateTerminationDocumnNotForLoanStatuses;
    }

    public void setGenerateTerminationDocumnNotForLoanStatuses(String generateTerminationDocumnNotForLoanStatuses) {
        this.generateTerminationDocumnNotForLoanStatuses = generateTerminationDocumnNotForLoanStatuses;
    }

    public Boolean getGivenEligibility() {
        return givenEligibility;
    }

    public void setGivenEligibility(Boolean givenEligibility) {
        this.givenEligibility = givenEligibility;
    }

    public BigDecimal getHc() {
        return hc;
    }

    public void setHc(BigDecimal hc) {
        this.hc = hc;
    }

    public BigDecimal getHfx() {
        return hfx;
    }

    public void setHfx(BigDecimal hfx) {
        this.hfx = hfx;
    }

    public BigDecimal getHzlPercentage() {
        return hzlPercentage;
    }

    public void setHzlPercentage(BigDecimal hzlPercentage) {
        this.hzlPercentage = hzlPercentage;
    }

    public BigDecimal getIdTypCNB() {
        return idTypCNB;
    }

    public void setIdTypCNB(BigDecimal idTypCNB) {
        this.idTypCNB = idTypCNB;
    }

    public Boolean getInsuranceNeeded() {
        return insuranceNeeded;
    }

    public void setInsuranceNeeded(Boolean insuranceNeeded) {
        this.insuranceNeeded = insuranceNeeded;
    }

    public Boolean getInsuredByUmbrella() {
        return insuredByUmbrella;
    }

    public void setInsuredByUmbrella(Boolean insuredByUmbrella) {
        this.insuredByUmbrella = insuredByUmbrella;
    }

    /**
     * Returns the wrapper unchanged; Boolean.TRUE.equals(getIsActive()) reads a null row as
     * inactive without unboxing.
     */
    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public BigDecimal getLgd() {
        return lgd;
    }

    public void setLgd(BigDecimal lgd) {
        this.lgd = lgd;
    }

    public BigDecimal getMaxHaircut() {
        return maxHaircut;
    }

    public void setMaxHaircut(BigDecimal maxHaircut) {
        this.maxHaircut = maxHaircut;
    }

    public BigDecimal getMissingMonitoringHaircutCorr() {
        return missingMonitoringHaircutCorr;
    }

    public void setMissingMonitoringHaircutCorr(BigDecimal missingMonitoringHaircutCorr) {
        this.missingMonitoringHaircutCorr = missingMonitoringHaircutCorr;
    }

    public String getMonitoringPeriodCorp() {
        return monitoringPeriodCorp;
    }

    public void setMonitoringPeriodCorp(String monitoringPeriodCorp) {
        this.monitoringPeriodCorp = monitoringPeriodCorp;
    }

    public String getMonitoringPeriodMSE() {
        return monitoringPeriodMSE;
    }

    public void setMonitoringPeriodMSE(String monitoringPeriodMSE) {
        this.monitoringPeriodMSE = monitoringPeriodMSE;
    }

    public String getMonitoringPeriodRetail() {
        return monitoringPeriodRetail;
    }

    public void setMonitoringPeriodRetail(String monitoringPeriodRetail) {
        this.monitoringPeriodRetail = monitoringPeriodRetail;
    }

    public Boolean getMonitoringRequired() {
        return monitoringRequired;
    }

    public void setMonitoringRequired(Boolean monitoringRequired) {
        this.monitoringRequired = monitoringRequired;
    }

    public Boolean getNotFixedValuation() {
        return notFixedValuation;
    }

    public void setNotFixedValuation(Boolean notFixedValuation) {
        this.notFixedValuation = notFixedValuation;
    }

    public BigDecimal getNotValidInsuranceHaircutCorr() {
        return notValidInsuranceHaircutCorr;
    }

    public void setNotValidInsuranceHaircutCorr(BigDecimal notValidInsuranceHaircutCorr) {
        this.notValidInsuranceHaircutCorr = notValidInsuranceHaircutCorr;
    }

    public BigDecimal getNotValidValuationHaircutCorr1() {
        return notValidValuationHaircutCorr1;
    }

    public void setNotValidValuationHaircutCorr1(BigDecimal notValidValuationHaircutCorr1) {
        this.notValidValuationHaircutCorr1 = notValidValuationHaircutCorr1;
    }

    public BigDecimal getNotValidValuationHaircutCorr2() {
        return notValidValuationHaircutCorr2;
    }

    public void setNotValidValuationHaircutCorr2(BigDecimal notValidValuationHaircutCorr2) {
        this.notValidValuationHaircutCorr2 = notValidValuationHaircutCorr2;
    }

    public BigDecimal getNotValidValuationHaircutCorr3() {
        return notValidValuationHaircutCorr3;
    }

    public void setNotValidValuationHaircutCorr3(BigDecimal notValidValuationHaircutCorr3) {
        this.notValidValuationHaircutCorr3 = notValidValuationHaircutCorr3;
    }

    public BigDecimal getNotValidValuationHaircutCorr4() {
        return notValidValuationHaircutCorr4;
    }

    public void setNotValidValuationHaircutCorr4(BigDecimal notValidValuationHaircutCorr4) {
        this.notValidValuationHaircutCorr4 = notValidValuationHaircutCorr4;
    }

    public BigDecimal getNotValidValuationHaircutCorr5() {
        return notValidValuationHaircutCorr5;
    }

    public void setNotValidValuationHaircutCorr5(BigDecimal notValidValuationHaircutCorr5) {
        this.notValidValuationHaircutCorr5 = notValidValuationHaircutCorr5;
    }

    public BigDecimal getPdguarantor() {
        return pdguarantor;
    }

    public void setPdguarantor(BigDecimal pdguarantor) {
        this.pdguarantor = pdguarantor;
    }

    public String getPhysicalClass() {
        return physicalClass;
    }

    public void setPhysicalClass(String physicalClass) {
        this.physicalClass = physicalClass;
    }

    public BigDecimal getPriority() {
        return priority;
    }

    public void setPriority(BigDecimal priority) {
        this.priority = priority;
    }

    public BigDecimal getRatRegulatoryCStarStar() {
        return ratRegulatoryCStarStar;
    }

    public void setRatRegulatoryCStarStar(BigDecimal ratRegulatoryCStarStar) {
        this.ratRegulatoryCStarStar = ratRegulatoryCStarStar;
    }

    public BigDecimal getRatRegulatoryFXHaircut() {
        return ratRegulatoryFXHaircut;
    }

    public void setRatRegulatoryFXHaircut(BigDecimal ratRegulatoryFXHaircut) {
        this.ratRegulatoryFXHaircut = ratRegulatoryFXHaircut;
    }

    public BigDecimal getRecoveryRate() {
        return recoveryRate;
    }

    public void setRecoveryRate(BigDecimal recoveryRate) {
        this.recoveryRate = recoveryRate;
    }

    public BigDecimal getReferenceRatio() {
        return referenceRatio;
    }

    public void setReferenceRatio(BigDecimal referenceRatio) {
        this.referenceRatio = referenceRatio;
    }

    public Boolean getReleaseOfCollateral() {
        return releaseOfCollateral;
    }

    public void setReleaseOfCollateral(Boolean releaseOfCollateral) {
        this.releaseOfCollateral = releaseOfCollateral;
    }

    public Boolean getRepaymentVehicle() {
        return repaymentVehicle;
    }

    public void setRepaymentVehicle(Boolean repaymentVehicle) {
        this.repaymentVehicle = repaymentVehicle;
    }

    public Boolean getResidentialRE() {
        return residentialRE;
    }

    public void setResidentialRE(Boolean residentialRE) {
        this.residentialRE = residentialRE;
    }

    public BigDecimal getRevMaxHaircut() {
        return revMaxHaircut;
    }

    public void setRevMaxHaircut(BigDecimal revMaxHaircut) {
        this.revMaxHaircut = revMaxHaircut;
    }

    public String getRevaluationHandler() {
        return revaluationHandler;
    }

    public void setRevaluationHandler(String revaluationHandler) {
        this.revaluationHandler = revaluationHandler;
    }

    public String getRevaluationPeriodCorp() {
        return revaluationPeriodCorp;
    }

    public void setRevaluationPeriodCorp(String revaluationPeriodCorp) {
        this.revaluationPeriodCorp = revaluationPeriodCorp;
    }

    public String getRevaluationPeriodMSE() {
        return revaluationPeriodMSE;
    }

    public void setRevaluationPeriodMSE(String revaluationPeriodMSE) {
        this.revaluationPeriodMSE = revaluationPeriodMSE;
    }

    public String getRevaluationPeriodRetail() {
        return revaluationPeriodRetail;
    }

    public void setRevaluationPeriodRetail(String revaluationPeriodRetail) {
        this.revaluationPeriodRetail = revaluationPeriodRetail;
    }

    public BigDecimal getRiskWeight() {
        return riskWeight;
    }

    public void setRiskWeight(BigDecimal riskWeight) {
        this.riskWeight = riskWeight;
    }

    public Boolean getRwaEligible() {
        return rwaEligible;
    }

    public void setRwaEligible(Boolean rwaEligible) {
        this.rwaEligible = rwaEligible;
    }

    /**
     * Returns the stored Date object itself, not a copy, so calling setTime on the result changes
     * this entity's validFrom as well.
     */
    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    /**
     * Keeps the caller's Date object rather than a copy, so later changes to that object reach
     * this entity too.
     */
    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    /**
     * Returns the id that the uuid2 generator assigns when the entity is persisted, a 36-character
     * UUID string in 8-4-4-4-12 hex form; before persisting, a new instance returns null.
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Overrides the AuditedEntity<String> setter; the id is the primary key, and Hibernate rejects
     * an identifier change on a managed instance when it flushes.
     */
    @Override
    public void setId(String id) {
        this.id = id;
    }
}
