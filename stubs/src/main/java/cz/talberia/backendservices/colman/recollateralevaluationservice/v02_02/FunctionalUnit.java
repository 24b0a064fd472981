package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FunctionalUnit", propOrder = {"assetId", "buildingNumber", "buildingSavingsBank", "cadastreTerritory", "city", "clients", "collateralCode", "country", "functionalUnitItems", "otherRealEstates", "ownershipCertificates", "registryBuildingNumber", "street", "utilizationFu", "zipCode"})
public class FunctionalUnit {

    @XmlElement(name = "assetId")
    protected String assetId;
    @XmlElement(name = "buildingNumber")
    protected String buildingNumber;
    @XmlElement(name = "buildingSavingsBank")
    protected Boolean buildingSavingsBank;
    @XmlElement(name = "cadastreTerritory")
    protected String cadastreTerritory;
    @XmlElement(name = "city")
    protected String city;
    @XmlElement(name = "clients")
    protected Clients clients;
    @XmlElement(name = "collateralCode")
    protected String collateralCode;
    @XmlElement(name = "country")
    protected String country;
    @XmlElement(name = "functionalUnitItems")
    protected FunctionalUnitItems functionalUnitItems;
    @XmlElement(name = "otherRealEstates")
    protected OtherRealEstates otherRealEstates;
    @XmlElement(name = "ownershipCertificates")
    protected OwnershipCertificates ownershipCertificates;
    @XmlElement(name = "registryBuildingNumber")
    protected String registryBuildingNumber;
    @XmlElement(name = "street")
    protected String street;
    @XmlElement(name = "utilizationFu")
    protected String utilizationFu;
    @XmlElement(name = "zipCode")
    protected String zipCode;

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String value) {
        this.assetId = value;
    }

    public String getBuildingNumber() {
        return buildingNumber;
    }

    public void setBuildingNumber(String value) {
        this.buildingNumber = value;
    }

    public Boolean isBuildingSavingsBank() {
        return buildingSavingsBank;
    }

    public void setBuildingSavingsBank(Boolean value) {
        this.buildingSavingsBank = value;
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

    public Clients getClients() {
        return clients;
    }

    public void setClients(Clients value) {
        this.clients = value;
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

    public OtherRealEstates getOtherRealEstates() {
        return otherRealEstates;
    }

    public void setOtherRealEstates(OtherRealEstates value) {
        this.otherRealEstates = value;
    }

    public OwnershipCertificates getOwnershipCertificates() {
        return ownershipCertificates;
    }

    public void setOwnershipCertificates(OwnershipCertificates value) {
        this.ownershipCertificates = value;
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
