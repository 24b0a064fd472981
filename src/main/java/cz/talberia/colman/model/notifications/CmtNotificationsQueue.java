/*
 * Maps one row of CMS_CMT_NOTIFICATIONS_QUEUE. A row holds a notification's contract, collateral,
 * control, product, amount and date data as flat columns instead of links to other entities. Only
 * the amount, the due date and the usage-termination date can be read back through this class;
 * every other column has a setter only, so through this class those columns can be written but not
 * read. Any other columns or identity come from CSDynamicBaseEntity.
 */
package cz.talberia.colman.model.notifications;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

/** A row of the queue of notifications for CMT. */
@Entity
@Table(name = "CMS_CMT_NOTIFICATIONS_QUEUE")
public class CmtNotificationsQueue extends CSDynamicBaseEntity {

    /**
     * The version id is fixed, so serialized instances stay readable after recompiles that keep
     * the field layout compatible.
     */
    private static final long serialVersionUID = 1L;

    @Column(name = "ABBREVIATED_NAME")
    private String abbreviatedName;

    @Column(name = "ACCOUNT_PREMIUM_PAYMENT")
    private String accountPremiumPayment;

    @Column(name = "ADDITIONAL_ATTRIBUTES")
    private String additionalAttributes;

    /**
     * No precision or scale is declared, so the column's own definition decides how many digits of
     * an amount survive a save and a reload.
     */
    @Column(name = "AMOUNT")
    private BigDecimal amount;

    /**
     * The client id is kept as plain text and no join to a partner entity is mapped, so nothing
     * here checks that it refers to an existing client.
     */
    @Column(name = "CLUID")
    private String cluid;

    /**
     * Both collateral ids are BigDecimal values in plain columns, not relations, so loading a row
     * never loads the collateral or its control.
     */
    @Column(name = "COLLATERAL_CONTROL_ID")
    private BigDecimal collateralControlId;

    @Column(name = "COLLATERAL_ID")
    private BigDecimal collateralId;

    /**
     * TIMESTAMP keeps the time of day as well as the date, and the two other date columns below
     * are mapped the same way.
     */
    @Column(name = "COMPLETION_DATE_FROM_CONTRACT")
    @Temporal(TemporalType.TIMESTAMP)
    private Date completionDateFromContract;

    @Column(name = "CONTRACT_NUMBER")
    private String contractNumber;

    @Column(name = "CONTROL_SUBTYPE")
    private String controlSubtype;

    @Column(name = "CONTROL_TYPE")
    private String controlType;

    @Column(name = "CURRENCY")
    private String currency;

    @Column(name = "DATE_OF_USAGE_TERMINATION")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateOfUsageTermination;

    @Column(name = "DUE_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dueDate;

    /**
     * This id is text, unlike the long id that the ENTITY_ID column of CMS_TASK_NOTIFICATION
     * holds.
     */
    @Column(name = "ENTITY_ID")
    private String entityId;

    @Column(name = "EVENT_ID")
    private String eventId;

    /**
     * The link is stored as free text, and nothing here checks its form.
     */
    @Column(name = "LINK")
    private String link;

    @Column(name = "PRODUCT_LIST")
    private String productList;

    @Column(name = "PRODUCT_TYPE")
    private String productType;

    @Column(name = "TASK_NOTE")
    private String taskNote;

    public void setAbbreviatedName(String abbreviatedName) {
        this.abbreviatedName = abbreviatedName;
    }

    public void setAccountPremiumPayment(String accountPremiumPayment) {
        this.accountPremiumPayment = accountPremiumPayment;
    }

    public void setAdditionalAttributes(String additionalAttributes) {
        this.additionalAttributes = additionalAttributes;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setCluid(String cluid) {
        this.cluid = cluid;
    }

    public void setCollateralControlId(BigDecimal collateralControlId) {
        this.collateralControlId = collateralControlId;
    }

    public void setCollateralId(BigDecimal collateralId) {
        this.collateralId = collateralId;
    }

    public void setCompletionDateFromContract(Date completionDateFromContract) {
        this.completionDateFromContract = completionDateFromContract;
    }

    public void setContractNumber(String contractNumber) {
        this.contractNumber = contractNumber;
    }

    public void setControlSubtype(String controlSubtype) {
        this.controlSubtype = controlSubtype;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Date getDateOfUsageTermination() {
        return dateOfUsageTermination;
    }

    public void setDateOfUsageTermination(Date dateOfUsageTermination) {
        this.dateOfUsageTermination = dateOfUsageTermination;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setProductList(String productList) {
        this.productList = productList;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setTaskNote(String taskNote) {
        this.taskNote = taskNote;
    }
}
