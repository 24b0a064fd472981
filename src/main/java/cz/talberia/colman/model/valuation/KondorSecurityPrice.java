/*
 * Persists a security price with its ISIN and currency code, as one row per instance.
 */
package cz.talberia.colman.model.valuation;

import hu.appello.webdp.model.common.BaseEntity;
import java.math.BigDecimal;
import javax.persistence.*;

@Entity
public class KondorSecurityPrice extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "ISIN")
    private String isin;

    @Column(name = "CURRENCY")
    private String currency;

    /**
     * Precision 24 with scale 10 leaves 14 digits before the point: a price with 14 integer digits
     * fits and one with 15 does not.
     */
    @Column(name = "PRICE", precision = 24, scale = 10)
    private BigDecimal price;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }
}
