/*
 * Persists one valuation of a collateral asset: amounts, dates, currency and evaluator, with lazy
 * links to the asset, an asset to act on, a request and an expert opinion. With JOINED inheritance
 * each subclass keeps its own table whose rows share the id with this one, so loading a subclass
 * joins both. The request link's foreign key is declared ON DELETE SET NULL, which takes effect
 * only when the schema is generated from this mapping. Most members are plain accessors; the logic
 * sits in the two static item checks and in the evaluation type pair, which stores an enum as its
 * constant name in a String column and reads it back.
 */
package cz.talberia.colman.model.valuation;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;
import org.hibernate.Hibernate;

@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public class Evaluation extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Each constant carries a lower-case word from getText, while name() gives the upper-case
     * constant; for example, REEVALUATION.getText() is "reevaluation".
     */
    public enum EvaluationReasons {
        APPLICATION("application"), REEVALUATION("reevaluation"), OTHER("other");

        private final String text;

        EvaluationReasons(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    @Column(name = "APPRAISAL_METHOD")
    private String appraisalMethod;

    @Column(name = "BASE_VALUE")
    private BigDecimal baseValue;

    /**
     * This link and collateralAssetToAct are separate lazy links with their own columns; they may
     * point at the same asset or different ones, and nothing here ties them together.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ASSET_ID")
    private CollateralAsset collateralAsset;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ASSET_TO_ACT_ID")
    private CollateralAsset collateralAssetToAct;

    /**
     * A plain string, not a relation, so it is not checked against any collateral and does not
     * follow changes to the asset links.
     */
    @Column(name = "COLLATERAL_ID")
    private String collateralID;

    @Column(name = "CREATING_BY_HAIRCUT_RULE")
    private Boolean creatingByHaircutRule;

    @Column(name = "EVALUATION_CURRENCY")
    private String evaluationCurrency;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EVALUATION_FINISHED_DATE")
    private Date evaluationFinishedDate;

    @Column(name = "EVALUATION_NOTE", length = 4000)
    private String evaluationNote;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EVALUATION_ORDERED_DATE")
    private Date evaluationOrderedDate;

    @Column(name = "EVALUATION_PRICE")
    private BigDecimal evaluationPrice;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EVALUATION_PRICE_DATE")
    private Date evaluationPriceDate;

    @Column(name = "EVALUATION_REASON")
    private String evaluationReason;

    // The accept (EvaluationRequestManagerBean.acceptValuationMerge) links the new valuation to its request and then
    // deletes the request: the valuation keeps no link to it.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EVALUATION_REQUEST_ID", foreignKey = @ForeignKey(name = "FK_EVALUATION_EVALUATION_REQUEST",
            foreignKeyDefinition = "FOREIGN KEY (EVALUATION_REQUEST_ID) REFERENCES EvaluationRequest ON DELETE SET NULL"))
    private EvaluationRequest evaluationRequest;

    /**
     * Holds a manual valuation type's constant name when set through the enum overload; the String
     * setter accepts any text, which getEvaluationTypeEnum maps to null if it matches no constant.
     */
    @Column(name = "EVALUATION_TYPE")
    private String evaluationType;

    @Column(name = "EVALUATOR")
    private String evaluator;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EXPERT_OPINION_ID")
    private ExpertOpinion expertOpinion;

    /**
     * Nullable in the database, but isForced2BeActual reports null as false.
     */
    @Column(name = "FORCED2_BE_ACTUAL")
    private Boolean forced2BeActual;

    @Column(name = "HAIRCUT_VALUE")
    private BigDecimal haircutValue;

    @Column(name = "ISSUER_CHANGE_RELATED")
    private Boolean issuerChangeRelated;

    @Column(name = "LIQUIDATION_PERIOD")
    private BigDecimal liquidationPeriod;

    public String getAppraisalMethod() {
        return appraisalMethod;
    }

    public void setAppraisalMethod(String appraisalMethod) {
        this.appraisalMethod = appraisalMethod;
    }

    public BigDecimal getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(BigDecimal baseValue) {
        this.baseValue = baseValue;
    }

    public CollateralAsset getCollateralAsset() {
        return collateralAsset;
    }

    public void setCollateralAsset(CollateralAsset collateralAsset) {
        this.collateralAsset = collateralAsset;
    }

    public CollateralAsset getCollateralAssetToAct() {
        return collateralAssetToAct;
    }

    public void setCollateralAssetToAct(CollateralAsset collateralAssetToAct) {
        this.collateralAssetToAct = collateralAssetToAct;
    }

    public String getCollateralID() {
        return collateralID;
    }

    public void setCollateralID(String collateralID) {
        this.collateralID = collateralID;
    }

    public Boolean getCreatingByHaircutRule() {
        return creatingByHaircutRule;
    }

    public void setCreatingByHaircutRule(Boolean creatingByHaircutRule) {
        this.creatingByHaircutRule = creatingByHaircutRule;
    }

    public String getEvaluationCurrency() {
        return evaluationCurrency;
    }

    public void setEvaluationCurrency(String evaluationCurrency) {
        this.evaluationCurrency = evaluationCurrency;
    }

    public Date getEvaluationFinishedDate() {
        return evaluationFinishedDate;
    }

    public void setEvaluationFinishedDate(Date evaluationFinishedDate) {
        this.evaluationFinishedDate = evaluationFinishedDate;
    }

    public String getEvaluationNote() {
        return evaluationNote;
    }

    public void setEvaluationNote(String evaluationNote) {
        this.evaluationNote = evaluationNote;
    }

    public Date getEvaluationOrderedDate() {
        return evaluationOrderedDate;
    }

    public void setEvaluationOrderedDate(Date evaluationOrderedDate) {
        this.evaluationOrderedDate = evaluationOrderedDate;
    }

    public BigDecimal getEvaluationPrice() {
        return evaluationPrice;
    }

    public void setEvaluationPrice(BigDecimal evaluationPrice) {
        this.evaluationPrice = evaluationPrice;
    }

    public Date getEvaluationPriceDate() {
        return evaluationPriceDate;
    }

    public void setEvaluationPriceDate(Date evaluationPriceDate) {
        this.evaluationPriceDate = evaluationPriceDate;
    }

    public String getEvaluationReason() {
        return evaluationReason;
    }

    public void setEvaluationReason(String evaluationReason) {
        this.evaluationReason = evaluationReason;
    }

    public EvaluationRequest getEvaluationRequest() {
        return evaluationRequest;
    }

    public void setEvaluationRequest(EvaluationRequest evaluationRequest) {
        this.evaluationRequest = evaluationRequest;
    }

    public String getEvaluationType() {
        return evaluationType;
    }

    public void setEvaluationType(String evaluationType) {
        this.evaluationType = evaluationType;
    }

    public String getEvaluator() {
        return evaluator;
    }

    public void setEvaluator(String evaluator) {
        this.evaluator = evaluator;
    }

    public ExpertOpinion getExpertOpinion() {
        return expertOpinion;
    }

    public void setExpertOpinion(ExpertOpinion expertOpinion) {
        this.expertOpinion = expertOpinion;
    }

    /**
     * Boolean.TRUE.equals treats null and FALSE alike, so a row with no value reads as not forced,
     * and the primitive return never fails on null.
     */
    public boolean isForced2BeActual() {
        return Boolean.TRUE.equals(forced2BeActual);
    }

    public void setForced2BeActual(Boolean forced2BeActual) {
        this.forced2BeActual = forced2BeActual;
    }

    public BigDecimal getHaircutValue() {
        return haircutValue;
    }

    public void setHaircutValue(BigDecimal haircutValue) {
        this.haircutValue = haircutValue;
    }

    public Boolean getIssuerChangeRelated() {
        return issuerChangeRelated;
    }

    public void setIssuerChangeRelated(Boolean issuerChangeRelated) {
        this.issuerChangeRelated = issuerChangeRelated;
    }

    public BigDecimal getLiquidationPeriod() {
        return liquidationPeriod;
    }

    public void setLiquidationPeriod(BigDecimal liquidationPeriod) {
        this.liquidationPeriod = liquidationPeriod;
    }

    /** Whether the asset is valued through its items. */
    public static boolean isWithItems(CollateralAsset asset) {
        // Short-circuits in order: a null asset, a null item collection or an empty one each give
        // false, so getAssetItems is only called on a non-null asset and isEmpty only on a
        // non-null collection.
        return asset != null && asset.getAssetItems() != null && !asset.getAssetItems().isEmpty();
    }

    /** Whether the asset is a movable asset valued through its items. */
    public static boolean isMovableWithItems(CollateralAsset asset) {
        // Hibernate.getClass initialises a lazy proxy and returns the real entity class; plain
        // getClass on a proxy gives the generated proxy class, and the MovableAsset check would
        // then fail even for a movable asset. For example, a movable asset with two items gives
        // true, while the same asset with no items gives false.
        return asset != null && MovableAsset.class.isAssignableFrom(Hibernate.getClass(asset)) && isWithItems(asset);
    }

    public void setEvaluationType(CollateralSubtypeSettings.AllowedTypeOfManualValuation evaluationType) {
        // Stores name(), so the column holds the constant's name; null clears the type. Round
        // trip: setEvaluationType(t) followed by getEvaluationTypeEnum() returns t.
        this.evaluationType = evaluationType == null ? null : evaluationType.name();
    }

    /** The evaluation type as a manual valuation type, or null when it is none of them. */
    public CollateralSubtypeSettings.AllowedTypeOfManualValuation getEvaluationTypeEnum() {
        // Linear search over all constants, comparing names exactly and case-sensitively. A null
        // or unmatched stored value never equals any name, so the loop finishes and null is
        // returned. valueOf is not used, so unknown text yields null instead of an exception.
        for (CollateralSubtypeSettings.AllowedTypeOfManualValuation type : CollateralSubtypeSettings.AllowedTypeOfManualValuation.values()) {
            if (type.name().equals(evaluationType)) {
                return type;
            }
        }
        return null;
    }
}
