/*
 * Persists one real-estate item of a collateral asset in CMS_RE_ASSET_ITEM. It holds cadastre
 * details as mostly plain strings, plus links to lots, a synchronization, a property certificate,
 * pledgers, relationships and printout containers. copyDataFromRealEstate fills the scalar
 * cadastre fields from a RealEstate. The pledge registry entry numbers live in one comma-joined
 * column; every add, remove, count or lookup parses that column into a set, and every change
 * writes it back through the private setter. getTechnicalKey prefers the stored key and otherwise
 * asks cadastreKey, which subclasses can override.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.ComparableToRealEstate;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstateAdditionalDescContainer;
import cz.talberia.colman.model.partner.RealEstatePledger;
import java.util.*;
import java.util.UUID;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Table(name = "CMS_RE_ASSET_ITEM")
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class RealEstateAssetItem extends CollateralAssetItem implements ComparableToRealEstate {

    private static final long serialVersionUID = 1L;

    @Column(name = "BUILDING_CONDITION")
    private String buildingCondition;

    @Column(name = "BUILDING_PURPOSE")
    private String buildingPurpose;

    @Column(name = "CADASTRE_BUILDING_NUMBER")
    private String cadastreBuildingNumber;

    /**
     * The link uses its own join table, so one lot may belong to several items. Removing a lot
     * from this set drops only the join row, not the lot.
     */
    @NotAudited
    @ManyToMany
    @JoinTable(name = "CMS_REAL_ESTATE_ASSET_ITEM_CADASTRE_LOT_CONNECTIONS")
    private Set<Lot> cadastreLotConnections = new HashSet<>();

    /**
     * This link is loaded lazily, so reading it outside an open persistence session can fail
     * unless it was fetched earlier.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CADASTRE_SYNCHRONIZATION_ID")
    private CadastreSynchronization cadastreSynchronization;

    @Column(name = "CADASTRE_TERRITORY")
    private String cadastreTerritory;

    @Column(name = "COOWNERSHIP_SHARE")
    private String coownershipShare;

    @Column(name = "IS_SEALED")
    private Boolean isSealed;

    @Column(name = "ITEM_PROPOSED_FOR_RELEASE")
    private String itemProposedForRelease;

    /**
     * Transient flags are never stored, so every loaded item starts with both false. They carry
     * marks only within the current in-memory work.
     */
    @Transient
    private boolean markedForCadastreSyncInclude;

    @Transient
    private boolean markedForCadastreSyncRemoval;

    @Column(name = "OBJECT_UUID")
    private String objectUUID;

    @Column(name = "ORDER_NUMBER")
    private Integer orderNumber;

    @Column(name = "OWNERSHIP_CERTIFICATE_ID")
    private String ownershipCertificateId;

    @Column(name = "OWNERSHIP_CERTIFICATE_NUMBER")
    private String ownershipCertificateNumber;

    /**
     * The pledge registry methods below manage this comma-separated list. The column is declared
     * 4000 characters long, so the joined list has to fit in that length.
     */
    @Column(name = "PLEDGE_REGISTRY_ENTRY_NUMBERS", length = 4000)
    private String pledgeRegistryEntryNumbers;

    /**
     * PrnRealEstateAdditionalDescContainer owns this link, so adding to this set alone stores
     * nothing; the container's realEstateAssetItem must be set. The same applies to the
     * building-number and protection sets below.
     */
    @NotAudited
    @OneToMany(mappedBy = "realEstateAssetItem")
    private Set<PrnRealEstateAdditionalDescContainer> prnRealEstateAdditionalDescContainers = new HashSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROPERTY_CERTIFICATE_ID")
    private PropertyCertificate propertyCertificate;

    @NotAudited
    @OneToMany(mappedBy = "realEstateAssetItem")
    private Set<RealEstateBuildingNumberREAI> reBuildingNumReai = new HashSet<>();

    @NotAudited
    @OneToMany(mappedBy = "realEstateAssetItem")
    private Set<RealEstateProtectionREAI> reProtectionsReai = new HashSet<>();

    @Column(name = "REAL_ESTATE_ID")
    private String realEstateID;

    // A pledger removed from its item (the pledger delete) is deleted, and so are the pledgers of a deleted item.
    @NotAudited
    @OneToMany(mappedBy = "realEstateAssetItem", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<RealEstatePledger> realEstatePledgers = new HashSet<>();

    // An item's own relationships are deleted with the item.
    @NotAudited
    @OneToMany(mappedBy = "realEstateFrom", cascade = CascadeType.REMOVE)
    private Set<RealEstateRelationshipREAI> realEstateRelFrom = new HashSet<>();

    @Column(name = "REAL_ESTATE_TYPE")
    private String realEstateType;

    /**
     * When this stored key is null, getTechnicalKey computes a key from cadastreKey instead of
     * reading this column.
     */
    @Column(name = "TECHNICAL_KEY")
    private String technicalKey;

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

    public Set<Lot> getCadastreLotConnections() {
        return cadastreLotConnections;
    }

    public void setCadastreLotConnections(Set<Lot> cadastreLotConnections) {
        this.cadastreLotConnections = cadastreLotConnections;
    }

    public CadastreSynchronization getCadastreSynchronization() {
        return cadastreSynchronization;
    }

    public void setCadastreSynchronization(CadastreSynchronization cadastreSynchronization) {
        this.cadastreSynchronization = cadastreSynchronization;
    }

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    public void setCadastreTerritory(String cadastreTerritory) {
        this.cadastreTerritory = cadastreTerritory;
    }

    public String getCoownershipShare() {
        return coownershipShare;
    }

    public void setCoownershipShare(String coownershipShare) {
        this.coownershipShare = coownershipShare;
    }

    public Boolean getIsSealed() {
        return isSealed;
    }

    public void setIsSealed(Boolean isSealed) {
        this.isSealed = isSealed;
    }

    public String getItemProposedForRelease() {
        return itemProposedForRelease;
    }

    public void setItemProposedForRelease(String itemProposedForRelease) {
        this.itemProposedForRelease = itemProposedForRelease;
    }

    public boolean isMarkedForCadastreSyncInclude() {
        return markedForCadastreSyncInclude;
    }

    public void setMarkedForCadastreSyncInclude(boolean markedForCadastreSyncInclude) {
        this.markedForCadastreSyncInclude = markedForCadastreSyncInclude;
    }

    public boolean isMarkedForCadastreSyncRemoval() {
        return markedForCadastreSyncRemoval;
    }

    public void setMarkedForCadastreSyncRemoval(boolean markedForCadastreSyncRemoval) {
        this.markedForCadastreSyncRemoval = markedForCadastreSyncRemoval;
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

    public Set<PrnRealEstateAdditionalDescContainer> getPrnRealEstateAdditionalDescContainers() {
        return prnRealEstateAdditionalDescContainers;
    }

    public void setPrnRealEstateAdditionalDescContainers(Set<PrnRealEstateAdditionalDescContainer> prnRealEstateAdditionalDescContainers) {
        this.prnRealEstateAdditionalDescContainers = prnRealEstateAdditionalDescContainers;
    }

    public PropertyCertificate getPropertyCertificate() {
        return propertyCertificate;
    }

    public void setPropertyCertificate(PropertyCertificate propertyCertificate) {
        this.propertyCertificate = propertyCertificate;
    }

    public Set<RealEstateBuildingNumberREAI> getReBuildingNumReai() {
        return reBuildingNumReai;
    }

    public void setReBuildingNumReai(Set<RealEstateBuildingNumberREAI> reBuildingNumReai) {
        this.reBuildingNumReai = reBuildingNumReai;
    }

    public Set<RealEstateProtectionREAI> getReProtectionsReai() {
        return reProtectionsReai;
    }

    public void setReProtectionsReai(Set<RealEstateProtectionREAI> reProtectionsReai) {
        this.reProtectionsReai = reProtectionsReai;
    }

    public String getRealEstateID() {
        return realEstateID;
    }

    public void setRealEstateID(String realEstateID) {
        this.realEstateID = realEstateID;
    }

    public Set<RealEstatePledger> getRealEstatePledgers() {
        return realEstatePledgers;
    }

    /**
     * This replaces the set reference. For an item Hibernate already manages, change the contents
     * of the returned set instead, because Hibernate requires an orphan-removal collection to stay
     * the same instance.
     */
    public void setRealEstatePledgers(Set<RealEstatePledger> realEstatePledgers) {
        this.realEstatePledgers = realEstatePledgers;
    }

    public Set<RealEstateRelationshipREAI> getRealEstateRelFrom() {
        return realEstateRelFrom;
    }

    /**
     * Relationships reached through this set cascade only on removal. A new
     * RealEstateRelationshipREAI therefore has to be saved on its own, with its realEstateFrom
     * pointing to this item.
     */
    public void setRealEstateRelFrom(Set<RealEstateRelationshipREAI> realEstateRelFrom) {
        this.realEstateRelFrom = realEstateRelFrom;
    }

    public String getRealEstateType() {
        return realEstateType;
    }

    public void setRealEstateType(String realEstateType) {
        this.realEstateType = realEstateType;
    }

    /** The key taken over from the item's real estate, else the key of the item's own cadastre data. */
    public String getTechnicalKey() {
        // A non-null stored key always wins, so after copyDataFromRealEstate or setTechnicalKey
        // sets one, cadastreKey is not consulted. A key computed by cadastreKey is never saved
        // back into the column.
        return technicalKey != null ? technicalKey : cadastreKey();
    }

    /** The key of the item's cadastre data, built as its kind of real estate builds it; none for an item of no such kind. */
    protected String cadastreKey() {
        // The base item has nothing to key on, so an item with no stored key reports null unless a
        // subclass overrides this method.
        return null;
    }

    public void setTechnicalKey(String technicalKey) {
        this.technicalKey = technicalKey;
    }

    /** The pledge registry entry numbers, kept comma separated in pledgeRegistryEntryNumbers. */
    public Set<String> getPledgeRegistryEntryNumbersSet() {
        // The LinkedHashSet keeps first-seen order and drops duplicates; each piece is trimmed and
        // blank pieces are skipped, so " 12, ,7,12" yields [12, 7]. A null column yields an empty
        // set. A new set is built on every call, so changes to it reach the item only when written
        // back.
        Set<String> result = new LinkedHashSet<>();
        if (pledgeRegistryEntryNumbers != null) {
            for (String number : pledgeRegistryEntryNumbers.split(",")) {
                if (!number.trim().isEmpty()) {
                    result.add(number.trim());
                }
            }
        }
        return result;
    }

    private void setPledgeRegistryEntryNumbersSet(Set<String> numbers) {
        // An empty set stores null, so removing the last number clears the column; otherwise {12,
        // 7} becomes "12,7". Every change passes through here, so any add or remove also rewrites
        // the other entries in trimmed, de-duplicated form.
        pledgeRegistryEntryNumbers = numbers.isEmpty() ? null : String.join(",", numbers);
    }

    public void addPledgeRegistryEntryNumber(String number) {
        // A null number is ignored. A number that is already present leaves the list unchanged,
        // apart from that rewrite.
        if (number == null) {
            return;
        }
        Set<String> numbers = getPledgeRegistryEntryNumbersSet();
        numbers.add(number);
        setPledgeRegistryEntryNumbersSet(numbers);
    }

    public boolean hasPledgeRegistryEntryNumber(String number) {
        // Entries are compared after trimming, but the argument itself is not trimmed.
        return getPledgeRegistryEntryNumbersSet().contains(number);
    }

    public int pledgeRegistryNumbersCount() {
        // The column is parsed on each call, so duplicates and blanks are not counted: "5,5, "
        // counts 1.
        return getPledgeRegistryEntryNumbersSet().size();
    }

    public void removePledgeRegistryEntryNumber(String number) {
        Set<String> numbers = getPledgeRegistryEntryNumbersSet();
        numbers.remove(number);
        setPledgeRegistryEntryNumbersSet(numbers);
    }

    public void removePledgeRegistryEntryNumber(Collection<String> numbers) {
        Set<String> current = getPledgeRegistryEntryNumbersSet();
        // All listed numbers are removed in one rewrite of the column. A null collection makes
        // removeAll throw NullPointerException.
        current.removeAll(numbers);
        setPledgeRegistryEntryNumbersSet(current);
    }

    /** Copies the cadastre data of the real estate into this item. */
    public void copyDataFromRealEstate(RealEstate realEstate) {
        // realEstate must be non-null. Thirteen fields are overwritten, including with nulls.
        // coownershipShare, itemProposedForRelease, objectUUID, the cadastre synchronization and
        // every collection are left as they were.
        setBuildingCondition(realEstate.getBuildingCondition());
        setBuildingPurpose(realEstate.getBuildingPurpose());
        setCadastreBuildingNumber(realEstate.getCadastreBuildingNumber());
        setCadastreTerritory(realEstate.getCadastreTerritory());
        setIsSealed(realEstate.getIsSealed());
        setOrderNumber(realEstate.getOrderNumber());
        setOwnershipCertificateId(realEstate.getOwnershipCertificateId());
        setOwnershipCertificateNumber(realEstate.getOwnershipCertificateNumber());
        setPledgeRegistryEntryNumbers(realEstate.getPledgeRegistryEntryNumbers());
        setPropertyCertificate(realEstate.getPropertyCertificate());
        setRealEstateID(realEstate.getRealEstateID());
        setRealEstateType(realEstate.getRealEstateType());
        // Once a non-null key is copied here, getTechnicalKey returns that key and skips
        // cadastreKey.
        setTechnicalKey(realEstate.getTechnicalKey());
    }

    /** The object's UUID, generated on first use. */
    public String generateIfNullAndGetObjectUUID() {
        // The first call assigns a random type-4 UUID and later calls return the same value. The
        // UUID reaches the database only when the item is saved.
        if (objectUUID == null) {
            objectUUID = UUID.randomUUID().toString();
        }
        return objectUUID;
    }
}
