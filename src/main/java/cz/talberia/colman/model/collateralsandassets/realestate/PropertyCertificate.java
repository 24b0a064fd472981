/*
 * Represents a cadastre property certificate: its identifiers, location, origin and validity data,
 * and the real estates, shares, entries and asset items linked to it. Entries, shares and real
 * estates are persisted and merged through the certificate, so saving it carries new children
 * along. Asset items are only linked and must be saved on their own. Two transient fields carry a
 * caller's selection of pledgers and real estates and are lost on reload, and the object UUID is
 * assigned lazily by generateIfNullAndGetObjectUUID.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.documents.PropertyCertificateDocument;
import cz.talberia.colman.model.partner.RealEstatePledger;
import java.util.*;
import java.util.Date;
import java.util.UUID;
import javax.persistence.*;

@Entity
public class PropertyCertificate extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CADASTRE_CERTIFICATE_TYPE")
    private String cadastreCertificateType;

    @Column(name = "CADASTRE_SITE")
    private String cadastreSite;

    @Column(name = "CADASTRE_TERRITORY")
    private String cadastreTerritory;

    @Column(name = "CITY")
    private String city;

    @Column(name = "COUNTY")
    private String county;

    /**
     * This is the inverse side: the document owns the link, so setDocument alone does not change
     * what is stored.
     */
    @OneToOne(mappedBy = "propertyCertificate", fetch = FetchType.LAZY)
    private PropertyCertificateDocument document;

    /**
     * Owning side of the link to a FunctionalUnit; being lazy, it may be a proxy until read inside
     * a session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FUNCTIONAL_UNIT_ID")
    private FunctionalUnit functionalUnit;

    /**
     * Boxed Boolean with three states, true, false and null; unboxing a null value throws
     * NullPointerException, so callers must test for null first.
     */
    @Column(name = "LOCKED")
    private Boolean locked;

    @Column(name = "NOTE", length = 4000)
    private String note;

    /**
     * Null until it is set or until generateIfNullAndGetObjectUUID assigns a random UUID; a value
     * already set is kept by that method.
     */
    @Column(name = "OBJECT_UUID")
    private String objectUUID;

    @Column(name = "OWNERSHIP_CERT_DESCRIPTION", length = 4000)
    private String ownershipCertDescription;

    /**
     * Both certificate dates use TIMESTAMP and keep the time of day; their getters return the
     * stored Date objects themselves, not copies.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "OWNERSHIP_CERT_ORIGIN_DATE")
    private Date ownershipCertOriginDate;

    @Column(name = "OWNERSHIP_CERT_ORIGIN_TYPE")
    private String ownershipCertOriginType;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "OWNERSHIP_CERT_VALIDITY_DATE")
    private Date ownershipCertValidityDate;

    /**
     * RealEstate has columns with these same names; nothing in this class copies values between
     * the two.
     */
    @Column(name = "OWNERSHIP_CERTIFICATE_ID")
    private String ownershipCertificateId;

    @Column(name = "OWNERSHIP_CERTIFICATE_NUMBER")
    private String ownershipCertificateNumber;

    /**
     * Boxed flag that may be null as well as true or false.
     */
    @Column(name = "PLEDGER_OVERWRITE_FOR_SELECTED_ITEMS")
    private Boolean pledgerOverwriteForSelectedItems;

    /**
     * Entries are persisted and merged with the certificate but not removed with it. The entry's
     * propertyCertificate field owns the foreign key, so an entry added here also needs that field
     * set before its link is written.
     */
    @OneToMany(mappedBy = "propertyCertificate", cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    private Set<PropertyCertificateEntry> propertyCertEntries = new HashSet<>();

    /**
     * No cascade, so asset items must already be persistent or be saved separately; the stored
     * link is each item's propertyCertificate field.
     */
    @OneToMany(mappedBy = "propertyCertificate")
    private Set<RealEstateAssetItem> realEstateAssetItems = new HashSet<>();

    // The KN conversion hands the certificate over with its real estates and shares; saving it saves them.
    @OneToMany(mappedBy = "propertyCertificate", cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    private Set<RealEstateShare> realEstateShares = new HashSet<>();

    /**
     * Cascade covers persist and merge only. The foreign key is each RealEstate's
     * propertyCertificate field, so both sides must be set when a real estate is linked.
     */
    @OneToMany(mappedBy = "propertyCertificate", cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    private Set<RealEstate> realEstates = new HashSet<>();

    // The caller's selection of pledgers and real estates to include, handed from one call to the next; not stored.
    @Transient
    private List<RealEstatePledger> selectedPledgers = new ArrayList<>();

    /**
     * Like selectedPledgers it is not stored, and it starts empty on every new instance, including
     * each one JPA loads.
     */
    @Transient
    private Set<RealEstate> selectedRealEstate = new HashSet<>();

    @Column(name = "VALUATION_CATEGORY")
    private String valuationCategory;

    public String getCadastreCertificateType() {
        return cadastreCertificateType;
    }

    public void setCadastreCertificateType(String cadastreCertificateType) {
        this.cadastreCertificateType = cadastreCertificateType;
    }

    public String getCadastreSite() {
        return cadastreSite;
    }

    public void setCadastreSite(String cadastreSite) {
        this.cadastreSite = cadastreSite;
    }

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    public void setCadastreTerritory(String cadastreTerritory) {
        this.cadastreTerritory = cadastreTerritory;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public PropertyCertificateDocument getDocument() {
        return document;
    }

    public void setDocument(PropertyCertificateDocument document) {
        this.document = document;
    }

    public FunctionalUnit getFunctionalUnit() {
        return functionalUnit;
    }

    public void setFunctionalUnit(FunctionalUnit functionalUnit) {
        this.functionalUnit = functionalUnit;
    }

    public Boolean getLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getObjectUUID() {
        return objectUUID;
    }

    public void setObjectUUID(String objectUUID) {
        this.objectUUID = objectUUID;
    }

    public String getOwnershipCertDescription() {
        return ownershipCertDescription;
    }

    public void setOwnershipCertDescription(String ownershipCertDescription) {
        this.ownershipCertDescription = ownershipCertDescription;
    }

    public Date getOwnershipCertOriginDate() {
        return ownershipCertOriginDate;
    }

    public void setOwnershipCertOriginDate(Date ownershipCertOriginDate) {
        this.ownershipCertOriginDate = ownershipCertOriginDate;
    }

    public String getOwnershipCertOriginType() {
        return ownershipCertOriginType;
    }

    public void setOwnershipCertOriginType(String ownershipCertOriginType) {
        this.ownershipCertOriginType = ownershipCertOriginType;
    }

    public Date getOwnershipCertValidityDate() {
        return ownershipCertValidityDate;
    }

    public void setOwnershipCertValidityDate(Date ownershipCertValidityDate) {
        this.ownershipCertValidityDate = ownershipCertValidityDate;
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

    public Boolean getPledgerOverwriteForSelectedItems() {
        return pledgerOverwriteForSelectedItems;
    }

    public void setPledgerOverwriteForSelectedItems(Boolean pledgerOverwriteForSelectedItems) {
        this.pledgerOverwriteForSelectedItems = pledgerOverwriteForSelectedItems;
    }

    public Set<PropertyCertificateEntry> getPropertyCertEntries() {
        return propertyCertEntries;
    }

    /**
     * Replaces the whole set instance, so passing null makes the getter return null afterwards.
     */
    public void setPropertyCertEntries(Set<PropertyCertificateEntry> propertyCertEntries) {
        this.propertyCertEntries = propertyCertEntries;
    }

    public Set<RealEstateAssetItem> getRealEstateAssetItems() {
        return realEstateAssetItems;
    }

    public void setRealEstateAssetItems(Set<RealEstateAssetItem> realEstateAssetItems) {
        this.realEstateAssetItems = realEstateAssetItems;
    }

    public Set<RealEstateShare> getRealEstateShares() {
        return realEstateShares;
    }

    public void setRealEstateShares(Set<RealEstateShare> realEstateShares) {
        this.realEstateShares = realEstateShares;
    }

    public Set<RealEstate> getRealEstates() {
        return realEstates;
    }

    public void setRealEstates(Set<RealEstate> realEstates) {
        this.realEstates = realEstates;
    }

    public List<RealEstatePledger> getSelectedPledgers() {
        return selectedPledgers;
    }

    /**
     * Keeps the caller's list object itself, so edits made through the caller's reference or
     * through the getter are visible to both.
     */
    public void setSelectedPledgers(List<RealEstatePledger> selectedPledgers) {
        this.selectedPledgers = selectedPledgers;
    }

    public Set<RealEstate> getSelectedRealEstate() {
        return selectedRealEstate;
    }

    public void setSelectedRealEstate(Set<RealEstate> selectedRealEstate) {
        this.selectedRealEstate = selectedRealEstate;
    }

    public String getValuationCategory() {
        return valuationCategory;
    }

    public void setValuationCategory(String valuationCategory) {
        this.valuationCategory = valuationCategory;
    }

    /** The object's UUID, generated on first use. */
    public String generateIfNullAndGetObjectUUID() {
        // The null check makes repeated calls return the same value, a 36-character hyphenated
        // string from UUID.randomUUID(). It reaches the database only when the entity is saved.
        if (objectUUID == null) {
            objectUUID = UUID.randomUUID().toString();
        }
        return objectUUID;
    }
}
