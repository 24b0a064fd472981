package cz.talberia.colman.model;

import java.math.BigDecimal;
import java.util.Set;
import javax.persistence.*;

/** Base of a revenue booked against loans (a realization revenue, also of a daughter company); the other loans' splits are revenues of the same kind. */
@MappedSuperclass
public abstract class AbstractRevenue<T> extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    public abstract BigDecimal getAmount();

    /** The amount in the base currency. */
    public abstract void setAmountBccy(BigDecimal amountBccy);

    /** The splits of this revenue to the other loans. */
    public abstract Set<T> getOtherLoanSplits();
}
