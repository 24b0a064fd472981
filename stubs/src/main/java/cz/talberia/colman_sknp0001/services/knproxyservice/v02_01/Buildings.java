package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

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
    protected List<Building> building;

    public List<Building> getBuilding() {
        if (building == null) {
            building = new ArrayList<>();
        }
        return this.building;
    }
}
