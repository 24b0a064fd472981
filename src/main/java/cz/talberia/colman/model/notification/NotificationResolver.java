package cz.talberia.colman.model.notification;

import cz.talberia.colman.model.notifications.TaskNotification;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import java.util.Map;

/** Resolves a placeholder of a notification template; implementations are registered by their descriptor id. */
public interface NotificationResolver {

    /** The text the resolver gives for its placeholder in the notification's template. */
    String resolve(TaskNotification taskNotification, BusinessEntityHolder<?> objectToNotifyAbout, Map<String, Object> additionalInfo);
}
