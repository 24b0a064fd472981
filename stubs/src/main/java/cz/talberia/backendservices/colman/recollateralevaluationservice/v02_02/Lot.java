package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Lot", propOrder = {"cadastreLotArea", "cadastreLotCategory", "cadastreLotEvidenceType", "cadastreLotNumberAdditional", "cadastreLotNumberMain", "cadastreLotNumberingType", "cadastreLotUsage", "lotSimplifiedEvidence"})
public class Lot {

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
    @XmlElement(name = "lotSimplifiedEvidence")
    protected LotSimplifiedEvidence lotSimplifiedEvidence;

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

    public LotSimplifiedEvidence getLotSimplifiedEvidence() {
        return lotSimplifiedEvidence;
    }

    public void setLotSimplifiedEvidence(LotSimplifiedEvidence value) {
        this.lotSimplifiedEvidence = value;
    }
}
