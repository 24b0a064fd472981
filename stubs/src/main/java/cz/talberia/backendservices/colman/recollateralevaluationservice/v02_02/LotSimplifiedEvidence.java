package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LotSimplifiedEvidence", propOrder = {"cadastreLotOrigin", "lotPart", "originalCadastreTerritory"})
public class LotSimplifiedEvidence {

    @XmlElement(name = "cadastreLotOrigin")
    protected String cadastreLotOrigin;
    @XmlElement(name = "lotPart")
    protected Integer lotPart;
    @XmlElement(name = "originalCadastreTerritory")
    protected String originalCadastreTerritory;

    public String getCadastreLotOrigin() {
        return cadastreLotOrigin;
    }

    public void setCadastreLotOrigin(String value) {
        this.cadastreLotOrigin = value;
    }

    public Integer getLotPart() {
        return lotPart;
    }

    public void setLotPart(Integer value) {
        this.lotPart = value;
    }

    public String getOriginalCadastreTerritory() {
        return originalCadastreTerritory;
    }

    public void setOriginalCadastreTerritory(String value) {
        this.originalCadastreTerritory = value;
    }
}
