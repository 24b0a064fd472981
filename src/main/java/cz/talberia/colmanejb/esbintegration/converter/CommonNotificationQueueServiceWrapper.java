/*
 * Sends one task notification to the common notification queue service. saveNotification uses the
 * batch system date as the creation date and the same date one year later as the expiration date.
 * It copies text and classification fields from the CNQTaskNotification and targets a single user,
 * the primary employee's user name. Every failure, whether in building the request, in the call or
 * in a rejected status, ends in the same ValidationException.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import cz.talberia.colman.model.notifications.CNQTaskNotification;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01.NotificationNew;
import cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01.NotificationQueueNotification;
import cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01.NotificationQueueNotification_Service;
import cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01.SaveNotificationRequest;
import cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01.SaveNotificationResponse;
import cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01.Target;
import cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01.UserIdentification;
import cz.talberia.colman_srev0001.services.notificationqueuenotification.v02_01.UserIdentifications;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.util.EJBHelper;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper pro volání CommonNotificationQueue služby
 *
 */
public class CommonNotificationQueueServiceWrapper extends ServiceWrapper<NotificationQueueNotification> {

    private static final Logger logger = LoggerFactory.getLogger(CommonNotificationQueueServiceWrapper.class.getName());
    /**
     * Looked up once, when the wrapper is constructed, so construction depends on this EJB lookup
     * succeeding.
     */
    private final CSBatchManager batchManager = EJBHelper.getInstance().getEjb(CSBatchManager.class);

    public CommonNotificationQueueServiceWrapper() {
        super(NotificationQueueNotification.class, new NotificationQueueNotification_Service().getNotificationQueueNotification());
    }


    /**
     * Metoda pro uložení úlohy do CommonNotificationQueue
     */
    public void saveNotification(CNQTaskNotification taskNotification) {
        try {
            // Dates come from the batch manager's system date rather than the machine clock, so
            // creation and expiration follow the business date used by batches.
            Date createDate = batchManager.getSystemDate();
            Calendar c = Calendar.getInstance();
            c.setTime(createDate);
            // Calendar.add keeps the day of month where it can, so a creation date of 29 February
            // gives an expiration of 28 February the next year.
            c.add(Calendar.YEAR, 1);
            Date expirationDate = c.getTime();

            setMessageHeader();

            SaveNotificationRequest saveNotificationRequest = new SaveNotificationRequest();
            NotificationNew not = new NotificationNew();
            not.setApplicationLink(taskNotification.getApplicationLink());
            not.setCreationDate(ConverterUtil.toXMLGregorianCalendar(createDate));
            not.setExpirationDate(ConverterUtil.toXMLGregorianCalendar(expirationDate));
            not.setDomain(taskNotification.getDomain());
            not.setMessage(taskNotification.getDescription());
            not.setSeverity(taskNotification.getSeverity());
            not.setSource(taskNotification.getSource());
            not.setType(taskNotification.getType());
            saveNotificationRequest.setNotification(not);

            UserIdentification uid = new UserIdentification();
            uid.setUsername(taskNotification.getPrimaryEmployeeUserName());
            UserIdentifications uids = new UserIdentifications();
            // The target holds exactly one user, taken from the task notification's primary
            // employee user name.
            uids.getUser().add(uid);
            Target t = new Target();
            t.setUsers(uids);
            saveNotificationRequest.setTarget(t);

            if (saveNotificationRequest.getTarget() == null) {
                logger.error("Can't get target of notification: CNQTaskNotification/loan/BasicLoan/mainDebtor/partner/clientServicing/positions[primary=true]/employee[primary=true]/username");
                throw new ValidationException(null, null, "cscollateral/saveNotificationErr");
            }

            SaveNotificationResponse response = getService().saveNotification(saveNotificationRequest);

            // The call counts as successful only for result OK or WRN; a null response, a null
            // status or any other result is treated as failure.
            if ((response == null) || (response.getStatus() == null) || !(response.getStatus().getResult() == CSServiceResult.OK || response.getStatus().getResult() == CSServiceResult.WRN)) {
                throw new ValidationException(null, null, "cscollateral/saveNotificationErr");
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new ValidationException(null, null, "cscollateral/saveNotificationErr");
        }
    }

}
