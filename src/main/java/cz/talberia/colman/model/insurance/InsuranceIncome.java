/*
 * Maps one income record tied to an insurance event: amounts paid to the client and amounts
 * received, each with a BCCY twin, a currency, two dates and a note. It has no @Table, so JPA
 * names the table after the entity. It has no reference back to Insurance: insurances reach it
 * through the join table that Insurance owns, so one record may serve several insurances.
 */
package cz.talberia.colman.model.insurance;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

@Entity
public class InsuranceIncome extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Each amount and its BCCY twin are separate columns. Nothing here converts between them, so
     * callers set both, and either may be null.
     */
    @Column(name = "AMOUNT_PAID_TO_CLIENT_BCCY")
    private BigDecimal amountPaidToClientBccy;

    @Column(name = "AMOUNT_RECEIVED_BY_CS")
    private BigDecimal amountReceivedByCs;

    @Column(name = "AMOUNT_RECEIVED_BY_CS_BCCY")
    private BigDecimal amountReceivedByCsBccy;

    /**
     * A single currency column for the whole record.
     */
    @Column(name = "CURRENCY")
    private String currency;

    /**
     * Both dates are TIMESTAMP and independent of each other; nothing checks their order.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATE_OF_INSURANCE_EVENT")
    private Date dateOfInsuranceEvent;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATE_OF_REALIZATION")
    private Date dateOfRealization;

    @Column(name = "INSURANCE_AMOUNT_PAID_TO_CLIENT")
    private BigDecimal insuranceAmountPaidToClient;

    /**
     * The column length limits the note to 4000 characters.
     */
    @Column(name = "NOTE", length = 4000)
    private String note;

    public BigDecimal getAmountPaidToClientBccy() {
        return amountPaidToClientBccy;
    }

    public void setAmountPaidToClientBccy(BigDecimal amountPaidToClientBccy) {
        this.amountPaidToClientBccy = amountPaidToClientBccy;
    }

    public BigDecimal getAmountReceivedByCs() {
        return amountReceivedByCs;
    }

    public void setAmountReceivedByCs(BigDecimal amountReceivedByCs) {
        this.amountReceivedByCs = amountReceivedByCs;
    }

    public BigDecimal getAmountReceivedByCsBccy() {
        return amountReceivedByCsBccy;
    }

    public void setAmountReceivedByCsBccy(BigDecimal amountReceivedByCsBccy) {
        this.amountReceivedByCsBccy = amountReceivedByCsBccy;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Date getDateOfInsuranceEvent() {
        return dateOfInsuranceEvent;
    }

    public void setDateOfInsuranceEvent(Date dateOfInsuranceEvent) {
        this.dateOfInsuranceEvent = dateOfInsuranceEvent;
    }

    public Date getDateOfRealization() {
        return dateOfRealization;
    }

    public void setDateOfRealization(Date dateOfRealization) {
        this.dateOfRealization = dateOfRealization;
    }

    public BigDecimal getInsuranceAmountPaidToClient() {
        return insuranceAmountPaidToClient;
    }

    public void setInsuranceAmountPaidToClient(BigDecimal insuranceAmountPaidToClient) {
        this.insuranceAmountPaidToClient = insuranceAmountPaidToClient;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
