/*
 * Collects LCDTaskNotification objects into one LCDNotificationQueue per primary employee user
 * name and main debtor cluid. For event 3026 the workflowApproval rule runs first, and a refusal
 * returns false. The queue is then looked up. A missing queue is created in state CREATED, with a
 * request type derived from the event id. An existing queue instead has the collateral id and
 * notification id appended to its comma lists. The queue is saved and flushed before the method
 * returns true.
 */
package cz.talberia.colmanejb.notification;

import cz.talberia.colman.model.notifications.LCDNotificationQueue;
import cz.talberia.colman.model.notifications.LCDTaskNotification;
import cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01.ENLCDRequestType;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;

import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LCDNotificationQueueManager is stateless EJB responsible for create LCDNotificationQueue for LCDWorkflow.
 *
 * @see cz.talberia.colman.model.notifications.LCDNotificationQueue
 */
@Stateless
@LocalBean
public class LCDNotificationQueueManager extends AbstractManager {
	@EJB
	private NotificationProcessingManager notificationProcessingManager;
    /**
     * Evaluates the workflowApproval rule, only for event 3026 notifications.
     */
    @EJB
    private RuleExecutor ruleExecutor;

	private static final Logger logger = LoggerFactory.getLogger(LCDNotificationQueueManager.class.getName());

    /**
     * Workflow LCD's approval rule.
     */
    private static final String WORKFLOW_APPROVAL_RULE = "workflowApproval";

	/**
	 * Creates a {@link LCDNotificationQueue} for a {@link LCDTaskNotification} or enriches an existing one.
	 *
	 * @param notification notification to add or to create queue for
	 * @return <code>false</code> if the workflow approval rule refused the notification, otherwise <code>true</code>
	 */
	public boolean createLCDNotificationQueue(LCDTaskNotification notification) throws Exception {
        // A null rule result is treated the same as false, so nothing is queued.
        if ("3026".equals(notification.getEventId())) {
            try {
                RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
                Boolean approvalResult = ruleExecutor.fireRule(WORKFLOW_APPROVAL_RULE, notification, ruleFiringContext);
                if (approvalResult == null || !approvalResult) {
                    logger.info("LCD workflow approval refused initiating LCD workflow.");
                    return false;
                }
            } catch (Exception e) {
                logger.error("Can't execute LCD workflow approval rule", e);
                throw e;
            }
        }

		try {
            // The key does not include the event id, so 3026 and 3034 notifications for the same
            // employee and debtor share one queue. Its request type is fixed by whichever
            // notification created it.
            String jpql = "SELECT q FROM LCDNotificationQueue q WHERE q.primaryEmployeeUserName=? AND q.mainDeptorCluid=?";
            LCDNotificationQueue queue = runJPQLQueryWithSingleResult(jpql, LCDNotificationQueue.class, notification.getPrimaryEmployeeUserName(), notification.getMainDeptorCluid());

			if (queue == null) {
				queue = new LCDNotificationQueue();
				// getRequestType throws AssertionError for ids other than 3026 and 3034; being an
				// Error, it bypasses the catch below and is not logged there.
				queue.setRequestType(getRequestType(notification));
				queue.setState("CREATED");
                queue.setLastTransition("create");
				// The notification's collateral must be non-null, as its id is read directly.
				queue.setCollateralList(notification.getCollateral().getId().toString());
				queue.setNotificationList(notification.getId().toString());
				queue.setPrimaryEmployeeUserName(notification.getPrimaryEmployeeUserName());
                queue.setMainDeptorCluid(notification.getMainDeptorCluid());
			} else {
				// Both lists grow by appending with no duplicate check; for example the collateral
				// list "5" becomes "5,8" for collateral 8.
				queue.setCollateralList(queue.getCollateralList() + "," + notification.getCollateral().getId().toString());
				queue.setNotificationList(queue.getNotificationList() + "," + notification.getId().toString());
			}
			save(queue, MethodExecutionContextTreadLocal.get());
			// Flushing forces the SQL to run now, so database errors are logged and rethrown by
			// the catch below rather than at commit.
			getCrudManager().getEntityManager().flush();
			return true;
		} catch (Exception ex) {
			logger.error("Cant save LCDNotificationQueue!", ex);
			throw ex;
		}
	}

    /**
     * Maps 3026 to REQ_OTHER_AGREEMENT and 3034 to REQ_COLLATERAL_AGREEMENT, storing the enum name
     * as text.
     */
    private String getRequestType(LCDTaskNotification notification) {
        if ("3026".equals(notification.getEventId())) {
            return ENLCDRequestType.REQ_OTHER_AGREEMENT.name();
        } else if ("3034".equals(notification.getEventId())) {
            return ENLCDRequestType.REQ_COLLATERAL_AGREEMENT.name();
        } else {
            throw new AssertionError("Request type not defined for LCD notification event id: " + notification.getEventId()); 
        }
    }
}
