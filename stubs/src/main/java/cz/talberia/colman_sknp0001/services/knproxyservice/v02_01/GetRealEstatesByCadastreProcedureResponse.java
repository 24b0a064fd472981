package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

import cz.talberia.colman_default.bom.v02.service.Status;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetRealEstatesByCadastreProcedureResponse", propOrder = {"buildingUnits", "buildings", "constructionRights", "lots", "status"})
public class GetRealEstatesByCadastreProcedureResponse {

    @XmlElement(name = "buildingUnits")
    protected BuildingUnits buildingUnits;
    @XmlElement(name = "buildings")
    protected Buildings buildings;
    @XmlElement(name = "constructionRights")
    protected ConstructionRights constructionRights;
    @XmlElement(name = "lots")
    protected Lots lots;
    @XmlElement(name = "status")
    protected Status status;

    public BuildingUnits getBuildingUnits() {
        return buildingUnits;
    }

    public void setBuildingUnits(BuildingUnits value) {
        this.buildingUnits = value;
    }

    public Buildings getBuildings() {
        return buildings;
    }

    public void setBuildings(Buildings value) {
        this.buildings = value;
    }

    public ConstructionRights getConstructionRights() {
        return constructionRights;
    }

    public void setConstructionRights(ConstructionRights value) {
        this.constructionRights = value;
    }

    public Lots getLots() {
        return lots;
    }

    public void setLots(Lots value) {
        this.lots = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
