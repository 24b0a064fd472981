/*
 * JPA entity that groups the values for a secured-loans printout: codebtor roles, loan items,
 * total sums, a collateral link and a future-receivables end date. The codebtors, items and sums
 * sets are the inverse sides, each mapped by the child's container field. Putting a child into a
 * set therefore does not save the link; the child's own container must also be set, as
 * PrnSecuredLoanSum.setContainer does. The collateral is a lazy many-to-one on COLLATERAL_ID.
 */
package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.AbstractCollateralContainer;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** Printout values a printing converter reads for a document. */
@Entity
@Table(name = "CMS_PRN_SECURED_LOANS_CONTAINER")
public class PrnSecuredLoansContainer extends AbstractCollateralContainer {

    private static final long serialVersionUID = 1L;

    /**
     * Inverse side mapped by PartnerLoanRole.container; the join column lives on the role's table.
     */
    @OneToMany(mappedBy = "container")
    private Set<PartnerLoanRole> codebtors = new HashSet<>();

    /**
     * Owning lazy link; setCollateral is the only way to change it from outside.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ID")
    private Collateral collateral;

    @OneToMany(mappedBy = "container")
    private Set<PrnSecuredLoanItem> items = new HashSet<>();

    /**
     * Inverse of PrnSecuredLoanSum.container and empty when first constructed; it stays non-null
     * unless a setter passes null.
     */
    @OneToMany(mappedBy = "container")
    private Set<PrnSecuredLoanSum> sums = new HashSet<>();

    /**
     * TIMESTAMP mapping, so both the date and the time of day are kept.
     */
    @Column(name = "VALID_TO_FOR_FUTURE_RECEIVABLES")
    @Temporal(TemporalType.TIMESTAMP)
    private Date validToForFutureReceivables;

    public Set<PartnerLoanRole> getCodebtors() {
        return codebtors;
    }

    public void setCodebtors(Set<PartnerLoanRole> codebtors) {
        this.codebtors = codebtors;
    }

    public void setCollateral(Collateral collateral) {
        this.collateral = collateral;
    }

    public Set<PrnSecuredLoanItem> getItems() {
        return items;
    }

    public void setItems(Set<PrnSecuredLoanItem> items) {
        this.items = items;
    }

    public Set<PrnSecuredLoanSum> getSums() {
        return sums;
    }

    public void setSums(Set<PrnSecuredLoanSum> sums) {
        // Swaps the whole set reference; the container fields of the new elements are left
        // unchanged.
        this.sums = sums;
    }

    public Date getValidToForFutureReceivables() {
        return validToForFutureReceivables;
    }
}
