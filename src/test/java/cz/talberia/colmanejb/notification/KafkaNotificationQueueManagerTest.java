/*
 * Checks that KafkaNotificationQueueManager turns a saved cadastre-change Kafka notification into
 * exactly one queue row linked to it by id. The method-execution context is put in the thread
 * local before both the save and the queue call.
 */
package cz.talberia.colmanejb.notification;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.notifications.CadastreChangeKafkaTaskNotification;
import cz.talberia.colman.model.notifications.KafkaNotificationQueue;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

public class KafkaNotificationQueueManagerTest {

    @Test
    public void cadastreChangeIsQueuedWithItsProcessingFlag() throws Exception {
        KafkaNotificationQueueManager bean = ContainerTestSupport.lookup("KafkaNotificationQueueManager", KafkaNotificationQueueManager.class);
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        CadastreChangeKafkaTaskNotification notification = ContainerTestSupport.crud().save(new CadastreChangeKafkaTaskNotification(),
                ContainerTestSupport.systemContext());

        bean.createKafkaNotificationQueue(notification);

        // Queue rows are looked up by the id of the linked notification. Processing flags form a
        // string of comma-prefixed entries, so a single CADASTRE_CHANGE flag reads
        // ",CADASTRE_CHANGE".
        List<KafkaNotificationQueue> queued = ContainerTestSupport.crud().runJPQLQuery(
                "select q from KafkaNotificationQueue q where q.kafkaTaskNotification.id = ?", KafkaNotificationQueue.class, notification.getId());
        assertEquals(1, queued.size());
        assertEquals(",CADASTRE_CHANGE", queued.get(0).getProcessingFlags());
    }
}
