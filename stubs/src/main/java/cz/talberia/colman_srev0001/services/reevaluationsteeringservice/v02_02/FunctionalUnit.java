package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FunctionalUnit", propOrder = {"buildingNumber", "cadastreTerritory", "city", "collateralCode", "country", "functionalUnitItems", "gpslocation", "nonRegisteredRealEstatesLegacy", "ownershipCertificates", "ownershipCertificatesLegacy", "region", "registryBuildingNumber", "street", "underConstruction", "utilizationFu", "zipCode"})
public class FunctionalUnit {

    @XmlElement(name = "buildingNumber")
    protected String buildingNumber;
    @XmlElement(name = "cadastreTerritory")
    protected String cadastreTerritory;
    @XmlElement(name = "city")
    protected String city;
    @XmlElement(name = "collateralCode")
    protected String collateralCode;
    @XmlElement(name = "country")
    protected String country;
    @XmlElement(name = "functionalUnitItems")
    protected FunctionalUnitItems functionalUnitItems;
    @XmlElement(name = "gpslocation")
    protected Gpslocation gpslocation;
    @XmlElement(name = "nonRegisteredRealEstatesLegacy")
    protected NonRegisteredRealEstatesLegacy nonRegisteredRealEstatesLegacy;
    @XmlElement(name = "ownershipCertificates")
    protected OwnershipCertificates ownershipCertificates;
    @XmlElement(name = "ownershipCertificatesLegacy")
    protected LegacyOwnershipCertificates ownershipCertificatesLegacy;
    @XmlElement(name = "region")
    protected String region;
    @XmlElement(name = "registryBuildingNumber")
    protected String registryBuildingNumber;
    @XmlElement(name = "street")
    protected String street;
    @XmlElement(name = "underConstruction")
    protected Boolean underConstruction;
    @XmlElement(name = "utilizationFu")
    protected String utilizationFu;
    @XmlElement(name = "zipCode")
    protected String zipCode;

    public String getBuildingNumber() {
        return buildingNumber;
    }

    public void setBuildingNumber(String value) {
        this.buildingNumber = value;
    }

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    public void setCadastreTerritory(String value) {
        this.cadastreTerritory = value;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public String getCollateralCode() {
        return collateralCode;
    }

    public void setCollateralCode(String value) {
        this.collateralCode = value;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String value) {
        this.country = value;
    }

    public FunctionalUnitItems getFunctionalUnitItems() {
        return functionalUnitItems;
    }

    public void setFunctionalUnitItems(FunctionalUnitItems value) {
        this.functionalUnitItems = value;
    }

    public Gpslocation getGpslocation() {
        return gpslocation;
    }

    public void setGpslocation(Gpslocation value) {
        this.gpslocation = value;
    }

    public NonRegisteredRealEstatesLegacy getNonRegisteredRealEstatesLegacy() {
        return nonRegisteredRealEstatesLegacy;
    }

    public void setNonRegisteredRealEstatesLegacy(NonRegisteredRealEstatesLegacy value) {
        this.nonRegisteredRealEstatesLegacy = value;
    }

    public OwnershipCertificates getOwnershipCertificates() {
        return ownershipCertificates;
    }

    public void setOwnershipCertificates(OwnershipCertificates value) {
        this.ownershipCertificates = value;
    }

    public LegacyOwnershipCertificates getOwnershipCertificatesLegacy() {
        return ownershipCertificatesLegacy;
    }

    public void setOwnershipCertificatesLegacy(LegacyOwnershipCertificates value) {
        this.ownershipCertificatesLegacy = value;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String value) {
        this.region = value;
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

    public String getUtilizationFu() {
        return utilizationFu;
    }

    public void setUtilizationFu(String value) {
        this.utilizationFu = value;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String value) {
        this.zipCode = value;
    }
}
