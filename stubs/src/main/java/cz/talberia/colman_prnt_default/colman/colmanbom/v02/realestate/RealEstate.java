package cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstate", propOrder = {"building", "buildingUnit", "constructionRight", "lot", "nonRegistredRealEstate", "plannedLot"})
public class RealEstate {

    @XmlElement(name = "building")
    protected Building building;
    @XmlElement(name = "buildingUnit")
    protected BuildingUnit buildingUnit;
    @XmlElement(name = "constructionRight")
    protected ConstructionRight constructionRight;
    @XmlElement(name = "lot")
    protected Lot lot;
    @XmlElement(name = "nonRegistredRealEstate")
    protected NonRegistredRealEstate nonRegistredRealEstate;
    @XmlElement(name = "plannedLot")
    protected PlannedLot plannedLot;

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

    public NonRegistredRealEstate getNonRegistredRealEstate() {
        return nonRegistredRealEstate;
    }

    public void setNonRegistredRealEstate(NonRegistredRealEstate value) {
        this.nonRegistredRealEstate = value;
    }

    public PlannedLot getPlannedLot() {
        return plannedLot;
    }

    public void setPlannedLot(PlannedLot value) {
        this.plannedLot = value;
    }
}
