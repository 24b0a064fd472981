/*
 * Adds drawn-loan columns to rows whose LOAN_KIND is LOAN in the shared single-table loan table.
 * Each column name carries the LOAN_ prefix, which keeps the originalLimit field apart from
 * BankGuaranteeLoan's column for a field of the same name.
 */
package cz.talberia.colman.model.loan;

import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

/** A drawn loan. */
@Entity
@DiscriminatorValue("LOAN")
public class Loan extends BasicLoan {

    private static final long serialVersionUID = 1L;

    @Column(name = "LOAN_LOAN_PREFIX", length = 4000)
    private String loanPrefix;

    @Column(name = "LOAN_LOAN_SUFFIX", length = 4000)
    private String loanSuffix;

    @Column(name = "LOAN_PURPOSE_LOAN", length = 4000)
    private String purposeLoan;

    /**
     * Only Loan rows fill LOAN_ORIGINAL_LIMIT; BasicLoan has no original-limit field, so code that
     * needs it must work with the subclass.
     */
    @Column(name = "LOAN_ORIGINAL_LIMIT", precision = 38, scale = 10)
    private BigDecimal originalLimit;

    @Column(name = "LOAN_CAN_DRAW", precision = 38, scale = 10)
    private BigDecimal canDraw;

    /**
     * This is persisted and separate from the transient drawdownEndx in BasicLoanGen, and nothing
     * copies one into the other; being a Boolean, it has null as a third state besides true and
     * false.
     */
    @Column(name = "LOAN_DRAWDOWN_END")
    private Boolean drawdownEnd;

    /**
     * TIMESTAMP stores both the date and the time, and the getter hands out the mutable stored
     * Date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "LOAN_DRAWING_END")
    private Date drawingEnd;

    /**
     * This is a wrapper Boolean, so unboxing a null value, for example in an if condition, throws
     * NullPointerException.
     */
    @Column(name = "LOAN_FLAG_LIVE")
    private Boolean flagLive;

    @Column(name = "LOAN_STATUS_DEPRECIATION", length = 4000)
    private String statusDepreciation;

    public String getLoanPrefix() {
        return loanPrefix;
    }

    public void setLoanPrefix(String loanPrefix) {
        this.loanPrefix = loanPrefix;
    }

    public String getLoanSuffix() {
        return loanSuffix;
    }

    public void setLoanSuffix(String loanSuffix) {
        this.loanSuffix = loanSuffix;
    }

    public String getPurposeLoan() {
        return purposeLoan;
    }

    public void setPurposeLoan(String purposeLoan) {
        this.purposeLoan = purposeLoan;
    }

    public BigDecimal getOriginalLimit() {
        return originalLimit;
    }

    public void setOriginalLimit(BigDecimal originalLimit) {
        this.originalLimit = originalLimit;
    }

    public BigDecimal getCanDraw() {
        return canDraw;
    }

    public void setCanDraw(BigDecimal canDraw) {
        this.canDraw = canDraw;
    }

    public Boolean getDrawdownEnd() {
        return drawdownEnd;
    }

    public void setDrawdownEnd(Boolean drawdownEnd) {
        this.drawdownEnd = drawdownEnd;
    }

    public Date getDrawingEnd() {
        return drawingEnd;
    }

    public void setDrawingEnd(Date drawingEnd) {
        this.drawingEnd = drawingEnd;
    }

    public Boolean getFlagLive() {
        return flagLive;
    }

    public void setFlagLive(Boolean flagLive) {
        this.flagLive = flagLive;
    }

    public String getStatusDepreciation() {
        return statusDepreciation;
    }

    public void setStatusDepreciation(String statusDepreciation) {
        this.statusDepreciation = statusDepreciation;
    }
}
