package cz.talberia.colman.model.collateralsandassets.deposit;

import cz.talberia.colman.model.partner.AccountOwner;
import cz.talberia.colman.model.partner.DepositBank;
import java.util.*;
import java.util.Date;
import javax.persistence.*;

@Entity
public class DepositAsset extends cz.talberia.colman.model.collateralsandassets.CollateralAsset {

    private static final long serialVersionUID = 1L;

    @OneToMany(mappedBy = "deposit")
    private Set<AccountBlockage> accountBlockages = new HashSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    private AccountOwner accountOvner;

    @ManyToOne(fetch = FetchType.LAZY)
    private DepositBank bank;

    private String bankAccount;

    private String bankAccountPrefix;

    private String blockWholeAccount;

    private Boolean foreignAccount;

    private String iban;

    @Temporal(TemporalType.TIMESTAMP)
    private Date wholeAccountBlockageEndDate;

    private String wholeAccountBlockageID;

    @Temporal(TemporalType.TIMESTAMP)
    private Date wholeAccountBlockageStartDate;

    public Set<AccountBlockage> getAccountBlockages() {
        return accountBlockages;
    }

    public void setAccountBlockages(Set<AccountBlockage> accountBlockages) {
        this.accountBlockages = accountBlockages;
    }

    public AccountOwner getAccountOvner() {
        return accountOvner;
    }

    public void setAccountOvner(AccountOwner accountOvner) {
        this.accountOvner = accountOvner;
    }

    public DepositBank getBank() {
        return bank;
    }

    public void setBank(DepositBank bank) {
        this.bank = bank;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getBankAccountPrefix() {
        return bankAccountPrefix;
    }

    public void setBankAccountPrefix(String bankAccountPrefix) {
        this.bankAccountPrefix = bankAccountPrefix;
    }

    public String getBlockWholeAccount() {
        return blockWholeAccount;
    }

    public void setBlockWholeAccount(String blockWholeAccount) {
        this.blockWholeAccount = blockWholeAccount;
    }

    public Boolean getForeignAccount() {
        return foreignAccount;
    }

    public void setForeignAccount(Boolean foreignAccount) {
        this.foreignAccount = foreignAccount;
    }

    public String getIban() {
        return iban;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public Date getWholeAccountBlockageEndDate() {
        return wholeAccountBlockageEndDate;
    }

    public void setWholeAccountBlockageEndDate(Date wholeAccountBlockageEndDate) {
        this.wholeAccountBlockageEndDate = wholeAccountBlockageEndDate;
    }

    public String getWholeAccountBlockageID() {
        return wholeAccountBlockageID;
    }

    public void setWholeAccountBlockageID(String wholeAccountBlockageID) {
        this.wholeAccountBlockageID = wholeAccountBlockageID;
    }

    public Date getWholeAccountBlockageStartDate() {
        return wholeAccountBlockageStartDate;
    }

    public void setWholeAccountBlockageStartDate(Date wholeAccountBlockageStartDate) {
        this.wholeAccountBlockageStartDate = wholeAccountBlockageStartDate;
    }
}
