/*
 * Exposes a generic Create_Notification operation business method for any AuditedEntity. The
 * operation reads the eventId execution parameter and passes it, together with the entity and the
 * execution context, to CSNotificationManager.fireNotification. It returns the entity unchanged,
 * so the operation only triggers a notification and never alters the entity.
 */
package cz.talberia.colmanejb.notification;

import cz.talberia.colmanapi.notification.CSNotificationManager;

import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.util.EJBHelper;

/**
 * Defines business methods for notification objects.
 *
 */
@SuppressWarnings("rawtypes")
@BusinessMethodContainer(businessEntityClass = AuditedEntity.class)
public class NotificationBusinessMethods {
    protected final static String CBCOL_NOTIF_PROCESSING = "CBCOL_NotifProcessing";

    /**
     * Notification manager used to fire notifications.
     */
    protected final CSNotificationManager notificationManager = EJBHelper.getInstance().getEjb(CSNotificationManager.class);


    /**
     * @return create event business method.
     */
    @SuppressWarnings({"unchecked"})
    @BusinessMethodDescriptor(methodKey = "Create_Notification", type = BusinessMethodType.OPERATION,
            nameUniv = "cscollateral/Notification/Create",
            functionParameterProviderClassName = "cz.talberia.colman.web.notification.NotificationConfigurationParametersComponent")
    protected WebdpOperationMethod<AuditedEntity<?>, AuditedEntity<?>> createEvent() {
        // A new anonymous operation is built on each call, keyed with the same Create_Notification
        // key as the descriptor above.
        return new WebdpOperationMethod<AuditedEntity<?>, AuditedEntity<?>>("Create_Notification") {

            @Override
            protected AuditedEntity<?> doProcess(AuditedEntity<?> entity) {
                // The execution parameter eventId is passed through as the task id.
                String taskId = getExecutionContext().getMethodExecutionParameters().get("eventId");
                notificationManager.fireNotification(taskId, entity, this.getExecutionContext());
                return entity;
            }
        };
    }

}
