/*
 * Persists a new KafkaNotificationQueue that wraps each incoming KafkaTaskNotification. Base
 * fields are set first. A processing flag chosen by the notification's concrete type, cadastre
 * change or quittance offer, is then attached through the batch manager. Finally the queue is
 * saved and flushed, and any failure is logged and rethrown to the caller.
 */
package cz.talberia.colmanejb.notification;

import cz.talberia.colman.model.notifications.CadastreChangeKafkaTaskNotification;
import cz.talberia.colman.model.notifications.KafkaNotificationQueue;
import cz.talberia.colman.model.notifications.KafkaTaskNotification;
import cz.talberia.colman.model.notifications.QuittanceOfferKafkaTaskNotification;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.ejb.core.AbstractManager;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KafkaNotificationQueueManager is stateless EJB responsible for create KafkaNotificationQueue for CadastreChangeKafkaTaskNotification and QuittanceOfferKafkaTaskNotification.
 *
 */
@Stateless
@LocalBean
public class KafkaNotificationQueueManager extends AbstractManager {

    private static final Logger logger = LoggerFactory.getLogger(KafkaNotificationQueueManager.class.getName());

    @EJB
    private NotificationProcessingManager notificationProcessingManager;

    /**
     * Used only to attach a type-specific processing flag to the new queue.
     */
    @EJB
    private CSBatchManager batchManager;

    /**
     * Flag names passed to addProcessingFlag, one for each supported notification subtype.
     */
    private static final String CADASTRE_CHANGE = "CADASTRE_CHANGE";
    private static final String QUITTANCE_OFFER = "QUITTANCE_OFFER";

    /**
     * Creates a {@link KafkaNotificationQueue} for a {@link CadastreChangeKafkaTaskNotification} or {@link QuittanceOfferKafkaTaskNotification} notification
     *
     * @param kafkaTaskNotification notification to create queue for
     */
    public void createKafkaNotificationQueue(KafkaTaskNotification kafkaTaskNotification){
        try{
            KafkaNotificationQueue queue = new KafkaNotificationQueue();
            EntityUtil.setBaseFields(queue);
            queue.setKafkaTaskNotification(kafkaTaskNotification);
            // Notifications of any other subtype get no flag but are still saved.
            if (kafkaTaskNotification instanceof CadastreChangeKafkaTaskNotification){
                batchManager.addProcessingFlag(CADASTRE_CHANGE, queue);
            }
            else if (kafkaTaskNotification instanceof QuittanceOfferKafkaTaskNotification){
                batchManager.addProcessingFlag(QUITTANCE_OFFER, queue);
            }
            save(queue, MethodExecutionContextTreadLocal.get());
            // Flushing forces the insert to run within this call, so database errors reach the
            // catch below.
            getCrudManager().getEntityManager().flush();
            return;
        } catch (Exception exception){
            logger.error("Cannot save KafkaTaskNotification!", exception);
            throw exception;
        }
    }
}
