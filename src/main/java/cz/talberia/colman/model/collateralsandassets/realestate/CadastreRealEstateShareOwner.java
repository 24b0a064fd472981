/*
 * Root entity for owners of a real estate share. Its JOINED inheritance lets
 * CadastreREShareOwnerPerson and CadastreREShareOwnerOrganization each add their own table joined
 * to this one. It keeps a description, a party type string and an object UUID that
 * generateIfNullAndGetObjectUUID fills on demand. It also holds a set of postal addresses and two
 * separate links to RealEstateShare. Persisting, merging or removing an owner cascades to the
 * addresses in its set.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.*;
import java.util.UUID;
import javax.persistence.*;

@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public class CadastreRealEstateShareOwner extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The column allows up to 4000 characters; setDescription does not cut longer text.
     */
    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    @Column(name = "OBJECT_UUID")
    private String objectUUID;

    @Column(name = "PARTY_TYPE")
    private String partyType;

    // An owner's addresses are stored and deleted with the owner (the certificate delete deletes its owners).
    @OneToMany(mappedBy = "shareOwner", cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REMOVE})
    private Set<CadastreREOwnerPostalAddress> postalAddresses = new HashSet<>();

    /**
     * Each share link has its own join column and is fetched lazily, only when first read. The two
     * links are set independently of each other.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATE_SHARE1_ID")
    private RealEstateShare realEstateShare1;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATE_SHARE2_ID")
    private RealEstateShare realEstateShare2;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getObjectUUID() {
        return objectUUID;
    }

    /**
     * Overwrites any value, including one already generated by generateIfNullAndGetObjectUUID.
     */
    public void setObjectUUID(String objectUUID) {
        this.objectUUID = objectUUID;
    }

    public String getPartyType() {
        return partyType;
    }

    public void setPartyType(String partyType) {
        this.partyType = partyType;
    }

    public Set<CadastreREOwnerPostalAddress> getPostalAddresses() {
        return postalAddresses;
    }

    public void setPostalAddresses(Set<CadastreREOwnerPostalAddress> postalAddresses) {
        this.postalAddresses = postalAddresses;
    }

    public RealEstateShare getRealEstateShare1() {
        return realEstateShare1;
    }

    public void setRealEstateShare1(RealEstateShare realEstateShare1) {
        this.realEstateShare1 = realEstateShare1;
    }

    public RealEstateShare getRealEstateShare2() {
        return realEstateShare2;
    }

    public void setRealEstateShare2(RealEstateShare realEstateShare2) {
        this.realEstateShare2 = realEstateShare2;
    }

    /** The object's UUID, generated on first use. */
    public String generateIfNullAndGetObjectUUID() {
        // Only a null field is replaced, so repeated calls return the same string. The new UUID
        // lives only in the field until the entity is next saved.
        if (objectUUID == null) {
            objectUUID = UUID.randomUUID().toString();
        }
        return objectUUID;
    }
}
