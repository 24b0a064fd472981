/*
 * Runs insurance batch steps that each fire a notification for one insurance, update the record,
 * add a processing flag and save it through the inherited save with the bean's own method
 * execution context. checkInsuranceMonitoringDate handles monitoring-date notices.
 * terminateInsurance moves the insurance to the Terminated state and then ends its partner roles.
 * notifyBeforeInsuranceExpire computes the days left until the validity end and lets the caller's
 * attribute map choose the event id and the flag. In every method the flag is added before save is
 * called.
 */
package cz.talberia.colmanejb.batch;

import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colmanapi.batch.CSBatchItemsProcessingLogManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.batch.InsuranceBatchManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.partnerrole.PartnerRoleManager;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.model.CodeBase;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class InsuranceBatchManagerBean extends CSBatchManagerBean implements InsuranceBatchManager {

    private static final Logger logger = LoggerFactory.getLogger(InsuranceBatchManagerBean.class);

    /**
     * Key under which notifyBeforeInsuranceExpire stores the computed day count in the caller's
     * attribute map, which is then handed to the notification.
     */
    public static final String REMAINING_DAYS = "remainingDays";

    @EJB
    private SystemPropertyManager systemPropertyManager;

    @EJB
    private CSNotificationManager notificationManager;

    @EJB
    private CSBatchItemsProcessingLogManager batchItemsProcessingLogManager;

    @EJB
    private CodeListManager codeListManager;

    @EJB
    private CSBatchManager batchManager;

    @EJB
    private UniversalLanguageManager universalLanguageManager;

    @EJB
    private PartnerRoleManager partnerRoleManager;

    /**
     * Fires event 1507 for the insurance. When an actual monitoring exists, its next monitoring
     * date is copied to notificationSentMonitoringDate. Without one, that field is left unchanged,
     * but the flag and the save still happen.
     */
    public Insurance checkInsuranceMonitoringDate(Insurance insurance, Date systemDate, CodeBase periodicityCodeBase) {

        // Notify about insurance monitoring
        notificationManager.fireNotification("1507", (BusinessEntityHolder) insurance, getMethodExecutionContext());

        if (insurance.getActualMonitoring() != null) {
            insurance.setNotificationSentMonitoringDate(insurance.getActualMonitoring().getNextMonitoringDate());
        }
        // SAVE

        addProcessingFlag("INSURANCE_MON_DATE_CHECKED", insurance);

        save((AuditedEntity) insurance, getMethodExecutionContext());
        return insurance;
    }

    public Insurance terminateInsurance(Insurance insurance) {

        notificationManager.fireNotification("1505", (BusinessEntityHolder) insurance, getMethodExecutionContext());

        insurance.setState("Terminated");

        addProcessingFlag("INSURANCE_TERMINATED", insurance);
        save((AuditedEntity) insurance, getMethodExecutionContext());

        // Partner roles are ended only after the insurance has been set to Terminated, flagged and
        // passed to save.
        partnerRoleManager.terminatePartnerRoles(insurance, getMethodExecutionContext());
        return insurance;
    }

    @Override
    public Insurance notifyBeforeInsuranceExpire(Insurance insurance, Map<String, Object> customAttrs) {

        // The day count goes into customAttrs, which is modified in place, so the caller's map
        // keeps the remainingDays entry after the call.
        Integer remainingDays = getDaysBetween(getSystemDate(), insurance.getDateOfValidTo());
        customAttrs.put(REMAINING_DAYS, remainingDays);
        
        List<TaskNotification> notifications = null;
        // A notificationEventId entry replaces the default event 1506. Its value must be non-null
        // because toString is called on it. The same holds for a processingFlag entry below.
        if (customAttrs.containsKey("notificationEventId")) {
            notifications = notificationManager.fireNotification(customAttrs.get("notificationEventId").toString(), (BusinessEntityHolder) insurance, customAttrs, getMethodExecutionContext());
        }
        else {
            // Notify
            notifications = notificationManager.fireNotification("1506", (BusinessEntityHolder) insurance, customAttrs, getMethodExecutionContext());
        }
        // The flag is added only when at least one task notification came back. An insurance for
        // which nothing was produced stays unflagged but is still saved.
        if (notifications != null && !notifications.isEmpty()) {
            if (customAttrs.containsKey("processingFlag")) {
                addProcessingFlag(customAttrs.get("processingFlag").toString(), insurance);
            } else {
                addProcessingFlag("INSURANCE_EXPIRY_NOTIF_SENT", insurance);
            }
        }
        
        save((AuditedEntity) insurance, getMethodExecutionContext());
        return insurance;
    }

}
