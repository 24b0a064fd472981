/*
 * Sends workflow notifications for event 3026 to CpsNotificationsQueueManager and checks the
 * queues stored per main debtor. Each send builds a requirement with one loan product and one
 * collateral and turns it into XML with CPSNotificationUtils. It then stores a notification linked
 * to a saved collateral and asks the manager for a queue; the boolean result tells whether the
 * notification was queued. Requests of one debtor whose collaterals start the external workflow
 * merge into one queue, and a collateral without that flag gives none.
 */
package cz.talberia.colmanejb.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.notification.cps.CollateralType;
import cz.talberia.colman.model.notification.cps.CollateralsType;
import cz.talberia.colman.model.notification.cps.LoanProductType;
import cz.talberia.colman.model.notification.cps.MainDebtorType;
import cz.talberia.colman.model.notification.cps.RequirementType;
import cz.talberia.colman.model.notifications.CPSTaskNotification;
import cz.talberia.colman.model.notifications.CpsNotificationQueue;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.notification.factory.CPSNotificationUtils;

public class CpsNotificationsQueueManagerTest {

    /** A collateral whose termination the user chose (or not) to hand to the external workflow. */
    private static Collateral collateral(Boolean startExternalWorkflow) throws Exception {
        Collateral collateral = new Collateral();
        collateral.setStartExternalWorkflow(startExternalWorkflow);
        return ContainerTestSupport.crud().save(collateral, ContainerTestSupport.systemContext());
    }

    /**
     * The debtor cluid is written into both the requirement's main debtor and the notification.
     * The requirement is stored as the notification's XML before the notification itself is saved.
     */
    private static boolean send(String cluid, String evidenceNumber, String collateralId, Boolean startExternalWorkflow, CPSNotificationUtils utils) throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        RequirementType requirement = new RequirementType();
        LoanProductType product = new LoanProductType();
        product.setEvidenceNumber(evidenceNumber);
        // ContainerTestSupport.with sets the named field and returns the same object, so it can be
        // used inline as an argument.
        product.setMainDebtor(ContainerTestSupport.with(new MainDebtorType(), "cluid", cluid));
        requirement.setMainLoanProduct(product);
        requirement.setCollaterals(new CollateralsType());
        requirement.getCollaterals().getCollateral().add(ContainerTestSupport.with(new CollateralType(), "collateralId", collateralId));
        CPSTaskNotification notification = ContainerTestSupport.with(new CPSTaskNotification(), "eventId", "3026");
        ContainerTestSupport.with(notification, "mainDeptorCluid", cluid);
        ContainerTestSupport.with(notification, "collateral", collateral(startExternalWorkflow));
        notification.setNotificationXML(utils.getNotificationXML(requirement));
        notification = ContainerTestSupport.crud().save(notification, ContainerTestSupport.systemContext());
        return ContainerTestSupport.lookup("CpsNotificationsQueueManager", CpsNotificationsQueueManager.class).createCpsNotificationQueue(notification);
    }

    /**
     * Queues are found by main debtor cluid, the value the three sends of the first test share.
     */
    private static List<CpsNotificationQueue> queues(String cluid) throws Exception {
        return ContainerTestSupport.crud().runJPQLQuery(
                "select q from CpsNotificationQueue q where q.mainDeptorCluid = ?", CpsNotificationQueue.class, cluid);
    }

    @Test
    public void approvedWorkflowRequestsOfOneDebtorMergeProductsAndCollateralsIntoOneQueue() throws Exception {
        CPSNotificationUtils utils = ContainerTestSupport.lookup("CPSNotificationUtils", CPSNotificationUtils.class);
        assertTrue(send("U2-CPS-1", "EV-A", "C1", true, utils));
        assertTrue(send("U2-CPS-1", "EV-B", "C2", true, utils));
        // The third request repeats product EV-A with a new collateral C3. The merged XML
        // therefore keeps EV-A as the main product, lists EV-B once among the other products and
        // holds all three collaterals.
        assertTrue(send("U2-CPS-1", "EV-A", "C3", true, utils));

        List<CpsNotificationQueue> queues = queues("U2-CPS-1");
        assertEquals(1, queues.size());
        // The notification list holds the three notification ids, separated by commas.
        assertEquals(3, queues.get(0).getNotificationList().split(",").length);
        RequirementType merged = utils.getRequirementType(queues.get(0).getNotificationXML());
        assertEquals("EV-A", merged.getMainLoanProduct().getEvidenceNumber());
        assertEquals(1, merged.getOtherLoanProducts().getOtherLoanProduct().size());
        assertEquals("EV-B", merged.getOtherLoanProducts().getOtherLoanProduct().get(0).getEvidenceNumber());
        assertEquals(3, merged.getCollaterals().getCollateral().size());
    }

    @Test
    public void aCollateralWithoutWorkflowRelevantTerminationCreatesNoQueue() throws Exception {
        // With startExternalWorkflow null rather than true, the manager returns false and no queue
        // exists for that debtor.
        assertFalse(send("U2-REFUSED", "EV-R", "C9", null, ContainerTestSupport.lookup("CPSNotificationUtils", CPSNotificationUtils.class)));
        assertTrue(queues("U2-REFUSED").isEmpty());
    }
}
