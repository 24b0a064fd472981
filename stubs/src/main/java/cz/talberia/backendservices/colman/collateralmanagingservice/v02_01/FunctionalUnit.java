package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FunctionalUnit", propOrder = {"buildingNumber", "buyingPrice", "buyingPriceCurrency", "cadastreTerritory", "cashStrapped", "country", "evaluation", "functionalUnitItems", "ownershipCertificates", "realEstateUsage", "region", "registryBuildingNumber", "street", "underConstruction", "valueDepOnCreditworthiness"})
public class FunctionalUnit {

    @XmlElement(name = "buildingNumber")
    protected String buildingNumber;
    @XmlElement(name = "buyingPrice")
    protected BigDecimal buyingPrice;
    @XmlElement(name = "buyingPriceCurrency")
    protected String buyingPriceCurrency;
    @XmlElement(name = "cadastreTerritory")
    protected String cadastreTerritory;
    @XmlElement(name = "cashStrapped")
    protected Boolean cashStrapped;
    @XmlElement(name = "country")
    protected String country;
    @XmlElement(name = "evaluation")
    protected Evaluation evaluation;
    @XmlElement(name = "functionalUnitItems")
    protected FunctionalUnitItems functionalUnitItems;
    @XmlElement(name = "ownershipCertificates")
    protected OwnershipCertificates ownershipCertificates;
    @XmlElement(name = "realEstateUsage")
    protected String realEstateUsage;
    @XmlElement(name = "region")
    protected String region;
    @XmlElement(name = "registryBuildingNumber")
    protected String registryBuildingNumber;
    @XmlElement(name = "street")
    protected String street;
    @XmlElement(name = "underConstruction")
    protected Boolean underConstruction;
    @XmlElement(name = "valueDepOnCreditworthiness")
    protected Boolean valueDepOnCreditworthiness;

    public String getBuildingNumber() {
        return buildingNumber;
    }

    public void setBuildingNumber(String value) {
        this.buildingNumber = value;
    }

    public BigDecimal getBuyingPrice() {
        return buyingPrice;
    }

    public void setBuyingPrice(BigDecimal value) {
        this.buyingPrice = value;
    }

    public String getBuyingPriceCurrency() {
        return buyingPriceCurrency;
    }

    public void setBuyingPriceCurrency(String value) {
        this.buyingPriceCurrency = value;
    }

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    public void setCadastreTerritory(String value) {
        this.cadastreTerritory = value;
    }

    public Boolean isCashStrapped() {
        return cashStrapped;
    }

    public void setCashStrapped(Boolean value) {
        this.cashStrapped = value;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String value) {
        this.country = value;
    }

    public Evaluation getEvaluation() {
        return evaluation;
    }

    public void setEvaluation(Evaluation value) {
        this.evaluation = value;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String value) {
        this.region = value;
    }

    public FunctionalUnitItems getFunctionalUnitItems() {
        return functionalUnitItems;
    }

    public void setFunctionalUnitItems(FunctionalUnitItems value) {
        this.functionalUnitItems = value;
    }

    public OwnershipCertificates getOwnershipCertificates() {
        return ownershipCertificates;
    }

    public void setOwnershipCertificates(OwnershipCertificates value) {
        this.ownershipCertificates = value;
    }

    public String getRealEstateUsage() {
        return realEstateUsage;
    }

    public void setRealEstateUsage(String value) {
        this.realEstateUsage = value;
    }

    public String getRegistryBuildingNumber() {
        return registryBuildingNumber;
    }

    public void setRegistryBuildingNumber(String value) {
        this.registryBuildingNumber = value;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String value) {
        this.street = value;
    }

    public Boolean isUnderConstruction() {
        return underConstruction;
    }

    public void setUnderConstruction(Boolean value) {
        this.underConstruction = value;
    }

    public Boolean isValueDepOnCreditworthiness() {
        return valueDepOnCreditworthiness;
    }

    public void setValueDepOnCreditworthiness(Boolean value) {
        this.valueDepOnCreditworthiness = value;
    }
}
