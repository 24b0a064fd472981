/*
 * A JPA entity subtype of ModelingElementRelation that ties one modeling relation row to a loan
 * through the LOAN_ID column.
 */
package cz.talberia.colman.model.modeling;

import cz.talberia.colman.model.loan.BasicLoan;
import javax.persistence.*;

/** A loan shown in a modeling. */
@Entity
public class ModelingLoanRelation extends ModelingElementRelation {

    private static final long serialVersionUID = 1L;

    /**
     * Fetched lazily, so the loan row is read from the database when first accessed. Under
     * Hibernate, reading it after the session closes may fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "LOAN_ID")
    private BasicLoan loan;

    public BasicLoan getLoan() {
        return loan;
    }

    public void setLoan(BasicLoan loan) {
        this.loan = loan;
    }
}
