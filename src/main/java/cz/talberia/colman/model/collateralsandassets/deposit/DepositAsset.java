/*
 * Maps a deposit account used as collateral: account number and prefix, IBAN, bank, owner, flags,
 * the data of a blockage over the whole account, and the set of individual blockages. Envers
 * audits the columns but not the blockage set. The class only stores values and does not reconcile
 * the whole-account blockage fields with blockWholeAccount or with the individual blockages.
 */
package cz.talberia.colman.model.collateralsandassets.deposit;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.partner.AccountOwner;
import cz.talberia.colman.model.partner.DepositBank;
import java.util.*;
import java.util.Date;
import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class DepositAsset extends CollateralAsset {

    private static final long serialVersionUID = 1L;

    /**
     * Inverse side mapped by AccountBlockage.deposit, so a blockage is linked by setting its
     * deposit field; changes made only to this set are not written. With no cascade, blockages are
     * saved on their own.
     */
    @NotAudited
    @OneToMany(mappedBy = "deposit")
    private Set<AccountBlockage> accountBlockages = new HashSet<>();

    // The default owner (CollateralAssetManagerBean.assetDefaultValues) is saved with the asset.
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "ACCOUNT_OVNER_ID")
    private AccountOwner accountOvner;

    /**
     * Lazy reference with no cascade, so the bank must already be a persisted entity, unlike the
     * owner above, which is cascaded.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "BANK_ID")
    private DepositBank bank;

    /**
     * Prefix and account number are separate columns and the IBAN is a third; none is built from
     * the others here.
     */
    @Column(name = "BANK_ACCOUNT")
    private String bankAccount;

    @Column(name = "BANK_ACCOUNT_PREFIX")
    private String bankAccountPrefix;

    /**
     * Boxed so it can be null; the whole-account blockage id and dates below are neither cleared
     * nor required when this flag changes.
     */
    @Column(name = "BLOCK_WHOLE_ACCOUNT")
    private Boolean blockWholeAccount;

    @Column(name = "FOREIGN_ACCOUNT")
    private Boolean foreignAccount;

    @Column(name = "IBAN")
    private String iban;

    /**
     * Stored with time of day; nothing orders the start before the end.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "WHOLE_ACCOUNT_BLOCKAGE_END_DATE")
    private Date wholeAccountBlockageEndDate;

    @Column(name = "WHOLE_ACCOUNT_BLOCKAGE_ID")
    private String wholeAccountBlockageID;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "WHOLE_ACCOUNT_BLOCKAGE_START_DATE")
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

    public Boolean getBlockWholeAccount() {
        return blockWholeAccount;
    }

    public void setBlockWholeAccount(Boolean blockWholeAccount) {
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
