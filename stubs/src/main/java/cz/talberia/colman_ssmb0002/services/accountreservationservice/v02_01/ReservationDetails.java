package cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReservationDetails", propOrder = {"blockageEndDate", "blockageStartDate", "collateralId", "operationType", "payeeNote", "transactionAmount", "transactionCurrency"})
public class ReservationDetails {

    @XmlElement(name = "blockageEndDate")
    protected XMLGregorianCalendar blockageEndDate;
    @XmlElement(name = "blockageStartDate")
    protected XMLGregorianCalendar blockageStartDate;
    @XmlElement(name = "collateralId")
    protected String collateralId;
    @XmlElement(name = "operationType")
    protected ENOperationType operationType;
    @XmlElement(name = "payeeNote")
    protected String payeeNote;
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

    public String getCollateralId() {
        return collateralId;
    }

    public void setCollateralId(String value) {
        this.collateralId = value;
    }

    public ENOperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(ENOperationType value) {
        this.operationType = value;
    }

    public String getPayeeNote() {
        return payeeNote;
    }

    public void setPayeeNote(String value) {
        this.payeeNote = value;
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
