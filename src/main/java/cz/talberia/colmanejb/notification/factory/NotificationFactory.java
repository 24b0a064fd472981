/*
 * Contract for factories that turn an event id and an entity into task notifications, either one
 * at a time or as a list.
 */
package cz.talberia.colmanejb.notification.factory;

import cz.talberia.colman.model.notifications.TaskNotification;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.BusinessEntityHolder;

import java.util.List;
import java.util.Map;

public interface NotificationFactory<T extends TaskNotification> {

    T getNotification(String eventId, BusinessEntityHolder<?> entity, Map<String, Object> customAttrs, MethodExecutionContext executionContext);

    /**
     * NotificationFactoryFacade passes the result to addAll, so implementations used there must
     * not return null.
     */
    List<T> getNotifications(String eventId, BusinessEntityHolder<?> entity, Map<String, Object> customAttrs, MethodExecutionContext executionContext);
}
