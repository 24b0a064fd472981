/*
 * Maps a postal address of a cadastral real estate share owner: street, building numbers, city
 * parts, post, zip code, country and address type. Each address points to its owner through a lazy
 * many-to-one link. It also carries an object UUID that generateIfNullAndGetObjectUUID assigns
 * when first needed and then keeps.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.UUID;
import javax.persistence.*;

@Entity
public class CadastreREOwnerPostalAddress extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "ADDRESS_TYPE")
    private String addressType;

    /**
     * The building number and the registry building number are separate text columns, and the
     * entity derives neither from the other.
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

    /**
     * Stays null until it is set or until generateIfNullAndGetObjectUUID runs. setObjectUUID can
     * overwrite it, and setting null makes the next generate call create a fresh value.
     */
    @Column(name = "OBJECT_UUID")
    private String objectUUID;

    @Column(name = "POST")
    private String post;

    @Column(name = "REGISTRY_BUILDING_NUMBER")
    private String registryBuildingNumber;

    /**
     * This side owns the link to the share owner. It is loaded lazily and not cascaded, so the
     * owner must already be persisted when the address is saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SHARE_OWNER_ID")
    private CadastreRealEstateShareOwner shareOwner;

    @Column(name = "STREET")
    private String street;

    @Column(name = "ZIP_CODE")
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

    public String getObjectUUID() {
        return objectUUID;
    }

    public void setObjectUUID(String objectUUID) {
        this.objectUUID = objectUUID;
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

    /** The object's UUID, generated on first use. */
    public String generateIfNullAndGetObjectUUID() {
        // Checked on each call. The first call on a new address stores a random UUID, and later
        // calls return that same string without generating another.
        if (objectUUID == null) {
            // A random version 4 UUID in its standard 36-character text form.
            objectUUID = UUID.randomUUID().toString();
        }
        return objectUUID;
    }
}
