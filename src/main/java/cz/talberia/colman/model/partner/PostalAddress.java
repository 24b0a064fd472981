/*
 * A Contact subclass under the ADDRESS discriminator that stores one postal address as free-text
 * parts. The parts are type, street, two building numbers, city with district and part, zip code,
 * country, a detailed line and a master address id. The address can be the contact address or the
 * permanent address of an ELNNVParticipant, and the participant owns both links. The nested
 * AddressTypes enum lists two type codes, but addressType itself is a plain String, so nothing
 * ties the stored value to the enum.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.documents.ELNNVParticipant;
import javax.persistence.*;

@Entity
@DiscriminatorValue("ADDRESS")
public class PostalAddress extends Contact {

    private static final long serialVersionUID = 1L;

    /**
     * To match a type, compare against AddressTypes getText(). For both constants, the text equals
     * the constant name ("PERMANENT", "CONTACT").
     */
    @Column(name = "POSTAL_ADDRESS_ADDRESS_TYPE", length = 4000)
    private String addressType;

    @Column(name = "POSTAL_ADDRESS_STREET", length = 4000)
    private String street;

    /**
     * buildingNumber and registryBuildingNumber are separate columns, and neither is derived from
     * the other.
     */
    @Column(name = "POSTAL_ADDRESS_BUILDING_NUMBER", length = 4000)
    private String buildingNumber;

    @Column(name = "POSTAL_ADDRESS_REGISTRY_BUILDING_NUMBER", length = 4000)
    private String registryBuildingNumber;

    @Column(name = "POSTAL_ADDRESS_CITY", length = 4000)
    private String city;

    @Column(name = "POSTAL_ADDRESS_CITY_DISTRICT", length = 4000)
    private String cityDistrict;

    @Column(name = "POSTAL_ADDRESS_CITY_PART", length = 4000)
    private String cityPart;

    @Column(name = "POSTAL_ADDRESS_ZIP_CODE", length = 4000)
    private String zipCode;

    @Column(name = "POSTAL_ADDRESS_COUNTRY", length = 4000)
    private String country;

    @Column(name = "POSTAL_ADDRESS_DETAILED_ADDRESS", length = 4000)
    private String detailedAddress;

    /**
     * These are two separate inverse one-to-ones, owned by ELNNVParticipant.contactPostalAddress
     * and ELNNVParticipant.permanentPostalAddress. Setting these fields here alone changes nothing
     * in the database.
     */
    @OneToOne(mappedBy = "contactPostalAddress")
    private ELNNVParticipant contactElnnvParticipant;

    @OneToOne(mappedBy = "permanentPostalAddress")
    private ELNNVParticipant permanentElnnvParticipant;

    /**
     * This is stored as text, not as a relation, so no foreign-key check applies to it.
     */
    @Column(name = "POSTAL_ADDRESS_MASTER_ADDRESS_ID", length = 4000)
    private String masterAddressId;

    /**
     * Because each text equals its constant name, valueOf(addressType) finds the same constant as
     * a match on getText(). valueOf throws IllegalArgumentException for any other string,
     * including a lower-case one.
     */
    public enum AddressTypes {
        PERMANENT("PERMANENT"), CONTACT("CONTACT");

        private final String text;

        AddressTypes(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public String getAddressType() {
        return addressType;
    }

    public void setAddressType(String addressType) {
        this.addressType = addressType;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getBuildingNumber() {
        return buildingNumber;
    }

    public void setBuildingNumber(String buildingNumber) {
        this.buildingNumber = buildingNumber;
    }

    public String getRegistryBuildingNumber() {
        return registryBuildingNumber;
    }

    public void setRegistryBuildingNumber(String registryBuildingNumber) {
        this.registryBuildingNumber = registryBuildingNumber;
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

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDetailedAddress() {
        return detailedAddress;
    }

    public void setDetailedAddress(String detailedAddress) {
        this.detailedAddress = detailedAddress;
    }

    public ELNNVParticipant getContactElnnvParticipant() {
        return contactElnnvParticipant;
    }

    public void setContactElnnvParticipant(ELNNVParticipant contactElnnvParticipant) {
        this.contactElnnvParticipant = contactElnnvParticipant;
    }

    public ELNNVParticipant getPermanentElnnvParticipant() {
        return permanentElnnvParticipant;
    }

    public void setPermanentElnnvParticipant(ELNNVParticipant permanentElnnvParticipant) {
        this.permanentElnnvParticipant = permanentElnnvParticipant;
    }

    public String getMasterAddressId() {
        return masterAddressId;
    }

    public void setMasterAddressId(String masterAddressId) {
        this.masterAddressId = masterAddressId;
    }
}
