/*
 * Collateral asset entity for a functional unit, audited by Envers with unaudited relation
 * targets. It carries address, location and cadastre columns, and buying, future and replacement
 * values, the latter two each with a BCCY twin. It links to two evaluation requests, a current
 * cadastre synchronization and a certificate owner partner. Its property certificate, pledger and
 * shared-item collections are mapped by the other side and excluded from auditing, while migrated
 * property certificates live in their own join table.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
import java.math.BigDecimal;
import java.util.*;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class FunctionalUnit extends CollateralAsset {

    private static final long serialVersionUID = 1L;

    /**
     * actualEvaluationRequest and evaluationRequest are two separate links, each with its own
     * column; nothing here keeps them equal.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ACTUAL_EVALUATION_REQUEST_ID")
    private EvaluationRequest actualEvaluationRequest;

    /**
     * An amount only; unlike buyingPrice, it has no currency column beside it.
     */
    @Column(name = "ANNUAL_RENTAL_INCOME_CZK")
    private BigDecimal annualRentalIncomeCZK;

    @Column(name = "BUILDING_NUMBER")
    private String buildingNumber;

    @Column(name = "BUYING_PRICE")
    private BigDecimal buyingPrice;

    /**
     * Currency of buyingPrice, held as a plain string; setting either field does not change the
     * other.
     */
    @Column(name = "BUYING_PRICE_CURRENCY")
    private String buyingPriceCurrency;

    @Column(name = "CADASTRE_TERRITORY")
    private String cadastreTerritory;

    @Column(name = "CITY")
    private String city;

    @Column(name = "COUNTRY")
    private String country;

    /**
     * A single current run. CadastreSynchronization.functionalUnit is a separate column, so both
     * links must be set for each side to see the other.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CURRENT_CADASTRE_SYNCHRONIZATION_ID")
    private CadastreSynchronization currentCadastreSynchronization;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EVALUATION_REQUEST_ID")
    private EvaluationRequest evaluationRequest;

    /**
     * futureValue and futureValueBCCY are independent columns, and neither setter derives the
     * other, so callers set both; the same holds for the two replacement values.
     */
    @Column(name = "FUTURE_VALUE")
    private BigDecimal futureValue;

    @Column(name = "FUTURE_VALUE_BCCY")
    private BigDecimal futureValueBCCY;

    /**
     * Holds the FunctionalUnitSharedItemsImp records whose functionalUnit is this unit.
     * impactedFUs holds those whose impactFrom is this unit, so one record shows up in two units'
     * sets, once on each side.
     */
    @NotAudited
    @OneToMany(mappedBy = "functionalUnit")
    private Set<FunctionalUnitSharedItemsImp> hasSharedItemsWith = new HashSet<>();

    /**
     * Boolean wrapper, so the field can be null as well as true or false.
     */
    @Column(name = "HZL_NON_ELIGIBLE_BY_USER_CHOICE")
    private Boolean hzlNonEligibleByUserChoice;

    @NotAudited
    @OneToMany(mappedBy = "impactFrom")
    private Set<FunctionalUnitSharedItemsImp> impactedFUs = new HashSet<>();

    @Column(name = "LATITUDE")
    private BigDecimal latitude;

    @Column(name = "LONGITUDE")
    private BigDecimal longitude;

    /**
     * Many-to-many in its own join table and owned from this side. Unlike propertyCertificates,
     * adding a certificate here writes a join row when the unit is saved. Not audited.
     */
    @NotAudited
    @ManyToMany
    @JoinTable(name = "CMS_FUNCTIONAL_UNIT_MIGRATED_PROPERTY_CERTIFICATES")
    private Set<PropertyCertificate> migratedPropertyCertificates = new HashSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROPERTI_CERTIFICATE_OWNER_ID")
    private Partner propertiCertificateOwner;

    /**
     * Mapped by PropertyCertificate.functionalUnit, so the certificate side owns the link and no
     * cascade applies; certificates are saved and deleted on their own.
     */
    @NotAudited
    @OneToMany(mappedBy = "functionalUnit")
    private Set<PropertyCertificate> propertyCertificates = new HashSet<>();

    /**
     * Filled from RealEstatePledger rows that point at this unit; changing only this set writes
     * nothing.
     */
    @NotAudited
    @OneToMany(mappedBy = "functionalUnit")
    private Set<RealEstatePledger> realEstatePledgers = new HashSet<>();

    @Column(name = "REGION")
    private String region;

    @Column(name = "REGISTRY_BUILDING_NUMBER")
    private String registryBuildingNumber;

    @Column(name = "REPLACEMENT_VALUE")
    private BigDecimal replacementValue;

    @Column(name = "REPLACEMENT_VALUE_BCCY")
    private BigDecimal replacementValueBCCY;

    @Column(name = "STREET")
    private String street;

    /**
     * Boolean wrapper, so the flag can be null as well as true or false.
     */
    @Column(name = "UNDER_CONSTRUCTION")
    private Boolean underConstruction;

    @Column(name = "UTILIZATION_FU")
    private String utilizationFu;

    @Column(name = "ZIP_CODE")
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

    public BigDecimal getLatitude() {
        return latitude;
    }

    public void setLatitude(BigDecimal latitude) {
        this.latitude = latitude;
    }

    public BigDecimal getLongitude() {
        return longitude;
    }

    public void setLongitude(BigDecimal longitude) {
        this.longitude = longitude;
    }

    public Set<PropertyCertificate> getMigratedPropertyCertificates() {
        return migratedPropertyCertificates;
    }

    public void setMigratedPropertyCertificates(Set<PropertyCertificate> migratedPropertyCertificates) {
        this.migratedPropertyCertificates = migratedPropertyCertificates;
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

    /**
     * Replaces the set instance. Because the certificate side owns the link, this alone changes no
     * rows in the database.
     */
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

    /**
     * Static, so the id is available without an instance; the lookup itself is done by
     * CSCollateralModuleConstant with this class as the key.
     */
    public static String getDescriptorId() {
        return CSCollateralModuleConstant.getDescriptorId(FunctionalUnit.class);
    }
}
