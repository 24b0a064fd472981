package cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Loans", propOrder = {"loan", "totalAmount", "validToForFutureReceivables", "validToForOtherFutureRec"})
public class Loans {

    @XmlElement(name = "loan")
    protected List<Loan> loan;
    @XmlElement(name = "totalAmount")
    protected List<TotalAmountInCcy> totalAmount;
    @XmlElement(name = "validToForFutureReceivables")
    protected XMLGregorianCalendar validToForFutureReceivables;
    @XmlElement(name = "validToForOtherFutureRec")
    protected XMLGregorianCalendar validToForOtherFutureRec;

    public List<Loan> getLoan() {
        if (loan == null) {
            loan = new ArrayList<>();
        }
        return this.loan;
    }

    public List<TotalAmountInCcy> getTotalAmount() {
        if (totalAmount == null) {
            totalAmount = new ArrayList<>();
        }
        return this.totalAmount;
    }

    public XMLGregorianCalendar getValidToForFutureReceivables() {
        return validToForFutureReceivables;
    }

    public void setValidToForFutureReceivables(XMLGregorianCalendar value) {
        this.validToForFutureReceivables = value;
    }

    public XMLGregorianCalendar getValidToForOtherFutureRec() {
        return validToForOtherFutureRec;
    }

    public void setValidToForOtherFutureRec(XMLGregorianCalendar value) {
        this.validToForOtherFutureRec = value;
    }
}
