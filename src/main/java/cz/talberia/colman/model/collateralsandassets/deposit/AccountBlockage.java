/*
 * Maps one blockage on a deposit account: its id, description, start and end times, claim value,
 * the deposit it belongs to and the task notifications tied to it. It is the owning side of the
 * link to DepositAsset, whose accountBlockages set is mapped by the deposit field here.
 */
package cz.talberia.colman.model.collateralsandassets.deposit;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.notifications.TaskNotification;
import java.math.BigDecimal;
import java.util.*;
import java.util.Date;
import javax.persistence.*;

@Entity
public class AccountBlockage extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "BLOCKAGE_DESCRIPTION", length = 4000)
    private String blockageDescription;

    /**
     * No check keeps the end after the start, and either date can be null.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "BLOCKAGE_END_DATE")
    private Date blockageEndDate;

    @Column(name = "BLOCKAGE_ID")
    private String blockageID;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "BLOCKAGE_START_DATE")
    private Date blockageStartDate;

    @Column(name = "CLAIM_VALUE")
    private BigDecimal claimValue;

    /**
     * Owning side: setting this field is what writes DEPOSIT_ID; adding the blockage only to the
     * deposit's set stores nothing.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DEPOSIT_ID")
    private DepositAsset deposit;

    /**
     * Owning many-to-many through the named join table with default join column names; there is no
     * cascade, so notifications added here must already be persisted.
     */
    @ManyToMany
    @JoinTable(name = "CMS_ACCOUNT_BLOCKAGE_TASK_NOTIFICATIONS")
    private Set<TaskNotification> taskNotifications = new HashSet<>();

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

    public BigDecimal getClaimValue() {
        return claimValue;
    }

    public void setClaimValue(BigDecimal claimValue) {
        this.claimValue = claimValue;
    }

    public DepositAsset getDeposit() {
        return deposit;
    }

    public void setDeposit(DepositAsset deposit) {
        this.deposit = deposit;
    }

    public Set<TaskNotification> getTaskNotifications() {
        return taskNotifications;
    }

    public void setTaskNotifications(Set<TaskNotification> taskNotifications) {
        this.taskNotifications = taskNotifications;
    }
}
