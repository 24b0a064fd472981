package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateRelationship", propOrder = {"partOf", "realEstateRelationshipType", "realEstateTo"})
public class RealEstateRelationship {

    @XmlElement(name = "partOf")
    protected Boolean partOf;
    @XmlElement(name = "realEstateRelationshipType")
    protected RealEstateRelationshipType realEstateRelationshipType;
    @XmlElement(name = "realEstateTo")
    protected RealEstateTo realEstateTo;

    public Boolean isPartOf() {
        return partOf;
    }

    public void setPartOf(Boolean value) {
        this.partOf = value;
    }

    public RealEstateRelationshipType getRealEstateRelationshipType() {
        return realEstateRelationshipType;
    }

    public void setRealEstateRelationshipType(RealEstateRelationshipType value) {
        this.realEstateRelationshipType = value;
    }

    public RealEstateTo getRealEstateTo() {
        return realEstateTo;
    }

    public void setRealEstateTo(RealEstateTo value) {
        this.realEstateTo = value;
    }
}
