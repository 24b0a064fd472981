/*
 * Drives LCDNotificationQueueManager with event 3026 notifications whose collateral type settings
 * carry a generate-termination-document value, and checks which ones the seeded approval rule lets
 * into a queue. Each notification is built by saving settings, then an asset holding them, then a
 * collateral on that asset, so every reference points at a persisted entity. The boolean from
 * createLCDNotificationQueue tells acceptance, and the queues are then read back by debtor cluid.
 */
package cz.talberia.colmanejb.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.notifications.LCDNotificationQueue;
import cz.talberia.colman.model.notifications.LCDTaskNotification;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** The seeded workflowApproval rule deciding 3026 notifications of the LCD queue from the collateral's type settings. */
public class LCDWorkflowApprovalTest {

    /**
     * Wraps every test method in ContainerTestSupport.actingAsSystem; the test itself sets no
     * context before calling the bean.
     */
    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    /** A 3026 notification about a collateral without loans whose type settings generate (or not) a termination document. */
    private static LCDTaskNotification terminationOf(String generateTerminationDocumCorp, String debtor) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        // Settings, asset and collateral are saved inner-first, and each saved result is what the
        // next entity references.
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setGenerateTerminationDocumCorp(generateTerminationDocumCorp);
        CollateralAsset asset = new CollateralAsset();
        asset.setCollateralTypeSettings(crud.save(settings, ContainerTestSupport.systemContext()));
        Collateral collateral = new Collateral();
        collateral.setCollateralAsset(crud.save(asset, ContainerTestSupport.systemContext()));
        LCDTaskNotification notification = new LCDTaskNotification();
        ContainerTestSupport.with(notification, "eventId", "3026");
        // The banker user name is fixed, so queues can differ only by the debtor cluid passed in.
        ContainerTestSupport.with(notification, "primaryEmployeeUserName", "r20.banker");
        ContainerTestSupport.with(notification, "mainDeptorCluid", debtor);
        ContainerTestSupport.with(notification, "collateral", crud.save(collateral, ContainerTestSupport.systemContext()));
        return crud.save(notification, ContainerTestSupport.systemContext());
    }

    @Test
    public void terminationsWhoseSettingsAskForADocumentStartTheWorkflowAndOthersAreRefused() throws Exception {
        LCDNotificationQueueManager bean = ContainerTestSupport.lookup("LCDNotificationQueueManager", LCDNotificationQueueManager.class);

        // Two ALWAYS notifications for the same debtor are both accepted. A NO notification is
        // refused and leaves its debtor with no queue at all.
        assertTrue(bean.createLCDNotificationQueue(terminationOf("ALWAYS", "R20-LCD-1")));
        assertTrue(bean.createLCDNotificationQueue(terminationOf("ALWAYS", "R20-LCD-1")));
        assertFalse(bean.createLCDNotificationQueue(terminationOf("NO", "R20-LCD-2")));

        // Splitting the notification id list on commas counts its entries: the two accepted
        // notifications give two ids in the first queue found for R20-LCD-1.
        assertEquals(2, ContainerTestSupport.crud().runJPQLQuery("select q from LCDNotificationQueue q where q.mainDeptorCluid = ?",
                LCDNotificationQueue.class, "R20-LCD-1").get(0).getNotificationList().split(",").length);
        assertTrue(ContainerTestSupport.crud().runJPQLQuery("select q from LCDNotificationQueue q where q.mainDeptorCluid = ?",
                LCDNotificationQueue.class, "R20-LCD-2").isEmpty());
    }
}
