/*
 * Queues notifications whose event id is "1506" or "15061" into CNQNotificationQueue rows, one row
 * per key made of event id, insurance contract number, insurer partner id, valid-to date and
 * sorted asset id list. A matching row gets the insurance and notification ids appended to its
 * comma-separated lists. Otherwise a new row is built from the notification and insurance in state
 * CREATED. The row is saved and flushed, and any exception is logged and rethrown.
 */
package cz.talberia.colmanejb.notification;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.notifications.CNQNotificationQueue;
import cz.talberia.colman.model.notifications.CNQTaskNotification;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;

import hu.appello.webdp.ejb.core.AbstractManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CNQTaskNotification Manager manages request to create or update a CNQNotificationQueue record
 *
 */
@Stateless
@LocalBean
public class CNQNotificationsQueueManager extends AbstractManager {

    @EJB
    private NotificationProcessingManager notificationProcessingManager;
    private static final Logger logger = LoggerFactory.getLogger(CNQNotificationsQueueManager.class.getName());

    public void createCNQNotificationQueue(CNQTaskNotification notification) {
        try {
            // For any other event id the method returns without reading or writing anything.
            if ("1506".equals(notification.getEventId()) || "15061".equals(notification.getEventId())) {
                Insurance insurance = notification.getInsurance();
                // A null insurance or insurance id raises an exception here, which is logged and
                // rethrown below.
                String insuranceId = insurance.getId().toString();
                // Stays empty when the insurance has no assets, so the lookup then matches only
                // rows whose asset list is the empty string.
                StringBuilder assets = new StringBuilder();
                if (insurance.getAssets() != null && !insurance.getAssets().isEmpty()) {
                    List<Long> assetIds = new ArrayList<Long>(insurance.getAssets().size());
                    for (CollateralAsset asset : insurance.getAssets()) {
                        assetIds.add(asset.getId());
                    }
                    // Sorting makes the key independent of collection order: assets with ids 7, 3,
                    // 5 give "3,5,7".
                    Collections.sort(assetIds);
                    for (Long assetId : assetIds) {
                        assets.append(assetId).append(",");
                    }
                    // Drops the trailing comma. This is only reached after at least one id was
                    // appended, so the length is never zero here.
                    assets.deleteCharAt(assets.length() - 1);
                }

                String jpql = "SELECT q FROM CNQNotificationQueue q "
                        + "WHERE q.eventId=? "
                        + "AND q.insuranceContractNumber=? "
                        + "AND q.insuranceCompanyId=? "
                        + "AND q.insuranceValidTo=? "
                        + "AND q.insuranceAssetList=?";
                // Parameters are positional and follow the order of the ? placeholders in the
                // query. A null result means no row has this key yet.
                CNQNotificationQueue queue = runJPQLQueryWithSingleResult(jpql, CNQNotificationQueue.class,
                        new Object[]{notification.getEventId(), insurance.getInsuranceContractNumber(),
                            insurance.getInsuranceCompany().getPartner().getId(), insurance.getDateOfValidTo(),
                            assets.toString()});
                if (queue != null) {
                    // Splitting checks whole ids, so id 12 is not found inside "5,112" and gets
                    // appended, giving "5,112,12". The notification list below is appended without
                    // such a check.
                    if (!Arrays.asList(queue.getInsuranceList().split(",")).contains(insuranceId)) {
                        queue.setInsuranceList(queue.getInsuranceList() + "," + insuranceId);
                    }
                    queue.setNotificationList(queue.getNotificationList() + "," + notification.getId().toString());
                } else {
                    queue = new CNQNotificationQueue();
                    queue.setEventId(notification.getEventId());
                    queue.setInsuranceContractNumber(insurance.getInsuranceContractNumber());
                    // insuranceCompanyId set as the partner id of the insurance company
                    queue.setInsuranceCompanyId(insurance.getInsuranceCompany().getPartner().getId());
                    queue.setInsuranceValidTo(insurance.getDateOfValidTo());
                    queue.setInsuranceAssetList(assets.toString());
                    queue.setDescription(notification.getDescription());
                    queue.setNotificationList(notification.getId().toString());
                    queue.setPrimaryEmployeeUserName(notification.getPrimaryEmployeeUserName());
                    queue.setInsuranceList(insuranceId);
                    // tady se meni status pri vytvoreni
                    queue.setState("CREATED");
                    queue.setLastTransition("create");
                }

                // Flushing sends the insert or update to the database inside this call, so a
                // failure surfaces here and reaches the catch block.
                save(queue, MethodExecutionContextTreadLocal.get());
                getCrudManager().getEntityManager().flush();

            }
        } catch (Exception ex) { 
            logger.error("Cant save CNQTaskNotification!", ex);         
            throw ex;
        }
    }
}
