package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Lot", propOrder = {"cadastreLotNumberAdditional", "cadastreLotNumberMain", "cadastreLotNumberingType", "cadastreLotType", "cadastreTerritory", "entityId", "lotSimplifiedEvidence"})
public class Lot {

    @XmlElement(name = "cadastreLotNumberAdditional")
    protected String cadastreLotNumberAdditional;
    @XmlElement(name = "cadastreLotNumberMain")
    protected String cadastreLotNumberMain;
    @XmlElement(name = "cadastreLotNumberingType")
    protected String cadastreLotNumberingType;
    @XmlElement(name = "cadastreLotType")
    protected ENCadastreLotType cadastreLotType;
    @XmlElement(name = "cadastreTerritory")
    protected String cadastreTerritory;
    @XmlElement(name = "entityId")
    protected String entityId;
    @XmlElement(name = "lotSimplifiedEvidence")
    protected LotSimplifiedEvidence lotSimplifiedEvidence;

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

    public ENCadastreLotType getCadastreLotType() {
        return cadastreLotType;
    }

    public void setCadastreLotType(ENCadastreLotType value) {
        this.cadastreLotType = value;
    }

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    public void setCadastreTerritory(String value) {
        this.cadastreTerritory = value;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String value) {
        this.entityId = value;
    }

    public LotSimplifiedEvidence getLotSimplifiedEvidence() {
        return lotSimplifiedEvidence;
    }

    public void setLotSimplifiedEvidence(LotSimplifiedEvidence value) {
        this.lotSimplifiedEvidence = value;
    }
}
