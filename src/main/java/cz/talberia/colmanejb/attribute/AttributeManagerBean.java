/*
 * Builds the aggregated-attributes XML strings that partners, loans, collaterals, collateral
 * assets and insurances store for filtering. A partner's XML is a list of its own attribute
 * snapshot; a loan's XML lists the snapshots of its main debtor and borrowers; collaterals and
 * assets copy the stored XML of linked loans, and insurances copy the stored XML of their assets'
 * collaterals. Each level reads strings computed for the level below, so loans must be
 * recalculated before their collaterals and assets, and collaterals before insurances. When a
 * partner with a loan role changes attributes, the loans, collaterals and assets reached from it
 * are recalculated and saved in that order, and the fetch helpers load lazy associations first
 * with a join query.
 */
package cz.talberia.colmanejb.attribute;

import static org.apache.commons.lang3.StringUtils.EMPTY;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerAttributes;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colmanapi.attribute.AttributeManager;
import cz.talberia.colmanapi.insurance.InsuranceManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless session bean; holds no per-call state apart from injected managers, and every result
 * is written into the entity passed in rather than returned.
 */
@Stateless
@SuppressWarnings("unchecked")
public class AttributeManagerBean extends AbstractManager implements AttributeManager {


    private static final Logger logger = LoggerFactory.getLogger(AttributeManagerBean.class);


    /**
     * Used only to run the client-category rule when a partner has no category yet.
     */
    @EJB
    private PartnerManager partnerManager;

    /**
     * Supplies the modelings that serve as a fallback source for an asset whose collaterals yield
     * no loan XML.
     */
    @EJB
    private ModelingManager modelingManager;

    @EJB
    private ChangeItemManager changeItemManager;

    /**
     * Every aggregated string is wrapped in these tags, and withoutListTag strips them from nested
     * strings so that an outer list holds entries rather than nested lists.
     */
    private static final String LIST_START_TAG = "<list>\n";
    private static final String LIST_END_TAG = "</list>";
    /**
     * Upper bound on the length of any aggregated string; both truncate overloads cut to it.
     */
    private static final int MAX_XML_LENGTH = 4000;


    // ************
    // XML
    // ************
    private String truncate(List<PartnerAttributes> partnerAttributesList) {
        // Builds the full list first and then keeps the first MAX_XML_LENGTH characters; a shorter
        // string passes through unchanged, and the debug line only records that a cut happened.
        String xml = getXml(partnerAttributesList);
        if (xml.length() > MAX_XML_LENGTH) {
            logger.debug("truncate for MAX_XML_LENGTH");
        }
        return StringUtils.left(xml, MAX_XML_LENGTH);
    }

    /**
     * Same cut as the list overload, for strings assembled by hand in the collateral, asset and
     * insurance calculations.
     */
    private String truncate(StringBuilder xml) {
        if (xml.length() > MAX_XML_LENGTH) {
            logger.debug("truncate for MAX_XML_LENGTH");
        }
        return StringUtils.left(xml.toString(), MAX_XML_LENGTH);
    }

    /**
     * Yields "<list>\n", then each entry followed by "\n", then "</list>"; two entries A and B
     * give "<list>\nA\nB\n</list>", and an empty list gives "<list>\n</list>".
     */
    private String getXml(List<PartnerAttributes> partnerAttributesList) {
        StringBuilder sb = new StringBuilder(LIST_START_TAG);
        for (PartnerAttributes partnerAttributes : partnerAttributesList) {
            // Clearing id and cluid keeps them out of the serialized form, but it changes the
            // passed objects themselves, so callers must not rely on those fields afterwards.
            partnerAttributes.setId(null);
            partnerAttributes.setCluid(null);
            sb.append(EntityUtils.toXml(partnerAttributes)).append("\n");
        }
        sb.append(LIST_END_TAG);
        return sb.toString();
    }


    // ************
    // PARTNER Attributes
    // ************
    @Override
    public PartnerAttributes getPartnerAttributes(Partner partner) {
        if (partner != null) {
            PartnerAttributes partnerAttributes = new PartnerAttributes();
            partnerAttributes.setCluid(partner.getCluid());
            partnerAttributes.setPartyType(partner.getPartyType());
            if (partner.getClientServicing() != null) {
                partnerAttributes.setServicingCategoryManual(partner.getClientServicing().getServicingCategoryManual());
                partnerAttributes.setOrgUnitId(partner.getClientServicing().getOrgUnitId());
            }

            if (partner.getClientCategory() == null) {
                partner = CollateralAssetBatchHelper.getImplementation(partner);
                partnerManager.fireClientCategoryRule(partner, MethodExecutionContextTreadLocal.get().getUserId());
            }
            partnerAttributes.setClientCategory(partner.getClientCategory());
            partnerAttributes.setEssoGestorUserName(partner.getEssoGestorUserName());
            return partnerAttributes;
        } else {
            return null;
        }
    }

    /**
     * Skips null snapshots and any snapshot that isEquals reports as already present, so a partner
     * who is both main debtor and borrower appears once.
     */
    private void addPartnerAttributes(List<PartnerAttributes> partnerAttributesList, Partner partner) {
        PartnerAttributes partnerAttributes = getPartnerAttributes(partner);
        if (partnerAttributes != null && !isAdded(partnerAttributesList, partnerAttributes)) {
            partnerAttributesList.add(partnerAttributes);
        }
    }

    /**
     * Linear scan using the model's isEquals rather than equals, so two separate snapshot objects
     * with matching attributes count as duplicates.
     */
    private boolean isAdded(List<PartnerAttributes> partnerAttributesList, PartnerAttributes parmPartnerAttributes) {
        boolean result = false;
        for (PartnerAttributes partnerAttributes : partnerAttributesList) {
            if (parmPartnerAttributes.isEquals(partnerAttributes)) {
                result = true;
            }
        }
        return result;
    }



    /**
     * Passing null for the old attributes means only the partner's own XML is set; the loan
     * cascade never runs from this entry point.
     */
    public void calculateAuthorizationXml(Partner partner) {
        calculateAuthorizationXml(partner, null);
    }

    @Override
    public void calculateAuthorizationXml(Partner partner, PartnerAttributes oldPartnerAttributes) {
        if (partner == null) {
            return;
        }
        List<PartnerAttributes> partnerAttributesList = Lists.newArrayList();
        PartnerAttributes partnerAttributes = getPartnerAttributes(partner);
        if (partnerAttributes != null) {
            partnerAttributesList.add(partnerAttributes);
            partner.setAggregatedAttributesXml(truncate(partnerAttributesList));

            // Zmenili sa atributy partnera a je partner LoanRole ?
            if (oldPartnerAttributes != null && !partnerAttributes.isEquals(oldPartnerAttributes)) {
                // Roles may still be lazy, and isPartnerLoanRole iterates them, so they are loaded
                // first; an unsaved partner is returned unchanged.
                partner = fetchPartnerRoles(partner);
                if (isPartnerLoanRole(partner)) { 
                    calculateLoanCollateralCollateralAssetAuthorizationXml(partner);
                }
            }
        }
    }




    // **********************
    // Generic Calc Method
    // **********************
    private void calculateLoanCollateralCollateralAssetAuthorizationXml(Partner partner) {
        // Recalculates, in order, every loan where the partner is main debtor or borrower, then
        // the collaterals of each loan, then the distinct assets of those collaterals. Each loan
        // is saved before its collaterals are computed, so the collaterals read the new loan XML
        // through their links. Assets are gathered in a set so that one shared by several
        // collaterals is recalculated and saved once, after all loans are done.
        List<BasicLoan> basicLoans = findBasicLoans(partner);
        if (CollectionUtils.isNotEmpty(basicLoans)) {
            Set<CollateralAsset> collateralAssets = Sets.newHashSet();
            for (BasicLoan basicLoan : basicLoans) {
                if (basicLoan.getMainDebtor() != null && basicLoan.getMainDebtor().getPartner() != null
                        && partner.getId().equals(basicLoan.getMainDebtor().getPartner().getId())) {
                    // The loan may hold its own instance of the same partner; it receives the
                    // freshly computed XML so that it does not keep the stale value.
                    basicLoan.getMainDebtor().getPartner().setAggregatedAttributesXml(partner.getAggregatedAttributesXml());
                }
                calculateAuthorizationXml(basicLoan, false);
                getCrudManager().save(basicLoan, MethodExecutionContextTreadLocal.get());
                List<Collateral> collaterals = findCollaterals(basicLoan);
                if (CollectionUtils.isNotEmpty(collaterals)) {
                    for (Collateral collateral : collaterals) {
                        calculateAuthorizationXml(collateral, false);
                        getCrudManager().save(collateral, MethodExecutionContextTreadLocal.get());
                        collateralAssets.add(collateral.getCollateralAsset());
                    }
                }
            }

            for (CollateralAsset collateralAsset : collateralAssets) {
                calculateAuthorizationXml(collateralAsset, false);
                getCrudManager().save(collateralAsset, MethodExecutionContextTreadLocal.get());
            }
        }
    }

    @Override
    public void calculateAuthorizationXml(BasicLoan loan, boolean withFetch) {
        List<PartnerAttributes> partnerAttributesList = Lists.newArrayList();

        if (withFetch) {
            loan = fetchBasicLoan(loan);
        }
        
        BasicLoan refLoan = loan.getId() != null ? this.find(BasicLoan.class, loan.getId()) : loan;

        if (refLoan.getMainDebtor() != null) {
            addPartnerAttributes(partnerAttributesList, refLoan.getMainDebtor().getPartner());
        }
        if (CollectionUtils.isNotEmpty(refLoan.getBorrowers())) {
            for (PartnerRole partnerRole : refLoan.getBorrowers()) {
                addPartnerAttributes(partnerAttributesList, partnerRole.getPartner());
            }
        }
        loan.setAggregatedAttributesXml(truncate(partnerAttributesList));
    }

    @Override
    public void calculateAuthorizationXml(Collateral collateral, boolean withFetch) {
        StringBuilder xml = new StringBuilder(EMPTY);

        if (withFetch) {
            collateral = fetchCollateral(collateral);
        }
        
        if (CollectionUtils.isNotEmpty(collateral.getLoanCollateralLinks()) || CollectionUtils.isNotEmpty(collateral.getRelationChangeItems())) {
            xml.append(LIST_START_TAG);
            Set<Long> addedLoanIds = Sets.newHashSet();
            // Z kolaterlov, LoanCollateralLink-u a napojenych loan-ov
            if (CollectionUtils.isNotEmpty(collateral.getLoanCollateralLinks())) {
                for (LoanCollateralLink loanCollateralLink : collateral.getLoanCollateralLinks()) {
                    if (loanCollateralLink.getLoan() != null && StringUtils.isNotEmpty(loanCollateralLink.getLoan().getAggregatedAttributesXml())) {
                        appendIfNotIn(xml, loanCollateralLink.getLoan().getAggregatedAttributesXml());
                        addedLoanIds.add(loanCollateralLink.getLoan().getId());
                    }
                }
            }

            // Doplnit existujuce relationChangeItems na BasicLoan co este neboli pridane
            if (CollectionUtils.isNotEmpty(collateral.getRelationChangeItems())) {
                for (RelationChangeItem relationChangeItem : collateral.getRelationChangeItems()) {
                    if (relationChangeItem.getBasicLoan() != null
                            && !addedLoanIds.contains(relationChangeItem.getBasicLoan().getId())
                            && StringUtils.isNotEmpty(relationChangeItem.getBasicLoan().getAggregatedAttributesXml())) {
                        appendIfNotIn(xml, relationChangeItem.getBasicLoan().getAggregatedAttributesXml());
                    }
                }
            }

            xml.append(LIST_END_TAG);
        } else {
            // This branch reads the collateral's asset without a null check, so a collateral with
            // no links and no change items must have an asset.
            if (collateral.getCollateralAsset().getSelectedLoan() != null) {
                xml.append(LIST_START_TAG);
                appendIfNotIn(xml, collateral.getCollateralAsset().getSelectedLoan().getAggregatedAttributesXml());
                xml.append(LIST_END_TAG);
            }
        }
        collateral.setAggregatedAttributesXml(truncate(xml));
    }

    @Override
    public void calculateAuthorizationXml(CollateralAsset collateralAsset, boolean withFetch) {
        StringBuilder xml = new StringBuilder(EMPTY);
        Set<Long> addedLoanIds = Sets.newHashSet();
        xml.append(LIST_START_TAG);

        for (Collateral collateral : collateralAsset.getCollaterals()) {
            if (withFetch) {
                // Only the loop variable is replaced by the fetched collateral; the asset's
                // collection itself is not changed.
                collateral = fetchCollateral(collateral);
            }
            
            if (CollectionUtils.isNotEmpty(collateral.getLoanCollateralLinks()) || CollectionUtils.isNotEmpty(collateral.getRelationChangeItems())) {
                if (CollectionUtils.isNotEmpty(collateral.getLoanCollateralLinks())) {
                    for (LoanCollateralLink loanCollateralLink : collateral.getLoanCollateralLinks()) {
                        if (loanCollateralLink.getLoan() != null
                                && !addedLoanIds.contains(loanCollateralLink.getLoan().getId()) 
                                && StringUtils.isNotEmpty(loanCollateralLink.getLoan().getAggregatedAttributesXml())) {
                            appendIfNotIn(xml, loanCollateralLink.getLoan().getAggregatedAttributesXml());
                            addedLoanIds.add(loanCollateralLink.getLoan().getId());
                        }
                    }
                }

                if (CollectionUtils.isNotEmpty(collateral.getRelationChangeItems())) {
                    for (RelationChangeItem relationChangeItem : collateral.getRelationChangeItems()) {
                        if (relationChangeItem.getBasicLoan() != null 
                                && !addedLoanIds.contains(relationChangeItem.getBasicLoan().getId())
                                && StringUtils.isNotEmpty(relationChangeItem.getBasicLoan().getAggregatedAttributesXml())) {
                            appendIfNotIn(xml, relationChangeItem.getBasicLoan().getAggregatedAttributesXml());
                            addedLoanIds.add(relationChangeItem.getBasicLoan().getId());
                        }
                    }
                }
            } else { 
                if (collateral.getCollateralAsset().getSelectedLoan() != null) {
                    appendIfNotIn(xml, collateral.getCollateralAsset().getSelectedLoan().getAggregatedAttributesXml());
                    addedLoanIds.add(collateral.getCollateralAsset().getSelectedLoan().getId());
                }
            }
        }

        // The buffer equals the opening tag exactly only when no collateral contributed any text.
        if (xml.toString().equals(LIST_START_TAG)) {
            // zo vsetkych kolateralov na CA sa nepodarilo nic najst, skusi sa z modeligov
            List<ModelingEntity> modelingEntities = modelingManager.getRelatedModelings(collateralAsset);
            for (ModelingEntity modelingEntity : modelingEntities) {
                // Null partner XML becomes EMPTY, and appendIfNotIn never appends an empty string,
                // because indexOf("") returns 0; such modelings therefore add nothing.
                appendIfNotIn(xml, modelingEntity.getPartner().getAggregatedAttributesXml() == null ? EMPTY : modelingEntity.getPartner().getAggregatedAttributesXml());
            }
            xml.append(LIST_END_TAG);
        } else {
            xml.append(LIST_END_TAG);
        }

        collateralAsset.setAggregatedAttributesXml(truncate(xml));
    }

    @Override
    public void calculateAuthorizationXml(Insurance insurance){
        StringBuilder xml = new StringBuilder(EMPTY);
        Set<CollateralAsset> assets = fetchInsurance(insurance);
        if (CollectionUtils.isNotEmpty(assets)) {
            xml.append(LIST_START_TAG);
            for (CollateralAsset collateralAsset : assets) {
                if (CollectionUtils.isNotEmpty(collateralAsset.getCollaterals())) {
                    for (Collateral collateral : collateralAsset.getCollaterals()) {
                        if (collateral != null && StringUtils.isNotEmpty(collateral.getAggregatedAttributesXml())) {
                            appendIfNotIn(xml, collateral.getAggregatedAttributesXml());
                        }
                    }
                }
            }
            xml.append(LIST_END_TAG);
        }
        insurance.setAggregatedAttributesXml(truncate(xml));
    }

    /**
     * Removes every list tag, then one leading line break. For "<list>\nA\n</list>" the tag
     * removal leaves "\nA\n" and the last step leaves "A\n". A null input returns null.
     */
    private String withoutListTag(String attributes) {
        if (attributes != null) {
            attributes = attributes.replaceAll("\\<list\\>", EMPTY);
            attributes = attributes.replaceAll("\\</list\\>", EMPTY);
            attributes = attributes.replaceAll("^\r\n", EMPTY);
            attributes = attributes.replaceAll("^\n", EMPTY);
        }
        return attributes;
    }


    /**
     * The substring check runs against the whole buffer, including the opening tag, so an entry
     * that occurs anywhere in the text already appended is dropped. Empty entries are never
     * appended.
     */
    private void appendIfNotIn(StringBuilder xml, String attributes) {
        if (attributes != null) {
            String attribute = withoutListTag(attributes);
            if (xml.toString().indexOf(attribute) < 0) {
                xml.append(attribute);
            }
        }
    }

    /**
     * The instanceof test runs on what CollateralAssetBatchHelper.getImplementation returns rather
     * than on the raw element, because lazily loaded elements can be proxies of the base role
     * type. The method stops at the first loan role it finds.
     */
    private boolean isPartnerLoanRole(Partner partner) {
        boolean result = false;
        if (CollectionUtils.isNotEmpty(partner.getPartnerRoles())) {
            for (PartnerRole partnerRole : partner.getPartnerRoles()) {
                PartnerRole doubleCheckedPartnerRole = CollateralAssetBatchHelper.getImplementation(partnerRole);
                if (doubleCheckedPartnerRole instanceof PartnerLoanRole) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }


    // ************
    // FETCH
    // ************
    private Partner fetchPartnerRoles(Partner partner) {
        if (partner.getId() == null) {
            return partner;
        }
        if (!Hibernate.isInitialized(partner.getPartnerRoles())) {
            Expression filter;
            List<Partner> entities;
            Map<String, Object> params;
            filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
            params = new HashMap<String, Object>();
            params.put("entityId", partner.getId());
            List<Join> joins = Lists.newArrayList(new Join("partnerRoles"));
            entities = getCrudManager().findByExpression(Partner.class, filter,
                    null, params, joins, null, null, false);

            if (CollectionUtils.isNotEmpty(entities)) {
                partner.setPartnerRoles(entities.get(0).getPartnerRoles());
            }
        }
        return partner;
    }

    /**
     * Same pattern for client servicing, except that a missing row sets client servicing to null
     * instead of leaving the proxy in place.
     */
    public Partner fetchPartner(Partner partner) {
        if (partner.getId() == null) {
            return partner;
        }
        if (!Hibernate.isInitialized(partner.getClientServicing())) {
            Expression filter;
            List<Partner> entities;
            Map<String, Object> params;
            filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
            params = new HashMap<String, Object>();
            params.put("entityId", partner.getId());
            List<Join> joins = Lists.newArrayList(new Join("clientServicing"));
            entities = getCrudManager().findByExpression(Partner.class, filter,
                    null, params, joins, null, null, false);

            if (CollectionUtils.isNotEmpty(entities)) {                
                partner.setClientServicing(entities.get(0).getClientServicing());
            } else {
                partner.setClientServicing(null);
            }
        }
        return partner;
    }
    
    
    /**
     * Returns null for an unsaved partner. Otherwise it merges loans found as main debtor and as
     * borrower into a set, so a loan matching both queries appears once, in no fixed order.
     */
    private List<BasicLoan> findBasicLoans(Partner partner) {
        if (partner.getId() == null) {
            return null;
        }

        Set<BasicLoan> result = new HashSet<BasicLoan>();

        List<BasicLoan> mainDebtorLoans = runJPQLQuery("select a from BasicLoan a left join a.mainDebtor b left join b.partner c where c = ?",
                BasicLoan.class, new Object[]{partner});
        if (CollectionUtils.isNotEmpty(mainDebtorLoans)) {
            result.addAll(mainDebtorLoans);
        }

        List<BasicLoan> borrowerLoans = runJPQLQuery("select a from BasicLoan a left join a.borrowers d left join d.partner e where e = ?",
                BasicLoan.class, new Object[]{partner});
        if (CollectionUtils.isNotEmpty(borrowerLoans)) {
            result.addAll(borrowerLoans);
        }

        return new ArrayList<BasicLoan>(result);
    }

    /**
     * Returns null for an unsaved loan. Otherwise it merges collaterals reached through
     * loan-collateral links and through relation change items, without duplicates.
     */
    private List<Collateral> findCollaterals(BasicLoan basicLoan) {
        if (basicLoan.getId() == null) {
            return null;
        }
        Set<Collateral> result = new HashSet<Collateral>();

        List<Collateral> linkColls = runJPQLQuery("SELECT DISTINCT collateral FROM Collateral collateral "
                                                + "LEFT JOIN collateral.loanCollateralLinks link1 "
                                                + "WHERE link1.loan=?",
                                              Collateral.class, new Object[]{basicLoan});
        if (CollectionUtils.isNotEmpty(linkColls)) {
            result.addAll(linkColls);
        }

        List<Collateral> changeItemColls = runJPQLQuery("SELECT DISTINCT collateral FROM Collateral collateral "
                                                    + "LEFT JOIN collateral.relationChangeItems link2 "
                                                    + "WHERE link2.basicLoan=?",
                                                 Collateral.class, new Object[]{basicLoan});
        if (CollectionUtils.isNotEmpty(changeItemColls)) {
            result.addAll(changeItemColls);
        }

        return new ArrayList<Collateral>(result);
    }

    /**
     * Checks whether the main debtor and borrowers, with their partners, are loaded, and queries
     * only for the paths that are not. An initialized but empty borrower list leaves
     * borrowersPartnerOk false, so it still triggers a query joining borrowers.partner. A null
     * main debtor adds both mainDebtor joins.
     */
    private BasicLoan fetchBasicLoan(BasicLoan loan) {
        boolean mainDebtorOk = Hibernate.isInitialized(loan.getMainDebtor()) && loan.getMainDebtor() != null;
        boolean mainDebtorPartnerOk = mainDebtorOk && Hibernate.isInitialized(loan.getMainDebtor().getPartner());
        boolean borrowersOk = Hibernate.isInitialized(loan.getBorrowers());
        boolean borrowersPartnerOk = false;
        if (borrowersOk && CollectionUtils.isNotEmpty(loan.getBorrowers())) {
            boolean ok = true;
            for (PartnerRole partnerRole : loan.getBorrowers()) {
                if (!Hibernate.isInitialized(partnerRole.getPartner())) {
                    ok = false;
                    break;
                }
            }
            borrowersPartnerOk = ok;
        }

        // Unsaved loans are returned as they are, since there is no id to query by.
        if (loan.getId() != null && (!mainDebtorOk || !mainDebtorPartnerOk || !borrowersOk || !borrowersPartnerOk)) { 
            Expression filter;
            List<BasicLoan> entities;
            Map<String, Object> params;
            filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
            params = new HashMap<String, Object>();
            params.put("entityId", loan.getId());
            List<Join> joins = Lists.newArrayList();
            if (!mainDebtorOk) joins.add(new Join("mainDebtor"));

            if (!mainDebtorPartnerOk) joins.add(new Join("mainDebtor.partner"));
            if (!borrowersOk) joins.add(new Join("borrowers"));
            if (!borrowersPartnerOk) joins.add(new Join("borrowers.partner"));

            entities = getCrudManager().findByExpression(BasicLoan.class, filter,
                    null, params, joins, null, null, false);

            // Only the groups that were missing are copied from the loaded row, so associations
            // that were already initialized keep their existing instances.
            if (CollectionUtils.isNotEmpty(entities)) {
                if (!mainDebtorOk || !mainDebtorPartnerOk) {
                    loan.setMainDebtor(entities.get(0).getMainDebtor());
                }
                if (!borrowersOk || !borrowersPartnerOk) {
                    loan.setBorrowers(entities.get(0).getBorrowers());
                }
            }
        }
        return loan;
    }

    /**
     * Same check-then-query pattern as fetchBasicLoan, for loan-collateral links and relation
     * change items with their loans. Empty collections again count as not ready, so a persisted
     * collateral with no links is queried once more.
     */
    public Collateral fetchCollateral(Collateral collateral)
    {
        boolean linkOk = Hibernate.isInitialized(collateral.getLoanCollateralLinks());
        boolean linkLoanOk = false;
        if (linkOk && CollectionUtils.isNotEmpty(collateral.getLoanCollateralLinks())) {
            boolean ok = true;
            for (LoanCollateralLink loanCollateralLink : collateral.getLoanCollateralLinks()) {
                if (!Hibernate.isInitialized(loanCollateralLink.getLoan())) {
                    ok = false;
                    break;
                }
            }
            linkLoanOk = ok;
        }
        boolean relationOk = Hibernate.isInitialized(collateral.getRelationChangeItems());
        boolean relationLoanOk = false;
        if (relationOk && CollectionUtils.isNotEmpty(collateral.getRelationChangeItems())) {
            boolean ok = true;
            for (RelationChangeItem relationChangeItem : collateral.getRelationChangeItems()) {
                if (!Hibernate.isInitialized(relationChangeItem.getBasicLoan())) {
                    ok = false;
                    break;
                }
            }
            relationLoanOk = ok;
        }
        
        
        if (collateral.getId() != null && (!linkOk || !linkLoanOk || !relationOk || !relationLoanOk)) {
            Expression filter;
            List<Collateral> entities;
            Map<String, Object> params;
            filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
            params = new HashMap<String, Object>();
            params.put("entityId", collateral.getId());
            List<Join> joins = Lists.newArrayList();
            if (!linkOk) joins.add(new Join("loanCollateralLinks"));
            if (!linkLoanOk) joins.add(new Join("loanCollateralLinks.loan"));
            if (!relationOk) joins.add(new Join("relationChangeItems"));
            if (!relationLoanOk) joins.add(new Join("relationChangeItems.basicLoan"));
            
            entities = getCrudManager().findByExpression(Collateral.class, filter,
                    null, params, joins, null, null, false);

            if (CollectionUtils.isNotEmpty(entities)) {
                if (!linkOk || !linkLoanOk) {
                    collateral.setLoanCollateralLinks(entities.get(0).getLoanCollateralLinks());
                }
                if (!relationOk || !relationLoanOk) {
                    collateral.setRelationChangeItems(entities.get(0).getRelationChangeItems());
                }
            }
        }
        return collateral;
    }
    
    /**
     * Returns the insurance's assets when they and their collaterals are loaded. Otherwise, for a
     * persisted insurance, it delegates to the InsuranceManager looked up through EJBHelper and
     * returns that result without storing it on the insurance. An empty asset set also counts as
     * not ready.
     */
    public Set<CollateralAsset> fetchInsurance (Insurance insurance){
        boolean assetsOk = Hibernate.isInitialized(insurance.getAssets());
        boolean assetsCollateralOk = false;
        if (assetsOk && CollectionUtils.isNotEmpty(insurance.getAssets())) {
            boolean ok = true;
            for (CollateralAsset collateralAsset : insurance.getAssets()) {
                if (!Hibernate.isInitialized(collateralAsset.getCollaterals())) {
                    ok = false;
                    break;
                }
            }
            assetsCollateralOk = ok;
        }        
        if (insurance.getId() != null && (!assetsOk || !assetsCollateralOk)) {
            return EJBHelper.getInstance().getEjb(InsuranceManager.class).fetchCollateralAssets(insurance);
        }
        
        return insurance.getAssets();
    }
    
}
