/*
 * Builds internal task notifications for a fixed list of event ids and returns null for any other
 * id. getNotification sends a few ids to private rule methods that run JPQL queries from the given
 * collateral or asset through loan links to each loan's main debtor partner. A rule that returns
 * null suppresses the notification, while the other listed ids get a bare notification. The
 * triggering entity is then attached by its runtime type, base fields and the "create"/"CREATED"
 * state are set, and a missing segment defaults to CORPORATE. Rules 3060, 3061 and 3070 also write
 * values into the caller's customAttrs map, so that map must accept puts.
 */
package cz.talberia.colmanejb.notification.factory;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.CSEmployee;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless bean: apart from constants, its only field is the injected factory used to pick the
 * main partner.
 */
@Stateless
@LocalBean
public class INTNotificationFactory extends
        AbstractNotificationFactory<TaskNotification> {

    /**
     * Ids are matched with List.contains and String.equals, so they must match exactly; "3026"
     * matches but "03026" does not.
     */
    private static final List<String> EVENTS = Arrays.asList("1001", "1011", "1012",
            "1046", "1324", "1326", "3026", "30261", "1551", "3060", "3061", "3070", "3100");
    private static final Logger logger = LoggerFactory.getLogger(INTNotificationFactory.class
            .getName());

    /**
     * Its getMainPartner picks the partner for the 30261, 3060, 3061, 3070 and 3100 rules.
     */
    @EJB
    private CNQNotificationFactory cnqNotificationFactory;

    /**
     * Returns null when the id is not listed or when its rule finds no match. The entity is cast
     * to CollateralAsset for 1326 and to Collateral for 3026 through 3100, so another entity type
     * for those ids throws ClassCastException.
     */
    @Override
    public TaskNotification getNotification(
            String id, BusinessEntityHolder<?> entity, Map<String, Object> customAttrs, MethodExecutionContext executionContext) {

        // Unlisted ids stop here, before any cast or query runs.
        if (!EVENTS.contains(id)) {
            if (logger.isDebugEnabled()) {
                logger.debug("No INTERNAL rule for EventId: " + id);
            }
            return null;
        }

        TaskNotification notification;
        // A null from a rule means its query found no qualifying loan or partner, so nothing is
        // generated.
        if (id.equals("1326")) {
            notification = get_1326_Notification((CollateralAsset) entity);
            if (notification == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "INTERNAL rule does does not match, INTERNAL notification will not be generated. EventId: "
                            + id);
                }
                return null;
            }

        } else if (id.equals("3026")) {
            notification = get_3026_Notification((Collateral) entity);
            if (notification == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "INTERNAL rule does does not match, INTERNAL notification will not be generated. EventId: "
                            + id);
                }
                return null;
            }

        } else if (id.equals("30261")) {
            notification = get_30261_Notification((Collateral) entity);
            if (notification == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "INTERNAL rule does does not match, INTERNAL notification will not be generated. EventId: "
                            + id);
                }
                return null;
            }

        } else if (id.equals("3060")) {
            notification = get_3060_Notification((Collateral) entity, customAttrs);
            if (notification == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "INTERNAL rule does does not match, INTERNAL notification will not be generated. EventId: "
                            + id);
                }
                return null;
            }

        } else if (id.equals("3061")) {
            notification = get_3061_Notification((Collateral) entity, customAttrs);
            if (notification == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "INTERNAL rule does does not match, INTERNAL notification will not be generated. EventId: "
                            + id);
                }
                return null;
            }

        } else if (id.equals("3070")) {
            notification = get_3070_Notification((Collateral) entity, customAttrs);
            if (notification == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "INTERNAL rule does does not match, INTERNAL notification will not be generated. EventId: "
                            + id);
                }
                return null;
            }

        } else if (id.equals("3100")) {
            // Event 3100 uses the same rule as 30261 and then also records the initiating user.
            notification = get_30261_Notification((Collateral) entity);
            if (notification == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "INTERNAL rule does does not match, INTERNAL notification will not be generated. EventId: "
                            + id);
                }
                return null;
            }
            // The initiator is read from customAttrs under "colmanUser"; a missing key passes
            // null, and a value of another type throws ClassCastException.
            notification.setInitiator((ColmanUser) customAttrs.get("colmanUser"));

        }  else {
            // Listed ids without their own rule, such as 1001 or 1551, always yield a notification
            // with no segment yet.
            notification = new TaskNotification();
        }
        


        // The first matching type wins. For 3060, 3061 and 3070 this sets the collateral the rule
        // already set.
        if (entity instanceof Collateral) {
            notification.setCollateral((Collateral) entity);
        } else if (entity instanceof Partner) {
            notification.setClient((Partner) entity);
        } else if (entity instanceof BasicLoan) {
            notification.setLoan((BasicLoan) entity);
            // Only loan entities fill ExtraField1, with the loan agreement number.
            notification.setExtraField1(((BasicLoan) entity).getLoanAgreementNumber());
        } else if (entity instanceof Insurance) {
            notification.setInsurance((Insurance) entity);
        } else if (entity instanceof CollateralAsset) {
            notification.setAsset((CollateralAsset) entity);
        } else if (entity instanceof EvaluationRequest) {
            // A valuation request is represented by its functional unit, used both as asset and as
            // generic entity.
            FunctionalUnit asset = ((EvaluationRequest) entity).getFunctionalUnit();
            notification.setAsset(asset);
            notification.setEntity(asset);
        } else {
            // An unmatched type is only logged and the notification is still returned with no
            // linked entity; a null entity fails here on getClass.
            logger.error("Unknown entity type: " + entity.getClass().getSimpleName());
        }

        // Runs for every returned notification, whichever branch built it.
        EntityUtil.setBaseFields(notification);
        notification.setLastTransition("create");
        notification.setState("CREATED");
        // Segments copied from a partner are kept. Bare notifications, and partners with a null
        // category, fall back to CORPORATE.
        if(notification.getSegment()==null){
            notification.setSegment("CORPORATE");
        }

        return notification;
    }

    /**
     * Used by rules 1326 and 3026: any row counts as a match, and the segment is fixed to
     * CORPORATE because their queries already filter on that category. Two matching loans still
     * give one notification.
     */
    private TaskNotification newNotification(List<Object[]> results) {
        if (results.isEmpty()) {
            return null;
        } else {
            TaskNotification notification = new TaskNotification();
            notification.setSegment("CORPORATE");
            return notification;
        }
    }

    /**
     * Matches when the collateral backs a loan whose main debtor is a CORPORATE client with no
     * FscsClientRating row whose rating starts with "R".
     */
    private TaskNotification get_3026_Notification(Collateral collateral) {
        List<Object[]> results = runJPQLQuery(
                "SELECT DISTINCT loan, mainDebtorPartner FROM Collateral collateral "
                + "JOIN collateral.loanCollateralLinks link "
                + "JOIN link.loan loan "
                + "JOIN loan.mainDebtor mainDebtor "
                + "JOIN mainDebtor.partner mainDebtorPartner "
                + "WHERE collateral=? AND mainDebtorPartner.clientCategory IN ('CORPORATE') "
                + "AND NOT EXISTS ("
                + "SELECT 1 FROM FscsClientRating r "
                + "where r.clientRating LIKE 'R%' AND r.partner = mainDebtorPartner"
                + ")", collateral);
        return newNotification(results);
    }

    /**
     * Matches any loan linked to the collateral, whatever the client category. The segment is
     * copied from the chosen partner, so a null category later becomes CORPORATE.
     */
    private TaskNotification get_30261_Notification(Collateral collateral) {
        List<Object[]> results = runJPQLQuery(
                "SELECT DISTINCT loan, mainDebtorPartner FROM Collateral collateral "
                + "JOIN collateral.loanCollateralLinks link "
                + "JOIN link.loan loan "
                + "JOIN loan.mainDebtor mainDebtor "
                + "JOIN mainDebtor.partner mainDebtorPartner "
                + "WHERE collateral=?", collateral);
        // Returning early on empty results means getMainPartner is only called with at least one
        // row.
        if (results.isEmpty()) {
            return null;
        }
        Partner partner = cnqNotificationFactory.getMainPartner(results);
        if (partner == null) {
            return null;
        }
        TaskNotification notification = new TaskNotification();
        notification.setSegment(partner.getClientCategory());
        return notification;
    }

    /**
     * Looks for loans reached from the asset along two paths, loan-collateral links and relation
     * change items, using the same filters on loan state, collateral state and CORPORATE category.
     * A match on either path is enough.
     */
    private TaskNotification get_1326_Notification(CollateralAsset asset) {
        List<Object[]> results = runJPQLQuery(
                "SELECT DISTINCT loan, mainDebtorPartner FROM CollateralAsset asset "
                + "JOIN asset.collaterals collateral "
                + "JOIN collateral.loanCollateralLinks link "
                + "JOIN  link.loan loan "
                + "JOIN loan.mainDebtor mainDebtor "
                + "JOIN mainDebtor.partner mainDebtorPartner "
                + "WHERE asset=? "
                + "AND loan.state IN ('active', 'CREATED') "
                + "AND collateral.state IN ('activated', 'preactivated', 'approved') "
                + "AND mainDebtorPartner.clientCategory='CORPORATE'",
                asset);
        List<Object[]> results2 = runJPQLQuery(
                "SELECT DISTINCT loan, mainDebtorPartner FROM CollateralAsset asset "
                + "JOIN asset.collaterals collateral "
                + "JOIN collateral.relationChangeItems link "
                + "JOIN  link.basicLoan loan "
                + "JOIN loan.mainDebtor mainDebtor "
                + "JOIN mainDebtor.partner mainDebtorPartner "
                + "WHERE asset=? "
                + "AND loan.state IN ('active', 'CREATED') "
                + "AND collateral.state IN ('activated', 'preactivated', 'approved') "
                + "AND mainDebtorPartner.clientCategory='CORPORATE'",
                asset);
        // Duplicates across the two lists are kept; newNotification only checks for emptiness, so
        // a loan found on both paths changes nothing.
        results.addAll(results2);
        return newNotification(results);
    }

    /**
     * Same match as 30261, but also sets client and collateral and puts the partner's primary
     * employee data into customAttrs.
     */
    private TaskNotification get_3060_Notification(Collateral collateral, Map<String, Object> customAttrs) {
        List<Object[]> results = runJPQLQuery(
                "SELECT DISTINCT loan, mainDebtorPartner FROM Collateral collateral "
                + "JOIN collateral.loanCollateralLinks link "
                + "JOIN link.loan loan "
                + "JOIN loan.mainDebtor mainDebtor "
                + "JOIN mainDebtor.partner mainDebtorPartner "
                + "WHERE collateral=?", collateral);
        if (results.isEmpty()) {
            return null;
        }
        Partner partner = cnqNotificationFactory.getMainPartner(results);
        if (partner == null) {
            return null;
        }
        TaskNotification notification = new TaskNotification();
        notification.setSegment(partner.getClientCategory());
        notification.setClient(partner);
        notification.setCollateral(collateral);
        CSEmployee rsmUser = getRSMUser(partner);
        // Missing values are written as empty strings, so both keys are present after every match.
        // The org unit id also needs the employee to have a position.
        customAttrs.put("rsmUserName", rsmUser != null ? rsmUser.getUsername() : "");
        customAttrs.put("rsmUserOrgUnitId", rsmUser != null && rsmUser.getPosition() != null ? rsmUser.getPosition().getOrgUnitId() : "");
        return notification;
    }

    /**
     * Behaves exactly like the 3060 rule: same query, same fields, same customAttrs keys.
     */
    private TaskNotification get_3061_Notification(Collateral collateral, Map<String, Object> customAttrs) {
        List<Object[]> results = runJPQLQuery(
                "SELECT DISTINCT loan, mainDebtorPartner FROM Collateral collateral "
                + "JOIN collateral.loanCollateralLinks link "
                + "JOIN link.loan loan "
                + "JOIN loan.mainDebtor mainDebtor "
                + "JOIN mainDebtor.partner mainDebtorPartner "
                + "WHERE collateral=?", collateral);
        if (results.isEmpty()) {
            return null;
        }
        Partner partner = cnqNotificationFactory.getMainPartner(results);
        if (partner == null) {
            return null;
        }
        TaskNotification notification = new TaskNotification();
        notification.setSegment(partner.getClientCategory());
        notification.setClient(partner);
        notification.setCollateral(collateral);
        CSEmployee rsmUser = getRSMUser(partner);
        customAttrs.put("rsmUserName", rsmUser != null ? rsmUser.getUsername() : "");
        customAttrs.put("rsmUserOrgUnitId", rsmUser != null && rsmUser.getPosition() != null ? rsmUser.getPosition().getOrgUnitId() : "");
        return notification;
    }

    /**
     * Like 3060, but also attaches the collateral's asset and the loan given by customAttrs
     * "basicLoanId". When the asset has exactly one insurance, it also attaches that insurance and
     * its payer and company.
     */
    private TaskNotification get_3070_Notification(Collateral collateral, Map<String, Object> customAttrs) {
        List<Object[]> results = runJPQLQuery(
                "SELECT DISTINCT loan, mainDebtorPartner FROM Collateral collateral "
                + "JOIN collateral.loanCollateralLinks link "
                + "JOIN link.loan loan "
                + "JOIN loan.mainDebtor mainDebtor "
                + "JOIN mainDebtor.partner mainDebtorPartner "
                + "WHERE collateral=?", collateral);
        if (results.isEmpty()) {
            return null;
        }
        Partner partner = cnqNotificationFactory.getMainPartner(results);
        if (partner == null) {
            return null;
        }
        // The asset is loaded by id through find; a collateral without an asset throws
        // NullPointerException here.
        CollateralAsset asset = find(CollateralAsset.class, collateral.getCollateralAsset().getId());
        TaskNotification notification = new TaskNotification();
        notification.setSegment(partner.getClientCategory());
        notification.setClient(partner);
        notification.setCollateral(collateral);
        notification.setAsset(asset);
        // "basicLoanId" must be a Long or absent, because the value is cast and passed to find as
        // is.
        notification.setLoan(find(BasicLoan.class, (Long) customAttrs.get("basicLoanId")));
        // With zero or several insurances, neither the insurance nor the two insurance keys are
        // set.
        if (!CollectionUtils.isEmpty(asset.getInsurances()) && asset.getInsurances().size() == 1) {
            Insurance insurance = asset.getInsurances().iterator().next();
            notification.setInsurance(asset.getInsurances().iterator().next());
            customAttrs.put("insurancePayer", insurance.getPolicyHolder() != null ? insurance.getPolicyHolder().getPartnerDescription() : "");
            customAttrs.put("insuranceCompany", insurance.getInsuranceCompany() != null ? insurance.getInsuranceCompany().getInsuranceCompany() : "");
        }
        CSEmployee rsmUser = getRSMUser(partner);
        customAttrs.put("rsmUserName", rsmUser != null ? rsmUser.getUsername() : "");
        customAttrs.put("rsmUserOrgUnitId", rsmUser != null && rsmUser.getPosition() != null ? rsmUser.getPosition().getOrgUnitId() : "");
        return notification;
    }

    /**
     * Fetches the partner manager bean through the helper on each call. Its result may be null,
     * and callers turn null into empty strings.
     */
    private CSEmployee getRSMUser(Partner partner) {
        PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        return partnerManager.findPrimaryCSEmployee(partner);
    }
}
