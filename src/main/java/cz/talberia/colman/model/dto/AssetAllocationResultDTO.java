/*
 * Detached copy of an asset allocation result that adds only a residual value to the inherited id
 * and descriptor id.
 */
package cz.talberia.colman.model.dto;

import cz.talberia.colman.model.allocation.AssetAllocationResult;
import java.math.BigDecimal;

public class AssetAllocationResultDTO extends AllocationResultDTO<AssetAllocationResult> {

    private static final long serialVersionUID = 1L;

    /**
     * Nullable; it has no default of zero.
     */
    private BigDecimal residualValue;

    public BigDecimal getResidualValue() {
        return residualValue;
    }

    public void setResidualValue(BigDecimal residualValue) {
        this.residualValue = residualValue;
    }
}
