/*
 * Persists a directed link from one asset result to another, carrying a BigDecimal limit.
 * impactFrom is the owning side of AssetAllocationResult.sharedItemImpact, so the foreign key this
 * row writes decides which asset's list it appears in.
 */
package cz.talberia.colman.model.allocation;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.math.BigDecimal;
import javax.persistence.*;

/** How much one asset's allocation limits another's through shared items. */
@Entity
@Table(name = "CMS_ALLOCATION_SHARED_ITEM_IMPACT")
public class AllocationSharedItemImpact extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "IMPACT_FROM_ID")
    private AssetAllocationResult impactFrom;

    /**
     * No collection on AssetAllocationResult maps this side, so finding the impacts that point
     * into an asset needs a query on IMPACT_TO_ID.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "IMPACT_TO_ID")
    private AssetAllocationResult impactTo;

    @Column(name = "LIMIT")
    private BigDecimal limit;

    public AssetAllocationResult getImpactFrom() {
        return impactFrom;
    }

    public void setImpactFrom(AssetAllocationResult impactFrom) {
        this.impactFrom = impactFrom;
    }

    public AssetAllocationResult getImpactTo() {
        return impactTo;
    }

    public void setImpactTo(AssetAllocationResult impactTo) {
        this.impactTo = impactTo;
    }

    public BigDecimal getLimit() {
        return limit;
    }

    public void setLimit(BigDecimal limit) {
        this.limit = limit;
    }
}
