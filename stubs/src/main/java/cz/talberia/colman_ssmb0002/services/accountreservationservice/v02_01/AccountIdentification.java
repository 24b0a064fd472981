package cz.talberia.colman_ssmb0002.services.accountreservationservice.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccountIdentification", propOrder = {"accountNumber", "accountPrefix"})
public class AccountIdentification {

    @XmlElement(name = "accountNumber")
    protected String accountNumber;
    @XmlElement(name = "accountPrefix")
    protected String accountPrefix;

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
}
