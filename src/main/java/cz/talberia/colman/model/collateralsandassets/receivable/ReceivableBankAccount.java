/*
 * Persists a bank account attached to one ReceivableAsset: prefix, number and bank code, a free
 * description, and blockage data (an id, a description, and start and end timestamps).
 * calculateDescription builds a display string from the account parts on demand and leaves the
 * stored description untouched.
 */
package cz.talberia.colman.model.collateralsandassets.receivable;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.Date;
import javax.persistence.*;

@Entity
public class ReceivableBankAccount extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "BANK_ACCOUNT")
    private String bankAccount;

    @Column(name = "BANK_ACCOUNT_PREFIX")
    private String bankAccountPrefix;

    @Column(name = "BANK_CODE")
    private String bankCode;

    @Column(name = "BLOCKAGE_DESCRIPTION", length = 4000)
    private String blockageDescription;

    /**
     * TIMESTAMP keeps the time of day as well as the date, for both blockage dates.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "BLOCKAGE_END_DATE")
    private Date blockageEndDate;

    @Column(name = "BLOCKAGE_ID")
    private String blockageID;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "BLOCKAGE_START_DATE")
    private Date blockageStartDate;

    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    /**
     * This field owns the link that ReceivableAsset.bankAccounts mirrors. The asset's cascade
     * saves the account, but only this field decides which asset the account belongs to.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RECEIVEABLE_ID")
    private ReceivableAsset receiveable;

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

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getBlockageDescription() {
        return blockageDescription;
    }

    public void setBlockageDescription(String blockageDescription) {
        this.blockageDescription = blockageDescription;
    }

    public Date getBlockageEndDate() {
        return blockageEndDate;
    }

    public void setBlockageEndDate(Date blockageEndDate) {
        this.blockageEndDate = blockageEndDate;
    }

    public String getBlockageID() {
        return blockageID;
    }

    public void setBlockageID(String blockageID) {
        this.blockageID = blockageID;
    }

    public Date getBlockageStartDate() {
        return blockageStartDate;
    }

    public void setBlockageStartDate(Date blockageStartDate) {
        this.blockageStartDate = blockageStartDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ReceivableAsset getReceiveable() {
        return receiveable;
    }

    public void setReceiveable(ReceivableAsset receiveable) {
        this.receiveable = receiveable;
    }

    /** Prefix, number and bank code of the account, as written in the Czech form prefix-number/bank. */
    public String calculateDescription() {
        // Example: prefix 19, account 123456789 and bank code 0800 give 19-123456789/0800. Without
        // a prefix, the result starts at the account number.
        StringBuilder sb = new StringBuilder();
        // A null or empty prefix is left out together with its separator, and the bank code is
        // treated the same way.
        if (getBankAccountPrefix() != null && !getBankAccountPrefix().isEmpty()) {
            sb.append(getBankAccountPrefix()).append('-');
        }
        // For the account only null is checked, so a prefix and code with no account give
        // 19-/0800. With nothing set, the result is an empty string.
        if (getBankAccount() != null) {
            sb.append(getBankAccount());
        }
        if (getBankCode() != null && !getBankCode().isEmpty()) {
            sb.append('/').append(getBankCode());
        }
        return sb.toString();
    }
}
