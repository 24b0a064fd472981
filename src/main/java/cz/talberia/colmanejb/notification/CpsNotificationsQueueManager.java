/*
 * Builds or extends one persisted CpsNotificationQueue per grouping key from incoming
 * CPSTaskNotification objects. For event 3026, createCpsNotificationQueue first fires the workflow
 * approval rule and stops on refusal. It then joins the sorted insured asset ids into a key and
 * looks up an existing queue by event-specific columns: the insurance columns for 1505, or the
 * main debtor cluid for 3026. A found queue has its stored requirement XML parsed, merged with the
 * notification's XML and written back, and the notification id appended to its list. Otherwise a
 * new queue in state CREATED is built from the notification, and isAlreadyContains keeps loan
 * products from being listed twice.
 */
package cz.talberia.colmanejb.notification;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.notification.cps.DebtorType;
import cz.talberia.colman.model.notification.cps.OtherLoanProductType;
import cz.talberia.colman.model.notification.cps.OtherLoanProductsType;
import cz.talberia.colman.model.notification.cps.RequirementType;
import cz.talberia.colman.model.notifications.CPSTaskNotification;
import cz.talberia.colman.model.notifications.CpsNotificationQueue;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.notification.factory.CPSNotificationUtils;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;

import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CpsNotificationsQueueManager is stateless EJB responsible for create CpsNotificationQueue for CpsWorkflow.
 *
 * @see cz.talberia.colman.model.notifications.CpsNotificationQueue
 */
@Stateless
@LocalBean
public class CpsNotificationsQueueManager extends AbstractManager {
	@EJB
	private NotificationProcessingManager notificationProcessingManager;
	/**
	 * Parses notification XML into a RequirementType and serialises it back, used in both
	 * directions when merging into an existing queue.
	 */
	@EJB
	CPSNotificationUtils cpsUtils;
    /**
     * Evaluates the workflowApproval rule, only for event 3026 notifications.
     */
    @EJB
    private RuleExecutor ruleExecutor;

	private static final Logger logger = LoggerFactory.getLogger(CpsNotificationsQueueManager.class.getName());

    /**
     * Workflow CPS's approval rule.
     */
    private static final String WORKFLOW_APPROVAL_RULE = "workflowApproval";

	/**
	 * Creates a {@link CpsNotificationQueue} for a {@link CPSTaskNotification} or enriches an existing one.
	 *
	 * @param notification notification to add or to create queue for
	 * @return <code>false</code> if the workflow approval rule refused the notification, otherwise <code>true</code>
	 */
	public boolean createCpsNotificationQueue(CPSTaskNotification notification) throws Exception{
        // Only JAXBException is caught and logged here; every other exception leaves the method
        // unlogged by this block.
        try {
            Insurance insurance = notification.getInsurance();

            // Only event 3026 is gated by the approval rule, and a null result counts as a
            // refusal, so the method returns false before any queue is read or written.
            if ("3026".equals(notification.getEventId())) {
                try {
                    RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
                    Boolean approvalResult = ruleExecutor.fireRule(WORKFLOW_APPROVAL_RULE, notification, ruleFiringContext);
                    if (approvalResult == null || !approvalResult) {
                        logger.info("CPS workflow approval refused initiating CPS workflow.");
                        return false;
                    }
                } catch (Exception e) {
                    // A rule failure is logged and rethrown, so no queue is created or changed for
                    // that notification.
                    logger.error("Can't execute CPS workflow approval rule", e);
                    throw e;
                }
            }

            CpsNotificationQueue queue = null;
            StringBuilder assets = new StringBuilder();
            // The ids are sorted before joining so the same set of assets always gives the same
            // key whatever the collection order; for example assets 42, 7 and 19 give "7,19,42".
            // With no insurance or no assets the key stays an empty string.
            if (insurance != null && insurance.getAssets() != null && ! insurance.getAssets().isEmpty()) {
                List<Long> assetIds = new ArrayList<>(insurance.getAssets().size());
                for (CollateralAsset asset : insurance.getAssets()) {
                    assetIds.add(asset.getId());
                }
                Collections.sort(assetIds);
                for (Long assetId : assetIds) {
                    assets.append(assetId).append(",");
                }
                // Removes the trailing comma left by the loop; this branch guarantees at least one
                // id, so a comma is always there to remove.
                assets.deleteCharAt(assets.length() - 1);
            }
            if ("1505".equals(notification.getEventId())) {
                // Event 1505 groups by event, contract number, insurer partner id, validity end
                // and the sorted asset key. Insurance is dereferenced here without a null check,
                // so a 1505 notification needs an insurance with an insurance company and partner.
                String jpql = "SELECT q FROM CpsNotificationQueue q WHERE q.eventId=? AND q.insuranceContractNumber=? AND q.insuranceCompanyId=? " +
                        "AND q.insuranceValidTo=? AND q.insuranceAssetList=?";
                queue = runJPQLQueryWithSingleResult(jpql, CpsNotificationQueue.class,
                        notification.getEventId(), insurance.getInsuranceContractNumber(),
                        insurance.getInsuranceCompany().getPartner().getId(), insurance.getDateOfValidTo(), assets.toString());
            } else if ("3026".equals(notification.getEventId())) {
                // Event 3026 groups only by event and main debtor cluid, so all such notifications
                // for one debtor share a queue.
                String jpql = "SELECT q FROM CpsNotificationQueue q WHERE q.eventId=? AND q.mainDeptorCluid=?";
                queue = runJPQLQueryWithSingleResult(jpql, CpsNotificationQueue.class, notification.getEventId(), notification.getMainDeptorCluid());
            }

            if (queue != null) {
                // Both documents are parsed so the new notification's content can be appended into
                // the requirement already stored on the queue.
                RequirementType nRequirementType = cpsUtils.getRequirementType(notification.getNotificationXML());
                RequirementType qRequirementType = cpsUtils.getRequirementType(queue.getNotificationXML());
                if ("1505".equals(notification.getEventId())) {
                    // Insurances are appended without any duplicate check.
                    qRequirementType.getInsurances().getInsurance().addAll(nRequirementType.getInsurances().getInsurance());
                } else if ("3026".equals(notification.getEventId())) {
                    // collateral
                    qRequirementType.getCollaterals().getCollateral().addAll(nRequirementType.getCollaterals().getCollateral());
                    // first other product is original main product
                    if (!isAlreadyContains(nRequirementType.getMainLoanProduct().getEvidenceNumber(), qRequirementType.getMainLoanProduct().getEvidenceNumber(), qRequirementType.getOtherLoanProducts())) {
                        // The notification's main loan product reaches this point only if it is
                        // neither the queue's main product nor already listed. The container is
                        // created lazily because a queue built from one notification may have no
                        // other products yet.
                        if (qRequirementType.getOtherLoanProducts() == null) {
                            qRequirementType.setOtherLoanProducts(new OtherLoanProductsType());
                        }
                        // Only the evidence number, source system and main debtor cluid are
                        // carried into the new other-product entry.
                        OtherLoanProductType otherLoanProduct = new OtherLoanProductType();
                        otherLoanProduct.setEvidenceNumber(nRequirementType.getMainLoanProduct().getEvidenceNumber());
                        otherLoanProduct.setSourceSystem(nRequirementType.getMainLoanProduct().getSourceSystem());
                        DebtorType debtor = new DebtorType();
                        debtor.setCluid(nRequirementType.getMainLoanProduct().getMainDebtor().getCluid());
                        otherLoanProduct.setMainDebtor(debtor);
                        qRequirementType.getOtherLoanProducts().getOtherLoanProduct().add(otherLoanProduct);
                    }
                    // other products
                    if (nRequirementType.getOtherLoanProducts() != null && ! nRequirementType.getOtherLoanProducts().getOtherLoanProduct().isEmpty()) {
                        // Each of the notification's own other products is checked against the
                        // queue's main product and the current list. That list includes entries
                        // added earlier in this loop, so a duplicate within the notification is
                        // added only once.
                        for (OtherLoanProductType otherLoanProduct : nRequirementType.getOtherLoanProducts().getOtherLoanProduct()) {
                            if (!isAlreadyContains(otherLoanProduct.getEvidenceNumber(), qRequirementType.getMainLoanProduct().getEvidenceNumber(), qRequirementType.getOtherLoanProducts())) {
                                if (qRequirementType.getOtherLoanProducts() == null) {
                                    qRequirementType.setOtherLoanProducts(new OtherLoanProductsType());
                                }
                                qRequirementType.getOtherLoanProducts().getOtherLoanProduct().add(otherLoanProduct);
                            }
                        }
                    }
                } else {
                    // Only 1505 and 3026 run a lookup, so a found queue always carries one of
                    // those event ids.
                    throw new AssertionError();
                }
                // The merged requirement is serialised back onto the queue, and the notification
                // id is appended; for example the list "12,15" becomes "12,15,20" for notification
                // 20.
                queue.setNotificationXML(cpsUtils.getNotificationXML(qRequirementType));
                queue.setNotificationList(queue.getNotificationList() + "," + notification.getId().toString());
            } else {
                // With no existing queue, a new one is built only when the notification carries
                // XML; the notification description is written into the requirement before
                // serialising.
                if (StringUtils.isNotEmpty(notification.getNotificationXML())) {
                    RequirementType requirementType = cpsUtils.getRequirementType(notification.getNotificationXML());
                    requirementType.setReqDescription(notification.getDescription());
                    queue = new CpsNotificationQueue();
                    queue.setEventId(notification.getEventId());
                    queue.setMainDeptorCluid(notification.getMainDeptorCluid());

                    // The insurance columns are filled only when an insurance exists. They match
                    // the 1505 lookup columns, so later notifications for the same contract find
                    // this queue.
                    if (insurance != null) {
                        queue.setInsuranceContractNumber(insurance.getInsuranceContractNumber());
                        queue.setInsuranceCompanyId(insurance.getInsuranceCompany().getPartner().getId());
                        queue.setInsuranceValidTo(insurance.getDateOfValidTo());
                        queue.setInsuranceAssetList(assets.toString());  
                    }
                    queue.setNotificationXML(cpsUtils.getNotificationXML(requirementType));
                    queue.setNotificationList(notification.getId().toString());
                    queue.setState("CREATED");
                    queue.setLastTransition("create");
                }
            }
            // Flushing forces the SQL to run now, so database errors surface inside this call
            // rather than at commit.
            save(queue, MethodExecutionContextTreadLocal.get());
            getCrudManager().getEntityManager().flush();
        } catch (JAXBException ex) {
			// Covers failures both when parsing either XML and when serialising the merged
			// requirement.
			logger.error("Cant save CpsNotificationQueue! Can't create notification XML!", ex);
            throw ex;
        }
		return true;
	}
    
    /**
     * Returns true when evidenceNumber equals the queue's main product number or any listed other
     * product's number; a null list counts as empty. equals is called on evidenceNumber and on
     * each listed number, so these must be non-null.
     */
    private boolean isAlreadyContains(String evidenceNumber, String evidenceNumber2, OtherLoanProductsType otherLoanProducts) {
        if (evidenceNumber.equals(evidenceNumber2)) {
            return true;
        } else if (otherLoanProducts != null) {
            for (OtherLoanProductType otherLoanProduct : otherLoanProducts.getOtherLoanProduct()) {
                if (otherLoanProduct.getEvidenceNumber().equals(evidenceNumber)) {
                    return true;
                }
            }
        }
        
        return false;
    }

}
