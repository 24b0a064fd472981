/*
 * Persists one request for a real-estate evaluation: asset and evaluation ids, old and current
 * state strings, ready and format flags, and lazy links to an acceptable Evaluation, a SpzResult,
 * a Supervision and two FunctionalUnits. Two transient sets travel with the object but never reach
 * the table. SpzResult also points back at a request through its own key, which is independent of
 * SPZ_RESULT_ID here.
 */
package cz.talberia.colman.model.valuation.realestatevaluation;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.NotMachingItem;
import java.util.*;
import javax.persistence.*;

@Entity
public class EvaluationRequest extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy, so the Evaluation may be a proxy that loads on first access and needs an open
     * persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ACCEPTABLE_EVALUATION_ID")
    private Evaluation acceptableEvaluation;

    @Column(name = "ASSET_ID")
    private String assetId;

    // The items the user selects for the accept (collateralActivationPostFunction), handed in with the non-matching items.
    @Transient
    private Set<CollateralAssetItem> collateralAssetItems = new HashSet<>();

    @Column(name = "CREATED_BY")
    private String createdBy;

    /**
     * Held as text, while RealEstateEvaluation keeps its evaluation id as BigDecimal and RevStage
     * keeps it as Long. Comparing "123" here with either of them needs a conversion first, since
     * String.equals never matches a number.
     */
    @Column(name = "EVALUATION_ID")
    private String evaluationId;

    /**
     * The old and current states are separate plain strings, and nothing in this class copies one
     * into the other on a state change.
     */
    @Column(name = "EVALUATION_OLD_STATE")
    private String evaluationOldState;

    @Column(name = "EVALUATION_STATE")
    private String evaluationState;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FUNCTIONAL_UNIT_ID")
    private FunctionalUnit functionalUnit;

    /**
     * A wrapper Boolean, so it can be null as well as true or false; unboxing a null into a
     * boolean throws NullPointerException, and the same holds for ready.
     */
    @Column(name = "NEW_FORMAT_FROM_REV")
    private Boolean newFormatFromREV;

    /**
     * Starts as an empty set on every new instance. Being transient, its items are not restored
     * when the entity is loaded again, and because NotMachingItem declares no equals, items with
     * the same content stay separate entries.
     */
    @Transient
    private Set<NotMachingItem> nonMatchingItems = new HashSet<>();

    @Column(name = "READY")
    private Boolean ready;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SPZ_RESULT_ID")
    private SpzResult spzResult;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUPERVISION_ID")
    private Supervision supervision;

    /**
     * A second, independent link to a FunctionalUnit beside FUNCTIONAL_UNIT_ID, so the two can
     * point at different units.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TEMP_FUNCTIONAL_UNIT_ID")
    private FunctionalUnit tempFunctionalUnit;

    public Evaluation getAcceptableEvaluation() {
        return acceptableEvaluation;
    }

    public void setAcceptableEvaluation(Evaluation acceptableEvaluation) {
        this.acceptableEvaluation = acceptableEvaluation;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public Set<CollateralAssetItem> getCollateralAssetItems() {
        return collateralAssetItems;
    }

    public void setCollateralAssetItems(Set<CollateralAssetItem> collateralAssetItems) {
        this.collateralAssetItems = collateralAssetItems;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getEvaluationId() {
        return evaluationId;
    }

    public void setEvaluationId(String evaluationId) {
        this.evaluationId = evaluationId;
    }

    public String getEvaluationOldState() {
        return evaluationOldState;
    }

    public void setEvaluationOldState(String evaluationOldState) {
        this.evaluationOldState = evaluationOldState;
    }

    public String getEvaluationState() {
        return evaluationState;
    }

    public void setEvaluationState(String evaluationState) {
        this.evaluationState = evaluationState;
    }

    public FunctionalUnit getFunctionalUnit() {
        return functionalUnit;
    }

    public void setFunctionalUnit(FunctionalUnit functionalUnit) {
        this.functionalUnit = functionalUnit;
    }

    public Boolean getNewFormatFromREV() {
        return newFormatFromREV;
    }

    public void setNewFormatFromREV(Boolean newFormatFromREV) {
        this.newFormatFromREV = newFormatFromREV;
    }

    public Set<NotMachingItem> getNonMatchingItems() {
        return nonMatchingItems;
    }

    /**
     * Replaces the whole set, so passing null leaves getNonMatchingItems returning null rather
     * than an empty set.
     */
    public void setNonMatchingItems(Set<NotMachingItem> nonMatchingItems) {
        this.nonMatchingItems = nonMatchingItems;
    }

    public Boolean getReady() {
        return ready;
    }

    public void setReady(Boolean ready) {
        this.ready = ready;
    }

    public SpzResult getSpzResult() {
        return spzResult;
    }

    public void setSpzResult(SpzResult spzResult) {
        this.spzResult = spzResult;
    }

    public Supervision getSupervision() {
        return supervision;
    }

    public void setSupervision(Supervision supervision) {
        this.supervision = supervision;
    }

    public FunctionalUnit getTempFunctionalUnit() {
        return tempFunctionalUnit;
    }

    public void setTempFunctionalUnit(FunctionalUnit tempFunctionalUnit) {
        this.tempFunctionalUnit = tempFunctionalUnit;
    }
}
