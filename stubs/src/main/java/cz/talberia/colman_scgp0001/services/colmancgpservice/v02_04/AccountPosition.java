package cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccountPosition", propOrder = {"accountBalance", "accountCurrency", "accountDisposableBalance", "accountNumber", "accountPrefix", "currentLoanBalance"})
public class AccountPosition {

    @XmlElement(name = "accountBalance")
    protected BigDecimal accountBalance;
    @XmlElement(name = "accountCurrency")
    protected String accountCurrency;
    @XmlElement(name = "accountDisposableBalance")
    protected BigDecimal accountDisposableBalance;
    @XmlElement(name = "accountNumber")
    protected String accountNumber;
    @XmlElement(name = "accountPrefix")
    protected String accountPrefix;
    @XmlElement(name = "currentLoanBalance")
    protected BigDecimal currentLoanBalance;

    public BigDecimal getAccountBalance() {
        return accountBalance;
    }

    public void setAccountBalance(BigDecimal value) {
        this.accountBalance = value;
    }

    public String getAccountCurrency() {
        return accountCurrency;
    }

    public void setAccountCurrency(String value) {
        this.accountCurrency = value;
    }

    public BigDecimal getAccountDisposableBalance() {
        return accountDisposableBalance;
    }

    public void setAccountDisposableBalance(BigDecimal value) {
        this.accountDisposableBalance = value;
    }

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

    public BigDecimal getCurrentLoanBalance() {
        return currentLoanBalance;
    }

    public void setCurrentLoanBalance(BigDecimal value) {
        this.currentLoanBalance = value;
    }
}
