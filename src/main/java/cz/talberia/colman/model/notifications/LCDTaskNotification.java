/*
 * Marks LCD notifications in the shared table and adds no columns beyond TaskNotification.
 */
package cz.talberia.colman.model.notifications;

import javax.persistence.*;

/** A notification for LCD. */
@Entity
public class LCDTaskNotification extends TaskNotification {

    private static final long serialVersionUID = 1L;
}
