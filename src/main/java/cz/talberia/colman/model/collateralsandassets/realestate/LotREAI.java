package cz.talberia.colman.model.collateralsandassets.realestate;

import javax.persistence.*;

@Entity
public class LotREAI extends cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem {

    private static final long serialVersionUID = 1L;

    private String cadastreLotArea;

    private String cadastreLotCategory;

    private String cadastreLotEvidenceType;

    private String cadastreLotNumberAdditional;

    private String cadastreLotNumberMain;

    private String cadastreLotNumberingType;

    private String cadastreLotUsage;

    @ManyToOne(fetch = FetchType.LAZY)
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

    public void setLotSimEvidenceReai(LotSimplifiedEvidenceREAI lotSimEvidenceReai) {
        this.lotSimEvidenceReai = lotSimEvidenceReai;
    }

    @Override
    public void copyDataFromRealEstate(RealEstate realEstate) {
        super.copyDataFromRealEstate(realEstate);
        if (realEstate instanceof Lot) {
            Lot source = (Lot) realEstate;
            setCadastreLotArea(source.getCadastreLotArea());
            setCadastreLotCategory(source.getCadastreLotCategory());
            setCadastreLotEvidenceType(source.getCadastreLotEvidenceType());
            setCadastreLotNumberAdditional(source.getCadastreLotNumberAdditional());
            setCadastreLotNumberMain(source.getCadastreLotNumberMain());
            setCadastreLotNumberingType(source.getCadastreLotNumberingType());
            setCadastreLotUsage(source.getCadastreLotUsage());
        }
    }
}
