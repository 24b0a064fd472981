package cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.realestate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Building", propOrder = {"cadastreBlocks", "cadastreBuildingNumber", "cadastreBuildingNumbers", "cadastreBuildingType", "cadastreBuildingUsage", "cadastreCityPart", "realEstateType"})
@XmlSeeAlso({LotBuilding.class})
public class Building extends RealEstateDefinition {

    @XmlElement(name = "cadastreBlocks")
    protected BuildingCadastreBlocks cadastreBlocks;
    @XmlElement(name = "cadastreBuildingNumber")
    protected String cadastreBuildingNumber;
    @XmlElement(name = "cadastreBuildingNumbers")
    protected CadastreBuildingNumbers cadastreBuildingNumbers;
    @XmlElement(name = "cadastreBuildingType")
    protected String cadastreBuildingType;
    @XmlElement(name = "cadastreBuildingUsage")
    protected String cadastreBuildingUsage;
    @XmlElement(name = "cadastreCityPart")
    protected String cadastreCityPart;
    @XmlElement(name = "realEstateType")
    protected String realEstateType;

    public BuildingCadastreBlocks getCadastreBlocks() {
        return cadastreBlocks;
    }

    public void setCadastreBlocks(BuildingCadastreBlocks value) {
        this.cadastreBlocks = value;
    }

    public String getCadastreBuildingNumber() {
        return cadastreBuildingNumber;
    }

    public void setCadastreBuildingNumber(String value) {
        this.cadastreBuildingNumber = value;
    }

    public CadastreBuildingNumbers getCadastreBuildingNumbers() {
        return cadastreBuildingNumbers;
    }

    public void setCadastreBuildingNumbers(CadastreBuildingNumbers value) {
        this.cadastreBuildingNumbers = value;
    }

    public String getCadastreBuildingType() {
        return cadastreBuildingType;
    }

    public void setCadastreBuildingType(String value) {
        this.cadastreBuildingType = value;
    }

    public String getCadastreBuildingUsage() {
        return cadastreBuildingUsage;
    }

    public void setCadastreBuildingUsage(String value) {
        this.cadastreBuildingUsage = value;
    }

    public String getCadastreCityPart() {
        return cadastreCityPart;
    }

    public void setCadastreCityPart(String value) {
        this.cadastreCityPart = value;
    }

    public String getRealEstateType() {
        return realEstateType;
    }

    public void setRealEstateType(String value) {
        this.realEstateType = value;
    }
}
