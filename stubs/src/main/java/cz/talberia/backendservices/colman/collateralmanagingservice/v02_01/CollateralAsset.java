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
    protected BillOfExchange billOfExchange;
    @XmlElement(name = "cadastreTerritory")
    protected String cadastreTerritory;
    @XmlElement(name = "currency")
    protected String currency;
    @XmlElement(name = "evaluation")
    protected Evaluation evaluation;
    @XmlElement(name = "functionalUnit")
    protected FunctionalUnit functionalUnit;
    @XmlElement(name = "guarantee")
    protected Guarantee guarantee;
    @XmlElement(name = "lifeInsurance")
    protected LifeInsurance lifeInsurance;
    @XmlElement(name = "receivable")
    protected Receivable receivable;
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

    public BillOfExchange getBillOfExchange() {
        return billOfExchange;
    }

    public void setBillOfExchange(BillOfExchange value) {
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

    public FunctionalUnit getFunctionalUnit() {
        return functionalUnit;
    }

    public void setFunctionalUnit(FunctionalUnit value) {
        this.functionalUnit = value;
    }

    public Guarantee getGuarantee() {
        return guarantee;
    }

    public void setGuarantee(Guarantee value) {
        this.guarantee = value;
    }

    public LifeInsurance getLifeInsurance() {
        return lifeInsurance;
    }

    public void setLifeInsurance(LifeInsurance value) {
        this.lifeInsurance = value;
    }

    public Receivable getReceivable() {
        return receivable;
    }

    public void setReceivable(Receivable value) {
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
