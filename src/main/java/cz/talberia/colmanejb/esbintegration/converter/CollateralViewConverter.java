/*
 * Builds the outgoing collateral-modelling service view from an internal collaterals view.
 * Response clients, collateral assets, collaterals with their loan allocations, insurances and
 * loans are copied into service objects in that order, and all five lists are set on the view at
 * the end. The wrapping convert creates the view and an entity detach context, runs the main
 * convert, and then detaches the loans that the conversion registered. An optional modeling entity
 * turns on modelled asset statuses and modelled loan changes, and the data projection decides
 * whether detail lists such as evaluations and insurance incomes are filled. A client filter can
 * drop loans and allocations whose main debtor is not among the requested cluids, and empty
 * mandatory fields get fixed placeholder values.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.ClientId;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.ClientRating;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralAllocations;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralAsset;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralAssetId;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralAssetPartnerRole;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralAssetPartnerRoleOrganization;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralAssetPartnerRolePerson;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralAssetPartnerRoles;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralAssetSpecificData;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralAssets;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralProviders;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralType;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.Collaterals;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralsAllocation;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralsView;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.ENAllocateCollateralsAssetModellingStatus;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.ENAllocateCollateralsDataProjection;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.Evaluations;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.InsuranceId;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.InsuranceIds;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.InsuranceIncomes;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.Insurances;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.Loan;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.Loans;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.ObjectFactory;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.OwnershipCertificate;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.PartyId;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.ProductInstanceId;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.RealEstateAssetItems;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.ResponseClient;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.ResponseClients;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.SystemId;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.ThirdPartyPledges;
import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.lifeinsurance.LifeInsuranceAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.other.OtherAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.insurance.InsuranceIncome;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.Overdraft;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman.model.partner.BoeDebtor;
import cz.talberia.colman.model.partner.BoeEndorsement;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.MovableOwner;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.OtherAssetOwner;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.partner.RecievableSubdebtor;
import cz.talberia.colman.model.partner.SecurityOwner;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.AllocationResultProvider;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.allocation.graph.ResultProviderFactory;
import cz.talberia.colmanejb.modeling.EntityDetachContext;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless local bean. Each call builds its own output objects and its own detach context, so the
 * only members shared between calls are the injected managers and the object factory.
 */
@Stateless
@LocalBean
public class CollateralViewConverter extends AbstractConverter {

    /**
     * Receives warnings for unmapped code values, certificate numbers that cannot be parsed and
     * date conversions that fail.
     */
    private static final Logger logger = LoggerFactory.getLogger(CollateralViewConverter.class);

    /**
     * Creates the top-level service objects such as the view, the asset, collateral, loan and
     * insurance lists, the response clients and the client ids. Many nested service objects are
     * created directly with new instead.
     */
    private ObjectFactory objectFactory = new ObjectFactory();

    /**
     * Supplies the allocation result provider that gives the actual allocation result of each
     * collateral for the given modeling entity.
     */
    @EJB
    private ResultProviderFactory resultProviderFactory;

    /**
     * Used to reload each asset by id, to reach the entity manager for the detach context, and to
     * refresh allocation results before they are read.
     */
    @EJB
    private CrudManager crudManager;

    /**
     * Supplies asset modelling statuses, the latest allocation results for floating assets, and
     * modelled changes to loans.
     */
    @EJB
    private ModelingManager modelingManager;

    /**
     * Resolves the partner behind each response client's cluid so that its description can be sent
     * as the short name.
     */
    @EJB
    private PartnerManager partnerManager;

    /**
     * Computes the free collateral value reported for each collateral from its id.
     */
    @EJB
    private CollateralManager collateralManager;

    /**
     * Tells whether an asset is cross-collateralised within the given set of modeling entities.
     */
    @EJB
    private CollateralAssetManager collateralAssetManager;

    /**
     * Converts with no modeling entity and an empty partner set. As a result, every asset is
     * reported as EXISTING, floating-asset values are looked up with a null modeling entity
     * collection, and loans are sent without modelled changes.
     */
    public CollateralsView convert(cz.talberia.colmanejb.modeling.integration.CollateralsView collateralsView, ENAllocateCollateralsDataProjection dataProjection, Set<String> cluidsByRequest, boolean clientFilterUsed) {
        return convert(collateralsView, null, dataProjection, Sets.<Partner>newHashSet(), cluidsByRequest, clientFilterUsed);
    }

    /**
     * Decides whether a loan passes the optional client filter. With the filter off, every loan
     * passes and cluidsByRequest is never read. With it on, a loan passes only when its main
     * debtor has a partner whose cluid is in cluidsByRequest. For example, with requested cluids
     * {A, B}, a loan whose main debtor has cluid A is kept, while a loan with cluid C or with no
     * main debtor is dropped.
     */
    private boolean passFilterByMainDebtor(BasicLoan loan, Set<String> cluidsByRequest, boolean clientFilterUsed) {
        if (clientFilterUsed) {
            if (loan.getMainDebtor() == null || loan.getMainDebtor().getPartner() == null) {
                return false;
            }
            return cluidsByRequest.contains(loan.getMainDebtor().getPartner().getCluid());
        }
        return true;
    }

    /**
     * Fills a fresh view, then detaches the entities the conversion registered. Detaching happens
     * only after the whole fill, so the registered loans stay attached while their fields are
     * still being read.
     */
    public CollateralsView convert(cz.talberia.colmanejb.modeling.integration.CollateralsView collateralsView, ModelingEntity modelingEntity, ENAllocateCollateralsDataProjection dataProjection, Set<Partner> partners, Set<String> cluidsByRequest, boolean clientFilterUsed) {
        CollateralsView view = objectFactory.createCollateralsView();
        EntityDetachContext detachContext = new EntityDetachContext(crudManager.getEntityManager());
        convert(collateralsView, view, modelingEntity, dataProjection, detachContext, partners, cluidsByRequest, clientFilterUsed);
        detachContext.detachEntities();
        return view;
    }

    // Mandatory output fields get a placeholder value when empty
    private String setMandatoryFieldIfNull(String param) {
        if (StringUtils.isEmpty(param)) {
            return "TODO";
        }
        return param;
    }

    /**
     * A null value becomes BigDecimal 0.0, which has scale 1; any other value goes through
     * roundTo4Digits. Callers that wrap this result in roundTo4Digits again apply that rounding a
     * second time.
     */
    private BigDecimal setMandatoryFieldIfNullBD(BigDecimal param) {
        if (param == null) {
            return BigDecimal.valueOf(0.0);
        }
        return NullSafeBigDecimalMethod.roundTo4Digits(param);
    }

    /**
     * A null date becomes 1 January 1900 at midnight in the JVM default time zone. Every field
     * from the month down to the millisecond is set explicitly, so the current time of day from
     * Calendar.getInstance does not leak into the placeholder. The text null is only the label
     * used if that conversion logs a failure. A non-null date is returned unchanged.
     */
    private XMLGregorianCalendar setMandatoryFieldIfNull(XMLGregorianCalendar param) {
        if (param == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, 1900);
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return convertDateToXmlGregorianCalendar(calendar.getTime(), "null");
        }
        return param;
    }

    private CollateralAssetPartnerRole createCollateralAssetPartnerRole(PartnerRole partnerRole) {
        CollateralAssetPartnerRole collateralAssetPartnerRole = new CollateralAssetPartnerRole();

        collateralAssetPartnerRole.setCollateralPartyRoleType(setMandatoryFieldIfNull(getMappedCodeValue(CodeTableMapSystem.CDM, partnerRole, "partnerRoleType", partnerRole.getPartnerRoleType())));
        collateralAssetPartnerRole.setPartyDescription(setMandatoryFieldIfNull(partnerRole.getPartnerDescription()));
        // The sjm partner cluid is copied only when an sjm partner is set, and stays null
        // otherwise.
        collateralAssetPartnerRole.setSjmPartnerCluid(partnerRole.getSjmPartner() != null ? partnerRole.getSjmPartner().getCluid() : null);
        if (partnerRole.getPartner() != null) {
            collateralAssetPartnerRole.setCluid(partnerRole.getPartner().getCluid());
            // The rating block is added only when the partner has an fscs client rating. Without
            // one, the role carries no rating element at all, not even placeholder values.
            if (partnerRole.getPartner().getFscsClientRating() != null) {
                ClientRating clientRating = new ClientRating();
                clientRating.setClientRating(setMandatoryFieldIfNull(getMappedCodeValue(CodeTableMapSystem.CDM, partnerRole.getPartner().getFscsClientRating(), "clientRating", partnerRole.getPartner().getFscsClientRating().getClientRating())));
                clientRating.setRatingDate(setMandatoryFieldIfNull(convertDateToXmlGregorianCalendar(partnerRole.getPartner().getFscsClientRating().getRatingDate(), "CollateralAsset/collaterals/collateralProviders/partner/fscsClientRating/ratingDate")));
                String ratingMethod = getMappedCodeValue(CodeTableMapSystem.CDM, partnerRole.getPartner().getFscsClientRating(), "ratingMethod", partnerRole.getPartner().getFscsClientRating().getRatingMethod());
                ratingMethod = (ratingMethod == null) ? "No rating method":ratingMethod;
                clientRating.setRatingMethod(ratingMethod);
                clientRating.setRatingSegment(setMandatoryFieldIfNull(getMappedCodeValue(CodeTableMapSystem.CDM, partnerRole.getPartner().getFscsClientRating(), "ratingSegment", partnerRole.getPartner().getFscsClientRating().getRatingSegment())));
                collateralAssetPartnerRole.setClientRating(clientRating);
            }
        } else {
            collateralAssetPartnerRole.setCluid("TODO");
        }

        // instanceof is false for null, so a role without a partner falls through both branches
        // and gets no sub-element.
        if (partnerRole.getPartner() instanceof Person) {
            CollateralAssetPartnerRolePerson collateralAssetPartnerRolePerson = new CollateralAssetPartnerRolePerson();
            Person person = (Person) partnerRole.getPartner();
            collateralAssetPartnerRolePerson.setAdditionalDegree(person.getAdditionalDegree());
            collateralAssetPartnerRolePerson.setDegree(person.getDegree());
            collateralAssetPartnerRolePerson.setForename(setMandatoryFieldIfNull(person.getForename()));
            collateralAssetPartnerRolePerson.setSurname(setMandatoryFieldIfNull(person.getSurname()));
            collateralAssetPartnerRole.setCollateralAssetPartnerRolePerson(collateralAssetPartnerRolePerson);
        } else if (partnerRole.getPartner() instanceof Organization) {
            CollateralAssetPartnerRoleOrganization collateralAssetPartnerRoleOrganization = new CollateralAssetPartnerRoleOrganization();
            Organization organization = (Organization) partnerRole.getPartner();
            collateralAssetPartnerRoleOrganization.setName(setMandatoryFieldIfNull(organization.getName()));
            collateralAssetPartnerRole.setCollateralAssetPartnerRoleOrganization(collateralAssetPartnerRoleOrganization);
        }

        return collateralAssetPartnerRole;
    }

    /**
     * Null roles are skipped, so callers can pass optional single roles such as a custodian or a
     * bank directly. Roles are appended without de-duplication, so a partner reachable through
     * several collaterals or roles appears once for each occurrence. The asset's role list must be
     * set before this is called.
     */
    private void addCollateralAssetPartnerRole(CollateralAsset collateralAsset, PartnerRole partnerRole) {
        if (partnerRole != null) {
            collateralAsset.getCollateralAssetPartnerRoles().getCollateralAssetPartnerRole().add(createCollateralAssetPartnerRole(partnerRole));
        }
    }

    /**
     * The four value helpers share one rule. With a null pair, which means a non-floating asset or
     * a floating asset without collaterals, the asset's own stored value is used; otherwise the
     * allocation-derived pair wins. The first element of the pair holds the BCCY amount and the
     * second the plain amount, as filled by the floating-asset lookups.
     */
    private BigDecimal calculateBaseValueBccy(Pair<java.math.BigDecimal, java.math.BigDecimal> nominalValues, cz.talberia.colman.model.collateralsandassets.CollateralAsset asset) {
        if (nominalValues == null) {
            return asset.getBaseValueBCCY();
        }
        return nominalValues.getFirst();
    }

    /**
     * Returns the plain nominal amount, which is the second element of the pair.
     */
    private BigDecimal calculateBaseValue(Pair<java.math.BigDecimal, java.math.BigDecimal> nominalValues, cz.talberia.colman.model.collateralsandassets.CollateralAsset asset) {
        if (nominalValues == null) {
            return asset.getBaseValue();
        }
        return nominalValues.getSecond();
    }

    /**
     * Realizable values come from the acceptable-value pair. The plain amount is its second
     * element.
     */
    private BigDecimal calculateRealizableValue(Pair<java.math.BigDecimal, java.math.BigDecimal> acceptableValues, cz.talberia.colman.model.collateralsandassets.CollateralAsset asset) {
        if (acceptableValues == null) {
            return asset.getRealizableValue();
        }
        return acceptableValues.getSecond();
    }

    /**
     * The BCCY realizable value is the first element of the acceptable-value pair.
     */
    private BigDecimal calculateRealizableValueBccy(Pair<java.math.BigDecimal, java.math.BigDecimal> acceptableValues, cz.talberia.colman.model.collateralsandassets.CollateralAsset asset) {
        if (acceptableValues == null) {
            return asset.getRealizableValueBCCY();
        }
        return acceptableValues.getFirst();
    }

    /**
     * Reads the latest allocation result of the collateral within the given modeling entities and
     * returns its nominal values as (BCCY, plain). For example, a result with nominal BCCY 250000
     * and nominal 10000 yields base value BCCY 250000 and base value 10000. When no result exists,
     * both values are zero rather than null, so a floating asset without an allocation is reported
     * with base value 0 instead of its stored base value.
     */
    @SuppressWarnings("unchecked")
    private Pair<BigDecimal, BigDecimal> getNominalValuesForFloatingAsset(Collateral collateral, Collection<ModelingEntity> modelingEntities) {
        CollateralAllocationResult collateralAllocationResult = modelingManager.getLatestAllocationResult(collateral, modelingEntities, CollateralAllocationResult.class);
        if (collateralAllocationResult == null) {
            return new Pair<BigDecimal, BigDecimal>(BigDecimal.ZERO, BigDecimal.ZERO);
        }
        return new Pair<BigDecimal, BigDecimal>(collateralAllocationResult.getNominalValueBCCY(), collateralAllocationResult.getNominalValue());
    }

    /**
     * Uses the same lookup as the nominal helper but returns the acceptable values as (BCCY,
     * plain). The allocation result is queried again here rather than shared, and a missing result
     * again gives two zeros.
     */
    @SuppressWarnings("unchecked")
    private Pair<BigDecimal, BigDecimal> getAcceptableValuesForFloatingAsset(Collateral collateral, Collection<ModelingEntity> modelingEntities) {
        CollateralAllocationResult collateralAllocationResult = modelingManager.getLatestAllocationResult(collateral, modelingEntities, CollateralAllocationResult.class);
        if (collateralAllocationResult == null) {
            return new Pair<BigDecimal, BigDecimal>(BigDecimal.ZERO, BigDecimal.ZERO);
        }
        return new Pair<BigDecimal, BigDecimal>(collateralAllocationResult.getAcceptableValueBCCY(), collateralAllocationResult.getAcceptableValue());
    }

    /**
     * Main conversion. It fills local containers in five passes: response clients, assets,
     * collaterals, insurances and loans. The containers are attached to the view only at the end,
     * so an exception midway leaves the view unchanged. Callers using this overload directly own
     * the detach context and must call detachEntities on it themselves, as the wrapping convert
     * does.
     */
    @SuppressWarnings("unchecked")
    public void convert(cz.talberia.colmanejb.modeling.integration.CollateralsView collateralsView, CollateralsView view, ModelingEntity modelingEntity, ENAllocateCollateralsDataProjection dataProjection, EntityDetachContext detachContext, Set<Partner> partners, Set<String> cluidsByRequest, boolean clientFilterUsed) {
        modelingManager.findByStateAndPartners(DefaultStateMachine.Status.CREATED.name(), partners);
        // The result provider is chosen for the given modeling entity, which may be null.
        AllocationResultProvider resultProvider = resultProviderFactory.getResultProvider(modelingEntity);
        CollateralAssets collateralAssets = objectFactory.createCollateralAssets();
        Collaterals collaterals = objectFactory.createCollaterals();
        Loans loans = objectFactory.createLoans();
        Insurances insurances = objectFactory.createInsurances();
        ResponseClients responseClients = objectFactory.createResponseClients();
        // Statuses are loaded only when a modeling entity is given. The map stays null otherwise,
        // and it is read below only under the same non-null condition.
        Map<Long, cz.talberia.colman.model.collateralsandassets.CollateralAsset.AssetStateInModelingsEnum> assetsStatusInModeling = null;
        if (modelingEntity != null) {
            assetsStatusInModeling = modelingManager.getAssetsStatusInModelings(Lists.newArrayList(collateralsView.getAssets()));
        }
        // Each response client keeps the requested cluid and the rounded coverage.
        for (cz.talberia.colmanejb.modeling.integration.CollateralsView.ResponseClient paramResponseClient : collateralsView
                .getResponseClients()) {
            ResponseClient responseClient = objectFactory.createResponseClient();
            responseClient.setClientCoverage(NullSafeBigDecimalMethod.roundTo4Digits(paramResponseClient.getClientCoverage()));
            responseClient.setClientId(objectFactory.createClientId());
            // The short name comes from the partner found by cluid. When no partner is found, the
            // text NPE is sent instead.
            Partner partner = partnerManager.getPartner(paramResponseClient.getCluid());
            responseClient.getClientId().setShortName(partner == null ? "NPE" : partner.getDescription());
            responseClient.getClientId().setCluid(paramResponseClient.getCluid());
            responseClients.getResponseClient().add(responseClient);

        }
        for (cz.talberia.colman.model.collateralsandassets.CollateralAsset collateralAssetParam : collateralsView.getAssets()) {
            // The incoming asset is replaced by the instance the crud manager finds by its id. All
            // later reads of collaterals, roles, valuations and settings use that loaded entity
            // rather than the object held in the view.
            collateralAssetParam = crudManager.find(cz.talberia.colman.model.collateralsandassets.CollateralAsset.class,
                    collateralAssetParam.getId());

            // Floating assets take their values from the latest allocation result
            Pair<java.math.BigDecimal, java.math.BigDecimal> acceptableValues = null;

            // Only a floating asset with at least one collateral gets allocation-based values. The
            // first collateral in iteration order is used, so with several collaterals the choice
            // depends on that collection's ordering. The modeling entity argument is null, not an
            // empty set, when there is no modeling entity.
            if (collateralAssetParam.isFloatingAsset() && !collateralAssetParam.getCollaterals().isEmpty()) {
                Collateral floatingCollateral = collateralAssetParam.getCollaterals().iterator().next();
                acceptableValues = getAcceptableValuesForFloatingAsset(floatingCollateral, modelingEntity == null ? null : Sets.newHashSet(modelingEntity));
            }

            Pair<java.math.BigDecimal, java.math.BigDecimal> nominalValues = null;

            // Uses the same condition and the same first collateral as above, this time to fetch
            // the nominal values.
            if (collateralAssetParam.isFloatingAsset() && !collateralAssetParam.getCollaterals().isEmpty()) {
                Collateral floatingCollateral = collateralAssetParam.getCollaterals().iterator().next();
                nominalValues = getNominalValuesForFloatingAsset(floatingCollateral, modelingEntity == null ? null : Sets.newHashSet(modelingEntity));
            }

            CollateralAsset collateralAsset = new CollateralAsset();
            // The haircut is mandatory, so a null haircut becomes 0.0.
            collateralAsset.setActualHaircut(setMandatoryFieldIfNullBD(collateralAssetParam.getActualHaircut()));
            collateralAsset.setAssetId(setMandatoryFieldIfNull(collateralAssetParam.getAssetId()));
            collateralAsset.setAssetName(collateralAssetParam.getAssetName());
            // For a floating asset, the base values are the allocation nominal values; for any
            // other asset they are the stored base values. Both are rounded after the choice is
            // made.
            collateralAsset.setBaseValue(NullSafeBigDecimalMethod.roundTo4Digits(calculateBaseValue(nominalValues, collateralAssetParam)));
            collateralAsset.setBaseValueBCCY(NullSafeBigDecimalMethod.roundTo4Digits(calculateBaseValueBccy(nominalValues, collateralAssetParam)));
            collateralAsset.setCeilingType(getMappedCodeValue(CodeTableMapSystem.CDM, collateralAssetParam, "ceilingType", collateralAssetParam.getCeilingType()));
            collateralAsset.setCurrency(setMandatoryFieldIfNull(getMappedCodeValue(CodeTableMapSystem.CDM, collateralAssetParam, "currency", collateralAssetParam.getCurrency())));
            collateralAsset.setDescription(collateralAssetParam.getDescription());
            // Optional dates stay null when unset. Only fields wrapped in setMandatoryFieldIfNull
            // get the 1900 placeholder.
            collateralAsset.setDateOfExpectedMonitoring(convertDateToXmlGregorianCalendar(collateralAssetParam.getDateOfExpectedMonitoring(), "CollateralAsset/dateOfExpectedMonitoring"));
            collateralAsset.setDateOfExpectedRevaluation(convertDateToXmlGregorianCalendar(collateralAssetParam.getDateOfExpectedRevaluation(), "CollateralAsset/dateOfExpectedRevaluation"));
            collateralAsset.setDateOfLastEvaluation(convertDateToXmlGregorianCalendar(collateralAssetParam.getDateOfLastEvaluation(), "CollateralAsset/dateOfLastEvaluation"));
            collateralAsset.setDateOfLastMonitoring(convertDateToXmlGregorianCalendar(collateralAssetParam.getDateOfLastMonitoring(), "CollateralAsset/dateOfLastMonitoring"));
            // BooleanUtils.isTrue maps a null Boolean to false, so unset flags are reported as
            // false.
            collateralAsset.setFlagOverrideMaxHaircut(BooleanUtils.isTrue(collateralAssetParam.getFlagOverrideMaxHaircut()));
            collateralAsset.setLimitFixedAmountBCCY(NullSafeBigDecimalMethod.roundTo4Digits(collateralAssetParam.getLimitFixedAmountBCCY()));
            collateralAsset.setLimitPercentage(NullSafeBigDecimalMethod.roundTo4Digits(collateralAssetParam.getLimitPercentage()));
            // Both frequency fields are always sent as empty strings and take no value from the
            // asset.
            collateralAsset.setMonitoringFequency("");
            // Realizable values follow the same floating-asset rule, using the acceptable values
            // of the latest allocation.
            collateralAsset.setRealizableValue(NullSafeBigDecimalMethod.roundTo4Digits(calculateRealizableValue(acceptableValues, collateralAssetParam)));
            collateralAsset.setRealizableValueBCCY(NullSafeBigDecimalMethod.roundTo4Digits(calculateRealizableValueBccy(acceptableValues, collateralAssetParam)));
            collateralAsset.setRevaluationFequency("");
            collateralAsset.setUserSetDateOfMonitoring(convertDateToXmlGregorianCalendar(collateralAssetParam.getUserSetDateOfMonitoring(), "CollateralAsset/userSetDateOfMonitoring"));
            collateralAsset.setUserSetdateOfExpRev(convertDateToXmlGregorianCalendar(collateralAssetParam.getUserSetDateOfExpRev(), "CollateralAsset/userSetDateOfExpRev"));
            collateralAsset.setValidMonitoring(BooleanUtils.isTrue(collateralAssetParam.getValidMonitoring()));
            collateralAsset.setValidValuation(BooleanUtils.isTrue(collateralAssetParam.getValidValuation()));
            collateralAsset.setBusinessDescription(setMandatoryFieldIfNull(collateralAssetParam.getDescription()));

            // Cross-collateral is checked within the current modeling entity only, or within an
            // empty set when there is none.
            Set<ModelingEntity> modelingEntities = new HashSet<ModelingEntity>();
            if (modelingEntity != null) {
                modelingEntities.add(modelingEntity);
            }
            collateralAsset.setCrossCollateral(collateralAssetManager.hasCrossCollateral(collateralAssetParam, modelingEntities));
            ENAllocateCollateralsAssetModellingStatus modelingStatus = null;
            // Without a modeling entity, every asset counts as EXISTING. With one, the status is
            // looked up by asset id, so the map must hold every asset id, because getPDBStatus
            // switches on the value and switching on a null enum throws NullPointerException.
            if (modelingEntity == null) {
                modelingStatus = ENAllocateCollateralsAssetModellingStatus.EXISTING;
            } else {
                modelingStatus = getPDBStatus(assetsStatusInModeling.get(collateralAssetParam.getId()));
            }

            collateralAsset.setModelingStatus(modelingStatus);
            // A fresh role list is set before any role is added, because
            // addCollateralAssetPartnerRole appends to it.
            collateralAsset.setCollateralAssetPartnerRoles(new CollateralAssetPartnerRoles());
            // Collateral providers of every collateral on the asset come first, followed by the
            // type-specific roles chosen below.
            for (Collateral collateralParam : collateralAssetParam.getCollaterals()) {
                for (CollateralProvider collateralProviderParam : collateralParam.getCollateralProviders()) {
                    addCollateralAssetPartnerRole(collateralAsset, collateralProviderParam);
                }
            }
            // Exactly one branch applies, chosen by the asset's runtime type in the order tested.
            // An asset type not listed contributes only its collateral providers.
            if (collateralAssetParam instanceof SecurityAsset) {
                SecurityAsset securityAsset = (SecurityAsset) collateralAssetParam;
                for (SecurityOwner securityOwner : securityAsset.getOwner()) {
                    addCollateralAssetPartnerRole(collateralAsset, securityOwner);
                }
                // The custodian is a single optional role; a null custodian is skipped inside
                // addCollateralAssetPartnerRole.
                addCollateralAssetPartnerRole(collateralAsset, securityAsset.getSecurityCustodian());

            } else if (collateralAssetParam instanceof ReceivableAsset) {
                ReceivableAsset receivableAsset = (ReceivableAsset) collateralAssetParam;
                // The receivable owner is added before the subdebtors, which fixes their order in
                // the output.
                addCollateralAssetPartnerRole(collateralAsset, receivableAsset.getOwner());
                for (RecievableSubdebtor receivablesSubdebtor : receivableAsset.getSubdebtors()) {
                    addCollateralAssetPartnerRole(collateralAsset, receivablesSubdebtor);
                }
            } else if (collateralAssetParam instanceof OtherAsset) {
                OtherAsset otherAsset = (OtherAsset) collateralAssetParam;
                for (OtherAssetOwner otherAssetOwner : otherAsset.getOtherAssetOwners()) {
                    addCollateralAssetPartnerRole(collateralAsset, otherAssetOwner);
                }
            } else if (collateralAssetParam instanceof MovableAsset) {
                MovableAsset movableAsset = (MovableAsset) collateralAssetParam;
                for (MovableOwner movableOwner : movableAsset.getAssetOwners()) {
                    addCollateralAssetPartnerRole(collateralAsset, movableOwner);
                }
            } else if (collateralAssetParam instanceof LifeInsuranceAsset) {
                LifeInsuranceAsset lifeInsuranceAsset = (LifeInsuranceAsset) collateralAssetParam;
                // Each of the three life insurance roles is optional and is skipped when null.
                addCollateralAssetPartnerRole(collateralAsset, lifeInsuranceAsset.getBlockedAt());
                addCollateralAssetPartnerRole(collateralAsset, lifeInsuranceAsset.getBlockedFor());
                addCollateralAssetPartnerRole(collateralAsset, lifeInsuranceAsset.getInsured());
            } else if (collateralAssetParam instanceof GuaranteeAsset) {
                GuaranteeAsset guaranteeAsset = (GuaranteeAsset) collateralAssetParam;
                if (guaranteeAsset.getGuaranteeIssuer() != null) {
                    addCollateralAssetPartnerRole(collateralAsset, guaranteeAsset.getGuaranteeIssuer());
                }
            } else if (collateralAssetParam instanceof DepositAsset) {
                DepositAsset depositAsset = (DepositAsset) collateralAssetParam;
                // The account owner is added before the bank, and either one is skipped when null.
                addCollateralAssetPartnerRole(collateralAsset, depositAsset.getAccountOvner());
                addCollateralAssetPartnerRole(collateralAsset, depositAsset.getBank());
            } else if (collateralAssetParam instanceof BillOfExchangeAsset) {
                BillOfExchangeAsset billOfExchangeAsset = (BillOfExchangeAsset) collateralAssetParam;
                // Emitter and remitter come first, then avals, endorsements and debtors in that
                // order.
                addCollateralAssetPartnerRole(collateralAsset, billOfExchangeAsset.getEmitter());
                addCollateralAssetPartnerRole(collateralAsset, billOfExchangeAsset.getRemitter());
                for (BoeAval boeAval : billOfExchangeAsset.getAvals()) {
                    addCollateralAssetPartnerRole(collateralAsset, boeAval);
                }
                for (BoeEndorsement boeEndorsement : billOfExchangeAsset.getEndorsements()) {
                    addCollateralAssetPartnerRole(collateralAsset, boeEndorsement);
                }
                for (BoeDebtor boeDebtor : billOfExchangeAsset.getDebtors()) {
                    addCollateralAssetPartnerRole(collateralAsset, boeDebtor);
                }
            } else if (collateralAssetParam instanceof FinancialGuaranteeAsset) {
                FinancialGuaranteeAsset financialGuaranteeAsset = (FinancialGuaranteeAsset) collateralAssetParam;
                // getIssuers supplies a single role here and is added like the other optional
                // single roles.
                addCollateralAssetPartnerRole(collateralAsset, financialGuaranteeAsset.getIssuers());
            } else if (collateralAssetParam instanceof FunctionalUnit) {
                FunctionalUnit functionalUnit = (FunctionalUnit) collateralAssetParam;
                // Functional units contribute their real estate pledgers as roles.
                for (RealEstatePledger realEstatePledger : functionalUnit.getRealEstatePledgers()) {
                    addCollateralAssetPartnerRole(collateralAsset, realEstatePledger);
                }
            }

            // Evaluations are sent only for the FULL projection. For any other projection, the
            // evaluations element is left unset rather than set to an empty list.
            if (dataProjection == ENAllocateCollateralsDataProjection.FULL) {
                collateralAsset.setEvaluations(new Evaluations());
                for (Evaluation evaluationParam : collateralAssetParam.getValuations()) {
                    cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.Evaluation evaluation = new cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.Evaluation();

                    // Expert id, note and evaluation number exist only on real estate evaluations.
                    // Other evaluation types leave them null.
                    if (evaluationParam instanceof RealEstateEvaluation) {
                        RealEstateEvaluation realEstateEvaluation = (RealEstateEvaluation) evaluationParam;
                        evaluation.setExpertId(realEstateEvaluation.getExpertId());
                        evaluation.setEvaluationNote(realEstateEvaluation.getEvaluationNote());
                        evaluation.setEvaluationNumber(realEstateEvaluation.getEvaluationUniqueCode());
                    }

                    // A null base value becomes 0.0. Any value then goes through roundTo4Digits
                    // twice: once inside setMandatoryFieldIfNullBD and once here.
                    evaluation.setBaseValue(NullSafeBigDecimalMethod.roundTo4Digits(setMandatoryFieldIfNullBD(evaluationParam.getBaseValue())));
                    evaluation.setEvaluationFinishedDate(convertDateToXmlGregorianCalendar(evaluationParam.getEvaluationFinishedDate(), "CollateralAsset/valuations/evaluationFinishedDate"));
                    evaluation.setEvaluationOrderedDate(convertDateToXmlGregorianCalendar(evaluationParam.getEvaluationOrderedDate(), "CollateralAsset/valuations/evaluationOrderedDate"));
                    // An empty reason is sent as OTHER without consulting the code table. A
                    // non-empty reason is mapped, and its raw text is kept if it is unmapped.
                    evaluation.setEvaluationReason(StringUtils.isEmpty(evaluationParam.getEvaluationReason()) ? "OTHER"
                            : getMappedCodeValue(CodeTableMapSystem.CDM, evaluationParam, "evaluationReason", evaluationParam.getEvaluationReason()));
                    evaluation.setEvaluationType(setMandatoryFieldIfNull(getMappedCodeValue(CodeTableMapSystem.CDM, evaluationParam, "evaluationType", evaluationParam.getEvaluationType())));
                    evaluation.setHaircutValue(NullSafeBigDecimalMethod.roundTo4Digits(evaluationParam.getHaircutValue()));
                    evaluation.setSourceSystem(new SystemId());
                    // The source system is P24 exactly when the evaluation's business entity
                    // descriptor id equals the one registered for RealEstateEvaluation, and COLMAN
                    // for every other evaluation. This compares descriptor ids, not the Java type
                    // tested above.
                    evaluation.getSourceSystem().setSystemId(
                            CSCollateralModuleConstant.getDescriptorId(RealEstateEvaluation.class).equals(evaluationParam.getBusinessEntityDescriptorId()) ? "P24" : "COLMAN");
                    collateralAsset.getEvaluations().getEvaluation().add(evaluation);
                }
            }

            if (dataProjection == ENAllocateCollateralsDataProjection.FULL) {
                collateralAsset.setInsurances(new InsuranceIds());
                for (Insurance insuranceParam : collateralAssetParam.getInsurances()) {
                    InsuranceId insurance = new InsuranceId();
                    insurance.setInsuranceContractNumber(setMandatoryFieldIfNull(insuranceParam.getInsuranceContractNumber()));
                    collateralAsset.getInsurances().getInsurance().add(insurance);
                }
            }

            // Only functional units carry specific data. For every other asset type, the specific
            // data element stays unset.
            if (collateralAssetParam instanceof FunctionalUnit) {
                CollateralAssetSpecificData collateralAssetSpecificData = new CollateralAssetSpecificData();
                FunctionalUnit functionalUnitParam = (FunctionalUnit) collateralAssetParam;
                cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.FunctionalUnit functionalUnit = new cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.FunctionalUnit();

                // Building and registry numbers are copied only when present, and the registry
                // number is sent as text.
                if (functionalUnitParam.getBuildingNumber() != null) {
                    functionalUnit.setBuildingNumber(functionalUnitParam.getBuildingNumber());
                }

                functionalUnit.setCity(setMandatoryFieldIfNull(functionalUnitParam.getCity()));
                functionalUnit.setCountry(getMappedCodeValue(CodeTableMapSystem.CDM, functionalUnitParam, "country", functionalUnitParam.getCountry()));
                functionalUnit.setRegion(setMandatoryFieldIfNull(functionalUnitParam.getRegion()));
                if (functionalUnitParam.getRegistryBuildingNumber() != null) {
                    functionalUnit.setRegistryBuildingNumber(functionalUnitParam.getRegistryBuildingNumber().toString());
                }
                functionalUnit.setStreet(functionalUnitParam.getStreet());
                functionalUnit.setZipCode(functionalUnitParam.getZipCode());
                functionalUnit.setUtilizationFu(getMappedCodeValue(CodeTableMapSystem.CDM, functionalUnitParam, "utilizationFu", functionalUnitParam.getUtilizationFu()));
                // HZL eligibility is true unless an active collateral on the unit lacks a final
                // HZL flag of true. A unit with no collaterals, or with only inactive ones, counts
                // as eligible.
                functionalUnit.setHzlEligible(isHZLEligible(functionalUnitParam));

                // Real estate items are sent only for FULL, and items of any other
                // CollateralAssetItem type are skipped.
                if (dataProjection == ENAllocateCollateralsDataProjection.FULL) {
                    functionalUnit.setRealEstateAssetItems(new RealEstateAssetItems());
                    for (CollateralAssetItem collateralAssetItemParam : functionalUnitParam.getAssetItems()) {
                        if (collateralAssetItemParam instanceof RealEstateAssetItem) {
                            cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.RealEstateAssetItem realEstateAssetItem = new cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.RealEstateAssetItem();

                            RealEstateAssetItem realEstateAssetItemParam = (RealEstateAssetItem) collateralAssetItemParam;
                            realEstateAssetItem.setBuildingCondition(setMandatoryFieldIfNull(
                                    getMappedCodeValue(CodeTableMapSystem.CDM, realEstateAssetItemParam, "buildingCondition", realEstateAssetItemParam.getBuildingCondition())));
                            realEstateAssetItem.setBuildingPurpose(setMandatoryFieldIfNull(
                                    getMappedCodeValue(CodeTableMapSystem.CDM, realEstateAssetItemParam, "buildingPurpose", realEstateAssetItemParam.getBuildingPurpose())));
                            realEstateAssetItem.setIsSealed(BooleanUtils.isTrue(realEstateAssetItemParam.getIsSealed()));
                            realEstateAssetItem.setRealEstateType(
                                    setMandatoryFieldIfNull(getMappedCodeValue(CodeTableMapSystem.CDM, realEstateAssetItemParam, "realEstateType", realEstateAssetItemParam.getRealEstateType())));
                            realEstateAssetItem.setRealEstateId(String.valueOf(realEstateAssetItemParam.getRealEstateID()));

                            // The ownership certificate is built only when the item has a property
                            // certificate. Otherwise the item has no certificate element.
                            if (realEstateAssetItemParam.getPropertyCertificate() != null) {
                                OwnershipCertificate ownershipCertificate = new OwnershipCertificate();
                                ownershipCertificate.setCadastreCertificateType(setMandatoryFieldIfNull(getMappedCodeValue(CodeTableMapSystem.CDM, realEstateAssetItemParam.getPropertyCertificate(), "cadastreCertificateType",
                                        realEstateAssetItemParam.getPropertyCertificate().getCadastreCertificateType())));
                                ownershipCertificate.setCadastreTerritory(setMandatoryFieldIfNull(realEstateAssetItemParam.getPropertyCertificate().getCadastreTerritory()));
                                ownershipCertificate.setCity(setMandatoryFieldIfNull(
                                        getMappedCodeValue(CodeTableMapSystem.CDM, realEstateAssetItemParam.getPropertyCertificate(), "city", realEstateAssetItemParam.getPropertyCertificate().getCity())));
                                ownershipCertificate.setCounty(realEstateAssetItemParam.getPropertyCertificate().getCounty() != null
                                        ? setMandatoryFieldIfNull(getMappedCodeValue(CodeTableMapSystem.CDM, realEstateAssetItemParam.getPropertyCertificate(), "county",
                                                realEstateAssetItemParam.getPropertyCertificate().getCounty())) : "");
                                ownershipCertificate.setNote(setMandatoryFieldIfNull(realEstateAssetItemParam.getPropertyCertificate().getNote()));
                                // The origin date is mandatory and falls back to 1 January 1900.
                                ownershipCertificate
                                        .setOwnershipCertOriginDate(setMandatoryFieldIfNull(convertDateToXmlGregorianCalendar(realEstateAssetItemParam.getPropertyCertificate().getOwnershipCertOriginDate(),
                                                "CollateralAsset/FunctionalUnit/assetItems/RealEstateAssetItem/PropertyCertificate/cadastreCertificateType")));
                                ownershipCertificate.setOwnershipCertOriginType(setMandatoryFieldIfNull(realEstateAssetItemParam.getPropertyCertificate().getOwnershipCertOriginType()));
                                // The certificate number is held as text but sent as an integer.
                                // Integer.parseInt accepts only an optional sign and digits, so
                                // 1234 becomes 1234, while 12/3, a value with surrounding spaces,
                                // or one beyond the int range is logged and sent as null. A null
                                // number leaves the field unset without logging.
                                if (realEstateAssetItemParam.getPropertyCertificate().getOwnershipCertificateNumber() != null) {
                                    Integer ownershipCertificateNumber = null;
                                    try {
                                        ownershipCertificateNumber = Integer.parseInt(realEstateAssetItemParam.getPropertyCertificate().getOwnershipCertificateNumber());
                                    } catch (Exception e) {
                                        logger.warn("Cannot set CollateralAsset/FunctionalUnit/assetItems/RealEstateAssetItem/PropertyCertificate/ownershipCertificateNumber!", e);
                                    }
                                    ownershipCertificate.setOwnershipCertificateNumber(ownershipCertificateNumber);
                                }

                                realEstateAssetItem.setOwnershipCertificate(ownershipCertificate);
                            }

                            functionalUnit.getRealEstateAssetItems().getRealEstateAssetItem().add(realEstateAssetItem);
                        }
                    }
                }

                collateralAssetSpecificData.setFunctionalUnit(functionalUnit);
                collateralAsset.setSpecificData(collateralAssetSpecificData);
            }

            // Third party pledges are sent for every projection, unlike evaluations and
            // insurances.
            collateralAsset.setThirdPartyPledges(new ThirdPartyPledges());
            for (ThirdPartyPledge thirdPartyPledgeParam : collateralAssetParam.getThirdPartyPledges()) {
                cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.ThirdPartyPledge thirdPartyPledge = new cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.ThirdPartyPledge();
                // The effectiveness date and valid-to are mandatory and get the 1900 placeholder
                // when missing; the forced effectiveness date stays null.
                thirdPartyPledge.setEffectivenessDate(
                        setMandatoryFieldIfNull(convertDateToXmlGregorianCalendar(thirdPartyPledgeParam.getEffectivenessDate(), "CollateralAsset/thirdPartyPedges/effectivenessDate")));
                thirdPartyPledge.setForcedEffectivenessDate(convertDateToXmlGregorianCalendar(thirdPartyPledgeParam.getForcedEffectivenessDate(), "CollateralAsset/thirdPartyPedges/forcedEffectivenessDate"));
                // A null fixed limit becomes 0.0, while rank and the reduced limits are only
                // rounded and may stay null.
                thirdPartyPledge.setLimitFixedAmountBCCY(NullSafeBigDecimalMethod.roundTo4Digits(setMandatoryFieldIfNullBD(thirdPartyPledgeParam.getLimitFixedAmountBCCY())));
                thirdPartyPledge.setNote(StringUtils.isEmpty(thirdPartyPledgeParam.getNote()) ? "N/A" : thirdPartyPledgeParam.getNote());
                thirdPartyPledge.setRank(NullSafeBigDecimalMethod.roundTo4Digits(thirdPartyPledgeParam.getRank()));
                thirdPartyPledge.setReducedLimitFixedAmount(NullSafeBigDecimalMethod.roundTo4Digits(thirdPartyPledgeParam.getReducedLimitFixedAmount()));
                thirdPartyPledge.setReducedlimitFixedAmountBCCY(NullSafeBigDecimalMethod.roundTo4Digits(thirdPartyPledgeParam.getReducedlimitFixedAmountBCCY()));
                thirdPartyPledge.setValidTo(setMandatoryFieldIfNull(convertDateToXmlGregorianCalendar(thirdPartyPledgeParam.getValidTo(), "CollateralAsset/thirdPartyPedges/validTo")));

                PartyId partyId = new PartyId();
                if (thirdPartyPledgeParam.getThirdPartyPledger() != null) {
                    partyId.setCluid(setMandatoryFieldIfNull(thirdPartyPledgeParam.getThirdPartyPledger().getPartner() != null ? thirdPartyPledgeParam.getThirdPartyPledger().getPartner().getCluid() : null));
                    if (thirdPartyPledgeParam.getThirdPartyPledger().getSjmPartner() != null) {
                        partyId.setSjmPartnerCluid(thirdPartyPledgeParam.getThirdPartyPledger().getSjmPartner().getCluid());
                    }
                } else {
                    partyId.setCluid("TODO");
                }
                thirdPartyPledge.setClient(partyId);

                collateralAsset.getThirdPartyPledges().getThirdPartyPledge().add(thirdPartyPledge);
            }

            // The collateral type block is sent only when the asset has subtype settings;
            // otherwise the type element stays unset.
            CollateralSubtypeSettings collateralSubtypeSettingsParam = collateralAssetParam.getCollateralTypeSettings();
            if (collateralSubtypeSettingsParam != null) {
                CollateralType collateralType = new CollateralType();
                collateralType.setCodeFormDescription(setMandatoryFieldIfNull(collateralSubtypeSettingsParam.getCodeFormDescription()));
                collateralType.setCodeFormDescriptionEN(setMandatoryFieldIfNull(collateralSubtypeSettingsParam.getCodeFormDescriptionEN()));
                collateralType.setCollateralCode(setMandatoryFieldIfNull(collateralSubtypeSettingsParam.getCollateralCode()));
                collateralType.setCollateralForm(setMandatoryFieldIfNull(getMappedCodeValue(CodeTableMapSystem.CDM, collateralSubtypeSettingsParam, "collateralForm", collateralSubtypeSettingsParam.getCollateralForm())));
                collateralType.setElgbMonitoredByFactoringCS(BooleanUtils.isTrue(collateralSubtypeSettingsParam.getElgbMonitoredByFactoringCS()));
                // The eligible guarantor group is reduced to its integer part, because intValue
                // drops the fraction. For example, null gives 0, 2.7 gives 2 and -1.5 gives -1.
                // The result is wrapped back into a BigDecimal with scale 0.
                BigDecimal eligibleGuarantorGroup = collateralSubtypeSettingsParam.getEligibleGuarantorGroup() == null ? BigDecimal.ZERO
                        : collateralSubtypeSettingsParam.getEligibleGuarantorGroup();
                int eligibleGuarantorGroupInt = eligibleGuarantorGroup.intValue();
                collateralType.setEligibleGuarantorGroup(new BigDecimal(eligibleGuarantorGroupInt));
                collateralType.setExternalRegistryNeeded(BooleanUtils.isTrue(collateralSubtypeSettingsParam.getExternalRegistryNeeded()));
                collateralType.setGivenEligibility(BooleanUtils.isTrue(collateralSubtypeSettingsParam.getGivenEligibility()));
                collateralType.setInsuranceNeeded(BooleanUtils.isTrue(collateralSubtypeSettingsParam.getInsuranceNeeded()));
                collateralType.setCollateralClass(setMandatoryFieldIfNull(collateralSubtypeSettingsParam.getCollateralClass()));
                // Numeric settings go through setMandatoryFieldIfNullBD, so nulls are sent as 0.0
                // and other values are rounded. Boolean settings follow the null-as-false rule.
                collateralType.setMaxHaircut(setMandatoryFieldIfNullBD(collateralSubtypeSettingsParam.getMaxHaircut()));
                collateralType.setNotFixedValuation(BooleanUtils.isTrue(collateralSubtypeSettingsParam.getNotFixedValuation()));
                collateralType.setNotValidInsrncHaircutCorr(setMandatoryFieldIfNullBD(collateralSubtypeSettingsParam.getNotValidInsuranceHaircutCorr()));
                collateralType.setNotValidValHaircutCorr(setMandatoryFieldIfNullBD(collateralSubtypeSettingsParam.getNotValidValuationHaircutCorr1()));
                collateralType.setCollateralSubtype(
                        setMandatoryFieldIfNull(getMappedCodeValue(CodeTableMapSystem.CDM, collateralSubtypeSettingsParam, "collateralSubCategory", collateralSubtypeSettingsParam.getCollateralSubCategory())));
                collateralType.setCollateralizationDown(setMandatoryFieldIfNullBD(collateralSubtypeSettingsParam.getCollateralizationDown()));
                collateralType.setCollateralizationUp(setMandatoryFieldIfNullBD(collateralSubtypeSettingsParam.getCollateralizationUp()));
                collateralType.setCrmSubtype(setMandatoryFieldIfNull(collateralSubtypeSettingsParam.getCrmSubtype()));
                collateralType.setCrmType(setMandatoryFieldIfNull(collateralSubtypeSettingsParam.getCrmType()));
                collateralType.setEligibilityApproachIRBA(BooleanUtils.isTrue(collateralSubtypeSettingsParam.getEligibilityApproachIRBA()));
                collateralType.setEligibilityApproachIRBF(BooleanUtils.isTrue(collateralSubtypeSettingsParam.getEligibilityApproachIRBF()));
                collateralType.setEligibilityApproachSTD(BooleanUtils.isTrue(collateralSubtypeSettingsParam.getEligibilityApproachSTD()));
                collateralType.setHc(setMandatoryFieldIfNullBD(collateralSubtypeSettingsParam.getHc()));
                collateralType.setHfx(setMandatoryFieldIfNullBD(collateralSubtypeSettingsParam.getHfx()));
                collateralType.setHzlPercentage(setMandatoryFieldIfNullBD(collateralSubtypeSettingsParam.getHzlPercentage()));
                collateralType.setIdTypCNB(setMandatoryFieldIfNullBD(collateralSubtypeSettingsParam.getIdTypCNB()));
                collateralType.setIsActive(BooleanUtils.isTrue(collateralSubtypeSettingsParam.getIsActive()));
                collateralType.setLgd(setMandatoryFieldIfNullBD(collateralSubtypeSettingsParam.getLgd()));
                collateralType.setPdguarantor(setMandatoryFieldIfNullBD(collateralSubtypeSettingsParam.getPdguarantor()));
                collateralType.setRatRegulatoryCStarStar(setMandatoryFieldIfNullBD(collateralSubtypeSettingsParam.getRatRegulatoryCStarStar()));
                collateralType.setRatRegulatoryFXHaircut(setMandatoryFieldIfNullBD(collateralSubtypeSettingsParam.getRatRegulatoryFXHaircut()));
                collateralType.setRecoveryRate(setMandatoryFieldIfNullBD(collateralSubtypeSettingsParam.getRecoveryRate()));
                collateralType.setReferenceRatio(setMandatoryFieldIfNullBD(collateralSubtypeSettingsParam.getReferenceRatio()));
                collateralType.setResidentialRE(BooleanUtils.isTrue(collateralSubtypeSettingsParam.getResidentialRE()));
                collateralType.setRiskWeight(setMandatoryFieldIfNullBD(collateralSubtypeSettingsParam.getRiskWeight()));
                collateralType.setRwaEligible(BooleanUtils.isTrue(collateralSubtypeSettingsParam.getRwaEligible()));
                // Both validity dates fall back to 1 January 1900 when missing.
                collateralType.setValidFrom(
                        setMandatoryFieldIfNull(convertDateToXmlGregorianCalendar(collateralSubtypeSettingsParam.getValidFrom(), "CollateralAsset/collateralTypeSettings/validFrom")));
                collateralType
                        .setValidTo(setMandatoryFieldIfNull(convertDateToXmlGregorianCalendar(collateralSubtypeSettingsParam.getValidTo(), "CollateralAsset/collateralTypeSettings/validFrom")));
                collateralType.setCollateralType(
                        setMandatoryFieldIfNull(getMappedCodeValue(CodeTableMapSystem.CDM, collateralSubtypeSettingsParam, "collateralCategory", collateralSubtypeSettingsParam.getCollateralCategory())));

                collateralAsset.setType(collateralType);
            }

            collateralAssets.getCollateralAsset().add(collateralAsset);
        }
        // Each collateral gets its loan allocations from the provider's actual result, filtered by
        // each loan's main debtor, followed by its own fields and providers.
        for (Collateral collateralParam : collateralsView.getCollaterals()) {
            cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.Collateral collateral = new cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.Collateral();
            CollateralAllocationResult collateralAllocationResult = resultProvider.getActualResult(collateralParam);

            // Allocations are emitted only when an actual result with a loan asset collection
            // exists; otherwise the allocations element is left unset. A result whose loans all
            // fail the client filter still gets an empty allocations list.
            if (collateralAllocationResult != null && collateralAllocationResult.getLoanAsset() != null) {
                collateral.setCollateralAllocations(new CollateralAllocations());
                // The result is refreshed from the database before its loan assets are read, so
                // the allocations reflect the stored state and any unflushed in-memory changes to
                // it are discarded. JPA refresh requires the result to be managed by this entity
                // manager.
                crudManager.getEntityManager().refresh(collateralAllocationResult);
                for (LoanAssetAllocationResult loanAssetAllocationResult : collateralAllocationResult.getLoanAsset()) {
                    // Each allocation's loan product is read directly here and below, so it must
                    // be non-null.
                    if (passFilterByMainDebtor(loanAssetAllocationResult.getLoanProduct(), cluidsByRequest, clientFilterUsed)) {
                        CollateralsAllocation collateralsAllocation = new CollateralsAllocation();
                        collateralsAllocation.setLoan(new ProductInstanceId());
                        collateralsAllocation.getLoan().setSourceSystem(new SystemId());
                        collateralsAllocation.getLoan().getSourceSystem().setSystemId(setMandatoryFieldIfNull(loanAssetAllocationResult.getLoanProduct().getSourceSystemId()));
                        collateralsAllocation.getLoan().setEvidenceNumber(setMandatoryFieldIfNull(loanAssetAllocationResult.getLoanProduct().getLoanNumber()));
                        // Allocated values and rank are mandatory, so null becomes 0.0 and other
                        // values are rounded.
                        collateralsAllocation.setAllocatedValue(setMandatoryFieldIfNullBD(loanAssetAllocationResult.getAllocatedValue()));
                        collateralsAllocation.setAllocatedValueBCCY(setMandatoryFieldIfNullBD(loanAssetAllocationResult.getAllocatedValueBCCY()));
                        collateralsAllocation.setRank(setMandatoryFieldIfNullBD(loanAssetAllocationResult.getRank()));
                        // A null MPL flag is sent as false.
                        collateralsAllocation
                                .setIsSecuredFromMPL(loanAssetAllocationResult.getIsSecuredFromMPL() == null ? false : loanAssetAllocationResult.getIsSecuredFromMPL());

                        collateral.getCollateralAllocations().getCollateralAllocation().add(collateralsAllocation);
                    }
                }

            }
            CollateralAssetId collateralAssetId = new CollateralAssetId();
            collateralAssetId.setAssetId(setMandatoryFieldIfNull(collateralParam.getCollateralAsset().getAssetId()));
            collateral.setCollateralAsset(collateralAssetId);
            collateral.setElgbFUMaterDepend(BooleanUtils.isTrue(collateralParam.getElgbFUMaterDepend()));
            collateral.setElgbIndependOnRepayLoan(BooleanUtils.isTrue(collateralParam.getElgbIndependOnRepayLoan()));
            collateral.setAgreementNumber(collateralParam.getAgreementNumber());
            // Dates on the collateral are optional and stay null when unset.
            collateral.setSigningDate(convertDateToXmlGregorianCalendar(collateralParam.getSignedDate(), "Collateral/signedDate"));
            collateral.setCollateralEligibility(BooleanUtils.isTrue(collateralParam.getCollateralEligibility()));
            collateral.setEffectivenessDate(convertDateToXmlGregorianCalendar(collateralParam.getEffectivenessDate(), "Collateral/effectivenessDate"));
            collateral.setSubjectOfTheLoan(BooleanUtils.isTrue(collateralParam.getSubjectOfTheLoan()));
            collateral.setValidTo(convertDateToXmlGregorianCalendar(collateralParam.getValidTo(), "Collateral/validTo"));
            collateral.setLienCreatedInfoDate(convertDateToXmlGregorianCalendar(collateralParam.getLienCreatedInfoDate(), "Collateral/lienCreatedInfoDate"));

            collateral.setForcedEffectivenessDate(convertDateToXmlGregorianCalendar(collateralParam.getForcedEffectivenessDate(), "Collateral/forcedEffectivenessDate"));
            collateral.setLimitFixedAmount(NullSafeBigDecimalMethod.roundTo4Digits(collateralParam.getLimitFixedAmount()));
            collateral.setLimitFixedAmountBCCY(NullSafeBigDecimalMethod.roundTo4Digits(collateralParam.getLimitFixedAmountBCCY()));
            // The limit currency is mapped from the collateral's currency and may stay null.
            collateral.setLimitFixedCurrency(getMappedCodeValue(CodeTableMapSystem.CDM, collateralParam, "currency", collateralParam.getCurrency()));
            collateral.setNote(collateralParam.getNote());
            collateral.setRank(NullSafeBigDecimalMethod.roundTo4Digits(collateralParam.getEligibilityRank()));

            // securingOtherFutureLoans is copied as is, without the null-as-false rule used for
            // the other flags.
            collateral.setSecuringOtherFutureLoans(collateralParam.getSecuringOtherFutureLoans());
            collateral.setSyndicatedLoan(BooleanUtils.isTrue(collateralParam.getSyndicatedLoan()));

            collateral.setCollateralId(setMandatoryFieldIfNull(collateralParam.getCollateralID()));
            collateral.setExtRegistrationFrom(convertDateToXmlGregorianCalendar(collateralParam.getExtRegistrationFrom(), "Collateral/extRegistrationFrom"));
            collateral.setPledgeRegistrarEntryNo(collateralParam.getPledgeRegistrarEntryNo());
            collateral.setPledgeRegistrarName(collateralParam.getPledgeRegistrarName());

            // The free collateral value is computed by the collateral manager from the collateral
            // id rather than read from the entity.
            collateral.setFreeCollateralValue(collateralManager.calculateFreeCollateralValuePercentage(collateralParam.getId()));
            collateral.setCollateralProviders(new CollateralProviders());
            for (CollateralProvider collateralProvider : collateralParam.getCollateralProviders()) {
                if (collateralProvider.getPartner() != null) {
                    PartyId partyId = new PartyId();
                    partyId.setCluid(setMandatoryFieldIfNull(collateralProvider.getPartner().getCluid()));
                    partyId.setSjmPartnerCluid(collateralProvider.getSjmPartner() != null ? collateralProvider.getSjmPartner().getCluid() : null);
                    collateral.getCollateralProviders().getCollateralProvider().add(partyId);
                }
            }
            // Acceptable and nominal values come from the collateral's own actual result, not from
            // the provider result used for the allocations. They stay unset when that result is
            // null.
            if (collateralParam.getActualResult() != null) {
                collateral.setAcceptableValue(NullSafeBigDecimalMethod.roundTo4Digits(collateralParam.getActualResult().getAcceptableValue()));
                collateral.setNominalValue(NullSafeBigDecimalMethod.roundTo4Digits(collateralParam.getActualResult().getNominalValue()));
            }
            collaterals.getCollateral().add(collateral);
        }
        // Actual monitoring and the insurance company are read directly, so both must be non-null
        // for every insurance in the view.
        for (Insurance insuranceParam : collateralsView.getInsurances()) {
            cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.Insurance insurance = new cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.Insurance();
            insurance.setInsuranceAmountBCCY(setMandatoryFieldIfNullBD(insuranceParam.getInsuranceAmountBCCY()));
            insurance.setInsuranceType(setMandatoryFieldIfNull(getMappedCodeValue(CodeTableMapSystem.CDM, insuranceParam, "insuranceType", insuranceParam.getInsuranceType())));
            insurance.setMonitoringDate(convertDateToXmlGregorianCalendar(insuranceParam.getActualMonitoring().getMonitoringDate(), "insurance/monitoringDate"));
            // The monitoring flag is derived from the output insurance type set just above, not
            // from the domain insurance.
            insurance.setMonitoringNeeded(insurance.getInsuranceType() != null);
            insurance.setMonitoringPeriod(insuranceParam.getActualMonitoring().getMonitoringPeriod());

            insurance.setCurrency(getMappedCodeValue(CodeTableMapSystem.CDM, insuranceParam, "currency", insuranceParam.getCurrency()));
            // Valid-from is mandatory and gets the 1900 placeholder, while valid-to and the pledge
            // dates stay null when unset.
            insurance.setDateOfValidFrom(setMandatoryFieldIfNull(convertDateToXmlGregorianCalendar(insuranceParam.getDateOfValidFrom(), "insurance/dateOfValidFrom")));
            insurance.setDateOfValidTo(convertDateToXmlGregorianCalendar(insuranceParam.getDateOfValidTo(), "insurance/dateOfValidTo"));
            insurance.setInsuranceAmount(setMandatoryFieldIfNullBD(insuranceParam.getInsuranceAmount()));
            insurance.setInsuranceComment(insuranceParam.getInsuranceComment());
            insurance.setPledgeAgreementNumber(insuranceParam.getPledgeAgreementNumber());
            insurance.setPledgedFrom(convertDateToXmlGregorianCalendar(insuranceParam.getPledgedFrom(), "insurance/pledgedFrom"));
            insurance.setPledgedTo(convertDateToXmlGregorianCalendar(insuranceParam.getPledgedTo(), "insurance/pledgedTo"));
            // Rank and regular payment period are copied unchanged. The regular payment defaults
            // to 0.0.
            insurance.setRank(insuranceParam.getRank());
            insurance.setRegularPayment(setMandatoryFieldIfNullBD(insuranceParam.getRegularPayment()));
            insurance.setRegularPaymentPeriod(insuranceParam.getRegularPaymentPeriod());
            insurance.setInsuranceCompany(setMandatoryFieldIfNull(insuranceParam.getInsuranceCompany().getInsuranceCompany()));

            insurance.setInsuranceContractNumber(setMandatoryFieldIfNull(insuranceParam.getInsuranceContractNumber()));
            // Insurance incomes are sent only for FULL. The plain amounts default to 0.0, while
            // the BCCY amounts are copied unrounded and may be null.
            if (dataProjection == ENAllocateCollateralsDataProjection.FULL) {
                insurance.setInsuranceIncomes(new InsuranceIncomes());
                for (InsuranceIncome insuranceIncomeParam : insuranceParam.getInsuranceIncome()) {
                    cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.InsuranceIncome insuranceIncome = new cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.InsuranceIncome();

                    insuranceIncome.setAmountPaidToClient(setMandatoryFieldIfNullBD(insuranceIncomeParam.getInsuranceAmountPaidToClient()));
                    insuranceIncome.setAmountPaidToClientBccy(insuranceIncomeParam.getAmountPaidToClientBccy());
                    insuranceIncome.setAmountReceivedByCs(setMandatoryFieldIfNullBD(insuranceIncomeParam.getAmountReceivedByCs()));
                    insuranceIncome.setAmountReceivedByCsBccy(insuranceIncomeParam.getAmountReceivedByCsBccy());
                    insuranceIncome.setDateOfInsuranceEvent(convertDateToXmlGregorianCalendar(insuranceIncomeParam.getDateOfInsuranceEvent(), "insurance/insuranceIncome/dateOfInsuranceEvent"));
                    insuranceIncome.setIndemnityCurrency(setMandatoryFieldIfNull(getMappedCodeValue(CodeTableMapSystem.CDM, insuranceIncomeParam, "currency", insuranceIncomeParam.getCurrency())));
                    insuranceIncome.setIndemnityNote(insuranceIncomeParam.getNote());
                    insuranceIncome.setDateOfRealization(
                            setMandatoryFieldIfNull(convertDateToXmlGregorianCalendar(insuranceIncomeParam.getDateOfRealization(), "insurance/insuranceIncome/dateOfRealization")));
                    insurance.getInsuranceIncomes().getInsuranceIncome().add(insuranceIncome);
                }
            }
            insurances.getInsurance().add(insurance);
        }
        // Loans are filtered on the main debtor as stored, before any modelled changes are
        // applied. A modelled change of main debtor therefore does not affect whether the loan is
        // included.
        for (BasicLoan loanParam : collateralsView.getLoans()) {
            if (passFilterByMainDebtor(loanParam, cluidsByRequest, clientFilterUsed)) {
                Loan loan = new Loan();
                // With a modeling entity, the loan variable is replaced by the result of applying
                // the modelled changes, and every later field is read from that replacement.
                if (modelingEntity != null) {
                    loanParam = modelingManager.applyModelledChanges(loanParam);
                }
                // Every included loan is registered with the detach context, whether or not
                // changes were applied, so the caller's detachEntities call detaches it after the
                // view is complete.
                detachContext.add(loanParam);
                // Only overdrafts carry the flexible overdraft flag; for other loans it stays
                // unset.
                if (loanParam instanceof Overdraft) {
                    loan.setFlexibleOverdraft(((Overdraft) loanParam).getFlexibleOverdraft());
                }
                loan.setLoanCurrency(setMandatoryFieldIfNull(getMappedCodeValue(CodeTableMapSystem.CDM, loanParam, "currency", loanParam.getCurrency())));

                // The risk value is mandatory, so null becomes 0.0.
                loan.setRiskValue(setMandatoryFieldIfNullBD(loanParam.getRiskValue()));

                ProductInstanceId productInstanceId = new ProductInstanceId();
                productInstanceId.setEvidenceNumber(setMandatoryFieldIfNull(loanParam.getLoanNumber()));
                SystemId systemId = new SystemId();
                systemId.setSystemId(setMandatoryFieldIfNull(loanParam.getSourceSystemId()));
                productInstanceId.setSourceSystem(systemId);

                loan.setInstanceId(productInstanceId);

                if (loanParam.getMainDebtor() != null && loanParam.getMainDebtor().getPartner() != null) {
                    ClientId clientId = new ClientId();
                    clientId.setShortName(setMandatoryFieldIfNull(loanParam.getMainDebtor().getPartner().getDescription()));
                    clientId.setCluid(setMandatoryFieldIfNull(loanParam.getMainDebtor().getPartner().getCluid()));
                    loan.setMainDebtor(clientId);
                }

                // An MPL parent reference is added only when the loan has an MPL, identified by
                // the MPL's source system and loan number. The id objects are created anew so that
                // the loan's own instance id is not overwritten.
                if (loanParam.getMpl() != null) {
                    productInstanceId = new ProductInstanceId();
                    systemId = new SystemId();
                    systemId.setSystemId(setMandatoryFieldIfNull(loanParam.getMpl().getSourceSystemId()));
                    productInstanceId.setSourceSystem(systemId);
                    productInstanceId.setEvidenceNumber(setMandatoryFieldIfNull(loanParam.getMpl().getLoanNumber()));

                    loan.setMplParent(productInstanceId);
                }
                loans.getLoan().add(loan);
            }
        }

        // The five lists are attached only here, after all passes have completed.
        view.setCollateralAssets(collateralAssets);
        view.setCollaterals(collaterals);
        view.setInsurances(insurances);
        view.setLoans(loans);
        view.setResponseClients(responseClients);
    }

    /**
     * Returns false at the first active collateral whose final HZL flag is null or false, and
     * ignores inactive collaterals.
     */
    private boolean isHZLEligible(FunctionalUnit functionalUnit) {
        for (Collateral collateral : functionalUnit.getCollaterals()) {
            if (collateral.isActive() && !BooleanUtils.isTrue(collateral.getFinalHzlEligible())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps each domain modelling state to the service constant of the same name. Any constant not
     * listed returns null, and a null argument throws NullPointerException at the switch.
     */
    private ENAllocateCollateralsAssetModellingStatus getPDBStatus(cz.talberia.colman.model.collateralsandassets.CollateralAsset.AssetStateInModelingsEnum origValue) {
        switch (origValue) {
        case EXISTING:
            return ENAllocateCollateralsAssetModellingStatus.EXISTING;
        case CHANGE_APPROVED:
            return ENAllocateCollateralsAssetModellingStatus.CHANGE_APPROVED;
        case CHANGE_FOR_APPROVAL:
            return ENAllocateCollateralsAssetModellingStatus.CHANGE_FOR_APPROVAL;
        case CHANGE_PROPOSAL:
            return ENAllocateCollateralsAssetModellingStatus.CHANGE_PROPOSAL;
        case NEW_APPROVED:
            return ENAllocateCollateralsAssetModellingStatus.NEW_APPROVED;
        case NEW_FOR_APPROVAL:
            return ENAllocateCollateralsAssetModellingStatus.NEW_FOR_APPROVAL;
        case NEW_PROPOSAL:
            return ENAllocateCollateralsAssetModellingStatus.NEW_PROPOSAL;
        case RELEASE_APPROVED:
            return ENAllocateCollateralsAssetModellingStatus.RELEASE_APPROVED;
        case RELEASE_FOR_APPROVAL:
            return ENAllocateCollateralsAssetModellingStatus.RELEASE_FOR_APPROVAL;
        case RELEASE_PROPOSAL:
            return ENAllocateCollateralsAssetModellingStatus.RELEASE_PROPOSAL;
        default:
            return null;
        }
    }


    @Override
    protected String getMappedCodeValue(CodeTableMapSystem system, BusinessEntityHolder entity, String fieldName,
            String mappedValue) {

        String result = super.getMappedCodeValueForPBD(system, entity, fieldName, mappedValue);

        if (StringUtils.isEmpty(result) && !StringUtils.isEmpty(mappedValue)) {
            logger.warn(mappedValue + " value not found for " + fieldName + " field!");
            return mappedValue;
        }

        return result;

    }

    /**
     * Converts a date to an XML calendar in the JVM default time zone via a new GregorianCalendar.
     * A null date gives null without logging. If the conversion fails, the warning names the field
     * label when one is given, and the method returns null, so callers see a missing value rather
     * than an exception.
     */
    private XMLGregorianCalendar convertDateToXmlGregorianCalendar(Date date, String field) {
        if (date == null) {
            return null;
        }
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        XMLGregorianCalendar result = null;
        try {
            // A new DatatypeFactory instance is obtained on every call.
            result = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
        } catch (Exception e) {
            if (!StringUtils.isEmpty(field)) {
                logger.warn("Cannot set " + field + "!", e);
            } else {
                logger.warn("Cannot convert Date", e);
            }
        }
        return result;
    }
}
