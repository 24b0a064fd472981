package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;

@Entity
public class LotSimplifiedEvidenceREAI extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    private String cadastreLotOrigin;

    private String lotPart;

    @ManyToOne(fetch = FetchType.LAZY)
    private LotREAI lotReai;

    private String originalCadastreTerritory;

    public String getCadastreLotOrigin() {
        return cadastreLotOrigin;
    }

    public void setCadastreLotOrigin(String cadastreLotOrigin) {
        this.cadastreLotOrigin = cadastreLotOrigin;
    }

    public String getLotPart() {
        return lotPart;
    }

    public void setLotPart(String lotPart) {
        this.lotPart = lotPart;
    }

    public LotREAI getLotReai() {
        return lotReai;
    }

    public void setLotReai(LotREAI lotReai) {
        this.lotReai = lotReai;
    }

    public String getOriginalCadastreTerritory() {
        return originalCadastreTerritory;
    }

    public void setOriginalCadastreTerritory(String originalCadastreTerritory) {
        this.originalCadastreTerritory = originalCadastreTerritory;
    }
}
