/*
 * JAXB-mapped record with one optional field per item kind, each with a plain getter and setter.
 * No setter checks which of the other fields are already filled.
 */
package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealEstateAssetItem", propOrder = {"building", "buildingUnit", "constructionRight", "lot", "nonExistendBuilding", "nonExistentBuildingUnit", "nonRegisteredRealEstate", "plannedLot", "realEstatePledges"})
public class RealEstateAssetItem {

    @XmlElement(name = "building")
    protected REAIBuilding building;
    @XmlElement(name = "buildingUnit")
    protected REAIBuildingUnit buildingUnit;
    @XmlElement(name = "constructionRight")
    protected REAIConstructionRight constructionRight;
    @XmlElement(name = "lot")
    protected REAILot lot;
    @XmlElement(name = "nonExistendBuilding")
    protected REAINonExistentBuilding nonExistendBuilding;
    @XmlElement(name = "nonExistentBuildingUnit")
    protected REAINonExistentBuildingUnit nonExistentBuildingUnit;
    @XmlElement(name = "nonRegisteredRealEstate")
    protected REAINonRegisteredRealEstate nonRegisteredRealEstate;
    @XmlElement(name = "plannedLot")
    protected REAIPlannedLot plannedLot;
    @XmlElement(name = "realEstatePledges")
    protected RealEstatePledges realEstatePledges;

    public REAIBuilding getBuilding() {
        return building;
    }

    public void setBuilding(REAIBuilding value) {
        this.building = value;
    }

    public REAIBuildingUnit getBuildingUnit() {
        return buildingUnit;
    }

    public void setBuildingUnit(REAIBuildingUnit value) {
        this.buildingUnit = value;
    }

    public REAIConstructionRight getConstructionRight() {
        return constructionRight;
    }

    public void setConstructionRight(REAIConstructionRight value) {
        this.constructionRight = value;
    }

    public REAILot getLot() {
        return lot;
    }

    public void setLot(REAILot value) {
        this.lot = value;
    }

    public REAINonExistentBuilding getNonExistendBuilding() {
        return nonExistendBuilding;
    }

    public void setNonExistendBuilding(REAINonExistentBuilding value) {
        this.nonExistendBuilding = value;
    }

    public REAINonExistentBuildingUnit getNonExistentBuildingUnit() {
        return nonExistentBuildingUnit;
    }

    public void setNonExistentBuildingUnit(REAINonExistentBuildingUnit value) {
        this.nonExistentBuildingUnit = value;
    }

    public REAINonRegisteredRealEstate getNonRegisteredRealEstate() {
        return nonRegisteredRealEstate;
    }

    public void setNonRegisteredRealEstate(REAINonRegisteredRealEstate value) {
        this.nonRegisteredRealEstate = value;
    }

    public REAIPlannedLot getPlannedLot() {
        return plannedLot;
    }

    public void setPlannedLot(REAIPlannedLot value) {
        this.plannedLot = value;
    }

    public RealEstatePledges getRealEstatePledges() {
        return realEstatePledges;
    }

    public void setRealEstatePledges(RealEstatePledges value) {
        this.realEstatePledges = value;
    }
}
