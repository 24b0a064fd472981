package cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyAccount", propOrder = {"accountNumber", "accountPrefix", "securityRegistrar"})
public class PropertyAccount {

    @XmlElement(name = "accountNumber")
    protected String accountNumber;
    @XmlElement(name = "accountPrefix")
    protected String accountPrefix;
    @XmlElement(name = "securityRegistrar")
    protected String securityRegistrar;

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

    public String getSecurityRegistrar() {
        return securityRegistrar;
    }

    public void setSecurityRegistrar(String value) {
        this.securityRegistrar = value;
    }
}
