package cz.talberia.backendservices.colman.collateralmanagingservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Receivable", propOrder = {"accountNumber", "accountPrefix", "bankCode", "receivableOwner"})
public class Receivable {

    @XmlElement(name = "accountNumber")
    protected String accountNumber;
    @XmlElement(name = "accountPrefix")
    protected String accountPrefix;
    @XmlElement(name = "bankCode")
    protected String bankCode;
    @XmlElement(name = "receivableOwner")
    protected ReceivableOwner receivableOwner;

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String value) {
        this.accountNumber = value;
    }

    public String getAccountPrefix() {
        return accountPrefix;
    }

    public void setAccountPrefix(String value) {
        this.accountPrefix = value;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String value) {
        this.bankCode = value;
    }

    public ReceivableOwner getReceivableOwner() {
        return receivableOwner;
    }

    public void setReceivableOwner(ReceivableOwner value) {
        this.receivableOwner = value;
    }
}
