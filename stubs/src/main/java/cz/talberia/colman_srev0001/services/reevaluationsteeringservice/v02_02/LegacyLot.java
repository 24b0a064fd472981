package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegacyLot", propOrder = {"cadastreLotArea", "cadastreLotCategory", "cadastreLotEvidenceType", "cadastreLotNumberAdditional", "cadastreLotNumberMain", "cadastreLotNumberingType", "cadastreLotUsage", "idSimplyfiedEvidence", "lotBuildings", "relatedOwnershipCertificate"})
public class LegacyLot {

    @XmlElement(name = "cadastreLotArea")
    protected String cadastreLotArea;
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
    @XmlElement(name = "idSimplyfiedEvidence")
    protected LegacyIdSimplyfiedEvidence idSimplyfiedEvidence;
    @XmlElement(name = "lotBuildings")
    protected LegacyLotBuildings lotBuildings;
    @XmlElement(name = "relatedOwnershipCertificate")
    protected LegacyRelatedOwnershipCertificate relatedOwnershipCertificate;

    public String getCadastreLotArea() {
        return cadastreLotArea;
    }

    public void setCadastreLotArea(String value) {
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

    public LegacyIdSimplyfiedEvidence getIdSimplyfiedEvidence() {
        return idSimplyfiedEvidence;
    }

    public void setIdSimplyfiedEvidence(LegacyIdSimplyfiedEvidence value) {
        this.idSimplyfiedEvidence = value;
    }

    public LegacyLotBuildings getLotBuildings() {
        return lotBuildings;
    }

    public void setLotBuildings(LegacyLotBuildings value) {
        this.lotBuildings = value;
    }

    public LegacyRelatedOwnershipCertificate getRelatedOwnershipCertificate() {
        return relatedOwnershipCertificate;
    }

    public void setRelatedOwnershipCertificate(LegacyRelatedOwnershipCertificate value) {
        this.relatedOwnershipCertificate = value;
    }
}
