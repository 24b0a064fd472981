/*
 * Holds the result for one loan-asset link: how much of the asset went to the loan in several
 * forms (cleared, posting, CNB, nominal without limit), with BCCY counterparts, ranks, a limit
 * percentage and a link state. It ties together the loan result, asset result, collateral result,
 * batch, loan product and third-party pledge, all loaded lazily. Before insert, dropUnsavedResults
 * clears references to loan or asset results that have no id, so a link can be saved while those
 * results are not. Unlike the other result classes, it declares no @Table of its own.
 */
package cz.talberia.colman.model.allocation;

import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.loan.BasicLoan;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/** The allocation result of a link of a loan and an asset. */
@Entity
public class LoanAssetAllocationResult extends AllocationResult {

    private static final long serialVersionUID = 1L;

    /**
     * Stored by name through linkState, so renaming or removing a constant stops rows saved under
     * the old name from loading, while reordering the constants is harmless.
     */
    public enum LinkState { READY, AVAILABLE, AVAILABLEFORBS }

    // A re-run deletes the loan and asset results of a modeling before the links that point at them.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ALLOCATION_ASSET_ID")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private AssetAllocationResult allocationAsset;

    /**
     * Cascades like allocationAsset, so deleting either result row removes the link in the
     * database.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ALLOCATION_LOAN_ID")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private LoanAllocationResult allocationLoan;

    /**
     * No delete cascade is declared, unlike allocationAsset and allocationLoan.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ALLOCATION_RUN_BATCH_ID")
    private AllocationRunBatch allocationRunBatch;

    /**
     * Plain text; nothing here restricts which values it may hold.
     */
    @Column(name = "CEILLING_TYPE")
    private String ceillingType;

    @Column(name = "CLEARED_ALLOCATED_VALUE")
    private BigDecimal clearedAllocatedValue;

    @Column(name = "CLEARED_ALLOCATED_VALUE_BCCY")
    private BigDecimal clearedAllocatedValueBCCY;

    @Column(name = "CNB_AMOUNT_OF_REDUCTION")
    private BigDecimal cnbAmountOfReduction;

    @Column(name = "CNB_AMOUNT_OF_REDUCTION_BCCY")
    private BigDecimal cnbAmountOfReductionBCCY;

    /**
     * TIMESTAMP keeps the time of day, as does effectivenessDate.
     */
    @Column(name = "CNB_EFFECTIVENESS_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date cnbEffectivenessDate;

    @Column(name = "CNB_NOMINAL_VALUE")
    private BigDecimal cnbNominalValue;

    @Column(name = "CNB_NOMINAL_VALUE_BCCY")
    private BigDecimal cnbNominalValueBCCY;

    @Column(name = "CNB_RANK")
    private BigDecimal cnbRank;

    @Column(name = "CNB_REALIZATION_VALUE")
    private BigDecimal cnbRealizationValue;

    @Column(name = "CNB_REALIZATION_VALUE_BCCY")
    private BigDecimal cnbRealizationValueBCCY;

    /**
     * Owning side of CollateralAllocationResult.loanAsset: setting this field, not adding to that
     * set, is what stores the relation.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ALLOCATION_ID")
    private CollateralAllocationResult collateralAllocation;

    @Column(name = "COLLATERAL_CURRENCY")
    private String collateralCurrency;

    /**
     * A plain string held in COLLATERAL_ID_VAL, not a foreign key to any entity.
     */
    @Column(name = "COLLATERAL_ID_VAL")
    private String collateralID;

    @Column(name = "CURRENT_IMPACT_ALLOCATED_VALUE_BCCY")
    private BigDecimal currentImpactAllocatedValueBCCY;

    @Column(name = "EDGE_ID")
    private String edgeId;

    @Column(name = "EFFECTIVENESS_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date effectivenessDate;

    /**
     * Primitive with a getter but no setter, so it reads false unless loaded from a row.
     */
    @Column(name = "EXTERNAL")
    private boolean external;

    /**
     * Transient, so it is kept only in memory: a link loaded from the database starts with an
     * empty group, whatever was gathered before it was saved.
     */
    @Transient
    private Set<LoanAssetAllocationResult> group = new HashSet<>();

    @Column(name = "LIMIT_PERCENTAGE")
    private BigDecimal limitPercentage;

    /**
     * EnumType.STRING stores the constant's name, so the column must fit the longest name,
     * AVAILABLEFORBS at 14 characters; a null state stays null.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "LINK_STATE")
    private LinkState linkState;

    @Column(name = "LOAN_MAX_SECURED_VALUE_ASSET_CLEARED")
    private BigDecimal loanMaxSecuredValueAssetCleared;

    /**
     * References a BasicLoan directly, apart from the loan reached through allocationLoan; nothing
     * here checks that the two match.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "LOAN_PRODUCT_ID")
    private BasicLoan loanProduct;

    @Column(name = "NEEDED_VALUE_BCCY")
    private BigDecimal neededValueBCCY;

    @Column(name = "NOMINAL_VALUE_WITHOUT_LIMIT_BCCY")
    private BigDecimal nominalValueWithoutLimitBCCY;

    @Column(name = "POSTING_ALLOCATED_VALUE")
    private BigDecimal postingAllocatedValue;

    @Column(name = "POSTING_ALLOCATED_VALUE_BCCY")
    private BigDecimal postingAllocatedValueBCCY;

    @Column(name = "POSTING_ALLOCATED_VALUE_CURRENCY")
    private String postingAllocatedValueCurrency;

    @Column(name = "RANK")
    private BigDecimal rank;

    @Column(name = "SYNDICATE_CS_PERCENTAGE")
    private BigDecimal syndicateCSPercentage;

    @Column(name = "TEMP_NOMINAL_VALUE")
    private BigDecimal tempNominalValue;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "THIRD_PARTY_PLEDGE_ID")
    private ThirdPartyPledge thirdPartyPledge;

    @Column(name = "TRADING_PARTNER_ID")
    private String tradingPartnerId;

    /**
     * Primitive with a setter but no getter, so it reads false unless set.
     */
    @Column(name = "UNDEFINED_LIMIT_FIXED_AMOUNT")
    private boolean undefinedLimitFixedAmount;

    /**
     * A pseudo run (PseudoHeuristicAlgorithm.saveResults) saves only its pseudo results: a link keeps no reference to
     * a loan or asset result of the run that is not saved.
     */
    @PrePersist
    void dropUnsavedResults() {
        // Runs only before Hibernate first inserts this link, not on later updates. A result with
        // a null id counts as unsaved: a link to a saved loan result with id 42 and an unsaved
        // asset result keeps the loan and loses the asset.
        if (allocationLoan != null && allocationLoan.getId() == null) {
            allocationLoan = null;
        }
        // The reference is cleared on the entity object itself, so after saving,
        // getAllocationAsset also returns null in memory.
        if (allocationAsset != null && allocationAsset.getId() == null) {
            allocationAsset = null;
        }
    }

    public AssetAllocationResult getAllocationAsset() {
        return allocationAsset;
    }

    public void setAllocationAsset(AssetAllocationResult allocationAsset) {
        this.allocationAsset = allocationAsset;
    }

    public LoanAllocationResult getAllocationLoan() {
        return allocationLoan;
    }

    public void setAllocationLoan(LoanAllocationResult allocationLoan) {
        this.allocationLoan = allocationLoan;
    }

    public void setAllocationRunBatch(AllocationRunBatch allocationRunBatch) {
        this.allocationRunBatch = allocationRunBatch;
    }

    public String getCeillingType() {
        return ceillingType;
    }

    public void setCeillingType(String ceillingType) {
        this.ceillingType = ceillingType;
    }

    public BigDecimal getClearedAllocatedValue() {
        return clearedAllocatedValue;
    }

    public void setClearedAllocatedValue(BigDecimal clearedAllocatedValue) {
        this.clearedAllocatedValue = clearedAllocatedValue;
    }

    public BigDecimal getClearedAllocatedValueBCCY() {
        return clearedAllocatedValueBCCY;
    }

    public void setClearedAllocatedValueBCCY(BigDecimal clearedAllocatedValueBCCY) {
        this.clearedAllocatedValueBCCY = clearedAllocatedValueBCCY;
    }

    public void setCnbAmountOfReduction(BigDecimal cnbAmountOfReduction) {
        this.cnbAmountOfReduction = cnbAmountOfReduction;
    }

    public BigDecimal getCnbAmountOfReductionBCCY() {
        return cnbAmountOfReductionBCCY;
    }

    public void setCnbAmountOfReductionBCCY(BigDecimal cnbAmountOfReductionBCCY) {
        this.cnbAmountOfReductionBCCY = cnbAmountOfReductionBCCY;
    }

    public void setCnbEffectivenessDate(Date cnbEffectivenessDate) {
        this.cnbEffectivenessDate = cnbEffectivenessDate;
    }

    public void setCnbNominalValue(BigDecimal cnbNominalValue) {
        this.cnbNominalValue = cnbNominalValue;
    }

    public BigDecimal getCnbNominalValueBCCY() {
        return cnbNominalValueBCCY;
    }

    public void setCnbNominalValueBCCY(BigDecimal cnbNominalValueBCCY) {
        this.cnbNominalValueBCCY = cnbNominalValueBCCY;
    }

    public BigDecimal getCnbRank() {
        return cnbRank;
    }

    public void setCnbRank(BigDecimal cnbRank) {
        this.cnbRank = cnbRank;
    }

    public void setCnbRealizationValue(BigDecimal cnbRealizationValue) {
        this.cnbRealizationValue = cnbRealizationValue;
    }

    public BigDecimal getCnbRealizationValueBCCY() {
        return cnbRealizationValueBCCY;
    }

    public void setCnbRealizationValueBCCY(BigDecimal cnbRealizationValueBCCY) {
        this.cnbRealizationValueBCCY = cnbRealizationValueBCCY;
    }

    public CollateralAllocationResult getCollateralAllocation() {
        return collateralAllocation;
    }

    public void setCollateralAllocation(CollateralAllocationResult collateralAllocation) {
        this.collateralAllocation = collateralAllocation;
    }

    public String getCollateralCurrency() {
        return collateralCurrency;
    }

    public void setCollateralCurrency(String collateralCurrency) {
        this.collateralCurrency = collateralCurrency;
    }

    public String getCollateralID() {
        return collateralID;
    }

    public void setCollateralID(String collateralID) {
        this.collateralID = collateralID;
    }

    public void setCurrentImpactAllocatedValueBCCY(BigDecimal currentImpactAllocatedValueBCCY) {
        this.currentImpactAllocatedValueBCCY = currentImpactAllocatedValueBCCY;
    }

    public String getEdgeId() {
        return edgeId;
    }

    public void setEdgeId(String edgeId) {
        this.edgeId = edgeId;
    }

    public Date getEffectivenessDate() {
        return effectivenessDate;
    }

    public void setEffectivenessDate(Date effectivenessDate) {
        this.effectivenessDate = effectivenessDate;
    }

    public boolean isExternal() {
        return external;
    }

    /**
     * Returns the live transient set; adding to it is never stored.
     */
    public Set<LoanAssetAllocationResult> getGroup() {
        return group;
    }

    public BigDecimal getLimitPercentage() {
        return limitPercentage;
    }

    public void setLimitPercentage(BigDecimal limitPercentage) {
        this.limitPercentage = limitPercentage;
    }

    public LinkState getLinkState() {
        return linkState;
    }

    public void setLinkState(LinkState linkState) {
        this.linkState = linkState;
    }

    public BigDecimal getLoanMaxSecuredValueAssetCleared() {
        return loanMaxSecuredValueAssetCleared;
    }

    public void setLoanMaxSecuredValueAssetCleared(BigDecimal loanMaxSecuredValueAssetCleared) {
        this.loanMaxSecuredValueAssetCleared = loanMaxSecuredValueAssetCleared;
    }

    public BasicLoan getLoanProduct() {
        return loanProduct;
    }

    public void setLoanProduct(BasicLoan loanProduct) {
        this.loanProduct = loanProduct;
    }

    public BigDecimal getNeededValueBCCY() {
        return neededValueBCCY;
    }

    public void setNeededValueBCCY(BigDecimal neededValueBCCY) {
        this.neededValueBCCY = neededValueBCCY;
    }

    public BigDecimal getNominalValueWithoutLimitBCCY() {
        return nominalValueWithoutLimitBCCY;
    }

    public void setNominalValueWithoutLimitBCCY(BigDecimal nominalValueWithoutLimitBCCY) {
        this.nominalValueWithoutLimitBCCY = nominalValueWithoutLimitBCCY;
    }

    public void setPostingAllocatedValue(BigDecimal postingAllocatedValue) {
        this.postingAllocatedValue = postingAllocatedValue;
    }

    public BigDecimal getPostingAllocatedValueBCCY() {
        return postingAllocatedValueBCCY;
    }

    public void setPostingAllocatedValueBCCY(BigDecimal postingAllocatedValueBCCY) {
        this.postingAllocatedValueBCCY = postingAllocatedValueBCCY;
    }

    public String getPostingAllocatedValueCurrency() {
        return postingAllocatedValueCurrency;
    }

    public void setPostingAllocatedValueCurrency(String postingAllocatedValueCurrency) {
        this.postingAllocatedValueCurrency = postingAllocatedValueCurrency;
    }

    /**
     * rank and cnbRank are separate columns, and nothing here ties one to the other.
     */
    public BigDecimal getRank() {
        return rank;
    }

    public void setRank(BigDecimal rank) {
        this.rank = rank;
    }

    public BigDecimal getSyndicateCSPercentage() {
        return syndicateCSPercentage;
    }

    public void setSyndicateCSPercentage(BigDecimal syndicateCSPercentage) {
        this.syndicateCSPercentage = syndicateCSPercentage;
    }

    public void setTempNominalValue(BigDecimal tempNominalValue) {
        this.tempNominalValue = tempNominalValue;
    }

    public ThirdPartyPledge getThirdPartyPledge() {
        return thirdPartyPledge;
    }

    public void setThirdPartyPledge(ThirdPartyPledge thirdPartyPledge) {
        this.thirdPartyPledge = thirdPartyPledge;
    }

    public String getTradingPartnerId() {
        return tradingPartnerId;
    }

    public void setTradingPartnerId(String tradingPartnerId) {
        this.tradingPartnerId = tradingPartnerId;
    }

    public void setUndefinedLimitFixedAmount(boolean undefinedLimitFixedAmount) {
        this.undefinedLimitFixedAmount = undefinedLimitFixedAmount;
    }
}
