/*
 * Maps the same simplified lot evidence fields as LotSimplifiedEvidence, but for a LotREAI, which
 * it references through its own foreign key column; a plain entity with no behavior.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
public class LotSimplifiedEvidenceREAI extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CADASTRE_LOT_ORIGIN")
    private String cadastreLotOrigin;

    @Column(name = "LOT_PART")
    private Integer lotPart;

    /**
     * This side owns the link, so setLotReai decides the stored LOT_REAI_ID, and many evidence
     * rows may point to one LotREAI. Being lazy, the value may be a proxy that must be read inside
     * an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "LOT_REAI_ID")
    private LotREAI lotReai;

    @Column(name = "ORIGINAL_CADASTRE_TERRITORY")
    private String originalCadastreTerritory;

    public String getCadastreLotOrigin() {
        return cadastreLotOrigin;
    }

    public void setCadastreLotOrigin(String cadastreLotOrigin) {
        this.cadastreLotOrigin = cadastreLotOrigin;
    }

    public Integer getLotPart() {
        return lotPart;
    }

    public void setLotPart(Integer lotPart) {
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
