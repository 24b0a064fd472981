package cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Address", propOrder = {"buildingNumber", "city", "country", "registryBuildingNumber", "street", "zipCode"})
public class Address {

    @XmlElement(name = "buildingNumber")
    protected String buildingNumber;
    @XmlElement(name = "city")
    protected String city;
    @XmlElement(name = "country")
    protected String country;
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

    public String getCountry() {
        return country;
    }

    public void setCountry(String value) {
        this.country = value;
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
