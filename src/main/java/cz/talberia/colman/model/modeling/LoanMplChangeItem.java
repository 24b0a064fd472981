/*
 * ChangeItem subtype recording a change to the link between a child loan and a MultiPurposeLine.
 * It owns the MPL_ID column that MultiPurposeLine.childLoans reads as its inverse side.
 */
package cz.talberia.colman.model.modeling;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import javax.persistence.*;

/** A change of the link of a loan to its MPL in a modeling. */
@Entity
public class LoanMplChangeItem extends ChangeItem {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CHILD_LOAN_ID")
    private BasicLoan childLoan;

    /**
     * Setting mpl here is what lists the item in that line's childLoans once it is reloaded.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MPL_ID")
    private MultiPurposeLine mpl;

    @Override
    public LoanMplChangeItem createSynchChild() {
        // Copies the change type, MPL and child loan; model and parents stay unset.
        LoanMplChangeItem child = copyChangeTo(new LoanMplChangeItem());
        child.setMpl(mpl);
        child.setChildLoan(childLoan);
        return child;
    }

    @Override
    protected Object getElement() {
        // The element is the ordered list [mpl, childLoan]. The same loan under a different MPL is
        // therefore a different change, and swapping the two entries would also break a match.
        return java.util.Arrays.asList(mpl, childLoan);
    }

    public BasicLoan getChildLoan() {
        return childLoan;
    }

    public void setChildLoan(BasicLoan childLoan) {
        this.childLoan = childLoan;
    }

    public MultiPurposeLine getMpl() {
        return mpl;
    }

    public void setMpl(MultiPurposeLine mpl) {
        this.mpl = mpl;
    }
}
