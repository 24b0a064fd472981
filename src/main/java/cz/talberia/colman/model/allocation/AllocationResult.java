package cz.talberia.colman.model.allocation;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.modeling.ModelingEntity;
import java.math.BigDecimal;
import javax.persistence.*;
import org.hibernate.annotations.DiscriminatorOptions;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/** A result of an allocation run for one element. */
@Entity
@Table(name = "CMS_ALLOCATION_RESULT")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE")
// Collections mapped by a subclass (CollateralAsset.loanAssetAllResults) load only their own kind.
@DiscriminatorOptions(force = true)
public abstract class AllocationResult extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "ACCEPTABLE_VALUE")
    private BigDecimal acceptableValue;

    @Column(name = "ACCEPTABLE_VALUE_BCCY")
    private BigDecimal acceptableValueBCCY;

    @Column(name = "ALLOCATED_VALUE")
    private BigDecimal allocatedValue;

    @Column(name = "ALLOCATED_VALUE_BCCY")
    private BigDecimal allocatedValueBCCY;

    @Column(name = "ALLOCATION_PRIORITY")
    private Boolean allocationPriority;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ALLOCATION_RUN_ID")
    private AllocationRun allocationRun;

    // A deleted collateral (a modeled one, CollateralDeleteElementHandlerBean) takes its results along.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ID")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Collateral collateral;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ASSET_ID")
    private CollateralAsset collateralAsset;

    @Column(name = "FREE_NOMINAL_VALUE")
    private BigDecimal freeNominalValue;

    @Column(name = "FREE_NOMINAL_VALUE_BCCY")
    private BigDecimal freeNominalValueBCCY;

    @Column(name = "IS_SECURED_FROM_MPL")
    private Boolean isSecuredFromMPL;

    // A model's results go with it when the model is deleted (ModelingManagerBean.newModelFromProposed).
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MODELING_ENTITY_ID")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private ModelingEntity modelingEntity;

    @Column(name = "NODE_ID")
    private String nodeId;

    @Column(name = "NOMINAL_VALUE")
    private BigDecimal nominalValue;

    @Column(name = "NOMINAL_VALUE_BCCY")
    private BigDecimal nominalValueBCCY;

    @Column(name = "ORIGINAL_ALLOCATED_VALUE_BCCY")
    private BigDecimal originalAllocatedValueBCCY;

    @Column(name = "PSEUDO_RESULT")
    private Boolean pseudoResult;

    @Column(name = "WITHOUT_DIRECT_COLLATERAL")
    private Boolean withoutDirectCollateral;

    public BigDecimal getAcceptableValue() {
        return acceptableValue;
    }

    public void setAcceptableValue(BigDecimal acceptableValue) {
        this.acceptableValue = acceptableValue;
    }

    public BigDecimal getAcceptableValueBCCY() {
        return acceptableValueBCCY;
    }

    public void setAcceptableValueBCCY(BigDecimal acceptableValueBCCY) {
        this.acceptableValueBCCY = acceptableValueBCCY;
    }

    public BigDecimal getAllocatedValue() {
        return allocatedValue;
    }

    public void setAllocatedValue(BigDecimal allocatedValue) {
        this.allocatedValue = allocatedValue;
    }

    public BigDecimal getAllocatedValueBCCY() {
        return allocatedValueBCCY;
    }

    public void setAllocatedValueBCCY(BigDecimal allocatedValueBCCY) {
        this.allocatedValueBCCY = allocatedValueBCCY;
    }

    public Boolean getAllocationPriority() {
        return allocationPriority;
    }

    public void setAllocationPriority(Boolean allocationPriority) {
        this.allocationPriority = allocationPriority;
    }

    public AllocationRun getAllocationRun() {
        return allocationRun;
    }

    public void setAllocationRun(AllocationRun allocationRun) {
        this.allocationRun = allocationRun;
    }

    public Collateral getCollateral() {
        return collateral;
    }

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }

    public CollateralAsset getCollateralAsset() {
        return collateralAsset;
    }

    public void setCollateralAsset(CollateralAsset collateralAsset) {
        this.collateralAsset = collateralAsset;
    }

    public BigDecimal getFreeNominalValue() {
        return freeNominalValue;
    }

    public void setFreeNominalValue(BigDecimal freeNominalValue) {
        this.freeNominalValue = freeNominalValue;
    }

    public BigDecimal getFreeNominalValueBCCY() {
        return freeNominalValueBCCY;
    }

    public void setFreeNominalValueBCCY(BigDecimal freeNominalValueBCCY) {
        this.freeNominalValueBCCY = freeNominalValueBCCY;
    }

    public Boolean getIsSecuredFromMPL() {
        return isSecuredFromMPL;
    }

    public void setIsSecuredFromMPL(Boolean isSecuredFromMPL) {
        this.isSecuredFromMPL = isSecuredFromMPL;
    }

    public ModelingEntity getModelingEntity() {
        return modelingEntity;
    }

    public void setModelingEntity(ModelingEntity modelingEntity) {
        this.modelingEntity = modelingEntity;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public BigDecimal getNominalValue() {
        return nominalValue;
    }

    public void setNominalValue(BigDecimal nominalValue) {
        this.nominalValue = nominalValue;
    }

    public BigDecimal getNominalValueBCCY() {
        return nominalValueBCCY;
    }

    public void setNominalValueBCCY(BigDecimal nominalValueBCCY) {
        this.nominalValueBCCY = nominalValueBCCY;
    }

    public BigDecimal getOriginalAllocatedValueBCCY() {
        return originalAllocatedValueBCCY;
    }

    public void setOriginalAllocatedValueBCCY(BigDecimal originalAllocatedValueBCCY) {
        this.originalAllocatedValueBCCY = originalAllocatedValueBCCY;
    }

    public Boolean getPseudoResult() {
        return pseudoResult;
    }

    public void setPseudoResult(Boolean pseudoResult) {
        this.pseudoResult = pseudoResult;
    }

    public Boolean getWithoutDirectCollateral() {
        return withoutDirectCollateral;
    }

    public void setWithoutDirectCollateral(Boolean withoutDirectCollateral) {
        this.withoutDirectCollateral = withoutDirectCollateral;
    }
}
