package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BuildingUnitChoice", propOrder = {"buildingUnit"})
public class BuildingUnitChoice {

    @XmlElement(name = "buildingUnit")
    protected BuildingUnit buildingUnit;

    public BuildingUnit getBuildingUnit() {
        return buildingUnit;
    }

    public void setBuildingUnit(BuildingUnit value) {
        this.buildingUnit = value;
    }
}
