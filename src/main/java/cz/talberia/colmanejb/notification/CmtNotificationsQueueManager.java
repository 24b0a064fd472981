/*
 * Turns one CmtTaskNotification into a new CmtNotificationsQueue row and saves it. The loan is
 * first resolved through the batch manager. Its concrete type then decides the amount, due date
 * and usage-termination date, and missing values get defaults. getEntityOf picks the business
 * entity behind the notification, which feeds the link, the entity id and the insurance premium
 * account. Control type and subtype come from the abbreviated name and the event id. The row is
 * saved and flushed at once.
 */
package cz.talberia.colmanejb.notification;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BankGuaranteeLoan;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.LetterOfCredit;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.loan.Overdraft;
import cz.talberia.colman.model.notifications.CmtNotificationsQueue;
import cz.talberia.colman.model.notifications.CmtTaskNotification;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.codetablemap.CodeTableMapManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.util.PropertyURLUtil;

import hu.appello.webdp.api.systemproperty.SysDateUtil;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

/**
 * CmtNotificationsQueue Manager manages request to create new CmtNotificationsQueue record
 *
 */
@Stateless
@LocalBean
public class CmtNotificationsQueueManager extends AbstractManager {

    private static final String LOGICAL_PRODUCT_CODEBASE_NAME = "CBCOL_LogicalProduct";
    /**
     * These two constants are the lookup keys passed to codeTableMapManager.getMappedValue when
     * the logical product code is translated into the queue's product type.
     */
    private static final String CMT_SYSTEM_CODE = "CMT_NOTIF_PROD_TYPE";    
    
    @EJB
    private CodeTableMapManager codeTableMapManager;
    @EJB
    private CSBatchManager batchManager;

    
    /**
     * Creates new CmtNotificationsQueue record from recieved CmtTaskNotification notification 
     *
     * @param notification
     */
    public void createCmtNotificationsQueue(CmtTaskNotification notification) {
        // A null notification saves nothing.
        if (notification != null) {
            // Builds 31 December 2999 at midnight in the default time zone. It stands in for
            // missing due dates and usage-termination dates.
            Calendar cal2999 = Calendar.getInstance();
            cal2999.set(Calendar.YEAR, 2999);
            cal2999.set(Calendar.MONTH, Calendar.DECEMBER);
            cal2999.set(Calendar.DAY_OF_MONTH, 31);
            cal2999.set(Calendar.HOUR_OF_DAY, 0);
            cal2999.set(Calendar.MINUTE, 0);
            cal2999.set(Calendar.SECOND, 0);
            // Milliseconds are cleared as well, so every call yields the same instant for a given
            // default time zone.
            cal2999.set(Calendar.MILLISECOND, 0);

            CmtNotificationsQueue queue = new CmtNotificationsQueue();
            // The id is converted through its long value. Without an id, the collateral control id
            // stays unset.
            if (notification.getId() != null) {
                queue.setCollateralControlId(new BigDecimal(notification.getId().longValue()));
            }
            if (notification.getClient() != null) {
                queue.setCluid(notification.getClient().getCluid());
            }
            BasicLoan loan = notification.getLoan();
            Collateral collateral = notification.getCollateral();

            //contract number             
            if (loan != null) {
                // The reference returned here replaces the original, and all the instanceof checks
                // and getters below use it.
                loan = batchManager.getImplementation(loan);
                // Contract number precedence: loan agreement number, then collateral agreement
                // number, then "DUMMY_" plus the asset id, then the empty string. For example, an
                // empty loan number, no collateral and an asset id of 42 give "DUMMY_42".
                if (!StringUtils.isEmpty(loan.getLoanAgreementNumber())) {
                    queue.setContractNumber(loan.getLoanAgreementNumber());
                } else if (collateral != null && !StringUtils.isEmpty(collateral.getAgreementNumber())) {
                    queue.setContractNumber(collateral.getAgreementNumber());
                } else {
                    CollateralAsset asset = notification.getAsset();
                    if (asset != null) {
                        queue.setContractNumber("DUMMY_" + asset.getAssetId());
                    } else {
                        queue.setContractNumber("");
                    }
                }

                // Without a logical product code the mapping is skipped and the product type is
                // null.
                queue.setProductType(loan.getLogicalProductCode() == null ? null : codeTableMapManager.getMappedValue(CMT_SYSTEM_CODE, LOGICAL_PRODUCT_CODEBASE_NAME, loan.getLogicalProductCode()));

                // The checks run in order and the first matching type wins. A loan matching none
                // leaves the amount and both dates unset, and the defaults below then fill them.
                if (loan instanceof MultiPurposeLine) {
                    queue.setAmount(((MultiPurposeLine) loan).getCurrentLimit());
                    queue.setDateOfUsageTermination(((MultiPurposeLine) loan).getExpiryDate());
                    queue.setDueDate(loan.getMaturityDate());
                } else if (loan instanceof Overdraft) {
                    queue.setAmount(((Overdraft) loan).getCurrentLimit());
                    // Overdraft is excluded from the termination-date default below, so its
                    // termination date stays null.
                    queue.setDateOfUsageTermination(null);
                    queue.setDueDate(loan.getMaturityDate());
                } else if (loan instanceof BankGuaranteeLoan) {
                    queue.setAmount(((BankGuaranteeLoan) loan).getOriginalLimit());
                    // A bank guarantee takes its due date only from a linked line that resolves to
                    // MultiPurposeLine. In every other case the due date stays unset until the
                    // 2999 default, and the termination date is the guarantee issue date.
                    BasicLoan mpl = loan.getMpl();
                    if (mpl != null) {
                        mpl = batchManager.getImplementation(mpl);
                        if (mpl instanceof MultiPurposeLine) {
                            queue.setDueDate(((MultiPurposeLine) mpl).getExpiryDate());
                            queue.setDateOfUsageTermination(((MultiPurposeLine) mpl).getEffectiveFrom());
                        } else {
                            queue.setDateOfUsageTermination(((BankGuaranteeLoan) loan).getGuaranteeIssueDate());
                        }
                    } else {
                        queue.setDateOfUsageTermination(((BankGuaranteeLoan) loan).getGuaranteeIssueDate());
                    }
                } else if (loan instanceof Loan) {
                    queue.setAmount(((Loan) loan).getOriginalLimit());
                    queue.setDateOfUsageTermination(((Loan) loan).getDrawingEnd());
                    queue.setDueDate(loan.getMaturityDate());
                } else if (loan instanceof LetterOfCredit) {
                    queue.setAmount(((LetterOfCredit) loan).getLocLimit());
                    queue.setDateOfUsageTermination(((LetterOfCredit) loan).getMaturityDate());
                    queue.setDueDate(loan.getMaturityDate());
                }

                // A virtual loan always gets amount zero, even when a limit was found.
                if (loan.isVirtual() || queue.getAmount() == null) {
                    queue.setAmount(BigDecimal.ZERO);
                }
                // Example: a Loan with no drawing end gets 31.12.2999 here, while an Overdraft
                // keeps null.
                if (queue.getDateOfUsageTermination() == null && !(loan instanceof Overdraft)) {
                    queue.setDateOfUsageTermination(cal2999.getTime());                    
                }
                queue.setCurrency(loan.getCurrency());
                if (queue.getDueDate() == null) {
                    queue.setDueDate(cal2999.getTime());                    
                }                  
            }

            // This runs independently of the loan block, so the collateral id is set even when the
            // notification has no loan.
            if (collateral != null && collateral.getCollateralAsset() != null) {
                CollateralAsset asset = collateral.getCollateralAsset();
                if (asset.getAssetId() != null) {
                    queue.setCollateralId(new BigDecimal(asset.getAssetId()));
                }
            }

            // If no entity is found, the link and the entity id are left unset.
            BusinessEntityHolder<?> notificationEntity = getEntityOf(notification);
            if (notificationEntity != null) {
                Map<String, String> urlParams = new HashMap<String, String>();
                urlParams.put("entityDescriptor", notificationEntity.getBusinessEntityDescriptorId());
                urlParams.put("entityId", String.valueOf(notificationEntity.getId()));
                queue.setLink(PropertyURLUtil.generateEtityUrlWithParameters(urlParams));
            }
            // An abbreviated name starting with "C" gives COLMAN and one starting with "M" gives
            // MONITORING. Exactly "10" or "68" gives COLLATERAL, and every other value, including
            // null and "26", gives OTHER.
            if (notification.getAbbreviatedName() != null && notification.getAbbreviatedName().startsWith("C")) {
                queue.setControlType("COLMAN");
            } else if (notification.getAbbreviatedName() != null && notification.getAbbreviatedName().startsWith("M")) {
                queue.setControlType("MONITORING");
            } else if (Arrays.asList(new String[]{"10", "68"}).contains(notification.getAbbreviatedName())) {
                queue.setControlType("COLLATERAL");
            } else if (Arrays.asList(new String[]{"26"}).contains(notification.getAbbreviatedName())) {
                queue.setControlType("OTHER");
            } else {
                queue.setControlType("OTHER");
            }
            if (Arrays.asList(new String[]{"1505", "1507"}).contains(notification.getEventId())) {
                // For these event ids getEntityOf returns the insurance whenever one is present.
                // Without an insurance the entity is a different type and the cast throws; with no
                // entity at all the next line throws.
                Insurance insurance = (Insurance) notificationEntity;
                if (insurance.getActualMonitoring() != null) {
                    queue.setAccountPremiumPayment(insurance.getActualMonitoring().getAccountPremiumPayment());
                }
            }
            // The listed event ids get subtype PRVNI and all others get PO.
            if (Arrays.asList(new String[]{"3029", "3030", "3031", "3032"}).contains(notification.getEventId())) {
                queue.setControlSubtype("PRVNI");
            } else {
                queue.setControlSubtype("PO");
            }
            queue.setAbbreviatedName(notification.getAbbreviatedName());
            // Set to the current system date from SysDateUtil, not to any date taken from the
            // loan.
            queue.setCompletionDateFromContract(SysDateUtil.getSysDate());
            queue.setAdditionalAttributes(notification.getAdditionalAttributes());
            queue.setProductList(notification.getProductList());
            queue.setTaskNote(notification.getDescription());
            queue.setEventId(notification.getEventId());
            if (notificationEntity != null) {
                queue.setEntityId(String.valueOf(notificationEntity.getId()));
            }
            EntityUtil.setBaseFields(queue);

            // Saved directly through the crud manager as an AuditedEntity. The flush issues the
            // insert within this call, so errors surface to the caller here.
            getCrudManager().save((AuditedEntity) queue, MethodExecutionContextTreadLocal.get());
            getCrudManager().getEntityManager().flush();

        }
    }

    /**
     * Priority order: client for events 1324 and 1339, and asset for 1326, 3028, 3050 and 3051,
     * each only when present. After that it tries insurance, loan, asset, collateral and client,
     * and returns null if all are missing. For example, event 1324 without a client falls through
     * to the insurance if there is one.
     */
    private BusinessEntityHolder<?> getEntityOf(CmtTaskNotification notification) {
        if (Arrays.asList(new String[]{"1324", "1339"}).contains(notification.getEventId()) && notification.getClient() != null) {
            return notification.getClient();
        } else if (Arrays.asList(new String[]{"1326", "3028", "3050", "3051"}).contains(notification.getEventId()) && notification.getAsset() != null) {
            return notification.getAsset();
        } else if (notification.getInsurance() != null) {
            return notification.getInsurance();
        } else if (notification.getLoan() != null) {
            return notification.getLoan();
        } else if (notification.getAsset() != null) {
            return notification.getAsset();
        } else if (notification.getCollateral() != null) {
            return notification.getCollateral();
        } else if (notification.getClient() != null) {
            return notification.getClient();
        }
        return null;
    }
}
