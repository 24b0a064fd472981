package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateAssetItem", propOrder = {"building", "buildingUnit", "constructionRight", "lot", "nonExistendBuilding", "nonExistentBuildingUnit", "nonRegisteredRealEstate", "plannedLot", "realEstatePledges"})
public class RealEstateAssetItem {

    @XmlElement(name = "building")
    protected Building building;
    @XmlElement(name = "buildingUnit")
    protected BuildingUnit buildingUnit;
    @XmlElement(name = "constructionRight")
    protected ConstructionRight constructionRight;
    @XmlElement(name = "lot")
    protected Lot lot;
    @XmlElement(name = "nonExistendBuilding")
    protected NonExistendBuilding nonExistendBuilding;
    @XmlElement(name = "nonExistentBuildingUnit")
    protected NonExistentBuildingUnit nonExistentBuildingUnit;
    @XmlElement(name = "nonRegisteredRealEstate")
    protected NonRegisteredRealEstate nonRegisteredRealEstate;
    @XmlElement(name = "plannedLot")
    protected PlannedLot plannedLot;
    @XmlElement(name = "realEstatePledges")
    protected RealEstatePledges realEstatePledges;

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

    public Lot getLot() {
        return lot;
    }

    public void setLot(Lot value) {
        this.lot = value;
    }

    public NonExistendBuilding getNonExistendBuilding() {
        return nonExistendBuilding;
    }

    public void setNonExistendBuilding(NonExistendBuilding value) {
        this.nonExistendBuilding = value;
    }

    public NonExistentBuildingUnit getNonExistentBuildingUnit() {
        return nonExistentBuildingUnit;
    }

    public void setNonExistentBuildingUnit(NonExistentBuildingUnit value) {
        this.nonExistentBuildingUnit = value;
    }

    public NonRegisteredRealEstate getNonRegisteredRealEstate() {
        return nonRegisteredRealEstate;
    }

    public void setNonRegisteredRealEstate(NonRegisteredRealEstate value) {
        this.nonRegisteredRealEstate = value;
    }

    public PlannedLot getPlannedLot() {
        return plannedLot;
    }

    public void setPlannedLot(PlannedLot value) {
        this.plannedLot = value;
    }

    public RealEstatePledges getRealEstatePledges() {
        return realEstatePledges;
    }

    public void setRealEstatePledges(RealEstatePledges value) {
        this.realEstatePledges = value;
    }
}
