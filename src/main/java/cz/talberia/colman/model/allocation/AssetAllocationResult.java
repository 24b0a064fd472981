/*
 * Holds the per-asset figures one allocation computes: base, realizable, free and residual values,
 * haircut, priority and impact-allocated amounts, most in the asset's own currency and also in
 * BCCY. Outgoing shared-item impacts are reached through an inverse list, so an
 * AllocationSharedItemImpact row is stored only when its own impactFrom is set and it is saved.
 * Loan-asset link results point back here through allocationAsset, and this class has no
 * collection for them.
 */
package cz.talberia.colman.model.allocation;

import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.*;

/** The allocation result of an asset. */
@Entity
// Same table as the hierarchy: ModelingManagerBean reads the name from this class's own @Table.
@Table(name = "CMS_ALLOCATION_RESULT")
public class AssetAllocationResult extends AllocationResult {

    private static final long serialVersionUID = 1L;

    /**
     * No precision or scale is declared on this or the other BigDecimal columns, so what is kept
     * depends on the column definitions in the schema.
     */
    @Column(name = "ACTUAL_HAIRCUT")
    private BigDecimal actualHaircut;

    /**
     * Has a BCCY form only, with no own-currency counterpart, unlike baseValue, realizableValue
     * and residualValue.
     */
    @Column(name = "ALLOCATED_VALUE_TO_EXTERNAL_LOAN_BCCY")
    private BigDecimal allocatedValueToExternalLoanBCCY;

    /**
     * Stored as a plain string; nothing here checks its format.
     */
    @Column(name = "ASSET_CURRENCY")
    private String assetCurrency;

    @Column(name = "BASE_VALUE")
    private BigDecimal baseValue;

    @Column(name = "BASE_VALUE_BCCY")
    private BigDecimal baseValueBCCY;

    /**
     * Lazy, with a getter but no setter, so only JPA loading fills it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_TYPE_SETTINGS_ID")
    private CollateralSubtypeSettings collateralTypeSettings;

    @Column(name = "CORRECTED_IMPACT_ALLOCATED_VALUE_BCCY")
    private BigDecimal correctedImpactAllocatedValueBCCY;

    /**
     * Primitive, so a new result reads false until setDependOnItem is called.
     */
    @Column(name = "DEPEND_ON_ITEM")
    private boolean dependOnItem;

    /**
     * Has only a getter; nothing in this class writes it, so it holds only what JPA loads.
     */
    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "FREE_BASE_VALUE")
    private BigDecimal freeBaseValue;

    @Column(name = "IMPACT_ALLOCATED_VALUE_BCCY")
    private BigDecimal impactAllocatedValueBCCY;

    /**
     * Integer wrapper, so null means no priority was set. LoanAllocationResult maps the same
     * PRIORITY column of this table as BigDecimal, so changing the column type affects both.
     */
    @Column(name = "PRIORITY")
    private Integer priority;

    @Column(name = "REALIZABLE_VALUE")
    private BigDecimal realizableValue;

    @Column(name = "REALIZABLE_VALUE_BCCY")
    private BigDecimal realizableValueBCCY;

    @Column(name = "RESIDUAL_VALUE")
    private BigDecimal residualValue;

    @Column(name = "RESIDUAL_VALUE_BCCY")
    private BigDecimal residualValueBCCY;

    /**
     * Inverse side of AllocationSharedItemImpact.impactFrom: JPA writes nothing for this list, and
     * a new result starts with it empty.
     */
    @OneToMany(mappedBy = "impactFrom")
    private List<AllocationSharedItemImpact> sharedItemImpact = new ArrayList<>();

    public BigDecimal getActualHaircut() {
        return actualHaircut;
    }

    public void setActualHaircut(BigDecimal actualHaircut) {
        this.actualHaircut = actualHaircut;
    }

    public BigDecimal getAllocatedValueToExternalLoanBCCY() {
        return allocatedValueToExternalLoanBCCY;
    }

    public void setAllocatedValueToExternalLoanBCCY(BigDecimal allocatedValueToExternalLoanBCCY) {
        this.allocatedValueToExternalLoanBCCY = allocatedValueToExternalLoanBCCY;
    }

    public String getAssetCurrency() {
        return assetCurrency;
    }

    public void setAssetCurrency(String assetCurrency) {
        this.assetCurrency = assetCurrency;
    }

    public BigDecimal getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(BigDecimal baseValue) {
        this.baseValue = baseValue;
    }

    public BigDecimal getBaseValueBCCY() {
        return baseValueBCCY;
    }

    public void setBaseValueBCCY(BigDecimal baseValueBCCY) {
        this.baseValueBCCY = baseValueBCCY;
    }

    public CollateralSubtypeSettings getCollateralTypeSettings() {
        return collateralTypeSettings;
    }

    public BigDecimal getCorrectedImpactAllocatedValueBCCY() {
        return correctedImpactAllocatedValueBCCY;
    }

    public void setCorrectedImpactAllocatedValueBCCY(BigDecimal correctedImpactAllocatedValueBCCY) {
        this.correctedImpactAllocatedValueBCCY = correctedImpactAllocatedValueBCCY;
    }

    public boolean isDependOnItem() {
        return dependOnItem;
    }

    public void setDependOnItem(boolean dependOnItem) {
        this.dependOnItem = dependOnItem;
    }

    public String getDescription() {
        return description;
    }

    public BigDecimal getFreeBaseValue() {
        return freeBaseValue;
    }

    public void setFreeBaseValue(BigDecimal freeBaseValue) {
        this.freeBaseValue = freeBaseValue;
    }

    public BigDecimal getImpactAllocatedValueBCCY() {
        return impactAllocatedValueBCCY;
    }

    public void setImpactAllocatedValueBCCY(BigDecimal impactAllocatedValueBCCY) {
        this.impactAllocatedValueBCCY = impactAllocatedValueBCCY;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public BigDecimal getRealizableValue() {
        return realizableValue;
    }

    public void setRealizableValue(BigDecimal realizableValue) {
        this.realizableValue = realizableValue;
    }

    public BigDecimal getRealizableValueBCCY() {
        return realizableValueBCCY;
    }

    public void setRealizableValueBCCY(BigDecimal realizableValueBCCY) {
        this.realizableValueBCCY = realizableValueBCCY;
    }

    public BigDecimal getResidualValue() {
        return residualValue;
    }

    public void setResidualValue(BigDecimal residualValue) {
        this.residualValue = residualValue;
    }

    public BigDecimal getResidualValueBCCY() {
        return residualValueBCCY;
    }

    public void setResidualValueBCCY(BigDecimal residualValueBCCY) {
        this.residualValueBCCY = residualValueBCCY;
    }

    /**
     * Returns the live list, not a copy; adding to it changes only the in-memory state until the
     * impact row itself is saved.
     */
    public List<AllocationSharedItemImpact> getSharedItemImpact() {
        return sharedItemImpact;
    }
}
