/*
 * Renders the NotificationErrorItem list stored under ERROR_LIST_KEY as text, one translated
 * message per line. Each item's univ id and parameters are resolved by the universal language
 * manager in the notification language. A missing or empty list gives "".
 */
package cz.talberia.colmanejb.notification.resolvers;

import cz.talberia.colman.model.annotation.NotificationResolverDescriptor;
import cz.talberia.colman.model.notification.NotificationResolver;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanejb.notification.NotificationErrorItem;

import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.EJBHelper;

import java.util.List;
import java.util.Map;

/**
 * List of notification error items resolver.
 */
@NotificationResolverDescriptor(id=NotificationErrorResolver.ERROR_LIST_KEY)
public class NotificationErrorResolver implements NotificationResolver {

    /**
     * The same constant is the resolver id in the descriptor and the additionalInfo key it reads,
     * so callers must store their error list under it.
     */
    public static final String ERROR_LIST_KEY = "errorList";

    private final CSNotificationManager notificationManager = EJBHelper.getInstance().getEjb(CSNotificationManager.class);
    private final UniversalLanguageManager universalLanguageManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);

    @Override
    public String resolve(TaskNotification taskNotification,
                          BusinessEntityHolder<?> objectToNotifyAbout,
                          Map<String, Object> additionalInfo) {

        List<NotificationErrorItem> errorList = (List<NotificationErrorItem>)additionalInfo.get(ERROR_LIST_KEY);
        if (errorList!= null && !errorList.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            for (NotificationErrorItem error : errorList) {
                // The language is fetched again for each item rather than once before the loop.
                String lang = notificationManager.getNotificationLanguage();
                String msg = universalLanguageManager.getValue(error.getUnivId(), lang, error.getParams());
                sb.append(msg);
                // Every message, the last one included, ends with a newline.
                sb.append('\n');
            }

            return sb.toString();
        }
        else {
            return "";
        }

    }
}
