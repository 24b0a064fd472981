package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BuildingUnit", propOrder = {"building", "cadastreBuildingNumber", "cadastreBuildingUnitNumber", "cadastreBuildingUnitUsage", "entityId"})
public class BuildingUnit {

    @XmlElement(name = "building")
    protected BuildingId building;
    @XmlElement(name = "cadastreBuildingNumber")
    protected String cadastreBuildingNumber;
    @XmlElement(name = "cadastreBuildingUnitNumber")
    protected String cadastreBuildingUnitNumber;
    @XmlElement(name = "cadastreBuildingUnitUsage")
    protected String cadastreBuildingUnitUsage;
    @XmlElement(name = "entityId")
    protected String entityId;

    public BuildingId getBuilding() {
        return building;
    }

    public void setBuilding(BuildingId value) {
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

    public String getCadastreBuildingUnitUsage() {
        return cadastreBuildingUnitUsage;
    }

    public void setCadastreBuildingUnitUsage(String value) {
        this.cadastreBuildingUnitUsage = value;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String value) {
        this.entityId = value;
    }
}
