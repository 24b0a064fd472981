package cz.talberia.colman.model;

import java.math.BigDecimal;
import java.util.Set;
import javax.persistence.*;

/** Base of a revenue booked against loans; the other loans' splits are revenues of the same kind. */
@MappedSuperclass
public abstract class AbstractRevenue<T> extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "AMOUNT", precision = 38, scale = 10)
    private BigDecimal amount;

    @Column(name = "AMOUNT_BCCY", precision = 38, scale = 10)
    private BigDecimal amountBccy;

    /** The splits of this revenue to the other loans. */
    public abstract Set<T> getOtherLoanSplits();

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
}
