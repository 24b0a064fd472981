package cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Account", propOrder = {"bankAccount", "bankAccountPrefix"})
public class Account {

    @XmlElement(name = "bankAccount")
    protected String bankAccount;
    @XmlElement(name = "bankAccountPrefix")
    protected String bankAccountPrefix;

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String value) {
        this.bankAccount = value;
    }

    public String getBankAccountPrefix() {
        return bankAccountPrefix;
    }

    public void setBankAccountPrefix(String value) {
        this.bankAccountPrefix = value;
    }
}
