/*
 * Maps one staged CRM client alert in CMS_CRM_NOTIFICATIONS_STAGE: its message, comment, category,
 * type, validity window, source ids and its insert, update and delete flags. The class has getters
 * only, so Java code can read a staged row but cannot change its fields through this class.
 */
package cz.talberia.colman.model.notifications;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.Date;
import javax.persistence.*;

/** Staged CRM client alert, read by the partner batch. */
@Entity
@Table(name = "CMS_CRM_NOTIFICATIONS_STAGE")
public class CrmNotificationsStage extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The flag is a boxed Boolean, so the column may hold NULL, and callers must allow getActive
     * to return null as well as false.
     */
    @Column(name = "ACTIVE")
    private Boolean active;

    @Column(name = "ALERT_COMMENT")
    private String alertComment;

    @Column(name = "CATEGORY")
    private String category;

    /**
     * The delete, insert and update flags are text columns, not booleans, and nothing in this
     * class limits the values they take.
     */
    @Column(name = "DELETE_FLAG")
    private String deleteFlag;

    @Column(name = "INSERT_FLAG")
    private String insertFlag;

    @Column(name = "MESSAGE")
    private String message;

    @Column(name = "SOURCE_ID")
    private String sourceId;

    @Column(name = "SOURCE_SYSTEM_ID")
    private String sourceSystemId;

    @Column(name = "TYPE")
    private String type;

    @Column(name = "UPDATE_FLAG")
    private String updateFlag;

    /**
     * validFrom and validTo keep both date and time, and nothing here checks that validFrom comes
     * before validTo.
     */
    @Column(name = "VALID_FROM")
    @Temporal(TemporalType.TIMESTAMP)
    private Date validFrom;

    @Column(name = "VALID_TO")
    @Temporal(TemporalType.TIMESTAMP)
    private Date validTo;

    public Boolean getActive() {
        return active;
    }

    public String getAlertComment() {
        return alertComment;
    }

    public String getCategory() {
        return category;
    }

    public String getDeleteFlag() {
        return deleteFlag;
    }

    public String getInsertFlag() {
        return insertFlag;
    }

    public String getMessage() {
        return message;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getSourceSystemId() {
        return sourceSystemId;
    }

    public String getType() {
        return type;
    }

    public String getUpdateFlag() {
        return updateFlag;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }
}
