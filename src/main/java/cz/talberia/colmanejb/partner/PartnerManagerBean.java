package cz.talberia.colmanejb.partner;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerOrganization;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerPerson;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreRealEstateShareOwner;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.collateralsandassets.security.SecurityCustodian;
import cz.talberia.colman.model.documents.Attachment;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.ELNNVParticipant;
import cz.talberia.colman.model.documents.ELNNVParticipantOrg;
import cz.talberia.colman.model.documents.ELNNVParticipantPers;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.AccountOwner;
import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman.model.partner.BoeDebtor;
import cz.talberia.colman.model.partner.BoeEmitter;
import cz.talberia.colman.model.partner.BoeEndorsement;
import cz.talberia.colman.model.partner.BoeRemitter;
import cz.talberia.colman.model.partner.CRMPosition;
import cz.talberia.colman.model.partner.CSEmployee;
import cz.talberia.colman.model.partner.ClientAlert;
import cz.talberia.colman.model.partner.ClientServicing;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.CompanyRepresentative;
import cz.talberia.colman.model.partner.Contact;
import cz.talberia.colman.model.partner.DepositBank;
import cz.talberia.colman.model.partner.Email;
import cz.talberia.colman.model.partner.EmusCase;
import cz.talberia.colman.model.partner.EssoClientMembershipData;
import cz.talberia.colman.model.partner.EssoEssoGroupMemberData;
import cz.talberia.colman.model.partner.FinancialGuaranteeIssuer;
import cz.talberia.colman.model.partner.FscsClientRating;
import cz.talberia.colman.model.partner.FutureOwner;
import cz.talberia.colman.model.partner.GuaranteeIssuer;
import cz.talberia.colman.model.partner.IdCard;
import cz.talberia.colman.model.partner.IndustryCategory;
import cz.talberia.colman.model.partner.InsuranceBeneficiary;
import cz.talberia.colman.model.partner.InsuranceCompany;
import cz.talberia.colman.model.partner.LegalOrganizationProfile;
import cz.talberia.colman.model.partner.LifeInsCollector;
import cz.talberia.colman.model.partner.LifeInsInsuranceCompany;
import cz.talberia.colman.model.partner.LifeInsInsuredPerson;
import cz.talberia.colman.model.partner.MovableOwner;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.OtherAssetOwner;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerAttributes;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRelationship;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.PartnerSearch;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.PhoneNumber;
import cz.talberia.colman.model.partner.PledgedCompany;
import cz.talberia.colman.model.partner.PolicyHolder;
import cz.talberia.colman.model.partner.PostalAddress;
import cz.talberia.colman.model.partner.PreProcessedAllocateCollateralsResponse;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.partner.ReceivableOwner;
import cz.talberia.colman.model.partner.RecievableSubdebtor;
import cz.talberia.colman.model.partner.SearchClientAttributes;
import cz.talberia.colman.model.partner.SecurityEmitter;
import cz.talberia.colman.model.partner.SecurityOwner;
import cz.talberia.colman.model.partner.SyndicationPartner;
import cz.talberia.colman.model.partner.ThirdPartyPledger;
import cz.talberia.colman.model.workout.CostAndRevenue;
import cz.talberia.colman.model.workout.DCCostAndRevenue;
import cz.talberia.colman.model.workout.DCRealizationRevenue;
import cz.talberia.colman.model.workout.RealizationRevenue;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.SuperManager;
import cz.talberia.colmanapi.attribute.AttributeManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.description.PartnerRoleDescriptionManager;
import cz.talberia.colmanapi.documents.ELNNVManager;
import cz.talberia.colmanapi.exception.CSWebServiceException;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.relevantalerttypesettings.RelevantAlertTypeSettingsManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.converter.EssoGroupServiceWrapperV2;
import cz.talberia.colmanejb.esbintegration.converter.OrganizationAlertServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.OrganizationServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.OrganizationServicingServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.PartyRelationshipServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.PersonAlertServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.PersonServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.PersonServicingServiceWrapper;
import cz.talberia.colmanejb.rules.CSDateRuleUtil;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.util.PartnerRoleUtils;
import cz.talberia.integration.CSIntegrationOperationException;
import cz.talberia.integration.CSValidationException;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.association.AssociationModificationInfo;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.xml.ws.WebServiceException;

import org.apache.commons.lang3.BooleanUtils;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@Stateless
public class PartnerManagerBean extends AbstractManager implements PartnerManager {

    private static final Logger logger = LoggerFactory.getLogger(PartnerManagerBean.class);

    /**
     * The logger name is built from Class.toString(), so the category is "class
     * cz.talberia.colmanejb.partner.PartnerManagerBean_loadPartnerData", including the "class "
     * prefix. Logging configuration has to use that exact name.
     */
    private static final Logger loadClienDataLogger = LoggerFactory.getLogger(PartnerManagerBean.class + "_loadPartnerData");

    /**
     * Client-rating codes accepted by isRxRating. The match is an exact, case-sensitive list
     * lookup, so a code with different case or extra spaces is not treated as one of these
     * ratings.
     */
    private static final List<String> RX_RATINGS = Lists.newArrayList("R1", "R1A", "R1B", "R2A", "R2B", "R2C", "R3", "R4", "R5", "L");

    /**
     * Protected rather than private, so subclasses and the package can reach it. It supplies the
     * freshness timeouts, the default CS cluid and the ELNNV attachment text.
     */
    @EJB
    protected SystemPropertyManager systemPropertyManager;

    @EJB
    private RuleExecutor ruleExecutor;

    @EJB
    private AttributeManager attributeManager;

    @EJB
    private DescriptionManager descriptionManager;

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private CodeListManager codeListManager;

    @EJB
    private PartnerRoleDescriptionManager partnerRoleDescriptionManager;

    @EJB
    private UniversalLanguageManager universalLanguageManager;

    /**
     * CRM integration wrappers. They are plain objects built in init rather than injected, so each
     * pooled bean instance holds its own set, and every CRM read or search in this class goes
     * through one of them.
     */
    private PersonServiceWrapper personService;
    private OrganizationServiceWrapper organizationService;
    private PersonAlertServiceWrapper personAlertService;
    private OrganizationAlertServiceWrapper organizationAlertService;
    private PersonServicingServiceWrapper personServicingService;
    private OrganizationServicingServiceWrapper organizationServicingService;
    private PartyRelationshipServiceWrapper partyRelationshipService;
    private EssoGroupServiceWrapperV2 essoService;


    /**
     * Null-safe inequality used to compare ids and ESSO fields: null vs null gives false, null vs
     * "x" gives true, "x" vs "x" gives false. Equality is decided by the first argument's equals.
     */
    private boolean isDifferent(Object one, Object two) {
        return one != null ? !one.equals(two) : two != null;
    }

    /**
     * Runs once after injection and before any business method. Without it every wrapper field
     * stays null, and each load, search or ESSO refresh would fail with NullPointerException.
     */
    @PostConstruct
    public void init() {
        this.personService = new PersonServiceWrapper();
        this.organizationService = new OrganizationServiceWrapper();
        this.personAlertService = new PersonAlertServiceWrapper();
        this.organizationAlertService = new OrganizationAlertServiceWrapper();
        this.personServicingService = new PersonServicingServiceWrapper();
        this.organizationServicingService = new OrganizationServicingServiceWrapper();
        this.partyRelationshipService = new PartyRelationshipServiceWrapper();
        this.essoService = new EssoGroupServiceWrapperV2();
    }

    public Organization findOrganization(String id) {
        return find(Organization.class, id);
    }

    public Partner findPartnerById(long id) {
        return find(Partner.class, id);
    }

    @Override
    public Partner savePartner(Partner partner, MethodExecutionContext executionContext) {
        return save(partner, executionContext);
    }

    /**
     * Returns the concrete subtype for a partner known only by id. The stored row is read as
     * Partner and, if it is a Hibernate proxy, unwrapped so instanceof can see the real class. It
     * is then read again as Person or Organization, so callers get a typed, non-proxy instance. If
     * nothing is stored, find gives null, both instanceof tests fail and null is returned. The
     * argument must carry an id.
     */
    @Override
    public Partner findPartner(Partner parmPartner) {

        Partner partner = super.find(Partner.class, parmPartner.getId());
        if (partner instanceof HibernateProxy) {
            partner = (Partner) ((HibernateProxy) partner)
                    .getHibernateLazyInitializer().getImplementation();
        }
        if (partner instanceof Person) {
            return super.find(Person.class, partner.getId());
        }
        if (partner instanceof Organization) {
            return super.find(Organization.class, partner.getId());
        }
        return partner;

    }

    /**
     * Returns the card only when exactly one row matches the person. Zero rows, or two or more
     * rows, both give null, so callers cannot tell "none" from "ambiguous".
     */
    @Override
    public IdCard getIdCardByPerson(Person person) {
        final String jpql = "select ic from IdCard ic where ic.person = ?";
        List<IdCard> result = runJPQLQuery(jpql, IdCard.class, person);
        if (!CollectionUtils.isEmpty(result) && result.size() <= 1) {
            return result.get(0);
        }
        return null;
    }

    /**
     * Same exactly-one rule as getIdCardByPerson: the category is returned only when its name
     * matches a single row, and duplicates give null.
     */
    public IndustryCategory getIndustryCategoryByName(String industryCategoryName) {
        final String jpql = "select ic from IndustryCategory ic where ic.industryCategory = ?";
        List<IndustryCategory> result = runJPQLQuery(jpql, IndustryCategory.class, industryCategoryName);
        if (!CollectionUtils.isEmpty(result) && result.size() <= 1) {
            return result.get(0);
        }
        return null;
    }

    @Override
    public Email saveEmail(Email email, MethodExecutionContext executionContext) {
        return save(email, executionContext);
    }

    @Override
    public PhoneNumber savePhoneNumber(PhoneNumber phoneNumber, MethodExecutionContext executionContext) {
        return save(phoneNumber, executionContext);
    }

    @Override
    public PostalAddress savePostalAddress(PostalAddress postalAddress, MethodExecutionContext executionContext) {
        return save(postalAddress, executionContext);
    }

    @Override
    public List<PostalAddress> getPostalAddresses(Partner partner) {
        final String jpql = "select pa from PostalAddress pa where pa.partner = ?";
        return runJPQLQuery(jpql, PostalAddress.class, partner);
    }

    /**
     * Filters on the literal type code "perm". updateParticipant filters the result again against
     * PostalAddress.AddressTypes.PERMANENT, so rows returned here are only used if they also pass
     * that check.
     */
    public List<PostalAddress> getPermanentPostalAddresses(Partner partner) {
        final String jpql = "select pa from PostalAddress pa where pa.partner = ? and pa.addressType = ?";
        return runJPQLQuery(jpql, PostalAddress.class, partner, "perm");
    }

    @Override
    public IdCard saveIdCard(IdCard idCard, MethodExecutionContext executionContext) {
        return save(idCard, executionContext);
    }

    public IndustryCategory saveIndustryCategory(IndustryCategory industryCategory, MethodExecutionContext executionContext) {
        return save(industryCategory, executionContext);
    }

    public LegalOrganizationProfile saveLegalOrganizatinProfile(LegalOrganizationProfile legalOrganizationProfile, MethodExecutionContext executionContext) {
        return save(legalOrganizationProfile, executionContext);
    }

    @Override
    public ClientAlert saveClientAlert(ClientAlert clientAlert, MethodExecutionContext executionContext) {
        return save(clientAlert, executionContext);
    }

    public EmusCase saveEmusCase(EmusCase emusCase, MethodExecutionContext executionContext) {
        return save(emusCase, executionContext);
    }

    public ClientServicing saveClientServicing(ClientServicing clientServicing, MethodExecutionContext executionContext) {
        return save(clientServicing, executionContext);
    }

    public CRMPosition saveCRMPosition(CRMPosition cRMPosition, MethodExecutionContext executionContext) {
        return save(cRMPosition, executionContext);
    }

    public CSEmployee saveCSEmployee(CSEmployee cSEmployee, MethodExecutionContext executionContext) {
        return save(cSEmployee, executionContext);
    }

    /**
     * Reloads the partner by id, so the contacts collection belongs to the managed instance. Each
     * contact is then deleted through the audited delete, and the collection is cleared so the
     * partner no longer references removed rows. The partner must be stored, because the reload is
     * not null-checked.
     */
    @Override
    public void deleteContacts(Partner partner, MethodExecutionContext executionContext) {
        partner = find(Partner.class, partner.getId());
        for (Contact contact : partner.getContacts()) {
            delete(contact, executionContext);
        }
        partner.getContacts().clear();
    }

    public void deleteIdCard(IdCard idCard, MethodExecutionContext executionContext) {
        delete(idCard, executionContext);
    }

    /**
     * Bulk JPQL delete: it runs as one statement, skips per-entity delete handling and does not
     * update idCards collections already loaded in the persistence context.
     * deleteNestedPropertiesAndNotifications refreshes the partner afterwards for that reason.
     */
    @Override
    public void deleteIdCards(Person person) {

        final String jpql = "delete from IdCard ic where ic.person = ?";
        getCrudManager().executeUpdate(jpql, person);

    }

    /**
     * Bulk delete of every alert of the partner. Like deleteIdCards, it leaves an already loaded
     * clientAlerts collection stale until the partner is refreshed.
     */
    @Override
    public void deleteClientAlerts(Partner partner) {

        final String jpql = "delete from ClientAlert ca where ca.partner = ?";
        getCrudManager().executeUpdate(jpql, partner);

    }

    /**
     * Bulk delete of every EMUS case row that references the partner; it is subject to the same
     * staleness as the other bulk deletes.
     */
    @Override
    public void deleteEmusCases(Partner partner) {
        final String jpql = "delete from EmusCase ec where ec.partner = ?";
        getCrudManager().executeUpdate(jpql, partner);
    }

    public void deleteClientServicing(ClientServicing clientServicing, MethodExecutionContext executionContext) {
        delete(clientServicing, executionContext);
    }

    /**
     * Removes relationships in which the partner appears as relatedPartner, that is, rows owned by
     * other partners that point at this one. The partner's own partnerRelationships are not
     * matched by this condition.
     */
    public void deletePartnerRelationship(Partner partner) {
        final String jpql = "delete from PartnerRelationship pr where pr.relatedPartner = ?";
        getCrudManager().executeUpdate(jpql, partner);
    }

    /**
     * Walks the servicing positions and returns the first employee flagged primary inside a
     * position that is itself flagged primary. For example, if position A is primary but has no
     * primary employee and position B is primary with primary employee E, the result is E. Set
     * iteration order decides ties. A null partner or missing servicing gives null. The partner is
     * reloaded by id and must be stored.
     */
    @Override
    public CSEmployee findPrimaryCSEmployee(Partner partner) {

        if (partner == null) {
            return null;
        }
        partner = find(Partner.class, partner.getId());
        if (partner.getClientServicing() == null || partner.getClientServicing().getPositions() == null) {
            return null;
        }
        for (CRMPosition position : partner.getClientServicing().getPositions()) {
            if (position != null && position.getEmployees() != null && Boolean.TRUE.equals(position.getPrimary())) {
                for (CSEmployee employee : position.getEmployees()) {
                    if (Boolean.TRUE.equals(employee.getPrimary())) {
                        return employee;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Single-result lookup of the partner's servicing record through the CRUD manager.
     */
    public ClientServicing getClientServicing(Partner partner) {
        final String jpql = "select cs from ClientServicing cs where cs.partner = ?";

        return getCrudManager().runJPQLQueryWithSingleResult(jpql, ClientServicing.class, partner);
    }

    /**
     * The query result is wrapped in a HashSet, so rows equal under CRMPosition.equals collapse to
     * one and order is lost.
     */
    public Set<CRMPosition> getCRMPositions(ClientServicing clientServicing) {
        final String jpql = "select cp from CRMPosition cp where cp.clientServicing = ?";
        return new HashSet<>(getCrudManager().runJPQLQuery(jpql, CRMPosition.class, clientServicing));
    }

    /**
     * Employees of one position, gathered into a HashSet as in getCRMPositions.
     */
    public Set<CSEmployee> getCSEmployees(CRMPosition cRMPosition) {
        final String jpql = "select ce from CSEmployee ce where ce.position = ?";
        return new HashSet<>(getCrudManager().runJPQLQuery(jpql, CSEmployee.class, cRMPosition));
    }

    /**
     * Reloads the organization so the profiles come from the managed instance. Each profile is
     * deleted and the collection is cleared. A missing organization or a null profiles set ends
     * the method quietly.
     */
    @Override
    public void deleteProfiles(Organization organization, MethodExecutionContext executionContext) {
        organization = find(Organization.class, organization.getId());
        if (organization == null || organization.getProfiles() == null) {
            return;
        }
        for (LegalOrganizationProfile legalOrganizationProfile : organization.getProfiles()) {
            delete(legalOrganizationProfile, executionContext);
        }
        organization.getProfiles().clear();
    }

    /**
     * Loads a client by cluid and requires CRM to know it. The stored partner is read first, but
     * the CRM search always runs. An empty search throws CSValidationException in end-of-day mode,
     * which loadPartnerData logs as a warning, and otherwise throws ValidationException with the
     * cluidNotFoundInCRM key. An unstored client is instantiated as the class named by the first
     * search hit before the full load. The cast to T is unchecked, so a caller expecting the wrong
     * subtype fails at its own assignment.
     */
    public <T extends Partner> T loadClient(String cluid, MethodExecutionContext ctx) {
        Partner partner = getPartner(cluid);

        List<PartnerSearch> partnerSearches = searchCombinedClients(cluid, null);

        if (partnerSearches.isEmpty()) {
            MethodExecutionContext csctx = MethodExecutionContextTreadLocal.get();
            boolean eodMode = csctx instanceof CSMethodExecutionContext &&
                    ((CSMethodExecutionContext) csctx).isEodMode();
            if (eodMode) {
                throw new CSValidationException(cluid + " " + "cluid is not defined in CRM");
            } else {
                throw new ValidationException("cscollateral/cluidNotFoundInCRM", false, cluid);
            }
        }

        if (partner == null || partner.getId() == null) {
            partner = BeanUtils.instantiate(partnerSearches.get(0).getColmanTargetClass());
            partner.setCluid(cluid);
        }
        partner = loadClientData(partner, ctx);
        return (T) partner;
    }

    /**
     * Returns null only when CRM has no match. Otherwise it always builds a fresh instance from
     * the first search hit, even for a stored client. loadClientData then replaces that fresh
     * instance with the stored one through getNewPartner, because the fresh instance has no id.
     * Exceptions raised by the load itself still reach the caller.
     */
    @Override
    public <T extends Partner> T loadClientWithoutException(String cluid, MethodExecutionContext ctx) {
        Partner partner;

        List<PartnerSearch> partnerSearches = searchCombinedClients(cluid, null);

        if (partnerSearches.isEmpty()) {
            return null;
        } else {
            partner = BeanUtils.instantiate(partnerSearches.get(0).getColmanTargetClass());
            partner.setCluid(cluid);
        }
        partner = loadClientData(partner, ctx);
        return (T) partner;
    }

    /**
     * REQUIRES_NEW makes the container suspend the caller's transaction and run this load in its
     * own, so the partner changes commit or roll back independently of the caller's work.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public <T extends Partner> T loadClientForCMS(String cluid, MethodExecutionContext ctx) {
        return loadClientWithoutException(cluid, ctx);
    }

    /**
     * Returns the configured timeout minus the minutes since the last full CRM update. A positive
     * value means the stored data is still fresh. For example, timeout 60 with the last update 45
     * minutes ago gives 15, so the cached partner is used; 70 minutes ago gives -10, so the
     * partner is reloaded. If reading the property throws, the timeout stays 0, so any
     * non-negative age forces a reload.
     */
    private int getDifferenceTime(Partner actualPartner, String timeoutPropertyName) {
        int difference = CSDateRuleUtil.getDifferenceInMinutes(actualPartner.getLastFullUpdateFromCRM(), new Date());
        Integer timeout = 0;
        try {
            timeout = systemPropertyManager.getPropertyValueAsInteger("cscollateral", "Partner", timeoutPropertyName);
        } catch (Exception e) {
            logger.error(timeoutPropertyName + " failed", e);
        }
        return timeout - difference;
    }

    @Override
    public Partner loadOutdatedClientData(Partner partner, MethodExecutionContext executionContext) {
        return loadOutdatedClientData(partner, executionContext, true);
    }

    /**
     * Refreshes a partner only when its cached data is stale, using the loadClientDataTimeoutMins
     * property. Unlike loadClientData, it loads the caller's own instance rather than one resolved
     * through getNewPartner, always refreshes ESSO data and ignores forceClientLoad. The
     * integration switch defaults to enabled when absent or unreadable. Boolean.valueOf treats any
     * text other than "true" (any case) as disabled, and in that case the partner is returned
     * untouched.
     */
    public Partner loadOutdatedClientData(Partner partner, MethodExecutionContext executionContext, Boolean fetchPartner) {


        boolean loadOutdatedClientDataEnabled = true;

        try {
            String propValStr = ApplicationProperties.getPrefixedProperty("integration", "Partner.loadOutdatedClientDataEnabled");
            if (propValStr != null) {
                loadOutdatedClientDataEnabled = Boolean.valueOf(propValStr);
            }
        } catch (Exception e) {
            logger.error("An error occured while loading loadOutdatedClientDataEnabled systemProperty ", e);
        }

        if (loadOutdatedClientDataEnabled) {
            String cluid = partner.getCluid();
            // A partner without a cluid cannot be matched in CRM, so it is logged and returned as
            // given instead of failing the caller.
            if (StringUtils.isEmpty(cluid)) {
                logger.error("cluid is empty, partner id: {}", partner.getId());
                return partner;
            }
            Partner actualPartner = getPartner(partner.getCluid());
            if (actualPartner != null && actualPartner.getLastFullUpdateFromCRM() != null) {
                // A stored partner that was fully loaded before counts as fresh while the timeout
                // has not elapsed. If a reload of a stale partner fails validation, the previous
                // stored copy is returned instead of the error.
                if (0 < getDifferenceTime(actualPartner, "loadClientDataTimeoutMins")) {
                    return actualPartner;
                } else {
                    try {
                        return loadPartnerData(partner, executionContext, true, fetchPartner);
                    } catch (ValidationException e) {
                        logger.warn("Fail to load client: " + cluid, e);
                        return actualPartner;
                    }
                }
            } else {
                // A client never fully loaded from CRM has no earlier copy to fall back on, so any
                // ValidationException here reaches the caller.
                return loadPartnerData(partner, executionContext, true, fetchPartner);
            }
        }
        return partner;
    }

    @Override
    public Partner loadClientData(Partner partner, MethodExecutionContext executionContext) {
        return loadClientData(partner, executionContext, Boolean.TRUE, Boolean.TRUE);
    }

    public Partner loadClientData(Partner partner, MethodExecutionContext executionContext, Boolean fetchPartner) {
        return loadClientData(partner, executionContext, Boolean.TRUE, fetchPartner);
    }

    /**
     * Main freshness gate. With the integration switch on, a stored, previously loaded client is
     * reloaded immediately when the forceClientLoad execution parameter is "true" in any case. It
     * is returned as is while loadNonOutdatedClientDataTimeoutMins has not elapsed, and otherwise
     * reloaded with the stored copy as fallback on validation errors. A client never fully loaded
     * is always loaded. Only the stale path honours refreshEssoGroupNeeded; every caller in this
     * class passes TRUE.
     */
    private Partner loadClientData(Partner partner, MethodExecutionContext executionContext, Boolean refreshEssoGroupNeeded, Boolean fetchPartner) {
        String cluid = partner.getCluid();
        if (StringUtils.isEmpty(cluid)) {
            logger.error("cluid is empty, partner id: {}", partner.getId());
            return partner;
        }
        boolean loadClientDataEnabled = true;

        try {

            String propValStr = ApplicationProperties.getPrefixedProperty("integration", "Partner.loadClientDataEnabled");
            if (propValStr != null) {
                loadClientDataEnabled = Boolean.valueOf(propValStr);
            }
        } catch (Exception e) {
            logger.error("An error occured while loading loadClientDataEnabled systemProperty ", e);
        }

        if (loadClientDataEnabled) {
            Partner actualPartner = getPartner(cluid);

            if (actualPartner != null && actualPartner.getLastFullUpdateFromCRM() != null) {
                // The execution context must be non-null here, since its parameters are read
                // without a check. Null parameters simply mean no forced load.
                Map<String, String> params = executionContext.getMethodExecutionParameters();
                String forceClientLoad = null;
                if (params != null) {
                    forceClientLoad = params.get("forceClientLoad");
                }
                if (forceClientLoad != null && forceClientLoad.equalsIgnoreCase("true")) {
                    return loadPartnerData(getNewPartner(partner), executionContext, true, fetchPartner);
                } else if (0 < getDifferenceTime(actualPartner, "loadNonOutdatedClientDataTimeoutMins")) {
                    return actualPartner;
                } else {
                    try {
                        return loadPartnerData(getNewPartner(partner), executionContext, refreshEssoGroupNeeded, fetchPartner);
                    } catch (ValidationException e) {
                        logger.warn("Fail to load client: " + cluid, e);
                        return actualPartner;
                    }
                }
            } else {
                return loadPartnerData(getNewPartner(partner), executionContext, true, fetchPartner);
            }
        }
        return partner;
    }

    /**
     * Swaps an unsaved instance for the stored partner with the same cluid. Without this, a fresh
     * instance built from a CRM search would be saved by loadPartnerData as a second row for a
     * client that already exists. Instances that already have an id are returned unchanged.
     */
    private Partner getNewPartner(Partner parmPartner) {
        Partner partner = parmPartner;
        if (parmPartner.getId() == null) {
            Partner newPartner = getPartner(parmPartner.getCluid());
            if (newPartner != null) {
                partner = newPartner;
            }
        }
        return partner;
    }

    /**
     * Performs the full CRM load of one partner. Failures are reported through the exception
     * handling at the end of this method.
     */
    private Partner loadPartnerData(Partner partner, MethodExecutionContext executionContext, Boolean refreshEssoGroupNeeded, Boolean fetchPartner) {
        MethodExecutionContext ctx = MethodExecutionContextTreadLocal.get();
        // End-of-day mode is read from the thread-local context, not from the executionContext
        // argument, so a caller that wants this behaviour must install a CSMethodExecutionContext
        // on the thread first.
        boolean eodMode = ctx instanceof CSMethodExecutionContext && ((CSMethodExecutionContext) ctx).isEodMode();

        // In end-of-day mode each cluid is loaded at most once while EssoGroupContainer holds it.
        // A second request, for example one reached again through loadEssoData for another member
        // of the same group, returns the given instance without any CRM call.
        if (eodMode && EssoGroupContainer.getContainer().containsKey(partner.getCluid())) {
            return partner;
        }

        // The cluid is recorded before the load starts, so a recursive request for the same client
        // during this load is also short-circuited.
        if (eodMode) {
            EssoGroupContainer.getContainer().put(partner.getCluid(), partner.getCluid());
        }

        try {
            boolean isNewPartner = partner.getId() == null;

            // New partners get a descriptor id built from their runtime class, for example
            // "cscollateral/Person" or "cscollateral/Organization". It is set before the first
            // save, so the row is never stored without one.
            if (StringUtils.isEmpty(partner.getBusinessEntityDescriptorId())) {
                partner.setBusinessEntityDescriptorId("cscollateral/" + partner.getClass().getSimpleName());
            }

            if (StringUtils.isEmpty(partner.getState())) {
                partner.setState(DefaultStateMachine.Status.CREATED.name());
            }

            // Reloads the stored partner with its contacts, servicing, positions, employees,
            // rating and relationships joined. calculateRSMUser only reads initialized
            // collections, so without this fetch it may find nothing to work on.
            if (fetchPartner) {
                partner = fetchPartner(partner);
            }

            // Attribute snapshot taken before CRM data overwrites the partner.
            // calculateAuthorizationXml later receives it together with the updated partner.
            PartnerAttributes oldPartnerAttributes = attributeManager.getPartnerAttributes(partner);

            // A new partner, or one with no description, starts from "". Any non-empty computed
            // description then counts as a change, and role descriptions are recalculated.
            String oldDescription = ((partner.getId() != null) && (partner.getDescription() != null)) ? partner.getDescription() : "";

            // Keeps the current rating data so restoreProperties can put the rating method back
            // after the CRM reload has replaced the partner's fields.
            List<Object> savedProperties = saveProperties(partner);

            // A new partner is saved first so it has an id before the CRM data and the child
            // entities are saved against it.
            if (partner.getId() == null) {
                partner = save(partner, executionContext);
            }

            // Unwraps a Hibernate proxy so the instanceof Organization test below sees the real
            // class. A proxy typed as Partner would fail that test and be sent down the person
            // path.
            if (partner instanceof HibernateProxy) {
                partner = (Partner) ((HibernateProxy) partner).getHibernateLazyInitializer().getImplementation();
            }

            // Any partner that is not an Organization, including plain Partner instances, is
            // loaded through the person service.
            if (partner instanceof Organization) {
                partner = loadOrganizationData(partner, executionContext);
            } else {
                partner = loadPersonData(partner, executionContext);
            }
            loadCommonClientData(partner, executionContext);
            calculateRSMUser(partner);
            checkSelfEmployed(partner, executionContext);
            // Writes pending inserts and updates before the description and rule steps, which can
            // issue queries of their own (setPerson, for example).
            getEntityManager().flush();
            calculatePartnerDescription(partner);
            // Role descriptions embed the partner description, so they are recomputed only when
            // the computed text differs from the one read before the load.
            if (!oldDescription.equals(partner.getDescription())) {
                partnerRoleDescriptionManager.calculateDescription(partner, true);
            }
            fireClientCategoryRule(partner, executionContext.getUserId());

            partner = save(partner, executionContext);

            // The partner is saved first, so the ESSO step, which reads partners by cluid and
            // group, works against stored data. It is saved again afterwards because loadEssoData
            // changes the ESSO fields.
            if (refreshEssoGroupNeeded) {
                loadEssoData(partner, executionContext);
                partner = save(partner, executionContext);
            }

            attributeManager.calculateAuthorizationXml(partner, oldPartnerAttributes);

            // The CRM reload may replace the rating's method; restoreProperties writes the kept
            // value back before the final save.
            restoreProperties(savedProperties, partner);

            // The timestamp is set only after every step has succeeded. A failed load leaves the
            // old timestamp, so the freshness checks will try again on the next call.
            partner.setLastFullUpdateFromCRM(new Date());

            partner = save(partner, executionContext);

        } catch (CSValidationException e) {
            logWarn(e, partner);
            throw e;
        } catch (ValidationException e) {
            logError(e, partner);
            throw e;

        } catch (CSIntegrationOperationException e) {
            logError(e, partner);
            throw e.getValidationException();
        } catch (WebServiceException e) {
            if (e.getCause() instanceof ValidationException) {
                logError(e, partner);
                throw (ValidationException) e.getCause();
            } else if (e.getCause() instanceof CSValidationException) {
                logWarn(e, partner);
                throw (CSValidationException) e.getCause();
            } else {
                logError(e, partner);
            }
        } catch (Exception e) {
            logError(e, partner);
        }
        return partner;
    }

    /**
     * Refreshes ESSO group data for the main partner and its group. The first CRM membership of
     * the main client supplies the group cluid, name and gestor. Each CRM group member that is
     * already stored, or is the main partner itself, gets those values through saveEssoData, which
     * writes only on change. An unstored member is looked up in CRM, built with its ESSO fields
     * and fully loaded, which also saves it. Stored partners that still carry the group cluid but
     * were not listed by CRM are re-checked at the end.
     */
    private void loadEssoData(Partner mainPartner, MethodExecutionContext ctx) {
        List<EssoClientMembershipData> essoClientMembershipData = this.essoService.getClientMemberships(mainPartner.getCluid(), true);
        // A client with no CRM membership returns before any field is touched, so its stored ESSO
        // fields keep their old values.
        if (CollectionUtils.isEmpty(essoClientMembershipData)) {
            return;
        }
        EssoClientMembershipData mainEssoClient = essoClientMembershipData.get(0);
        mainPartner.setEssoGroupCluid(mainEssoClient.getEssoGroupCluid());
        mainPartner.setEssoGroupName(mainEssoClient.getEssoGroupName());
        mainPartner.setEssoGestorUserName(mainEssoClient.getEssoGestorUserName());
        List<EssoEssoGroupMemberData> essoEssoMemberGroupData = this.essoService.getEssoGroupMembers(mainEssoClient.getEssoGroupCluid());
        if (CollectionUtils.isEmpty(essoEssoMemberGroupData)) {
            return;
        }
        // Snapshot of the locally stored partners that claim the same group, excluding the main
        // partner. Members confirmed by CRM are removed from it, so whatever is left afterwards
        // were dropped from the group on the CRM side.
        Set<Partner> partnersFromEssoGroupByColmanDb = Sets.newHashSet(getEssoGroupMembersByColmanDb(mainPartner));
        for (EssoEssoGroupMemberData essoGroupMemberData : essoEssoMemberGroupData) {
            // The main partner is reused rather than looked up again, so its in-memory changes are
            // kept.
            Partner colmanPartner = mainPartner;
            if (!essoGroupMemberData.getCluid().equals(mainPartner.getCluid())) {
                colmanPartner = getPartner(essoGroupMemberData.getCluid());
            }
            if ((colmanPartner != null) && (colmanPartner.getId() != null)) {
                // Transient carrier holding the desired ESSO values for saveEssoData to compare
                // against; it is never saved itself.
                Partner memberPartner = new Partner();
                memberPartner.setEssoGroupCluid(mainPartner.getEssoGroupCluid());
                memberPartner.setEssoGroupName(mainPartner.getEssoGroupName());
                memberPartner.setEssoGestorUserName(mainPartner.getEssoGestorUserName());
                memberPartner.setEssoMembershipType(essoGroupMemberData.getEssoMembershipType());
                memberPartner.setMembershipStartDate(essoGroupMemberData.getMembershipStartDate());
                // Removal works because the group query and getPartner run in the same persistence
                // context and so return the same managed instance for a given row.
                partnersFromEssoGroupByColmanDb.remove(colmanPartner);
                saveEssoData(colmanPartner, memberPartner);
                continue;
            }
            List partnerSearches = searchCombinedClients(essoGroupMemberData.getCluid(), null);


            // A group member unknown to CRM aborts the rest of the refresh. loadPartnerData then
            // rethrows this ValidationException.
            if (partnerSearches.isEmpty()) {
                throw new ValidationException("cscollateral/cluidNotFoundInCRM",
                        false, new Object[]{essoGroupMemberData.getCluid()});
            }

            Partner memberPartner = BeanUtils.instantiate
                            (
                                    ((PartnerSearch) partnerSearches.get(0))
                                            .getColmanTargetClass());

            memberPartner.setCluid(essoGroupMemberData.getCluid());
            memberPartner.setEssoGroupCluid(mainPartner.getEssoGroupCluid());
            memberPartner.setEssoGroupName(mainPartner.getEssoGroupName());
            memberPartner.setEssoGestorUserName(mainPartner.getEssoGestorUserName());
            memberPartner.setPartyType(essoGroupMemberData.getPartyType());
            memberPartner.setEssoMembershipType(essoGroupMemberData.getEssoMembershipType());
            memberPartner.setMembershipStartDate(essoGroupMemberData.getMembershipStartDate());
            memberPartner.setCluid(essoGroupMemberData.getCluid());
            // The member is loaded through the full client path, which saves it; the returned
            // instance is not needed here.
            loadClientData(memberPartner, ctx);
        }
        // Partners no longer listed in the group are re-queried individually. With no membership,
        // all five ESSO fields are cleared. Otherwise the group cluid, name and gestor come from
        // the first membership, while the membership type and start date are left as they were.
        for (Partner partner : partnersFromEssoGroupByColmanDb) {
            List<EssoClientMembershipData> essoClientData = this.essoService.getClientMemberships(partner.getCluid(), true);
            if (CollectionUtils.isEmpty(essoClientData)) {
                partner.setEssoGroupCluid(null);
                partner.setEssoGroupName(null);
                partner.setEssoGestorUserName(null);
                partner.setEssoMembershipType(null);
                partner.setMembershipStartDate(null);
            } else {
                EssoClientMembershipData essoClient = essoClientData.get(0);
                partner.setEssoGroupCluid(essoClient.getEssoGroupCluid());
                partner.setEssoGroupName(essoClient.getEssoGroupName());
                partner.setEssoGestorUserName(essoClient.getEssoGestorUserName());
            }
            save(partner, ctx);
        }
    }

    /**
     * Other stored partners in the same ESSO group, excluding the partner itself by id. A partner
     * without a group cluid gets an empty list without a query.
     */
    public List<Partner> getEssoGroupMembersByColmanDb(Partner partner) {
        if (StringUtils.isEmpty(partner.getEssoGroupCluid())) {
            return Lists.newArrayList();
        }

        return runJPQLQuery("SELECT partner FROM Partner partner where partner.essoGroupCluid = ? and partner.id" +
                " <> ? ", Partner.class, partner.getEssoGroupCluid(), partner.getId());
    }

    /**
     * Native SQL count of active loans whose main debtor is a partner role of any partner row with
     * this cluid. The CTE selects the partner ids, the inner select maps them to role ids, and the
     * outer count filters loans on the literal state 'active'. The cast assumes the JDBC driver
     * returns the count as BigDecimal; any other numeric type fails with ClassCastException.
     */
    public Long getCountOfActiveLoansByPartner(String cluid) {
        String countQuery =
                "with esso_partner as (select id from CMS_PARTNER where   " +
                        " cluid = :cluid )" +
                        " select count(id) from cms_basic_loan where main_debtor_id in" +
                        " (select id from cms_partner_role where partner_id in" +
                        " (select id from esso_partner)) and state = 'active' ";

        Query query = getEntityManager().createNativeQuery(countQuery);
        query.setParameter("cluid", cluid);
        return ((BigDecimal) query.getSingleResult()).longValue();
    }

    /**
     * Error-level logging with the cluid, when known, followed by the stack trace. It is used for
     * load failures that are rethrown or swallowed.
     */
    private void logError(Exception e, Partner partner) {
        if (partner != null) {
            logger.error("Load client data error, cluid: {}", partner.getCluid());
        }
        logger.error("", e);
    }

    /**
     * Warning-level logging that records only the message, without a stack trace. It is used for
     * CSValidationException cases.
     */
    private void logWarn(Exception e, Partner partner) {
        if (partner == null) {
            logger.warn("{}", e.getMessage());
        } else {
            logger.warn("Load client data error, cluid: {} {}", partner.getCluid(), e.getMessage());
        }
    }

    /**
     * Collects what businessEntityManager.copyEntity returns for the partner's current FSCS
     * rating, if there is one, so restoreProperties can read it back after the CRM reload.
     * Partners without a rating get an empty list.
     */
    private List<Object> saveProperties(Partner partner) {
        List<Object> savedProperties = Lists.newArrayList();
        if (partner.getFscsClientRating() != null) {
            savedProperties.add(businessEntityManager.copyEntity(partner.getFscsClientRating()));
        }
        return savedProperties;
    }

    /**
     * Writes the kept rating method onto whatever rating object the partner holds after the
     * reload. If the reload left the partner without a rating, nothing is restored.
     */
    private void restoreProperties(List<Object> savedProperties, Partner partner) {
        for (Object object : savedProperties) {
            if (partner.getFscsClientRating() != null && object instanceof FscsClientRating) {
                partner.getFscsClientRating().setRatingMethod(((FscsClientRating) object).getRatingMethod());
            }
        }
    }


    @Override
    public Partner fireClientCategoryRule(Partner partner, Long webdpUserId) {
        MethodExecutionContext executionContext = null;

        if (webdpUserId != null) {
            executionContext = new MethodExecutionContext(webdpUserId);
        } else if ((MethodExecutionContextTreadLocal.get() != null) &&
                (MethodExecutionContextTreadLocal.get().getUserId() != null) &&
                (MethodExecutionContextTreadLocal.get().getUserId() != null)) {
            executionContext = MethodExecutionContextTreadLocal.get();
        }

        RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);
        partner = ruleExecutor.fireRule("ClientCategoryRule", partner, ruleFiringContext);
        return partner;
    }

    @Override
    public void calculatePartnerDescription(Partner partner) {
        logger.debug("calculatePartnerDescription");

        if (partner instanceof Person) {

            Person person = (Person) partner;

            StringBuilder name = new StringBuilder("");
            if (StringUtils.isEmpty(person.getSurname()) && (StringUtils.isEmpty(person.getForename()))) {

                if (StringUtils.isNotEmpty(person.getUnifiedName())) {

                    name.append(person.getUnifiedName());
                }
            } else {

                name.append(StringUtils.ifEmpty(person.getSurname(), ""));

                if ((name.length() > 0) && StringUtils.isNotEmpty(person.getForename())) {
                    name.append(" ");
                }

                name.append(StringUtils.ifEmpty(person.getForename(), ""));
            }
            partner.setUnifiedName(name.toString());

            String postfix = " - FO";

            if (StringUtils.isNotEmpty(person.getPersonalId())) {
                partner.setDescription(name.toString() + " - "
                        + StringUtils.ifEmpty(person.getPersonalId(), "") + postfix);
            } else {
                partner.setDescription(name.toString() + postfix);
            }
        } else if (partner instanceof Organization) {

            Organization organization = (Organization) partner;
            // The linked person must be resolved first, because it decides between the " - FOP"
            // and " - PO" suffixes.
            setPerson(organization);

            StringBuilder name = new StringBuilder("");
            if (StringUtils.isEmpty(organization.getName())) {

                if (StringUtils.isNotEmpty(organization.getUnifiedName())) {

                    name.append(organization.getUnifiedName());
                }
            } else {

                name.append(StringUtils.ifEmpty(organization.getName(), ""));

            }
            partner.setUnifiedName(name.toString());

            String postfix = (organization.getPerson() == null) ? " - PO" : " - FOP";

            if (StringUtils.isNotEmpty(organization.getRegistrationNumber())) {
                partner.setDescription(name.toString() + " - "
                        + StringUtils.ifEmpty(organization.getRegistrationNumber(), "") + postfix);
            } else {
                partner.setDescription(name.toString() + postfix);
            }

        } else {
            logger.error("Unknown partner type: " + partner.getClass().getSimpleName());
            partner.setDescription("");
            partner.setUnifiedName("");
        }

    }

    /**
     * Resolves the organization's person link when it is an uninitialized lazy reference, by
     * querying through the association. A null or already loaded person is left as it is, since
     * Hibernate.isInitialized reports true for both.
     */
    private void setPerson(Organization organization) {
        if (!Hibernate.isInitialized(organization.getPerson())) {
            Person person = runJPQLQueryWithSingleResult("SELECT p FROM Organization o JOIN o.person p WHERE o=?",
                    Person.class, organization);
            organization.setPerson(person);
        }
    }

    /**
     * Sets rsmUser as "first last (username)" from a primary employee of a primary position, for
     * example "A B (ab1)". Only collections already initialized are read, so no lazy load happens
     * here. The break leaves only the employee loop, so a later primary position with a primary
     * employee overwrites the value: the last such position in iteration order wins. With no
     * match, rsmUser keeps its old value.
     */
    private void calculateRSMUser(Partner partner) {
        if (Hibernate.isInitialized(partner.getClientServicing()) && partner.getClientServicing() != null && Hibernate.isInitialized(partner.getClientServicing().getPositions()) && CollectionUtils.isNotEmpty(partner.getClientServicing().getPositions())) {
            for (CRMPosition cRMPosition : partner.getClientServicing().getPositions()) {
                if (cRMPosition != null && BooleanUtils.isTrue(cRMPosition.getPrimary()) && Hibernate.isInitialized(cRMPosition.getEmployees()) && CollectionUtils.isNotEmpty(cRMPosition.getEmployees())) {
                    for (CSEmployee cSEmployee : cRMPosition.getEmployees()) {
                        if (cSEmployee != null && cSEmployee.getPrimary() != null && cSEmployee.getPrimary()) {
                            partner.setRsmUser(cSEmployee.getFirstname() + " " + cSEmployee.getLastname() + " ("
                                    + cSEmployee.getUsername() + ")");
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Pulls organization data from CRM into the partner and saves what came with it. The wrapper
     * returns the partner to continue with, then the concatenated description is computed.
     * Contacts, industry categories and profiles are saved next. After that, alerts and then
     * servicing are converted onto the partner from CRM and saved. The partner must already have
     * an id, which loadPartnerData ensures.
     */
    private Partner loadOrganizationData(Partner partner, MethodExecutionContext executionContext) throws Exception {
        partner = organizationService.getOrganizationClient(partner.getCluid(), partner);
        descriptionManager.calculateConcatDescription(partner);
        saveAll(partner.getContacts(), executionContext);
        saveAll(((Organization) partner).getIndustryCategory(), executionContext);
        saveAll(((Organization) partner).getProfiles(), executionContext);
        organizationAlertService.converClientAlerts(partner.getCluid(), partner);
        saveAll(partner.getClientAlerts(), executionContext);
        organizationServicingService.converClientServicing(partner.getCluid(), partner);
        save(partner.getClientServicing(), executionContext);

        return partner;
    }

    /**
     * Person counterpart of loadOrganizationData: CRM person data, concatenated description, then
     * alerts and servicing converted and saved.
     */
    private Partner loadPersonData(Partner partner, MethodExecutionContext executionContext) throws Exception {
        partner = personService.getPersonClient(partner.getCluid(), partner);
        descriptionManager.calculateConcatDescription(partner);
        personAlertService.converClientAlerts(partner.getCluid(), partner);
        saveAll(partner.getClientAlerts(), executionContext);
        personServicingService.converClientServicing(partner.getCluid(), partner);
        save(partner.getClientServicing(), executionContext);

        return partner;
    }

    /**
     * Saves servicing positions and their employees, then copies the org unit of the first primary
     * position onto the servicing record. After that, CRM relationships are converted onto the
     * partner, saved, and the rows no longer returned by CRM are deleted. partnerRelationships
     * must be non-null when this runs, because it is copied without a check.
     */
    private void loadCommonClientData(Partner partner, MethodExecutionContext executionContext) throws Exception {

        if (partner.getClientServicing() != null) {
            saveAll(partner.getClientServicing().getPositions(), executionContext);
            saveEmployees(partner.getClientServicing().getPositions(), executionContext);
        }

        if (partner.getClientServicing() != null && partner.getClientServicing().getPositions() != null) {
            for (CRMPosition pos : partner.getClientServicing().getPositions()) {
                if (pos.getPrimary() != null && pos.getPrimary()) {
                    partner.getClientServicing().setOrgUnitId(pos.getOrgUnitId());
                    break;
                }
            }
            save(partner.getClientServicing(), executionContext);
        }

        // Snapshot taken before conversion, because the wrapper changes the partner's relationship
        // set; without it the rows CRM dropped could not be found.
        Set<PartnerRelationship> originalRelationships = new HashSet<>(partner.getPartnerRelationships());
        partyRelationshipService.convertClientRelationships(partner.getCluid(), partner);

        saveAll(partner.getPartnerRelationships(), executionContext);
        removeUnnecessaryRelationshipsFromDB(originalRelationships, partner.getPartnerRelationships());
    }

    /**
     * Deletes relationships present before the CRM conversion but absent afterwards.
     * Sets.difference is a view of the originals not contained in the updated set, by equals. For
     * example, ids {1,2,3} before and {2,3,4} after delete row 1. The delete is a bulk JPQL
     * statement by id, and it is skipped when there is nothing to remove. A null updated set
     * deletes nothing.
     */
    private void removeUnnecessaryRelationshipsFromDB(Set<PartnerRelationship> originals, Set<PartnerRelationship> updated) {
        if (null == updated) return;
        final Set<PartnerRelationship> removed = Sets.difference(originals, updated);
        final List<Long> idsToRemove = FluentIterable.from(removed).transform(new Function<PartnerRelationship, Long>() {
            @Override
            public Long apply(PartnerRelationship relationship) {
                return relationship.getId();
            }
        }).toList();
        if (!idsToRemove.isEmpty()) {
            getEntityManager()
                    .createQuery("delete from PartnerRelationship pr where pr.id in :ids")
                    .setParameter("ids", idsToRemove)
                    .executeUpdate();
        }

    }

    @Override
    public void deleteIndustryCategories(Organization organization, MethodExecutionContext executionContext) {

        Set<IndustryCategory> categories = null;
        if (Hibernate.isInitialized(organization.getIndustryCategory())) {
            categories = organization.getIndustryCategory();
        } else {
            final String jpql = "select ic from IndustryCategory ic where ic.organizations = ?";
            List<IndustryCategory> industryCategories = runJPQLQuery(jpql, IndustryCategory.class, organization);
            categories = new HashSet<>(industryCategories);
        }
        delete(categories, executionContext);
    }

    /**
     * Deletes the partner's task notifications through the inherited collection delete; the set
     * must be reachable on the given instance.
     */
    public void deleteNotifications(Partner partner, MethodExecutionContext executionContext) {
        Set<TaskNotification> notifications = partner.getTaskNotification();
        delete(notifications, executionContext);
    }

    @Override
    public Partner deleteNestedPropertiesAndNotifications(Partner partner, MethodExecutionContext executionContext) {
        // The partner id is a number concatenated into the statement, so the partner must be
        // stored; a null id produces "partner_id=null", which matches no row.
        executeNativeSql("DELETE FROM CMS_CLIENT_RATINGS_STAGE_GTT WHERE partner_id="+partner.getId());
        if (partner instanceof HibernateProxy) {
            partner = (Partner) ((HibernateProxy) partner).getHibernateLazyInitializer().getImplementation();
        }

        deleteContacts(partner, executionContext);
        deleteNotifications(partner, executionContext);

        if (partner instanceof Organization) {

            deleteProfiles((Organization) partner, executionContext);
            deleteIndustryCategories((Organization) partner, executionContext);
            // The linked person survives the deletion but loses its self-employer reference, and
            // it is saved so the stored row no longer points at the organization.
            if (((Organization) partner).getPerson() != null) {
                ((Organization) partner).getPerson().setSelfEmployer(null);
                save(((Organization) partner).getPerson(), executionContext);
            }
        } else {

            deleteIdCards((Person) partner);
        }

        deleteClientAlerts(partner);
        deleteEmusCases(partner);

        if (partner.getClientServicing() != null) {
            // Each one-to-one child is unlinked from the partner and saved before it is deleted,
            // so the row being removed no longer references the partner. The flush after the
            // servicing delete pushes that removal out before the next steps.
            partner.getClientServicing().setPartner(null);
            save(partner.getClientServicing(), executionContext);
            delete(partner.getClientServicing(), executionContext);
            getEntityManager().flush();
            partner.setClientServicing(null);
        }

        if (partner.getCnbClientClassification() != null) {
            partner.getCnbClientClassification().setPartner(null);
            save(partner.getCnbClientClassification(), executionContext);
            delete(partner.getCnbClientClassification(), executionContext);
            partner.setCnbClientClassification(null);
        }

        if (partner.getFscsClientRating() != null) {
            partner.getFscsClientRating().setPartner(null);
            save(partner.getFscsClientRating(), executionContext);
            delete(partner.getFscsClientRating(), executionContext);
            partner.setFscsClientRating(null);
        }

        deletePartnerRelationship(partner);
        getEntityManager().flush();
        // Refresh is required because the bulk deletes above bypass the persistence context;
        // without it the saved partner could still hold references to removed rows.
        refresh(partner);
        return save(partner, executionContext);
    }

    /**
     * Reloads a stored partner with its collections joined, choosing the organization or person
     * join set by the real class. Unsaved partners are returned unchanged because there is nothing
     * to fetch.
     */
    private Partner fetchPartner(Partner partner) {
        if (partner instanceof HibernateProxy) {
            partner = (Partner) ((HibernateProxy) partner)
                    .getHibernateLazyInitializer().getImplementation();
        }

        if (partner.getId() != null) {
            if (partner instanceof Organization) {
                return fetchOrganization(partner);
            } else {
                return fetchPerson(partner);
            }
        }
        return partner;
    }

    /**
     * One query by id that eagerly joins contacts, categories, profiles, alerts, EMUS warnings,
     * servicing with positions and employees, rating and relationships. The nested servicing paths
     * are what make positions and employees initialized for calculateRSMUser. If no row is found,
     * the input partner is returned.
     */
    private Partner fetchOrganization(Partner partner) {
        Expression filter = new OperationExpression(new FieldExpression("id"),
                new ParameterExpression("partnerId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap<>();
        params.put("partnerId", partner.getId());
        List<Join> joins = Lists.newArrayList(new Join("contacts"), new Join("industryCategory")
                , new Join("profiles"), new Join("clientAlerts"), new Join("emusWarnings")
                , new Join("clientServicing"), new Join("clientServicing.positions")
                , new Join("clientServicing.positions.employees"), new Join("fscsClientRating")
                , new Join("partnerRelationships"));

        List<Organization> partners = getCrudManager().findByExpression(
                Organization.class, filter, null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(partners)) {
            return partners.get(0);
        }
        return partner;
    }

    /**
     * Person variant of fetchOrganization: it joins id cards instead of industry categories and
     * profiles, and returns the input when no row matches.
     */
    private Partner fetchPerson(Partner partner) {
        Expression filter = new OperationExpression(new FieldExpression("id"),
                new ParameterExpression("partnerId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap<>();
        params.put("partnerId", partner.getId());
        List<Join> joins = Lists.newArrayList(new Join("contacts"), new Join("idCards"),
                new Join("clientAlerts"), new Join("emusWarnings"),
                new Join("clientServicing"), new Join("clientServicing.positions")
                , new Join("clientServicing.positions.employees"), new Join("fscsClientRating"),
                new Join("partnerRelationships"));

        List<Person> partners = getCrudManager().findByExpression(
                Person.class, filter, null, params, joins, null, null, false);
        if (CollectionUtils.isNotEmpty(partners)) {
            return partners.get(0);
        }
        return partner;
    }

    /**
     * Reloads a partner with contacts joined, plus id cards for persons; others are queried as
     * Partner with contacts only. A null partner gives null, and a missing row returns the input.
     */
    public Partner fetchContacts(Partner partner) {
        if (partner == null) {
            return null;
        }
        Expression filter = new OperationExpression(new FieldExpression("id"),
                new ParameterExpression("partnerId"), Operator.EQUAL);
        Map<String, Object> params = new HashMap<>();
        params.put("partnerId", partner.getId());
        List<Join> joins = Lists.newArrayList(new Join("contacts"));

        if (partner instanceof Person) {
            joins.add(new Join("idCards"));
            List<Person> partners = getCrudManager().findByExpression(
                    Person.class, filter, null, params, joins, null, null, false);
            if (CollectionUtils.isNotEmpty(partners)) {
                return partners.get(0);
            }
            return partner;
        } else {
            List<Partner> partners = getCrudManager().findByExpression(
                    Partner.class, filter, null, params, joins, null, null, false);
            if (CollectionUtils.isNotEmpty(partners)) {
                return partners.get(0);
            }
            return partner;

        }
    }

    /**
     * Saves each non-null element of a possibly null set. The loop runs over a copy, so changes
     * save makes to the source set, or to element hash codes once ids are assigned, cannot disturb
     * the iteration.
     */
    private <E extends AuditedEntity<?>> void saveAll(Set<E> entities, MethodExecutionContext executionContext) {
        if (entities != null) {
            Set<E> set = Sets.newHashSet(entities);
            for (AuditedEntity<?> auditedEntity : set) {
                if (auditedEntity != null) {
                    save(auditedEntity, executionContext);
                }
            }
        }
    }

    /**
     * Saves employees position by position; null position sets or employee sets are skipped.
     */
    private void saveEmployees(Set<CRMPosition> positions, MethodExecutionContext executionContext) {
        if (positions != null) {
            for (CRMPosition position : positions) {
                if (position.getEmployees() != null) {
                    saveAll(position.getEmployees(), executionContext);
                }
            }
        }
    }

    @Override
    public List<PartnerSearch> searchPersonClients(SearchPersonBy criteria, String value) {
        List<PartnerSearch> result = Lists.newArrayList();
        try {
            result = personService.searchClients(criteria, value);
        } catch (Exception ex) {
            logger.error("Search clients service error: " + criteria + ", " + value, ex);
        }
        return result;
    }

    @Override
    public List<PartnerSearch> searchOrganizationClients(SearchOrganizationBy criteria, String value) {
        List<PartnerSearch> result = Lists.newArrayList();
        try {
            result = organizationService.searchClients(criteria, value);
        } catch (Exception ex) {
            logger.error("Search clients service error: " + criteria + ", " + value, ex);
        }
        return result;
    }

    /**
     * Maps search hits to partners through fetchPartnersFromPartnerSearches: stored ones where
     * they exist, unsaved placeholders otherwise.
     */
    public List<Partner> searchPersonPartners(SearchPersonBy criteria, String value) {
        return fetchPartnersFromPartnerSearches(searchPersonClients(criteria, value));
    }

    public List<Partner> searchOrganizationPartners(SearchOrganizationBy criteria, String value) {
        return fetchPartnersFromPartnerSearches(searchOrganizationClients(criteria, value));
    }

    /**
     * Loads only partners that have a cluid, using the outdated-data path; partners without one
     * are returned as given.
     */
    public Partner loadSelectedEssoPartner(Partner parmPartner, MethodExecutionContext context) {
        Partner result = parmPartner;
        if (StringUtils.isNotEmpty(parmPartner.getCluid())) {
            result = loadOutdatedClientData(parmPartner, context);
        }
        return result;
    }

    /**
     * Copies the five ESSO fields from two onto one and saves one, but only when at least one
     * field differs. For example, an unchanged group name, gestor, type, start date and group
     * cluid cause no write. The save uses the thread-local execution context.
     */
    private void saveEssoData(Partner one, Partner two) {
        boolean different =
                isDifferent(one.getEssoGroupName(), two.getEssoGroupName())
                        || isDifferent(one.getEssoGestorUserName(), two.getEssoGestorUserName())
                        || isDifferent(one.getEssoMembershipType(), two.getEssoMembershipType())
                        || isDifferent(one.getMembershipStartDate(), two.getMembershipStartDate())
                        || isDifferent(one.getEssoGroupCluid(), two.getEssoGroupCluid());

        if (different) {
            one.setEssoGroupName(two.getEssoGroupName());
            one.setEssoGestorUserName(two.getEssoGestorUserName());
            one.setEssoMembershipType(two.getEssoMembershipType());
            one.setMembershipStartDate(two.getMembershipStartDate());
            one.setEssoGroupCluid(two.getEssoGroupCluid());
            save(one, MethodExecutionContextTreadLocal.get());
        }
    }

    /**
     * Turns search hits into partners in hit order. A hit without a cluid is skipped. A stored
     * partner with the cluid is used when one exists; otherwise an unsaved instance of the hit's
     * target class carries the cluid. An empty or null input gives an immutable empty list.
     */
    private List<Partner> fetchPartnersFromPartnerSearches(List<PartnerSearch> partnerSearchList) {

        if (CollectionUtils.isNotEmpty(partnerSearchList)) {
            List<Partner> partnerList = new ArrayList<>(partnerSearchList.size());
            Partner partner;
            for (PartnerSearch partnerSearch : partnerSearchList) {
                partner = BeanUtils.instantiate(partnerSearch.getColmanTargetClass());
                if (!StringUtils.isEmpty(partnerSearch.getCluid())) {

                    Partner storedPartner = getPartner(partnerSearch.getCluid());
                    if (storedPartner != null) {
                        partner = storedPartner;
                    } else {
                        partner.setCluid(partnerSearch.getCluid());
                    }

                    partnerList.add(partner);

                }

            }
            return partnerList;
        }
        return Collections.emptyList();
    }

    @Override
    public List<PartnerSearch> searchCombinedClients(String cluid, String birthNumberOrRegistrationNumber) throws CSWebServiceException {
        SearchClientAttributes searchClientAttributes = new SearchClientAttributes();
        searchClientAttributes.setCluid(cluid);
        searchClientAttributes.setBirthNumberOrRegistrationNumber(birthNumberOrRegistrationNumber);
        return searchCombinedClients(searchClientAttributes);
    }

    @Override
    public List<PartnerSearch> searchCombinedClients(SearchClientAttributes searchClientAttributes) {

        List<PartnerSearch> resultList = new ArrayList<>();

        searchClientAttributes.setMaxPageNumber(ConverterUtil.getIntegrationPropertyValue("searchClients.maxPageNumber", 10));

        searchClientAttributes.setPageSize(ConverterUtil.getIntegrationPropertyValue("searchClients.pageSize", 100));

        List<PartnerSearch> personList;

        if (searchClientAttributes.getSearchType() == null || "person".equals(searchClientAttributes.getSearchType())) {
            personList = personService.searchClients(searchClientAttributes);
            resultList.addAll(personList);
        }

        if (searchClientAttributes.getSearchType() == null || "organization".equals(searchClientAttributes.getSearchType())) {
            List<PartnerSearch> organizationList = organizationService.searchClients(searchClientAttributes);
            resultList.addAll(organizationList);
        }
        return resultList;
    }

    @Override
    public <E extends AuditedEntity<?>> void delete(Partner partner, MethodExecutionContext executionContext) {

        // Refuses deletion while roles, id cards (persons) or profiles (organizations) still
        // reference the reloaded partner. One foreign-key message per blocking kind is collected,
        // labelled with the entity's display name in the user's language. throwThis raises the
        // collection, and the inherited delete runs only after that call returns.
        hu.appello.webdp.api.exception.ValidationException exception = new hu.appello.webdp.api.exception.ValidationException();
        partner = find(partner.getClass(), partner.getId());

        if (CollectionUtils.isNotEmpty(partner.getPartnerRoles())) {
            exception.addValidationMessage(null, null, "cscollateral/foreignKeyError",
                    getEntityDescriptorDisplayName(executionContext, PartnerRole.class));
        }

        if (partner instanceof Person && CollectionUtils.isNotEmpty(((Person) partner).getIdCards())) {
            exception.addValidationMessage(null, null, "cscollateral/foreignKeyError",
                    getEntityDescriptorDisplayName(executionContext, IdCard.class));
        } else if (partner instanceof Organization && CollectionUtils.isNotEmpty(((Organization) partner).getProfiles())) {
            exception.addValidationMessage(null, null, "cscollateral/foreignKeyError",
                    getEntityDescriptorDisplayName(executionContext, LegalOrganizationProfile.class));
        }
        exception.throwThis();
        super.delete(partner, executionContext);
    }

    /**
     * Get display name of BusinessEntityDescriptor of bound entity class
     *
     * @param executionContext the executionContext containing userId
     * @return the display name
     */
    private String getEntityDescriptorDisplayName(MethodExecutionContext executionContext, Class<?> entityClass) {
        // The entity's display name is resolved in the language of the user from the execution
        // context, so the context must carry a valid user id.
        BusinessEntityDescriptor businessEntityDescriptor =
                EJBHelper.getInstance().
                        getEjb(BusinessEntityManager.class).getBusinessEntity(entityClass);

        UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
        User user = userManager.findUserById(executionContext.getUserId());

        return universalLanguageManager.getValue(businessEntityDescriptor.getDisplayNameUniv(), user.getLanguageCode());
    }

    /**
     * Merges by adding the slave's roles and contacts into the master's collections. Each cluid is
     * resolved as an Organization first and then as a Person. Nothing is saved, removed from the
     * slave or returned: the method returns null on every path. An empty cluid is logged and ends
     * it; an unresolved partner leaves both untouched.
     */
    public Partner mergeClientData(String cluidMaster, String cluidSlave, MethodExecutionContext executionContext) {
        if ((StringUtils.isEmpty(cluidMaster)) || (StringUtils.isEmpty(cluidSlave))) {
            logger.error("cluid is empty, partner id: ");

            return null;
        }

        Partner partnerMaster = getOrganization(cluidMaster);
        if (partnerMaster == null) {
            partnerMaster = getPerson(cluidMaster);
        }
        Partner partnerSlave = getOrganization(cluidSlave);
        if (partnerSlave == null) {
            partnerSlave = getPerson(cluidSlave);
        }

        if ((partnerMaster != null) && (partnerSlave != null)) {
            Set<PartnerRole> roles = partnerSlave.getPartnerRoles();
            for (PartnerRole partnerRole : roles) {
                partnerMaster.getPartnerRoles().add(partnerRole);
            }

            Set<Contact> contacts = partnerSlave.getContacts();
            for (Contact contact : contacts) {
                partnerMaster.getContacts().add(contact);
            }
        }

        return null;
    }

    /**
     * Single-result lookup by cluid restricted to Organization rows; mergeClientData relies on it
     * returning null for persons.
     */
    private Organization getOrganization(String cluid) {
        String jpql = "select pr from Organization pr where pr.cluid = ?";
        return runJPQLQueryWithSingleResult(jpql, Organization.class, cluid);
    }

    /**
     * Single-result lookup by cluid restricted to Person rows.
     */
    private Person getPerson(String cluid) {
        String jpql = "select pr from Person pr where pr.cluid = ?";
        return runJPQLQueryWithSingleResult(jpql, Person.class, cluid);
    }

    @Override
    public Partner getPartner(String cluid) {
        String jpql = "select pr from Partner pr where pr.cluid = ?";
        List<Partner> resultList = runJPQLQuery(jpql, Partner.class, cluid);
        if (resultList.size() > 0) {
            return resultList.get(0);
        }

        return null;
    }

    @Override
    public Partner getPartner(String cluid, MethodExecutionContext executionContext, boolean withWarning) {

        Partner result = getPartner(cluid);

        if (result == null) {

            List<PartnerSearch> partnerSearches = searchCombinedClients(cluid, null);
            if (partnerSearches.isEmpty()) {
                if (!withWarning) {
                    throw new ValidationException("cscollateral/cluidNotFoundInCRM",
                            false, cluid);
                } else {
                    logger.warn(cluid + " partner could not be found.");
                }
            } else {

                result = BeanUtils.instantiate(partnerSearches.get(0).getColmanTargetClass());
                result.setCluid(cluid);
                if (withWarning) {
                    try {
                        // The new context is put on the thread because loadPartnerData reads its
                        // end-of-day flag from the thread-local rather than from the argument.
                        MethodExecutionContext ctx = new CSMethodExecutionContext(executionContext.getUserId(), false);
                        MethodExecutionContextTreadLocal.set(ctx);
                        result = loadClientData(result, executionContext);
                    } catch (CSValidationException e) {
                        logger.warn(cluid + " partner could not be loaded.", e);
                        result = null;
                    } finally {
                        MethodExecutionContextTreadLocal.set(executionContext);
                    }


                } else {
                    result = loadClientData(result, executionContext);
                }
            }
        }
        return result;
    }

    @Override
    public void checkPartnerDuplicity(List<AssociationModificationInfo> infos, PartnerRole partnerRole, String... roleAttributes) {
        checkPartnerDuplicity("cscollateral/partnerRoleSelectedAs", infos, partnerRole, roleAttributes);
    }

    @Override
    public void checkPartnerDuplicity(List<AssociationModificationInfo> infos, PartnerRole partnerRole, BillOfExchangeAsset asset, String... roleAttributes) {
        checkPartnerDuplicity("cscollateral/partnerRoleSelectedAs", infos, partnerRole, asset, roleAttributes);
    }

    @Override
    public void checkPartnerDuplicity(String messageId, List<AssociationModificationInfo> infos, PartnerRole partnerRole, String... roleAttributes) {
        checkPartnerDuplicity(messageId, infos, partnerRole, null, roleAttributes);
    }

    /**
     * Rejects a role whose partner, by cluid, already fills another role in the same set. The set
     * of actual roles combines stored child roles that were not removed, roles created in the
     * pending modifications and new composite entities. Existing roles also take their modified
     * partner from the pending changes. When an asset is given and the role is not a BoeDebtor,
     * the check also fails if the partner is a main debtor of any loan on the asset's collaterals.
     * The message is then labelled with the localized main-debtor caption.
     */
    public void checkPartnerDuplicity(String messageId, List<AssociationModificationInfo> infos, PartnerRole partnerRole, BillOfExchangeAsset asset, String... roleAttributes) {
        if ((partnerRole != null) && (partnerRole.getPartner() != null)) {

            fetchPartnerRole(partnerRole);
            String partnerRoleCaption = getEntityDescriptorDisplayName(MethodExecutionContextTreadLocal.get(), partnerRole.getClass());
            List<PartnerRole> actualRoles = refreshActualRoles(createActualRoles(infos, partnerRole, roleAttributes),
                    infos, roleAttributes);
            for (PartnerRole actualRole : actualRoles) {
                fetchPartnerRole(actualRole);
                // The checked role is skipped only when an actual role has the same non-null id.
                // Any unsaved actual role with the same cluid counts as a clash, even when the
                // checked role is itself unsaved, because isDifferent(null, null) is false but the
                // null-id test is true. Example: role id 5 against id 5 is skipped, against id 7
                // clashes, and against null clashes.
                if ((actualRole.getPartner() != null) && (partnerRole.getPartner().getCluid().equals(actualRole.getPartner().getCluid())) &&
                        (isDifferent(partnerRole.getId(), actualRole.getId()) || (actualRole.getId() == null))) {
                    String actualRoleCaption = getEntityDescriptorDisplayName(MethodExecutionContextTreadLocal.get(), actualRole.getClass());

                    throw new ValidationException(messageId, false, actualRoleCaption, partnerRoleCaption);
                }
            }
            List<PartnerLoanRole> mainDebtors;
            if (asset != null) {
                mainDebtors = new ArrayList<PartnerLoanRole>();
                CollateralManager collManager = EJBHelper.getInstance().getEjb(CollateralManager.class);
                SuperManager superManager = EJBHelper.getInstance().getEjb(SuperManager.class);
                // The asset is reloaded with its collaterals association joined, so the loop below
                // does not depend on what the caller had loaded.
                asset = (BillOfExchangeAsset) superManager
                        .superFetch(asset.getId(), CollateralAsset.class, new String[]{"collaterals"});
                for (Collateral coll : asset.getCollaterals()) {
                    mainDebtors.addAll(collManager.getAllMainDebtors(coll));
                }
                for (PartnerLoanRole mainDebtor : mainDebtors) {
                    fetchPartnerRole(mainDebtor);
                    if (!(partnerRole instanceof BoeDebtor)
                            && (mainDebtor.getPartner().getCluid().equals(partnerRole.getPartner().getCluid()))) {
                        UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
                        User user = userManager.findUserById(MethodExecutionContextTreadLocal.get().getUserId());

                        throw new ValidationException(messageId, false,
                                universalLanguageManager.getValue("cscollateral/" + BasicLoan.class.getSimpleName() + "/mainDebtor", user.getLanguageCode()),
                                partnerRoleCaption);
                    }
                }
            }
        }
    }

    /**
     * For composite associations named in roleAttributes, each modified role sets its partner onto
     * the existing role with the same id. The new composite roles are collected first and the
     * existing roles appended after them. Infos for other associations are ignored, and null or
     * empty infos return just the existing roles.
     */
    private List<PartnerRole> refreshActualRoles(Set<PartnerRole> actualRoles, List<AssociationModificationInfo> infos, String... roleAttributes) {
        List<PartnerRole> result = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(infos)) {
            for (AssociationModificationInfo associationModificationInfo : infos) {
                if (isCompositeAssociation(associationModificationInfo, roleAttributes)) {
                    if (CollectionUtils.isNotEmpty(associationModificationInfo.getModifiedCompositeEntities())) {
                        for (BusinessEntityHolder beh : associationModificationInfo.getModifiedCompositeEntities()) {
                            if (beh instanceof PartnerRole) {
                                for (PartnerRole role : actualRoles) {
                                    if ((role.getId() != null) && role.getId().equals(((PartnerRole) beh).getId())) {
                                        role.setPartner(((PartnerRole) beh).getPartner());
                                    }
                                }
                            }
                        }
                    }
                    if (CollectionUtils.isNotEmpty(associationModificationInfo.getNewCompositeEntities())) {
                        for (BusinessEntityHolder beh : associationModificationInfo.getNewCompositeEntities()) {
                            if (beh instanceof PartnerRole) {
                                result.add((PartnerRole) beh);
                            }
                        }
                    }
                }
            }
        }
        result.addAll(actualRoles);
        return result;
    }

    /**
     * Starts from the stored child roles for the given attributes and keeps those with an id that
     * is not among the removed ids of composite associations. For example, stored ids {1,2} with 2
     * removed keep 1. New PartnerRole entities from every info are added regardless of
     * association, while removed ids are taken only from composite ones.
     */
    private Set<PartnerRole> createActualRoles(List<AssociationModificationInfo> infos, PartnerRole partnerRole, String... roleAttributes) {
        Set<PartnerRole> actualRoles = Sets.newHashSet();
        Set<PartnerRole> roles = partnerRoleDescriptionManager.getChildPartnerRoles(partnerRole, roleAttributes);
        List<Object> removedEntityIds = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(infos)) {
            for (AssociationModificationInfo associationModificationInfo : infos) {
                for (BusinessEntityHolder newObject : associationModificationInfo.getNewEntityInfos().keySet()) {
                    if (newObject instanceof PartnerRole) {
                        actualRoles.add((PartnerRole) newObject);
                    }
                }
                if (isCompositeAssociation(associationModificationInfo, roleAttributes) &&
                        CollectionUtils.isNotEmpty(associationModificationInfo.getRemovedEntityIds())) {
                    removedEntityIds.addAll(associationModificationInfo.getRemovedEntityIds());
                }
            }
        }
        for (PartnerRole role : roles) {
            if ((role.getId() != null) && (!removedEntityIds.contains(role.getId()))) {
                actualRoles.add(role);
            }
        }
        return actualRoles;
    }

    /**
     * Allows at most one pre-processed allocate-collaterals response per partner: any existing row
     * with the same partner id raises respPartnerIdMustBeUnique. The entity's partner must be set
     * and stored.
     */
    public void checkPreProcessedAllocateCollateralsResponsePartnerDuplicity(PreProcessedAllocateCollateralsResponse entity) {
        String jpql = "select count(resp.id) from PreProcessedAllocateCollateralsResponse resp where resp.partner.id = :id";
        TypedQuery<Long> query = getEntityManager().createQuery(jpql, Long.class);
        query.setParameter("id", entity.getPartner().getId());

        if (query.getSingleResult() > 0) {
            throw new ValidationException("cscollateral/respPartnerIdMustBeUnique", false);
        }
    }

    /**
     * True when the info's owner-side association field descriptor equals one of roleAttributes. A
     * null info or a null descriptor gives false.
     */
    private boolean isCompositeAssociation(AssociationModificationInfo associationModificationInfo, String... roleAttributes) {
        return (associationModificationInfo != null) &&
                (associationModificationInfo.getAssociationFieldDescriptorOfOwnerEntity() != null) &&
                (Sets.newHashSet(roleAttributes).contains(associationModificationInfo.getAssociationFieldDescriptorOfOwnerEntity()));
    }

    @Override
    public boolean partnerExistWithCluid(String cluid) {

        String jpql = "select count(pr.id) from Partner pr where pr.cluid = :cluid";

        TypedQuery<Long> query = getEntityManager().createQuery(jpql, Long.class);

        query.setParameter("cluid", cluid);

        return query.getSingleResult() > 0;

    }

    /**
     * Existence test limited to organizations; any number of rows counts as existing.
     */
    public boolean organizationExistWithCluid(String cluid) {
        String jpql = "select pr from Organization pr where pr.cluid = ?";
        List<Organization> resultList = runJPQLQuery(jpql, Organization.class, cluid);
        return null != resultList && !resultList.isEmpty();
    }

    /**
     * Existence test limited to persons.
     */
    public boolean personExistWithCluid(String cluid) {
        String jpql = "select pr from Person pr where pr.cluid = ?";
        List<Person> resultList = runJPQLQuery(jpql, Person.class, cluid);
        return null != resultList && !resultList.isEmpty();
    }

    @Override
    public Partner getPartnerByDocumentId(Long documentID) {
        if (documentID == null) {
            return null;
        }

        String jpql = "select partner from Document document left join document.ownerInDms partner where document.id = ?";
        List<Partner> result = runJPQLQuery(jpql, Partner.class, documentID);
        if (!CollectionUtils.isEmpty(result) && result.size() <= 1) {
            return result.get(0);
        }
        return null;
    }

    /**
     * Same owner lookup as getPartnerByDocumentId, for a document object; an unsaved document
     * gives null without a query.
     */
    public Partner getPartnerByDocument(Document document) {
        if (document == null || document.getId() == null) {
            return null;
        }

        String jpql = "select partner from Document document left join document.ownerInDms partner where document.id = ?";
        List<Partner> result = runJPQLQuery(jpql, Partner.class, document.getId());
        if (!CollectionUtils.isEmpty(result) && result.size() <= 1) {
            return result.get(0);
        }
        return null;
    }

    @Override
    public Partner getPartnerByModelingEntityId(Long modelingEntityID) {
        if (modelingEntityID == null) {
            return null;
        }

        String jpql = "select partner from ModelingEntity m left join m.partner partner where m.id = ?";
        List<Partner> result = runJPQLQuery(jpql, Partner.class, modelingEntityID);
        if (!CollectionUtils.isEmpty(result) && result.size() <= 1) {
            return result.get(0);
        }
        return null;
    }

    @Override
    public Person findPersonByPersonalId(String personalId) {
        String jpql = "select pr from Person pr where pr.personalId = ?";
        List<Person> result = runJPQLQuery(jpql, Person.class, personalId);
        if (!CollectionUtils.isEmpty(result) && result.size() <= 1) {
            return result.get(0);
        }
        return null;
    }

    @Override
    public Organization findOrganizationByRegistrationNumber(String registrationNumber) {
        FlushModeType flushMode = getEntityManager().getFlushMode();
        getEntityManager().setFlushMode(FlushModeType.COMMIT);
        String jpql = "select pr from Organization pr where pr.registrationNumber = ?";
        List<Organization> result = runJPQLQuery(jpql, Organization.class, registrationNumber);
        getEntityManager().setFlushMode(flushMode);
        if (!CollectionUtils.isEmpty(result) && result.size() <= 1) {
            return result.get(0);
        }
        return null;
    }

    @Override
    public Partner findByPartnerRole(PartnerRole partnerRole) {
        return runJPQLQueryWithSingleResult("SELECT p FROM PartnerRole pr JOIN pr.partner p WHERE pr=?", Partner.class, partnerRole);

    }

    /**
     * Links an organization to the person it has an "AA" relationship with (case-insensitive), in
     * both directions. Only organizations with a party type are considered, and only the first
     * such relationship in set order. The related person is loaded through loadClient, which can
     * call CRM and throws if CRM does not know the cluid. A related partner that is not a Person
     * leaves the organization unchanged.
     */
    private void checkSelfEmployed(Partner partner, MethodExecutionContext executionContext) {

        if (partner.getPartyType() == null || !(partner instanceof Organization)) {
            return;
        }

        Set<PartnerRelationship> partnerRelationships = partner.getPartnerRelationships();
        String aaRelCluid = null;
        if (partnerRelationships != null) {
            for (PartnerRelationship partnerRelationship : partnerRelationships) {

                if ("AA".equalsIgnoreCase(partnerRelationship.getPartyRelationshipType())) {
                    aaRelCluid = partnerRelationship.getCluid();
                    break;
                }
            }
        }
        if (aaRelCluid == null) {
            return;
        }

        Partner aaPartner = loadClient(aaRelCluid, executionContext);

        if (aaPartner instanceof Person && partner instanceof Organization) {

            Person aaPersonPartner = (Person) aaPartner;
            aaPersonPartner.setSelfEmployer((Organization) partner);
            ((Organization) partner).setPerson(aaPersonPartner);
        }
    }

    @Override
    public PartnerRole fetchPartnerRole(PartnerRole partnerRole) {
        boolean partnerOk = Hibernate.isInitialized(partnerRole.getPartner());
        boolean sjmPartnerOk = Hibernate.isInitialized(partnerRole.getSjmPartner());
        if ((partnerRole.getId() != null) && (!partnerOk || !sjmPartnerOk)) {
            Expression filter = new OperationExpression(new FieldExpression("id"),
                    new ParameterExpression("entityId"), Operator.EQUAL);
            Map<String, Object> params = new HashMap<>();
            params.put("entityId", partnerRole.getId());

            List<Join> joins = Lists.newArrayList();
            if (!partnerOk) {
                joins.add(new Join("partner"));
            }
            if (!sjmPartnerOk) {
                joins.add(new Join("sjmPartner"));
            }

            List<PartnerRole> entities = getCrudManager().findByExpression(
                    PartnerRole.class, filter, null, params, joins, null, null, false);
            if (CollectionUtils.isNotEmpty(entities)) {
                if (!partnerOk) {
                    partnerRole.setPartner(entities.get(0).getPartner());
                }
                if (!sjmPartnerOk) {
                    partnerRole.setSjmPartner(entities.get(0).getSjmPartner());
                }
            }
            return partnerRole;
        }
        return partnerRole;
    }

    /**
     * Returns the entity a role belongs to: the collateral, loan, insurance, deposit, bill of
     * exchange, asset or asset item, depending on the role subtype. The instanceof chain is
     * checked in order and the first match wins. An unknown role id gives null, and a role of an
     * unlisted type is returned itself. When something is found, it is passed to
     * businessEntityManager.getBusinessEntity before being returned.
     */
    public BusinessEntityHolder<Long> fetchRelevantRelatedEntity(Long partnerRoleId) {

        BusinessEntityHolder<Long> result = null;

        PartnerRole partnerRole = find(PartnerRole.class, partnerRoleId);

        if (partnerRole == null) {
            return null;
        } else if (partnerRole instanceof CollateralProvider) {
            CollateralProvider collateralProvider = (CollateralProvider) partnerRole;
            result = collateralProvider.getCollateral();
        } else if (partnerRole instanceof PartnerLoanRole) {
            PartnerLoanRole partnerLoanRole = (PartnerLoanRole) partnerRole;
            result = partnerLoanRole.getLoanOfMainDebtor();
        } else if (partnerRole instanceof InsuranceCompany || partnerRole instanceof InsuranceBeneficiary ||
                partnerRole instanceof PolicyHolder) {
            if (partnerRole instanceof InsuranceCompany) {
                InsuranceCompany insuranceCompany = (InsuranceCompany) partnerRole;
                result = insuranceCompany.getInsurance();
            } else if (partnerRole instanceof InsuranceBeneficiary) {
                InsuranceBeneficiary insuranceBeneficiary = (InsuranceBeneficiary) partnerRole;
                result = insuranceBeneficiary.getInsurance();
            } else {
                PolicyHolder policyHolder = (PolicyHolder) partnerRole;
                result = policyHolder.getInsurance();
            }
        } else if (partnerRole instanceof AccountOwner) {
            AccountOwner accountOwner = (AccountOwner) partnerRole;
            result = accountOwner.getDeposit();
        } else if (partnerRole instanceof DepositBank) {
            DepositBank depositBank = (DepositBank) partnerRole;
            result = depositBank.getDeposit();
        } else if (partnerRole instanceof BoeAval) {
            BoeAval boeAval = (BoeAval) partnerRole;
            result = boeAval.getBillOfExchange();
        } else if (partnerRole instanceof BoeDebtor) {
            BoeDebtor boeDebtor = (BoeDebtor) partnerRole;
            result = boeDebtor.getBillOfExchange();
        } else if (partnerRole instanceof BoeEmitter) {
            BoeEmitter boeEmitter = (BoeEmitter) partnerRole;
            result = boeEmitter.getBillOfExchange();
        } else if (partnerRole instanceof BoeEndorsement) {
            BoeEndorsement boeEndorsement = (BoeEndorsement) partnerRole;
            result = boeEndorsement.getBillOfExchange();
        } else if (partnerRole instanceof BoeRemitter) {
            BoeRemitter boeRemitter = (BoeRemitter) partnerRole;
            result = boeRemitter.getBillOfExchange();
        } else if (partnerRole instanceof FinancialGuaranteeIssuer) {
            FinancialGuaranteeIssuer financialGuaranteeIssuer = (FinancialGuaranteeIssuer) partnerRole;
            result = financialGuaranteeIssuer.getFinancialGuarantee();
        } else if (partnerRole instanceof GuaranteeIssuer) {
            GuaranteeIssuer guaranteeIssuer = (GuaranteeIssuer) partnerRole;
            result = guaranteeIssuer.getGuaranteeAsset();
        } else if (partnerRole instanceof LifeInsCollector) {
            LifeInsCollector lifeInsCollector = (LifeInsCollector) partnerRole;
            result = lifeInsCollector.getLifeInsurance();
        } else if (partnerRole instanceof LifeInsInsuredPerson) {
            LifeInsInsuredPerson lifeInsInsuredPerson = (LifeInsInsuredPerson) partnerRole;
            result = lifeInsInsuredPerson.getLifeInsurance();
        } else if (partnerRole instanceof LifeInsInsuranceCompany) {
            LifeInsInsuranceCompany lifeInsInsuranceCompany = (LifeInsInsuranceCompany) partnerRole;
            result = lifeInsInsuranceCompany.getLifeInsurance();
        } else if (partnerRole instanceof MovableOwner) {
            MovableOwner movableOwner = (MovableOwner) partnerRole;
            result = movableOwner.getMovableAsset();
        } else if (partnerRole instanceof OtherAssetOwner) {
            OtherAssetOwner otherAssetOwner = (OtherAssetOwner) partnerRole;
            result = otherAssetOwner.getOtherAsset();
        } else if (partnerRole instanceof PledgedCompany) {
            PledgedCompany pledgedCompany = (PledgedCompany) partnerRole;
            // Pledged companies point at an asset item, so the item's owning asset is returned;
            // the role must have an item.
            result = pledgedCompany.getOtherAssetItem().getAsset();
        } else if (partnerRole instanceof RealEstatePledger) {
            RealEstatePledger realEstatePledger = (RealEstatePledger) partnerRole;
            result = realEstatePledger.getFunctionalUnit();
        } else if (partnerRole instanceof ReceivableOwner) {
            ReceivableOwner receivableOwner = (ReceivableOwner) partnerRole;
            result = receivableOwner.getReceivableAsset();
        } else if (partnerRole instanceof RecievableSubdebtor) {
            RecievableSubdebtor recievableSubdebtor = (RecievableSubdebtor) partnerRole;
            result = recievableSubdebtor.getReceivableAsset();
        } else if (partnerRole instanceof SecurityCustodian) {
            SecurityCustodian securityCustodian = (SecurityCustodian) partnerRole;
            result = securityCustodian.getSecurities();
        } else if (partnerRole instanceof SecurityEmitter) {
            SecurityEmitter securityEmitter = (SecurityEmitter) partnerRole;
            // A security emitter without an item leaves the result null, so the method returns
            // null for it.
            SecurityAssetItem item = securityEmitter.getSecurityItem();
            if (item != null) {
                result = item;
            }
        } else if (partnerRole instanceof SecurityOwner) {
            SecurityOwner securityOwner = (SecurityOwner) partnerRole;
            result = securityOwner.getSecuritiesToOwner();
        } else if (partnerRole instanceof ThirdPartyPledger) {
            ThirdPartyPledger thirdPartyPledger = (ThirdPartyPledger) partnerRole;
            result = thirdPartyPledger.getThirdPartyPledge().getCollateralAsset();
        } else {
            return partnerRole;
        }

        if (result != null) {
            businessEntityManager.getBusinessEntity(result);
        }

        return result;
    }

    @Override
    public List<PartnerRole> getPartnerRoles(Long partnerId) {

        String jpql = " select role from Partner partner inner join partner.partnerRoles role where partner.id = ? ";

        return runJPQLQuery(jpql, PartnerRole.class, partnerId);
    }

    /**
     * True when any partner carries the ESSO group cluid. The untyped count result is converted
     * through its string form into an Integer.
     */
    public boolean partnerExistsWithEssoCluid(String essoCluid) {

        String jpql = "select count(partner) from Partner partner where  partner.essoGroupCluid = ? ";

        Integer partnerCount = new Integer(runJPQLQuery(jpql, essoCluid).get(0).toString());

        return partnerCount != 0;
    }

    @Override
    public Partner getPartnerByBankCode(String bankCode) {

        CodeElement codeElement = codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/CBCOL_BankCode", bankCode);

        if (codeElement != null) {
            String codeElemDesc = codeElement.getDescription();
            if (codeElemDesc != null) {
                String cluidTag = "CLUID:";
                int cluidTagIndex = codeElemDesc.indexOf(cluidTag);
                if (cluidTagIndex != -1) {
                    int valueEndIndex = codeElemDesc.indexOf(";", cluidTagIndex);
                    String cluid;
                    if (valueEndIndex != -1) {
                        cluid = codeElemDesc.substring(cluidTagIndex + cluidTag.length(), valueEndIndex);
                    } else {
                        cluid = codeElemDesc.substring(cluidTagIndex + cluidTag.length());
                    }

                    cluid = cluid.trim();

                    return getPartner(cluid);
                }
            }
        }
        return null;
    }

    @Override
    public <E extends AuditedEntity<?>> E save(E entity, MethodExecutionContext executionContext) {
        boolean newRecord = entity != null && entity.getId() == null;

        entity = super.save(entity, executionContext);

        if (newRecord && (entity instanceof Partner)) {

            loadClienDataLogger.debug("New partner saved with Id:{} cluid:{}", entity.getId(), ((Partner) entity).getCluid());

        }

        return entity;
    }

    /**
     * Returns the partner of the loan's single main-debtor role, joining the partner and
     * sjmPartner in the same query. DISTINCT collapses duplicates produced by the fetch joins, and
     * more than one role still gives null.
     */
    public Partner getMainDebtor(BasicLoan basicLoan) {
        if (basicLoan == null) {
            return null;
        }
        List<PartnerLoanRole> result = runJPQLQuery("SELECT DISTINCT mainDebtor FROM " +
                        "BasicLoan loan JOIN loan.mainDebtor mainDebtor " +
                        "LEFT JOIN FETCH mainDebtor.partner LEFT JOIN FETCH mainDebtor.sjmPartner " +
                        "WHERE loan = ?",
                PartnerLoanRole.class, basicLoan);
        if (!CollectionUtils.isEmpty(result) && result.size() <= 1) {
            return result.get(0).getPartner();
        }
        return null;
    }

    /**
     * Fills in the missing main-debtor partner of each loan with one query per loan. The flush
     * mode is set to COMMIT so those queries do not flush pending changes, and the previous mode
     * is restored afterwards. Every loan must have a main-debtor role.
     */
    public void fetchmainDebtorOfLoans(List<BasicLoan> loans) {
        FlushModeType flushModeType = getEntityManager().getFlushMode();
        getEntityManager().setFlushMode(FlushModeType.COMMIT);
        for (BasicLoan loan : loans) {
            if (loan.getMainDebtor().getPartner() == null) {
                Partner partner = findByPartnerRole(loan.getMainDebtor());
                loan.getMainDebtor().setPartner(partner);
            }
        }
        getEntityManager().setFlushMode(flushModeType);
    }

    /**
     * Splits whose mainLoanSplit is the given revenue, with each split's loan fetched in the same
     * query.
     */
    public List<RealizationRevenue> getOtherLoanSplits(RealizationRevenue realizationRevenue) {
        final String jpql = "SELECT realizationRevenue FROM RealizationRevenue realizationRevenue " +
                "LEFT JOIN FETCH realizationRevenue.loan loan " +
                "WHERE realizationRevenue.mainLoanSplit=:mainLoanSplit";
        Map<String, Object> params = new HashMap<>();
        params.put("mainLoanSplit", realizationRevenue);
        return runJPQLQuery(jpql, RealizationRevenue.class, params);
    }

    /**
     * DC variant of getOtherLoanSplits.
     */
    public List<DCRealizationRevenue> getDCOtherLoanSplits(DCRealizationRevenue realizationRevenue) {
        final String jpql = "SELECT realizationRevenue FROM DCRealizationRevenue realizationRevenue " +
                "LEFT JOIN FETCH realizationRevenue.loan loan " +
                "WHERE realizationRevenue.mainLoanSplit=:mainLoanSplit";
        Map<String, Object> params = new HashMap<>();
        params.put("mainLoanSplit", realizationRevenue);
        return runJPQLQuery(jpql, DCRealizationRevenue.class, params);
    }

    /**
     * Revenues of a partner with their main split, the loans, assets and partners of both the
     * revenue and its main split fetched in one query.
     */
    public List<RealizationRevenue> getRealizationRevenues(Partner partner) {
        final String jpql = "SELECT realizationRevenue FROM RealizationRevenue realizationRevenue " +
                "LEFT JOIN FETCH realizationRevenue.mainLoanSplit mainLoanSplit " +
                "LEFT JOIN FETCH realizationRevenue.partner partner " +
                "LEFT JOIN FETCH realizationRevenue.loan loan " +
                "LEFT JOIN FETCH realizationRevenue.asset asset " +
                "LEFT JOIN FETCH mainLoanSplit.partner partner " +
                "LEFT JOIN FETCH mainLoanSplit.loan loan " +
                "LEFT JOIN FETCH mainLoanSplit.asset asset " +
                "WHERE realizationRevenue.partner=:partner";
        Map<String, Object> params = new HashMap<>();
        params.put("partner", partner);
        return runJPQLQuery(jpql, RealizationRevenue.class, params);
    }

    /**
     * Company representatives of the organization, via a named parameter.
     */
    public List<CompanyRepresentative> getCompanyRepresentatives(Organization organization) {
        final String jpql = "SELECT cr FROM CompanyRepresentative cr " +
                "WHERE cr.organization=:organization";
        Map<String, Object> params = new HashMap<>();
        params.put("organization", organization);
        return runJPQLQuery(jpql, CompanyRepresentative.class, params);
    }

    /**
     * DC variant of getRealizationRevenues.
     */
    public List<DCRealizationRevenue> getDcRealizationRevenues(Partner partner) {
        final String jpql = "SELECT realizationRevenue FROM DCRealizationRevenue realizationRevenue " +
                "LEFT JOIN FETCH realizationRevenue.mainLoanSplit mainLoanSplit " +
                "LEFT JOIN FETCH realizationRevenue.partner partner " +
                "LEFT JOIN FETCH realizationRevenue.loan loan " +
                "LEFT JOIN FETCH realizationRevenue.asset asset " +
                "LEFT JOIN FETCH mainLoanSplit.partner partner " +
                "LEFT JOIN FETCH mainLoanSplit.loan loan " +
                "LEFT JOIN FETCH mainLoanSplit.asset asset " +
                "WHERE realizationRevenue.partner=:partner";
        Map<String, Object> params = new HashMap<>();
        params.put("partner", partner);
        return runJPQLQuery(jpql, DCRealizationRevenue.class, params);
    }


    /**
     * Loads the partner of a cost-or-revenue entity only when it is not initialized yet. The
     * entity name in the query comes from the runtime class, so each mapped subclass queries its
     * own entity.
     */
    public void fillPartner(CostAndRevenue entity) {
        if (Hibernate.isInitialized(entity.getPartner())) {
            return;
        }
        final String jpql = "SELECT p FROM " + entity.getClass().getSimpleName() + " car JOIN car.partner p WHERE car=? ";
        Partner partner = runJPQLQueryWithSingleResult(jpql, Partner.class, entity);
        entity.setPartner(partner);
    }

    /**
     * DC variant of fillPartner.
     */
    public void fillPartner(DCCostAndRevenue entity) {
        if (Hibernate.isInitialized(entity.getPartner())) {
            return;
        }
        final String jpql = "SELECT p FROM " + entity.getClass().getSimpleName() + " car JOIN car.partner p WHERE car=? ";
        Partner partner = runJPQLQueryWithSingleResult(jpql, Partner.class, entity);
        entity.setPartner(partner);
    }

    @Override
    public RealizationRevenue getRealizationRevenueWithNewEntityManager(Long id) {
        EntityManager em = getCrudManager().getEntityManagerFactory().createEntityManager();
        try {
            return runJPQLQueryWithSingleResult(em, "select distinct rr from RealizationRevenue rr left join fetch rr.otherLoanSplits ols " +
                    "left join fetch ols.partner p where rr.id = ?", RealizationRevenue.class, id);
        } finally {
            try { // to remove just fetched entities from current EntityManager instance
                em.clear();
                em.close();
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }


    @Override
    public DCRealizationRevenue getDCRealizationRevenueWithNewEntityManager(Long id) {
        EntityManager em = getCrudManager().getEntityManagerFactory().createEntityManager();
        try {
            return runJPQLQueryWithSingleResult(em, "select distinct rr from DCRealizationRevenue rr left join fetch rr.otherLoanSplits ols " +
                    "left join fetch ols.partner p where rr.id = ?", DCRealizationRevenue.class, id);
        } finally {
            try { // to remove just fetched entities from current EntityManager instance
                em.clear();
                em.close();
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    /**
     * Binds params as positional parameters in order starting at 1, so ("a", 5) binds ?1 = "a" and
     * ?2 = 5. It returns the single row, and null for zero rows or for more than one.
     */
    private <E extends AuditedEntity<?>> E runJPQLQueryWithSingleResult(EntityManager em, String jpql, Class<E> clazz, Object... params) {
        Assert.notNull(params, "Params must be non null!");
        TypedQuery<E> query = em.createQuery(jpql, clazz);
        for (int pos = 0; pos < params.length; pos++) {
            query.setParameter(pos + 1, params[pos]);
        }
        List<E> resultList = query.getResultList();
        E result = null;
        if (resultList != null && !resultList.isEmpty() && resultList.size() == 1) {
            result = resultList.get(0);
        }
        return result;
    }

    //////////////////////////////////////////////////////////
    // ELNNV
    //////////////////////////////////////////////////////////

    public boolean isCSParticipant(ELNNVParticipant participant) {
        // True when the participant's partner has the cluid held in the defaultCLUIDforCS
        // property. No partner, or an empty property, gives false. If the partner is still lazy
        // and the participant is stored, the participant is reloaded with the partner through
        // ELNNVManager; an unsaved participant with a lazy partner goes on with the reference as
        // it is.
        if (participant == null || participant.getPartner() == null) {
            return false;
        }
        String csCluid = systemPropertyManager.getPropertyValueAsString("cscollateral", "ELNNV", "defaultCLUIDforCS");
        if (StringUtils.isEmpty(csCluid)) {
            return false;
        }

        // this method should be called with fetched partner
        if (!Hibernate.isInitialized(participant.getPartner()) && participant.getId() != null) {
            ELNNVManager elnnvManager = EJBHelper.getInstance().getEjb(ELNNVManager.class);
            participant = elnnvManager.fetchElnnvParticipantWithPartnerOnly(participant.getId());
        }

        if (csCluid.equals(participant.getPartner().getCluid())) {
            return true;
        }
        return false;
    }


    @Override
    public Set<ELNNVParticipant> createELNNVParticipants(RealEstatePledger realEstatePledger) {
        Set<ELNNVParticipant> result = new HashSet<>();
        if (realEstatePledger == null) {
            return result;
        }

        if (realEstatePledger.getId() != null) {
            realEstatePledger = find(RealEstatePledger.class, realEstatePledger.getId());
        }
        Partner partner = null;
        if (realEstatePledger.getPartner() != null && realEstatePledger.getPartner().getId() != null) {
            partner = unproxy(find(Partner.class, realEstatePledger.getPartner().getId()));
        }
        Partner sjmPartner = null;
        if (realEstatePledger.getSjmPartner() != null && realEstatePledger.getSjmPartner().getId() != null) {
            sjmPartner = unproxy(find(Partner.class, realEstatePledger.getSjmPartner().getId()));
        }

        if (partner == null) {
            CadastreRealEstateShareOwner creso1 = null;
            if (realEstatePledger.getCadastreREShare() != null &&
                    realEstatePledger.getCadastreREShare().getShareOwner1() != null &&
                    realEstatePledger.getCadastreREShare().getShareOwner1().getId() != null) {
                creso1 = unproxy(find(CadastreRealEstateShareOwner.class,
                        realEstatePledger.getCadastreREShare().getShareOwner1().getId()));
            }
            CadastreRealEstateShareOwner creso2 = null;
            if (realEstatePledger.getCadastreREShare() != null &&
                    realEstatePledger.getCadastreREShare().getShareOwner2() != null &&
                    realEstatePledger.getCadastreREShare().getShareOwner2().getId() != null) {
                creso2 = unproxy(find(CadastreRealEstateShareOwner.class,
                        realEstatePledger.getCadastreREShare().getShareOwner2().getId()));
            }

            if (creso1 != null) {
                ELNNVParticipant partnerParticipant = createELNNVParticipant(creso1);
                if (partnerParticipant != null) {
                    result.add(partnerParticipant);
                }
            }
            if (creso2 != null) {
                ELNNVParticipant sjmPartnerParticipant = createELNNVParticipant(creso2);
                if (sjmPartnerParticipant != null) {
                    result.add(sjmPartnerParticipant);
                }
            }
        } else {
            if (partner != null) {
                ELNNVParticipant partnerParticipant = createELNNVParticipant(partner);
                if (partnerParticipant != null) {
                    result.add(partnerParticipant);
                }
            }
            if (sjmPartner != null) {
                ELNNVParticipant sjmPartnerParticipant = createELNNVParticipant(sjmPartner);
                if (sjmPartnerParticipant != null) {
                    result.add(sjmPartnerParticipant);
                }
            }
        }

        return result;
    }

    /**
     * Returns a new address filled from the given one through BeanUtils.copyProperties, leaving
     * out the id and the participant and partner links. Copy errors are only logged, so a partly
     * filled address can still be returned. Base audit fields are set on the result.
     */
    private PostalAddress createPostalAddress(PostalAddress postalAddress) {
        if (postalAddress == null) {
            return null;
        }
        PostalAddress result = new PostalAddress();
        try {
            BeanUtils.copyProperties(result, postalAddress,
                    new String[]{"id", "permanentElnnvParticipant", "contactElnnvParticipant", "partner"});
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
        }
        EntityUtil.setBaseFields((AuditedEntity) result);
        return result;
    }

    /**
     * Same pattern as createPostalAddress for phone numbers, leaving out id, participant and
     * partner.
     */
    private PhoneNumber createPhoneNumber(PhoneNumber phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }
        PhoneNumber result = new PhoneNumber();
        try {
            BeanUtils.copyProperties(result, phoneNumber, new String[]{"id", "elnnvParticipant", "partner"});
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
        }
        EntityUtil.setBaseFields((AuditedEntity) result);
        return result;
    }

    /**
     * Same pattern for e-mail addresses.
     */
    private Email createEmail(Email email) {
        if (email == null) {
            return null;
        }
        Email result = new Email();
        try {
            BeanUtils.copyProperties(result, email, new String[]{"id", "elnnvParticipant", "partner"});
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
        }
        EntityUtil.setBaseFields((AuditedEntity) result);
        return result;
    }

    @Override
    public ELNNVParticipant createELNNVParticipant(Partner partner) {
        if (partner == null) {
            return null;
        }
        Object o = null;
        if (partner instanceof Person) {
            o = createELNNVParticipantPerson((Person) partner);
        } else if (partner instanceof Organization) {
            o = createELNNVParticipantOrganization((Organization) partner);
        }

        if (o == null) {
            return null;
        }
        EntityUtil.setBaseFields((AuditedEntity) o);
        ((ELNNVParticipant) o).setLastTransition(ELNNVParticipant.TransitionIds.CREATE.getText());
        ((ELNNVParticipant) o).setPartnerRoleType("PARTI");
        ((ELNNVParticipant) o).setPartner(partner);
        ((ELNNVParticipant) o).setCluid(partner.getCluid());
        ((ELNNVParticipant) o).setObtainedFromCRM(true);
        ((ELNNVParticipant) o).setHasAllData(true);
        ((ELNNVParticipant) o).setPartnerDescription(partner.getDescription());

        for (Contact contact : partner.getContacts()) {
            if (contact != null && contact.getId() != null) {
                if (contact instanceof PostalAddress) {
                    PostalAddress postalAddress = createPostalAddress(find(PostalAddress.class, contact.getId()));
                    if (PostalAddress.AddressTypes.PERMANENT.getText().equals(postalAddress.getAddressType()) &&
                            ((ELNNVParticipant) o).getPermanentPostalAddress() == null) {
                        postalAddress.setPermanentElnnvParticipant((ELNNVParticipant) o);
                        ((ELNNVParticipant) o).setPermanentPostalAddress(postalAddress);
                    }
                }
            }
        }
        return (ELNNVParticipant) o;
    }

    /**
     * Builds a participant from a cadastre share owner. It has no partner link, cluid or
     * addresses, and is flagged as not from CRM and without all data.
     */
    public ELNNVParticipant createELNNVParticipant(CadastreRealEstateShareOwner partner) {
        if (partner == null) {
            return null;
        }
        Object o = null;
        if (partner instanceof CadastreREShareOwnerPerson) {
            o = createELNNVParticipantPerson((CadastreREShareOwnerPerson) partner);
        } else if (partner instanceof CadastreREShareOwnerOrganization) {
            o = createELNNVParticipantOrganization((CadastreREShareOwnerOrganization) partner);
        }

        if (o == null) {
            return null;
        }
        EntityUtil.setBaseFields((AuditedEntity) o);
        ((ELNNVParticipant) o).setLastTransition(ELNNVParticipant.TransitionIds.CREATE.getText());
        ((ELNNVParticipant) o).setPartnerRoleType("PARTI");
        ((ELNNVParticipant) o).setObtainedFromCRM(false);
        ((ELNNVParticipant) o).setHasAllData(false);
        ((ELNNVParticipant) o).setPartnerDescription(partner.getDescription());

        return (ELNNVParticipant) o;
    }

    @Override
    public Boolean contactRegisterRegistrationcheck(Partner partner, ELNNV elnnv, ELNNVParticipant participant) {
        partner = loadClientData(partner, MethodExecutionContextTreadLocal.get());
        boolean isContactRegisterRegistrationNecessary = EJBHelper.getInstance().getEjb(RelevantAlertTypeSettingsManager.class).isContractRegisterRegistrationNecessary(partner.getCluid());

        if (isContactRegisterRegistrationNecessary) {
            createCRAttachment(partner, elnnv, participant);
        }
        return isContactRegisterRegistrationNecessary;
    }

    /**
     * Adds a "CR" attachment with count 1, named from the attachmentDescriptionForCR property and
     * the organization name. It is linked both ways to the participant and added to the ELNNV's
     * attachment list. The partner is reloaded as an Organization, so a person here fails in the
     * cast. Nothing is saved.
     */
    public void createCRAttachment(Partner partner, ELNNV elnnv, ELNNVParticipant participant) {
        String attachmentDescriptionForCR = systemPropertyManager.getPropertyValueAsString("cscollateral", "ELNNV", "attachmentDescriptionForCR");
        Attachment attachment = new Attachment();
        partner = getCrudManager().find(Organization.class, (partner).getId());
        attachment.setName(attachmentDescriptionForCR + " " + ((Organization) partner).getName());
        attachment.setType("CR");
        attachment.setCount(1);
        attachment.setElnnvParticipant(participant);
        participant.setAttachment(attachment);
        attachment.setElnnv(elnnv);
        elnnv.getAttachment().add(attachment);
    }

    /**
     * Person participant from a CRM person: names, degree, birth date and personal ID, with
     * descriptor id "cscollateral/ELNNVParticipantPers". Null gives null.
     */
    public ELNNVParticipantPers createELNNVParticipantPerson(Person person) {
        if (person == null) {
            return null;
        }

        ELNNVParticipantPers result = new ELNNVParticipantPers();
        result.setBusinessEntityDescriptorId("cscollateral/" + result.getClass().getSimpleName());
        result.setForename(person.getForename());
        result.setSurname(person.getSurname());
        result.setDegree(person.getDegree());
        result.setBirthDate(person.getBirthDate());
        result.setPersonalId(person.getPersonalId());

        return result;
    }

    /**
     * Organization participant from a CRM organization, linked to it, with name and registration
     * number.
     */
    public ELNNVParticipantOrg createELNNVParticipantOrganization(Organization organization) {
        if (organization == null) {
            return null;
        }

        ELNNVParticipantOrg result = new ELNNVParticipantOrg();
        result.setBusinessEntityDescriptorId("cscollateral/" + result.getClass().getSimpleName());
        result.setPartner(organization);
        result.setName(organization.getName());
        result.setRegistrationNumber(organization.getRegistrationNumber());

        return result;
    }

    /**
     * Person participant from a cadastre owner; unlike the CRM variant, no birth date is copied.
     */
    public ELNNVParticipantPers createELNNVParticipantPerson(CadastreREShareOwnerPerson person) {
        if (person == null) {
            return null;
        }

        ELNNVParticipantPers result = new ELNNVParticipantPers();
        result.setBusinessEntityDescriptorId("cscollateral/" + result.getClass().getSimpleName());
        result.setForename(person.getForename());
        result.setSurname(person.getSurname());
        result.setDegree(person.getDegree());
        result.setPersonalId(person.getPersonalId());

        return result;
    }

    /**
     * Organization participant from a cadastre owner, without any partner link.
     */
    public ELNNVParticipantOrg createELNNVParticipantOrganization(CadastreREShareOwnerOrganization organization) {
        if (organization == null) {
            return null;
        }

        ELNNVParticipantOrg result = new ELNNVParticipantOrg();
        result.setBusinessEntityDescriptorId("cscollateral/" + result.getClass().getSimpleName());
        result.setName(organization.getName());
        result.setRegistrationNumber(organization.getRegistrationNumber());

        return result;
    }


    /**
     * Overwrites a participant's identity data from a partner. Whether the partner is a person is
     * decided by comparing its descriptor id with the Person descriptor's id, and the participant
     * must be of the matching subtype or the cast fails. The last time, MODIFY transition and
     * cluid are set, and the last user comes from the "userName" MDC entry, which is null when
     * absent. Each permanent address then updates the participant's address in turn, so with
     * several the last one wins.
     */
    public void updateParticipant(ELNNVParticipant participant, Partner partner) {
        BusinessEntityDescriptor businessEntityDesc = businessEntityManager.getBusinessEntity(Person.class);
        boolean isPerson = businessEntityDesc.getId().equals(partner.getBusinessEntityDescriptorId());

        participant.setPartner(partner);
        if (isPerson) {
            ELNNVParticipantPers participantPerson = (ELNNVParticipantPers) participant;
            Person person = (Person) partner;
            participantPerson.setSurname(person.getSurname());
            participantPerson.setForename(person.getForename());
            participantPerson.setBirthDate(person.getBirthDate());
            participantPerson.setPersonalId(person.getPersonalId());
        } else {
            ELNNVParticipantOrg participantOrganization = (ELNNVParticipantOrg) participant;
            Organization organization = (Organization) partner;
            participantOrganization.setName(organization.getName());
            participantOrganization.setRegistrationNumber(organization.getRegistrationNumber());
        }
        participant.setPartnerDescription(partner.getDescription());
        participant.setLastTime(new Date());
        participant.setLastTransition(ELNNVParticipant.TransitionIds.MODIFY.getText());
        participant.setLastUser(MDC.get("userName"));
        participant.setCluid(partner.getCluid());

        for (PostalAddress postalAddress : getPermanentPostalAddresses(partner)) {
            if (postalAddress != null) {
                if (PostalAddress.AddressTypes.PERMANENT.getText().equals(postalAddress.getAddressType())) {
                    updatePermanentAddress(participant, postalAddress);
                }
            }
        }
    }

    /**
     * Makes the participant's permanent address mirror the partner's. Null clears it. Without an
     * existing address, a new copy is attached. An existing one is reloaded if stored and
     * overwritten in place, except id and links, so its row is updated rather than replaced.
     */
    private void updatePermanentAddress(ELNNVParticipant participant, PostalAddress partnerAddress) {
        if (null == partnerAddress) {
            participant.setPermanentPostalAddress(null);
            return;
        }
        partnerAddress = find(PostalAddress.class, partnerAddress.getId());
        if (participant.getPermanentPostalAddress() == null) {
            PostalAddress permanentPostalAddress = createPostalAddress(partnerAddress);
            permanentPostalAddress.setPermanentElnnvParticipant(participant);
            participant.setPermanentPostalAddress(permanentPostalAddress);
        } else {
            PostalAddress postalAddress = participant.getPermanentPostalAddress();

            if (participant.getPermanentPostalAddress().getId() != null) {
                postalAddress = find(PostalAddress.class, participant.getPermanentPostalAddress().getId());
            }
            postalAddress.setPermanentElnnvParticipant(participant);
            participant.setPermanentPostalAddress(postalAddress);

            try {
                BeanUtils.copyProperties(postalAddress, partnerAddress,
                        new String[]{"id", "permanentElnnvParticipant", "contactElnnvParticipant", "partner"});
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * E-mail counterpart of updatePermanentAddress: clear on null, attach a copy when missing,
     * otherwise overwrite the existing e-mail in place.
     */
    private void updateEmail(ELNNVParticipant participant, Email partnerEmail) {
        if (null == partnerEmail) {
            participant.setEmail(null);
            return;
        }
        partnerEmail = find(Email.class, partnerEmail.getId());
        if (participant.getEmail() == null) {
            Email email = createEmail(partnerEmail);
            email.setElnnvParticipant(participant);
            participant.setEmail(email);
        } else {
            Email email = participant.getEmail();
            if (participant.getEmail().getId() != null) {
                email = find(Email.class, participant.getEmail().getId());
            }
            email.setElnnvParticipant(participant);
            participant.setEmail(email);

            try {
                BeanUtils.copyProperties(email, partnerEmail, new String[]{"id", "elnnvParticipant", "partner"});
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Phone counterpart of updatePermanentAddress, with the same three cases.
     */
    private void updatePhoneNumber(ELNNVParticipant participant, PhoneNumber partnerPhoneNumber) {
        if (null == partnerPhoneNumber) {
            participant.setPhoneNumber(null);
            return;
        }
        partnerPhoneNumber = find(PhoneNumber.class, partnerPhoneNumber.getId());
        if (participant.getPhoneNumber() == null) {
            PhoneNumber phoneNumber = createPhoneNumber(partnerPhoneNumber);
            phoneNumber.setElnnvParticipant(participant);
            participant.setPhoneNumber(phoneNumber);
        } else {
            PhoneNumber phoneNumber = participant.getPhoneNumber();
            if (participant.getPhoneNumber().getId() != null) {
                phoneNumber = find(PhoneNumber.class, participant.getPhoneNumber().getId());
            }
            phoneNumber.setElnnvParticipant(participant);
            participant.setPhoneNumber(phoneNumber);

            try {
                BeanUtils.copyProperties(phoneNumber, partnerPhoneNumber, new String[]{"id", "elnnvParticipant", "partner"});
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }


    @Override
    public Set<RealEstatePledger> removeSameIdentifiedPledgers(Set<RealEstatePledger> realEstatePledgers) {
        if (realEstatePledgers == null) {
            return null;
        }
        Set<RealEstatePledger> result = new HashSet<>();
        boolean containsAlready = false;
        for (RealEstatePledger pledger : realEstatePledgers) {

            for (RealEstatePledger uniquePledger : result) {
                if (isSameOwner(pledger, uniquePledger)) {
                    containsAlready = true;
                    break;
                }
            }
            if (!containsAlready) {
                result.add(pledger);
            }
            containsAlready = false;
        }
        return result;
    }

    /**
     * Reloads stored arguments, then compares the participant's partner and sjm partner with the
     * pledger's, using the four-argument pairing rules.
     */
    public boolean hasSamePledger(ELNNVParticipant participant, RealEstatePledger pledger) {
        if (participant == null || pledger == null) {
            return false;
        }

        if (participant.getId() != null) {
            participant = find(ELNNVParticipant.class, participant.getId());
        }
        if (pledger.getId() != null) {
            pledger = find(RealEstatePledger.class, pledger.getId());
        }


        return isSameOwner(participant.getPartner(), participant.getSjmPartner(), pledger.getPartner(), pledger.getSjmPartner());
    }

    /**
     * Compares only the participant's partner with the pledger's main partner.
     */
    public boolean hasSamePledgerPartner(ELNNVParticipant participant, RealEstatePledger pledger) {
        if (participant == null || pledger == null) {
            return false;
        }

        if (participant.getId() != null) {
            participant = find(ELNNVParticipant.class, participant.getId());
        }
        if (pledger.getId() != null) {
            pledger = find(RealEstatePledger.class, pledger.getId());
        }

        return isSameOwner(participant.getPartner(), pledger.getPartner());
    }

    /**
     * Compares the participant's partner with the pledger's sjm partner.
     */
    public boolean hasSamePledgerSjmPartner(ELNNVParticipant participant, RealEstatePledger pledger) {
        if (participant == null || pledger == null) {
            return false;
        }

        if (participant.getId() != null) {
            participant = find(ELNNVParticipant.class, participant.getId());
        }
        if (pledger.getId() != null) {
            pledger = find(RealEstatePledger.class, pledger.getId());
        }


        return isSameOwner(participant.getPartner(), pledger.getSjmPartner());
    }


    /**
     * Two partners count as the same owner when both are persons with equal personal IDs or both
     * are organizations with equal registration numbers. Mixed types, nulls and other subtypes
     * give false. Proxies are unwrapped first so the type tests see the real classes.
     */
    public boolean isSameOwner(Partner partner1, Partner partner2) {
        partner1 = unproxy(partner1);
        partner2 = unproxy(partner2);

        if (partner1 == null || partner2 == null) {
            return false;
        }

        if (partner1 instanceof Person) {
            if (partner2 instanceof Person) {
                if (!StringUtils.isEqual(((Person) partner1).getPersonalId(), ((Person) partner2).getPersonalId())) {
                    return false;
                }
            } else {
                return false;
            }
        } else if (partner1 instanceof Organization) {
            if (partner2 instanceof Organization) {
                if (!StringUtils.isEqual(((Organization) partner1).getRegistrationNumber(), ((Organization) partner2).getRegistrationNumber())) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Compares owner pairs (main and sjm partner). With no sjm on either side, the main partners
     * are compared as in the two-argument version, and an sjm on only one side gives false. With
     * both sjm present, only persons as main partners can match. The pairs match either crossed or
     * straight. For example, (P1,P2) vs (P2,P1) and (P1,P2) vs (P1,P2) match, while (P1,P2) vs
     * (P1,P3) does not. If the main IDs are equal but partnerSjm1 is not a Person, the result is
     * false.
     */
    public boolean isSameOwner(Partner partner1, Partner partnerSjm1, Partner partner2, Partner partnerSjm2) {
        partner1 = unproxy(partner1);
        partnerSjm1 = unproxy(partnerSjm1);
        partner2 = unproxy(partner2);
        partnerSjm2 = unproxy(partnerSjm2);

        if (partner1 == null || partner2 == null) {
            return false;
        }
        if (partnerSjm1 == null) {
            if (partnerSjm2 != null) {
                return false;
            }

            if (partner1 instanceof Person) {
                if (partner2 instanceof Person) {
                    if (!StringUtils.isEqual(((Person) partner1).getPersonalId(), ((Person) partner2).getPersonalId())) {
                        return false;
                    }
                } else {
                    return false;
                }
            } else if (partner1 instanceof Organization) {
                if (partner2 instanceof Organization) {
                    if (!StringUtils.isEqual(((Organization) partner1).getRegistrationNumber(), ((Organization) partner2).getRegistrationNumber())) {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        } else {
            if (partnerSjm2 == null) {
                return false;
            }
            if (partner1 instanceof Person) {
                if (partner2 instanceof Person) {
                    if (!StringUtils.isEqual(((Person) partner1).getPersonalId(), ((Person) partner2).getPersonalId())) {
                        if (partnerSjm2 instanceof Person) {
                            if (!StringUtils.isEqual(((Person) partner1).getPersonalId(), ((Person) partnerSjm2).getPersonalId())) {
                                return false;
                            }

                            if (partnerSjm1 instanceof Person) {
                                if (!StringUtils.isEqual(((Person) partnerSjm1).getPersonalId(), ((Person) partner2).getPersonalId())) {
                                    return false;
                                }
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                        return true;
                    } else {
                        if (partnerSjm1 instanceof Person) {
                            if (partnerSjm2 instanceof Person) {
                                if (!StringUtils.isEqual(((Person) partnerSjm1).getPersonalId(), ((Person) partnerSjm2).getPersonalId())) {
                                    return false;
                                }
                                return true;
                            } else {
                                return false;
                            }
                        }


                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Same pairing rules as the all-Partner four-argument version, with cadastre share owners on
     * the right-hand side.
     */
    public boolean isSameOwner(Partner partner1, Partner partnerSjm1, CadastreRealEstateShareOwner partner2, CadastreRealEstateShareOwner partnerSjm2) {
        partner1 = unproxy(partner1);
        partnerSjm1 = unproxy(partnerSjm1);
        partner2 = unproxy(partner2);
        partnerSjm2 = unproxy(partnerSjm2);

        if (partner1 == null) {
            return false;
        }
        if (partner2 == null) {
            return false;
        }

        if (partnerSjm1 == null) {
            if (partnerSjm2 != null) {
                return false;
            }

            if (partner1 instanceof Person) {
                if (partner2 instanceof CadastreREShareOwnerPerson) {
                    if (!StringUtils.isEqual(((Person) partner1).getPersonalId(), ((CadastreREShareOwnerPerson) partner2).getPersonalId())) {
                        return false;
                    }
                } else {
                    return false;
                }
            } else if (partner1 instanceof Organization) {
                if (partner2 instanceof CadastreREShareOwnerOrganization) {
                    if (!StringUtils.isEqual(((Organization) partner1).getRegistrationNumber(), ((CadastreREShareOwnerOrganization) partner2).getRegistrationNumber())) {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        } else {
            if (partnerSjm2 == null) {
                return false;
            }
            if (partner1 instanceof Person) {
                if (partner2 instanceof CadastreREShareOwnerPerson) {
                    if (!StringUtils.isEqual(((Person) partner1).getPersonalId(), ((CadastreREShareOwnerPerson) partner2).getPersonalId())) {
                        if (partnerSjm2 instanceof CadastreREShareOwnerPerson) {
                            if (!StringUtils.isEqual(((Person) partner1).getPersonalId(), ((CadastreREShareOwnerPerson) partnerSjm2).getPersonalId())) {
                                return false;
                            }

                            if (partnerSjm1 instanceof Person) {
                                if (!StringUtils.isEqual(((Person) partnerSjm1).getPersonalId(), ((CadastreREShareOwnerPerson) partner2).getPersonalId())) {
                                    return false;
                                }
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                        return true;
                    } else {
                        if (partnerSjm1 instanceof Person) {
                            if (partnerSjm2 instanceof CadastreREShareOwnerPerson) {
                                if (!StringUtils.isEqual(((Person) partnerSjm1).getPersonalId(), ((CadastreREShareOwnerPerson) partnerSjm2).getPersonalId())) {
                                    return false;
                                }
                                return true;
                            } else {
                                return false;
                            }
                        }


                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Same pairing rules, with cadastre share owners on the left-hand side and CRM partners on the
     * right.
     */
    public boolean isSameOwner(CadastreRealEstateShareOwner partner1, CadastreRealEstateShareOwner partnerSjm1, Partner partner2, Partner partnerSjm2) {
        partner1 = unproxy(partner1);
        partnerSjm1 = unproxy(partnerSjm1);
        partner2 = unproxy(partner2);
        partnerSjm2 = unproxy(partnerSjm2);

        if (partner1 == null) {
            return false;
        }
        if (partner2 == null) {
            return false;
        }

        if (partnerSjm1 == null) {
            if (partnerSjm2 != null) {
                return false;
            }

            if (partner1 instanceof CadastreREShareOwnerPerson) {
                if (partner2 instanceof Person) {
                    if (!StringUtils.isEqual(((CadastreREShareOwnerPerson) partner1).getPersonalId(), ((Person) partner2).getPersonalId())) {
                        return false;
                    }
                } else {
                    return false;
                }
            } else if (partner1 instanceof CadastreREShareOwnerOrganization) {
                if (partner2 instanceof Organization) {
                    if (!StringUtils.isEqual(((CadastreREShareOwnerOrganization) partner1).getRegistrationNumber(), ((Organization) partner2).getRegistrationNumber())) {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        } else {
            if (partnerSjm2 == null) {
                return false;
            }
            if (partner1 instanceof CadastreREShareOwnerPerson) {
                if (partner2 instanceof Person) {
                    if (!StringUtils.isEqual(((CadastreREShareOwnerPerson) partner1).getPersonalId(), ((Person) partner2).getPersonalId())) {
                        if (partnerSjm2 instanceof Person) {
                            if (!StringUtils.isEqual(((CadastreREShareOwnerPerson) partner1).getPersonalId(), ((Person) partnerSjm2).getPersonalId())) {
                                return false;
                            }

                            if (partnerSjm1 instanceof CadastreREShareOwnerPerson) {
                                if (!StringUtils.isEqual(((CadastreREShareOwnerPerson) partnerSjm1).getPersonalId(), ((Person) partner2).getPersonalId())) {
                                    return false;
                                }
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                        return true;
                    } else {
                        if (partnerSjm1 instanceof CadastreREShareOwnerPerson) {
                            if (partnerSjm2 instanceof Person) {
                                if (!StringUtils.isEqual(((CadastreREShareOwnerPerson) partnerSjm1).getPersonalId(), ((Person) partnerSjm2).getPersonalId())) {
                                    return false;
                                }
                                return true;
                            } else {
                                return false;
                            }
                        }


                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Same pairing rules with cadastre share owners on both sides.
     */
    public boolean isSameOwner(CadastreRealEstateShareOwner partner1, CadastreRealEstateShareOwner partnerSjm1, CadastreRealEstateShareOwner partner2, CadastreRealEstateShareOwner partnerSjm2) {
        partner1 = unproxy(partner1);
        partnerSjm1 = unproxy(partnerSjm1);
        partner2 = unproxy(partner2);
        partnerSjm2 = unproxy(partnerSjm2);

        if (partner1 == null) {
            return false;
        }
        if (partner2 == null) {
            return false;
        }

        if (partnerSjm1 == null) {
            if (partnerSjm2 != null) {
                return false;
            }

            if (partner1 instanceof CadastreREShareOwnerPerson) {
                if (partner2 instanceof CadastreREShareOwnerPerson) {
                    if (!StringUtils.isEqual(((CadastreREShareOwnerPerson) partner1).getPersonalId(), ((CadastreREShareOwnerPerson) partner2).getPersonalId())) {
                        return false;
                    }
                } else {
                    return false;
                }
            } else if (partner1 instanceof CadastreREShareOwnerOrganization) {
                if (partner2 instanceof CadastreREShareOwnerOrganization) {
                    if (!StringUtils.isEqual(((CadastreREShareOwnerOrganization) partner1).getRegistrationNumber(), ((CadastreREShareOwnerOrganization) partner2).getRegistrationNumber())) {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        } else {
            if (partnerSjm2 == null) {
                return false;
            }
            if (partner1 instanceof CadastreREShareOwnerPerson) {
                if (partner2 instanceof CadastreREShareOwnerPerson) {
                    if (!StringUtils.isEqual(((CadastreREShareOwnerPerson) partner1).getPersonalId(), ((CadastreREShareOwnerPerson) partner2).getPersonalId())) {
                        if (partnerSjm2 instanceof CadastreREShareOwnerPerson) {
                            if (!StringUtils.isEqual(((CadastreREShareOwnerPerson) partner1).getPersonalId(), ((CadastreREShareOwnerPerson) partnerSjm2).getPersonalId())) {
                                return false;
                            }

                            if (partnerSjm1 instanceof CadastreREShareOwnerPerson) {
                                if (!StringUtils.isEqual(((CadastreREShareOwnerPerson) partnerSjm1).getPersonalId(), ((CadastreREShareOwnerPerson) partner2).getPersonalId())) {
                                    return false;
                                }
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                        return true;
                    } else {
                        if (partnerSjm1 instanceof CadastreREShareOwnerPerson) {
                            if (partnerSjm2 instanceof CadastreREShareOwnerPerson) {
                                if (!StringUtils.isEqual(((CadastreREShareOwnerPerson) partnerSjm1).getPersonalId(), ((CadastreREShareOwnerPerson) partnerSjm2).getPersonalId())) {
                                    return false;
                                }
                                return true;
                            } else {
                                return false;
                            }
                        }


                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }


    @Override
    public boolean isSameOwner(RealEstatePledger realEstatePledger1, RealEstatePledger realEstatePledger2) {
        if (realEstatePledger2 == null || realEstatePledger1 == null) {
            return false;
        }

        if (realEstatePledger1.getPartner() != null && realEstatePledger2.getPartner() != null) {
            return isSameOwner(realEstatePledger1.getPartner(), realEstatePledger1.getSjmPartner(), realEstatePledger2.getPartner(), realEstatePledger2.getSjmPartner());
        } else if (realEstatePledger1.getPartner() == null && realEstatePledger1.getCadastreREShare() != null &&
                realEstatePledger2.getPartner() != null) {
            return isSameOwner(realEstatePledger1.getCadastreREShare().getShareOwner1(), realEstatePledger1.getCadastreREShare().getShareOwner2(), realEstatePledger2.getPartner(), realEstatePledger2.getSjmPartner());
        } else if (realEstatePledger1.getPartner() != null && realEstatePledger2.getPartner() == null &&
                realEstatePledger2.getCadastreREShare() != null) {
            return isSameOwner(realEstatePledger1.getPartner(), realEstatePledger1.getSjmPartner(), realEstatePledger2.getCadastreREShare().getShareOwner1(), realEstatePledger2.getCadastreREShare().getShareOwner2());
        } else if (realEstatePledger1.getPartner() == null && realEstatePledger1.getCadastreREShare() != null &&
                realEstatePledger2.getPartner() == null && realEstatePledger2.getCadastreREShare() != null) {
            return isSameOwner(realEstatePledger1.getCadastreREShare().getShareOwner1(), realEstatePledger1.getCadastreREShare().getShareOwner2(), realEstatePledger2.getCadastreREShare().getShareOwner1(), realEstatePledger2.getCadastreREShare().getShareOwner2());
        }
        return false;
    }

    /**
     * Returns the real object behind a Hibernate proxy. getImplementation initializes the proxy if
     * needed, so the instanceof tests in the comparisons see Person or Organization rather than
     * the proxy class.
     */
    private <T> T unproxy(T entity) {
        if (entity == null) {
            return null;
        }
        if (entity instanceof HibernateProxy) {
            entity = (T) ((HibernateProxy) entity).getHibernateLazyInitializer().getImplementation();
        }
        return entity;
    }

    /**
     * A person participant and a cadastre person match on personal ID, and an organization
     * participant and a cadastre organization match on registration number. All other combinations
     * give false.
     */
    public boolean isSameOwner(ELNNVParticipant partner1, CadastreRealEstateShareOwner partner2) {
        partner1 = unproxy(partner1);
        partner2 = unproxy(partner2);

        if (partner1 == null || partner2 == null) {
            return false;
        }

        if (partner1 instanceof ELNNVParticipantPers) {
            if (partner2 instanceof CadastreREShareOwnerPerson) {
                if (!StringUtils.isEqual(((ELNNVParticipantPers) partner1).getPersonalId(), ((CadastreREShareOwnerPerson) partner2).getPersonalId())) {
                    return false;
                }
            } else {
                return false;
            }
        } else if (partner1 instanceof ELNNVParticipantOrg) {
            if (partner2 instanceof CadastreREShareOwnerOrganization) {
                if (!StringUtils.isEqual(((ELNNVParticipantOrg) partner1).getRegistrationNumber(), ((CadastreREShareOwnerOrganization) partner2).getRegistrationNumber())) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Same rule between a participant and a CRM partner.
     */
    public boolean isSameOwner(ELNNVParticipant partner1, Partner partner2) {
        partner1 = unproxy(partner1);
        partner2 = unproxy(partner2);

        if (partner1 == null || partner2 == null) {
            return false;
        }

        if (partner1 instanceof ELNNVParticipantPers) {
            if (partner2 instanceof Person) {
                if (!StringUtils.isEqual(((ELNNVParticipantPers) partner1).getPersonalId(), ((Person) partner2).getPersonalId())) {
                    return false;
                }
            } else {
                return false;
            }
        } else if (partner1 instanceof ELNNVParticipantOrg) {
            if (partner2 instanceof Organization) {
                if (!StringUtils.isEqual(((ELNNVParticipantOrg) partner1).getRegistrationNumber(), ((Organization) partner2).getRegistrationNumber())) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean isSameOwner(Partner partner1, CadastreRealEstateShareOwner partner2) {
        partner1 = unproxy(partner1);
        partner2 = unproxy(partner2);

        if (partner1 == null || partner2 == null) {
            return false;
        }

        if (partner1 instanceof Person) {
            if (partner2 instanceof CadastreREShareOwnerPerson) {
                if (!StringUtils.isEqual(((Person) partner1).getPersonalId(), ((CadastreREShareOwnerPerson) partner2).getPersonalId())) {
                    return false;
                }
            } else {
                return false;
            }
        } else if (partner1 instanceof Organization) {
            if (partner2 instanceof CadastreREShareOwnerOrganization) {
                if (!StringUtils.isEqual(((Organization) partner1).getRegistrationNumber(), ((CadastreREShareOwnerOrganization) partner2).getRegistrationNumber())) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean isSameOwner(ELNNVParticipant partner1, ELNNVParticipant partner2) {
        partner1 = unproxy(partner1);
        partner2 = unproxy(partner2);

        if (partner1 == null || partner2 == null) {
            return false;
        }

        if (partner1 instanceof ELNNVParticipantPers) {
            if (partner2 instanceof ELNNVParticipantPers) {
                if (!StringUtils.isEqual(((ELNNVParticipantPers) partner1).getPersonalId(), ((ELNNVParticipantPers) partner2).getPersonalId())) {
                    return false;
                }
            } else {
                return false;
            }
        } else if (partner1 instanceof ELNNVParticipantOrg) {
            if (partner2 instanceof ELNNVParticipantOrg) {
                if (!StringUtils.isEqual(((ELNNVParticipantOrg) partner1).getRegistrationNumber(), ((ELNNVParticipantOrg) partner2).getRegistrationNumber())) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Same rule between two cadastre share owners.
     */
    public boolean isSameOwner(CadastreRealEstateShareOwner partner1, CadastreRealEstateShareOwner partner2) {
        partner1 = unproxy(partner1);
        partner2 = unproxy(partner2);

        if (partner1 == null || partner2 == null) {
            return false;
        }

        if (partner1 instanceof CadastreREShareOwnerPerson) {
            if (partner2 instanceof CadastreREShareOwnerPerson) {
                if (!StringUtils.isEqual(((CadastreREShareOwnerPerson) partner1).getPersonalId(), ((CadastreREShareOwnerPerson) partner2).getPersonalId())) {
                    return false;
                }
            } else {
                return false;
            }
        } else if (partner1 instanceof CadastreREShareOwnerOrganization) {
            if (partner2 instanceof CadastreREShareOwnerOrganization) {
                if (!StringUtils.isEqual(((CadastreREShareOwnerOrganization) partner1).getRegistrationNumber(), ((CadastreREShareOwnerOrganization) partner2).getRegistrationNumber())) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean isRxRating(FscsClientRating fscsClientRating) {
        if (fscsClientRating == null) {
            return false;
        }

        String rating = fscsClientRating.getClientRating();
        return StringUtils.isNotEmpty(rating) && RX_RATINGS.contains(rating);
    }


    public boolean isCSPartner(PartnerRole partnerRole) {
        // Same CS test as isCSParticipant, for a role. If the role's partner is still lazy and the
        // role is stored, the partner is queried and written back onto the given role.
        if (partnerRole == null || partnerRole.getPartner() == null) {
            return false;
        }
        String csCluid = systemPropertyManager.getPropertyValueAsString("cscollateral", "ELNNV", "defaultCLUIDforCS");
        if (StringUtils.isEmpty(csCluid)) {
            return false;
        }

        // this method should be called with fetched partner
        if (!Hibernate.isInitialized(partnerRole.getPartner()) && partnerRole.getId() != null) {
            partnerRole.setPartner(findByPartnerRole(partnerRole));
        }

        if (csCluid.equals(partnerRole.getPartner().getCluid())) {
            return true;
        }
        return false;
    }

    /**
     * Builds an unsaved syndication role ("SYNDP") with no percentage, linked to the collateral
     * when one is given. For CS, the partner with the defaultCLUIDforCS cluid becomes the partner
     * and the role is marked as agent. If no stored partner has that cluid, the partner and
     * description stay null but the agent flag is still set.
     */
    public SyndicationPartner createSyndicationPartner(boolean isCS, Collateral collateral) {
        SyndicationPartner result = new SyndicationPartner();
        EntityUtil.setBaseFields(result);
        result.setPartnerRoleType("SYNDP");
        result.setSyndicationPercentage(null);
        if (collateral != null) {
            result.setConnectedEntiyDesc(collateral.getDescription());
            result.setCollateral(collateral);
        }
        result.setSyndicationAgent(false);
        if (isCS) {
            String csCluid = systemPropertyManager.getPropertyValueAsString("cscollateral", "ELNNV", "defaultCLUIDforCS");
            Partner csPartner = csCluid != null ? getPartner(csCluid) : null;
            result.setPartner(csPartner);
            result.setPartnerDescription(csPartner != null ? csPartner.getDescription() : null);
            result.setSyndicationAgent(true);
        }
        return result;
    }

    @Override
    public void actualizeSyndicationPartner(SyndicationPartner syndicationPartner, Collateral collateral) {
        if (syndicationPartner == null || collateral == null) {
            return;
        }

        syndicationPartner.setPartnerRoleType("SYNDP");
        syndicationPartner.setConnectedEntiyDesc(collateral.getDescription());
        syndicationPartner.setPartnerDescription(syndicationPartner.getPartner().getDescription());
    }

    /**
     * Returns the first syndication partner of the collateral that is the CS partner. isCSPartner
     * may load and set each role's partner along the way.
     */
    public SyndicationPartner getCSSyndicationPartner(Collateral collateral) {
        if (collateral == null || collateral.getSyndicationPartners() == null) {
            return null;
        }

        for (SyndicationPartner syndicationPartner : collateral.getSyndicationPartners()) {
            if (isCSPartner(syndicationPartner)) {
                return syndicationPartner;
            }
        }
        return null;
    }

    /**
     * True when any syndication partner of the collateral has the partner's cluid; each
     * syndication partner must have a partner.
     */
    public boolean hasSyndicationPartner(Partner partner, Collateral collateral) {
        if (collateral == null || collateral.getSyndicationPartners() == null || partner == null || partner.getCluid() == null) {
            return false;
        }

        String cluid = partner.getCluid();
        for (SyndicationPartner syndicationPartner : collateral.getSyndicationPartners()) {
            if (cluid.equals(syndicationPartner.getPartner().getCluid())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns an unsaved future owner with empty phone, permanent address, contact address and id
     * card attached. The two addresses are typed from the enum constants' toString.
     */
    public FutureOwner createFutureOwner() {
        FutureOwner futureOwner = new FutureOwner();
        EntityUtil.setBaseFields(futureOwner);

        PhoneNumber phoneNumber = new PhoneNumber();
        futureOwner.setPhoneNumber(phoneNumber);

        PostalAddress permAddress = new PostalAddress();
        permAddress.setAddressType(PostalAddress.AddressTypes.PERMANENT.toString());
        futureOwner.setPermanentPostalAddress(permAddress);

        PostalAddress postalAddress = new PostalAddress();
        postalAddress.setAddressType(PostalAddress.AddressTypes.CONTACT.toString());
        futureOwner.setContactPostalAddress(postalAddress);

        IdCard idCard = new IdCard();
        futureOwner.setIdCard(idCard);

        return futureOwner;
    }

    @Override
    public boolean hasActiveProduct(Partner partner) {
        return (isMainDebtorOfActiveLoan(partner)
                || isCoDebtorOfActiveLoan(partner)
                || isSyndicationAgentOfActiveLoan(partner)
                || isSyndicationMemberOfActiveLoan(partner));
    }

    /**
     * Counts roles of the partner on loans in state "active" through the borrower association.
     */
    private boolean isCoDebtorOfActiveLoan(Partner partner) {
        String queryString =
                "select count (plr.id) from PartnerLoanRole plr inner join plr.loanOfBorrower " +
                        "where plr.loanOfBorrower.state = :loanState and plr.partner.id = :id";
        TypedQuery<Long> query = getEntityManager().createQuery(queryString, Long.class);
        query.setParameter("id", partner.getId());
        query.setParameter("loanState", "active");
        Long activeLoanCount = query.getSingleResult();
        return activeLoanCount > 0;
    }

    /**
     * Counts roles of the partner on loans in state "active" through the main-debtor association.
     */
    private boolean isMainDebtorOfActiveLoan(Partner partner) {
        String queryString =
                "select count (plr.id) from PartnerLoanRole plr inner join plr.loanOfMainDebtor " +
                        "where plr.loanOfMainDebtor.state = :loanState and plr.partner.id = :id";
        TypedQuery<Long> query = getEntityManager().createQuery(queryString, Long.class);
        query.setParameter("id", partner.getId());
        query.setParameter("loanState", "active");
        Long activeLoanCount = query.getSingleResult();
        return activeLoanCount > 0;
    }

    /**
     * Counts active-loan links whose collateral has the partner as syndication agent.
     */
    private boolean isSyndicationAgentOfActiveLoan(Partner partner) {
        String queryString =
                "select count (link.id) from LoanCollateralLink link inner join link.collateral inner join " +
                        "link.loan inner join link.collateral.syndicationAgent sa where link.loan.state = :loanState and " +
                        "sa.partner.id = :id";
        TypedQuery<Long> query = getEntityManager().createQuery(queryString, Long.class);
        query.setParameter("id", partner.getId());
        query.setParameter("loanState", "active");
        Long activeLoanCount = query.getSingleResult();
        return activeLoanCount > 0;
    }

    /**
     * Counts active-loan links whose collateral lists the partner among its syndication partners.
     */
    private boolean isSyndicationMemberOfActiveLoan(Partner partner) {
        String queryString =
                "select count (link.id) from LoanCollateralLink link inner join link.collateral inner join " +
                        "link.loan inner join link.collateral.syndicationPartners sp where link.loan.state = :loanState and " +
                        "sp.partner.id = :id";
        TypedQuery<Long> query = getEntityManager().createQuery(queryString, Long.class);
        query.setParameter("id", partner.getId());
        query.setParameter("loanState", "active");
        Long activeLoanCount = query.getSingleResult();
        return activeLoanCount > 0;
    }

    @Override
    public boolean hasValidPartnerRoleOnActiveCollateralAsset(Partner partner) {
        Long activeCollateralCount = 0L;
        HashMap<String, String> tables = PartnerRoleUtils.getAssetPartnerRolesMap();
        for (String table : tables.keySet()) {
            String queryString = "select count (coll.id) from " + table + " partnerRole" +
                    " inner join partnerRole." + tables.get(table) + " asset inner join asset.collaterals coll" +
                    " where coll.state = :collateralState and partnerRole.partner.id = :id ";
            TypedQuery<Long> query = getEntityManager().createQuery(queryString, Long.class);
            query.setParameter("id", partner.getId());
            query.setParameter("collateralState", Collateral.States.ACTIVATED.getText());

            activeCollateralCount += query.getSingleResult();

            if (activeCollateralCount > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasValidPartnerRoleOnActiveInsurance(Partner partner) {
        HashMap<String, String> tables = PartnerRoleUtils.getInsurancePartnerRolesMap();

        for (String table : tables.keySet()) {
            String jpql = "select count (collateral.id) from " +
                    table + " partnerRole inner join partnerRole." + tables.get(table) + " insurance" +
                    " inner join insurance.assets asset inner join asset.collaterals collateral" +
                    " where collateral.state = :collateralState and partnerRole.partner.id = :partnerId";

            TypedQuery<Long> query = getEntityManager().createQuery(jpql, Long.class);
            query.setParameter("collateralState", Collateral.States.ACTIVATED.getText());
            query.setParameter("partnerId", partner.getId());
            if (query.getSingleResult() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isCollateralProviderOnActiveCollateral(Partner partner) {
        String jpql = "select count (collateral.id) from " + CollateralProvider.class.getSimpleName() +
                " provider inner join provider.collateral collateral inner join provider.partner partner" +
                " where collateral.state = :collateralState and partner.id = :partnerId";

        TypedQuery<Long> query = getEntityManager().createQuery(jpql, Long.class);
        query.setParameter("collateralState", Collateral.States.ACTIVATED.getText());
        query.setParameter("partnerId", partner.getId());

        return query.getSingleResult() > 0;
    }

    /**
     * Builds an unsaved loan role of type "LOAMD" for the partner at the given order position. The
     * partner must be non-null because its description is read.
     */
    public PartnerLoanRole createCoDebtor(Partner partner, Integer orderNumber) {
        PartnerLoanRole result = new PartnerLoanRole();
        EntityUtil.setBaseFields(result);
        result.setPartnerRoleType("LOAMD");
        result.setPartner(partner);
        result.setPartnerDescription(partner.getDescription());
        result.setOrd(orderNumber);
        return result;
    }

    @Override
    public List<Partner> getCollateralProviderPartners(Collateral collateral) {
        List<Partner> result = new ArrayList<>();
        if (collateral == null) {
            return result;
        }
        collateral = find(Collateral.class, collateral.getId());
        collateral.getCollateralProviders().size(); // fetch collateralProviders - fill the set
        for (CollateralProvider provider : collateral.getCollateralProviders()) {
            Partner partner = provider.getPartner();
            partner.getCluid();
            result.add(partner);
        }
        return result;
    }

    /**
     * Reloads the role by the id of its unproxied form and returns its partner; a null role gives
     * null.
     */
    public Partner getPartnerByPartnerRole(PartnerRole partnerRole) {
        if (partnerRole == null) {
            return null;
        }

        partnerRole = find(PartnerRole.class, EntityUtil.unproxy(partnerRole).getId());
        partnerRole.getPartner().getId();

        return partnerRole.getPartner();
    }

}
