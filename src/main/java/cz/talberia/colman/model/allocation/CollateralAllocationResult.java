/*
 * Holds internal and external prior-claim amounts for one collateral, each in its own currency and
 * in BCCY, and gives access to the loan-asset link results that point at it.
 */
package cz.talberia.colman.model.allocation;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** The allocation result of a collateral. */
@Entity
// Same table as the hierarchy: ModelingManagerBean reads the name from this class's own @Table.
@Table(name = "CMS_ALLOCATION_RESULT")
public class CollateralAllocationResult extends AllocationResult {

    private static final long serialVersionUID = 1L;

    @Column(name = "EXTERNAL_PRIOR_CLAIMS")
    private BigDecimal externalPriorClaims;

    @Column(name = "EXTERNAL_PRIOR_CLAIMS_BCCY")
    private BigDecimal externalPriorClaimsBCCY;

    @Column(name = "INTERNAL_PRIOR_CLAIMS")
    private BigDecimal internalPriorClaims;

    @Column(name = "INTERNAL_PRIOR_CLAIMS_BCCY")
    private BigDecimal internalPriorClaimsBCCY;

    /**
     * Inverse side of LoanAssetAllocationResult.collateralAllocation, so the link's own field
     * decides what is stored; HashSet membership relies on the links' equals and hashCode.
     */
    @OneToMany(mappedBy = "collateralAllocation")
    private Set<LoanAssetAllocationResult> loanAsset = new HashSet<>();

    public BigDecimal getExternalPriorClaims() {
        return externalPriorClaims;
    }

    public void setExternalPriorClaims(BigDecimal externalPriorClaims) {
        this.externalPriorClaims = externalPriorClaims;
    }

    public BigDecimal getExternalPriorClaimsBCCY() {
        return externalPriorClaimsBCCY;
    }

    public void setExternalPriorClaimsBCCY(BigDecimal externalPriorClaimsBCCY) {
        this.externalPriorClaimsBCCY = externalPriorClaimsBCCY;
    }

    public BigDecimal getInternalPriorClaims() {
        return internalPriorClaims;
    }

    public void setInternalPriorClaims(BigDecimal internalPriorClaims) {
        this.internalPriorClaims = internalPriorClaims;
    }

    public BigDecimal getInternalPriorClaimsBCCY() {
        return internalPriorClaimsBCCY;
    }

    public void setInternalPriorClaimsBCCY(BigDecimal internalPriorClaimsBCCY) {
        this.internalPriorClaimsBCCY = internalPriorClaimsBCCY;
    }

    /**
     * Returns the live set, and there is no setter, so callers change its contents rather than
     * replacing it.
     */
    public Set<LoanAssetAllocationResult> getLoanAsset() {
        return loanAsset;
    }
}
