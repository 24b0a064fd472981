/*
 * Stores one address the watchdog reported, in its own table CMS_WATCHDOG_ADDRESS: street,
 * building and registry numbers, city with its part and district, district, country, ZIP code and
 * a description. No association is mapped here. Only the description has a setter; every other
 * field is only read back after loading.
 */
package cz.talberia.colman.model.watchdog;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** An address the watchdog reported. */
@Entity
@Table(name = "CMS_WATCHDOG_ADDRESS")
public class WatchdogAddress extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "ADDRESS_DESCRIPTION")
    private String addressDescription;

    /**
     * The building number and the registry building number are separate columns, and neither is
     * derived from the other.
     */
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

    /**
     * Held as a string, so leading zeros and spaces are kept as reported.
     */
    @Column(name = "ZIP_CODE")
    private String zipCode;

    /**
     * The description is the only field this class lets callers change.
     */
    public void setAddressDescription(String addressDescription) {
        this.addressDescription = addressDescription;
    }

    public String getBuildingNumber() {
        return buildingNumber;
    }

    public String getCity() {
        return city;
    }

    public String getCityDistrict() {
        return cityDistrict;
    }

    public String getCityPart() {
        return cityPart;
    }

    public String getCountry() {
        return country;
    }

    public String getDistrict() {
        return district;
    }

    public String getRegistryBuildingNumber() {
        return registryBuildingNumber;
    }

    public String getStreet() {
        return street;
    }

    public String getZipCode() {
        return zipCode;
    }
}
