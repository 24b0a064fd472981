package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BuildingUnits", propOrder = {"buildingUnit"})
public class BuildingUnits {

    @XmlElement(name = "buildingUnit")
    protected List<BuildingUnitChoice> buildingUnit;

    public List<BuildingUnitChoice> getBuildingUnit() {
        if (buildingUnit == null) {
            buildingUnit = new ArrayList<>();
        }
        return this.buildingUnit;
    }
}
