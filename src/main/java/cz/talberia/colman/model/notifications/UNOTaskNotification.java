/*
 * Marks UNO notifications in the shared table and adds no columns of its own.
 */
package cz.talberia.colman.model.notifications;

import javax.persistence.*;

/** A UNO notification. */
@Entity
public class UNOTaskNotification extends TaskNotification {

    private static final long serialVersionUID = 1L;
}
