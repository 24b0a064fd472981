/*
 * Base for notification factories that produce at most one notification per event. Subclasses
 * override getNotification, which returns null here, and getNotifications wraps that single result
 * into a list.
 */
package cz.talberia.colmanejb.notification.factory;

import cz.talberia.colman.model.notifications.TaskNotification;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.BusinessEntityHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class AbstractNotificationFactory<T extends TaskNotification> extends AbstractManager implements NotificationFactory<T>
{
    @Override
    public T getNotification(String id, BusinessEntityHolder<?> entity, Map<String, Object> customAttrs,
            MethodExecutionContext executionContext)
    {
        return null;
    }

    @Override
    public List<T> getNotifications(String id, BusinessEntityHolder<?> entity, Map<String, Object> customAttrs,
            MethodExecutionContext executionContext)
    {
        // Delegates to the overridable single-result method, so a subclass only needs to implement
        // that one method to get list support too.
        T notification = getNotification(id, entity, customAttrs, executionContext);
        if (notification != null)
        {
            List<T> notifications = new ArrayList<>(1);
            notifications.add(notification);
            return notifications;
        }
        // A null result gives an empty list rather than null; Collections.EMPTY_LIST is immutable,
        // so callers must not add to it.
        return Collections.EMPTY_LIST;
    }
}
