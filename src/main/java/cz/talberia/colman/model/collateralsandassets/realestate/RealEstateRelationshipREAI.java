/*
 * Persists a typed link from a RealEstateAssetItem to a RealEstate, with a partOf flag. It is the
 * item-side counterpart of RealEstateRelationship but has no object UUID.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
public class RealEstateRelationshipREAI extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "PART_OF")
    private Boolean partOf;

    /**
     * This field owns the link that the item's realEstateRelFrom set mirrors. Deleting that item
     * cascades removal to these rows.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATE_FROM_ID")
    private RealEstateAssetItem realEstateFrom;

    @Column(name = "REAL_ESTATE_RELATIONSHIP_TYPE")
    private String realEstateRelationshipType;

    /**
     * There is no cascade here, so the target real estate has to be saved separately.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REAL_ESTATE_TO_ID")
    private RealEstate realEstateTo;

    public Boolean getPartOf() {
        return partOf;
    }

    public void setPartOf(Boolean partOf) {
        this.partOf = partOf;
    }

    public RealEstateAssetItem getRealEstateFrom() {
        return realEstateFrom;
    }

    public void setRealEstateFrom(RealEstateAssetItem realEstateFrom) {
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
}
