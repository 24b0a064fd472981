/*
 * Gathers every task notification an event produces by asking groups of factories in a fixed
 * order. The corporate factories INT, CMT, LCD and EML are asked first through their list method.
 * The retail CNQ and CPS factories are asked through their single method only when that yields
 * nothing or the event is 1546. The Kafka factory is always asked last. The two group lists are
 * filled once after injection and are only read afterwards.
 */
package cz.talberia.colmanejb.notification.factory;

import cz.talberia.colman.model.notifications.TaskNotification;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.BusinessEntityHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@LocalBean
public class NotificationFactoryFacade extends AbstractManager {

    @EJB
    CMTNotificationFactory cmtManager;
    @EJB
    CNQNotificationFactory cnqManager;
    @EJB
    CPSNotificationFactory cpsManager;
    @EJB
    LCDNotificationFactory lcdManager;
    @EJB
    EMLNotificationFactory emlManager;
    @EJB
    INTNotificationFactory intManager;
    @EJB
    KafkaNotificationFactory kafkaManager;


    private static final Logger logger = LoggerFactory.getLogger(NotificationFactoryFacade.class.getName());

    private final List<NotificationFactory> corporate = new ArrayList<>(4);
    private final List<NotificationFactory> cms_retail = new ArrayList<>(2);

    @PostConstruct
    void init () {
        corporate.add(intManager);
        corporate.add(cmtManager);
        corporate.add(lcdManager);
        corporate.add(emlManager);

        cms_retail.add(cnqManager);
        cms_retail.add(cpsManager);
    }


    /**
     *
     * @param id eventId
     * @return List of notifications
     */
    public List<TaskNotification> getNotifications(String id, BusinessEntityHolder<?> entity, Map<String, Object> customAttrs, MethodExecutionContext executionContext) {

        List<TaskNotification> notifications = new ArrayList<>();
        if(logger.isDebugEnabled()) logger.debug("Try CORPORATE " + id + " Notifications: INT, CMT, LCD, EML");
        for (NotificationFactory manager : corporate) {
            //noinspection unchecked
            notifications.addAll(manager.getNotifications(id, entity, customAttrs, executionContext));
        }

        // Event 1546 with two corporate notifications still gets retail ones appended, while any
        // other event with a corporate result skips the retail group.
        if (notifications.isEmpty() || "1546".equals(id)) {
            if(logger.isDebugEnabled()) logger.debug("Try RETAIL " + id + " Notifications: CNQ, CPS");
            for (NotificationFactory manager : cms_retail) {
                //noinspection unchecked
                TaskNotification notification = manager.getNotification(id, entity, customAttrs, executionContext);

                // Retail factories signal "no match" with null, which is dropped here.
                if (notification != null) {
                    notifications.add(notification);
                }
            }
        }

        // Kafka results are appended whatever the earlier groups returned.
        notifications.addAll(kafkaManager.getNotifications(id, entity, customAttrs, executionContext));
        if(logger.isDebugEnabled()) logger.debug("Try " + id + " Notifications: KAFKA");

        if(logger.isDebugEnabled() ) {
            StringBuilder sb = new StringBuilder("Notifications for event id " + id + ": ");
            for (TaskNotification n : notifications) {
                sb.append(n.getClass().getSimpleName()).append(" ");
            }
            logger.debug(sb.toString());
        }

        return notifications;
    }
}
