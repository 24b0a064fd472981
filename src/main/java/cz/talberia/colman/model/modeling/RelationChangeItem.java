/*
 * A ChangeItem subtype that records a change to the pairing of one loan with one collateral inside
 * a modeling. The pair serves two roles: getElement returns it as the item's element, and
 * createSynchChild passes it to the child. That method first copies the base change data, then
 * sets the same two references.
 */
package cz.talberia.colman.model.modeling;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.loan.BasicLoan;
import javax.persistence.*;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/** A change of the link of a loan and a collateral in a modeling. */
@Entity
public class RelationChangeItem extends ChangeItem {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "BASIC_LOAN_ID")
    private BasicLoan basicLoan;

    /**
     * Database-level cascade: deleting the referenced collateral row deletes this change item with
     * it, apart from any JPA cascade.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_RELATION_ID")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Collateral collateral;

    /**
     * Copies the base change fields through copyChangeTo first. It then points the child at the
     * same loan and collateral objects, not at copies of them.
     */
    @Override
    public RelationChangeItem createSynchChild() {
        RelationChangeItem child = copyChangeTo(new RelationChangeItem());
        child.setBasicLoan(basicLoan);
        child.setCollateral(collateral);
        return child;
    }

    /**
     * Arrays.asList gives a fixed-size two-element list whose equals compares the loan and then
     * the collateral. Either may be null and still holds its place in the list.
     */
    @Override
    protected Object getElement() {
        return java.util.Arrays.asList(basicLoan, collateral);
    }

    public BasicLoan getBasicLoan() {
        return basicLoan;
    }

    public void setBasicLoan(BasicLoan basicLoan) {
        this.basicLoan = basicLoan;
    }

    public Collateral getCollateral() {
        return collateral;
    }

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }
}
