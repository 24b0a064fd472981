package cz.talberia.colman.model.valuation;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;
import org.hibernate.Hibernate;

@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public class Evaluation extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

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

    private String appraisalMethod;

    private BigDecimal baseValue;

    @ManyToOne(fetch = FetchType.LAZY)
    private CollateralAsset collateralAsset;

    @ManyToOne(fetch = FetchType.LAZY)
    private CollateralAsset collateralAssetToAct;

    private String collateralID;

    private boolean creatingByHaircutRule;

    private String evaluationCurrency;

    @Temporal(TemporalType.TIMESTAMP)
    private Date evaluationFinishedDate;

    private String evaluationNote;

    @Temporal(TemporalType.TIMESTAMP)
    private Date evaluationOrderedDate;

    private BigDecimal evaluationPrice;

    @Temporal(TemporalType.TIMESTAMP)
    private Date evaluationPriceDate;

    private String evaluationReason;

    @ManyToOne(fetch = FetchType.LAZY)
    private EvaluationRequest evaluationRequest;

    private String evaluationType;

    private Long evaluationTypeEnum;

    private String evaluator;

    @ManyToOne(fetch = FetchType.LAZY)
    private ExpertOpinion expertOpinion;

    private boolean forced2BeActual;

    private BigDecimal haircutValue;

    private Boolean issuerChangeRelated;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastTime;

    private String lastTransition;

    private String lastUser;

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

    public boolean getCreatingByHaircutRule() {
        return creatingByHaircutRule;
    }

    public void setCreatingByHaircutRule(boolean creatingByHaircutRule) {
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

    public Long getEvaluationTypeEnum() {
        return evaluationTypeEnum;
    }

    public void setEvaluationTypeEnum(Long evaluationTypeEnum) {
        this.evaluationTypeEnum = evaluationTypeEnum;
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

    public boolean isForced2BeActual() {
        return forced2BeActual;
    }

    public void setForced2BeActual(boolean forced2BeActual) {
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

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }

    public String getLastTransition() {
        return lastTransition;
    }

    public void setLastTransition(String lastTransition) {
        this.lastTransition = lastTransition;
    }

    public String getLastUser() {
        return lastUser;
    }

    public void setLastUser(String lastUser) {
        this.lastUser = lastUser;
    }

    /** Whether the asset is valued through its items. */
    public static boolean isWithItems(CollateralAsset asset) {
        return asset != null && asset.getAssetItems() != null && !asset.getAssetItems().isEmpty();
    }

    /** Whether the asset is a movable asset valued through its items. */
    public static boolean isMovableWithItems(CollateralAsset asset) {
        return asset != null && MovableAsset.class.isAssignableFrom(Hibernate.getClass(asset)) && isWithItems(asset);
    }
}
