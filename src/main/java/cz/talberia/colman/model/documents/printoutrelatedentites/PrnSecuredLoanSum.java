/*
 * JPA entity mapped to CMS_PRN_SECURED_LOAN_SUM that holds one total amount and its currency. It
 * belongs to a PrnSecuredLoansContainer through CONTAINER_ID. The container's sums set is mapped
 * by this class's container field, so setContainer is what writes the link.
 */
package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.math.BigDecimal;
import javax.persistence.*;

/** Printout values a printing converter reads for a document. */
@Entity
@Table(name = "CMS_PRN_SECURED_LOAN_SUM")
public class PrnSecuredLoanSum extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Owning side of PrnSecuredLoansContainer.sums and loaded lazily; adding this object to that
     * set alone stores no foreign key.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CONTAINER_ID")
    private PrnSecuredLoansContainer container;

    /**
     * The amount has no currency of its own; read it together with totalCurrency.
     */
    @Column(name = "TOTAL_AMOUNT")
    private BigDecimal totalAmount;

    @Column(name = "TOTAL_CURRENCY")
    private String totalCurrency;

    public void setContainer(PrnSecuredLoansContainer container) {
        this.container = container;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public String getTotalCurrency() {
        return totalCurrency;
    }
}
