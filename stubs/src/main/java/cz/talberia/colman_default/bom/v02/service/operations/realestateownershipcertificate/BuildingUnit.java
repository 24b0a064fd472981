package cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate;

import cz.talberia.colman_srev0001.cdm.v02.crossdomain.simpletypes.CSCadastreFraction;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BuildingUnit", propOrder = {"cadastreBuildingNumber", "cadastreBuildingUnitNumber", "cadastreBuildingUnitType", "cadastreBuildingUnitUsage", "coownershipShare"})
public class BuildingUnit {

    @XmlElement(name = "cadastreBuildingNumber")
    protected String cadastreBuildingNumber;
    @XmlElement(name = "cadastreBuildingUnitNumber")
    protected String cadastreBuildingUnitNumber;
    @XmlElement(name = "cadastreBuildingUnitType")
    protected String cadastreBuildingUnitType;
    @XmlElement(name = "cadastreBuildingUnitUsage")
    protected String cadastreBuildingUnitUsage;
    @XmlElement(name = "coownershipShare")
    protected CSCadastreFraction coownershipShare;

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

    public CSCadastreFraction getCoownershipShare() {
        return coownershipShare;
    }

    public void setCoownershipShare(CSCadastreFraction value) {
        this.coownershipShare = value;
    }
}
