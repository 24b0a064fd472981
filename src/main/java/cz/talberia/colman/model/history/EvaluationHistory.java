/*
 * Maps one row of CMS_EVALUATION_HISTORY, which points to a collateral asset and an evaluation and
 * keeps its own copies of amounts, currency, author and timestamp. The class holds no logic: each
 * member is a field with a plain getter and setter, so values are stored exactly as callers set
 * them, with nothing derived or checked here.
 */
package cz.talberia.colman.model.history;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.valuation.Evaluation;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

/** The values of a valuation as they stood when an asset was revalued. */
@Entity
@Table(name = "CMS_EVALUATION_HISTORY")
public class EvaluationHistory extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Both links are lazy and cascade nothing, so the asset and the evaluation must already be
     * persistent when this row is flushed, and loading a history row need not load them.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ASSET_ID")
    private CollateralAsset collateralAsset;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VALUATION_ID")
    private Evaluation valuation;

    /**
     * TIMESTAMP keeps the time of day as well as the date, so several records on one day still
     * differ.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "HISTORY_DATE")
    private Date date;

    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    /**
     * The four amounts share precision 38 and scale 10, which gives up to 28 digits before the
     * point and 10 after, so 1234.5 is held as 1234.5000000000. Nothing here ties the realizable
     * value to the base value and haircut; each is stored as given.
     */
    @Column(name = "BASE_VALUE", precision = 38, scale = 10)
    private BigDecimal baseValue;

    @Column(name = "HAIRCUT", precision = 38, scale = 10)
    private BigDecimal haircut;

    @Column(name = "REALIZABLE_VALUE", precision = 38, scale = 10)
    private BigDecimal realizableValue;

    @Column(name = "CURRENCY", length = 4000)
    private String currency;

    /**
     * A plain text column filled by the caller; no code in this class sets it.
     */
    @Column(name = "CREATED_BY", length = 4000)
    private String createdBy;

    @Column(name = "PERCENTAGE", precision = 38, scale = 10)
    private BigDecimal percentage;

    public CollateralAsset getCollateralAsset() {
        return collateralAsset;
    }

    public void setCollateralAsset(CollateralAsset collateralAsset) {
        this.collateralAsset = collateralAsset;
    }

    public Evaluation getValuation() {
        return valuation;
    }

    public void setValuation(Evaluation valuation) {
        this.valuation = valuation;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BigDecimal getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(BigDecimal baseValue) {
        this.baseValue = baseValue;
    }

    public BigDecimal getHaircut() {
        return haircut;
    }

    public void setHaircut(BigDecimal haircut) {
        this.haircut = haircut;
    }

    public BigDecimal getRealizableValue() {
        return realizableValue;
    }

    public void setRealizableValue(BigDecimal realizableValue) {
        this.realizableValue = realizableValue;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }

    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }
}
