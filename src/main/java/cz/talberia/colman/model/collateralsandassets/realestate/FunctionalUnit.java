package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
import java.math.BigDecimal;
import java.util.*;
import javax.persistence.*;

@Entity
public class FunctionalUnit extends cz.talberia.colman.model.collateralsandassets.CollateralAsset {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    private EvaluationRequest actualEvaluationRequest;

    private BigDecimal annualRentalIncomeCZK;

    private String buildingNumber;

    private BigDecimal buyingPrice;

    private String buyingPriceCurrency;

    private String cadastreTerritory;

    private String city;

    private String country;

    @ManyToOne(fetch = FetchType.LAZY)
    private CadastreSynchronization currentCadastreSynchronization;

    @ManyToOne(fetch = FetchType.LAZY)
    private EvaluationRequest evaluationRequest;

    private BigDecimal futureValue;

    private BigDecimal futureValueBCCY;

    @OneToMany(mappedBy = "impactFrom")
    private Set<FunctionalUnitSharedItemsImp> hasSharedItemsWith = new HashSet<>();

    private Boolean hzlNonEligibleByUserChoice;

    @OneToMany(mappedBy = "impactFrom")
    private Set<FunctionalUnitSharedItemsImp> impactedFUs = new HashSet<>();

    private String latitude;

    private String longitude;

    @ManyToOne(fetch = FetchType.LAZY)
    private Partner propertiCertificateOwner;

    @OneToMany(mappedBy = "functionalUnit")
    private Set<PropertyCertificate> propertyCertificates = new HashSet<>();

    @ManyToMany
    private Set<RealEstatePledger> realEstatePledgers = new HashSet<>();

    private String region;

    private String registryBuildingNumber;

    private BigDecimal replacementValue;

    private BigDecimal replacementValueBCCY;

    private String street;

    private Boolean underConstruction;

    private String utilizationFu;

    private String zipCode;

    public EvaluationRequest getActualEvaluationRequest() {
        return actualEvaluationRequest;
    }

    public void setActualEvaluationRequest(EvaluationRequest actualEvaluationRequest) {
        this.actualEvaluationRequest = actualEvaluationRequest;
    }

    public BigDecimal getAnnualRentalIncomeCZK() {
        return annualRentalIncomeCZK;
    }

    public void setAnnualRentalIncomeCZK(BigDecimal annualRentalIncomeCZK) {
        this.annualRentalIncomeCZK = annualRentalIncomeCZK;
    }

    public String getBuildingNumber() {
        return buildingNumber;
    }

    public void setBuildingNumber(String buildingNumber) {
        this.buildingNumber = buildingNumber;
    }

    public BigDecimal getBuyingPrice() {
        return buyingPrice;
    }

    public void setBuyingPrice(BigDecimal buyingPrice) {
        this.buyingPrice = buyingPrice;
    }

    public String getBuyingPriceCurrency() {
        return buyingPriceCurrency;
    }

    public void setBuyingPriceCurrency(String buyingPriceCurrency) {
        this.buyingPriceCurrency = buyingPriceCurrency;
    }

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    public void setCadastreTerritory(String cadastreTerritory) {
        this.cadastreTerritory = cadastreTerritory;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public CadastreSynchronization getCurrentCadastreSynchronization() {
        return currentCadastreSynchronization;
    }

    public void setCurrentCadastreSynchronization(CadastreSynchronization currentCadastreSynchronization) {
        this.currentCadastreSynchronization = currentCadastreSynchronization;
    }

    public EvaluationRequest getEvaluationRequest() {
        return evaluationRequest;
    }

    public void setEvaluationRequest(EvaluationRequest evaluationRequest) {
        this.evaluationRequest = evaluationRequest;
    }

    public BigDecimal getFutureValue() {
        return futureValue;
    }

    public void setFutureValue(BigDecimal futureValue) {
        this.futureValue = futureValue;
    }

    public BigDecimal getFutureValueBCCY() {
        return futureValueBCCY;
    }

    public void setFutureValueBCCY(BigDecimal futureValueBCCY) {
        this.futureValueBCCY = futureValueBCCY;
    }

    public Set<FunctionalUnitSharedItemsImp> getHasSharedItemsWith() {
        return hasSharedItemsWith;
    }

    public void setHasSharedItemsWith(Set<FunctionalUnitSharedItemsImp> hasSharedItemsWith) {
        this.hasSharedItemsWith = hasSharedItemsWith;
    }

    public Boolean getHzlNonEligibleByUserChoice() {
        return hzlNonEligibleByUserChoice;
    }

    public void setHzlNonEligibleByUserChoice(Boolean hzlNonEligibleByUserChoice) {
        this.hzlNonEligibleByUserChoice = hzlNonEligibleByUserChoice;
    }

    public Set<FunctionalUnitSharedItemsImp> getImpactedFUs() {
        return impactedFUs;
    }

    public void setImpactedFUs(Set<FunctionalUnitSharedItemsImp> impactedFUs) {
        this.impactedFUs = impactedFUs;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public Partner getPropertiCertificateOwner() {
        return propertiCertificateOwner;
    }

    public void setPropertiCertificateOwner(Partner propertiCertificateOwner) {
        this.propertiCertificateOwner = propertiCertificateOwner;
    }

    public Set<PropertyCertificate> getPropertyCertificates() {
        return propertyCertificates;
    }

    public void setPropertyCertificates(Set<PropertyCertificate> propertyCertificates) {
        this.propertyCertificates = propertyCertificates;
    }

    public Set<RealEstatePledger> getRealEstatePledgers() {
        return realEstatePledgers;
    }

    public void setRealEstatePledgers(Set<RealEstatePledger> realEstatePledgers) {
        this.realEstatePledgers = realEstatePledgers;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegistryBuildingNumber() {
        return registryBuildingNumber;
    }

    public void setRegistryBuildingNumber(String registryBuildingNumber) {
        this.registryBuildingNumber = registryBuildingNumber;
    }

    public BigDecimal getReplacementValue() {
        return replacementValue;
    }

    public void setReplacementValue(BigDecimal replacementValue) {
        this.replacementValue = replacementValue;
    }

    public BigDecimal getReplacementValueBCCY() {
        return replacementValueBCCY;
    }

    public void setReplacementValueBCCY(BigDecimal replacementValueBCCY) {
        this.replacementValueBCCY = replacementValueBCCY;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public Boolean getUnderConstruction() {
        return underConstruction;
    }

    public void setUnderConstruction(Boolean underConstruction) {
        this.underConstruction = underConstruction;
    }

    public String getUtilizationFu() {
        return utilizationFu;
    }

    public void setUtilizationFu(String utilizationFu) {
        this.utilizationFu = utilizationFu;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public static String getDescriptorId() {
        return CSCollateralModuleConstant.getDescriptorId(FunctionalUnit.class);
    }
}
