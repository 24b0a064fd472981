package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Loan", propOrder = {"loanLimit", "loanid", "logicalProductCode"})
public class Loan {

    @XmlElement(name = "loanLimit")
    protected LoanLimit loanLimit;
    @XmlElement(name = "loanid")
    protected ProductInstanceId loanid;
    @XmlElement(name = "logicalProductCode")
    protected String logicalProductCode;

    public LoanLimit getLoanLimit() {
        return loanLimit;
    }

    public void setLoanLimit(LoanLimit value) {
        this.loanLimit = value;
    }

    public ProductInstanceId getLoanid() {
        return loanid;
    }

    public void setLoanid(ProductInstanceId value) {
        this.loanid = value;
    }

    public String getLogicalProductCode() {
        return logicalProductCode;
    }

    public void setLogicalProductCode(String value) {
        this.logicalProductCode = value;
    }
}
