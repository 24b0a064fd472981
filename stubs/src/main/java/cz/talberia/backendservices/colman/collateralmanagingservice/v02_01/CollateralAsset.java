package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollateralAsset", propOrder = {"baseValue", "billOfExchange", "cadastreTerritory", "currency", "evaluation", "functionalUnit", "guarantee", "lifeInsurance", "receivable", "region", "sourceAssetId", "sourceSystem", "typeSettings"})
public class CollateralAsset {

    @XmlElement(name = "baseValue")
    protected BigDecimal baseValue;
    @XmlElement(name = "billOfExchange")
    protected CollateralAsset billOfExchange;
    @XmlElement(name = "cadastreTerritory")
    protected String cadastreTerritory;
    @XmlElement(name = "currency")
    protected String currency;
    @XmlElement(name = "evaluation")
    protected Evaluation evaluation;
    @XmlElement(name = "functionalUnit")
    protected CollateralAsset functionalUnit;
    @XmlElement(name = "guarantee")
    protected CollateralAsset guarantee;
    @XmlElement(name = "lifeInsurance")
    protected CollateralAsset lifeInsurance;
    @XmlElement(name = "receivable")
    protected CollateralAsset receivable;
    @XmlElement(name = "region")
    protected String region;
    @XmlElement(name = "sourceAssetId")
    protected String sourceAssetId;
    @XmlElement(name = "sourceSystem")
    protected SourceSystem sourceSystem;
    @XmlElement(name = "typeSettings")
    protected TypeSettings typeSettings;

    public BigDecimal getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(BigDecimal value) {
        this.baseValue = value;
    }

    public CollateralAsset getBillOfExchange() {
        return billOfExchange;
    }

    public void setBillOfExchange(CollateralAsset value) {
        this.billOfExchange = value;
    }

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    public void setCadastreTerritory(String value) {
        this.cadastreTerritory = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String value) {
        this.currency = value;
    }

    public Evaluation getEvaluation() {
        return evaluation;
    }

    public void setEvaluation(Evaluation value) {
        this.evaluation = value;
    }

    public CollateralAsset getFunctionalUnit() {
        return functionalUnit;
    }

    public void setFunctionalUnit(CollateralAsset value) {
        this.functionalUnit = value;
    }

    public CollateralAsset getGuarantee() {
        return guarantee;
    }

    public void setGuarantee(CollateralAsset value) {
        this.guarantee = value;
    }

    public CollateralAsset getLifeInsurance() {
        return lifeInsurance;
    }

    public void setLifeInsurance(CollateralAsset value) {
        this.lifeInsurance = value;
    }

    public CollateralAsset getReceivable() {
        return receivable;
    }

    public void setReceivable(CollateralAsset value) {
        this.receivable = value;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String value) {
        this.region = value;
    }

    public String getSourceAssetId() {
        return sourceAssetId;
    }

    public void setSourceAssetId(String value) {
        this.sourceAssetId = value;
    }

    public SourceSystem getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(SourceSystem value) {
        this.sourceSystem = value;
    }

    public TypeSettings getTypeSettings() {
        return typeSettings;
    }

    public void setTypeSettings(TypeSettings value) {
        this.typeSettings = value;
    }
}
