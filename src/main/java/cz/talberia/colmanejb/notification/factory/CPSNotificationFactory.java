/*
 * Turns domain events into CPS task notifications. getNotification drops event ids outside a fixed
 * list, and skips some of them when the evaluation passed in customAttrs is of type T7. It then
 * sends each id to its own method, which finds active loans and their main debtor partners linked
 * to the event's entity and wraps those rows in CPSProductData. From that data's main entry the
 * notification takes its segment, debtor cluid and loan. getRequestType then maps event id and
 * segment to a request type, and cpsUtils builds the XML. Event 1546 skips the loan lookup and
 * builds a client-level notification straight from the partner.
 */
package cz.talberia.colmanejb.notification.factory;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.notifications.CPSTaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.user.User;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory třída, pro vytváření notifikací pro CPS
 */
@Stateless
@LocalBean
public class CPSNotificationFactory extends AbstractNotificationFactory<CPSTaskNotification> {

    private static final Logger logger = LoggerFactory.getLogger(CPSNotificationFactory.class.getName());

    /**
     * Event ids this factory handles; any other id returns null before the entity is cast. The ids
     * 30271, 30272 and 30273 are routed together by a startsWith("3027") check in getNotification.
     */
    private static final List<String> EVENTS = Arrays.asList("1326", "1505", "1535", "1536",
            "1538", "1539", "1540", "1545", "3017", "3026", "30271", "30272", "30273", "3025", "3028", "3044", "1546");

    /**
     * Subset of EVENTS that produces no notification when the evaluation in customAttrs has
     * evaluation type T7.
     */
    private static final List<String> T7_EVALUATION_IGNORED_EVENTS = Arrays.asList("1535", "1536",
            "1538", "1539");

    /**
     * Builds the notification XML, from product data for loan-based events and from the partner
     * for event 1546.
     */
    @EJB
    CPSNotificationUtils cpsUtils;

    /**
     * Returns null when the id is unsupported, is a T7-ignored event, or when the rule finds no
     * main product. The entity must be of the type that the id's branch casts to, otherwise a
     * ClassCastException is thrown.
     */
    @Override
    public CPSTaskNotification getNotification(String id, BusinessEntityHolder<?> entity,
            Map<String, Object> customAttrs, MethodExecutionContext executionContext) {
        // Checked first, so that no cast or query runs for ids this factory does not handle.
        if (!EVENTS.contains(id)) {
            // žádné pravidlo pro generovaní úlohy pro tento event
            if (logger.isDebugEnabled()) {
                logger.debug("No CPS rule for event id: " + id);
            }
            return null;
        }

        // při oceňování typu T7 se tyto eventy neřeší
        if (T7_EVALUATION_IGNORED_EVENTS.contains(id) && customAttrs != null) {
            // The T7 check is skipped entirely when customAttrs is null; a non-Evaluation value
            // under "evaluation" would fail this cast.
            Evaluation evaluation = (Evaluation) customAttrs.get("evaluation");
            if (evaluation != null && "T7".equals(evaluation.getEvaluationType())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("No CPS rule for T7 EvaluationType, event id: " + id);
                }
                return null;
            }
        }
        // najdeme produkty a hlavní dlužníky, pro které se má notifikace vytvořit
        CPSProductData productData;
        // Chooses the lookup by event id; each branch casts the entity to the type its query joins
        // from.
        if (id.equals("1326")) {
            productData = get_1326_ProductData((CollateralAsset) entity);
        } else if (id.equals("1505")) {
            productData = get_1505_ProductData((Insurance) entity);
        } else if (id.equals("1535")) {
            productData = get_1535_ProductData((CollateralAsset) entity);
        } else if (id.equals("1536")) {
            productData = get_1536_ProductData((CollateralAsset) entity);
        } else if (id.equals("1538")) {
            productData = get_1538_ProductData((CollateralAsset) entity);
        } else if (id.equals("1539")) {
            productData = get_1539_ProductData((CollateralAsset) entity);
        } else if (id.equals("1540")) {
            productData = get_1540_ProductData((CollateralAsset) entity);
        } else if (id.equals("1545")) {
            productData = get_1545_ProductData((CollateralAsset) entity);
        } else if (id.equals("1546")) {
            // Returns directly, so the productData.main check and the loan and collateral links
            // below do not apply to 1546.
            return get_1546_Notification((Partner) entity, executionContext);
        } else if (id.equals("3017")) {
            productData = get_3017_ProductData((Collateral) entity);
        } else if (id.equals("3026")) {
            productData = get_3026_ProductData((Collateral) entity);
        } else if (id.startsWith("3027")) { // 30271, 30272, 30273
            productData = get_3027_ProductData((CollateralAsset) entity);
        } else if (id.equals("3025")) {
            productData = get_3025_ProductData((CollateralAsset) entity);
        } else if (id.equals("3028")) {
            productData = get_3028_ProductData((CollateralAsset) entity);
        } else if (id.equals("3044")) {
            // The only branch that takes loan and debtor from customAttrs instead of querying the
            // database.
            productData = get_3044_ProductData((CollateralAsset) entity, customAttrs);
        } else {
            // Reached only if EVENTS gains an id that has no branch here.
            throw new AssertionError("Unhandled CPSTaskNotification event id: " + id);
        }

        // A null productData, from a failed haircut or factoring-flag precondition, or a missing
        // main entry means the rule did not match.
        if ((productData != null) && (productData.main != null)) {
            // Rule matches generate notification
            CPSTaskNotification notification = new CPSTaskNotification();
            notification.setEventId(id);
            // The main debtor's client category becomes the segment, which getRequestType uses to
            // choose MSE or RETAIL request types.
            notification.setSegment(productData.main.partner.getClientCategory());
            notification.setMainDeptorCluid(productData.main.partner.getCluid());
            notification.setLoan(productData.main.product);
            notification.setProcessingType("CPS");
            notification.setSourceSystem("COLMAN");
            // At most one link is set, and Collateral is tested first; an entity of none of the
            // three types leaves all links empty.
            if (entity instanceof Collateral)
                notification.setCollateral((Collateral) entity);
            else if (entity instanceof Insurance)
                notification.setInsurance((Insurance) entity);
            else if (entity instanceof CollateralAsset)
                notification.setAsset((CollateralAsset) entity);
            // set audit columns
            EntityUtil.setBaseFields((AuditedEntity) notification);
            // Every new notification starts in state CREATED with transition "create".
            notification.setLastTransition("create");
            notification.setState("CREATED");
            // Must run after eventId, segment and insurance are set, because getRequestType reads
            // all three from the notification; for 1505 it walks notification.getInsurance().
            notification.setRequestType(getRequestType(notification, executionContext));
            // Built last so the XML sees the fully populated notification, including the request
            // type.
            notification.setNotificationXML(cpsUtils.getNotificationXML(productData, notification));
            return notification;
        } else {
            // Rule does not match,
            if (logger.isDebugEnabled()) {
                logger.debug("CPS rule does does not match, CPS notification will not be generated.");
            }
            return null;
        }

    }

    /**
     * Event 1326: finds active loans of MSE or RETAIL main debtors behind the asset's activated or
     * preactivated collaterals. It reaches loans both through loan-collateral links and through
     * relation change items.
     */
    private CPSProductData get_1326_ProductData(CollateralAsset asset) {
        List<Object[]> results = runJPQLQuery("SELECT DISTINCT loan, mainDebtorPartner"
                + " FROM CollateralAsset asset JOIN asset.collaterals collateral"
                + " JOIN collateral.loanCollateralLinks link JOIN link.loan loan"
                + " JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner mainDebtorPartner"
                + " WHERE asset=? AND mainDebtorPartner.clientCategory IN ('MSE', 'RETAIL')"
                + " AND loan.state = 'active' AND collateral.state IN ('activated', 'preactivated')",
                new Object[] { asset });
        // produkty navázané přes položky změn vztahů (relationChangeItems)
        List<Object[]> results2 = runJPQLQuery("SELECT DISTINCT loan, mainDebtorPartner"
                + " FROM CollateralAsset asset JOIN asset.collaterals collateral"
                + " JOIN collateral.relationChangeItems link JOIN  link.basicLoan loan"
                + " JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner mainDebtorPartner"
                + " WHERE asset=? AND mainDebtorPartner.clientCategory IN ('MSE', 'RETAIL')"
                + " AND loan.state = 'active' AND collateral.state IN ('activated', 'preactivated')",
                new Object[] { asset });

        // DISTINCT applies to each query on its own, so a loan and partner pair reachable by both
        // paths appears twice in the merged list.
        results.addAll(results2);

        return new CPSProductData(results);

    }

    /**
     * Event 1505: goes from the insurance through its insured assets to their collaterals, taking
     * only collaterals in state activated and only direct loan-collateral links.
     */
    private CPSProductData get_1505_ProductData(Insurance insurance) {
        List<Object[]> results = runJPQLQuery("SELECT DISTINCT loan, mainDebtorPartner"
                + " FROM Insurance insurance JOIN insurance.assets asset"
                + " JOIN asset.collaterals collateral"
                + " JOIN collateral.loanCollateralLinks link JOIN link.loan loan"
                + " JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner mainDebtorPartner"
                + " WHERE insurance=? AND mainDebtorPartner.clientCategory IN ('MSE', 'RETAIL')"
                + " AND loan.state = 'active' AND collateral.state IN ('activated')",
                new Object[] { insurance });
        return new CPSProductData(results);
    }

    /**
     * Shared lookup for events 1535 to 1540 and 3027: the same two-path query as 1326, but limited
     * to MSE main debtors.
     */
    private CPSProductData get_1535_1536_1538_1539_1540_3027_ProductData(CollateralAsset asset) {
        List<Object[]> results = runJPQLQuery("SELECT DISTINCT loan, mainDebtorPartner"
                + " FROM CollateralAsset asset JOIN asset.collaterals collateral"
                + " JOIN collateral.loanCollateralLinks link JOIN link.loan loan"
                + " JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner mainDebtorPartner"
                + " WHERE asset=? AND mainDebtorPartner.clientCategory IN ('MSE')"
                + " AND loan.state = 'active' AND collateral.state IN ('activated', 'preactivated')",
                new Object[] { asset });
        // produkty navázané přes položky změn vztahů (relationChangeItems)
        List<Object[]> results2 = runJPQLQuery("SELECT DISTINCT loan, mainDebtorPartner"
                + " FROM CollateralAsset asset JOIN asset.collaterals collateral"
                + " JOIN collateral.relationChangeItems link JOIN  link.basicLoan loan"
                + " JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner mainDebtorPartner"
                + " WHERE asset=? AND mainDebtorPartner.clientCategory IN ('MSE')"
                + " AND loan.state = 'active' AND collateral.state IN ('activated', 'preactivated')",
                new Object[] { asset });

        results.addAll(results2);

        return new CPSProductData(results);

    }

    /**
     * Factoring CPS Matching Assets.
     */
    private CPSProductData get_1535_ProductData(CollateralAsset asset) {
        // Factoring matching events 1535, 1536, 1538, 1539 and 1540 all use the MSE-only shared
        // lookup unchanged.
        return get_1535_1536_1538_1539_1540_3027_ProductData(asset);
    }

    private CPSProductData get_1536_ProductData(CollateralAsset asset) {
        return get_1535_1536_1538_1539_1540_3027_ProductData(asset);
    }

    private CPSProductData get_1538_ProductData(CollateralAsset asset) {
        return get_1535_1536_1538_1539_1540_3027_ProductData(asset);
    }

    private CPSProductData get_1539_ProductData(CollateralAsset asset) {
        return get_1535_1536_1538_1539_1540_3027_ProductData(asset);
    }

    private CPSProductData get_1540_ProductData(CollateralAsset asset) {
        return get_1535_1536_1538_1539_1540_3027_ProductData(asset);
    }

    /**
     * Factoring CPS Receivable Assets.
     */
    private CPSProductData get_1545_ProductData(CollateralAsset asset) {
        // An asset flagged as monitored by factoring gets no receivable check; a null flag counts
        // as not monitored and the queries run.
        if (Boolean.TRUE.equals(asset.getElgbMonitoredByFactoringCS())) {
            return null;
        }
        // Same MSE-only two-path query as the shared lookup, guarded by the factoring flag above.
        List<Object[]> results = runJPQLQuery("SELECT DISTINCT loan, mainDebtorPartner"
                + " FROM CollateralAsset asset JOIN asset.collaterals collateral"
                + " JOIN collateral.loanCollateralLinks link JOIN link.loan loan"
                + " JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner mainDebtorPartner"
                + " WHERE asset=? AND mainDebtorPartner.clientCategory IN ('MSE')"
                + " AND loan.state = 'active' AND collateral.state IN ('activated', 'preactivated')",
                new Object[] { asset });
        // produkty navázané přes položky změn vztahů (relationChangeItems)
        List<Object[]> results2 = runJPQLQuery("SELECT DISTINCT loan, mainDebtorPartner"
                + " FROM CollateralAsset asset JOIN asset.collaterals collateral"
                + " JOIN collateral.relationChangeItems link JOIN  link.basicLoan loan"
                + " JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner mainDebtorPartner"
                + " WHERE asset=? AND mainDebtorPartner.clientCategory IN ('MSE')"
                + " AND loan.state = 'active' AND collateral.state IN ('activated', 'preactivated')",
                new Object[] { asset });

        results.addAll(results2);

        return new CPSProductData(results);

    }

    /**
     * Event 3017 starts from the collateral itself, with no loan or collateral state filter. It
     * excludes main debtors that have any FSCS client rating beginning with "R". Results are
     * sorted by agreement number and ID.
     */
    private CPSProductData get_3017_ProductData(Collateral collateral) {
        List<Object[]> results = runJPQLQuery("SELECT DISTINCT loan, mainDebtorPartner"
                + " FROM Collateral collateral"
                + " JOIN collateral.loanCollateralLinks link JOIN link.loan loan"
                + " JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner mainDebtorPartner"
                + " WHERE collateral=? AND mainDebtorPartner.clientCategory IN ('MSE', 'RETAIL')"
                + " AND NOT EXISTS (SELECT 1 FROM FscsClientRating r where r.clientRating LIKE 'R%' AND r.partner = mainDebtorPartner)",
                new Object[] { collateral });
        return new CPSProductData(results).sortByAgreementNumberAndID();
    }

    /**
     * Event 3026 filters only on MSE or RETAIL category, so loans and collaterals in any state
     * qualify; the rows are sorted like 3017.
     */
    private CPSProductData get_3026_ProductData(Collateral collateral) {
        List<Object[]> results = runJPQLQuery("SELECT DISTINCT loan, mainDebtorPartner"
                + " FROM Collateral collateral"
                + " JOIN collateral.loanCollateralLinks link JOIN link.loan loan"
                + " JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner mainDebtorPartner"
                + " WHERE collateral=? AND mainDebtorPartner.clientCategory IN ('MSE', 'RETAIL')",
                new Object[] { collateral });
        return new CPSProductData(results).sortByAgreementNumberAndID();
    }

    private CPSProductData get_3027_ProductData(CollateralAsset asset) {
        // Only a strictly positive haircut passes: 0.05 compareTo ZERO gives 1 and the lookup
        // runs, 0.00 gives 0 and the method returns null, as does a null haircut.
        if ((asset.getGivenHaircut() != null)
                && (asset.getGivenHaircut().compareTo(BigDecimal.ZERO) > 0)) {
            return get_1535_1536_1538_1539_1540_3027_ProductData(asset);
        }
        return null;
    }

    /**
     * Event 3025 uses exactly the 3028 rule, but its request type differs (COLM_MON_EXP).
     */
    private CPSProductData get_3025_ProductData(CollateralAsset asset) {
        return get_3028_ProductData(asset);
    }

    private CPSProductData get_3028_ProductData(CollateralAsset asset) {
        // Needs a strictly positive haircut, as for 3027; otherwise the method returns null and no
        // notification is created.
        if ((asset.getGivenHaircut() != null)
                && (asset.getGivenHaircut().compareTo(BigDecimal.ZERO) > 0)) {
            // Unlike 3027, this admits MSE and RETAIL debtors, and it excludes debtors rated "L"
            // or with any rating beginning with "R". The same exclusion is applied on the
            // relation-change path below.
            List<Object[]> results = runJPQLQuery("SELECT DISTINCT loan, mainDebtorPartner"
                    + " FROM CollateralAsset asset JOIN asset.collaterals collateral"
                    + " JOIN collateral.loanCollateralLinks link JOIN link.loan loan"
                    + " JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner mainDebtorPartner"
                    + " WHERE asset=? "
                    + "AND mainDebtorPartner.clientCategory IN ('MSE', 'RETAIL') "
                    + "AND loan.state = 'active' AND collateral.state IN ('activated', 'preactivated') "
                    + "AND NOT EXISTS (SELECT 1 FROM FscsClientRating r where (r.clientRating LIKE 'R%' OR r.clientRating = 'L') AND r.partner = mainDebtorPartner)",
                    new Object[] { asset });
            List<Object[]> results2 = runJPQLQuery("SELECT DISTINCT loan, mainDebtorPartner"
                    + " FROM CollateralAsset asset JOIN asset.collaterals collateral"
                    + " JOIN collateral.relationChangeItems link JOIN  link.basicLoan loan"
                    + " JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner mainDebtorPartner"
                    + " WHERE asset=? AND mainDebtorPartner.clientCategory IN ('MSE', 'RETAIL')"
                    + " AND loan.state = 'active' AND collateral.state IN ('activated', 'preactivated')"
                    + "AND NOT EXISTS (SELECT 1 FROM FscsClientRating r where (r.clientRating LIKE 'R%' OR r.clientRating = 'L') AND r.partner = mainDebtorPartner)",
                    new Object[] { asset });

            results.addAll(results2);

            return new CPSProductData(results);
        }
        return null;
    }

    /**
     * Maps event id and segment to the CPS request type. Event 1326 or 3017 with a segment other
     * than RETAIL or MSE falls through every check to the exception at the end. For example, 1326
     * with segment "CORP" ends in IllegalArgumentException.
     */
    private String getRequestType(CPSTaskNotification notification,
            MethodExecutionContext executionContext) {
        String id = notification.getEventId();
        String segment = notification.getSegment();
        if ("1326".equals(id)) {
            if ("RETAIL".equals(segment)) {
                return "COLM_FUNCTIONAL_UNIT_MNT";
            } else if ("MSE".equals(segment)) {
                return "COLM_FUNCTIONAL_UNIT_MSE";
            }
        }

        if ("3026".equals(id)) {
            // Starts empty, so a segment that is neither RETAIL nor MSE yields "" for a system
            // user and "_MAN" for anyone else.
            String requestType = "";
            if ("RETAIL".equals(segment)) {
                requestType = "COLM_TERMINATION_CHECK_MNT";
            }
            if ("MSE".equals(segment)) {
                requestType = "COLM_TERMINATION_CHECK_MSE";
            }
            // A manual trigger adds "_MAN": a RETAIL termination started by a non-system user
            // becomes COLM_TERMINATION_CHECK_MNT_MAN.
            if (!(executionContext.getUserId().longValue() == User.SYSTEM_USER.longValue())) {
                requestType = requestType + "_MAN";
            }
            return requestType;
        }

        if ("1505".equals(id) || "1506".equals(id) || "15061".equals(id)) {
            // find out if we have RE asset -> differ between real estate and
            // others
            for (CollateralAsset asset : notification.getInsurance().getAssets()) {
                if (asset instanceof FunctionalUnit) {
                    return "COLM_REAL_ESTATE_INS_CHANGE";
                }
            }
            return "COLM_INSURANCE_CHANGE_MSE";
        }

        // 3027 is not listed here; it shares COLM_UPDATE_VALUE_COLL with 3028 further down.
        if ("1535".equals(id) || "1536".equals(id) || "1538".equals(id) || "1539".equals(id)
                || "1540".equals(id)) {
            return "COLM_COLLATERAL_CHECK";
        }

        if ("1545".equals(id)) {
            return "COLM_RECEIVABLE_CHECK";
        }

        if ("3017".equals(id)) {
            if ("RETAIL".equals(segment)) {
                return "COLM_TERMINATION_CHECK_MNT";
            }
            if ("MSE".equals(segment)) {
                return "COLM_TERMINATION_CHECK_MSE";
            }
        }

        if ("3025".equals(id)) {
            return "COLM_MON_EXP";
        }

        if (id.startsWith("3027") || "3028".equals(id)) {
            return "COLM_UPDATE_VALUE_COLL";
        }

        // Unlike 1326 and 3017, event 1546 has a fallback type for other segments instead of
        // reaching the exception.
        if ("1546".equals(id)) {
            if ("RETAIL".equals(segment)) {
                return "COLM_PART_TERM_MNT";
            }
            if ("MSE".equals(segment)) {
                return "COLM_PART_TERM_MSE";
            }
            return "COLM_PART_TERM";
        }

        if ("3044".equals(id)) {
            // Compares against the Partner.ClientCategories enum texts, not string literals, but
            // the outcome is the same MSE or RETAIL split.
            if (Partner.ClientCategories.MSE.getText().equals(segment)) {
                return "COLM_NNV_OFFER_MSE";
            }
            if (Partner.ClientCategories.RETAIL.getText().equals(segment)) {
                return "COLM_NNV_OFFER_MNT";
            }
            return "";
        }

        // Thrown for ids with no mapping and for 1326 or 3017 whose segment is neither RETAIL nor
        // MSE.
        throw new IllegalArgumentException(
                "Request type not defined for notification event id: " + id);
    }

    /**
     * Notifikace eventu 1546 pro CPS.
     *
     * @param partner
     *            klient
     * @return notifikace 1546
     */
    private CPSTaskNotification get_1546_Notification(Partner partner,
            MethodExecutionContext executionContext) {
        // Builds the same audit fields, state and processing type as getNotification, but sets the
        // client instead of a loan, collateral, insurance or asset.
        CPSTaskNotification notification = new CPSTaskNotification();
        notification.setEventId("1546");
        notification.setClient(partner);
        notification.setSegment(partner.getClientCategory());
        notification.setMainDeptorCluid(partner.getCluid());
        notification.setProcessingType("CPS");
        notification.setSourceSystem("COLMAN");
        // set audit columns
        EntityUtil.setBaseFields((AuditedEntity) notification);
        notification.setLastTransition("create");
        notification.setState("CREATED");
        // Segment is set above before this call, so the RETAIL, MSE or fallback COLM_PART_TERM
        // choice can be made.
        notification.setRequestType(getRequestType(notification, executionContext));
        // Uses the partner overload of getNotificationXML, because no CPSProductData exists for
        // this event.
        notification.setNotificationXML(cpsUtils.getNotificationXML(partner, notification));
        return notification;
    }

    /**
     * Event 3044: the caller supplies the main product and main debtor in customAttrs, and they
     * are wrapped as one result row.
     */
    private CPSProductData get_3044_ProductData(CollateralAsset asset,
            Map<String, Object> customAttrs) {
        // Element order matches the query rows, loan first and main debtor partner second, so
        // CPSProductData reads this row like a query result.
        Object[] objects = new Object[2];
        objects[0] = customAttrs.get("mainProduct");
        objects[1] = customAttrs.get("mainDebtor");
        List<Object[]> results = new ArrayList<Object[]>();
        results.add(objects);
        return new CPSProductData(results);
    }

}
