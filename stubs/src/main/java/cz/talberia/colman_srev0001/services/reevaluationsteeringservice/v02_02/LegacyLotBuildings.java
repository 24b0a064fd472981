package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegacyLotBuildings", propOrder = {"lotBuilding"})
public class LegacyLotBuildings {

    @XmlElement(name = "lotBuilding")
    protected List<LotBuilding> lotBuilding;

    public List<LotBuilding> getLotBuilding() {
        if (lotBuilding == null) {
            lotBuilding = new ArrayList<>();
        }
        return this.lotBuilding;
    }
}
