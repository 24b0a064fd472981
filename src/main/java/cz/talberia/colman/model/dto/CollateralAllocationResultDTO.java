package cz.talberia.colman.model.dto;

import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import java.math.BigDecimal;

/**
 * Detached copy of a collateral allocation result holding acceptable and allocated values next to
 * the inherited id and descriptor id.
 */
public class CollateralAllocationResultDTO extends AllocationResultDTO<CollateralAllocationResult> {

    private static final long serialVersionUID = 1L;

    /**
     * Both values are nullable BigDecimals; this class holds no currency for them.
     */
    private BigDecimal acceptableValue;

    private BigDecimal allocatedValue;

    public BigDecimal getAcceptableValue() {
        return acceptableValue;
    }

    public void setAcceptableValue(BigDecimal acceptableValue) {
        this.acceptableValue = acceptableValue;
    }

    public BigDecimal getAllocatedValue() {
        return allocatedValue;
    }

    public void setAllocatedValue(BigDecimal allocatedValue) {
        this.allocatedValue = allocatedValue;
    }
}
