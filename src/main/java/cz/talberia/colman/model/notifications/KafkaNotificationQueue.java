/*
 * Maps one row of CMS_KAFKA_NOTIFICATION_QUEUE. The row holds nothing beyond a link to one Kafka
 * task notification.
 */
package cz.talberia.colman.model.notifications;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** A row of the queue of notifications for Kafka. */
@Entity
@Table(name = "CMS_KAFKA_NOTIFICATION_QUEUE")
public class KafkaNotificationQueue extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * As a many-to-one, several queue rows may point at the same notification; it is loaded
     * lazily, on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "KAFKA_TASK_NOTIFICATION_ID")
    private KafkaTaskNotification kafkaTaskNotification;

    public void setKafkaTaskNotification(KafkaTaskNotification kafkaTaskNotification) {
        this.kafkaTaskNotification = kafkaTaskNotification;
    }
}
