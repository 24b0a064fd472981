package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Buildings", propOrder = {"building"})
public class Buildings {

    @XmlElement(name = "building")
    protected List<BuildingChoice> building;

    public List<BuildingChoice> getBuilding() {
        if (building == null) {
            building = new ArrayList<>();
        }
        return this.building;
    }
}
