/*
 * Stand-in for the WebDP framework's rate module (hu.appello.rate / rateapi, by Appello), which no
 * registry serves. Written for this module: only the members its code calls.
 */
package hu.appello.rate.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import hu.appello.webdp.model.annotation.WebdpModule;
import hu.appello.webdp.model.common.BaseEntity;

/** An exchange rate: value of one unit of a currency in the base currency, by rate type, valid from a day. */
@Entity
@Table(name = "RATE_RATE")
@WebdpModule("wdprate")
public class Rate extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "RATE_TYPE", nullable = false)
    private String rateType;

    @Column(name = "CURRENCY", nullable = false)
    private String currency;

    @Temporal(TemporalType.DATE)
    @Column(name = "VALID_FROM", nullable = false)
    private Date validFrom;

    @Column(name = "RATE_VALUE", precision = 19, scale = 6)
    private BigDecimal value;

    public String getRateType() {
        return rateType;
    }

    public void setRateType(String rateType) {
        this.rateType = rateType;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }
}
