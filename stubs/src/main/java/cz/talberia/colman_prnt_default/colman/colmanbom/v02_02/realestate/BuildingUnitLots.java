package cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BuildingUnitLots", propOrder = {"lot"})
public class BuildingUnitLots {

    @XmlElement(name = "lot")
    protected List<BuildingUnitLot> lot;

    public List<BuildingUnitLot> getLot() {
        if (lot == null) {
            lot = new ArrayList<>();
        }
        return this.lot;
    }
}
