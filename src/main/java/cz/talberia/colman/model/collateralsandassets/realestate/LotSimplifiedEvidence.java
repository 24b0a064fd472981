package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;

@Entity
public class LotSimplifiedEvidence extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    private String cadastreLotOrigin;

    @ManyToOne(fetch = FetchType.LAZY)
    private Lot lot;

    private String lotPart;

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

    public void setLot(Lot lot) {
        this.lot = lot;
    }

    public String getLotPart() {
        return lotPart;
    }

    public void setLotPart(String lotPart) {
        this.lotPart = lotPart;
    }

    public String getOriginalCadastreTerritory() {
        return originalCadastreTerritory;
    }

    public void setOriginalCadastreTerritory(String originalCadastreTerritory) {
        this.originalCadastreTerritory = originalCadastreTerritory;
    }
}
