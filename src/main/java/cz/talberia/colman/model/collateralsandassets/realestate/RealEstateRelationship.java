package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;

@Entity
public class RealEstateRelationship extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    private Boolean partOf;

    @ManyToOne(fetch = FetchType.LAZY)
    private RealEstate realEstateFrom;

    private String realEstateRelationshipType;

    @ManyToOne(fetch = FetchType.LAZY)
    private RealEstate realEstateTo;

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
}
