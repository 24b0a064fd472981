package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegacyBuildingUnit", propOrder = {"building", "cadastreBuildingNumber", "cadastreBuildingUnitNumber", "cadastreBuildingUnitType", "cadastreBuildingUnitUsage", "lots"})
public class LegacyBuildingUnit {

    @XmlElement(name = "building")
    protected LegacyBuilding building;
    @XmlElement(name = "cadastreBuildingNumber")
    protected String cadastreBuildingNumber;
    @XmlElement(name = "cadastreBuildingUnitNumber")
    protected String cadastreBuildingUnitNumber;
    @XmlElement(name = "cadastreBuildingUnitType")
    protected String cadastreBuildingUnitType;
    @XmlElement(name = "cadastreBuildingUnitUsage")
    protected String cadastreBuildingUnitUsage;
    @XmlElement(name = "lots")
    protected LegacyLots lots;

    public LegacyBuilding getBuilding() {
        return building;
    }

    public void setBuilding(LegacyBuilding value) {
        this.building = value;
    }

    public String getCadastreBuildingNumber() {
        return cadastreBuildingNumber;
    }

    public void setCadastreBuildingNumber(String value) {
        this.cadastreBuildingNumber = value;
    }

    public String getCadastreBuildingUnitNumber() {
        return cadastreBuildingUnitNumber;
    }

    public void setCadastreBuildingUnitNumber(String value) {
        this.cadastreBuildingUnitNumber = value;
    }

    public String getCadastreBuildingUnitType() {
        return cadastreBuildingUnitType;
    }

    public void setCadastreBuildingUnitType(String value) {
        this.cadastreBuildingUnitType = value;
    }

    public String getCadastreBuildingUnitUsage() {
        return cadastreBuildingUnitUsage;
    }

    public void setCadastreBuildingUnitUsage(String value) {
        this.cadastreBuildingUnitUsage = value;
    }

    public LegacyLots getLots() {
        return lots;
    }

    public void setLots(LegacyLots value) {
        this.lots = value;
    }
}
