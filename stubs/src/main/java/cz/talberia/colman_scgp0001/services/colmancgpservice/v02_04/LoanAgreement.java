package cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoanAgreement", propOrder = {"loanAmount", "overdraftFlexibleIndex"})
public class LoanAgreement {

    @XmlElement(name = "loanAmount")
    protected BigDecimal loanAmount;
    @XmlElement(name = "overdraftFlexibleIndex")
    protected Boolean overdraftFlexibleIndex;

    public BigDecimal getLoanAmount() {
        return loanAmount;
    }

    public void setLoanAmount(BigDecimal value) {
        this.loanAmount = value;
    }

    public Boolean isOverdraftFlexibleIndex() {
        return overdraftFlexibleIndex;
    }

    public void setOverdraftFlexibleIndex(Boolean value) {
        this.overdraftFlexibleIndex = value;
    }
}
