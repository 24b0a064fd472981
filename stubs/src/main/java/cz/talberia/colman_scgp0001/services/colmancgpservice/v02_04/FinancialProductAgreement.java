package cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FinancialProductAgreement", propOrder = {"accountPosition", "loanAgreement"})
public class FinancialProductAgreement {

    @XmlElement(name = "accountPosition")
    protected AccountPosition accountPosition;
    @XmlElement(name = "loanAgreement")
    protected LoanAgreement loanAgreement;

    public AccountPosition getAccountPosition() {
        return accountPosition;
    }

    public void setAccountPosition(AccountPosition value) {
        this.accountPosition = value;
    }

    public LoanAgreement getLoanAgreement() {
        return loanAgreement;
    }

    public void setLoanAgreement(LoanAgreement value) {
        this.loanAgreement = value;
    }
}
