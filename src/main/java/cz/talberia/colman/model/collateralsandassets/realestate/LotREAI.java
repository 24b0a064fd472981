/*
 * Asset item counterpart of Lot, audited by Envers with unaudited relation targets.
 * copyDataFromRealEstate runs the inherited copy first, then takes over the seven lot columns when
 * the source is a Lot. cadastreKey rebuilds the lot key from these copied values with the same
 * prefix, fallback and argument order as Lot.getTechnicalKey. The simplified evidence link
 * cascades persist and merge, but not removal.
 */
package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class LotREAI extends RealEstateAssetItem {

    private static final long serialVersionUID = 1L;

    /**
     * The seven string columns mirror Lot's one for one, and copyDataFromRealEstate fills each of
     * them from the matching Lot getter.
     */
    @Column(name = "CADASTRE_LOT_AREA")
    private String cadastreLotArea;

    @Column(name = "CADASTRE_LOT_CATEGORY")
    private String cadastreLotCategory;

    @Column(name = "CADASTRE_LOT_EVIDENCE_TYPE")
    private String cadastreLotEvidenceType;

    @Column(name = "CADASTRE_LOT_NUMBER_ADDITIONAL")
    private String cadastreLotNumberAdditional;

    @Column(name = "CADASTRE_LOT_NUMBER_MAIN")
    private String cadastreLotNumberMain;

    @Column(name = "CADASTRE_LOT_NUMBERING_TYPE")
    private String cadastreLotNumberingType;

    @Column(name = "CADASTRE_LOT_USAGE")
    private String cadastreLotUsage;

    // The KN conversion hands the lot over with its simplified evidence; saving the lot saves both.
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "LOT_SIM_EVIDENCE_REAI_ID")
    private LotSimplifiedEvidenceREAI lotSimEvidenceReai;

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

    public LotSimplifiedEvidenceREAI getLotSimEvidenceReai() {
        return lotSimEvidenceReai;
    }

    /**
     * copyDataFromRealEstate does not set this link; it has to be set apart from the copied
     * columns.
     */
    public void setLotSimEvidenceReai(LotSimplifiedEvidenceREAI lotSimEvidenceReai) {
        this.lotSimEvidenceReai = lotSimEvidenceReai;
    }

    @Override
    public void copyDataFromRealEstate(RealEstate realEstate) {
        super.copyDataFromRealEstate(realEstate);
        // Only a Lot source has lot columns. For any other RealEstate the seven lot fields keep
        // whatever values they already had.
        if (realEstate instanceof Lot) {
            Lot source = (Lot) realEstate;
            // Each field is overwritten from the source, null included, so an empty source field
            // clears the copy's.
            setCadastreLotArea(source.getCadastreLotArea());
            setCadastreLotCategory(source.getCadastreLotCategory());
            setCadastreLotEvidenceType(source.getCadastreLotEvidenceType());
            setCadastreLotNumberAdditional(source.getCadastreLotNumberAdditional());
            setCadastreLotNumberMain(source.getCadastreLotNumberMain());
            setCadastreLotNumberingType(source.getCadastreLotNumberingType());
            setCadastreLotUsage(source.getCadastreLotUsage());
        }
    }

    @Override
    protected String cadastreKey() {
        // Same fallback as in Lot.getTechnicalKey, but read from this item's own territory and
        // certificate. The certificate's territory is used only when the item's is null and a
        // certificate is set.
        String territory = getCadastreTerritory() != null || getPropertyCertificate() == null ? getCadastreTerritory()
                : getPropertyCertificate().getCadastreTerritory();
        // Called statically on RealEstate with the same prefix and argument order as
        // Lot.getTechnicalKey, so the two keys match only while both orders stay the same.
        // ConstructionRightREAI.cadastreKey, by contrast, reads its keys from the connected Lot
        // entities.
        return RealEstate.technicalKey("LOT", territory, getCadastreLotNumberingType(), getCadastreLotEvidenceType(),
                getCadastreLotNumberMain(), getCadastreLotNumberAdditional());
    }
}
