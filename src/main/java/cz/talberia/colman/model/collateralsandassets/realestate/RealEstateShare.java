/*
 * Persists an ownership share under a PropertyCertificate, with owner details and the share as
 * text, up to two CadastreRealEstateShareOwner references, and the pledgers that point at it.
 * Loading a share also loads its pledgers and both owners: the pledger set is eager, and the owner
 * links use the default eager fetch of many-to-one. New owners are saved with the share by
 * cascade, but pledgers must be saved on their own.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.partner.RealEstatePledger;
import java.util.*;
import java.util.UUID;
import javax.persistence.*;

@Entity
public class RealEstateShare extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "HASH_ID")
    private Boolean hashId;

    @Column(name = "OBJECT_UUID")
    private String objectUUID;

    @Column(name = "OWNER_ADDRESS")
    private String ownerAddress;

    /**
     * This column is declared 4000 characters long, unlike the default 255 of the other string
     * columns here.
     */
    @Column(name = "OWNER_DESCRIPTION", length = 4000)
    private String ownerDescription;

    @Column(name = "OWNER_IDENTIFICATION")
    private String ownerIdentification;

    @Column(name = "OWNER_TYPE")
    private String ownerType;

    /**
     * The share is kept as text; nothing in this class parses or checks it.
     */
    @Column(name = "OWNERSHIP_SHARE")
    private String ownershipShare;

    /**
     * This lazy link is stored from this side through PROPERTY_CERTIFICATE_ID.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROPERTY_CERTIFICATE_ID")
    private PropertyCertificate propertyCertificate;

    /**
     * RealEstatePledger.cadastreREShare owns this link, and there is no cascade. Adding a pledger
     * to this set therefore stores nothing until the pledger's own field points to this share and
     * the pledger is saved.
     */
    @OneToMany(mappedBy = "cadastreREShare", fetch = FetchType.EAGER)
    private Set<RealEstatePledger> realEstatePledgers = new HashSet<>();

    /**
     * No fetch type is given, so this link loads eagerly. Persist and merge reach the owner, but
     * removal does not, so deleting the share leaves the owner row in place.
     */
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "SHARE_OWNER1_ID")
    private CadastreRealEstateShareOwner shareOwner1;

    /**
     * This link has the same mapping as shareOwner1 but its own column, so each owner is set and
     * cleared independently.
     */
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "SHARE_OWNER2_ID")
    private CadastreRealEstateShareOwner shareOwner2;

    /**
     * This is a nullable Boolean, so null is kept distinct from false.
     */
    @Column(name = "SJM")
    private Boolean sjm;

    public Boolean getHashId() {
        return hashId;
    }

    public void setHashId(Boolean hashId) {
        this.hashId = hashId;
    }

    public String getObjectUUID() {
        return objectUUID;
    }

    public void setObjectUUID(String objectUUID) {
        this.objectUUID = objectUUID;
    }

    public String getOwnerAddress() {
        return ownerAddress;
    }

    public void setOwnerAddress(String ownerAddress) {
        this.ownerAddress = ownerAddress;
    }

    public String getOwnerDescription() {
        return ownerDescription;
    }

    public void setOwnerDescription(String ownerDescription) {
        this.ownerDescription = ownerDescription;
    }

    public String getOwnerIdentification() {
        return ownerIdentification;
    }

    public void setOwnerIdentification(String ownerIdentification) {
        this.ownerIdentification = ownerIdentification;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    public String getOwnershipShare() {
        return ownershipShare;
    }

    public void setOwnershipShare(String ownershipShare) {
        this.ownershipShare = ownershipShare;
    }

    public PropertyCertificate getPropertyCertificate() {
        return propertyCertificate;
    }

    public void setPropertyCertificate(PropertyCertificate propertyCertificate) {
        this.propertyCertificate = propertyCertificate;
    }

    public Set<RealEstatePledger> getRealEstatePledgers() {
        return realEstatePledgers;
    }

    public void setRealEstatePledgers(Set<RealEstatePledger> realEstatePledgers) {
        this.realEstatePledgers = realEstatePledgers;
    }

    public CadastreRealEstateShareOwner getShareOwner1() {
        return shareOwner1;
    }

    public void setShareOwner1(CadastreRealEstateShareOwner shareOwner1) {
        this.shareOwner1 = shareOwner1;
    }

    public CadastreRealEstateShareOwner getShareOwner2() {
        return shareOwner2;
    }

    public void setShareOwner2(CadastreRealEstateShareOwner shareOwner2) {
        this.shareOwner2 = shareOwner2;
    }

    public Boolean getSjm() {
        return sjm;
    }

    public void setSjm(Boolean sjm) {
        this.sjm = sjm;
    }

    /** The object's UUID, generated on first use. */
    public String generateIfNullAndGetObjectUUID() {
        // The UUID is assigned on the first call and reused afterwards.
        if (objectUUID == null) {
            objectUUID = UUID.randomUUID().toString();
        }
        return objectUUID;
    }
}
