/*
 * A real estate of the lot kind, holding lot numbers, area, category, usage, and numbering and
 * evidence types as strings, plus a simplified evidence link. Its technical key combines
 * territory, numbering type, evidence type and both lot numbers. When the lot has no territory of
 * its own, the key falls back to its property certificate's territory. LotREAI.cadastreKey passes
 * the same values in the same order.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;

@Entity
public class Lot extends RealEstate {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as a string, so nothing here sums or compares areas numerically.
     */
    @Column(name = "CADASTRE_LOT_AREA")
    private String cadastreLotArea;

    @Column(name = "CADASTRE_LOT_CATEGORY")
    private String cadastreLotCategory;

    @Column(name = "CADASTRE_LOT_EVIDENCE_TYPE")
    private String cadastreLotEvidenceType;

    @Column(name = "CADASTRE_LOT_NUMBER_ADDITIONAL")
    private String cadastreLotNumberAdditional;

    /**
     * Main and additional numbers are separate strings; both go to technicalKey, main before
     * additional.
     */
    @Column(name = "CADASTRE_LOT_NUMBER_MAIN")
    private String cadastreLotNumberMain;

    @Column(name = "CADASTRE_LOT_NUMBERING_TYPE")
    private String cadastreLotNumberingType;

    @Column(name = "CADASTRE_LOT_USAGE")
    private String cadastreLotUsage;

    // The KN conversion hands the lot over with its simplified evidence; saving the lot saves both, deleting it deletes both.
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REMOVE})
    @JoinColumn(name = "LOT_SIMPLIFIED_EVIDENCE_ID")
    private LotSimplifiedEvidence lotSimplifiedEvidence;

    public String getCadastreLotArea() {
        return cadastreLotArea;
    }

    public void setCadastreLotArea(String cadastreLotArea) {
        this.cadastreLotArea = cadastreLotArea;
    }

    public String getCadastreLotCategory() {
        return cadastreLotCategory;
    }

    public void setCadastreLotCategory(String cadastreLotCategory) {
        this.cadastreLotCategory = cadastreLotCategory;
    }

    public String getCadastreLotEvidenceType() {
        return cadastreLotEvidenceType;
    }

    public void setCadastreLotEvidenceType(String cadastreLotEvidenceType) {
        this.cadastreLotEvidenceType = cadastreLotEvidenceType;
    }

    public String getCadastreLotNumberAdditional() {
        return cadastreLotNumberAdditional;
    }

    public void setCadastreLotNumberAdditional(String cadastreLotNumberAdditional) {
        this.cadastreLotNumberAdditional = cadastreLotNumberAdditional;
    }

    public String getCadastreLotNumberMain() {
        return cadastreLotNumberMain;
    }

    public void setCadastreLotNumberMain(String cadastreLotNumberMain) {
        this.cadastreLotNumberMain = cadastreLotNumberMain;
    }

    public String getCadastreLotNumberingType() {
        return cadastreLotNumberingType;
    }

    public void setCadastreLotNumberingType(String cadastreLotNumberingType) {
        this.cadastreLotNumberingType = cadastreLotNumberingType;
    }

    public String getCadastreLotUsage() {
        return cadastreLotUsage;
    }

    public void setCadastreLotUsage(String cadastreLotUsage) {
        this.cadastreLotUsage = cadastreLotUsage;
    }

    public LotSimplifiedEvidence getLotSimplifiedEvidence() {
        return lotSimplifiedEvidence;
    }

    public void setLotSimplifiedEvidence(LotSimplifiedEvidence lotSimplifiedEvidence) {
        this.lotSimplifiedEvidence = lotSimplifiedEvidence;
    }

    /** The lot's key: cadastre territory (a root lot's is its certificate's), numbering and evidence type and the lot number. */
    @Override
    public String getTechnicalKey() {
        // The lot's own territory wins whenever it is set. The certificate's is used only when the
        // lot's is null and a certificate exists. For example, lot null with certificate "X" gives
        // "X"; lot "Y" gives "Y" whatever the certificate holds; lot null with no certificate
        // gives null.
        String territory = getCadastreTerritory() != null || getPropertyCertificate() == null ? getCadastreTerritory()
                : getPropertyCertificate().getCadastreTerritory();
        // The argument order fixes the key. Reordering it would change every lot key and every
        // ConstructionRightREAI key built from Lot.getTechnicalKey, and LotREAI.cadastreKey would
        // have to follow to keep the same order.
        return technicalKey("LOT", territory, getCadastreLotNumberingType(), getCadastreLotEvidenceType(),
                getCadastreLotNumberMain(), getCadastreLotNumberAdditional());
    }
}
