package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollateralType", propOrder = {"codeFormDescription", "codeFormDescriptionEN", "collateralClass", "collateralCode", "collateralForm", "collateralSubtype", "collateralType", "collateralizationDown", "collateralizationUp", "crmSubtype", "crmType", "elgbMonitoredByFactoringCS", "eligibilityApproachIRBA", "eligibilityApproachIRBF", "eligibilityApproachSTD", "eligibleGuarantorGroup", "externalRegistryNeeded", "givenEligibility", "hc", "hfx", "hzlPercentage", "idTypCNB", "insuranceNeeded", "isActive", "lgd", "maxHaircut", "notFixedValuation", "notValidInsrncHaircutCorr", "notValidValHaircutCorr", "pdguarantor", "ratRegulatoryCStarStar", "ratRegulatoryFXHaircut", "recoveryRate", "referenceRatio", "residentialRE", "riskWeight", "rwaEligible", "validFrom", "validTo"})
public class CollateralType {

    @XmlElement(name = "codeFormDescription")
    protected String codeFormDescription;
    @XmlElement(name = "codeFormDescriptionEN")
    protected String codeFormDescriptionEN;
    @XmlElement(name = "collateralClass")
    protected String collateralClass;
    @XmlElement(name = "collateralCode")
    protected String collateralCode;
    @XmlElement(name = "collateralForm")
    protected String collateralForm;
    @XmlElement(name = "collateralSubtype")
    protected String collateralSubtype;
    @XmlElement(name = "collateralType")
    protected String collateralType;
    @XmlElement(name = "collateralizationDown")
    protected BigDecimal collateralizationDown;
    @XmlElement(name = "collateralizationUp")
    protected BigDecimal collateralizationUp;
    @XmlElement(name = "crmSubtype")
    protected String crmSubtype;
    @XmlElement(name = "crmType")
    protected String crmType;
    @XmlElement(name = "elgbMonitoredByFactoringCS")
    protected Boolean elgbMonitoredByFactoringCS;
    @XmlElement(name = "eligibilityApproachIRBA")
    protected Boolean eligibilityApproachIRBA;
    @XmlElement(name = "eligibilityApproachIRBF")
    protected Boolean eligibilityApproachIRBF;
    @XmlElement(name = "eligibilityApproachSTD")
    protected Boolean eligibilityApproachSTD;
    @XmlElement(name = "eligibleGuarantorGroup")
    protected BigDecimal eligibleGuarantorGroup;
    @XmlElement(name = "externalRegistryNeeded")
    protected Boolean externalRegistryNeeded;
    @XmlElement(name = "givenEligibility")
    protected Boolean givenEligibility;
    @XmlElement(name = "hc")
    protected BigDecimal hc;
    @XmlElement(name = "hfx")
    protected BigDecimal hfx;
    @XmlElement(name = "hzlPercentage")
    protected BigDecimal hzlPercentage;
    @XmlElement(name = "idTypCNB")
    protected BigDecimal idTypCNB;
    @XmlElement(name = "insuranceNeeded")
    protected Boolean insuranceNeeded;
    @XmlElement(name = "isActive")
    protected Boolean isActive;
    @XmlElement(name = "lgd")
    protected BigDecimal lgd;
    @XmlElement(name = "maxHaircut")
    protected BigDecimal maxHaircut;
    @XmlElement(name = "notFixedValuation")
    protected Boolean notFixedValuation;
    @XmlElement(name = "notValidInsrncHaircutCorr")
    protected BigDecimal notValidInsrncHaircutCorr;
    @XmlElement(name = "notValidValHaircutCorr")
    protected BigDecimal notValidValHaircutCorr;
    @XmlElement(name = "pdguarantor")
    protected BigDecimal pdguarantor;
    @XmlElement(name = "ratRegulatoryCStarStar")
    protected BigDecimal ratRegulatoryCStarStar;
    @XmlElement(name = "ratRegulatoryFXHaircut")
    protected BigDecimal ratRegulatoryFXHaircut;
    @XmlElement(name = "recoveryRate")
    protected BigDecimal recoveryRate;
    @XmlElement(name = "referenceRatio")
    protected BigDecimal referenceRatio;
    @XmlElement(name = "residentialRE")
    protected Boolean residentialRE;
    @XmlElement(name = "riskWeight")
    protected BigDecimal riskWeight;
    @XmlElement(name = "rwaEligible")
    protected Boolean rwaEligible;
    @XmlElement(name = "validFrom")
    protected XMLGregorianCalendar validFrom;
    @XmlElement(name = "validTo")
    protected XMLGregorianCalendar validTo;

    public String getCodeFormDescription() {
        return codeFormDescription;
    }

    public void setCodeFormDescription(String value) {
        this.codeFormDescription = value;
    }

    public String getCodeFormDescriptionEN() {
        return codeFormDescriptionEN;
    }

    public void setCodeFormDescriptionEN(String value) {
        this.codeFormDescriptionEN = value;
    }

    public String getCollateralClass() {
        return collateralClass;
    }

    public void setCollateralClass(String value) {
        this.collateralClass = value;
    }

    public String getCollateralCode() {
        return collateralCode;
    }

    public void setCollateralCode(String value) {
        this.collateralCode = value;
    }

    public String getCollateralForm() {
        return collateralForm;
    }

    public void setCollateralForm(String value) {
        this.collateralForm = value;
    }

    public String getCollateralSubtype() {
        return collateralSubtype;
    }

    public void setCollateralSubtype(String value) {
        this.collateralSubtype = value;
    }

    public String getCollateralType() {
        return collateralType;
    }

    public void setCollateralType(String value) {
        this.collateralType = value;
    }

    public BigDecimal getCollateralizationDown() {
        return collateralizationDown;
    }

    public void setCollateralizationDown(BigDecimal value) {
        this.collateralizationDown = value;
    }

    public BigDecimal getCollateralizationUp() {
        return collateralizationUp;
    }

    public void setCollateralizationUp(BigDecimal value) {
        this.collateralizationUp = value;
    }

    public String getCrmSubtype() {
        return crmSubtype;
    }

    public void setCrmSubtype(String value) {
        this.crmSubtype = value;
    }

    public String getCrmType() {
        return crmType;
    }

    public void setCrmType(String value) {
        this.crmType = value;
    }

    public Boolean isElgbMonitoredByFactoringCS() {
        return elgbMonitoredByFactoringCS;
    }

    public void setElgbMonitoredByFactoringCS(Boolean value) {
        this.elgbMonitoredByFactoringCS = value;
    }

    public Boolean isEligibilityApproachIRBA() {
        return eligibilityApproachIRBA;
    }

    public void setEligibilityApproachIRBA(Boolean value) {
        this.eligibilityApproachIRBA = value;
    }

    public Boolean isEligibilityApproachIRBF() {
        return eligibilityApproachIRBF;
    }

    public void setEligibilityApproachIRBF(Boolean value) {
        this.eligibilityApproachIRBF = value;
    }

    public Boolean isEligibilityApproachSTD() {
        return eligibilityApproachSTD;
    }

    public void setEligibilityApproachSTD(Boolean value) {
        this.eligibilityApproachSTD = value;
    }

    public BigDecimal getEligibleGuarantorGroup() {
        return eligibleGuarantorGroup;
    }

    public void setEligibleGuarantorGroup(BigDecimal value) {
        this.eligibleGuarantorGroup = value;
    }

    public Boolean isExternalRegistryNeeded() {
        return externalRegistryNeeded;
    }

    public void setExternalRegistryNeeded(Boolean value) {
        this.externalRegistryNeeded = value;
    }

    public Boolean isGivenEligibility() {
        return givenEligibility;
    }

    public void setGivenEligibility(Boolean value) {
        this.givenEligibility = value;
    }

    public BigDecimal getHc() {
        return hc;
    }

    public void setHc(BigDecimal value) {
        this.hc = value;
    }

    public BigDecimal getHfx() {
        return hfx;
    }

    public void setHfx(BigDecimal value) {
        this.hfx = value;
    }

    public BigDecimal getHzlPercentage() {
        return hzlPercentage;
    }

    public void setHzlPercentage(BigDecimal value) {
        this.hzlPercentage = value;
    }

    public BigDecimal getIdTypCNB() {
        return idTypCNB;
    }

    public void setIdTypCNB(BigDecimal value) {
        this.idTypCNB = value;
    }

    public Boolean isInsuranceNeeded() {
        return insuranceNeeded;
    }

    public void setInsuranceNeeded(Boolean value) {
        this.insuranceNeeded = value;
    }

    public Boolean isIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean value) {
        this.isActive = value;
    }

    public BigDecimal getLgd() {
        return lgd;
    }

    public void setLgd(BigDecimal value) {
        this.lgd = value;
    }

    public BigDecimal getMaxHaircut() {
        return maxHaircut;
    }

    public void setMaxHaircut(BigDecimal value) {
        this.maxHaircut = value;
    }

    public Boolean isNotFixedValuation() {
        return notFixedValuation;
    }

    public void setNotFixedValuation(Boolean value) {
        this.notFixedValuation = value;
    }

    public BigDecimal getNotValidInsrncHaircutCorr() {
        return notValidInsrncHaircutCorr;
    }

    public void setNotValidInsrncHaircutCorr(BigDecimal value) {
        this.notValidInsrncHaircutCorr = value;
    }

    public BigDecimal getNotValidValHaircutCorr() {
        return notValidValHaircutCorr;
    }

    public void setNotValidValHaircutCorr(BigDecimal value) {
        this.notValidValHaircutCorr = value;
    }

    public BigDecimal getPdguarantor() {
        return pdguarantor;
    }

    public void setPdguarantor(BigDecimal value) {
        this.pdguarantor = value;
    }

    public BigDecimal getRatRegulatoryCStarStar() {
        return ratRegulatoryCStarStar;
    }

    public void setRatRegulatoryCStarStar(BigDecimal value) {
        this.ratRegulatoryCStarStar = value;
    }

    public BigDecimal getRatRegulatoryFXHaircut() {
        return ratRegulatoryFXHaircut;
    }

    public void setRatRegulatoryFXHaircut(BigDecimal value) {
        this.ratRegulatoryFXHaircut = value;
    }

    public BigDecimal getRecoveryRate() {
        return recoveryRate;
    }

    public void setRecoveryRate(BigDecimal value) {
        this.recoveryRate = value;
    }

    public BigDecimal getReferenceRatio() {
        return referenceRatio;
    }

    public void setReferenceRatio(BigDecimal value) {
        this.referenceRatio = value;
    }

    public Boolean isResidentialRE() {
        return residentialRE;
    }

    public void setResidentialRE(Boolean value) {
        this.residentialRE = value;
    }

    public BigDecimal getRiskWeight() {
        return riskWeight;
    }

    public void setRiskWeight(BigDecimal value) {
        this.riskWeight = value;
    }

    public Boolean isRwaEligible() {
        return rwaEligible;
    }

    public void setRwaEligible(Boolean value) {
        this.rwaEligible = value;
    }

    public XMLGregorianCalendar getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(XMLGregorianCalendar value) {
        this.validFrom = value;
    }

    public XMLGregorianCalendar getValidTo() {
        return validTo;
    }

    public void setValidTo(XMLGregorianCalendar value) {
        this.validTo = value;
    }
}
