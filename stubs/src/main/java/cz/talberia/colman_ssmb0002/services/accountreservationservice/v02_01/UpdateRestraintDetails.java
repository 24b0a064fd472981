package cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateRestraintDetails", propOrder = {"blockageEndDate", "blockageStartDate", "payeeNote", "reservationReferenceNumber", "transactionAmount", "transactionCurrency"})
public class UpdateRestraintDetails {

    @XmlElement(name = "blockageEndDate")
    protected XMLGregorianCalendar blockageEndDate;
    @XmlElement(name = "blockageStartDate")
    protected XMLGregorianCalendar blockageStartDate;
    @XmlElement(name = "payeeNote")
    protected String payeeNote;
    @XmlElement(name = "reservationReferenceNumber")
    protected String reservationReferenceNumber;
    @XmlElement(name = "transactionAmount")
    protected BigDecimal transactionAmount;
    @XmlElement(name = "transactionCurrency")
    protected String transactionCurrency;

    public XMLGregorianCalendar getBlockageEndDate() {
        return blockageEndDate;
    }

    public void setBlockageEndDate(XMLGregorianCalendar value) {
        this.blockageEndDate = value;
    }

    public XMLGregorianCalendar getBlockageStartDate() {
        return blockageStartDate;
    }

    public void setBlockageStartDate(XMLGregorianCalendar value) {
        this.blockageStartDate = value;
    }

    public String getPayeeNote() {
        return payeeNote;
    }

    public void setPayeeNote(String value) {
        this.payeeNote = value;
    }

    public String getReservationReferenceNumber() {
        return reservationReferenceNumber;
    }

    public void setReservationReferenceNumber(String value) {
        this.reservationReferenceNumber = value;
    }

    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(BigDecimal value) {
        this.transactionAmount = value;
    }

    public String getTransactionCurrency() {
        return transactionCurrency;
    }

    public void setTransactionCurrency(String value) {
        this.transactionCurrency = value;
    }
}
