package cz.talberia.colman_prnt_default.colman.colmanbom.v02.realestate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Lot", propOrder = {"cadastreLotArea", "cadastreLotCategory", "cadastreLotEvidenceType", "cadastreLotNumberAdditional", "cadastreLotNumberMain", "cadastreLotNumberingType", "cadastreLotUsage", "lotBuilding", "lotSimlifiedEvidence", "realEstateType"})
@XmlSeeAlso({BuildingLot.class, BuildingUnitLot.class, ConstructionRightLot.class, NonExistentRELot.class})
public class Lot extends RealEstateDefinition {

    @XmlElement(name = "cadastreLotArea")
    protected Float cadastreLotArea;
    @XmlElement(name = "cadastreLotCategory")
    protected String cadastreLotCategory;
    @XmlElement(name = "cadastreLotEvidenceType")
    protected String cadastreLotEvidenceType;
    @XmlElement(name = "cadastreLotNumberAdditional")
    protected String cadastreLotNumberAdditional;
    @XmlElement(name = "cadastreLotNumberMain")
    protected String cadastreLotNumberMain;
    @XmlElement(name = "cadastreLotNumberingType")
    protected String cadastreLotNumberingType;
    @XmlElement(name = "cadastreLotUsage")
    protected String cadastreLotUsage;
    @XmlElement(name = "lotBuilding")
    protected LotBuilding lotBuilding;
    @XmlElement(name = "lotSimlifiedEvidence")
    protected LotSimlifiedEvidence lotSimlifiedEvidence;
    @XmlElement(name = "realEstateType")
    protected String realEstateType;

    public Float getCadastreLotArea() {
        return cadastreLotArea;
    }

    public void setCadastreLotArea(Float value) {
        this.cadastreLotArea = value;
    }

    public String getCadastreLotCategory() {
        return cadastreLotCategory;
    }

    public void setCadastreLotCategory(String value) {
        this.cadastreLotCategory = value;
    }

    public String getCadastreLotEvidenceType() {
        return cadastreLotEvidenceType;
    }

    public void setCadastreLotEvidenceType(String value) {
        this.cadastreLotEvidenceType = value;
    }

    public String getCadastreLotNumberAdditional() {
        return cadastreLotNumberAdditional;
    }

    public void setCadastreLotNumberAdditional(String value) {
        this.cadastreLotNumberAdditional = value;
    }

    public String getCadastreLotNumberMain() {
        return cadastreLotNumberMain;
    }

    public void setCadastreLotNumberMain(String value) {
        this.cadastreLotNumberMain = value;
    }

    public String getCadastreLotNumberingType() {
        return cadastreLotNumberingType;
    }

    public void setCadastreLotNumberingType(String value) {
        this.cadastreLotNumberingType = value;
    }

    public String getCadastreLotUsage() {
        return cadastreLotUsage;
    }

    public void setCadastreLotUsage(String value) {
        this.cadastreLotUsage = value;
    }

    public LotBuilding getLotBuilding() {
        return lotBuilding;
    }

    public void setLotBuilding(LotBuilding value) {
        this.lotBuilding = value;
    }

    public LotSimlifiedEvidence getLotSimlifiedEvidence() {
        return lotSimlifiedEvidence;
    }

    public void setLotSimlifiedEvidence(LotSimlifiedEvidence value) {
        this.lotSimlifiedEvidence = value;
    }

    public String getRealEstateType() {
        return realEstateType;
    }

    public void setRealEstateType(String value) {
        this.realEstateType = value;
    }
}
