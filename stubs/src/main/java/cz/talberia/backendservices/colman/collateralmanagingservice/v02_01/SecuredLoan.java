package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SecuredLoan", propOrder = {"loanId"})
public class SecuredLoan {

    @XmlElement(name = "loanId")
    protected ProductInstanceId loanId;

    public ProductInstanceId getLoanId() {
        return loanId;
    }

    public void setLoanId(ProductInstanceId value) {
        this.loanId = value;
    }
}
