package cz.talberia.colman_prnt_prnds0009.printingtemplates.corpaccountpledgeagreement.v02_01;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BankAccounts", propOrder = {"account"})
public class BankAccounts {

    @XmlElement(name = "account")
    protected List<BankAccount> account;

    public List<BankAccount> getAccount() {
        if (account == null) {
            account = new ArrayList<>();
        }
        return this.account;
    }
}
