package cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PostalAddress", propOrder = {"buildingNumber", "city", "cityDistrict", "cityPart", "contactPurpose", "country", "post", "registryBuildingNumber", "street", "zipCode"})
public class PostalAddress {

    @XmlElement(name = "buildingNumber")
    protected String buildingNumber;
    @XmlElement(name = "city")
    protected String city;
    @XmlElement(name = "cityDistrict")
    protected String cityDistrict;
    @XmlElement(name = "cityPart")
    protected String cityPart;
    @XmlElement(name = "contactPurpose")
    protected ContactPurpose contactPurpose;
    @XmlElement(name = "country")
    protected String country;
    @XmlElement(name = "post")
    protected String post;
    @XmlElement(name = "registryBuildingNumber")
    protected String registryBuildingNumber;
    @XmlElement(name = "street")
    protected String street;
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

    public String getCityDistrict() {
        return cityDistrict;
    }

    public void setCityDistrict(String value) {
        this.cityDistrict = value;
    }

    public String getCityPart() {
        return cityPart;
    }

    public void setCityPart(String value) {
        this.cityPart = value;
    }

    public ContactPurpose getContactPurpose() {
        return contactPurpose;
    }

    public void setContactPurpose(ContactPurpose value) {
        this.contactPurpose = value;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String value) {
        this.country = value;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String value) {
        this.post = value;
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

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String value) {
        this.zipCode = value;
    }
}
