/*
 * Adds bank-guarantee fields to a loan: under the single-table mapping declared on BasicLoan,
 * these columns sit in the shared loan table and are filled only for rows whose LOAN_KIND is
 * BANK_GUARANTEE.
 */
package cz.talberia.colman.model.loan;

import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

@Entity
@DiscriminatorValue("BANK_GUARANTEE")
public class BankGuaranteeLoan extends BasicLoan {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "BANK_GUARANTEE_LOAN_GUARANTEE_ISSUE_DATE")
    private Date guaranteeIssueDate;

    @Column(name = "BANK_GUARANTEE_LOAN_GUARANTEE_STATUS", length = 4000)
    private String guaranteeStatus;

    /**
     * This is its own column, not the LOAN_ORIGINAL_LIMIT column behind Loan's originalLimit, so
     * the two subclasses keep separate values; precision 38 with scale 10 allows 28 integer and 10
     * fraction digits.
     */
    @Column(name = "BANK_GUARANTEE_LOAN_ORIGINAL_LIMIT", precision = 38, scale = 10)
    private BigDecimal originalLimit;

    public Date getGuaranteeIssueDate() {
        return guaranteeIssueDate;
    }

    public void setGuaranteeIssueDate(Date guaranteeIssueDate) {
        this.guaranteeIssueDate = guaranteeIssueDate;
    }

    public String getGuaranteeStatus() {
        return guaranteeStatus;
    }

    public void setGuaranteeStatus(String guaranteeStatus) {
        this.guaranteeStatus = guaranteeStatus;
    }

    public BigDecimal getOriginalLimit() {
        return originalLimit;
    }

    public void setOriginalLimit(BigDecimal originalLimit) {
        this.originalLimit = originalLimit;
    }
}
