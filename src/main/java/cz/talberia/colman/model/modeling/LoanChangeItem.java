/*
 * ChangeItem subtype naming one loan that a modeling changes. Its copy for another model carries
 * the same loan and change type.
 */
package cz.talberia.colman.model.modeling;

import cz.talberia.colman.model.loan.BasicLoan;
import javax.persistence.*;

/** A change of a loan in a modeling. */
@Entity
public class LoanChangeItem extends ChangeItem {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "LOAN_ID")
    private BasicLoan loan;

    @Override
    public LoanChangeItem createSynchChild() {
        // Only the change type and the loan carry over; model and both parents stay unset.
        LoanChangeItem child = copyChangeTo(new LoanChangeItem());
        child.setLoan(loan);
        return child;
    }

    @Override
    protected Object getElement() {
        // The element is the loan alone, so equals0 treats two items of this class with the same
        // change type and loan as the same change.
        return loan;
    }

    public BasicLoan getLoan() {
        return loan;
    }

    public void setLoan(BasicLoan loan) {
        this.loan = loan;
    }
}
