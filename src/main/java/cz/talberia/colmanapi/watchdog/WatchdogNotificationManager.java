/*
 * Local EJB business interface for the watchdog's notifications. It declares senders of U4, U6 and
 * U7 notifications and two lookups that shape what is sent: the alert codes a partner must not
 * get, and the notification subject for a partner's legal relationship. Every sender returns
 * nothing, so no result reaches the caller.
 */
package cz.talberia.colmanapi.watchdog;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.watchdog.CadastreProcedure;
import cz.talberia.colman.model.watchdog.PartnerOtherLegalRelationship;
import cz.talberia.colman.model.watchdog.WatchdogPartner;
import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colman.model.watchdog.WatchdogTaskNotificationSubject;

import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code WatchdogNotificationManagerBean}.
 */
@Local
public interface WatchdogNotificationManager {

    void sendU4Notification(PartnerOtherLegalRelationship change, CadastreProcedure cadastreProcedure, String cadastreChangeType, String cadastreEventType);

    void sendU6RemovalOfTPPNotification(WatchdogRealEstateMatchingGroup wdMatchingGroup);

    void sendU6OtherLegalRelationForRealEstate(WatchdogRealEstateMatchingGroup wdMatchingGroup);

    void sendU6CeationOfPledgeNotification(WatchdogRealEstateMatchingGroup wdMatchingGroup);

    void sendU7RegisterSealDateNotification(WatchdogRealEstateMatchingGroup wdMatchingGroup);

    Set<String> getForbiddenAlerts(WatchdogPartner watchdogPartner);

    WatchdogTaskNotificationSubject getNotificationForJPV(PartnerOtherLegalRelationship partnerJPV);

    /**
     * Takes a map from a string key to sets of collateral assets, and a notification id passed
     * alongside.
     */
    void sendAutomaticErasureOfItemsNotifications(Map<String, Set<CollateralAsset>> collateralAssets, String notificationId);
}
