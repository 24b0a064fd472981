/*
 * Dispatches a stored task notification to the delivery channel that matches its subtype, then
 * records the outcome by driving the notification's state machine. `process` reloads the
 * notification, picks a channel by `instanceof`, and ends in one of `send`, `notSend` or `fail`,
 * which fire the "Send", "NoSend" or "Fail" transition. Some branches return without any
 * transition. Each of the three outcomes goes through `doStateTransition`. It first tags the
 * entity with the post-processed flag, then builds a transition context, stores it on the
 * execution context, and starts and finishes the named transition with that same context. A
 * property read per bean instance can switch the whole path off.
 */
package cz.talberia.colmanejb.notification;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.notifications.CNQTaskNotification;
import cz.talberia.colman.model.notifications.CPSTaskNotification;
import cz.talberia.colman.model.notifications.CmtTaskNotification;
import cz.talberia.colman.model.notifications.DmxTaskNotification;
import cz.talberia.colman.model.notifications.EmailTaskNotification;
import cz.talberia.colman.model.notifications.KafkaTaskNotification;
import cz.talberia.colman.model.notifications.LCDTaskNotification;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.notifications.UNOTaskNotification;
import cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01.Fault;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.batch.CSBatchItemsProcessingLogManager;
import cz.talberia.colmanejb.esbintegration.converter.CommonNotificationQueueServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.CorporateRequirementServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.EmailServiceWrapper;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.statemachine.EntityInfo;
import hu.appello.webdp.model.statemachine.StateMachineTransition;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.StringUtils;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class NotificationProcessingManagerBean extends AbstractManager implements NotificationProcessingManager {

    private static final Logger log = LoggerFactory.getLogger(NotificationProcessingManagerBean.class.getName());

    /**
     * The processing flag marking the entity as post-processed, set in {@link #doStateTransition}.
     */
    private static final String POST_PROCESSED_PROCESSING_FLAG = "POST_PROCESSED";

    /**
     * The three service wrappers are not injected; `init` creates a new instance of each per bean
     * instance.
     */
    private CorporateRequirementServiceWrapper corporateRequirementServiceWrapper;

    private EmailServiceWrapper emailServiceWrapper;

    private CommonNotificationQueueServiceWrapper cnqServiceWrapper;

    @EJB
    private StateMachineManager stateMachineManager;

    @EJB
    private CSBatchItemsProcessingLogManager batchItemsProcessingLogManager;

    @EJB
    private CrudManager crudManager;

    @EJB
    private CmtNotificationsQueueManager cmtQueueManager;

    @EJB
    private CpsNotificationsQueueManager cpsQueueManager;

    @EJB
    private LCDNotificationQueueManager lcdQueueManager;

    @EJB
    private CNQNotificationsQueueManager cnqQueueManager;

    @EJB
    private KafkaNotificationQueueManager kafkaQueueManager;

    /**
     * Read once per bean instance with a default of "true"; `Boolean.valueOf` yields false for any
     * value other than "true" in any case, which disables processing.
     */
    private final Boolean notificationsEnabled = Boolean.valueOf(ApplicationProperties.getProperty("notificationsEnabled", "true"));

    /**
     * Static, so it is shared by every bean instance: only the first skipped notification after
     * class loading is logged, and later skips return silently.
     */
    private static boolean notificationsEnabledAlreadyLogged = false;

    @PostConstruct
    public void init() {
        corporateRequirementServiceWrapper = new CorporateRequirementServiceWrapper();
        emailServiceWrapper = new EmailServiceWrapper();
        cnqServiceWrapper = new CommonNotificationQueueServiceWrapper();
    }

    @Override
    public void process(TaskNotification notification, MethodExecutionContext executionContext) {

        if (notificationsEnabled != null && !notificationsEnabled) {
            if (!notificationsEnabledAlreadyLogged) {
                String errorMsg = "Notification with id=" + notification.getId() + " not processed because notifications are not enabled.";

                log.info(errorMsg);
                notificationsEnabledAlreadyLogged = true;
            }

            return;
        }

        log.info("Processing notification: " + notification.getId());
        // Reloads the entity by id so the subtype checks below run on the persisted instance
        // rather than on the object the caller passed in.
        notification = crudManager.find(TaskNotification.class, notification.getId());

        // Branches are tested in order, and plain `TaskNotification` comes last because every
        // subtype is also a `TaskNotification`. A branch that completes without returning falls
        // through to `send`. A `false` result from a queue manager or the email wrapper leads to
        // `notSend`, and an exception leads to `fail`.
        if (notification instanceof DmxTaskNotification) {
            log.info("Sending Dmx notification");
            try {
                corporateRequirementServiceWrapper.convertSaveRequirement((DmxTaskNotification) notification);
            } catch (Exception e) {
                log.error("Processing error", e);

                // A SOAP `Fault` contributes the reason from its fault info to the log message;
                // any other exception contributes its `getMessage()`.
                if (e instanceof Fault) {
                    fail(notification, "Unable to send LCD notification: " + ((Fault) e).getFaultInfo().getReason(), executionContext);
                } else {
                    fail(notification, "Unable to send LCD notification: " + e.getMessage(), executionContext);
                }

                return;
            }
        } else if (notification instanceof LCDTaskNotification) {
            log.info("Creating LCD notification queue...");
            try {
                if (!lcdQueueManager.createLCDNotificationQueue((LCDTaskNotification) notification)) {
                    notSend(notification, executionContext);

                    log.warn("LCD notification was not sent.");
                    return;
                }
            } catch (Exception e) {
                log.error("Processing error", e);
                fail(notification, "Unable to send LCD notification: " + e.getMessage(), executionContext);
                return;
            }
        } else if (notification instanceof CmtTaskNotification) {
            log.info("Creating CMT notification queue...");
            try {
                cmtQueueManager.createCmtNotificationsQueue((CmtTaskNotification) notification);
            } catch (Exception e) {
                log.error("Processing error.", e);
                fail(notification, "Unable to store CMT notification: " + e.getMessage(), executionContext);
                return;
            }
        } else if (notification instanceof EmailTaskNotification) {
            log.info("Sending email");

            try {
                if (!emailServiceWrapper.send((EmailTaskNotification) notification)) {
                    notSend(notification, executionContext);

                    log.warn("Email was not sent.");
                    return;
                }
            } catch (Exception e) {
                log.error("Processing error. Unable to send email to: " + ((EmailTaskNotification) notification).getEmailTo(), e);
                fail(notification, "Unable to send email to: " + ((EmailTaskNotification) notification).getEmailTo(), executionContext);
                return;
            }
        } else if (notification instanceof CNQTaskNotification) {
            log.info("Sending CNQ notification");

            try {
                // Only the two event ids listed here go to the CNQ queue manager; every other CNQ
                // event id is saved directly through the CNQ service wrapper.
                if ("1506".equals(notification.getEventId()) || "15061".equals(notification.getEventId())) {
                    cnqQueueManager.createCNQNotificationQueue((CNQTaskNotification) notification);
                } else {
                    cnqServiceWrapper.saveNotification((CNQTaskNotification) notification);
                }
            } catch (Exception e) {
                log.error("Processing error.", e);
                fail(notification, "Unable to send CNQ notification: " + e.getMessage(), executionContext);
                return;
            }
        } else if (notification instanceof CPSTaskNotification) {
            log.info("Sending CPS notification");

            try {
                if (!cpsQueueManager.createCpsNotificationQueue((CPSTaskNotification) notification)) {
                    notSend(notification, executionContext);

                    log.warn("CPS notification was not sent.");
                    return;
                }
            } catch (Exception e) {
                log.error("Processing error.", e);
                fail(notification, "Unable to send CPS notification: " + e.getMessage(), executionContext);
                return;
            }
        } else if (notification instanceof UNOTaskNotification) {
            // Returns without any transition, so the notification's state is left unchanged.
            log.info("UNOTaskNotification not processed.");
            return;
        } else if (notification instanceof KafkaTaskNotification) {
            log.info("Creating Kafka notification queue...");
            try {
                kafkaQueueManager.createKafkaNotificationQueue((KafkaTaskNotification) notification);
            } catch (Exception e) {
                log.error("Processing error.", e);
                fail(notification, "Unable to send Kafka notification: " + e.getMessage(), executionContext);
                return;
            }
            log.info("Kafka notification will be sent during export.");
            // Returns after a successful queue insert without calling `send`, so no transition is
            // fired here.
            return;
        } else if (notification instanceof TaskNotification) {
            log.info("Internal notification, ignored.");
        } else {
            log.info("Unknown notification: " + notification.getClass().getName());
            fail(notification, "Unknown notification: " + notification.getClass().getName(), executionContext);
        }

        send(notification, executionContext);
    }

    @Override
    public void send(TaskNotification notification, MethodExecutionContext executionContext) {
        // Each outcome method enables the transition on the entity before asking the state machine
        // to run it.
        notification.setEnableTransition(true);
        doStateTransition(executionContext, notification, "Send");
    }

    @Override
    public void notSend(TaskNotification notification, MethodExecutionContext executionContext) {
        notification.setEnableTransition(true);
        doStateTransition(executionContext, notification, "NoSend");
    }

    @Override
    public void fail(TaskNotification notification, String message, MethodExecutionContext executionContext) {
        notification.setEnableTransition(true);
        doStateTransition(executionContext, notification, "Fail");

        // `Hibernate.isInitialized` is false for an unloaded lazy collection. In that case the
        // notification is loaded again by id before it is handed to the batch log, so the log
        // entry gets a freshly loaded instance rather than the one just transitioned.
        if (!Hibernate.isInitialized(notification.getTaskNotificationsDocuments())) {
            notification = find(TaskNotification.class, notification.getId());
        }

        // The failure is logged as a non-critical batch error with the caller's message; the two
        // trailing arguments are passed as null.
        batchItemsProcessingLogManager.makeLogEntry(notification, CSBatchExecutionLogManager.BatchJobExitCode.NON_CRITICAL_ERROR, message, null, null);
    }

    /**
     * Precondition: `entity` must be a `CSDynamicBaseEntity`, or the cast in the next line throws
     * `ClassCastException`. The flag is added before the transition starts.
     */
    public <E extends AuditedEntity<?>> void doStateTransition(MethodExecutionContext executionContext, BusinessEntityHolder<?> entity, String transition) {
        addProcessingFlag(POST_PROCESSED_PROCESSING_FLAG, (CSDynamicBaseEntity) entity);

        // The context stored here is read back twice below, for starting and for finishing the
        // transition, so both calls see the same entity id, descriptor and transition name.
        executionContext.setTransitionExecutionContext(createTransitionExecutionContext(entity, transition, executionContext.getUserId()));

        // Looks up the transition by its name ("Send", "NoSend" or "Fail") in the state machine
        // that belongs to the entity.
        StateMachineTransition stateMachineTransition = stateMachineManager.getStateMachine(entity, null).getTransition(transition);

        StateMachineTransitionInstance stateMachineTransIns = stateMachineManager.startTransition(entity, stateMachineTransition.getStateMachineEntityId(),
                stateMachineTransition.getId(), executionContext.getTransitionExecutionContext(), false);
        // The transition instance gets an empty entity info before it is finished
        stateMachineTransIns.setEntityInfo(new EntityInfo());
        stateMachineManager.finishTransition(stateMachineTransIns, executionContext.getTransitionExecutionContext());
    }

    /**
     * A null entity id stays null instead of becoming the string "null". The transition is
     * configured not to open a new transaction.
     */
    private TransitionExecutionContext createTransitionExecutionContext(BusinessEntityHolder<?> entityHolder, String transitionId, Long userId) {
        TransitionExecutionContext context = new TransitionExecutionContext(userId);

        context.setEntityId(entityHolder.getId() == null ? null : entityHolder.getId().toString());
        context.setBusinessEntityDescriptorId(entityHolder.getBusinessEntityDescriptorId());
        context.setTransitionId(transitionId);
        context.setNewTransactionEnabled(false);
        return context;
    }

    /**
     * Flags are kept as one string, with each flag preceded by a comma. For example, existing
     * flags ",X" become ",X,POST_PROCESSED". The membership check keeps the flag from being
     * appended twice.
     */
    public void addProcessingFlag(String processingFlag, CSDynamicBaseEntity entity) {
        if (!hasProcessingFlag(processingFlag, entity)) {
            entity.setProcessingFlags(StringUtils.ifEmpty(entity.getProcessingFlags(), "") + "," + processingFlag);
        }
    }

    public boolean hasProcessingFlag(String processingFlag, CSDynamicBaseEntity entity) {
        if ((entity == null) || (entity.getProcessingFlags() == null)) {
            return false;
        } else {
            // Looks for the flag together with its leading comma; a null entity or a null flag
            // string counts as not flagged.
            return entity.getProcessingFlags().contains("," + processingFlag);
        }
    }

}
