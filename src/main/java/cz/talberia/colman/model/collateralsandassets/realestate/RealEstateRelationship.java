/*
 * Persists a typed link from one RealEstate to another, with a partOf flag and an object UUID
 * created on demand. The two ends are mapped differently: persist and merge cascade to the target,
 * but not to the source.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.UUID;
import javax.persistence.*;

@Entity
public class RealEstateRelationship extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "OBJECT_UUID")
    private String objectUUID;

    @Column(name = "PART_OF")
    private Boolean partOf;

    /**
     * There is no cascade here, so saving or merging the relationship does not save or merge its
     * source real estate.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATE_FROM_ID")
    private RealEstate realEstateFrom;

    @Column(name = "REAL_ESTATE_RELATIONSHIP_TYPE")
    private String realEstateRelationshipType;

    /**
     * Because persist and merge cascade, saving or merging a relationship whose target is new also
     * saves or merges that target. Deleting the relationship leaves the target in place.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "REAL_ESTATE_TO_ID")
    private RealEstate realEstateTo;

    public String getObjectUUID() {
        return objectUUID;
    }

    public void setObjectUUID(String objectUUID) {
        this.objectUUID = objectUUID;
    }

    public Boolean getPartOf() {
        return partOf;
    }

    public void setPartOf(Boolean partOf) {
        this.partOf = partOf;
    }

    public RealEstate getRealEstateFrom() {
        return realEstateFrom;
    }

    public void setRealEstateFrom(RealEstate realEstateFrom) {
        this.realEstateFrom = realEstateFrom;
    }

    public String getRealEstateRelationshipType() {
        return realEstateRelationshipType;
    }

    public void setRealEstateRelationshipType(String realEstateRelationshipType) {
        this.realEstateRelationshipType = realEstateRelationshipType;
    }

    public RealEstate getRealEstateTo() {
        return realEstateTo;
    }

    public void setRealEstateTo(RealEstate realEstateTo) {
        this.realEstateTo = realEstateTo;
    }

    /** The object's UUID, generated on first use. */
    public String generateIfNullAndGetObjectUUID() {
        // The value is generated once and reused on later calls. It is stored with the next save.
        if (objectUUID == null) {
            objectUUID = UUID.randomUUID().toString();
        }
        return objectUUID;
    }
}
