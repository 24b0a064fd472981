package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Building", propOrder = {"cadastreBuildingNumbers", "cadastreBuildingType", "commonLots", "entityId", "lots"})
public class Building {

    @XmlElement(name = "cadastreBuildingNumbers")
    protected BuildingNumbers cadastreBuildingNumbers;
    @XmlElement(name = "cadastreBuildingType")
    protected String cadastreBuildingType;
    @XmlElement(name = "commonLots")
    protected CommonLots commonLots;
    @XmlElement(name = "entityId")
    protected String entityId;
    @XmlElement(name = "lots")
    protected List<LotId> lots;

    public BuildingNumbers getCadastreBuildingNumbers() {
        return cadastreBuildingNumbers;
    }

    public void setCadastreBuildingNumbers(BuildingNumbers value) {
        this.cadastreBuildingNumbers = value;
    }

    public String getCadastreBuildingType() {
        return cadastreBuildingType;
    }

    public void setCadastreBuildingType(String value) {
        this.cadastreBuildingType = value;
    }

    public CommonLots getCommonLots() {
        return commonLots;
    }

    public void setCommonLots(CommonLots value) {
        this.commonLots = value;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String value) {
        this.entityId = value;
    }

    public List<LotId> getLots() {
        if (lots == null) {
            lots = new ArrayList<>();
        }
        return this.lots;
    }
}
