/*
 * Persists alerts, each tied to one partner, with type, category, priority, message and comment
 * text, an active flag, a validity window and a duration with its unit. The alert's origin is kept
 * as a source system id plus that system's record id, and its creator as a plain string. Every
 * field is stored exactly as set; no method here derives, checks or links one value to another.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

/** A warning the CRM keeps on a client. */
@Entity
@Table(name = "CMS_CLIENT_ALERT")
public class ClientAlert extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Many-to-one and lazy, so a partner can carry any number of alerts, and the partner is
     * fetched only when first read.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTNER_ID")
    private Partner partner;

    @Column(name = "TYPE", length = 4000)
    private String type;

    @Column(name = "CATEGORY", length = 4000)
    private String category;

    /**
     * Nullable wrapper, so an alert can be active, inactive or of unknown state.
     */
    @Column(name = "ACTIVE")
    private Boolean active;

    /**
     * Stored with both date and time; nothing here keeps validFrom before expirationDate.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALID_FROM")
    private Date validFrom;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EXPIRATION_DATE")
    private Date expirationDate;

    /**
     * Exact decimal with up to 28 digits before the point and 10 after. For example, a duration of
     * 1.5 is held as 1.5000000000, not as a binary fraction.
     */
    @Column(name = "DURATION", precision = 38, scale = 10)
    private BigDecimal duration;

    /**
     * Kept apart from duration, so the number only makes sense together with this unit.
     * expirationDate is not computed from validFrom plus duration anywhere in this class.
     */
    @Column(name = "DURATION_UNIT", length = 4000)
    private String durationUnit;

    @Column(name = "CREATED_BY", length = 4000)
    private String createdBy;

    /**
     * Paired with sourceSystemRecordId; both are plain strings, and no uniqueness constraint is
     * declared on either here.
     */
    @Column(name = "SOURCE_SYSTEM_ID", length = 4000)
    private String sourceSystemId;

    @Column(name = "SOURCE_SYSTEM_RECORD_ID", length = 4000)
    private String sourceSystemRecordId;

    @Column(name = "ALERT_COMMENT", length = 4000)
    private String alertComment;

    @Column(name = "DIRECTIVE_NUMBER", length = 4000)
    private String directiveNumber;

    @Column(name = "MESSAGE", length = 4000)
    private String message;

    @Column(name = "PRIORITY", length = 4000)
    private String priority;

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public BigDecimal getDuration() {
        return duration;
    }

    public void setDuration(BigDecimal duration) {
        this.duration = duration;
    }

    public String getDurationUnit() {
        return durationUnit;
    }

    public void setDurationUnit(String durationUnit) {
        this.durationUnit = durationUnit;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getSourceSystemId() {
        return sourceSystemId;
    }

    public void setSourceSystemId(String sourceSystemId) {
        this.sourceSystemId = sourceSystemId;
    }

    public String getSourceSystemRecordId() {
        return sourceSystemRecordId;
    }

    public void setSourceSystemRecordId(String sourceSystemRecordId) {
        this.sourceSystemRecordId = sourceSystemRecordId;
    }

    public String getAlertComment() {
        return alertComment;
    }

    public void setAlertComment(String alertComment) {
        this.alertComment = alertComment;
    }

    public String getDirectiveNumber() {
        return directiveNumber;
    }

    public void setDirectiveNumber(String directiveNumber) {
        this.directiveNumber = directiveNumber;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }
}
