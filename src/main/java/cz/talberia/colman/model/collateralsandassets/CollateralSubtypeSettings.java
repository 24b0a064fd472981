package cz.talberia.colman.model.collateralsandassets;

import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

@Entity
public class CollateralSubtypeSettings extends hu.appello.webdp.model.common.BaseEntity {

    private static final long serialVersionUID = 1L;

    public enum AllowedTypeOfManualValuation {
        H("h"), N("n"), T7("t7");

        private final String text;

        AllowedTypeOfManualValuation(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private String allocationMortgagePriority;

    private String allowedAppraisalMethods;

    private String allowedTypeOfManualValuation;

    private String applyRatingHaircutCut;

    private String assetItemType;

    private String codeFormDescription;

    private String codeFormDescriptionEN;

    private String collateralCategory;

    private String collateralClass;

    private String collateralCode;

    private String collateralForm;

    private String collateralSubCategory;

    private BigDecimal collateralizationDown;

    private BigDecimal collateralizationUp;

    private Boolean countrySpecificVRAvailable;

    private String countrySpecificValuationRates;

    private String crmSubtype;

    private String crmType;

    private Integer depreciationAssetEconomicLifeCycle;

    private BigDecimal depreciationBaseValueLimit;

    private String depreciationGroup;

    private Boolean elgbMonitoredByFactoringCS;

    private Boolean eligibilityApproachIRBA;

    private Boolean eligibilityApproachIRBF;

    private Boolean eligibilityApproachSTD;

    private BigDecimal eligibleGuarantorGroup;

    private Boolean externalRegistryNeeded;

    private BigDecimal futureNewValueMaxDiffCorp;

    private BigDecimal futureNewValueMaxDiffMSE;

    private BigDecimal futureNewValueMaxDiffRetail;

    private String generateTerminationDocumCorp;

    private String generateTerminationDocumMSE;

    private String generateTerminationDocumRetail;

    private String generateTerminationDocumnNotForLoanStatuses;

    private boolean givenEligibility;

    private BigDecimal hc;

    private BigDecimal hfx;

    private BigDecimal hzlPercentage;

    private BigDecimal idTypCNB;

    private Boolean insuranceNeeded;

    private Boolean insuredByUmbrella;

    private Boolean isActive;

    private BigDecimal lgd;

    private BigDecimal maxHaircut;

    private BigDecimal missingMonitoringHaircutCorr;

    private String monitoringPeriodCorp;

    private String monitoringPeriodMSE;

    private String monitoringPeriodRetail;

    private Boolean monitoringRequired;

    private Boolean notFixedValuation;

    private BigDecimal notValidInsuranceHaircutCorr;

    private BigDecimal notValidValuationHaircutCorr1;

    private BigDecimal notValidValuationHaircutCorr2;

    private BigDecimal notValidValuationHaircutCorr3;

    private BigDecimal notValidValuationHaircutCorr4;

    private BigDecimal notValidValuationHaircutCorr5;

    private BigDecimal pdguarantor;

    private String physicalClass;

    private BigDecimal priority;

    private BigDecimal ratRegulatoryCStarStar;

    private BigDecimal ratRegulatoryFXHaircut;

    private BigDecimal recoveryRate;

    private BigDecimal referenceRatio;

    private Boolean releaseOfCollateral;

    private Boolean repaymentVehicle;

    private Boolean residentialRE;

    private BigDecimal revMaxHaircut;

    private String revaluationHandler;

    private String revaluationPeriodCorp;

    private String revaluationPeriodMSE;

    private String revaluationPeriodRetail;

    private BigDecimal riskWeight;

    private Boolean rwaEligible;

    @Temporal(TemporalType.TIMESTAMP)
    private Date validFrom;

    @Temporal(TemporalType.TIMESTAMP)
    private Date validTo;

    public String getAllocationMortgagePriority() {
        return allocationMortgagePriority;
    }

    public void setAllocationMortgagePriority(String allocationMortgagePriority) {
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

    public boolean getGivenEligibility() {
        return givenEligibility;
    }

    public void setGivenEligibility(boolean givenEligibility) {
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

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }
}
