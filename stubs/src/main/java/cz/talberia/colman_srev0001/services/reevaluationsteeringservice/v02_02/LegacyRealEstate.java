/*
 * JAXB binds four optional child elements directly to fields and writes them in propOrder order;
 * any of them may be null when its element is absent.
 */
package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegacyRealEstate", propOrder = {"building", "buildingUnit", "constructionRight", "lot"})
public class LegacyRealEstate {

    @XmlElement(name = "building")
    protected LegacyBuilding building;
    @XmlElement(name = "buildingUnit")
    protected LegacyBuildingUnit buildingUnit;
    @XmlElement(name = "constructionRight")
    protected LegacyConstructionRight constructionRight;
    @XmlElement(name = "lot")
    protected LegacyLot lot;

    public LegacyBuilding getBuilding() {
        return building;
    }

    public void setBuilding(LegacyBuilding value) {
        this.building = value;
    }

    public LegacyBuildingUnit getBuildingUnit() {
        return buildingUnit;
    }

    public void setBuildingUnit(LegacyBuildingUnit value) {
        this.buildingUnit = value;
    }

    public LegacyConstructionRight getConstructionRight() {
        return constructionRight;
    }

    public void setConstructionRight(LegacyConstructionRight value) {
        this.constructionRight = value;
    }

    public LegacyLot getLot() {
        return lot;
    }

    public void setLot(LegacyLot value) {
        this.lot = value;
    }
}
