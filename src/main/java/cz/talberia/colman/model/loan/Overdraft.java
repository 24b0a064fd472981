/*
 * Loan subtype stored under discriminator value OVERDRAFT that adds OVERDRAFT_ columns: prefix and
 * suffix text, a ledger balance, a flexible flag and a validity window. It has accessors only, so
 * every value comes and goes through the setters without checks.
 */
package cz.talberia.colman.model.loan;

import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

@Entity
@DiscriminatorValue("OVERDRAFT")
public class Overdraft extends BasicLoan {

    private static final long serialVersionUID = 1L;

    /**
     * Free text up to 4000 characters. Nothing here joins the prefix and suffix into a single
     * number.
     */
    @Column(name = "OVERDRAFT_LOAN_PREFIX", length = 4000)
    private String loanPrefix;

    @Column(name = "OVERDRAFT_LOAN_SUFFIX", length = 4000)
    private String loanSuffix;

    /**
     * Up to 28 integer digits and 10 decimals. Its sign is not checked here, and it may be null.
     */
    @Column(name = "OVERDRAFT_LEDGER_BALANCE", precision = 38, scale = 10)
    private BigDecimal ledgerBalance;

    /**
     * Boxed Boolean, so it has three states: true, false, and null for an empty column. Unboxing
     * it directly, as in if (getFlexibleOverdraft()), throws NullPointerException on null.
     */
    @Column(name = "OVERDRAFT_FLEXIBLE_OVERDRAFT")
    private Boolean flexibleOverdraft;

    /**
     * Start of the validity window, with time of day kept. Either end may be null, and nothing
     * here checks that ovdValidFrom precedes ovdValidTo.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "OVERDRAFT_OVD_VALID_FROM")
    private Date ovdValidFrom;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "OVERDRAFT_OVD_VALID_TO")
    private Date ovdValidTo;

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

    public BigDecimal getLedgerBalance() {
        return ledgerBalance;
    }

    public void setLedgerBalance(BigDecimal ledgerBalance) {
        this.ledgerBalance = ledgerBalance;
    }

    public Boolean getFlexibleOverdraft() {
        return flexibleOverdraft;
    }

    public void setFlexibleOverdraft(Boolean flexibleOverdraft) {
        this.flexibleOverdraft = flexibleOverdraft;
    }

    public Date getOvdValidFrom() {
        return ovdValidFrom;
    }

    public void setOvdValidFrom(Date ovdValidFrom) {
        this.ovdValidFrom = ovdValidFrom;
    }

    public Date getOvdValidTo() {
        return ovdValidTo;
    }

    public void setOvdValidTo(Date ovdValidTo) {
        this.ovdValidTo = ovdValidTo;
    }
}
