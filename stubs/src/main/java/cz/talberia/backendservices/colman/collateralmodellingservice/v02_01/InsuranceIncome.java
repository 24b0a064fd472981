package cz.talberia.backendservices.colman.collateralmodellingservice.v02_01;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InsuranceIncome", propOrder = {"amountPaidToClient", "amountPaidToClientBccy", "amountReceivedByCs", "amountReceivedByCsBccy", "dateOfInsuranceEvent", "dateOfRealization", "indemnityCurrency", "indemnityNote"})
public class InsuranceIncome {

    @XmlElement(name = "amountPaidToClient")
    protected BigDecimal amountPaidToClient;
    @XmlElement(name = "amountPaidToClientBccy")
    protected BigDecimal amountPaidToClientBccy;
    @XmlElement(name = "amountReceivedByCs")
    protected BigDecimal amountReceivedByCs;
    @XmlElement(name = "amountReceivedByCsBccy")
    protected BigDecimal amountReceivedByCsBccy;
    @XmlElement(name = "dateOfInsuranceEvent")
    protected XMLGregorianCalendar dateOfInsuranceEvent;
    @XmlElement(name = "dateOfRealization")
    protected XMLGregorianCalendar dateOfRealization;
    @XmlElement(name = "indemnityCurrency")
    protected String indemnityCurrency;
    @XmlElement(name = "indemnityNote")
    protected String indemnityNote;

    public BigDecimal getAmountPaidToClient() {
        return amountPaidToClient;
    }

    public void setAmountPaidToClient(BigDecimal value) {
        this.amountPaidToClient = value;
    }

    public BigDecimal getAmountPaidToClientBccy() {
        return amountPaidToClientBccy;
    }

    public void setAmountPaidToClientBccy(BigDecimal value) {
        this.amountPaidToClientBccy = value;
    }

    public BigDecimal getAmountReceivedByCs() {
        return amountReceivedByCs;
    }

    public void setAmountReceivedByCs(BigDecimal value) {
        this.amountReceivedByCs = value;
    }

    public BigDecimal getAmountReceivedByCsBccy() {
        return amountReceivedByCsBccy;
    }

    public void setAmountReceivedByCsBccy(BigDecimal value) {
        this.amountReceivedByCsBccy = value;
    }

    public XMLGregorianCalendar getDateOfInsuranceEvent() {
        return dateOfInsuranceEvent;
    }

    public void setDateOfInsuranceEvent(XMLGregorianCalendar value) {
        this.dateOfInsuranceEvent = value;
    }

    public XMLGregorianCalendar getDateOfRealization() {
        return dateOfRealization;
    }

    public void setDateOfRealization(XMLGregorianCalendar value) {
        this.dateOfRealization = value;
    }

    public String getIndemnityCurrency() {
        return indemnityCurrency;
    }

    public void setIndemnityCurrency(String value) {
        this.indemnityCurrency = value;
    }

    public String getIndemnityNote() {
        return indemnityNote;
    }

    public void setIndemnityNote(String value) {
        this.indemnityNote = value;
    }
}
