package cz.talberia.colman.model.watchdog;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
@Table(name = "CMS_WATCHDOG_ADDRESS")
public class WatchdogAddress extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "ADDRESS_DESCRIPTION")
    private String addressDescription;

    @Column(name = "BUILDING_NUMBER")
    private String buildingNumber;

    @Column(name = "CITY")
    private String city;

    @Column(name = "CITY_DISTRICT")
    private String cityDistrict;

    @Column(name = "CITY_PART")
    private String cityPart;

    @Column(name = "COUNTRY")
    private String country;

    @Column(name = "DISTRICT")
    private String district;

    @Column(name = "REGISTRY_BUILDING_NUMBER")
    private String registryBuildingNumber;

    @Column(name = "STREET")
    private String street;

    @Column(name = "ZIP_CODE")
    private String zipCode;

    public String getAddressDescription() {
        return addressDescription;
    }

    public void setAddressDescription(String addressDescription) {
        this.addressDescription = addressDescription;
    }

    public String getBuildingNumber() {
        return buildingNumber;
    }

    public void setBuildingNumber(String buildingNumber) {
        this.buildingNumber = buildingNumber;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCityDistrict() {
        return cityDistrict;
    }

    public void setCityDistrict(String cityDistrict) {
        this.cityDistrict = cityDistrict;
    }

    public String getCityPart() {
        return cityPart;
    }

    public void setCityPart(String cityPart) {
        this.cityPart = cityPart;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getRegistryBuildingNumber() {
        return registryBuildingNumber;
    }

    public void setRegistryBuildingNumber(String registryBuildingNumber) {
        this.registryBuildingNumber = registryBuildingNumber;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
