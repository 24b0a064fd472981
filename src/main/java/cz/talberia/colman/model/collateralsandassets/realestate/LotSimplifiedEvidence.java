/*
 * Maps one simplified-evidence record of a lot: where the lot came from in the cadastre, a part
 * number and a former cadastral territory, plus a lazy back-reference to the owning Lot. It is a
 * plain JPA entity with getters and setters and no behavior, and its lot field is only the read
 * side of a link that Lot owns.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
public class LotSimplifiedEvidence extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CADASTRE_LOT_ORIGIN")
    private String cadastreLotOrigin;

    // The lot that points at this evidence; the lot's column is the only link, so the lot can be deleted with its evidence.
    @OneToOne(mappedBy = "lotSimplifiedEvidence", fetch = FetchType.LAZY)
    private Lot lot;

    /**
     * Boxed Integer, so a missing part stays null rather than becoming 0.
     */
    @Column(name = "LOT_PART")
    private Integer lotPart;

    @Column(name = "ORIGINAL_CADASTRE_TERRITORY")
    private String originalCadastreTerritory;

    public String getCadastreLotOrigin() {
        return cadastreLotOrigin;
    }

    public void setCadastreLotOrigin(String cadastreLotOrigin) {
        this.cadastreLotOrigin = cadastreLotOrigin;
    }

    public Lot getLot() {
        return lot;
    }

    /**
     * Setting only this field is not saved; the stored link changes only when Lot's
     * lotSimplifiedEvidence is set as well.
     */
    public void setLot(Lot lot) {
        this.lot = lot;
    }

    public Integer getLotPart() {
        return lotPart;
    }

    public void setLotPart(Integer lotPart) {
        this.lotPart = lotPart;
    }

    public String getOriginalCadastreTerritory() {
        return originalCadastreTerritory;
    }

    public void setOriginalCadastreTerritory(String originalCadastreTerritory) {
        this.originalCadastreTerritory = originalCadastreTerritory;
    }
}
