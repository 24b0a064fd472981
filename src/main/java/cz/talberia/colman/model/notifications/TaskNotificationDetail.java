/*
 * Maps one detail line in CMS_TASK_NOTIFICATION_DETAIL. Its taskNotification field owns the
 * TASK_NOTIFICATION_ID link that TaskNotification.details only mirrors, so calling
 * setTaskNotification is what stores the connection.
 */
package cz.talberia.colman.model.notifications;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** A detail line of a task notification. */
@Entity
@Table(name = "CMS_TASK_NOTIFICATION_DETAIL")
public class TaskNotificationDetail extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TASK_NOTIFICATION_ID")
    private TaskNotification taskNotification;

    public void setTaskNotification(TaskNotification taskNotification) {
        this.taskNotification = taskNotification;
    }
}
