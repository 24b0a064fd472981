package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstate", propOrder = {"building", "buildingUnit", "constructionRight", "isSealed", "lot", "objectUUID", "order", "realEstateProtections", "realEstateRelationshipsFrom", "realEstateType", "relatedOwnershipCertificate"})
public class RealEstate {

    @XmlElement(name = "building")
    protected Building building;
    @XmlElement(name = "buildingUnit")
    protected BuildingUnit buildingUnit;
    @XmlElement(name = "constructionRight")
    protected ConstructionRight constructionRight;
    @XmlElement(name = "isSealed")
    protected Boolean isSealed;
    @XmlElement(name = "lot")
    protected Lot lot;
    @XmlElement(name = "objectUUID")
    protected String objectUUID;
    @XmlElement(name = "order")
    protected Integer order;
    @XmlElement(name = "realEstateProtections")
    protected RealEstateProtections realEstateProtections;
    @XmlElement(name = "realEstateRelationshipsFrom")
    protected RealEstateRelationshipsFrom realEstateRelationshipsFrom;
    @XmlElement(name = "realEstateType")
    protected String realEstateType;
    @XmlElement(name = "relatedOwnershipCertificate")
    protected RelatedOwnershipCertificate relatedOwnershipCertificate;

    public Building getBuilding() {
        return building;
    }

    public void setBuilding(Building value) {
        this.building = value;
    }

    public BuildingUnit getBuildingUnit() {
        return buildingUnit;
    }

    public void setBuildingUnit(BuildingUnit value) {
        this.buildingUnit = value;
    }

    public ConstructionRight getConstructionRight() {
        return constructionRight;
    }

    public void setConstructionRight(ConstructionRight value) {
        this.constructionRight = value;
    }

    public Boolean isIsSealed() {
        return isSealed;
    }

    public void setIsSealed(Boolean value) {
        this.isSealed = value;
    }

    public Lot getLot() {
        return lot;
    }

    public void setLot(Lot value) {
        this.lot = value;
    }

    public String getObjectUUID() {
        return objectUUID;
    }

    public void setObjectUUID(String value) {
        this.objectUUID = value;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer value) {
        this.order = value;
    }

    public RealEstateProtections getRealEstateProtections() {
        return realEstateProtections;
    }

    public void setRealEstateProtections(RealEstateProtections value) {
        this.realEstateProtections = value;
    }

    public RealEstateRelationshipsFrom getRealEstateRelationshipsFrom() {
        return realEstateRelationshipsFrom;
    }

    public void setRealEstateRelationshipsFrom(RealEstateRelationshipsFrom value) {
        this.realEstateRelationshipsFrom = value;
    }

    public String getRealEstateType() {
        return realEstateType;
    }

    public void setRealEstateType(String value) {
        this.realEstateType = value;
    }

    public RelatedOwnershipCertificate getRelatedOwnershipCertificate() {
        return relatedOwnershipCertificate;
    }

    public void setRelatedOwnershipCertificate(RelatedOwnershipCertificate value) {
        this.relatedOwnershipCertificate = value;
    }
}
