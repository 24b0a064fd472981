/*
 * Base entity for cadastre real estates, stored with JOINED inheritance so each subclass adds its
 * own table joined to this one. It holds the shared cadastre data, the certificate it belongs to,
 * its protections and building numbers, and relationships to other real estates in both
 * directions. The base getTechnicalKey returns null, so only an overriding class yields a key.
 * technicalKey assembles such keys, getRelatedKey picks the lowest key among related real estates
 * of a given kind, and newInstance creates an empty object of the real class behind any proxy. The
 * object UUID is assigned lazily.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.ComparableToRealEstate;
import java.util.*;
import java.util.UUID;
import javax.persistence.*;
import org.hibernate.Hibernate;

/**
 * With JOINED, a subclass row shares its id with a row here, so loading a subclass joins both
 * tables.
 */
@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public class RealEstate extends CSDynamicBaseEntity implements ComparableToRealEstate {

    private static final long serialVersionUID = 1L;

    @Column(name = "BUILDING_CONDITION")
    private String buildingCondition;

    @Column(name = "BUILDING_PURPOSE")
    private String buildingPurpose;

    @Column(name = "CADASTRE_BUILDING_NUMBER")
    private String cadastreBuildingNumber;

    // A real estate's own parts are stored and deleted with it (the certificate delete deletes its related real estates).
    @OneToMany(mappedBy = "realEstate", cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REMOVE})
    private Set<RealEstateBuildingNumber> cadastreBuildingNumbers = new HashSet<>();

    @Column(name = "CADASTRE_TERRITORY")
    private String cadastreTerritory;

    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    /**
     * Boxed Boolean that may be null as well as true or false.
     */
    @Column(name = "IS_SEALED")
    private Boolean isSealed;

    @Column(name = "OBJECT_UUID")
    private String objectUUID;

    /**
     * Boxed, so an unset order is null; nothing here keeps order numbers unique among a
     * certificate's real estates.
     */
    @Column(name = "ORDER_NUMBER")
    private Integer orderNumber;

    @Column(name = "OWNERSHIP_CERTIFICATE_ID")
    private String ownershipCertificateId;

    @Column(name = "OWNERSHIP_CERTIFICATE_NUMBER")
    private String ownershipCertificateNumber;

    /**
     * Held as one text column of up to 4000 characters; nothing here splits or parses it.
     */
    @Column(name = "PLEDGE_REGISTRY_ENTRY_NUMBERS", length = 4000)
    private String pledgeRegistryEntryNumbers;

    /**
     * Inverse side of PropertyCertificateEntry.realEstates, so changing this set alone writes
     * nothing to the join table.
     */
    @ManyToMany(mappedBy = "realEstates")
    private Set<PropertyCertificateEntry> propertyCertEntries = new HashSet<>();

    /**
     * Owning side of the certificate link; PropertyCertificate.realEstates is mapped by this
     * field.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROPERTY_CERTIFICATE_ID")
    private PropertyCertificate propertyCertificate;

    @Column(name = "REAL_ESTATE_ID")
    private String realEstateID;

    /**
     * Protections are saved, merged and deleted with the real estate, the same as its building
     * numbers.
     */
    @OneToMany(mappedBy = "realEstate", cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REMOVE})
    private Set<RealEstateProtection> realEstateProtections = new HashSet<>();

    /**
     * Inverse side with no cascade; these rows are stored through the realEstateTo field of
     * RealEstateRelationshipREAI.
     */
    @OneToMany(mappedBy = "realEstateTo")
    private Set<RealEstateRelationshipREAI> realEstateReaiRelTo = new HashSet<>();

    /**
     * Outgoing relationships are persisted and merged with this real estate but not removed with
     * it; getRelatedKey reads this set.
     */
    @OneToMany(mappedBy = "realEstateFrom", cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    private Set<RealEstateRelationship> realEstateRelFrom = new HashSet<>();

    /**
     * Incoming relationships are inverse and have no cascade, so they are saved from the real
     * estate they start at.
     */
    @OneToMany(mappedBy = "realEstateTo")
    private Set<RealEstateRelationship> realEstateRelTo = new HashSet<>();

    @Column(name = "REAL_ESTATE_TYPE")
    private String realEstateType;

    public String getBuildingCondition() {
        return buildingCondition;
    }

    public void setBuildingCondition(String buildingCondition) {
        this.buildingCondition = buildingCondition;
    }

    public String getBuildingPurpose() {
        return buildingPurpose;
    }

    public void setBuildingPurpose(String buildingPurpose) {
        this.buildingPurpose = buildingPurpose;
    }

    public String getCadastreBuildingNumber() {
        return cadastreBuildingNumber;
    }

    public void setCadastreBuildingNumber(String cadastreBuildingNumber) {
        this.cadastreBuildingNumber = cadastreBuildingNumber;
    }

    public Set<RealEstateBuildingNumber> getCadastreBuildingNumbers() {
        return cadastreBuildingNumbers;
    }

    public void setCadastreBuildingNumbers(Set<RealEstateBuildingNumber> cadastreBuildingNumbers) {
        this.cadastreBuildingNumbers = cadastreBuildingNumbers;
    }

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    public void setCadastreTerritory(String cadastreTerritory) {
        this.cadastreTerritory = cadastreTerritory;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getIsSealed() {
        return isSealed;
    }

    public void setIsSealed(Boolean isSealed) {
        this.isSealed = isSealed;
    }

    public String getObjectUUID() {
        return objectUUID;
    }

    public void setObjectUUID(String objectUUID) {
        this.objectUUID = objectUUID;
    }

    public Integer getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(Integer orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getOwnershipCertificateId() {
        return ownershipCertificateId;
    }

    public void setOwnershipCertificateId(String ownershipCertificateId) {
        this.ownershipCertificateId = ownershipCertificateId;
    }

    public String getOwnershipCertificateNumber() {
        return ownershipCertificateNumber;
    }

    public void setOwnershipCertificateNumber(String ownershipCertificateNumber) {
        this.ownershipCertificateNumber = ownershipCertificateNumber;
    }

    public String getPledgeRegistryEntryNumbers() {
        return pledgeRegistryEntryNumbers;
    }

    public void setPledgeRegistryEntryNumbers(String pledgeRegistryEntryNumbers) {
        this.pledgeRegistryEntryNumbers = pledgeRegistryEntryNumbers;
    }

    public Set<PropertyCertificateEntry> getPropertyCertEntries() {
        return propertyCertEntries;
    }

    public void setPropertyCertEntries(Set<PropertyCertificateEntry> propertyCertEntries) {
        this.propertyCertEntries = propertyCertEntries;
    }

    public PropertyCertificate getPropertyCertificate() {
        return propertyCertificate;
    }

    public void setPropertyCertificate(PropertyCertificate propertyCertificate) {
        this.propertyCertificate = propertyCertificate;
    }

    public String getRealEstateID() {
        return realEstateID;
    }

    public void setRealEstateID(String realEstateID) {
        this.realEstateID = realEstateID;
    }

    public Set<RealEstateProtection> getRealEstateProtections() {
        return realEstateProtections;
    }

    public void setRealEstateProtections(Set<RealEstateProtection> realEstateProtections) {
        this.realEstateProtections = realEstateProtections;
    }

    public Set<RealEstateRelationshipREAI> getRealEstateReaiRelTo() {
        return realEstateReaiRelTo;
    }

    public void setRealEstateReaiRelTo(Set<RealEstateRelationshipREAI> realEstateReaiRelTo) {
        this.realEstateReaiRelTo = realEstateReaiRelTo;
    }

    public Set<RealEstateRelationship> getRealEstateRelFrom() {
        return realEstateRelFrom;
    }

    public void setRealEstateRelFrom(Set<RealEstateRelationship> realEstateRelFrom) {
        this.realEstateRelFrom = realEstateRelFrom;
    }

    public Set<RealEstateRelationship> getRealEstateRelTo() {
        return realEstateRelTo;
    }

    public void setRealEstateRelTo(Set<RealEstateRelationship> realEstateRelTo) {
        this.realEstateRelTo = realEstateRelTo;
    }

    public String getRealEstateType() {
        return realEstateType;
    }

    public void setRealEstateType(String realEstateType) {
        this.realEstateType = realEstateType;
    }

    /** The key that identifies the real estate in the cadastre, built from its cadastre data; a kind of its own gives it. */
    public String getTechnicalKey() {
        // getRelatedKey reads each related real estate's key through this method, so the key it
        // uses comes from the related object's own class.
        return null;
    }

    /** Joins the identifying values of a real estate into its technical key, as the watchdog's idents do; a missing value stays empty. */
    public static String technicalKey(String kind, Object... parts) {
        // Starts with the kind, which must not be null because the StringBuilder constructor would
        // throw NullPointerException; with no parts the result is the kind alone.
        StringBuilder key = new StringBuilder(kind);
        for (Object part : parts) {
            // Each part is preceded by a slash and printed with String.valueOf, and a null part
            // becomes empty text, so technicalKey("LOT", "X", null, 12) gives LOT/X//12.
            key.append('/').append(part == null ? "" : part);
        }
        return key.toString();
    }

    /** The lowest key of the real estates of the kind that this one relates to; null when there is none. */
    protected String getRelatedKey(Class<? extends RealEstate> kind) {
        // Follows each outgoing relationship to its target and unproxies it, so isInstance sees
        // the real class rather than a lazy proxy. It keeps targets of the given kind or its
        // subclasses and returns the smallest of their keys in String order. Keys LOT/B and LOT/A
        // give LOT/A, and with no matching target the result is null. Reading the lazy set needs
        // an open session.
        return getRealEstateRelFrom().stream().map(relationship -> Hibernate.unproxy(relationship.getRealEstateTo()))
                .filter(kind::isInstance).map(related -> ((RealEstate) related).getTechnicalKey()).min(String::compareTo).orElse(null);
    }

    /** A new, empty real estate of the same (unproxied) kind. */
    public RealEstate newInstance() {
        try {
            // Hibernate.getClass resolves a proxy to its entity class, so the result is an
            // instance of that class rather than a proxy; the class needs a no-argument
            // constructor that reflection can call.
            return (RealEstate) Hibernate.getClass(this).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as a missing or inaccessible constructor or one that
            // throws, become an unchecked IllegalStateException that keeps the cause.
            throw new IllegalStateException(e);
        }
    }

    /** The object's UUID, generated on first use. */
    public String generateIfNullAndGetObjectUUID() {
        // Assigns only when unset, so the first generated value stays across calls until
        // setObjectUUID replaces it.
        if (objectUUID == null) {
            objectUUID = UUID.randomUUID().toString();
        }
        return objectUUID;
    }
}
