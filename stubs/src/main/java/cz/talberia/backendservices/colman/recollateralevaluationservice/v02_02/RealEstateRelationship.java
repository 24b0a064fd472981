/*
 * JAXB-mapped record of four fields with plain getters and setters. isPartOf returns the stored
 * Boolean, so it may be null.
 */
package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import cz.talberia.colman_clm0003.cdm.v02.crossdomain.enumerations.ENRealEstateRelationshipType;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateRelationship", propOrder = {"objectUUID", "partOf", "realEstateRelationshipType", "realEstateTo"})
public class RealEstateRelationship {

    @XmlElement(name = "objectUUID")
    protected String objectUUID;
    @XmlElement(name = "partOf")
    protected Boolean partOf;
    @XmlElement(name = "realEstateRelationshipType")
    protected ENRealEstateRelationshipType realEstateRelationshipType;
    @XmlElement(name = "realEstateTo")
    protected RealEstateId realEstateTo;

    public String getObjectUUID() {
        return objectUUID;
    }

    public void setObjectUUID(String value) {
        this.objectUUID = value;
    }

    public Boolean isPartOf() {
        return partOf;
    }

    public void setPartOf(Boolean value) {
        this.partOf = value;
    }

    public ENRealEstateRelationshipType getRealEstateRelationshipType() {
        return realEstateRelationshipType;
    }

    public void setRealEstateRelationshipType(ENRealEstateRelationshipType value) {
        this.realEstateRelationshipType = value;
    }

    public RealEstateId getRealEstateTo() {
        return realEstateTo;
    }

    public void setRealEstateTo(RealEstateId value) {
        this.realEstateTo = value;
    }
}
