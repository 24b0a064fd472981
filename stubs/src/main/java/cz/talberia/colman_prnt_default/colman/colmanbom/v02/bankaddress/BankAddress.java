package cz.talberia.colman_prnt_default.colman.colmanbom.v02.bankaddress;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BankAddress", propOrder = {"bankAddress"})
public class BankAddress {

    @XmlElement(name = "bankAddress")
    protected String bankAddress;

    public String getBankAddress() {
        return bankAddress;
    }

    public void setBankAddress(String value) {
        this.bankAddress = value;
    }
}
