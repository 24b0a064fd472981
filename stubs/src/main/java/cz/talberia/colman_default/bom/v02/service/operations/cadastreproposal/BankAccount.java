package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BankAccount", propOrder = {"accountNumber", "accountPrefix", "bankCode", "payerParticipant"})
public class BankAccount {

    @XmlElement(name = "accountNumber")
    protected String accountNumber;
    @XmlElement(name = "accountPrefix")
    protected String accountPrefix;
    @XmlElement(name = "bankCode")
    protected String bankCode;
    @XmlElement(name = "payerParticipant")
    protected PartyId payerParticipant;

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

    public PartyId getPayerParticipant() {
        return payerParticipant;
    }

    public void setPayerParticipant(PartyId value) {
        this.payerParticipant = value;
    }
}
