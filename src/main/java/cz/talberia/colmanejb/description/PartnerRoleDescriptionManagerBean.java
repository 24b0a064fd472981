/*
 * Keeps the stored description texts of partner roles in step with their partners and with the
 * entity each role belongs to, in both directions. calculateDescription builds a role's partner
 * text and then its connected-entity text, while calculatePartnerRolesConnectedEntiyDesc starts
 * from an owning entity and pushes that entity's text into each of its loaded roles. Both
 * directions, and getChildPartnerRoles, reach attributes only by name through getAttribute and
 * setAttribute, which cache reflected Method objects in two caches that init must set up first.
 * Lazy associations are detected with Hibernate.isInitialized, loaded by one fetch-join JPQL query
 * and copied back onto the caller's instance before being read.
 */
package cz.talberia.colmanejb.description;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.PortfolioGurantee;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.lifeinsurance.LifeInsuranceAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.other.OtherAsset;
import cz.talberia.colman.model.collateralsandassets.other.PledgedCompanyShareOAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.collateralsandassets.security.SecurityCustodian;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecurityPledgeContainer;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.AccountOwner;
import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman.model.partner.BoeDebtor;
import cz.talberia.colman.model.partner.BoeEmitter;
import cz.talberia.colman.model.partner.BoeEndorsement;
import cz.talberia.colman.model.partner.BoeRemitter;
import cz.talberia.colman.model.partner.CoOwner;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.DepositBank;
import cz.talberia.colman.model.partner.FinancialGuaranteeIssuer;
import cz.talberia.colman.model.partner.GuaranteeIssuer;
import cz.talberia.colman.model.partner.InsuranceBeneficiary;
import cz.talberia.colman.model.partner.InsuranceCompany;
import cz.talberia.colman.model.partner.LifeInsCollector;
import cz.talberia.colman.model.partner.LifeInsInsuranceCompany;
import cz.talberia.colman.model.partner.LifeInsInsuredPerson;
import cz.talberia.colman.model.partner.MovableOwner;
import cz.talberia.colman.model.partner.OtherAssetOwner;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.PledgedCompany;
import cz.talberia.colman.model.partner.PolicyHolder;
import cz.talberia.colman.model.partner.PortfolioGuaranteeIssuer;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.partner.ReceivableOwner;
import cz.talberia.colman.model.partner.RecievableSubdebtor;
import cz.talberia.colman.model.partner.SecurityAdministrator;
import cz.talberia.colman.model.partner.SecurityEmitter;
import cz.talberia.colman.model.partner.SecurityOwner;
import cz.talberia.colman.model.partner.ThirdPartyPledger;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.description.PartnerRoleDescriptionManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.cache.WebdpCache;
import hu.appello.webdp.api.cache.WebdpCacheManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.appello.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.StringUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;

import org.hibernate.Hibernate;
import org.hibernate.collection.internal.PersistentSet;

@Stateless
public class PartnerRoleDescriptionManagerBean implements PartnerRoleDescriptionManager {

    /**
     * Used only by setAttribute, to look up a relation field's metadata and so choose the setter's
     * parameter type.
     */
    @EJB
    private BusinessEntityManager businessEntityManager;

    /**
     * Runs the fetch-join and role queries, saves changed roles, and exposes the entity manager
     * whose flush mode is switched while fetching.
     */
    @EJB
    private CrudManager crudManager;

    /**
     * Read only in init, to obtain the two method caches by name.
     */
    @EJB
    private WebdpCacheManager cacheManager;

    /**
     * Getter Method objects keyed by concrete class name followed directly by attribute name, e.g.
     * "...BoeAval" + "billOfExchange"; filled lazily by getAttribute.
     */
    private WebdpCache<String, Method> partnerRoleDescriptionGetMethods;
    /**
     * Setter Method objects keyed by class name, attribute name and value class name, so one
     * attribute can have an entry per kind of value; filled lazily by setAttribute.
     */
    private WebdpCache<String, Method> partnerRoleDescriptionSetMethods;

    /**
     * Upper-cases only the first character, so "collateral" becomes "Collateral"; an empty string
     * would throw here, which is why getter and setter check for emptiness first.
     */
    private static String getAttributeName(String string) {
        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }

    /**
     * Builds a JavaBean getter name, e.g. "avals" gives "getAvals"; null or empty input gives
     * null, and the later getMethod call then fails inside getAttribute's catch.
     */
    private static String getter(String attribute) {
        if (StringUtils.isNotEmpty(attribute)) {
            return "get" + getAttributeName(attribute);
        } else {
            return null;
        }
    }

    /**
     * Setter counterpart, e.g. "realEstatePledgers" gives "setRealEstatePledgers"; null or empty
     * input gives null.
     */
    private static String setter(String attribute) {
        if (StringUtils.isNotEmpty(attribute)) {
            return "set" + getAttributeName(attribute);
        } else {
            return null;
        }
    }

    /**
     * Called by the container after injection; both caches must exist before any reflective
     * access, since getAttribute and setAttribute use them without null checks.
     */
    @PostConstruct
    public void init() {
        partnerRoleDescriptionGetMethods = cacheManager.getCache("partnerRoleDescriptionGetMethods");
        partnerRoleDescriptionSetMethods = cacheManager.getCache("partnerRoleDescriptionSetMethods");
    }

    /** {@inheritDoc} */
    @Override
    public void calculateDescription(PartnerRole partnerRole, boolean forcePledgerDescriptionUpdate) {
        // Works on the object the helper returns. The partner text is the main partner's
        // description, then a space and the second partner's, e.g. "A" and "B" give "A B"; with
        // only the second partner the text starts with a space, and with neither it is empty.
        partnerRole = CollateralAssetBatchHelper.getImplementation(partnerRole);
        StringBuffer sb = new StringBuffer("");
        if (partnerRole.getPartner() != null) {
            sb.append(DescriptionManagerHelperBean.getValue(partnerRole.getPartner().getDescription()));
        }
        if (partnerRole.getSjmPartner() != null) {
            sb.append(" ").append(DescriptionManagerHelperBean.getValue(partnerRole.getSjmPartner().getDescription()));
        }

        partnerRole.setPartnerDescription(sb.toString());

        // For real-estate pledgers the separately stored pledger text is kept in step: a forced
        // update overwrites it; otherwise an empty partner text is replaced by the stored pledger
        // text (no partners and pledger text "X" give partner description "X"), and a non-empty
        // one only fills a pledger text that is still empty.
        if (partnerRole instanceof RealEstatePledger) {
            if (forcePledgerDescriptionUpdate) {
                ((RealEstatePledger) partnerRole).setPledgerDescription(sb.toString());
            } else if (StringUtils.isEmpty(sb.toString())) {
                partnerRole.setPartnerDescription(((RealEstatePledger) partnerRole).getPledgerDescription());
            } else if (StringUtils.isEmpty(((RealEstatePledger) partnerRole).getPledgerDescription())) {
                ((RealEstatePledger) partnerRole).setPledgerDescription(sb.toString());
            }
        }

        // Runs after the partner text is set, so one call refreshes both descriptions of the role.
        calculateConnectedEntiyDesc(partnerRole);
    }

    /**
     * Maps the role's exact class (equals, so subclasses do not match) to the one attribute that
     * points back at its owning entity, paired with whether that attribute is already loaded. Each
     * branch names a single attribute, so the map has at most one entry; unmatched classes, and
     * loan roles whose type code is neither of the two tested, give an empty map and the later
     * steps do nothing.
     */
    private Map<String, Boolean> getConnectedAttributes(PartnerRole entity) {
        Map<String, Boolean> connectedAttributes = Maps.newHashMap();
        entity = CollateralAssetBatchHelper.getImplementation(entity);

        if (Arrays.asList(BoeAval.class, BoeEndorsement.class, BoeEmitter.class, BoeRemitter.class, BoeDebtor.class)
                .contains(entity.getClass())) {
            connectedAttributes = isInitialized(entity, "billOfExchange");
        } else if (CollateralProvider.class.equals(entity.getClass())) {
            connectedAttributes = isInitialized(entity, "collateral");
        } else if (DepositBank.class.equals(entity.getClass())) {
            connectedAttributes = isInitialized(entity, "deposit");
        } else if (AccountOwner.class.equals(entity.getClass())) {
            connectedAttributes = isInitialized(entity, "deposit");
        } else if (PortfolioGuaranteeIssuer.class.equals(entity.getClass())) {
            connectedAttributes = isInitialized(entity, "portfolioGuarantee");
        } else if (FinancialGuaranteeIssuer.class.equals(entity.getClass())) {
            connectedAttributes = isInitialized(entity, "financialGuarantee");
        } else if (GuaranteeIssuer.class.equals(entity.getClass())) {
            connectedAttributes = isInitialized(entity, "guaranteeAsset");
        } else if (Arrays.asList(InsuranceBeneficiary.class, InsuranceCompany.class, PolicyHolder.class).contains(
                entity.getClass())) {
            connectedAttributes = isInitialized(entity, "insurance");
        } else if (Arrays.asList(LifeInsCollector.class, LifeInsInsuranceCompany.class, LifeInsInsuredPerson.class).contains(
                entity.getClass())) {
            connectedAttributes = isInitialized(entity, "lifeInsurance");
        } else if (PartnerLoanRole.class.equals(entity.getClass()) && "LOAMD".equals(((PartnerLoanRole) entity).getPartnerRoleType())) {
            connectedAttributes = isInitialized(entity, "loanOfMainDebtor");
        } else if (PartnerLoanRole.class.equals(entity.getClass()) && "LONBR".equals(((PartnerLoanRole) entity).getPartnerRoleType())) {
            connectedAttributes = isInitialized(entity, "loanOfBorrower");
        } else if (MovableOwner.class.equals(entity.getClass())) {
            connectedAttributes = isInitialized(entity, "movableAsset");
        } else if (OtherAssetOwner.class.equals(entity.getClass())) {
            connectedAttributes = isInitialized(entity, "otherAsset");
        } else if (PledgedCompany.class.equals(entity.getClass())) {
            connectedAttributes = isInitialized(entity, "otherAssetItem");
        } else if (ReceivableOwner.class.equals(entity.getClass()) || RecievableSubdebtor.class.equals(entity.getClass())) {
            connectedAttributes = isInitialized(entity, "receivableAsset");
        } else if (RealEstatePledger.class.equals(entity.getClass())) {
            connectedAttributes = isInitialized(entity, "realEstateAssetItem");
        } else if (SecurityEmitter.class.equals(entity.getClass())) {
            connectedAttributes = isInitialized(entity, "securityItem");
        } else if (SecurityOwner.class.equals(entity.getClass())) {
            connectedAttributes = isInitialized(entity, "securitiesToOwner");
        } else if (SecurityCustodian.class.equals(entity.getClass())) {
            connectedAttributes = isInitialized(entity, "securities");
        } else if (SecurityAdministrator.class.equals(entity.getClass())) {
            connectedAttributes = isInitialized(entity, "container");
        } else if (ThirdPartyPledger.class.equals(entity.getClass())) {
            connectedAttributes = isInitialized(entity, "thirdPartyPledge");
        }
        return connectedAttributes;
    }

    /**
     * Loads the back-reference if it is still lazy and returns its value; with at most one map
     * entry the loop yields that value, or null when the role class is unmapped.
     */
    private CSDynamicBaseEntity getConnectedEntiy(PartnerRole partnerRole) {
        CSDynamicBaseEntity connectedEntity = null;
        Map<String, Boolean> connectedAttributes = getConnectedAttributes(partnerRole);

        fetchEntity(partnerRole, connectedAttributes);
        for (Entry<String, Boolean> entry : connectedAttributes.entrySet()) {
            connectedEntity = (CSDynamicBaseEntity) getAttribute(partnerRole, entry.getKey());
        }
        return connectedEntity;
    }

    /**
     * Cleared first so that a role whose class is unmapped, or whose owner is of an unlisted type,
     * ends with null rather than stale text.
     */
    public CSDynamicBaseEntity calculateConnectedEntiyDesc(PartnerRole entity) {
        entity.setConnectedEntiyDesc(null);
        Map<String, Boolean> connectedAttributes = getConnectedAttributes(entity);
        entity = CollateralAssetBatchHelper.getImplementation(entity);

        fetchEntity(entity, connectedAttributes);
        for (Entry<String, Boolean> entry : connectedAttributes.entrySet()) {
            // The source of the text depends on the owner's type, first match wins: description
            // for loans, collaterals, assets, asset items and insurances; contract identification
            // for third-party pledges; document name for internal documents; and the linked
            // collateral's description for security pledge containers.
            Object objectConnectedEntity = getAttribute(entity, entry.getKey());
            if (objectConnectedEntity instanceof BasicLoan) {
                entity.setConnectedEntiyDesc(((BasicLoan) objectConnectedEntity).getDescription());
            } else if (objectConnectedEntity instanceof Collateral) {
                entity.setConnectedEntiyDesc(((Collateral) objectConnectedEntity).getDescription());
            } else if (objectConnectedEntity instanceof CollateralAsset) {
                entity.setConnectedEntiyDesc(((CollateralAsset) objectConnectedEntity).getDescription());
            } else if (objectConnectedEntity instanceof CollateralAssetItem) {
                entity.setConnectedEntiyDesc(((CollateralAssetItem) objectConnectedEntity).getDescription());
            } else if (objectConnectedEntity instanceof Insurance) {
                entity.setConnectedEntiyDesc(((Insurance) objectConnectedEntity).getDescription());
            } else if (objectConnectedEntity instanceof ThirdPartyPledge) {
                entity.setConnectedEntiyDesc(((ThirdPartyPledge) objectConnectedEntity).getContractIdentification());
            } else if (objectConnectedEntity instanceof InternalDocument) {
                entity.setConnectedEntiyDesc(((InternalDocument) objectConnectedEntity).getDocumentName());
            } else if (objectConnectedEntity instanceof PrnSecurityPledgeContainer) {
                entity.setConnectedEntiyDesc(((PrnSecurityPledgeContainer) objectConnectedEntity).getCollateral().getDescription());
            }
        }
        return entity;
    }

    /**
     * Inverse of getConnectedAttributes: for an owning entity, lists the attributes holding its
     * partner roles, single or set, with their loaded flags. It uses instanceof, so subclasses
     * match, and the first matching branch wins; types matching no branch give an empty map.
     */
    private Map<String, Boolean> getRoleAttributes(CSDynamicBaseEntity entity) {
        Map<String, Boolean> roleAttributes = Maps.newHashMap();

        entity = CollateralAssetBatchHelper.getImplementation(entity);
        if (entity instanceof BillOfExchangeAsset) {
            roleAttributes = isInitialized(entity, "avals", "debtors", "emitter", "endorsements", "remitter");
        } else if (entity instanceof Collateral) {
            roleAttributes = isInitialized(entity, "collateralProviders");

        } else if (entity instanceof DepositAsset) {
            roleAttributes = isInitialized(entity, "accountOvner", "bank");

        } else if ((Object) entity instanceof PortfolioGurantee) {
            roleAttributes = isInitialized(entity, "portfolioGuaranteeIssuer");

        } else if (entity instanceof FinancialGuaranteeAsset) {
            roleAttributes = isInitialized(entity, "issuers");

        } else if (entity instanceof GuaranteeAsset) {
            roleAttributes = isInitialized(entity, "guaranteeIssuer");

        } else if (entity instanceof Insurance) {
            roleAttributes = isInitialized(entity, "insBenefeiciaries", "insuranceCompany", "policyHolder");

        } else if (entity instanceof LifeInsuranceAsset) {
            roleAttributes = isInitialized(entity, "blockedFor", "insured", "blockedAt");

        } else if (entity instanceof BasicLoan) {
            roleAttributes = isInitialized(entity, "mainDebtor", "borrowers");

        } else if (entity instanceof MovableAsset) {
            roleAttributes = isInitialized(entity, "assetOwners");

        } else if (entity instanceof OtherAsset) {
            roleAttributes = isInitialized(entity, "otherAssetOwners");

        } else if (entity instanceof PledgedCompanyShareOAI) {
            roleAttributes = isInitialized(entity, "pledgedCompany");

        } else if (entity instanceof ReceivableAsset) {
            roleAttributes = isInitialized(entity, "owner", "subdebtors");

        } else if (entity instanceof RealEstateAssetItem) {
            roleAttributes = isInitialized(entity, "realEstatePledgers");

        } else if (entity instanceof SecurityAssetItem) {
            roleAttributes = isInitialized(entity, "itemEmitter");

        } else if (entity instanceof SecurityAsset) {
            roleAttributes = isInitialized(entity, "securityCustodian", "owner");

        } else if (entity instanceof ThirdPartyPledge) {
            roleAttributes = isInitialized(entity, "thirdPartyPledger");
        }

        return roleAttributes;
    }

    /**
     * @see cz.talberia.colmanapi.description.PartnerRoleDescriptionManager#getChildPartnerRoles(cz.talberia.colman.model.partner.PartnerRole,
     *      java.lang.String[])
     */
    @Override
    public Set<PartnerRole> getChildPartnerRoles(PartnerRole partnerRole, String[] parmRoleAttributes) {
        // Walks from a role up to its owning entity and back down to the roles stored there. Only
        // names that are both requested and listed for the owner's type are used; other names are
        // ignored. parmRoleAttributes must be non-null because Guava's Lists.newArrayList rejects
        // a null array. The hash set merges roles that compare equal.
        Set<PartnerRole> result = Sets.newHashSet();
        CSDynamicBaseEntity entity = getConnectedEntiy(partnerRole);
        Map<String, Boolean> roleAttributes = Maps.newHashMap();
        List<String> usedAttributes = Lists.newArrayList(parmRoleAttributes);
        for (Entry<String, Boolean> entry : getRoleAttributes(entity).entrySet()) {
            if (usedAttributes.contains(entry.getKey())) {
                roleAttributes.put(entry.getKey(), entry.getValue());
            }
        }

        entity = CollateralAssetBatchHelper.getImplementation(entity);
        // Loads only the requested attributes that are still lazy, leaving the owner's other
        // associations untouched.
        fetchEntity(entity, roleAttributes);
        for (Entry<String, Boolean> entry : roleAttributes.entrySet()) {
            Object attribute = getAttribute(entity, entry.getKey());
            // Each attribute holds either one role or a set of roles; null values and set members
            // that are not partner roles are skipped.
            if (attribute instanceof PartnerRole) {
                result.add((PartnerRole) attribute);
            } else if (attribute != null && Set.class.isAssignableFrom(attribute.getClass())) {
                @SuppressWarnings("unchecked")
                Set<Object> roles = (Set<Object>) attribute;
                if (roles != null) {
                    for (Object role : roles) {
                        if (role instanceof PartnerRole) {
                            result.add((PartnerRole) role);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Pushes the owner's text into each of its loaded roles; an unsaved entity (null id) is
     * returned unchanged because there is no row to query.
     */
    @Override
    public CSDynamicBaseEntity calculatePartnerRolesConnectedEntiyDesc(CSDynamicBaseEntity entity) {

        if (entity.getId() == null) {
            return entity;
        }
        Map<String, Boolean> roleAttributes = getRoleAttributes(entity);
        entity = CollateralAssetBatchHelper.getImplementation(entity);
        // Switching to COMMIT around the fetch query means the JPA provider need not flush this
        // persistence context's pending changes before running it; the previous mode is restored
        // right after.
        FlushModeType flushMode = crudManager.getEntityManager().getFlushMode();
        crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);
        fetchEntity(entity, roleAttributes);
        crudManager.getEntityManager().setFlushMode(flushMode);
        for (Entry<String, Boolean> entry : roleAttributes.entrySet()) {
            Object objectRole = getAttribute(entity, entry.getKey());
            // Roles that are still not loaded, as when the context reports isEodMode and
            // fetchEntity runs no query, are skipped instead of being loaded here.
            if (objectRole instanceof PartnerRole) {
                PartnerRole role = (PartnerRole) objectRole;
                if (Hibernate.isInitialized(role)) {
                    updateConnectedEntityDesc(entity, role);
                }
            } else if (objectRole instanceof Set) {
                @SuppressWarnings("unchecked")
                Set<Object> roles = (Set<Object>) objectRole;
                if (Hibernate.isInitialized(roles)) {
                    // Loops over a copy, so changes to the original set while roles are saved
                    // cannot disturb the iteration.
                    for (Object object : new HashSet<Object>(roles)) {
                        if (object instanceof PartnerRole) {
                            updateConnectedEntityDesc(entity, (PartnerRole) object);
                        }
                    }
                }
            }
        }
        return entity;
    }

    /**
     * Reads the owner attribute named for this role type and takes its toString; the role is saved
     * only when that text is non-null and differs from the current value, and the stored value is
     * cut to at most 2000 characters.
     */
    private void updateConnectedEntityDesc(CSDynamicBaseEntity entity, PartnerRole role) {
        Object descriptionValue = getAttribute(entity, getDescriptionAttributeName(role));
        String newConnectedEntityDesc = descriptionValue != null ? descriptionValue.toString() : null;
        if (newConnectedEntityDesc != null && !newConnectedEntityDesc.equals(role.getConnectedEntiyDesc())) {
            role.setConnectedEntiyDesc(org.apache.commons.lang3.StringUtils.left(newConnectedEntityDesc, 2000));
            crudManager.save((AuditedEntity) role, MethodExecutionContextTreadLocal.get());
        }
    }

    /**
     * ThirdPartyPledger reads contractIdentification, CoOwner reads documentName, all others read
     * description; the CoOwner test comes last, so it wins if a role matches both.
     */
    private String getDescriptionAttributeName(PartnerRole role) {
        String attributeName = "description";
        if (role instanceof ThirdPartyPledger) {
            attributeName = "contractIdentification";
        }

        if (role instanceof CoOwner) {
            attributeName = "documentName";
        }
        return attributeName;
    }

    private Object getAttribute(CSDynamicBaseEntity entity, String attribute) {

        // Calls the getter reflectively through the cache; the key and the lookup use the concrete
        // class of the implementation object. Loaded results are unwrapped too, while
        // uninitialized proxies and collections are returned as they are, so callers can still
        // test them with Hibernate.isInitialized. Any failure, a missing getter included, is
        // rethrown as IllegalStateException.
        Object result = null;
        try {
            entity = CollateralAssetBatchHelper.getImplementation(entity);

            String key = entity.getClass().getName() + attribute;
            Method method = partnerRoleDescriptionGetMethods.get(key);

            if (method == null) {

                method = entity.getClass().getMethod(getter(attribute));
                partnerRoleDescriptionGetMethods.put(key, method);
            }

            result = method.invoke(entity);
            if (Hibernate.isInitialized(result)) {
                result = CollateralAssetBatchHelper.getImplementation(result);
            }
            return result;

        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

    }

    private void setAttribute(CSDynamicBaseEntity entity, String attribute, Object value) {

        // The value class for the cache key is normalized: a Hibernate PersistentSet counts as
        // Set, and loans and collaterals as their base classes, so subclasses share one entry;
        // other values use their own class. A null value fails at getClass and surfaces as
        // IllegalStateException.
        try {
            value = CollateralAssetBatchHelper.getImplementation(value);
            Class<?> attributeClass = value.getClass();
            if (value.getClass().equals(PersistentSet.class)) {
                attributeClass = Set.class;
            } else if (value instanceof BasicLoan) {
                attributeClass = BasicLoan.class;
            } else if (value instanceof Collateral) {
                attributeClass = Collateral.class;
            }

            entity = CollateralAssetBatchHelper.getImplementation(entity);

            String key = entity.getClass().getName() + attribute + attributeClass.getName();
            Method method = partnerRoleDescriptionSetMethods.get(key);

            if (method == null) {

                // On a cache miss the setter signature comes from the business entity metadata:
                // collection relations (neither many-to-one nor one-to-one) take a Set,
                // single-valued relations take the target entity's Java class. Only relation
                // fields resolve a setter here.
                BusinessEntityDescriptor businessEntityDesc = businessEntityManager.getBusinessEntity(entity.getClass());
                BusinessEntityDescriptorItem businessEntityItemByPath = businessEntityManager.getBusinessEntityItemByPath(businessEntityDesc, attribute);

                if ("RelationField".equals(businessEntityItemByPath.getFieldType())) {
                    RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) businessEntityItemByPath.getDescriptor();
                    if (!relationFieldDescriptor.getRelationType().equals(RelationFieldDescriptor.BusinessEntityRelationType.MANY_TO_ONE)
                            && !relationFieldDescriptor.getRelationType().equals(RelationFieldDescriptor.BusinessEntityRelationType.ONE_TO_ONE)) {
                        method = entity.getClass().getMethod(setter(attribute), Set.class);
                    } else {
                        String referencedDesc = relationFieldDescriptor.getTargetBusinessEntityId();

                        BusinessEntityDescriptor referenceDesc = businessEntityManager.getBusinessEntityById(referencedDesc);

                        method = entity.getClass().getMethod(setter(attribute), referenceDesc.getJavaClass());

                    }
                }

                partnerRoleDescriptionSetMethods.put(key, method);
            }

            method.invoke(entity, value);

        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

    }

    /**
     * Calls each getter and records whether Hibernate reports the value as loaded; Hibernate
     * treats null and plain objects as loaded, so only lazy proxies and unloaded collections later
     * become joins. Calling a getter returns the proxy without loading it.
     */
    private Map<String, Boolean> isInitialized(CSDynamicBaseEntity entity, String... roleAttributes) {
        Map<String, Boolean> result = Maps.newHashMap();
        for (String roleAttribute : roleAttributes) {
            Object role = getAttribute(entity, roleAttribute);
            result.put(roleAttribute, Hibernate.isInitialized(role));
        }
        return result;
    }

    /**
     * Loads the unloaded attributes with one fetch-join query, then copies each one marked false
     * from the loaded instance onto the given entity through setAttribute, so the caller's own
     * instance ends up holding loaded values. Nothing happens when every attribute is already
     * loaded.
     */
    private void fetchEntity(CSDynamicBaseEntity entity, Map<String, Boolean> attributes) {
        List<Join> joins = getJoins(attributes);
        if (!joins.isEmpty()) {
            CSDynamicBaseEntity fetchedEntity = null;
            MethodExecutionContext ctx = MethodExecutionContextTreadLocal.get();
            if (ctx instanceof CSMethodExecutionContext && ((CSMethodExecutionContext) ctx).isEodMode()) {
                // Entitu nenacitame
                fetchedEntity = entity;
            } else {
                fetchedEntity = fetchEntity(entity, joins);
            }

            // A null fetch result leaves the entity as it was.
            if (fetchedEntity != null) {
                for (Entry<String, Boolean> entry : attributes.entrySet()) {
                    if (!entry.getValue()) {
                        setAttribute(entity, entry.getKey(), getAttribute(fetchedEntity, entry.getKey()));
                    }
                }
            }
        }
    }

    /**
     * One Join per attribute marked false, named after the attribute; HashMap iteration order
     * decides the join order and so the alias numbers.
     */
    private List<Join> getJoins(Map<String, Boolean> roleAttributes) {
        List<Join> joins = Lists.newArrayList();
        for (Entry<String, Boolean> entry : roleAttributes.entrySet()) {
            if (!entry.getValue()) {
                joins.add(new Join(entry.getKey()));
            }
        }
        return joins;
    }

    private CSDynamicBaseEntity fetchEntity(CSDynamicBaseEntity entity, List<Join> joins) {
        // An unsaved entity is returned as it is, since there is no row to load.
        if (entity.getId() == null) {
            return entity;
        }
        entity = CollateralAssetBatchHelper.getImplementation(entity);
        // Uses the simple class name as the JPQL entity name. Example: one join "billOfExchange"
        // on a BoeAval with id 5 gives "select a from BoeAval a " plus the join type, " JOIN FETCH
        // a.billOfExchange T1  where a.id = ?", with 5 bound to the positional parameter; the
        // aliases T1, T2 and so on only keep the clauses distinct.
        StringBuilder sb = new StringBuilder("select a from " + entity.getClass().getSimpleName() + " a ");

        int i = 1;
        for (Join join : joins) {
            sb.append(join.getJoinType()).append(" JOIN ").append("FETCH ").append(" a.").append(join.getPropertyId()).append(" T")
                    .append(i++).append(" ");
        }

        sb.append(" where a.id = ?");

        return (CSDynamicBaseEntity) crudManager.runJPQLQueryWithSingleResult(sb.toString(), new Object[] { entity.getId() });
    }

    /**
     * Recomputes the description of every role that names the partner as main or second partner,
     * then saves each role. Both query results go into one set, so a role naming the partner in
     * both columns is recalculated and saved once; null or empty results add nothing.
     */
    @Override
    public void calculateDescription(Partner partner, boolean forcePledgerDescriptionUpdate) {

        Set<PartnerRole> result = new HashSet<>();
        List<PartnerRole> roles = crudManager.runJPQLQuery("Select roles FROM PartnerRole roles WHERE roles.partner = ?", PartnerRole.class,
                new Object[] { partner });

        if (CollectionUtils.isNotEmpty(roles)) {
            result.addAll(roles);
        }

        List<PartnerRole> sjmRoles = crudManager.runJPQLQuery("Select roles FROM PartnerRole roles WHERE roles.sjmPartner = ?", PartnerRole.class,
                new Object[] { partner });
        if (CollectionUtils.isNotEmpty(sjmRoles)) {
            result.addAll(sjmRoles);
        }

        for (PartnerRole partnerRole : result) {
            calculateDescription(partnerRole, forcePledgerDescriptionUpdate);
            crudManager.save((AuditedEntity) partnerRole, MethodExecutionContextTreadLocal.get());
        }
    }

}
