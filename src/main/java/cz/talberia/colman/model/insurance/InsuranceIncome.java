package cz.talberia.colman.model.insurance;

import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

@Entity
public class InsuranceIncome extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    private BigDecimal amountPaidToClientBccy;

    private BigDecimal amountReceivedByCs;

    private BigDecimal amountReceivedByCsBccy;

    private String currency;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateOfInsuranceEvent;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateOfRealization;

    private BigDecimal insuranceAmountPaidToClient;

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
