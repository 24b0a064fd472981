/*
 * Creates, filters, stores and revokes task notifications for business events on collaterals,
 * assets, insurances, partners, loans and related entities. The fireNotification overloads all end
 * in the five-argument version. That version checks a global switch and may reroute event "3026"
 * to "30261" for a collateral. It then gathers candidates from the coded factory facade and from
 * the "CreateNotificationsRule" rule, pairs them by class, and drops those isSentEarlier rejects.
 * For event "1326" it first revokes older pending notifications, and finally resolves, attaches
 * documents to and saves each template. revokeNotification deletes queued CmtNotificationsQueue
 * rows and fails CREATED TaskNotification rows through NotificationProcessingManager, and the
 * notification language is read from application properties lazily and cached per bean instance.
 */
package cz.talberia.colmanejb.notification;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.notifications.CmtNotificationsQueue;
import cz.talberia.colman.model.notifications.CmtTaskNotification;
import cz.talberia.colman.model.notifications.KafkaTaskNotification;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.notifications.TaskNotificationDetail;
import cz.talberia.colman.model.notifications.TaskNotificationDocument;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
import cz.talberia.colman.model.watchdog.WatchdogTaskNotificationSubject;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.batch.CSBatchItemsProcessingLogManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanejb.notification.factory.NotificationFactoryFacade;
import cz.talberia.colmanejb.rules.CSDateRuleUtil;
import cz.talberia.colmanejb.rules.NotificationRules;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.api.webdpbusinessmethod.RuleFiringContextFactory;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.TypedQuery;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class CSNotificationManagerBean extends AbstractManager implements CSNotificationManager {

    /**
     * Key of the application property that initDefaultNotificationLanguage reads.
     */
    private static final String PROPERTY_NOTIFICATION_LANGUAGE = "notificationLanguage";
    private static final Logger log = LoggerFactory.getLogger(CSNotificationManagerBean.class.getName());
    /**
     * Read once when the bean instance is constructed; when true, an exception inside
     * fireNotification's try block is logged and the notifications saved so far are returned
     * instead of the exception being rethrown.
     */
    private final Boolean ignoreNotificationException = Boolean.valueOf(ApplicationProperties.getProperty("ignoreNotificationException", "false"));
    /**
     * Boolean.valueOf yields true only for "true" in any letter case, so any other text, including
     * a misspelling, turns every notification off; an absent property keeps them on.
     */
    private final Boolean notificationsEnabled = Boolean.valueOf(ApplicationProperties.getProperty("notificationsEnabled", "true"));
    @EJB
    protected CSBatchItemsProcessingLogManager batchItemsProcessingLogManager;
    /**
     * Null until getNotificationLanguage first succeeds; then holds the trimmed, lower-cased
     * property value.
     */
    private String notificationLanguage;

    @EJB
    private RuleExecutor ruleExecutor;

    @EJB
    private NotificationProcessingManager notificationProcessingManager;

    @EJB
    private NotificationFactoryFacade factoryFacade;

    @EJB
    UserManager userManager;


    /**
     * Returns the details of the notification; the collection is initialized before returning.
     */
    public Set<TaskNotificationDetail> getTaskNotificationDetails(TaskNotification notification){
        // Reloads the notification by id, so the details come from the managed entity and not from
        // the passed instance, which may be detached.
        Set<TaskNotificationDetail> details = find(TaskNotification.class,notification.getId()).getDetails();
        // Calling size() forces the lazy collection to load while the persistence context is open,
        // so callers can iterate it afterwards.
        details.size();
        return details;
    }

    @Override
    public List<TaskNotification> fireNotification(String id, BusinessEntityHolder<?> entity,
                                                   MethodExecutionContext executionContext) {
        // Passes an empty, mutable attribute map so template resolution downstream never receives
        // null.
        return fireNotification(id, entity, new HashMap<String, Object>(), executionContext);
    }

    @Override
    public List<TaskNotification> fireNotification(String id, BusinessEntityHolder<?> entity,
                                                   Map<String, Object> customAttrs, MethodExecutionContext executionContext) {
        // Passes an empty document list, so addDocuments attaches nothing to the saved
        // notifications.
        return fireNotification(id, entity, Lists.<Document>newArrayList(), customAttrs, executionContext);
    }

    /**
     * Resolves whether the external workflow should be started for the collateral.
     */
    public boolean getStartExternalWorkflowFlag(Collateral collateral){
        boolean result = false;
        // A null collateral yields false without any database lookup.
        if (collateral == null){
            return result;
        }
        // The main product is derived from a freshly loaded copy of the collateral, while the rule
        // on the next line receives the instance that was passed in.
        final BasicLoan mainProduct = NotificationRules.getMainProduct(getCrudManager().find(Collateral.class, collateral.getId()));
        result = NotificationRules.getWorkflowForTerminationDocumentation(collateral, mainProduct);
        // This branch only logs, and the message varies with the main debtor's client category; it
        // never changes the result.
        if (collateral.getStartExternalWorkflow() == null && !result){
            if (mainProduct != null && !"CORPORATE".equals(mainProduct.getMainDebtor().getPartner().getClientCategory()))
                log.debug("Notification 3026-MSE/RETAIL will not be sent, because collateral was not workflow relevant: " + collateral + ". 30261 NTF will be sent instead.");
            else log.debug("Notification 3026-CORPORATE will not be sent, because collateral was not workflow relevant: " + collateral + ". 30261 NTF will be sent instead.");
        }
        // The result is the rule's answer alone; the collateral's stored startExternalWorkflow
        // value is not consulted here.
        return result;
    }


    /**
     * Returns the saved notifications, or an empty list when notifications are disabled or when
     * the factories or the rule produce nothing; on failure it rethrows wrapped in
     * RuntimeException unless ignoreNotificationException is true.
     */
    public List<TaskNotification> fireNotification(String id, BusinessEntityHolder<?> entity,
            List<Document> documentList, Map<String, Object> customAttrs, MethodExecutionContext executionContext) {


        // Checked before anything else, so with notifications disabled the "3026" rerouting below
        // also never runs and no collateral flag is saved.
        if(this.notificationsEnabled != null && this.notificationsEnabled == false){
            log.debug("Notification not generated because notifications are not enabled! (application.properties#notificationsEnabled = false)");
            return Collections.emptyList();
        }

        if (log.isDebugEnabled()) {
            log.debug("Fire notification with EventId: " + id + " entity: " + entity);
        }

        // For event "3026" on a collateral, a stored FALSE flag reroutes at once to "30261", and a
        // stored TRUE falls through. A null flag is computed, saved and, if false, rerouted. For
        // example, with a null flag and a rule answer of false, false is stored and "30261" fires;
        // the next "3026" for that collateral reroutes directly without running the rule.
        if ("3026".equals(id) && entity instanceof Collateral){
            Collateral collateralEntity = (Collateral)entity;
            if (Boolean.FALSE.equals(collateralEntity.getStartExternalWorkflow())){
                log.debug("Notification 3026-CORPORATE will not be sent, because collateral was not selected for start workflow: " + entity + ". 30261 NTF will be sent instead.");
                return fireNotification("30261", entity, documentList, customAttrs, executionContext);
            } else if (collateralEntity.getStartExternalWorkflow() == null ){
                boolean startExternalWorkflow = getStartExternalWorkflowFlag(collateralEntity);
                collateralEntity.setStartExternalWorkflow(startExternalWorkflow);
                // Persisting the decision makes later firings for this collateral use the stored
                // flag instead of evaluating the rule again.
                save(collateralEntity,executionContext);
                if (!startExternalWorkflow){
                    return fireNotification("30261", entity, documentList, customAttrs, executionContext);
                }
            }
        }

        // The user is loaded outside the try block, so a failure here propagates even when
        // ignoreNotificationException is set.
        User user = userManager.findUserById(executionContext.getUserId());

        List<TaskNotification> notifications = new ArrayList<TaskNotification>();

        try {

            // templates collects the notifications to be saved; factoryNotifications stays empty
            // in the null-entity branch, so the matching loop below adds nothing there.
            List<TaskNotification> templates = Lists.newArrayList();
            List<TaskNotification> factoryNotifications = Lists.newArrayList();


            List<TaskNotification> ruleNotifications;

            // Without an entity, only rule notifications for the fixed "CORPORATE" segment are
            // used, and no factory is consulted.
            if (entity == null) {

                if (log.isDebugEnabled()) {
                    log.debug("Notification entity is null for EventId: " + id + " using only non coded rules and CORPORATE segment!");
                }

                final String segment = "CORPORATE";
                ruleNotifications = getRuleNotifications(id, segment, null, executionContext);
                templates.addAll(ruleNotifications);
                // Clearing after the copy leaves the matching loop with nothing to iterate, so
                // these rule results skip isSentEarlier and the factory mapping. Because the list
                // is the rule result's own created list, that list is emptied as well.
                ruleNotifications.clear();

                // Base fields, the initial "CREATED" state, the "create" transition and the
                // segment are set here because no factory notification supplies them in this
                // branch.
                for (TaskNotification n : templates) {
                    EntityUtil.setBaseFields(n);
                    n.setState("CREATED");
                    n.setLastTransition("create");
                    n.setSegment(segment);
                }

            } else {
                factoryNotifications = factoryFacade.getNotifications(id, entity, customAttrs, executionContext);
                if (factoryNotifications.isEmpty()) {
                    if (log.isDebugEnabled()) {
                        log.debug("No notification returned from coded rule factories for EventId: " + id + " entity: " + entity);
                    }
                    return Collections.emptyList();
                } else if (log.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder("Notification returned from coded rule for EventId: " + id + " entity: " + entity +  " { ");
                    for(TaskNotification notification: factoryNotifications){
                        sb.append(notification.getClass().getSimpleName()).append(", ");
                    }
                    sb.append(factoryNotifications.size()).append(" pcs }");
                    log.debug(sb.toString());
                }


                // Only the first factory notification's segment is handed to the rule, so the rule
                // sees a single segment even when the factories return several notifications.
                ruleNotifications = getRuleNotifications(id, factoryNotifications.get(0).getSegment(), entity, executionContext);

                if (ruleNotifications.isEmpty()){
                    if (log.isDebugEnabled()) {
                        log.debug("No notification returned from rule for EventId: " + id + " entity: " + entity);
                    }
                    return Collections.emptyList();
                } else if (log.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder("Notification returned from rule for EventId: " + id + " entity: " + entity +  " { ");
                    for(TaskNotification notification: ruleNotifications){
                        sb.append(notification.getClass().getSimpleName()).append(", ");
                    }
                    sb.append(ruleNotifications.size()).append(" pcs }");
                    log.debug(sb.toString());
                }
            }


            // Each rule notification that was not sent earlier is paired with every factory
            // notification of the same class, or with any factory notification when both are Kafka
            // notifications. For example, rule results [Cmt, other type X] and factory results
            // [Cmt holding two created notifications, X] give three templates.
            for (TaskNotification ruleNotification : ruleNotifications) {
                // The rule notification's own entity, event, reaction and processing type drive
                // the lookup; the fired entity is passed only for the "3028" revaluation-date
                // comparison.
                if (isSentEarlier(ruleNotification, entity)) {
                    continue;
                }

                for (TaskNotification factoryNotification : factoryNotifications) {
                    if (factoryNotification.getClass().equals(ruleNotification.getClass()) || ((factoryNotification instanceof KafkaTaskNotification) && (ruleNotification instanceof KafkaTaskNotification))) {
                        // A Cmt factory notification acts as a container: the mapping is applied
                        // to each of its created notifications, those are added to the templates,
                        // and the container itself is not saved.
                        if (ruleNotification instanceof CmtTaskNotification ){
                            for (TaskNotification cmt : factoryNotification.getCreatedNotificationsList()) {
                                NotificationMapper.map(ruleNotification, cmt);
                                templates.add(cmt);
                            }
                        }else{
                            // NotificationMapper.map gets the rule notification first and the
                            // factory object second, and it is the factory object that is saved.
                            NotificationMapper.map(ruleNotification, factoryNotification);
                            templates.add(factoryNotification);
                        }
                    }
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("Coded rules and WebDP rules match count: " + templates.size() + " for EventId: " + id);
            }

            //mark processed assets
            Set<CollateralAsset> processedAssets = Sets.newHashSet();

            //revoking notifications for asset
            for (TaskNotification template : templates) {
                // For event "1326", pending notifications "1326" and "3028" for each distinct
                // asset, and "30271" to "30273" in the RETAIL and CMS segments, are revoked once.
                // The set prevents repeated revocation when several templates share an asset. This
                // runs before any save, so the new notifications are not revoked themselves.
                if ("1326".equals(id) && template.getAsset() != null && ! processedAssets.contains(template.getAsset())) {
                    processedAssets.add(template.getAsset());
                    revokeNotification("1326", null, template.getAsset(), executionContext);
                    revokeNotification("3028", null, template.getAsset(), executionContext);
                    revokeNotification("30271", "'RETAIL', 'CMS'", template.getAsset(), executionContext);
                    revokeNotification("30272", "'RETAIL', 'CMS'", template.getAsset(), executionContext);
                    revokeNotification("30273", "'RETAIL', 'CMS'", template.getAsset(), executionContext);
                }
            }


            for (TaskNotification template : templates) {
                //checking if there was a 1326 notification for the asset
                if ("3028".equals(id) && template.getAsset() != null && is_1326_SentForAsset(template.getAsset())){
                    if (log.isDebugEnabled()) {
                        log.debug("Notification 1326 was sent already so 3028 will be not sent for asset: "+template.getAsset().getId());
                    }
                    continue;
                }

                // Every template with an asset stores the asset's current expected revaluation
                // date; isSentEarlier later compares this stored date when "3028" fires again.
                if(template.getAsset() != null){
                    if (log.isDebugEnabled()) {
                        log.debug("Setting next revaluation date for notification 3028 on asset "+template.getAsset());
                    }
                    template.setNextRevaluationDate(template.getAsset().getDateOfExpectedRevaluation());
                }

                // Documents are attached first, then placeholders are resolved with the custom
                // attributes and user, and then the notification is saved. The document links are
                // saved only after that, so they refer to a stored notification.
                addDocuments(template, documentList);
                NotificationTemplateResolver.resolve(template, customAttrs, user);
                TaskNotification notification = save(template,executionContext);
                for (TaskNotificationDocument document : template.getTaskNotificationsDocuments()) {
                    TaskNotificationDocument documentResult = save(document, executionContext);
                    // Copying the generated id back keeps the in-memory document objects aligned
                    // with the stored rows.
                    document.setId(documentResult.getId());
                }
                notifications.add(notification);
                if (log.isDebugEnabled()) {
                    log.debug("Created notification: " + notification.getEventId() + "/" + notification.getReactionId() + " (" + notification.getId() + ")");

                }
            }


        } catch (Exception e) {
            // SLF4J treats the trailing exception argument as the throwable to log, so the stack
            // trace is printed alongside the three placeholders.
            log.error("Exception in notifications, eventId={}, entity.id={}, entity.businessEntityDescriptor={}", id, entity == null ? null : entity.getId(), entity == null ? null : entity.getBusinessEntityDescriptorId(), e);
            // When exceptions are ignored, the notifications saved before the failure are still
            // returned; the remaining templates are skipped.
            if (!ignoreNotificationException) {
                throw new RuntimeException(e);
            }
        }
        return notifications;
    }

    /**
     * Checks whether notification 1326 was queued or created for the asset.
     */
    public boolean is_1326_SentForAsset(CollateralAsset asset){
        // The queue stores the entity id as text, which is why the asset id is bound as a String.
        String jpql = "SELECT n FROM CmtNotificationsQueue n WHERE n.eventId='1326' AND n.entityId=?";

        List<CmtNotificationsQueue> queues = runJPQLQuery(jpql,CmtNotificationsQueue.class, new Object[]{String.valueOf(asset.getId())});

        // A queued entry counts as sent, so the TaskNotification table is not queried in that
        // case.
        if (queues != null && !queues.isEmpty())
            return true;

        // Only notifications in state CREATED count; revoked ones, which revokeNotification moves
        // to a failed state, do not block a new "3028".
        jpql = "SELECT n FROM TaskNotification n WHERE n.asset=? AND n.eventId='1326' AND n.state='CREATED'";

        List<TaskNotification> notes = runJPQLQuery(jpql,TaskNotification.class, new Object[]{asset});

        return notes != null && !notes.isEmpty();
    }

    @Override
    public boolean wasNotificationSent(CollateralAsset asset, String eventId, TaskNotification.NotificationTypes notificationType) {
        if (asset != null && !StringUtils.isEmpty(eventId) && notificationType != null) {
            // The entity name from the notification type is spliced into the query, so the count
            // covers only that subclass; event id and asset id are bound parameters.
            String jpql = "select count(notification) from "+notificationType.getSimpleName()+" notification where notification.eventId = :eventId and notification.asset.id = :entityId";
            TypedQuery<Long> query = getEntityManager().createQuery(jpql, Long.class);
            query.setParameter("eventId", eventId);
            query.setParameter("entityId", asset.getId());
            // A null count is treated as zero, so any stored match returns true.
            long result = query.getSingleResult()==null?0l:query.getSingleResult();
            return result > 0;
        }
        return false;
    }


    @Override
    public Set<TaskNotification> wasNotificationSent(Collateral collateral, String eventId, TaskNotification.NotificationTypes notificationType) {
        if (collateral != null && !StringUtils.isEmpty(eventId) && notificationType != null) {
            // The fetch join loads the initiator with each notification, so callers can read it
            // outside the transaction; results go into a HashSet, which collapses entries equal
            // under equals.
            String jpql = "select notification from "+notificationType.getSimpleName()+" notification left join fetch notification.initiator where notification.eventId = :eventId and notification.collateral.id = :entityId";
            TypedQuery<TaskNotification> query = getEntityManager().createQuery(jpql, TaskNotification.class);
            query.setParameter("eventId", eventId);
            query.setParameter("entityId", collateral.getId());
            return new HashSet<>(query.getResultList());
        }
        // Invalid input yields an empty mutable set rather than null.
        return new HashSet<>();
    }


    /**
     * Revocation has two stages: matching queue entries are deleted outright, and then CREATED
     * notifications for the entity are failed. Only the second stage depends on the entity type.
     */
    @Override
    public void revokeNotification(String id, String segments, BusinessEntityHolder<?> entity, MethodExecutionContext executionContext) {

        if (log.isDebugEnabled()) {
            log.debug("Revoke notification for EventId: " + id + " segment: " + segments + " entity: " + entity);
        }

        String jpql = "SELECT n FROM CmtNotificationsQueue n WHERE n.eventId=? AND n.entityId=?";

        // Queue entries match on event id and the stringified entity id alone, so they are deleted
        // for any entity type, including types the second stage ignores.
        List<CmtNotificationsQueue> queues = runJPQLQuery(jpql,CmtNotificationsQueue.class, new Object[]{id, String.valueOf(entity.getId())});
        if (queues != null && !queues.isEmpty()) {

            if (log.isDebugEnabled()) {
                log.debug("Revoke queued notification for EventId: " + id + " segment: " + segments + " entity: " + entity);
            }

            delete(queues , executionContext);
        }

        // The entity's runtime type selects the reference column; any other type returns here,
        // after the queue cleanup.
        if (entity instanceof Collateral) {
            jpql = "SELECT n FROM TaskNotification n WHERE n.collateral=? AND n.eventId=? AND n.state='CREATED'";
        } else if (entity instanceof CollateralAsset) {
            jpql = "SELECT n FROM TaskNotification n WHERE n.asset=? AND n.eventId=? AND n.state='CREATED'";
        } else if (entity instanceof Insurance) {
            jpql = "SELECT n FROM TaskNotification n WHERE n.insurance=? AND n.eventId=? AND n.state='CREATED'";
        } else if (entity instanceof Partner) {
            jpql = "SELECT n FROM TaskNotification n WHERE n.client=? AND n.eventId=? AND n.state='CREATED'";
        } else {
            return;
        }

        // segments is an already quoted, comma-separated list inserted as written; for example
        // "'RETAIL', 'CMS'" appends "AND segment IN ('RETAIL', 'CMS')". Null means all segments.
        if (segments != null) {
            jpql += " AND segment IN (" + segments + ")";
        }

        List<TaskNotification> notes = runJPQLQuery(jpql,TaskNotification.class, new Object[]{entity, id});
        if (notes != null) {
            for (TaskNotification notification:notes){
                if (log.isDebugEnabled()) {
                    log.debug("Revoke notification id: " + notification.getId());
                }

                // Failing instead of deleting keeps the record, and it drops out of the
                // CREATED-based checks such as is_1326_SentForAsset.
                notificationProcessingManager.fail(notification, "Revoked", executionContext);
            }
        }

    }


    /**
     * Builds a seed TaskNotification carrying the descriptor and segment. It then fires
     * "CreateNotificationsRule" with eventId, entity, user and clientCategory as custom variables,
     * and returns the created notifications collected on the object the rule returns.
     */
    private List<TaskNotification> getRuleNotifications(final String id, final String segment, final BusinessEntityHolder<?> entity, final MethodExecutionContext executionContext) {

        if (log.isDebugEnabled()) {
            log.debug("Firing notification rule for EventId: " + id + " segment: " + segment + " entity: " + entity);
        }

        TaskNotification notification = new TaskNotification();
        notification.setBusinessEntityDescriptorId("cscollateral/" + TaskNotification.class.getSimpleName());
        notification.setSegment(segment);

        UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
        User user = userManager.findUserById(executionContext.getUserId());
        RuleFiringContextImpl ruleContext = RuleFiringContextFactory.createRuleFiringContext(executionContext);
        // The factory-built context may have no variables map, so one is created to keep the puts
        // below from failing.
        if (ruleContext.getCustomVariables() == null) {
            ruleContext.setCustomVariables(new HashMap<String, Object>());
        }

        ruleContext.getCustomVariables().put("eventId", id);
        ruleContext.getCustomVariables().put("entity", entity);
        ruleContext.getCustomVariables().put("user", user);
        ruleContext.getCustomVariables().put("clientCategory", segment);

        // The object the rule returns is read, not the seed, so the rule may replace the
        // notification it was given.
        notification = (TaskNotification) ruleExecutor.fireRule("CreateNotificationsRule", notification, ruleContext);

        if (log.isDebugEnabled()) {
            log.debug("Number of WebDP rule created notifications: " + (notification.getCreatedNotificationsList().size()));
        }

        // The returned list is the notification's own collection, not a copy; fireNotification
        // clears it in the null-entity branch after copying it.
        return notification.getCreatedNotificationsList();
    }

    /**
     * Links each document to the notification on both sides without saving them; fireNotification
     * saves these links after the notification. An empty list adds nothing.
     */
    private void addDocuments(TaskNotification notification, List<Document> documents) {
        for (Document document : documents) {
            TaskNotificationDocument taskNotificationDocument = new TaskNotificationDocument();
            taskNotificationDocument.setDocument(document);
            taskNotificationDocument.setTaskNotification(notification);
            notification.getTaskNotificationsDocuments().add(taskNotificationDocument);
        }
    }

    /**
     * Fetch joins load the loan, the collateral and its asset with each notification, so they stay
     * readable once detached. BETWEEN includes both bounds, and String.format with no arguments
     * returns the query text unchanged.
     */
    public List<CmtTaskNotification> findAllByLastTime(Date businessDataFrom, Date businessDataTo) {
        return runJPQLQuery(
                String.format("select x from CmtTaskNotification x left join fetch x.loan loan  left join fetch x.collateral coll  left join fetch coll.collateralAsset asset  where x.lastTime between ? and ? "),
                CmtTaskNotification.class,
                new Object[]{ businessDataFrom, businessDataTo });
    }

    /**
     * The earlier notifications are walked in order, and the first one that triggers a rule
     * returns true. For example, with validity 5 and an earlier notification created 3 days ago, 3
     * < 5 drops it. With validity 0, any earlier match drops it, except for event "3028". A
     * negative validity never drops.
     */
    private boolean isSentEarlier(TaskNotification notification, BusinessEntityHolder<?> entity) {

        if (notification.getEntity() == null) {
            if (log.isDebugEnabled()) {
                log.debug("Notification was not sent earlier. Entity == null, EventId-ReactionId:" + notification.getEventId() + "-" + notification.getReactionId());
            }
            return false;

        }

        final List<TaskNotification> earlierNotifications = getEarlierNotifications(notification);


        if (earlierNotifications == null || earlierNotifications.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("Notification was not sent earlier. EventId-ReactionId:" + notification.getEventId() + "-" + notification.getReactionId());
            }
            return false;
        }

        for (TaskNotification earlierNotification : earlierNotifications) {

            if (notification.getValidity() > 0) {
                // The absolute value makes a creation time in the future count the same as one in
                // the past.
                long daysPassed = CSDateRuleUtil.getDifferenceInDaysWithCheck(earlierNotification.getCreateTime(), new Date());
                if (Math.abs(daysPassed) < notification.getValidity()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Dropped because of validity: " + notification.getReactionId() + " (" + daysPassed + "<" + notification.getValidity() + ")");
                    }
                    return true;
                }
            }

            if (notification.getValidity() == 0) {


                // With validity 0, a "3028" notification is dropped only when the fired entity is
                // an asset and an earlier notification's stored next revaluation date falls on the
                // same day as the asset's current expected revaluation. Otherwise a fresh one is
                // allowed.
                if ( "3028".equals(notification.getEventId()) ){

                    if ( entity instanceof CollateralAsset ){

                        if ( earlierNotification.getNextRevaluationDate() != null ){
                            long daysDiff = CSDateRuleUtil.getDifferenceInDays(earlierNotification.getNextRevaluationDate(), ((CollateralAsset)entity).getDateOfExpectedRevaluation());
                            // daysDiff is already a whole number, so the floor leaves it
                            // unchanged; the test is simply a difference of zero days.
                            if (Math.floor(daysDiff) == 0) {
                                log.debug("Dropped because 3028 next rev date found for this event:" + notification.getEventId() + "-" + notification.getReactionId());
                                return true;
                            }
                        }
                    }

                } else {

                    if (log.isDebugEnabled()) {
                        log.debug("Dropped because validity == 0, EventId-ReactionId:" + notification.getEventId() + "-" + notification.getReactionId());
                    }
                    return true;
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Notification was not sent earlier. EventId-ReactionId:" + notification.getEventId() + "-" + notification.getReactionId());
        }
        return false;
    }

    /**
     * Finds notifications stored for the same entity, event, reaction and processing type,
     * choosing the reference column by the entity's runtime type. Unknown types give null, which
     * isSentEarlier treats as not sent earlier.
     */
    private List<TaskNotification> getEarlierNotifications(TaskNotification notification){
        String jpql;
        if (notification.getEntity() instanceof Collateral) {
            jpql = "SELECT n FROM TaskNotification n WHERE n.collateral=? AND n.eventId=? AND n.reactionId=? AND n.processingType=?";
        } else if (notification.getEntity() instanceof Partner) {
            jpql = "SELECT n FROM TaskNotification n WHERE n.client=? AND n.eventId=? AND n.reactionId=? AND n.processingType=?";
        } else if (notification.getEntity() instanceof BasicLoan) {
            jpql = "SELECT n FROM TaskNotification n WHERE n.loan=? AND n.eventId=? AND n.reactionId=? AND n.processingType=?";
        } else if (notification.getEntity() instanceof Insurance) {

            // Insurance data problems are only recorded as critical batch log entries; the lookup
            // still runs afterwards.
            if (((Insurance) notification.getEntity()).getInsuranceCompany() == null) {
                this.batchItemsProcessingLogManager.makeLogEntry(notification.getEntity(),
                        CSBatchExecutionLogManager.BatchJobExitCode.CRITICAL_PROCESSING_ERROR,
                        "There is no insurance company for the insurance.");
            } else if (StringUtils.isEmpty(((Insurance) notification.getEntity()).getInsuranceCompany().getPartnerDescription())) {
                this.batchItemsProcessingLogManager.makeLogEntry(notification.getEntity(),
                        CSBatchExecutionLogManager.BatchJobExitCode.CRITICAL_PROCESSING_ERROR,
                        "The partnerDescription of the insurance company for the insurance is empty.");
            }

            jpql = "SELECT n FROM TaskNotification n WHERE n.insurance=? AND n.eventId=? AND n.reactionId=? AND n.processingType=?";
        } else if (notification.getEntity() instanceof CollateralAsset) {
            // Both CollateralAsset and EvaluationRequest entities are matched against the asset
            // column, with the entity itself bound as the parameter.
            jpql = "SELECT n FROM TaskNotification n WHERE n.asset=? AND n.eventId=? AND n.reactionId=? AND n.processingType=?";
        } else if (notification.getEntity() instanceof EvaluationRequest) {
            //yes, asset :)
            jpql = "SELECT n FROM TaskNotification n WHERE n.asset=? AND n.eventId=? AND n.reactionId=? AND n.processingType=?";
        } else if (notification.getEntity() instanceof WatchdogTaskNotificationSubject || WatchdogTaskNotificationSubject.class.equals(Hibernate.getClass(notification.getEntity()))) {
            // Hibernate.getClass resolves the real class behind a proxy, so a watchdog subject is
            // recognised even when its proxy fails the instanceof test.
            jpql = "SELECT n FROM TaskNotification n WHERE n.watchdogSubject=? AND n.eventId=? AND n.reactionId=? AND n.processingType=?";
        } else {
            return null;
        }

        // Parameters are positional and must keep this order: entity, event id, reaction id,
        // processing type.
        return runJPQLQuery(jpql, TaskNotification.class,  new Object[]{notification.getEntity(),
                notification.getEventId(), notification.getReactionId(), notification.getProcessingType()});

    }

    private void initDefaultNotificationLanguage() {
        String notificationLanguageProperty = ApplicationProperties.getProperty(PROPERTY_NOTIFICATION_LANGUAGE);
        // A missing or blank property raises BaseException; otherwise the value is trimmed and
        // lower-cased, so " EN " is cached as "en".
        if (notificationLanguageProperty == null) {
            throw new BaseException("Property '" + PROPERTY_NOTIFICATION_LANGUAGE + "' must be set in application.properties!");
        } else if ((notificationLanguageProperty = notificationLanguageProperty.trim()).length() == 0) {
            throw new BaseException("Property '" + PROPERTY_NOTIFICATION_LANGUAGE + "' must be set in application.properties!");
        } else {
            notificationLanguageProperty = notificationLanguageProperty.toLowerCase();
            this.notificationLanguage = notificationLanguageProperty;
        }
    }

    @Override
    public String getNotificationLanguage() {
        // The field stays null after a failed read, so each call retries the property until a
        // valid value is found.
        if (this.notificationLanguage == null) {
            initDefaultNotificationLanguage();
        }
        return this.notificationLanguage;
    }

}
