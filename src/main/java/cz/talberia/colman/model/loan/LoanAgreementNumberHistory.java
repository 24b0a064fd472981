/*
 * JPA entity for CMS_LOAN_AGREEMENT_NO_HIST, where each row holds one agreement number and points
 * at its loan. Several rows may point at the same loan, so one loan can have more than one
 * recorded number.
 */
package cz.talberia.colman.model.loan;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** A loan agreement number a loan has had. */
@Entity
@Table(name = "CMS_LOAN_AGREEMENT_NO_HIST")
public class LoanAgreementNumberHistory extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Owning side of the link through LOAN_ID. It is lazy, so the loan row is loaded only when the
     * field is first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "LOAN_ID")
    private BasicLoan loan;

    /**
     * Kept as text up to 4000 characters. Nothing here checks its format, so it may be null or
     * empty.
     */
    @Column(name = "LOAN_AGREEMENT_NUMBER", length = 4000)
    private String loanAgreementNumber;

    public BasicLoan getLoan() {
        return loan;
    }

    public void setLoan(BasicLoan loan) {
        this.loan = loan;
    }

    public String getLoanAgreementNumber() {
        return loanAgreementNumber;
    }

    public void setLoanAgreementNumber(String loanAgreementNumber) {
        this.loanAgreementNumber = loanAgreementNumber;
    }
}
