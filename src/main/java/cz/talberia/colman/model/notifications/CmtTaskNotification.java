/*
 * Adds an abbreviated name and an additional-attributes text to the base notification. Under the
 * single-table inheritance of TaskNotification, both columns live in CMS_TASK_NOTIFICATION and
 * stay null for rows of other kinds. The constant NotificationTypes.CMT points at this class.
 */
package cz.talberia.colman.model.notifications;

import javax.persistence.*;

/** A notification for the CMT system. */
@Entity
public class CmtTaskNotification extends TaskNotification {

    private static final long serialVersionUID = 1L;

    @Column(name = "ABBREVIATED_NAME")
    private String abbreviatedName;

    @Column(name = "ADDITIONAL_ATTRIBUTES")
    private String additionalAttributes;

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
}
