/*
 * Local EJB business interface for task notifications. It fires and revokes them for a business
 * entity, reads their details, and checks whether one was sent for an asset or a collateral. It
 * also lists CMT task notifications between two dates.
 */
package cz.talberia.colmanapi.notification;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.notifications.CmtTaskNotification;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.notifications.TaskNotificationDetail;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.BusinessEntityHolder;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code CSNotificationManagerBean}.
 */
@Local
public interface CSNotificationManager {

    Set<TaskNotificationDetail> getTaskNotificationDetails(TaskNotification notification);

    /**
     * The three fireNotification overloads add custom attributes, and then a document list as
     * well; each returns the list of TaskNotifications.
     */
    List<TaskNotification> fireNotification(String id, BusinessEntityHolder<?> entity, MethodExecutionContext executionContext);

    List<TaskNotification> fireNotification(String id, BusinessEntityHolder<?> entity, Map<String, Object> customAttrs, MethodExecutionContext executionContext);

    boolean getStartExternalWorkflowFlag(Collateral collateral);

    List<TaskNotification> fireNotification(String id, BusinessEntityHolder<?> entity, List<Document> documentList, Map<String, Object> customAttrs, MethodExecutionContext executionContext);

    boolean is_1326_SentForAsset(CollateralAsset asset);

    /**
     * For an asset this answers with a boolean, while the collateral overload returns the matching
     * notifications as a set.
     */
    boolean wasNotificationSent(CollateralAsset asset, String eventId, TaskNotification.NotificationTypes notificationType);

    Set<TaskNotification> wasNotificationSent(Collateral collateral, String eventId, TaskNotification.NotificationTypes notificationType);

    void revokeNotification(String id, String segments, BusinessEntityHolder<?> entity, MethodExecutionContext executionContext);

    List<CmtTaskNotification> findAllByLastTime(Date businessDataFrom, Date businessDataTo);

    String getNotificationLanguage();
}
