/*
 * Ties one document to one task notification through a row in CMS_TASK_NOTIFICATION_DOCUMENT that
 * holds both ids. This side owns the link, so calling setTaskNotification stores it, whereas
 * adding the row to TaskNotification's set does not.
 */
package cz.talberia.colman.model.notifications;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.documents.Document;
import javax.persistence.*;

/** A document attached to a task notification. */
@Entity
@Table(name = "CMS_TASK_NOTIFICATION_DOCUMENT")
public class TaskNotificationDocument extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Both links load lazily, and many rows may refer to the same document or the same
     * notification.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOCUMENT_ID")
    private Document document;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TASK_NOTIFICATION_ID")
    private TaskNotification taskNotification;

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public void setTaskNotification(TaskNotification taskNotification) {
        this.taskNotification = taskNotification;
    }
}
