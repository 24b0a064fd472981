package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;

@Entity
public class CadastreREOwnerPostalAddress extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    private String addressType;

    private String buildingNumber;

    private String city;

    private String cityDistrict;

    private String cityPart;

    private String country;

    private String post;

    private String registryBuildingNumber;

    @ManyToOne(fetch = FetchType.LAZY)
    private CadastreRealEstateShareOwner shareOwner;

    private String street;

    private String zipCode;

    public String getAddressType() {
        return addressType;
    }

    public void setAddressType(String addressType) {
        this.addressType = addressType;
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

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public String getRegistryBuildingNumber() {
        return registryBuildingNumber;
    }

    public void setRegistryBuildingNumber(String registryBuildingNumber) {
        this.registryBuildingNumber = registryBuildingNumber;
    }

    public CadastreRealEstateShareOwner getShareOwner() {
        return shareOwner;
    }

    public void setShareOwner(CadastreRealEstateShareOwner shareOwner) {
        this.shareOwner = shareOwner;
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
