/*
 * Adds e-mail delivery data to the base notification: the recipient, a lazily loaded account
 * blockage, and that blockage's end date. Only the recipient can be read back through this class.
 */
package cz.talberia.colman.model.notifications;

import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
import java.util.Date;
import javax.persistence.*;

/** A notification sent by e-mail. */
@Entity
public class EmailTaskNotification extends TaskNotification {

    private static final long serialVersionUID = 1L;

    /**
     * The blockage is loaded on first access, which needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ACCOUNT_BLOCKAGE_ID")
    private AccountBlockage accountBlockage;

    /**
     * The end date sits in its own column, so it is not read from the linked blockage.
     */
    @Column(name = "BLOCKAGE_END_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date blockageEndDate;

    @Column(name = "EMAIL_TO")
    private String emailTo;

    public void setAccountBlockage(AccountBlockage accountBlockage) {
        this.accountBlockage = accountBlockage;
    }

    public void setBlockageEndDate(Date blockageEndDate) {
        this.blockageEndDate = blockageEndDate;
    }

    public String getEmailTo() {
        return emailTo;
    }

    public void setEmailTo(String emailTo) {
        this.emailTo = emailTo;
    }
}
