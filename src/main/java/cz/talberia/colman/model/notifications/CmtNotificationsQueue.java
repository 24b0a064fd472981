package cz.talberia.colman.model.notifications;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

@Entity
@Table(name = "CMS_CMT_NOTIFICATIONS_QUEUE")
public class CmtNotificationsQueue extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "ABBREVIATED_NAME")
    private String abbreviatedName;

    @Column(name = "ADDITIONAL_ATTRIBUTES")
    private String additionalAttributes;

    @Column(name = "AMOUNT")
    private BigDecimal amount;

    @Column(name = "COLLATERAL_CONTROL_ID")
    private BigDecimal collateralControlId;

    @Column(name = "COLLATERAL_ID")
    private BigDecimal collateralId;

    @Column(name = "CONTRACT_NUMBER")
    private String contractNumber;

    @Column(name = "CONTROL_SUBTYPE")
    private String controlSubtype;

    @Column(name = "CONTROL_TYPE")
    private String controlType;

    @Column(name = "DATE_OF_USAGE_TERMINATION")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateOfUsageTermination;

    @Column(name = "DUE_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dueDate;

    @Column(name = "ENTITY_ID")
    private String entityId;

    @Column(name = "EVENT_ID")
    private String eventId;

    @Column(name = "LINK")
    private String link;

    @Column(name = "PRODUCT_LIST")
    private String productList;

    @Column(name = "PRODUCT_TYPE")
    private String productType;

    @Column(name = "TASK_NOTE")
    private String taskNote;

    public String getAbbreviatedName() {
        return abbreviatedName;
    }

    public void setAbbreviatedName(String abbreviatedName) {
        this.abbreviatedName = abbreviatedName;
    }

    public String getAdditionalAttributes() {
        return additionalAttributes;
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

    public BigDecimal getCollateralControlId() {
        return collateralControlId;
    }

    public void setCollateralControlId(BigDecimal collateralControlId) {
        this.collateralControlId = collateralControlId;
    }

    public BigDecimal getCollateralId() {
        return collateralId;
    }

    public void setCollateralId(BigDecimal collateralId) {
        this.collateralId = collateralId;
    }

    public String getContractNumber() {
        return contractNumber;
    }

    public void setContractNumber(String contractNumber) {
        this.contractNumber = contractNumber;
    }

    public String getControlSubtype() {
        return controlSubtype;
    }

    public void setControlSubtype(String controlSubtype) {
        this.controlSubtype = controlSubtype;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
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

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getProductList() {
        return productList;
    }

    public void setProductList(String productList) {
        this.productList = productList;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getTaskNote() {
        return taskNote;
    }

    public void setTaskNote(String taskNote) {
        this.taskNote = taskNote;
    }
}
