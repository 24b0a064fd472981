/*
 * Builds CMT task notifications for a fixed set of event ids. The public getNotification checks
 * the id against EVENTS, casts the entity to the type that event expects and calls a per-event
 * helper. Each helper runs one or two JPQL queries from getJpql to find the loans and corporate
 * main-debtor partners linked to the entity, wraps the rows in CMTProductData and passes them to
 * the private getNotification. That method builds the returned notification plus a second one
 * placed in its created-notifications list, and several helpers also write the other clients and
 * products back into the caller's customAttrs map.
 */
package cz.talberia.colmanejb.notification.factory;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.notifications.CmtTaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every query goes through getEntityManager inherited from AbstractManager; the bean keeps no
 * per-call fields of its own, only the static logger and event list.
 */
@Stateless
@LocalBean
public class CMTNotificationFactory extends AbstractNotificationFactory<CmtTaskNotification>
{
    private final static Logger logger = LoggerFactory.getLogger(CMTNotificationFactory.class.getName());

    /**
     * Event ids this factory answers; any other id yields null. Each id here must have a matching
     * branch in getNotification, or the AssertionError at its end is thrown.
     */
    private final static List<String> EVENTS = Arrays
            .asList(new String[] { "1324", "1339", "1326", "1505", "1507", "3025", "3028", "3029", "3030", "3031",
                    "3032", "3050", "3051" });

    /**
     * Chooses which collateral-to-loan link the asset and insurance queries join through: text is
     * the collection attribute on the collateral, and getLoanFieldName is the attribute on that
     * link which points to the loan.
     */
    private enum LoanLinkTypes
    {
        RELATION_CHANGE_ITEM("relationChangeItems"), LOAN_COLLATERAL_LINK("loanCollateralLinks");

        private final String text;

        LoanLinkTypes(String text)
        {
            this.text = text;
        }

        public String getText()
        {
            return text;
        }

        /**
         * Both constants have a case, so the empty default is reached only if a constant is added
         * without one; that empty name would then be spliced into the JPQL.
         */
        public String getLoanFieldName()
        {
            switch (this)
            {
                case RELATION_CHANGE_ITEM:
                    return "basicLoan";
                case LOAN_COLLATERAL_LINK:
                    return "loan";
                default:
                    return "";
            }
        }
    }

    /**
     * Returns null for unknown ids, including null, since contains on this list does not throw.
     * Otherwise it returns the helper's result, which is itself null when the query finds no
     * matching loan. The entity must be of the type the id expects: Partner for 1324 and 1339,
     * CollateralAsset for 1326, 3025, 3028, 3050 and 3051, Insurance for 1505 and 1507, and
     * BasicLoan for 3029 to 3032; any other type fails the cast with ClassCastException.
     */
    @Override
    public CmtTaskNotification getNotification(String id, BusinessEntityHolder<?> entity, Map<String, Object> customAttrs,
            MethodExecutionContext executionContext)
    {

        // check if there is any rule defined for the given notification event id
        if (!EVENTS.contains(id))
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("No CMT rule for event id: " + id);
            }
            return null;
        }

        if (id.equals("1324"))
        {
            Partner slavePartner = null;
            // slavePartner is optional; without customAttrs or without that key only the master
            // partner's loans are searched.
            if (customAttrs != null)
            {
                slavePartner = (Partner) customAttrs.get("slavePartner");
            }
            return get_1324_Notification((Partner) entity, slavePartner);
        }
        else if (id.equals("1339"))
        {
            Partner slavePartner = null;
            if (customAttrs != null)
            {
                slavePartner = (Partner) customAttrs.get("slavePartner");
            }
            return get_1339_Notification((Partner) entity, slavePartner);
        }
        else if (id.equals("1326"))
        {
            return get_1326_Notification((CollateralAsset) entity, customAttrs);
        }
        else if (id.equals("1505"))
        {
            return get_1505_Notification((Insurance) entity, customAttrs);
        }
        else if (id.equals("1507"))
        {
            return get_1507_Notification((Insurance) entity, customAttrs);
        }
        else if (id.equals("3025"))
        {
            return get_3025_Notification((CollateralAsset) entity, customAttrs);
        }
        else if (id.equals("3028"))
        {
            return get_3028_Notification((CollateralAsset) entity, customAttrs);
        }
        else if (id.equals("3029"))
        {
            return get_3029_Notification((BasicLoan) entity);
        }
        else if (id.equals("3030"))
        {
            return get_3030_Notification((BasicLoan) entity);
        }
        else if (id.equals("3031"))
        {
            return get_3031_Notification((BasicLoan) entity);
        }
        else if (id.equals("3032"))
        {
            return get_3032_Notification((BasicLoan) entity);
        }
        else if (id.equals("3050"))
        {
            return get_3050_Notification((CollateralAsset) entity);
        }
        else if (id.equals("3051"))
        {
            return get_3051_Notification((CollateralAsset) entity);
        }

        // Reached only if EVENTS gains an id that has no branch above.
        throw new AssertionError("Unhandled notification event id: " + id);
    }

    /**
     * Returns null when productData has no main product, which happens when the query returned no
     * rows, so getNotifications then gives an empty list. The returned object describes the
     * triggering event, with loan, asset, insurance and partner exactly as passed, each possibly
     * null. The task created inside it points at the main product, the first query row, and uses
     * the main partner as client when partner is null.
     */
    private CmtTaskNotification getNotification(CMTProductData productData, BasicLoan loan, CollateralAsset asset,
            Insurance insurance, Partner partner)
    {
        if (productData.getMainProduct() == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("CMT rule does does not match, CMT notification will not be generated.");
            }
            return null;
        }

        // First, construct the CmtTaskNotification that is added to the created notifications list
        CmtTaskNotification notification = new CmtTaskNotification();
        // The task object: it gets base audit fields from EntityUtil, a fixed create transition,
        // the CREATED state and the CMT and CORPORATE labels.
        CmtTaskNotification cmt = new CmtTaskNotification();
        EntityUtil.setBaseFields((AuditedEntity) cmt);
        cmt.setLastTransition("create");
        cmt.setState("CREATED");
        cmt.setProcessingType("CMT");
        cmt.setSegment("CORPORATE");
        cmt.setLoan(productData.getMainProduct());
        cmt.setAsset(asset);
        cmt.setInsurance(insurance);
        cmt.setClient(partner == null ? productData.getMainPartner() : partner);

        if (loan != null)
        {
            notification.setExtraField1(loan.getLoanAgreementNumber());
        }
        // The task's extraField1 always carries the main product's agreement number, which may
        // differ from the triggering loan's number.
        cmt.setExtraField1(productData.getMainProduct().getLoanAgreementNumber());

        // Flattens every other client's loans into one set. The main product is left out only for
        // its own first-row pair, so it still appears if a row linked it to another partner.
        Set<BasicLoan> allLoans = productData.getOtherClientsAndProducts().values().stream().flatMap(Collection::stream)
                .collect(Collectors.toSet());
        // Comma-joined agreement numbers, deduplicated by their text rather than by entity, with
        // blank numbers shown as N/A. For example, loans numbered A, empty and A give A and N/A
        // once each, as in "A,N/A"; the order follows the set's iteration and is not fixed.
        StringBuilder productList = new StringBuilder();
        List<String> products = new ArrayList<>();
        for (BasicLoan product : allLoans)
        {
            String agrNr = StringUtils.isEmpty(product.getLoanAgreementNumber()) ? "N/A" : product.getLoanAgreementNumber();
            if (products.contains(agrNr))
            {
                continue;
            }
            products.add(agrNr);
            if (productList.length() > 0)
            {
                productList.append(",");
            }
            productList.append(agrNr);
        }
        cmt.setProductList(productList.toString());

        // The task is carried inside the returned notification, and callers reach it through
        // getCreatedNotificationsList.
        notification.getCreatedNotificationsList().add(cmt);

        // Now the same fields are set for the returned CmtTaskNotification
        notification.setProcessingType("CMT");
        notification.setSegment("CORPORATE");
        notification.setLoan(loan);
        if (loan != null)
        {
            notification.setExtraField1(loan.getLoanAgreementNumber());
        }
        notification.setAsset(asset);
        notification.setInsurance(insurance);
        // Unlike the task, the client here stays null when no partner was passed.
        notification.setClient(partner);

        return notification;
    }

    /**
     * Builds the JPQL for the entity's type; each row is a pair of a loan and its main debtor's
     * partner. The Insurance and CollateralAsset queries reach loans through assets, collaterals
     * and the chosen link type. They sort by earliest maturity, then highest risk value, then
     * latest agreement date, then highest collateral id, so the first row, which becomes the main
     * product in CMTProductData, is the most urgent loan. The BasicLoan and Partner branches never
     * read loanLinkType, so null is allowed only for them.
     */
    private String getJpql(CSDynamicBaseEntity type, LoanLinkTypes loanLinkType)
    {
        if (type instanceof Insurance)
        {
            return "SELECT loan, mainDebtorPartner FROM " + Insurance.class.getSimpleName()
                    + " insurance JOIN insurance.actualMonitoring JOIN insurance.assets asset JOIN asset.collaterals collateral JOIN collateral."
                    + loanLinkType.getText() + " link JOIN link." + loanLinkType.getLoanFieldName()
                    + " loan JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner mainDebtorPartner WHERE insurance = :entity"
                    + " AND collateral.state IN :collateralStates AND loan.state IN :loanStates AND mainDebtorPartner.clientCategory IN :clientCategories"
                    + " ORDER BY loan.maturityDate ASC NULLS LAST, loan.riskValue DESC NULLS LAST, loan.loanAgreementDate DESC NULLS LAST, collateral.id DESC";
        }
        else if (type instanceof CollateralAsset)
        {
            return "SELECT loan, mainDebtorPartner FROM " + CollateralAsset.class.getSimpleName()
                    + " asset JOIN asset.collaterals collateral JOIN collateral." + loanLinkType.getText() + " link JOIN link."
                    + loanLinkType.getLoanFieldName() + " loan JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner mainDebtorPartner"
                    + " WHERE asset = :entity AND collateral.state IN :collateralStates AND loan.state IN :loanStates AND mainDebtorPartner.clientCategory IN :clientCategories"
                    + " ORDER BY loan.maturityDate ASC NULLS LAST, loan.riskValue DESC NULLS LAST, loan.loanAgreementDate DESC NULLS LAST, collateral.id DESC";
        }
        else if (type instanceof BasicLoan) // Also applies to subtypes of BasicLoan
        {
            // Filters on the given loan itself and its main debtor partner's category; no loan
            // state filter applies in this branch.
            return "SELECT loan, mainDebtorPartner FROM BasicLoan loan JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner mainDebtorPartner"
                    + " WHERE loan = :entity AND mainDebtorPartner.clientCategory IN :clientCategories ";
        }
        else if (type instanceof Partner)
        {
            // Selects loans whose main debtor partner id is in entityIds. There is no ORDER BY, so
            // which row becomes the main product depends on the order the database returns.
            return "SELECT loan, mainDebtorPartner FROM BasicLoan loan JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner mainDebtorPartner"
                    + " WHERE loan.state IN :loanStates AND mainDebtorPartner.clientCategory IN :clientCategories AND mainDebtorPartner.id IN :entityIds ";
        }
        else
        {
            // Any other entity type yields an empty query string; every caller passes one of the
            // four types above.
            return "";
        }
    }

    /**
     * Notification for an insurance linked to one or more loans
     */
    private CmtTaskNotification get_1505_Notification(Insurance insurance, Map<String, Object> customAttrs)
    {
        // Retrieve the following entities fulfilling the searched condition: loan, mainDebtor
        // based on: insurance, collaterals, states of collaterals, states of loans, client category
        Query query = getEntityManager().createQuery(getJpql(insurance, LoanLinkTypes.LOAN_COLLATERAL_LINK));
        query.setParameter("entity", insurance);
        // Only approved, preactivated or activated collaterals count for this event.
        query.setParameter("collateralStates", Arrays.asList(new String[] { Collateral.States.APPROVED.getText(),
                Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText() }));
        // Only active loans count here, unlike 1326, which also takes CREATED loans.
        query.setParameter("loanStates", Arrays.asList(new String[] { "active" }));
        query.setParameter("clientCategories", Partner.ClientCategories.CORPORATE.getText());
        @SuppressWarnings("unchecked")
        List<Object[]> results = query.getResultList();
        // Rows arrive most urgent first, so the first row becomes the main product and the rest
        // fill the other clients map.
        CMTProductData productData = new CMTProductData(results);

        // Note down the other clients and products into customAttrs
        if (customAttrs != null)
        {
            // Writes into the caller's map in place. The key is written even when no notification
            // results, and the map is then empty.
            customAttrs.put("otherClientsAndProducts#Map", productData.getOtherClientsAndProducts());
        }

        // Only the insurance is passed as the event entity, so the task's client falls back to the
        // main debtor partner of the main product.
        return getNotification(productData, null, null, insurance, null);
    }

    /**
     * The same as 1505
     */
    private CmtTaskNotification get_1507_Notification(Insurance insurance, Map<String, Object> customAttrs)
    {
        return get_1505_Notification(insurance, customAttrs);
    }

    /**
     * Notification for the loans of the master partner and, if given, of the slave partner
     */
    private CmtTaskNotification get_1324_Notification(Partner masterPartner, Partner slavePartner)
    {
        // Retrieve the following entities fulfilling the searched condition: loan (and its client)
        // based on: client partner ids, states of loans, client category
        Query query = getEntityManager().createQuery(getJpql(masterPartner, null));
        // Searches the master partner's loans, plus the slave partner's when one is given; for
        // example, master id 5 and slave id 7 give entityIds [5, 7].
        query.setParameter("entityIds", slavePartner == null ? Arrays.asList(new Long[] { masterPartner.getId() })
                : Arrays.asList(new Long[] { masterPartner.getId(), slavePartner.getId() }));
        query.setParameter("loanStates", Arrays.asList(new String[] { "active" }));
        query.setParameter("clientCategories", Partner.ClientCategories.CORPORATE.getText());
        @SuppressWarnings("unchecked")
        List<Object[]> results = query.getResultList();
        // The 3,000,000 risk limit is kept in CMTProductData and is available through
        // getRiskLimit. The master partner becomes the client of both the returned notification
        // and the task.
        return getNotification(new CMTProductData(results, BigDecimal.valueOf(3_000_000)), null, null, null, masterPartner);
    }

    /**
     * The same as 1324
     */
    private CmtTaskNotification get_1339_Notification(Partner masterPartner, Partner slavePartner)
    {
        return get_1324_Notification(masterPartner, slavePartner);
    }

    /**
     * Notification for a CollateralAsset linked to any new or active loan
     */
    @SuppressWarnings("unchecked")
    private CmtTaskNotification get_1326_Notification(CollateralAsset asset, Map<String, Object> customAttrs)
    {
        // Retrieve the following entities fulfilling the searched condition: loan, mainDebtor
        // based on: collateralAsset, collaterals, states of collaterals, states of loans, client category
        // BasicLoan to CollateralAsset loanCollateralLinks
        Query loanCollateralQuery = getEntityManager().createQuery(getJpql(asset, LoanLinkTypes.LOAN_COLLATERAL_LINK));
        loanCollateralQuery.setParameter("entity", asset);
        loanCollateralQuery.setParameter("collateralStates", Arrays.asList(new String[] { Collateral.States.APPROVED.getText(),
                Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText() }));
        // Loans in CREATED state also count here, unlike in 3028.
        loanCollateralQuery.setParameter("loanStates", Arrays.asList(new String[] { "CREATED", "active" }));
        loanCollateralQuery.setParameter("clientCategories", Partner.ClientCategories.CORPORATE.getText());
        List<Object[]> loanCollateralResults = loanCollateralQuery.getResultList();
        // to grab also Relation change items
        Query relationChangeQuery = getEntityManager().createQuery(getJpql(asset, LoanLinkTypes.RELATION_CHANGE_ITEM));
        relationChangeQuery.setParameter("entity", asset);
        relationChangeQuery.setParameter("collateralStates", Arrays.asList(new String[] { Collateral.States.APPROVED.getText(),
                Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText() }));
        relationChangeQuery.setParameter("loanStates", Arrays.asList(new String[] { "CREATED", "active" }));
        relationChangeQuery.setParameter("clientCategories", Partner.ClientCategories.CORPORATE.getText());
        List<Object[]> relationChangeResults = relationChangeQuery.getResultList();
        // Relation change rows are appended after the collateral link rows. Each query keeps its
        // own order, but whenever the first query found any row, that row becomes the main
        // product.
        loanCollateralResults.addAll(relationChangeResults);
        CMTProductData productData = new CMTProductData(loanCollateralResults);

        // Note down the other clients and products into customAttrs
        if (customAttrs != null)
        {
            customAttrs.put("otherClientsAndProducts#Map", productData.getOtherClientsAndProducts());
        }

        return getNotification(productData, null, asset, null, null);
    }

    /**
     * The same as 3028
     */
    private CmtTaskNotification get_3025_Notification(CollateralAsset asset, Map<String, Object> customAttrs)
    {
        return get_3028_Notification(asset, customAttrs);
    }

    /**
     * Notification for a CollateralAsset linked to any active loan
     */
    @SuppressWarnings("unchecked")
    private CmtTaskNotification get_3028_Notification(CollateralAsset asset, Map<String, Object> customAttrs)
    {
        // Retrieve the following entities fulfilling the searched condition: loan, mainDebtor
        // based on: collateralAsset, collaterals, states of collaterals, states of loans, client category
        // BasicLoan to CollateralAsset loanCollateralLinks
        Query loanCollateralQuery = getEntityManager().createQuery(getJpql(asset, LoanLinkTypes.LOAN_COLLATERAL_LINK));
        loanCollateralQuery.setParameter("entity", asset);
        loanCollateralQuery.setParameter("collateralStates", Arrays.asList(new String[] { Collateral.States.APPROVED.getText(),
                Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText() }));
        // Only active loans count; otherwise this matches 1326.
        loanCollateralQuery.setParameter("loanStates", Arrays.asList(new String[] { "active" }));
        loanCollateralQuery.setParameter("clientCategories", Partner.ClientCategories.CORPORATE.getText());
        List<Object[]> loanCollateralResults = loanCollateralQuery.getResultList();
        // to grab also Relation change items
        Query relationChangeQuery = getEntityManager().createQuery(getJpql(asset, LoanLinkTypes.RELATION_CHANGE_ITEM));
        relationChangeQuery.setParameter("entity", asset);
        relationChangeQuery.setParameter("collateralStates", Arrays.asList(new String[] { Collateral.States.APPROVED.getText(),
                Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText() }));
        relationChangeQuery.setParameter("loanStates", Arrays.asList(new String[] { "active" }));
        relationChangeQuery.setParameter("clientCategories", Partner.ClientCategories.CORPORATE.getText());
        List<Object[]> relationChangeResults = relationChangeQuery.getResultList();
        // Same merge order as in 1326, so collateral link rows take precedence for the main
        // product.
        loanCollateralResults.addAll(relationChangeResults);
        CMTProductData productData = new CMTProductData(loanCollateralResults);

        // Note down the other clients and products into customAttrs
        if (customAttrs != null)
        {
            customAttrs.put("otherClientsAndProducts#Map", productData.getOtherClientsAndProducts());
        }

        return getNotification(productData, null, asset, null, null);
    }

    /**
     * Notification for a CollateralAsset linked to any loan in active or terminated state
     */
    private CmtTaskNotification get_3050_Notification(CollateralAsset asset)
    {
        // Retrieve the following entities fulfilling the searched condition: loan, mainDebtor
        // based on: collateralAsset, states of collaterals, states of loans, client category
        // BasicLoan to CollateralAsset loanCollateralLinks
        Query loanCollateralQuery = getEntityManager().createQuery(getJpql(asset, LoanLinkTypes.LOAN_COLLATERAL_LINK));
        loanCollateralQuery.setParameter("entity", asset);
        // A wider filter than 3028: modeled and terminated collaterals also count.
        loanCollateralQuery.setParameter("collateralStates",
                Arrays.asList(new String[] { Collateral.States.MODELED.getText(), Collateral.States.APPROVED.getText(),
                        Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText(),
                        Collateral.States.TERMINATED.getText() }));
        // Terminated loans count here as well as active ones.
        loanCollateralQuery.setParameter("loanStates", Arrays.asList(new String[] { "active", "Terminated" }));
        loanCollateralQuery.setParameter("clientCategories", Partner.ClientCategories.CORPORATE.getText());
        @SuppressWarnings("unchecked")
        List<Object[]> loanCollateralResults = loanCollateralQuery.getResultList();
        // to grab also Relation change items
        Query relationChangeQuery = getEntityManager().createQuery(getJpql(asset, LoanLinkTypes.RELATION_CHANGE_ITEM));
        relationChangeQuery.setParameter("entity", asset);
        relationChangeQuery.setParameter("collateralStates",
                Arrays.asList(new String[] { Collateral.States.MODELED.getText(), Collateral.States.APPROVED.getText(),
                        Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText(),
                        Collateral.States.TERMINATED.getText() }));
        relationChangeQuery.setParameter("loanStates", Arrays.asList(new String[] { "active", "Terminated" }));
        relationChangeQuery.setParameter("clientCategories", Partner.ClientCategories.CORPORATE.getText());
        @SuppressWarnings("unchecked")
        List<Object[]> relationChangeResults = relationChangeQuery.getResultList();
        // Merged the same way as in 1326, but nothing is written to customAttrs for this event.
        loanCollateralResults.addAll(relationChangeResults);

        return getNotification(new CMTProductData(loanCollateralResults), null, asset, null, null);
    }

    /**
     * The same as 3050
     */
    private CmtTaskNotification get_3051_Notification(CollateralAsset asset)
    {
        return get_3050_Notification(asset);
    }

    /**
     * Notification for the given loan
     */
    private CmtTaskNotification get_3029_Notification(BasicLoan loan)
    {
        // Retrieve the following entities fulfilling the searched condition: loan (and its client)
        // based on: current loan, client category
        Query query = getEntityManager().createQuery(getJpql(loan, null));
        query.setParameter("entity", loan);
        query.setParameter("clientCategories", Partner.ClientCategories.CORPORATE.getText());
        @SuppressWarnings("unchecked")
        List<Object[]> results = query.getResultList();
        // Returns null when the loan's main debtor partner is not corporate, since the query then
        // finds no rows. Otherwise the loan is both the main product and the event loan, so both
        // the returned notification and the task carry its agreement number.
        return getNotification(new CMTProductData(results, BigDecimal.valueOf(3_000_000)), loan, null, null, null);
    }

    /**
     * The same as 3029
     */
    private CmtTaskNotification get_3030_Notification(BasicLoan loan)
    {
        return get_3029_Notification(loan);
    }

    /**
     * The same as 3029
     */
    private CmtTaskNotification get_3031_Notification(BasicLoan loan)
    {
        return get_3029_Notification(loan);
    }

    /**
     * The same as 3029
     */
    private CmtTaskNotification get_3032_Notification(BasicLoan loan)
    {
        return get_3029_Notification(loan);
    }
}
