/*
 * Detached copy of a loan allocation result holding covered and uncovered risk values plus the
 * loan's currency as a string.
 */
package cz.talberia.colman.model.dto;

import cz.talberia.colman.model.allocation.LoanAllocationResult;
import java.math.BigDecimal;

public class LoanAllocationResultDTO extends AllocationResultDTO<LoanAllocationResult> {

    private static final long serialVersionUID = 1L;

    /**
     * Covered and uncovered values are set separately; this class does not derive one from the
     * other or from a total.
     */
    private BigDecimal coveredRiskValue;

    private BigDecimal uncoveredRiskValue;

    /**
     * The currency is kept on the result itself, so it can be read without the loan copy.
     */
    private String loanCurrency;

    public BigDecimal getCoveredRiskValue() {
        return coveredRiskValue;
    }

    public void setCoveredRiskValue(BigDecimal coveredRiskValue) {
        this.coveredRiskValue = coveredRiskValue;
    }

    public BigDecimal getUncoveredRiskValue() {
        return uncoveredRiskValue;
    }

    public void setUncoveredRiskValue(BigDecimal uncoveredRiskValue) {
        this.uncoveredRiskValue = uncoveredRiskValue;
    }

    public String getLoanCurrency() {
        return loanCurrency;
    }

    public void setLoanCurrency(String loanCurrency) {
        this.loanCurrency = loanCurrency;
    }
}
