package cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate;

import cz.talberia.colman_prnt_default.colman.cdt.string.CSCadastreFraction;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BuildingUnit", propOrder = {"building", "cadastreBuildingNumber", "cadastreBuildingUnitNumber", "cadastreBuildingUnitType", "cadastreBuildingUnitUsage", "constructionRight", "coownershipShare", "lotWithBuilding", "lots", "realEstateType"})
public class BuildingUnit extends RealEstateDefinition {

    @XmlElement(name = "building")
    protected BuildingUnitBuilding building;
    @XmlElement(name = "cadastreBuildingNumber")
    protected String cadastreBuildingNumber;
    @XmlElement(name = "cadastreBuildingUnitNumber")
    protected String cadastreBuildingUnitNumber;
    @XmlElement(name = "cadastreBuildingUnitType")
    protected String cadastreBuildingUnitType;
    @XmlElement(name = "cadastreBuildingUnitUsage")
    protected String cadastreBuildingUnitUsage;
    @XmlElement(name = "constructionRight")
    protected BuildingUnitConstructionRight constructionRight;
    @XmlElement(name = "coownershipShare")
    protected CSCadastreFraction coownershipShare;
    @XmlElement(name = "lotWithBuilding")
    protected BuildingUnitLot lotWithBuilding;
    @XmlElement(name = "lots")
    protected BuildingUnitLots lots;
    @XmlElement(name = "realEstateType")
    protected String realEstateType;

    public BuildingUnitBuilding getBuilding() {
        return building;
    }

    public void setBuilding(BuildingUnitBuilding value) {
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

    public BuildingUnitConstructionRight getConstructionRight() {
        return constructionRight;
    }

    public void setConstructionRight(BuildingUnitConstructionRight value) {
        this.constructionRight = value;
    }

    public CSCadastreFraction getCoownershipShare() {
        return coownershipShare;
    }

    public void setCoownershipShare(CSCadastreFraction value) {
        this.coownershipShare = value;
    }

    public BuildingUnitLot getLotWithBuilding() {
        return lotWithBuilding;
    }

    public void setLotWithBuilding(BuildingUnitLot value) {
        this.lotWithBuilding = value;
    }

    public BuildingUnitLots getLots() {
        return lots;
    }

    public void setLots(BuildingUnitLots value) {
        this.lots = value;
    }

    public String getRealEstateType() {
        return realEstateType;
    }

    public void setRealEstateType(String value) {
        this.realEstateType = value;
    }
}
