/*
 * Plain Serializable carrier, not a JPA entity, holding five loan fields that are set and read
 * through accessors. It has no validation or defaults, so any field may arrive null.
 */
package cz.talberia.colman.model.loan;

import java.math.BigDecimal;

/** A loan to create or update as a modeling request describes it. */
public class UpdateLoanDTO implements java.io.Serializable {

    /**
     * A fixed serial version keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Text identifiers and codes are passed through unchanged; no trimming or format check happens
     * here.
     */
    private String evidenceNumber;

    private String logicalProductCode;

    private String loanCurrency;

    /**
     * BigDecimal keeps the value exact; no scale or rounding is imposed by this class.
     */
    private BigDecimal riskValue;

    private String systemId;

    public String getEvidenceNumber() {
        return evidenceNumber;
    }

    public void setEvidenceNumber(String evidenceNumber) {
        this.evidenceNumber = evidenceNumber;
    }

    public String getLogicalProductCode() {
        return logicalProductCode;
    }

    public void setLogicalProductCode(String logicalProductCode) {
        this.logicalProductCode = logicalProductCode;
    }

    public String getLoanCurrency() {
        return loanCurrency;
    }

    public void setLoanCurrency(String loanCurrency) {
        this.loanCurrency = loanCurrency;
    }

    public BigDecimal getRiskValue() {
        return riskValue;
    }

    public void setRiskValue(BigDecimal riskValue) {
        this.riskValue = riskValue;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }
}
