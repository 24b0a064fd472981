/*
 * Feeds three task notifications about one insurance into CNQNotificationsQueueManager and checks
 * the single queue stored for its contract number. Two notifications share event id 1506 and are
 * gathered into that queue. The third has another event id and ends up in no queue with that
 * contract number. Some queue keys are read through field access on the stored entity.
 */
package cz.talberia.colmanejb.notification;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.notifications.CNQNotificationQueue;
import cz.talberia.colman.model.notifications.CNQTaskNotification;
import cz.talberia.colman.model.partner.InsuranceCompany;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.model.common.AuditedEntity;

public class CNQNotificationsQueueManagerTest {

    /**
     * Saves under the system context and returns the stored instance, which callers keep using
     * instead of the one passed in.
     */
    private static <E extends AuditedEntity<?>> E save(E entity) throws Exception {
        return ContainerTestSupport.crud().save(entity, ContainerTestSupport.systemContext());
    }

    /**
     * The event id is set before saving; the insurance is set only afterwards, on the returned
     * instance that is then passed to the manager.
     */
    private static CNQTaskNotification notification(String eventId, Insurance insurance) throws Exception {
        CNQTaskNotification notification = save(ContainerTestSupport.with(new CNQTaskNotification(), "eventId", eventId));
        notification.setInsurance(insurance);
        return notification;
    }

    @Test
    public void renewalNotificationsOfOneInsuranceGatherInOneQueueKeyedBySortedAssets() throws Exception {
        CNQNotificationsQueueManager bean = ContainerTestSupport.lookup("CNQNotificationsQueueManager", CNQNotificationsQueueManager.class);
        // The manager is called with only the notification, so the system context is put on the
        // thread beforehand.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        InsuranceCompany company = new InsuranceCompany();
        company.setPartner(save(new Partner()));
        Insurance insurance = new Insurance();
        insurance.setInsuranceCompany(save(company));
        insurance.setInsuranceContractNumber("U2-CNQ-1");
        insurance.setDateOfValidTo(new Date(1_700_000_000_000L));
        insurance = save(insurance);
        CollateralAsset later = save(new CollateralAsset());
        CollateralAsset earlier = save(new CollateralAsset());
        // The assets go into a HashSet, whose order is not defined. The expected asset list is
        // therefore built from the smaller and larger id, not from the order of saving.
        insurance.setAssets(new HashSet<>(Arrays.asList(later, earlier)));
        CNQTaskNotification first = notification("1506", insurance);
        CNQTaskNotification second = notification("1506", insurance);

        bean.createCNQNotificationQueue(first);
        bean.createCNQNotificationQueue(second);
        bean.createCNQNotificationQueue(notification("9999", insurance));

        List<CNQNotificationQueue> queues = ContainerTestSupport.crud().runJPQLQuery(
                "select q from CNQNotificationQueue q where q.insuranceContractNumber = ?", CNQNotificationQueue.class, "U2-CNQ-1");
        assertEquals(1, queues.size());
        CNQNotificationQueue queue = queues.get(0);
        // For ids 7 and 3 the expected list is "3,7": ascending, comma-separated, no spaces,
        // whatever order the set yields.
        long low = Math.min(later.getId(), earlier.getId()), high = Math.max(later.getId(), earlier.getId());
        assertEquals(low + "," + high, ContainerTestSupport.field(queue, "insuranceAssetList"));
        assertEquals(insurance.getId().toString(), queue.getInsuranceList());
        // Notification ids appear in call order, first then second, and the event 9999
        // notification is not listed.
        assertEquals(first.getId() + "," + second.getId(), queue.getNotificationList());
        assertEquals("CREATED", queue.getState());
        // The insurance company id column holds the id of the company's partner, not the id of the
        // InsuranceCompany itself.
        assertEquals(company.getPartner().getId(), ContainerTestSupport.field(queue, "insuranceCompanyId"));
    }
}
