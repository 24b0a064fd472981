package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FunctionalUnit", propOrder = {"buildingNumber", "city", "country", "hzlEligible", "realEstateAssetItems", "region", "registryBuildingNumber", "street", "utilizationFu", "zipCode"})
public class FunctionalUnit {

    @XmlElement(name = "buildingNumber")
    protected String buildingNumber;
    @XmlElement(name = "city")
    protected String city;
    @XmlElement(name = "country")
    protected String country;
    @XmlElement(name = "hzlEligible")
    protected Boolean hzlEligible;
    @XmlElement(name = "realEstateAssetItems")
    protected RealEstateAssetItems realEstateAssetItems;
    @XmlElement(name = "region")
    protected String region;
    @XmlElement(name = "registryBuildingNumber")
    protected String registryBuildingNumber;
    @XmlElement(name = "street")
    protected String street;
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

    public String getCity() {
        return city;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String value) {
        this.country = value;
    }

    public Boolean isHzlEligible() {
        return hzlEligible;
    }

    public void setHzlEligible(Boolean value) {
        this.hzlEligible = value;
    }

    public RealEstateAssetItems getRealEstateAssetItems() {
        return realEstateAssetItems;
    }

    public void setRealEstateAssetItems(RealEstateAssetItems value) {
        this.realEstateAssetItems = value;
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
