/*
 * Abstract root entity of the DC cost-and-revenue hierarchy. JOINED inheritance stores these
 * shared columns in one table, and each subclass's own columns in a table joined to it by primary
 * key. It holds an amount, a second amount in AMOUNT_BCCY, a decision timestamp and a partner
 * link, each with a plain accessor and no checks.
 */
package cz.talberia.colman.model.workout;

import cz.talberia.colman.model.AbstractRevenue;
import cz.talberia.colman.model.partner.Partner;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class DCCostAndRevenue<T> extends AbstractRevenue<T> {

    private static final long serialVersionUID = 1L;

    @Column(name = "AMOUNT")
    private BigDecimal amount;

    @Column(name = "AMOUNT_BCCY")
    private BigDecimal amountBccy;

    /**
     * TIMESTAMP keeps the time of day as well as the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DECISION_DATE")
    private Date decisionDate;

    /**
     * Loaded lazily, possibly as a proxy, so reading it outside an open persistence context can
     * fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTNER_ID")
    private Partner partner;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountBccy() {
        return amountBccy;
    }

    public void setAmountBccy(BigDecimal amountBccy) {
        this.amountBccy = amountBccy;
    }

    public Date getDecisionDate() {
        return decisionDate;
    }

    public void setDecisionDate(Date decisionDate) {
        this.decisionDate = decisionDate;
    }

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }
}
