/*
 * Partner role marked BOE_AVAL that ties a role to a bill of exchange asset. It also records the
 * aval amount, its currency and a sequence number. Every column carries the BOE_AVAL_ prefix,
 * which keeps it apart from the other BOE roles' columns.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import java.math.BigDecimal;
import javax.persistence.*;

@Entity
@DiscriminatorValue("BOE_AVAL")
public class BoeAval extends PartnerRole {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "BOE_AVAL_BILL_OF_EXCHANGE_ID")
    private BillOfExchangeAsset billOfExchange;

    /**
     * Precision 38 with scale 10 leaves 28 digits before the decimal point and 10 after, so 1234.5
     * is stored as 1234.5000000000.
     */
    @Column(name = "BOE_AVAL_AVAL_AMOUNT", precision = 38, scale = 10)
    private BigDecimal avalAmount;

    /**
     * The currency is free text of up to 4000 characters, and nothing here checks it against a
     * list of codes.
     */
    @Column(name = "BOE_AVAL_CURRENCY", length = 4000)
    private String currency;

    /**
     * The sequence number is held in a decimal column of the same 38,10 shape, so the column
     * allows fractional digits.
     */
    @Column(name = "BOE_AVAL_SEQ_OF_AVAL", precision = 38, scale = 10)
    private BigDecimal seqOfAval;

    public BillOfExchangeAsset getBillOfExchange() {
        return billOfExchange;
    }

    public void setBillOfExchange(BillOfExchangeAsset billOfExchange) {
        this.billOfExchange = billOfExchange;
    }

    public BigDecimal getAvalAmount() {
        return avalAmount;
    }

    public void setAvalAmount(BigDecimal avalAmount) {
        this.avalAmount = avalAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public BigDecimal getSeqOfAval() {
        return seqOfAval;
    }

    public void setSeqOfAval(BigDecimal seqOfAval) {
        this.seqOfAval = seqOfAval;
    }
}
