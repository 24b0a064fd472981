/*
 * Loan subtype stored under discriminator value MPL that adds its own MULTI_PURPOSE_LINE_ columns:
 * a validity window, a flexi limit and a modelled flexi limit. It also exposes the inverse side of
 * the LoanMplChangeItem links that point at it. There is no logic here; values move only through
 * getters and setters.
 */
package cz.talberia.colman.model.loan;

import cz.talberia.colman.model.modeling.LoanMplChangeItem;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** A multi-purpose credit line: its child loans draw on its limit. */
@Entity
@DiscriminatorValue("MPL")
public class MultiPurposeLine extends BasicLoan {

    private static final long serialVersionUID = 1L;

    /**
     * TIMESTAMP keeps the time of day as well as the date, for both window ends. Nothing here
     * checks that effectiveFrom comes before expiryDate.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "MULTI_PURPOSE_LINE_EFFECTIVE_FROM")
    private Date effectiveFrom;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "MULTI_PURPOSE_LINE_EXPIRY_DATE")
    private Date expiryDate;

    /**
     * Up to 28 integer digits and 10 decimals. This column is separate from modelledFlexiLimit, so
     * setting one leaves the other untouched.
     */
    @Column(name = "MULTI_PURPOSE_LINE_FLEXI_LIMIT", precision = 38, scale = 10)
    private BigDecimal flexiLimit;

    @Column(name = "MULTI_PURPOSE_LINE_MODELLED_FLEXI_LIMIT", precision = 38, scale = 10)
    private BigDecimal modelledFlexiLimit;

    /**
     * Inverse side only: LoanMplChangeItem.mpl owns the MPL_ID column. Adding an item to this set
     * alone writes nothing; the item's mpl must be set. The set starts empty, not null, and each
     * entry gives its loan through getChildLoan.
     */
    @OneToMany(mappedBy = "mpl")
    private Set<LoanMplChangeItem> childLoans = new HashSet<>();

    public Date getEffectiveFrom() {
        return effectiveFrom;
    }

    public void setEffectiveFrom(Date effectiveFrom) {
        this.effectiveFrom = effectiveFrom;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public BigDecimal getFlexiLimit() {
        return flexiLimit;
    }

    public void setFlexiLimit(BigDecimal flexiLimit) {
        this.flexiLimit = flexiLimit;
    }

    public BigDecimal getModelledFlexiLimit() {
        return modelledFlexiLimit;
    }

    public void setModelledFlexiLimit(BigDecimal modelledFlexiLimit) {
        this.modelledFlexiLimit = modelledFlexiLimit;
    }

    public Set<LoanMplChangeItem> getChildLoans() {
        return childLoans;
    }

    /**
     * Replacing the set changes no item's MPL_ID, because the items own the link.
     */
    public void setChildLoans(Set<LoanMplChangeItem> childLoans) {
        this.childLoans = childLoans;
    }
}
