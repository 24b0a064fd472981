/*
 * Verifies that LCDNotificationQueueManager gathers LCD notifications sharing a banker user name
 * and a main debtor cluid into one LCDNotificationQueue. The helper saves a collateral and a
 * notification for event 3034. The test queues two of them, then reads the single queue back by
 * debtor cluid, checking its request type and its id lists in queueing order.
 */
package cz.talberia.colmanejb.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.notifications.LCDNotificationQueue;
import cz.talberia.colman.model.notifications.LCDTaskNotification;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class LCDNotificationQueueManagerTest {

    /**
     * Builds and saves an LCD notification for the event with a fixed banker user name and debtor
     * cluid. Each call gets its own newly saved collateral, so two calls differ only in ids.
     */
    private static LCDTaskNotification notification(String eventId) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        LCDTaskNotification notification = new LCDTaskNotification();
        ContainerTestSupport.with(notification, "eventId", eventId);
        ContainerTestSupport.with(notification, "primaryEmployeeUserName", "t1.banker");
        ContainerTestSupport.with(notification, "mainDeptorCluid", "T1-DEBTOR-1");
        ContainerTestSupport.with(notification, "collateral", crud.save(new Collateral(), ContainerTestSupport.systemContext()));
        return crud.save(notification, ContainerTestSupport.systemContext());
    }

    @Test
    public void notificationsOfOneBankerAndDebtorGatherInOneQueue() throws Exception {
        LCDNotificationQueueManager bean = ContainerTestSupport.lookup("LCDNotificationQueueManager", LCDNotificationQueueManager.class);
        // The context goes into the thread local before any save or queue call.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        LCDTaskNotification first = notification("3034");
        LCDTaskNotification second = notification("3034");

        assertTrue(bean.createLCDNotificationQueue(first));
        assertTrue(bean.createLCDNotificationQueue(second));

        List<LCDNotificationQueue> queues = ContainerTestSupport.crud().runJPQLQuery(
                "select q from LCDNotificationQueue q where q.mainDeptorCluid = ?", LCDNotificationQueue.class, "T1-DEBTOR-1");
        // A single queue for both means the second call joined the first. Collateral and
        // notification ids are comma-joined in call order: collaterals 11 and 12 would read
        // "11,12".
        assertEquals(1, queues.size());
        assertEquals("REQ_COLLATERAL_AGREEMENT", ContainerTestSupport.field(queues.get(0), "requestType"));
        assertEquals(first.getCollateral().getId() + "," + second.getCollateral().getId(), queues.get(0).getCollateralList());
        assertEquals(first.getId() + "," + second.getId(), queues.get(0).getNotificationList());
    }
}
