/*
 * Runs one collateral allocation service call inside a single user transaction: it validates the
 * request, makes sure every client and loan exists, and may create, edit and propose a to-be model
 * for each client. It then runs allocations and fills the response with legal and to-be collateral
 * views and an optional overview sheet document. The public service method drives the stages in a
 * fixed order and calls the private helpers for each one. Loans (by source system and evidence
 * number), partners (by cluid) and each client's model (by cluid) are cached in fields tied to the
 * request given at construction. An error response marks the transaction rollback-only, and the
 * finally block in service then rolls back instead of committing.
 */
package cz.talberia.colmanejb.modeling.integration;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.AllocateCollateralsRequest;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.AllocateCollateralsResponse;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.Client;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.Clients;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralClass;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralModellingServiceFault;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.DocumentContent;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.ENAllocateCollateralsDataProjection;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.ObjectFactory;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.ProductInstanceId;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.ResponseFilterCollateralClasses;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.UpdateLoan;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.UpdateLoans;
import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman.model.allocation.graph.AllocationClusteredEntity;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralFinancialGuarantee;
import cz.talberia.colman.model.collateralsandassets.CollateralFunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.CollateralGuarantee;
import cz.talberia.colman.model.collateralsandassets.CollateralMovable;
import cz.talberia.colman.model.collateralsandassets.CollateralOther;
import cz.talberia.colman.model.collateralsandassets.CollateralReceivable;
import cz.talberia.colman.model.collateralsandassets.CollateralSecurity;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.loan.UpdateLoanDTO;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ChangeItem;
import cz.talberia.colman.model.modeling.LoanMplChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingHistory;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerSearch;
import cz.talberia.colman.model.sheetgenerator.filter.LoanFilter;
import cz.talberia.colman.model.sheetgenerator.filter.PartnerFilter;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colman_default.bom.v02.service.BusinessError;
import cz.talberia.colman_default.bom.v02.service.BusinessErrors;
import cz.talberia.colman_default.bom.v02.service.CSBusinessErrorSeverity;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colmanapi.allocation.AllocationRunManager;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphManager;
import cz.talberia.colmanapi.allocation.graph.GraphConstant;
import cz.talberia.colmanapi.allocation.graph.ModelsToExtendedGraphCacheImpl;
import cz.talberia.colmanapi.exception.CSWebServiceException;
import cz.talberia.colmanapi.insurance.InsuranceManager;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ChangeItemUtil;
import cz.talberia.colmanapi.modeling.ExportSheetEnum;
import cz.talberia.colmanapi.modeling.ModelValidation;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.PDBValidationException;
import cz.talberia.colmanapi.modeling.delete.BasicLoanDeleteElementHandler;
import cz.talberia.colmanapi.modeling.validation.ValidationEntry;
import cz.talberia.colmanapi.modeling.validation.ValidationResult;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.sheetGenerator.CollateralOverviewSheetGeneratorManager;
import cz.talberia.colmanapi.sheetGenerator.ExportSheetUtil;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.converter.CollateralViewConverter;
import cz.talberia.colmanejb.modeling.PDBService;
import cz.talberia.colmanejb.modeling.connect.MplLoanConnectionHandler;
import cz.talberia.colmanejb.rule.CSCollateralRuleContainer;
import cz.talberia.colmanejb.util.ApprovalStateUtil;
import cz.talberia.colmanejb.util.RateHelper;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.api.exception.ValidationMessage;
import hu.appello.webdp.api.listcontentexport.ListExportPropertyValueResolver;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.transaction.UserTransaction;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.Graphs;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDBServiceExecutor {

    private static final Logger logger = LoggerFactory.getLogger(PDBService.class);
    /**
     * Orders clients by cluid ignoring case, so "abc" sorts before "ABD"; a client with a null
     * cluid makes compare throw NullPointerException.
     */
    private static final Comparator CLIENT_CLUID_COMPARATOR = new Comparator<Client>() {
        @Override
        public int compare(Client c1, Client c2) {
            return c1.getCluid().compareToIgnoreCase(c2.getCluid());
        }
    };
    private CollateralViewConverter converter;
    private MplLoanConnectionHandler mplLoanConnectionHandler;
    /**
     * Manager beans are looked up once, when the executor is built, through EJBHelper; crudManager
     * below is instead resolved lazily by getCrudManager.
     */
    private PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
    ;
    private BasicLoanManager loanManager = EJBHelper.getInstance().getEjb(BasicLoanManager.class);
    private AllocationRunManager allocationRunManager = EJBHelper.getInstance().getEjb(AllocationRunManager.class);
    private ModelingManager modelingManager = EJBHelper.getInstance().getEjb(ModelingManager.class);
    private AllocationGraphManager allocationGraphManager = EJBHelper.getInstance().getEjb(AllocationGraphManager.class);
    private ChangeItemManager changeItemManager = EJBHelper.getInstance().getEjb(ChangeItemManager.class);

    private CollateralOverviewSheetGeneratorManager collateralSheetGenerator = EJBHelper.getInstance().getEjb(CollateralOverviewSheetGeneratorManager.class);
    private InsuranceManager insuranceManager = EJBHelper.getInstance().getEjb(InsuranceManager.class);
    private BasicLoanDeleteElementHandler loanDeleteElementHandler = EJBHelper.getInstance().getEjb(BasicLoanDeleteElementHandler.class);
    private ModelValidation modelValidation = EJBHelper.getInstance().getEjb(ModelValidation.class);
    private UniversalLanguageManager universalLanguageManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
    private BusinessEntityManager businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
    private CrudManager crudManager;

    /**
     * Transaction that service begins and then commits or rolls back in its finally block;
     * withError and the catch blocks only mark it rollback-only.
     */
    private UserTransaction userTransaction;
    private AllocateCollateralsRequest request;
    /**
     * Set supplied by the caller: service adds each to-be model it builds, and proposeToBeModel
     * adds the fresh model it creates, so the caller can see them after the call.
     */
    private Set<ModelingEntity> relatedModelings;
    private MethodExecutionContext methodExecutionContext;
    private AllocateCollateralsResponse allocateCollateralsResponse;
    /**
     * Partners keyed by cluid. It stays null when the request has no clients and is read only on
     * paths guarded by clientFilterUsed; clients unknown locally are added once their data is
     * loaded from CRM.
     */
    private Map<String, Partner> partnerByClientMap = null;
    /**
     * Loans keyed by (source system, evidence number). getLoan fills it on a hit and the loan
     * creation step in service adds new loans, so later lookups return the same wrapped instance.
     */
    private Map<Pair<String, String>, BasicLoan> loanCache = Maps.newHashMap();
    /**
     * To-be model per cluid. It is filled during model preparation and replaced after
     * processToBeModel, so later stages use the reloaded entity.
     */
    private Map<String, ModelingEntity> createdModels = Maps.newHashMap();
    /**
     * Actor name written into the modeling history entries created here; the loan creation step in
     * service passes the same literal directly.
     */
    private static final String MODELING_HISTORY_USER_PDB = "PDB";

    /**
     * Builds the partner map eagerly from the request's clients, so clients already known locally
     * resolve without a further lookup; the response created here is replaced again when service
     * starts.
     */
    public PDBServiceExecutor(UserTransaction userTransaction, CollateralViewConverter collateralViewConverter, MplLoanConnectionHandler mplLoanConnectionHandler,
                              AllocateCollateralsRequest request, Set<ModelingEntity> relatedModelings, MethodExecutionContext methodExecutionContext) {
        this.userTransaction = userTransaction;
        this.converter = collateralViewConverter;
        this.mplLoanConnectionHandler = mplLoanConnectionHandler;
        this.request = request;
        this.relatedModelings = relatedModelings;
        this.methodExecutionContext = methodExecutionContext;
        this.allocateCollateralsResponse = new ObjectFactory().createAllocateCollateralsResponse();
        if (request.getClients() != null) {
            this.partnerByClientMap = getPartners(request.getClients());
        }
    }

    /**
     * Cached loan lookup. For example, a first call for system "X" and number "42" asks the loan
     * manager, wraps the result and caches it; a second call with the same pair returns that
     * cached object without another query.
     */
    private <T extends BasicLoan> T getLoan(String sourceSystem, String loanNumber, Class<T> retClass) {
        Pair<String, String> key = new Pair<String, String>(sourceSystem, loanNumber);
        T basicLoan = (T) loanCache.get(key);
        if (basicLoan == null) {
            basicLoan = loanManager.findLoanBySourceSystemAndEvidenceNumber(sourceSystem, loanNumber, retClass);
            if (basicLoan != null) {
                // A multipurpose line is reloaded by id as MultiPurposeLine, so the cached object
                // can be cast to that class when callers ask for it, as setMplParents and the
                // flexi limit step do.
                if (basicLoan.isMultiPurposeLine()) {
                    basicLoan = (T) find(MultiPurposeLine.class, basicLoan.getId());
                }
                // Only loans that are found get cached; a miss returns null and is looked up again
                // on the next call.
                basicLoan = CSCollateralRuleContainer.getImplementation(basicLoan);
                loanCache.put(key, basicLoan);
            }
        }
        // cast throws ClassCastException when the cached loan is not of retClass, for example when
        // MultiPurposeLine is requested under a key that holds an ordinary loan.
        return retClass.cast(basicLoan);
    }


    /**
     * Processes the stored request in stages, each gated by request flags: client checks and loan
     * creation, allocation with the legal view, loans-filter allocation, MPL flexi limits, to-be
     * model editing and proposing, reading existing models, and the overview sheet. Every early
     * return goes through withError, which marks rollback. The finally block commits only if the
     * transaction is not marked, and rethrows a failed commit.
     */
    public AllocateCollateralsResponse service() throws CollateralModellingServiceFault, Exception {

        try {
            // Everything below runs in this one transaction, including the error returns. Nothing
            // is committed before the finally block.
            userTransaction.begin();


            this.allocateCollateralsResponse = new ObjectFactory().createAllocateCollateralsResponse();
            logger.info("PDB service started.");


            logger.info("Request validation started.");
            // validateRequest collects every rule that fails, so the caller receives all of them
            // at once rather than only the first.
            List<BusinessError> businessErrorList = validateRequest(this.request);
            logger.info("Request validation ended.");
            if (!businessErrorList.isEmpty()) {
                return withError(businessErrorList);
            }


            // Client stage: it first rejects bad loans and duplicate cluids, then makes sure every
            // client exists locally. When a model is to be created, it also prepares the model and
            // creates the missing loans.
            if (clientFilterUsed(request)) {


                /*
                    - Check for duplicate cluids
                 */
                Set<String> cluids = Sets.newHashSet();
                // Loan checks run while the cluids are being collected, so a loan error is
                // reported before any duplicate cluid is detected.
                for (Client client : request.getClients().getClient()) {
                    cluids.add(client.getCluid());
                    if (client.getUpdateLoans() != null) {
                        for (UpdateLoan updateLoan : client.getUpdateLoans().getUpdateLoan()) {
                            // Only loans from the two listed source systems are checked here;
                            // loans from other systems pass this step unchecked.
                            if (Lists.newArrayList("SYMB", "SB").contains(updateLoan.getSourceSystem().getSystemId())) {
                                BasicLoan loan = getLoan(updateLoan.getSourceSystem().getSystemId(), updateLoan.getEvidenceNumber(),
                                        BasicLoan.class);
                                if (loan != null) {
                                    // An existing loan must belong to the client it is sent under;
                                    // the check compares the cluid of the partner of the loan's
                                    // main debtor.
                                    if (!loan.getMainDebtor().getPartner().getCluid().equals(client.getCluid())) {
                                        return withError(Lists.newArrayList(createBusinessError("LOAN_NUMBER_DIFF_CLIENT", "The existing / non " +
                                                "- virtual loan was send with different main debtor cluid.", "Loan", "evidenceNumber", "evidenceNumber")));
                                    }
                                }
                                //loan in request is terminated
                                if (loan != null && loan.isTerminated()) {
                                    // A terminated loan cannot be modelled. The error message is
                                    // localised into the calling user's language through univ.
                                    final UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
                                    User user = userManager.findUserById(methodExecutionContext.getUserId());
                                    return withError(Lists.newArrayList(
                                            createBusinessError("TERMINATED_LOAN_IN_THE_REQUEST",
                                                    univ("cscollateral/terminatedLoanInTheRequest", user.getLanguageCode()),
                                                    "n/a",
                                                    "n/a",
                                                    "n/a")));
                                }
                            }
                        }
                    }
                }
                // The set drops repeated cluids, so a smaller set means a duplicate: three clients
                // with cluids A, B and A give a set of two, and the call fails.
                if (request.getClients().getClient().size() != cluids.size()) {
                    return withError(Lists.newArrayList(createBusinessError("DUPLICATED_CLUID", "The service was called with a request where the clients filter" +
                            " contains the two clients with the same cluid.", "Client", "cluid", "cluid")));
                }


                // Sorts the request's own client list in place; every later loop over clients
                // follows this cluid order.
                Collections.sort(request.getClients().getClient(), CLIENT_CLUID_COMPARATOR);


                /*
                    - Clients processing start here
                 */
                for (Client client : request.getClients().getClient()) {

                    /*
                        - Client existence check
                     */
                    if (!partnerManager.partnerExistWithCluid(client.getCluid())) {
                        // A client not known locally is searched in CRM by cluid, and only the
                        // first search hit is used.
                        logger.info("Partner not found in colman. {}", client.getCluid());


                        try {
                            logger.info("Search client in CRM started");
                            List<PartnerSearch> partnerSearches = partnerManager.searchCombinedClients(client.getCluid(), null);
                            logger.info("Search client in CRM started ended.");
                            if (partnerSearches.isEmpty()) {
                                return withError(Lists.newArrayList(createBusinessError("CLUID_NOT_FOUND_AT_CRM", "The cluid " + client.getCluid() +
                                        " does not " +
                                        "exist " + "in the " + "CRM.", "Client", client.getCluid(), "cluid")));
                            } else {

                                // The partner is instantiated as the class named by the search hit
                                // and then filled by loadClientData, whose returned instance is
                                // the one kept.
                                Partner partner = BeanUtils.instantiate(partnerSearches.get(0).getColmanTargetClass());
                                partner.setCluid(client.getCluid());

                                logger.info("Load client data started.");
                                partner = partnerManager.loadClientData(partner, methodExecutionContext);

                                // The loaded partner replaces any map entry for this cluid, so
                                // getPartner returns it from now on.
                                partnerByClientMap.remove(client.getCluid());
                                partnerByClientMap.put(client.getCluid(), partner);
                                logger.info("Load client data ended.");
                            }
                        } catch (CSWebServiceException e) {
                            // Any CSWebServiceException from the search or the load becomes a
                            // CRM_UNAVAILABLE error, and the call is rolled back.
                            return withError(Lists.newArrayList(createBusinessError("CRM_UNAVAILABLE", "CRM is not available at this moment.", "Client",
                                    client.getCluid(), "cluid")));
                        }
                    }


                    // Model preparation runs only for clients that send loan updates, and only
                    // when model creation is requested.
                    if (request.isCreateToBeModel() && client.getUpdateLoans() != null) {

                        /*
                            - Model creation
                         */
                        Partner partner = getPartner(client.getCluid());
                        // Stamps the partner's lastTime with a bulk JPQL update, which does not go
                        // through the loaded Partner object.
                        getCrudManager().executeUpdate("update Partner p set p.lastTime = ? where p = ?", new Object[]{new Date(), partner});
                        // Reuses the model the manager already returns as created for this
                        // partner, and creates a new one only when there is none.
                        ModelingEntity newModel = modelingManager.getCreatedModelByPartner(partner);
                        if (newModel == null) {
                            logger.info("Model not found, create a new one by partner ( {} ) ", client.getCluid());
                            newModel = modelingManager.createNewModel(partner, methodExecutionContext);
                        }
                        // The entry is keyed by the partner's cluid, which equals the client's
                        // cluid after the CRM step, so later lookups by client.getCluid() find it.
                        createdModels.remove(partner.getCluid());
                        createdModels.put(partner.getCluid(), newModel);


                        /*
                            - Loan creation / assignment to model
                         */
                        for (UpdateLoan updateLoan : client.getUpdateLoans().getUpdateLoan()) {
                            String systemId = updateLoan.getSourceSystem().getSystemId();
                            String evidenceNumber = updateLoan.getEvidenceNumber();
                            BasicLoan basicLoan = getLoan(systemId, evidenceNumber, BasicLoan.class);
                            // A loan not yet in Colman is created from the request, which must
                            // then carry both a currency and a risk value. A missing currency is
                            // reported before a missing risk value.
                            if (basicLoan == null) {
                                logger.info("Loan not found in colman ( {}, {} )", systemId, evidenceNumber);


                                if (StringUtils.isEmpty(updateLoan.getLoanCurrency())) {
                                    return withError(Lists.newArrayList(createBusinessError("LOAN_WITHOUT_CURRENCY", "An existing loan which is not known in Colman was supplied " +
                                            "in the request, but is is missing the currency to use.", "Loan", updateLoan.getEvidenceNumber(), "evidenceNumber")));
                                } else if (updateLoan.getRiskValue() == null) {
                                    return withError(Lists.newArrayList(createBusinessError("LOAN_WITHOUT_RISK_VALUE", "An existing loan which is not known in Colman was supplied" +
                                            " in the request, but is is missing the risk value, i.e. limit, to use.", "Loan", updateLoan.getEvidenceNumber(), "evidenceNumber")));
                                }


                                // Creation goes through a DTO holding product code, risk value,
                                // system, evidence number and currency. The loan is then saved
                                // into the new model and wrapped the same way getLoan wraps loans.
                                BasicLoan loan = loanManager.createLoan(convetToDTO(updateLoan), getPartner(client.getCluid()), methodExecutionContext, newModel);
                                loan = loanManager.save(loan, newModel, methodExecutionContext);
                                loan = CSCollateralRuleContainer.getImplementation(loan);
                                // Caching under the request key makes every later getLoan for this
                                // loan return this instance instead of querying again.
                                loanCache.put(new Pair(updateLoan.getSourceSystem().getSystemId(), updateLoan.getEvidenceNumber()), loan);
                                createLoanChangeItem(newModel, loan, "new", methodExecutionContext);

                                // Writes two history entries: the addition, and a risk value
                                // change whose old value prints as "null", for example "Risk value
                                // was changed from: null to: 1000 for loan: <description>".
                                modelingManager.createModelingHistory(ModelingHistory.ActionTypes.ADD, ModelingHistory.EntityTypes.LOAN, "PDB", loan.getDescription(), newModel, methodExecutionContext);
                                modelingManager.createModelingHistory(ModelingHistory.ActionTypes.LOAN_RISK_VALUE_MODIFY, ModelingHistory.EntityTypes.LOAN, "PDB", "Risk value was changed from: "
                                        + String.valueOf((Object) null)
                                        + " to: "
                                        + String.valueOf(loan.getRiskValue()) + " for loan: " + loan.getDescription(), newModel, methodExecutionContext);

                                logger.info("Loan created ( {}, {} ) and added to model ( {} )", new Object[]{systemId, evidenceNumber, newModel.getApplicationNumber()});
                            }
                        }
                        logger.info("Set mpl parents by request ended.");
                    }
                }


            }


            // Writes the partners, models and loans created so far to the database before the
            // allocation queries below read them.
            getCrudManager().getEntityManager().flush();


            // services allocations
            if (clientFilterUsed(request) && request.getDataAttributesProjection() != ENAllocateCollateralsDataProjection.NONE && (!request.isCreateToBeModel() || request.isComputeLegalStructure() || request.isGenerateCollateralSheetDocument())) {
                // Reached with a client filter and a projection other than NONE, except when a
                // model is only being created with neither legal structure nor overview sheet
                // requested. Allocation covers every active loan whose main debtor is one of the
                // request's partners.
                List<BasicLoan> activeLoansByMainDebtors = loanManager.findActiveLoansByMainDebtors(new HashSet<Partner>(partnerByClientMap.values()));
                logger.info("Run allocation for all active loans started.");
                // Flush mode COMMIT stops the queries made during the allocation runs from
                // flushing pending changes first; AUTO is restored straight after.
                getEntityManager().setFlushMode(FlushModeType.COMMIT);
                runAllocation(activeLoansByMainDebtors);
                getEntityManager().setFlushMode(FlushModeType.AUTO);
                logger.info("Run allocation for all active loans ended.");

                // The legal view is skipped only when a model is created and legal structure is
                // not requested, which means allocation ran here just for the sheet.
                if (!request.isCreateToBeModel() || request.isComputeLegalStructure()) {
                    logger.info("Build legal structure by active loans started.");
                    allocateCollateralsResponse.setLegalCollateralsView(buildLegalCollateralsView(activeLoansByMainDebtors, this.request, this.request.getDataAttributesProjection()));
                    logger.info("Build legal structure by active loans ended.");
                }
            }
            // service allocations loans filter used
            if (loansFilterUsed(request) && request.getDataAttributesProjection() != ENAllocateCollateralsDataProjection.NONE && (!request.isCreateToBeModel() || request.isComputeLegalStructure())) {
                // Loans filter path: the loans named in the request are looked up and missing ones
                // are passed over. Allocation and the legal view then cover only the loans found.
                // validateRequest makes this filter and the client filter mutually exclusive.
                List<ProductInstanceId> loanProductIds = request.getLoans().getLoan();
                Set<BasicLoan> loans = Sets.newHashSet();
                logger.info("Find loans by loans filter started.");
                for (ProductInstanceId loanProductId : loanProductIds) {
                    BasicLoan basicLoan = getLoan(loanProductId.getSourceSystem().getSystemId(),
                            loanProductId.getEvidenceNumber(), BasicLoan.class);
                    if (basicLoan != null) {
                        loans.add(basicLoan);
                    } else {
                        handleThereIsNoLoanInColman(loanProductId.getSourceSystem().getSystemId(), loanProductId.getEvidenceNumber());
                    }
                }
                logger.info("Find loans by loans filter endid.");
                logger.info("Run allocation on found loans started.");
                getEntityManager().setFlushMode(FlushModeType.COMMIT);
                runAllocation(loans);
                getEntityManager().setFlushMode(FlushModeType.AUTO);
                logger.info("Run allocation on found loans ended.");
                logger.info("Build legal structure by found loans started.");
                allocateCollateralsResponse.setLegalCollateralsView(buildLegalCollateralsView(loans, this.request, this.request.getDataAttributesProjection()));
                logger.info("Build legal structure by found loans ended.");
            }


            // calculate flexi limit from the update loan risk value
            if (request.isCreateToBeModel() && request.isComputeToBeModel() && clientFilterUsed(request)) {
                // Flexi limit stage: a positive risk value on a flexible overdraft that has an MPL
                // parent becomes a limit on that parent line.
                logger.info("Calculate flexi limit for mpls started.");
                for (Client client : request.getClients().getClient()) {
                    ModelingEntity modelingEntity = createdModels.get(client.getCluid());
                    if (client.getUpdateLoans() != null) {
                        for (UpdateLoan updateLoan : client.getUpdateLoans().getUpdateLoan()) {
                            // All four conditions are needed: a named MPL parent, the flexible
                            // overdraft flag, a risk value, and that value above zero. A zero or
                            // negative value is skipped.
                            if (updateLoan.getMplParent() != null && updateLoan.isFlexibleOverdraft() && updateLoan.getRiskValue() != null && BigDecimal.ZERO.compareTo(updateLoan.getRiskValue()) < 0) {
                                String systemId = updateLoan.getMplParent().getSourceSystem().getSystemId();
                                String evidenceNumber = updateLoan.getMplParent().getEvidenceNumber();
                                MultiPurposeLine mpl = getLoan(systemId, evidenceNumber, MultiPurposeLine.class);
                                if (mpl != null) {
                                    BigDecimal oldFlexiLimit = mpl.getFlexiLimit();
                                    // A virtual line gets the value as its flexi limit and is
                                    // saved into the client's model. An existing line keeps its
                                    // flexi limit and gets the value as its modelled flexi limit
                                    // instead.
                                    if (mpl.isVirtual()) {
                                        mpl.setFlexiLimit(updateLoan.getRiskValue());
                                        loanManager.save(mpl, modelingEntity, methodExecutionContext);
                                    } else {
                                        mpl.setModelledFlexiLimit(updateLoan.getRiskValue());
                                    }
                                    modelingManager.createModelingHistory(ModelingHistory.ActionTypes.LOAN_RISK_VALUE_MODIFY, ModelingHistory.EntityTypes.LOAN, MODELING_HISTORY_USER_PDB,
                                            "Risk value was changed from: "
                                                    + String.valueOf(oldFlexiLimit)
                                                    + " to: "
                                                    + String.valueOf(mpl.getFlexiLimit()) + " for loan: " + mpl.getDescription(), modelingEntity, methodExecutionContext);
                                } else {
                                    handleThereIsNoLoanInColman(systemId, evidenceNumber);
                                }
                            }
                        }
                    }
                }
                logger.info("Calculate flexi limit for mpls ended.");
            }



            /*
                - Clients proposing  / approving start here
             */
            // services model
            if (request.isCreateToBeModel() && request.isComputeToBeModel() && clientFilterUsed(request)) {
                // To-be model stage, run only when a model is both created and computed under a
                // client filter. A BusinessErrorException thrown for any client ends the call with
                // its errors.
                try {
                    Map<ModelingEntity, Client> proposedModels = Maps.newHashMap();
                    Map<ModelingEntity, Client> newModels = Maps.newHashMap();


                    /*
                        - Apply request changes into model
                     */
                    for (Client client : request.getClients().getClient()) {
                        // Applies the client's loan updates to its model; see processToBeModel.
                        ModelingEntity newModel = processToBeModel(client, this.request, allocateCollateralsResponse, methodExecutionContext);

                        // The approval state is calculated from the model's graph after the edits,
                        // and before the model is reloaded below.
                        ApprovalStateUtil.calculateApprovalState(modelingManager.getModelingGraph(newModel), methodExecutionContext);

                        // Reloads the model by id so that the instance stored in the maps reflects
                        // the changes made above.
                        newModel = find(ModelingEntity.class, newModel.getId());

                        createdModels.remove(client.getCluid());
                        createdModels.put(client.getCluid(), newModel);

                        relatedModelings.add(newModel);
                        // Every built model starts in newModels; the propose step later moves
                        // proposed models out.
                        newModels.put(newModel, client);
                    }


                    /*
                        - Validate allocation run
                     */
                    if (!this.request.isProposeToBeModel()) {
                        // Without proposing, each client's model must pass allocation-run
                        // validation unless the projection is NONE. The first invalid model ends
                        // the call with one localised error per validation entry.
                        for (Client client : request.getClients().getClient()) {
                            if (this.request.getDataAttributesProjection() != ENAllocateCollateralsDataProjection.NONE) {
                                ValidationResult validationResult = modelValidation.validateAllocationRun(createdModels.get(client.getCluid()));
                                if (!validationResult.isValid()) {


                                    final UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
                                    User user = userManager.findUserById(methodExecutionContext.getUserId());

                                    return withError(createBusinessErrors(validationResult, user.getLanguageCode()));
                                }
                            }
                        }
                    }


                    /*
                        - After created model build
                     */
                    if (this.request.isProposeToBeModel()) {
                        /*
                            - Duplicated by application id validation
                         */
                        for (Client client : request.getClients().getClient()) {
                            ModelingEntity newModel = createdModels.get(client.getCluid());
                            // An application number may belong only to this model; another model
                            // with the same number makes the call fail. The check is skipped when
                            // no application is sent or the projection is NONE.
                            if (this.request.getDataAttributesProjection() != ENAllocateCollateralsDataProjection.NONE && this.request.getApplication() != null) {
                                ModelingEntity modeling = modelingManager.findByApplicationId(this.request.getApplication().getApplicationNumber());
                                if (modeling != null && modeling.getId().longValue() != newModel.getId().longValue()) {
                                    return withError(Lists.newArrayList(createBusinessError("DUPLICATE_APPLICATION_NUMBER", "The model with given application number already exists in Colman.",
                                            "ComputeCollateralsRequest", null, "applicationNumber")));
                                }
                            }
                        }



                        /*
                            - Change model state to proposed
                         */
                        for (Client client : request.getClients().getClient()) {
                            
                            // Only loans flagged for the proposed model and found in Colman count.
                            // A client with none keeps its model as a plain created model.
                            Set<Long> proposeLoanIds = getUpdateLoanToProposeIds(client);
                            ModelingEntity newModel = createdModels.get(client.getCluid());
                            // proposable is evaluated only when there are loans to propose. It
                            // stops a model whose resulting graph equals one already proposed or
                            // approved for the same partner.
                            if (!proposeLoanIds.isEmpty() && proposable(newModel, proposeLoanIds)) {
                                Object proposedModelOrErrorResponse = proposeToBeModel(newModel, proposeLoanIds, client,
                                        relatedModelings, allocateCollateralsResponse, methodExecutionContext);
                                // The result is typed Object: a ModelingEntity means success, and
                                // anything else is returned as the finished response.
                                if (!(proposedModelOrErrorResponse instanceof ModelingEntity)) {
                                    return (AllocateCollateralsResponse) proposedModelOrErrorResponse;
                                }
                                proposedModels.put(((ModelingEntity) proposedModelOrErrorResponse), client);
                                // The proposed model leaves newModels. The partner's created
                                // model, looked up again after proposeToBeModel made a fresh one,
                                // takes its place, so that model is still allocated at CREATED
                                // level.
                                newModels.remove(proposedModelOrErrorResponse);
                                final ModelingEntity brandNewModel = modelingManager.getCreatedModelByPartner(((ModelingEntity) proposedModelOrErrorResponse).getPartner());
                                newModels.put(brandNewModel, client);
                            } else {
                                newModels.put(newModel, client);
                            }
                            logger.info("Build proposed to be model ended.");
                        }
                        // Bulk allocation runs once per state group: proposed models at proposed
                        // level, and the rest at CREATED level.
                        allocationRunManager.runBulkAllocation(proposedModels.keySet(), methodExecutionContext, ModelingEntity.State.proposed);
                        allocationRunManager.runBulkAllocation(newModels.keySet(), methodExecutionContext, ModelingEntity.State.CREATED);

                        // Both groups feed one to-be view, so a client with both a proposed and a
                        // fresh model contributes both.
                        Map<ModelingEntity, Client> allModels = Maps.newHashMap();
                        allModels.putAll(proposedModels);
                        allModels.putAll(newModels);

                        for (Map.Entry<ModelingEntity, Client> entry : allModels.entrySet()) {
                            merge(buildToBeCollateralsView(entry.getKey(), this.request, this.request.getDataAttributesProjection(), entry.getValue()), allocateCollateralsResponse);
                        }


                    } else {
                        // Without proposing, all models are allocated at CREATED level, and each
                        // client's view is merged in the sorted client order.
                        allocationRunManager.runBulkAllocation(newModels.keySet(), methodExecutionContext, ModelingEntity.State.CREATED);
                        for (Client client : request.getClients().getClient()) {
                            merge(buildToBeCollateralsView(createdModels.get(client.getCluid()), this.request, this.request.getDataAttributesProjection(), client), allocateCollateralsResponse);
                        }
                    }


                    /*
                        - If propose flag is TRUE and nothing was proposed - error response
                     */
                    if (request.isProposeToBeModel() && proposedModels.isEmpty() && !request.getClients().getClient().isEmpty()) {
                        // Proposing was requested but no client's model was proposed, for example
                        // because every model matched an existing proposal. withError then clears
                        // the views merged above.
                        return withError(Lists.newArrayList(createBusinessError("NOTHING_TO_APPROVE", "The model in Colman does not contain any changes into current " +
                                "structure.", "Client", "cluid", null)));
                    }


                } catch (BusinessErrorException e) {
                    return withError(e.getBusinessErrors());
                }
            }


            // services get model
            if (!request.isCreateToBeModel() && clientFilterUsed(request)) {

                // Read-only path: for each client, every model returned for its partner is added
                // to the to-be view, and clients without models add nothing. A model shared by two
                // clients maps to the later client, because put overwrites the entry.
                Map<ModelingEntity, Client> allModels = Maps.newHashMap();

                for (Client client : request.getClients().getClient()) {

                    Set<ModelingEntity> models = modelingManager.getModelsByPartner(getPartner(client.getCluid()));
                    if (CollectionUtils.isEmpty(models)) {
                        continue;
                    }
                    models.forEach(model -> allModels.put(model, client));
                }

                for (Map.Entry<ModelingEntity, Client> entry : allModels.entrySet()) {
                    merge(buildToBeCollateralsView(entry.getKey(), this.request, this.request.getDataAttributesProjection(), entry.getValue()), allocateCollateralsResponse);
                }
            }


            // services model
            if (request.isGenerateCollateralSheetDocument() && clientFilterUsed(request) && request.getDataAttributesProjection() != ENAllocateCollateralsDataProjection.NONE) {
                // Overview sheet stage, which needs a client filter and a projection other than
                // NONE.
                logger.info("Generate collateral overview sheet document - started.");
                DocumentContent documentContent = new DocumentContent();
                List<BasicLoan> loans = Lists.newArrayList();
                Map<String, String> loansNamingMap = Maps.newHashMap();
                Map<String, String> partnersNamingMap = Maps.newHashMap();
                // Lists.transform is lazy, so copying it into a new list runs the function once
                // per client. That run also fills the loan list and both naming maps, and sets
                // each partner's and each included loan's sheet naming symbol from its short name.
                List<Partner> partners = Lists.newArrayList(Lists.transform(Lists.newArrayList(request.getClients().getClient()),
                        new Function<Client, Partner>() {
                            @Override
                            public Partner apply(Client client) {
                                if (client.getUpdateLoans() != null) {
                                    for (UpdateLoan updateLoan : client.getUpdateLoans().getUpdateLoan()) {
                                        loansNamingMap.put(updateLoan.getEvidenceNumber(), updateLoan.getShortName());
                                        if (updateLoan.isIncludeInCollateralSheet()) {
                                            BasicLoan loan = getLoan(updateLoan.getSourceSystem().getSystemId(), updateLoan.getEvidenceNumber(), BasicLoan.class);
                                            if (loan != null) {
                                                loan.setExportSheetNamingSymbol(updateLoan.getShortName());
                                                loans.add(loan);
                                            }
                                        }
                                    }
                                }
                                final Partner partner = getPartner(client.getCluid());
                                partner.setExportSheetNamingSymbol(client.getShortName());
                                partnersNamingMap.put(client.getCluid(), client.getShortName());
                                return partner;
                            }
                        }));
                AllocationGraph graph = null;
                Set<ModelingEntity> modelingEntitiesByPartners = modelingManager.getModellingsByPartnersForExportCollateralSheet(partners);
                logger.info("Create graph for COS. - started");
                // When legal structure is requested, the legal graph is the base and its set of
                // source models is cleared.
                if (request.isComputeLegalStructure()) {
                    graph = allocationGraphManager.getLegalStructure(partners);
                    graph.setModelingEntitiesWhichCreatedTheGraph(null);
                }
                if (request.isComputeToBeModel()) {

                    // Model level read for the sheet: proposed when proposing, CREATED when only
                    // creating, and activated when no model is created at all.
                    ModelingEntity.State approvalLevel = request.isProposeToBeModel() ? ModelingEntity.State.proposed : ModelingEntity.State.CREATED;
                    if (!request.isCreateToBeModel()) {
                        approvalLevel = ModelingEntity.State.activated;
                    }

                    // Without a legal graph, the merged model graph is used on its own. Otherwise
                    // it is merged into the legal graph and the two source-model sets are joined.
                    if (graph == null) {
                        graph = modelingManager.mergeAndExtendModelingsGraph(modelingEntitiesByPartners, new ModelsToExtendedGraphCacheImpl(), approvalLevel);
                    } else {
                        final AllocationGraph extended = modelingManager.mergeAndExtendModelingsGraph(modelingEntitiesByPartners, new ModelsToExtendedGraphCacheImpl(), approvalLevel);
                        Graphs.mergeIn(graph, extended);
                        if (graph.getModelingEntitiesWhichCreatedTheGraph() == null) {
                            graph.setModelingEntitiesWhichCreatedTheGraph(new HashSet<>());
                        }
                        graph.getModelingEntitiesWhichCreatedTheGraph().addAll(extended.getModelingEntitiesWhichCreatedTheGraph());
                    }
                    // The partners' models are also added to the graph's source-model set,
                    // including any the merge did not report.
                    Set<ModelingEntity> allModelingEntities = new HashSet<>(modelingEntitiesByPartners);
                    allModelingEntities.addAll(graph.getModelingEntitiesWhichCreatedTheGraph());
                    graph.setModelingEntitiesWhichCreatedTheGraph(allModelingEntities);
                }
                // Sheet type is BOTH when both views are requested, LEGAL for legal only, and TOBE
                // otherwise. validateRequest requires at least one view, so graph is set by this
                // point.
                ExportSheetEnum exportSheetType = request.isComputeLegalStructure() && request.isComputeToBeModel() ? ExportSheetEnum.BOTH :
                        request.isComputeLegalStructure() ? ExportSheetEnum.LEGAL : ExportSheetEnum.TOBE;
                logger.info("Create graph for COS. - ended");
                // Uses the requested language when it is supported (checked in lower case),
                // otherwise the system default. The value converters are built for that language
                // and the calling user.
                String lang = getExportSheetLanguage(request.getCollateralSheetDocumentLanguage());
                Map<Class, ListExportPropertyValueResolver> stringConverterMap = new ExportSheetUtil().getExportSheetConverters(lang, methodExecutionContext.getUserId());
                logger.info("Generate COS. - started");
                byte[] bytes = collateralSheetGenerator.generateSheet(graph, new PartnerFilter(partners), new LoanFilter(loans), stringConverterMap, exportSheetType, lang, loansNamingMap, partnersNamingMap);
                logger.info("Generate COS. - ended");
                File tempFile = File.createTempFile("cos", ".xlsx");
                try (FileOutputStream out = new FileOutputStream(tempFile)) {
                    IOUtils.write(bytes, out);
                    out.flush();
                } finally {
                    tempFile.delete();
                }
                // The file name joins partner identifiers with "-", so identifiers P1 and P2 give
                // "P1-P2". The final separator is cut off, an empty partner list gives an empty
                // part, and the timestamp uses the pattern yyyyMMdd-HHmmss.
                StringBuilder sb = new StringBuilder();
                for (Partner partner : partners) {
                    sb.append(partner.getIdentifier()).append("-");
                }
                String partnersString = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : sb.toString();
                String fileName = String.format("CollateralOverviewSheet-%s-%s.xlsx", partnersString, new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
                documentContent.setBinaryContent(bytes);
                documentContent.setMimeType("application/xlsx");
                documentContent.setFilename(fileName);
                // The reported document language falls back to "cs" when none was requested,
                // independently of the language chosen for the sheet content.
                documentContent.setDocumentLanguage(request.getCollateralSheetDocumentLanguage() == null ? "cs" : request.getCollateralSheetDocumentLanguage());
                allocateCollateralsResponse.setCollateralSheetDocument(documentContent);
                logger.info("Generate collateral overview sheet document - ended.");
            }


            // Reached only when no stage returned early; status OK is set on the response that the
            // stages filled.
            allocateCollateralsResponse.setStatus(createOkStatus());


        } catch (ValidationException e) {
            // For a ValidationException the call is rolled back, and a new error response is
            // returned. It carries the univ id of the first validation message as its message
            // text, or a fallback id when there are no messages.
            try {

                userTransaction.setRollbackOnly();
                final String messageUniv;

                if (!e.getValidationMessages().isEmpty()) {
                    messageUniv = e.getValidationMessages().get(0).getMessageUnivId();
                } else {
                    messageUniv = "cscollateral/unexpectedValidationError";
                }

                return createErrorResponse(Lists.newArrayList(createBusinessError("UNEXPECTED_VALIDATION_ERROR", messageUniv, null, null, null)));

            } catch (Exception e1) {
                // Any failure while building that response is wrapped in BaseException.
                logger.error("Validation exception occurred!");
                throw new BaseException(e1);
            }
        } catch (Throwable ex) {
            // Any other throwable marks the transaction rollback-only, is logged, and is rethrown
            // wrapped in BaseException.
            userTransaction.setRollbackOnly();
            logger.error("PDB service failed.", ex);
            throw new BaseException(ex);
        } finally {

            logger.info("PDB service ended. Transaction status = " + userTransaction.getStatus());
            // The finally block also runs after every return above. A transaction marked
            // rollback-only, by withError or by a catch, is rolled back, and a rollback failure is
            // only logged. Otherwise it commits, and a commit failure is rethrown.
            if (javax.transaction.Status.STATUS_MARKED_ROLLBACK == userTransaction.getStatus()) {
                try {
                    userTransaction.rollback();
                } catch (Exception e) {
                    logger.error("rollback failed..", e);
                }
            } else {
                try {
                    userTransaction.commit();
                } catch (Exception e) {
                    logger.error("commit failed..", e);
                    throw e;
                }
            }

        }

        // Returned after a successful commit; the early returns hand back the same response field,
        // filled by withError.
        return allocateCollateralsResponse;
    }


    /**
     * Returns null for a cluid that was never loaded; callers reach it only after the client stage
     * has given every client a partner.
     */
    private Partner getPartner(String cluid) {
        return partnerByClientMap.get(cluid);
    }

    private <E extends AuditedEntity> E find(Class<E> clazz, Long id) {
        return getCrudManager().find(clazz, id);
    }

    /**
     * Decides whether proposing would change anything. It builds the model's graph as it would
     * look once proposed and compares it with the graph of every other proposed or approved model
     * of the same partner; an equal graph returns false.
     */
    private boolean proposable(ModelingEntity modelingEntity, Set<Long> proposeLoanIds) {
        // Virtual loans in the model that the request does not propose; their change items are
        // left out of the compared graph.
        final Set<Long> needToRemoveFromProposed = Sets.newHashSet();
        final List<BasicLoan> allVirtualLoanInModel = modelingManager.findAllVirtualLoanInModel(modelingEntity);

        for (BasicLoan loan : allVirtualLoanInModel) {
            if (!proposeLoanIds.contains(loan.getId())) {
                needToRemoveFromProposed.add(loan.getId());
            }
        }

        final TypedQuery<Long> mplRelIds = getEntityManager().createQuery(
                "select id from LoanMplChangeItem where (childLoan.id in (:loans) or mpl.id in (:loans)) and model = :model", Long.class);
        final TypedQuery<Long> relIds = getEntityManager().createQuery(
                "select id from RelationChangeItem where basicLoan.id in (:loans) and model = :model", Long.class);
        final TypedQuery<Long> chItemIds = getEntityManager().createQuery(
                "select id from LoanChangeItem where model = :model and loan.id in (:loans)", Long.class);

        mplRelIds.setParameter("loans", needToRemoveFromProposed);
        mplRelIds.setParameter("model", modelingEntity);
        relIds.setParameter("loans", needToRemoveFromProposed);
        relIds.setParameter("model", modelingEntity);
        chItemIds.setParameter("loans", needToRemoveFromProposed);
        chItemIds.setParameter("model", modelingEntity);


        // Change items of assets the manager reports as removable, plus the items that cascade
        // from them, are ignored as well.
        Set<AssetChangeItem> removableAssets = modelingManager.getRemovableAssets(modelingEntity);
        Set<ChangeItem> changeItemsToRemove = ChangeItemUtil.collectCascadeRemoveItems(removableAssets.toArray(new ChangeItem[]{}));
        changeItemsToRemove.addAll(removableAssets);


        final Set<Long> ignoredIds = Sets.newHashSet(Iterables.transform(changeItemsToRemove, new Function<ChangeItem, Long>() {
            @Override
            public Long apply(ChangeItem input) {
                return input.getId();
            }
        }));

        // The three id queries run only when some loan is excluded; with none, only the removable
        // asset items are ignored.
        if (!needToRemoveFromProposed.isEmpty()) {
            ignoredIds.addAll(mplRelIds.getResultList());
            ignoredIds.addAll(relIds.getResultList());
            ignoredIds.addAll(chItemIds.getResultList());
        }

        AllocationGraph toBeProposedGraph = modelingManager.modelingEntityToGraph(modelingEntity, false, ignoredIds);


        Set<ModelingEntity> approvedOrProposedModels = Sets.newHashSet();
        approvedOrProposedModels.addAll(modelingManager.findByStateAndPartners(ModelingEntity.State.proposed.name(), Sets.newHashSet(modelingEntity.getPartner())));
        approvedOrProposedModels.addAll(modelingManager.findByStateAndPartners(ModelingEntity.State.approved.name(), Sets.newHashSet(modelingEntity.getPartner())));
        // The model itself is removed from the set so it is never compared with its own graph, for
        // example when it is already proposed.
        approvedOrProposedModels.remove(modelingEntity);


        for (ModelingEntity modelToCompare : approvedOrProposedModels) {
            AllocationGraph graphToCompare = modelingManager.modelingEntityToGraph(modelToCompare, false);
            // Graph equality decides, and one matching graph is enough to refuse proposing.
            if (toBeProposedGraph.equals(graphToCompare)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Turns the model into a proposed one and gives the partner a fresh created model. The current
     * model is saved as proposed with a history entry, and a new model is created. Change items of
     * virtual loans not being proposed are stripped, new collaterals and assets are removed, and a
     * snapshot is saved. Returns the proposed model; with an empty id set nothing changes.
     */
    private Object proposeToBeModel(ModelingEntity newModel, Set<Long> proposeLoanIds, Client client, Set<ModelingEntity> relatedModelings,
                                    AllocateCollateralsResponse allocateCollateralsResponse, MethodExecutionContext methodExecutionContext) throws Exception {

        logger.info("Propose to be model started.");
        if (!proposeLoanIds.isEmpty()) {
            String oldState = newModel.getState();
            newModel.setState("proposed");
            newModel.setStateChangeDate(new Date());
            save(newModel, methodExecutionContext);
            modelingManager.createModelingHistory(ModelingHistory.ActionTypes.MODEL_STATUS_CHANGE, ModelingHistory.EntityTypes.MODEL,
                    MODELING_HISTORY_USER_PDB,
                    "The state was changed from: " + oldState + " to: " + newModel.getState() + " for model: " + newModel.getModelName(), newModel,
                    methodExecutionContext);

            logger.info("New model -> proposed model saved.");
            // Flushes the state change before a new model is created for the same partner.
            getEntityManager().flush();

            logger.info("Create new model by partner.");
            Partner partner = getPartner(client.getCluid());
            ModelingEntity brandNewModel = modelingManager.createNewModel(partner, methodExecutionContext);
            relatedModelings.add(brandNewModel);


            logger.info("Remove loans from proposed model which are isIncludeInProposedModel == false");
            // Collects the virtual loans not flagged for proposing, whose change items are then
            // stripped. For example, a model with virtual loans 1, 2 and 3 proposed as {1, 3}
            // loses the items of loan 2.
            final Set<Long> needToRemoveFromProposed = Sets.newHashSet();
            final Set<BasicLoan> removeFromProposedForModelHistory = Sets.newHashSet();
            final List<BasicLoan> allVirtualLoanInModel = modelingManager.findAllVirtualLoanInModel(newModel);


            for (BasicLoan loan : allVirtualLoanInModel) {
                if (!proposeLoanIds.contains(loan.getId())) {
                    needToRemoveFromProposed.add(loan.getId());
                    removeFromProposedForModelHistory.add(loan);
                }
            }

            if (!needToRemoveFromProposed.isEmpty()) {


                // The three updates target the new model and clear its items'
                // synchParentChangeItem links for these loans. They run before the three deletes
                // on the proposed model, so any such link is already cleared when those rows are
                // removed.
                final Query updateSyncParents1 = getEntityManager().createQuery(
                        "update LoanChangeItem c set c.synchParentChangeItem = null where c.loan.id in (:loans) and c.model = :model ");
                final Query updateSyncParents2 = getEntityManager().createQuery(
                        "update LoanMplChangeItem c set c.synchParentChangeItem = null where (childLoan.id in (:loans) or mpl.id in (:loans)) and c.model = :model ");
                final Query updateSyncParents3 = getEntityManager().createQuery(
                        "update RelationChangeItem c set c.synchParentChangeItem = null where c.basicLoan.id in (:loans) and c.model = :model ");

                final Query deleteMplRelations = getEntityManager().createQuery(
                        "delete from LoanMplChangeItem where (childLoan.id in (:loans) or mpl.id in (:loans)) and model = :model");
                final Query deleteRelationChangeItems = getEntityManager().createQuery(
                        "delete from RelationChangeItem where basicLoan.id in (:loans) and model = :model");
                final Query deleteLoanChangeItems = getEntityManager().createQuery(
                        "delete from LoanChangeItem where model = :model and loan.id in (:loans)");

                updateSyncParents1.setParameter("loans", needToRemoveFromProposed);
                updateSyncParents1.setParameter("model", brandNewModel);

                updateSyncParents2.setParameter("loans", needToRemoveFromProposed);
                updateSyncParents2.setParameter("model", brandNewModel);

                updateSyncParents3.setParameter("loans", needToRemoveFromProposed);
                updateSyncParents3.setParameter("model", brandNewModel);

                deleteMplRelations.setParameter("loans", needToRemoveFromProposed);
                deleteMplRelations.setParameter("model", newModel);
                deleteRelationChangeItems.setParameter("loans", needToRemoveFromProposed);
                deleteRelationChangeItems.setParameter("model", newModel);
                deleteLoanChangeItems.setParameter("loans", needToRemoveFromProposed);
                deleteLoanChangeItems.setParameter("model", newModel);

                updateSyncParents1.executeUpdate();
                updateSyncParents2.executeUpdate();
                updateSyncParents3.executeUpdate();
                deleteMplRelations.executeUpdate();
                deleteRelationChangeItems.executeUpdate();
                deleteLoanChangeItems.executeUpdate();

                // One DELETE history entry is recorded on the proposed model for each stripped
                // loan.
                for (BasicLoan loan : removeFromProposedForModelHistory) {
                    modelingManager.createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.LOAN, MODELING_HISTORY_USER_PDB,
                            loan != null ? loan.getDescription() : null, newModel, methodExecutionContext);
                }
            }


            // Bulk JPQL statements bypass the persistence context, so it is flushed and cleared
            // here to drop objects that no longer match the database.
            getEntityManager().flush();
            getEntityManager().clear();

            logger.info("Remove all new collaterals and assets.");
            // The proposed model is then stripped of new collaterals and assets, a snapshot of it
            // is saved, and its approval state is recalculated from its graph. The flushes in
            // between make each step read the writes of the one before.
            modelingManager.removeAllNewCollateralsAndAssets(newModel, methodExecutionContext);
            save((AuditedEntity) modelingManager.createSnapshotByModelingEntity(newModel, methodExecutionContext), methodExecutionContext);

            getEntityManager().flush();
            ApprovalStateUtil.calculateApprovalState(modelingManager.modelingEntityToGraph(newModel, false), methodExecutionContext);
            getEntityManager().flush();
        }

        logger.info("Propose to be model ended.");
        logger.info("Build proposed to be model started.");
        return newModel;
    }

    private <E extends AuditedEntity> E save(E e, MethodExecutionContext methodExecutionContext) {
        return getCrudManager().save(e, methodExecutionContext);
    }

    /**
     * For example, "EN" is checked as "en" and, if supported, returned unchanged as "EN"; a null
     * or unsupported language gives the system default.
     */
    private String getExportSheetLanguage(String requestLanguage) {

        if (requestLanguage != null && universalLanguageManager.isSupportedLanguage(requestLanguage.toLowerCase())) {
            return requestLanguage;
        }
        return universalLanguageManager.getSystemDefaultLanguage();
    }

    /**
     * Localises the validation exception's message into the given language and fills the entity
     * fields with "n/a".
     */
    private BusinessError createBusinessError(PDBValidationException exception, String lang) {
        return createBusinessError(exception.getErrorCode(),
                univ(exception.getMessageUnivId(),
                        lang),
                "n/a",
                "n/a",
                "n/a");
    }

    /**
     * Produces one CANNOT_RUN_ALLOCATION error per validation entry. Message, entity name and
     * field name are localised, and the visible entity id is passed as it is.
     */
    private List<BusinessError> createBusinessErrors(ValidationResult validationResult, String lang) {
        List<BusinessError> businessErrors = Lists.newArrayList();
        for (ValidationEntry validationEntry : validationResult) {
            businessErrors.add(createBusinessError("CANNOT_RUN_ALLOCATION",
                    univ(validationEntry.getMessageUniv(), lang),
                    univ(validationEntry.getEntityName(), lang),
                    validationEntry.getVisibleEntityId(),
                    univ(validationEntry.getFieldName(), lang)));
        }
        return businessErrors;
    }

    /**
     * A null id gives an empty string instead of a lookup.
     */
    private String univ(String id, String lang) {
        return id == null ? "" : universalLanguageManager.getValue(id, lang);
    }


    /**
     * Brings the client's model in line with its update loans. It finds or creates the model,
     * rejects loans owned by another partner, and deletes virtual loans the request no longer
     * names. It then applies each update loan, either as a virtual loan change or as a modelled
     * limit on an existing loan, and finally sets MPL parents. Throws BusinessErrorException on
     * the first rule broken.
     */
    private ModelingEntity processToBeModel(final Client client, AllocateCollateralsRequest request, AllocateCollateralsResponse response,
                                            MethodExecutionContext methodExecutionContext) throws BusinessErrorException {
        Set<String> systemIds = Sets.newHashSet();
        Partner partner = getPartner(client.getCluid());
        // The model from the client stage is preferred; the manager lookup and creation serve only
        // clients that had no loan updates there.
        ModelingEntity newModel = createdModels.get(partner.getCluid());
        if (newModel == null) {
            newModel = modelingManager.getCreatedModelByPartner(partner);
            if (newModel == null) {
                newModel = modelingManager.createNewModel(partner, methodExecutionContext);
            }
        }
        createdModels.remove(client.getCluid());
        createdModels.put(client.getCluid(), newModel);


        if (client.getUpdateLoans() != null) {
            for (UpdateLoan updateLoan : client.getUpdateLoans().getUpdateLoan()) {
                BasicLoan basicLoan = getLoan(updateLoan.getSourceSystem().getSystemId(), updateLoan.getEvidenceNumber(), BasicLoan.class);
                // A loan already known under another main debtor partner stops the whole call.
                if (basicLoan != null && !partner.getId().equals(basicLoan.getMainDebtor().getPartner().getId())) {
                    throw new BusinessErrorException(createBusinessError("NEW_LOAN_NUMBER_DIFF_CLIENT",
                            "The new / virtual loan with the same loan number and source system was defined before, now it is defined for another client.",
                            "ComputeCollateralsRequest",
                            null,
                            "originalLoanNumber"));
                }
                // Collects the source systems the client sends, which limit the cleanup below.
                systemIds.add(updateLoan.getSourceSystem().getSystemId());
            }
        }


        logger.info("Removing not referred loans started.");
        // A virtual loan is deleted only if its source system appears in the request, the request
        // no longer names it, and no other model refers to it. For example, if the request sends
        // system S loans 1 and 2, virtual S loan 3 is deleted while a virtual loan of system T
        // stays.
        for (BasicLoan basicLoan : modelingManager.findAllVirtualLoanInModel(newModel)) {
            if (systemIds.contains(basicLoan.getSourceSystemId()) && !isPartOf(client.getUpdateLoans(), basicLoan)
                    && !modelingManager.referredByAnotherModel(basicLoan, newModel)) {
                delete(basicLoan, methodExecutionContext);
                modelingManager.createModelingHistory(ModelingHistory.ActionTypes.DELETE, ModelingHistory.EntityTypes.LOAN, MODELING_HISTORY_USER_PDB,
                        basicLoan != null ? basicLoan.getDescription() : null, newModel, methodExecutionContext);
            }
        }
        logger.info("Removing not referred loans ended.");
        // Flushes so the deletions are written before the updates below.
        getEntityManager().flush();


        if (client.getUpdateLoans() != null) {


            logger.info("Processing loan changes started.");
            for (UpdateLoan updateLoan : client.getUpdateLoans().getUpdateLoan()) {
                // Expected to be non-null: the client stage created every requested loan missing
                // from Colman, and this method runs only when models are created.
                BasicLoan loan = getLoan(updateLoan.getSourceSystem().getSystemId(), updateLoan.getEvidenceNumber(), BasicLoan.class);
                boolean isDeletedLoan = false;
                if (loan.isVirtual()) {
                    // For a virtual loan, currency and risk value decide together. Both absent
                    // deletes it from the model, only one absent is an error, and both present
                    // updates it.
                    if (updateLoan.getLoanCurrency() == null && updateLoan.getRiskValue() == null) {// remove virtual loan
                        isDeletedLoan = true;
                        loanDeleteElementHandler.deleteElement(loan, newModel, methodExecutionContext);
                    } else if (StringUtils.isEmpty(updateLoan.getLoanCurrency())) {
                        throw new BusinessErrorException(createBusinessError("VIRTUAL_LOAN_MISSING_CURRENCY", "New (virtual)" +
                                " loan in request has defined risk value, but is missing the currency to use.", "Loan", loan.getLoanNumber(), "evidenceNumber"));
                    } else if (updateLoan.getRiskValue() == null) {
                        throw new BusinessErrorException(createBusinessError("VIRTUAL_LOAN_MISSING_RISK_VALUE", "New (virtual)" +
                                " loan in request has defined currency, but is missing the risk value, i.e. limit, to use.", "Loan", loan.getLoanNumber(), "evidenceNumber"));
                    }
                }


                // Surviving virtual loans take the risk value as outstanding, principal and
                // current limit. Their risk value and currency are then set and the loan
                // refreshed. The branch ends with save and a "new" change item, and skips the
                // modelled limit step.
                if (loan.isVirtual() && !isDeletedLoan) {

                    loan.setBsOutstanding(updateLoan.getRiskValue());
                    loan.setBsOutstandingPlusOffBall(updateLoan.getRiskValue());
                    loan.setPrinciple(updateLoan.getRiskValue());
                    loan.setPrincipleAndInterest(updateLoan.getRiskValue());
                    loan.setCurrentLimit(updateLoan.getRiskValue());

                    modelingManager.createModelingHistory(ModelingHistory.ActionTypes.ADD, ModelingHistory.EntityTypes.LOAN, MODELING_HISTORY_USER_PDB,
                            loan != null ? loan.getDescription() : null, newModel, methodExecutionContext);
                    // True for every loan reaching this point, since the checks above let through
                    // only virtual loans that carry both values.
                    if (updateLoan.getRiskValue() != null && StringUtils.isNotEmpty(updateLoan.getLoanCurrency())) {
                        BigDecimal oldRiskValue = loan.getRiskValue();
                        loan.setRiskValue(updateLoan.getRiskValue());
                        loan.setCurrency(updateLoan.getLoanCurrency());
                        loanManager.refreshLoan(loan, newModel, false, methodExecutionContext);
                        modelingManager.createModelingHistory(ModelingHistory.ActionTypes.LOAN_RISK_VALUE_MODIFY, ModelingHistory.EntityTypes.LOAN, MODELING_HISTORY_USER_PDB,
                                "Risk value was changed from: "
                                        + String.valueOf(oldRiskValue)
                                        + " to: "
                                        + String.valueOf(loan.getRiskValue()) + " for loan: " + loan.getDescription(), newModel, methodExecutionContext);
                    }
                    loanManager.save(loan, newModel, methodExecutionContext);
                    createLoanChangeItem(newModel, loan, "new", methodExecutionContext);
                    continue;
                }
                // Deleted virtual loans skip ahead, so from here on only existing non-virtual
                // loans continue, and they get a "selectedLoan" change item.
                if (!isDeletedLoan) {
                    createLoanChangeItem(newModel, loan, loan.isVirtual() ? "new" : "selectedLoan", methodExecutionContext);
                } else {
                    continue;
                }
                // The condition reduces to: not proposing, or the loan is flagged for the proposed
                // model.
                if (!this.request.isProposeToBeModel() || (this.request.isProposeToBeModel() && updateLoan.isIncludeInProposedModel())) {
                    if (updateLoan.getRiskValue() != null) {
                        // For example, risk value 1000 with currency EUR sets the modelled limit
                        // to 1000 and the base-currency limit to RateHelper's exchange of 1000
                        // from EUR. Without a currency in the request, the loan's own currency is
                        // used. With no risk value, both limits are cleared, and so is the
                        // modelled flexi limit on an MPL.
                        loan.setModelledLimit(updateLoan.getRiskValue());
                        loan.setModelledLimitBccy(RateHelper.getInstance().exchange(updateLoan.getRiskValue(), updateLoan.getLoanCurrency() == null ? loan.getCurrency() : updateLoan.getLoanCurrency()));
                        save(loan, methodExecutionContext);
                    } else {
                        loan.setModelledLimit(null);
                        loan.setModelledLimitBccy(null);
                        if (loan instanceof MultiPurposeLine) {
                            ((MultiPurposeLine) loan).setModelledFlexiLimit(null);
                        }
                        save(loan, methodExecutionContext);
                    }
                }
            }
            try {
                // MPL links are set after all loans are processed. A PDBValidationException
                // becomes a business error in the user's language.
                setMplParents(client.getUpdateLoans().getUpdateLoan(), newModel, methodExecutionContext);
            } catch (PDBValidationException e) {
                final UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
                User user = userManager.findUserById(methodExecutionContext.getUserId());

                throw new BusinessErrorException(createBusinessError(e, user.getLanguageCode()));
            }
            logger.info("Processing loan changes ended.");
        }
        // Runs last, once loans and MPL links are final for this model.
        modelingManager.updateConnectedElement(newModel, methodExecutionContext);

        return newModel;
    }

    private <E extends AuditedEntity> void delete(E e, MethodExecutionContext methodExecutionContext) {
        getCrudManager().delete(e, methodExecutionContext);
    }

    /**
     * For each update loan, makes the model's MPL link match the request. A named parent is
     * connected when it differs from the loan's current parent. With no parent named, a created
     * link is removed from the model if the loan has no legal parent; otherwise a deleted link is
     * recorded against its legal parent unless one already exists.
     */
    private void setMplParents(List<UpdateLoan> updateLoans, ModelingEntity modelingEntity, MethodExecutionContext methodExecutionContext) {
        for (UpdateLoan updateLoan : updateLoans) {
            BasicLoan loan = getLoan(updateLoan.getSourceSystem().getSystemId(), updateLoan.getEvidenceNumber(), BasicLoan.class);
            if (updateLoan.getMplParent() != null) {
                MultiPurposeLine mplParent = getLoan(updateLoan.getMplParent().getSourceSystem().getSystemId(), updateLoan.getMplParent().getEvidenceNumber(),
                        MultiPurposeLine.class);
                // A named parent must already exist; Assert.notNull rejects one that is not found.
                Assert.notNull(mplParent, "MPL parent doesn't exists in colman.");
                if (!mplParent.equals(loan.getMpl())) {
                    mplLoanConnectionHandler.createConnection(mplParent, loan, modelingEntity, methodExecutionContext);
                }
            } else {
                BasicLoan mpl = loan.getMpl();
                // A lazy proxy is unwrapped to the real object so that the cast to
                // MultiPurposeLine works on its actual class.
                if (mpl instanceof HibernateProxy) {
                    mpl = (MultiPurposeLine) ((HibernateProxy) mpl).getHibernateLazyInitializer().getImplementation();
                }
                MultiPurposeLine legalParentLoan = (MultiPurposeLine) mpl;

                if (legalParentLoan == null) {
                    getCrudManager().executeUpdate("delete from LoanMplChangeItem where changeType = ? and model = ? and childLoan = ?", new Object[]{"created", modelingEntity, loan});
                } else {
                    // Looks for an existing "deleted" item for this parent and child, so repeated
                    // calls do not add a second one.
                    LoanMplChangeItem loanMplChangeItem = getCrudManager().runJPQLQueryWithSingleResult(
                            "select r from LoanMplChangeItem r where r.model = ? and r.mpl = ? and r.childLoan = ? and  r.changeType = ?",
                            LoanMplChangeItem.class,
                            new Object[]{modelingEntity, legalParentLoan, loan, "deleted"});
                    if (loanMplChangeItem == null) {
                        loanMplChangeItem = new LoanMplChangeItem();
                        loanMplChangeItem.setMpl(legalParentLoan);
                        loanMplChangeItem.setChildLoan(loan);
                        loanMplChangeItem.setModel(modelingEntity);
                        loanMplChangeItem.setChangeType("deleted");
                        // The model is refreshed from the database before the new item is saved
                        // against it.
                        refresh(modelingEntity);
                        changeItemManager.save(loanMplChangeItem, methodExecutionContext);
                    }
                }

            }
        }
    }

    private void refresh(Object e) {
        getEntityManager().refresh(e);
    }

    /**
     * Delegates to the change item manager with the given type; the types used in this class are
     * "new" and "selectedLoan".
     */
    public void createLoanChangeItem(ModelingEntity newModel, BasicLoan loan, String changeItemType, MethodExecutionContext ctx) {
        changeItemManager.createLoanChangeItem(newModel, loan, changeItemType, ctx);
    }


    /**
     * Copies only the fields that loan creation needs; a null update loan gives null.
     */
    private UpdateLoanDTO convetToDTO(UpdateLoan loan) {
        if (loan != null) {
            UpdateLoanDTO dto = new UpdateLoanDTO();

            dto.setLogicalProductCode(loan.getLogicalProductCode());
            dto.setRiskValue(loan.getRiskValue());
            dto.setSystemId(loan.getSourceSystem().getSystemId());
            dto.setEvidenceNumber(loan.getEvidenceNumber());
            dto.setLoanCurrency(loan.getLoanCurrency());

            return dto;
        }
        return null;
    }

    private Status createOkStatus() {
        Status status = new Status();
        status.setResult(CSServiceResult.OK);
        return status;
    }

    /**
     * Merges two lists without duplicates by going through a HashSet. For example, [A, B] plus [B,
     * C] leaves A, B and C in the first list, in hash order rather than the original order.
     */
    private void addAll(List to, List from) {
        Set set = Sets.newHashSet(to);
        set.addAll(from);
        to.clear();
        to.addAll(set);
    }

    /**
     * The first view becomes the response's to-be view as it is. Each later view is folded in
     * section by section: the response takes the new section where it has none, and otherwise
     * merges it without duplicates.
     */
    private void merge(
            cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralsView collateralsView,
            AllocateCollateralsResponse allocateCollateralsResponse) {
        if (allocateCollateralsResponse.getToBeCollateralsView() == null) {
            allocateCollateralsResponse.setToBeCollateralsView(collateralsView);
        } else {

            if (allocateCollateralsResponse.getToBeCollateralsView().getLoans() == null) {
                allocateCollateralsResponse.getToBeCollateralsView().setLoans(collateralsView.getLoans());
            } else {
                addAll(allocateCollateralsResponse.getToBeCollateralsView().getLoans().getLoan(), collateralsView.getLoans().getLoan());
            }

            if (allocateCollateralsResponse.getToBeCollateralsView().getCollaterals() == null) {
                allocateCollateralsResponse.getToBeCollateralsView().setCollaterals(collateralsView.getCollaterals());
            } else {
                addAll(allocateCollateralsResponse.getToBeCollateralsView().getCollaterals().getCollateral(), collateralsView.getCollaterals().getCollateral());
            }

            if (allocateCollateralsResponse.getToBeCollateralsView().getCollateralAssets() == null) {
                allocateCollateralsResponse.getToBeCollateralsView().setCollateralAssets(collateralsView.getCollateralAssets());
            } else {
                addAll(allocateCollateralsResponse.getToBeCollateralsView().getCollateralAssets().getCollateralAsset(), collateralsView.getCollateralAssets().getCollateralAsset());
            }

            if (allocateCollateralsResponse.getToBeCollateralsView().getInsurances() == null) {
                allocateCollateralsResponse.getToBeCollateralsView().setInsurances(collateralsView.getInsurances());
            } else {
                addAll(allocateCollateralsResponse.getToBeCollateralsView().getInsurances().getInsurance(), collateralsView.getInsurances().getInsurance());
            }

            if (allocateCollateralsResponse.getToBeCollateralsView().getResponseClients() == null) {
                allocateCollateralsResponse.getToBeCollateralsView().setResponseClients(collateralsView.getResponseClients());
            } else {
                addAll(allocateCollateralsResponse.getToBeCollateralsView().getResponseClients().getResponseClient(), collateralsView.getResponseClients().getResponseClient());
            }
        }
    }

    /**
     * Matches on source system id and on evidence number against the loan's loan number; null
     * updateLoans gives false.
     */
    private boolean isPartOf(UpdateLoans updateLoans, BasicLoan basicLoan) {
        boolean partOf = false;
        if (updateLoans != null) {
            for (UpdateLoan updateLoan : updateLoans.getUpdateLoan()) {
                if (updateLoan.getSourceSystem().getSystemId().equals(basicLoan.getSourceSystemId()) &&
                        updateLoan.getEvidenceNumber().equals(basicLoan.getLoanNumber())) {
                    return true;
                }
            }
        }
        return partOf;
    }

    private UpdateLoan getLoanFromUpdateLoan(UpdateLoans updateLoans, BasicLoan basicLoan) {
        if (updateLoans != null) {
            for (UpdateLoan updateLoan : updateLoans.getUpdateLoan()) {
                if (updateLoan.getSourceSystem().getSystemId().equals(basicLoan.getSourceSystemId()) &&
                        updateLoan.getEvidenceNumber().equals(basicLoan.getLoanNumber())) {
                    return updateLoan;
                }
            }
        }
        return null;
    }

    // Loans missing in Colman are ignored.
    private void handleThereIsNoLoanInColman(String sourceSystemId, String evidenceNumber) {
    }


    /**
     * Runs allocation once per distinct allocation cluster rather than once per loan. It uses the
     * thread's execution context, or the system context when the thread has none.
     */
    private void runAllocation(Iterable<? extends AllocationClusteredEntity> entities) {
        for (AllocationClusteredEntity allocationClusteredEntity : getDifferentClusters(entities)) {
            allocationRunManager.runAllocation(allocationClusteredEntity, MethodExecutionContextTreadLocal.get() == null ? GraphConstant.SYSTEM_CONTEXT
                    : MethodExecutionContextTreadLocal.get());
        }
    }

    /**
     * Maps only partners already known locally; unknown cluids are left out rather than mapped to
     * null. buildToBeCollateralsView calls it again, so each call queries afresh.
     */
    private Map<String, Partner> getPartners(Clients clients) {
        Map<String, Partner> partnerByClientMap = Maps.newHashMap();
        if (clients != null) {
            for (Client client : clients.getClient()) {
                Partner partner = partnerManager.getPartner(client.getCluid());
                if (partner != null) {
                    partnerByClientMap.put(client.getCluid(), partner);
                }
            }
        }
        return partnerByClientMap;
    }

    private Set<String> getCluidsByRequest(AllocateCollateralsRequest request) {
        Set<String> cluids = Sets.newHashSet();
        if (request.getClients() != null) {
            for (Client client : request.getClients().getClient()) {
                cluids.add(client.getCluid());
            }
        }
        return cluids;
    }

    /**
     * Builds one client's to-be view from the model's graph. Deleted elements are dropped, all
     * graph loans are listed, collaterals must pass the class filter, assets bring their
     * insurances, and client coverage is computed. Every loan, collateral and asset listed also
     * gets an ADD history entry on the model.
     */
    private cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralsView buildToBeCollateralsView(ModelingEntity modelingEntity,
                                                                                                                     AllocateCollateralsRequest request,
                                                                                                                     ENAllocateCollateralsDataProjection dataProjection, Client client) {
        CollateralsView collateralsView = new CollateralsView();
        ResponseFilterCollateralClasses responseFilterCollateralClasses = request.getCollateralClasses();


        Set<Collateral> colmanCollaterals = Sets.newHashSet();
        Set<BasicLoan> colmanLoans = Sets.newHashSet();
        Set<CollateralAsset> colmanAssets = Sets.newHashSet();
        Set<Insurance> colmanInsurances = Sets.newHashSet();
        Set<CollateralsView.ResponseClient> responseClients = Sets.newHashSet();


        List<String> collateralClasses = Lists.transform(responseFilterCollateralClasses == null ? new ArrayList<CollateralClass>() :
                responseFilterCollateralClasses.getCollateralClass(), new Function<CollateralClass, String>() {
            @Override
            public String apply(CollateralClass input) {
                return input.getCollateralClass();
            }
        });


        // Clears the persistence context first, so the graph is loaded from the database instead
        // of from objects changed earlier in the call.
        getCrudManager().clear();
        final AllocationGraph allocationGraph = modelingManager.getModelingGraph(modelingEntity);
        allocationGraph.removeDeletedElements(false);
        colmanLoans.addAll(allocationGraph.getLoans());


        BigDecimal clientCoverage = null;
        final Set<BasicLoan> includedLoans = Sets.newHashSet();
        // Loans flagged for the sheet are looked up in the graph by evidence number; flagged loans
        // absent from the graph are ignored.
        if (client.getUpdateLoans() != null) {
            for (UpdateLoan updateLoan : client.getUpdateLoans().getUpdateLoan()) {
                if (updateLoan.isIncludeInCollateralSheet()) {
                    Node loanNode = allocationGraph.getLoanNodeByLoanNumber(updateLoan.getEvidenceNumber());
                    if (loanNode != null) {
                        BasicLoan loan = loanNode.getAttribute("graphElementData");
                        includedLoans.add(loan);
                    }
                }
            }
        }
        // Coverage uses only the flagged loans when any exist or when a sheet is generated, which
        // then may mean an empty set. Otherwise it uses every loan in the graph.
        if (request.isGenerateCollateralSheetDocument() || !includedLoans.isEmpty()) {
            clientCoverage = calculateClientCoverage(includedLoans, client.getCluid(), modelingEntity);
        } else {
            clientCoverage = calculateClientCoverage(colmanLoans, client.getCluid(), modelingEntity);
        }

        for (Collateral collateral : allocationGraph.getCollaterals()) {
            // An empty class list means no filtering.
            if (!collateralClasses.isEmpty() && !passFilter(collateral, collateralClasses)) {
                continue;
            }
            colmanCollaterals.add(collateral);
        }
        for (CollateralAsset asset : allocationGraph.getAssets()) {
            colmanAssets.add(asset);
            colmanInsurances.addAll(insuranceManager.getInsurancesByAsset(asset));
        }


        final CollateralsView.ResponseClient responseClient = new CollateralsView.ResponseClient();
        responseClient.setCluid(client.getCluid());
        responseClient.setShortName(client.getShortName());
        responseClient.setClientCoverage(clientCoverage);
        responseClients.add(responseClient);

        collateralsView.setLoans(colmanLoans);
        collateralsView.setCollaterals(colmanCollaterals);
        collateralsView.setAssets(colmanAssets);
        collateralsView.setInsurances(colmanInsurances);
        collateralsView.setResponseClients(responseClients);

        for (BasicLoan loan : colmanLoans) {
            modelingManager.createModelingHistory(ModelingHistory.ActionTypes.ADD, ModelingHistory.EntityTypes.LOAN, MODELING_HISTORY_USER_PDB,
                    loan.getDescription(), modelingEntity, methodExecutionContext);
        }

        for (Collateral collateral : colmanCollaterals) {
            modelingManager.createModelingHistory(ModelingHistory.ActionTypes.ADD, ModelingHistory.EntityTypes.COLLATERAL, MODELING_HISTORY_USER_PDB,
                    collateral.getDescription(), modelingEntity, methodExecutionContext);
        }

        for (CollateralAsset asset : colmanAssets) {
            modelingManager.createModelingHistory(ModelingHistory.ActionTypes.ADD, ModelingHistory.EntityTypes.ASSET, MODELING_HISTORY_USER_PDB,
                    asset.getDescription(), modelingEntity, methodExecutionContext);
        }
        // The conversion receives the partners freshly looked up for the request's clients, all
        // requested cluids, and whether the client filter is in use.
        return converter.convert(collateralsView, modelingEntity, dataProjection,
                Sets.newHashSet(getPartners(request.getClients()).values()), getCluidsByRequest(request), clientFilterUsed(request));
    }


    /**
     * A null model is passed on as a null set, as the legal view does; the result is rounded to
     * six digits.
     */
    private BigDecimal calculateClientCoverage(Set<BasicLoan> loans, String cluId, ModelingEntity modelingEntity) {
        final BigDecimal clientCoverage = modelingManager.calculateClientCoverage(loans, cluId,
                modelingEntity == null ? null : Sets.newHashSet(modelingEntity), false);
        return NullSafeBigDecimalMethod.roundTo6Digits(clientCoverage);

    }

    /**
     * Builds the legal view from live data rather than from a model. For each loan it takes the
     * connected collaterals that are not terminated and pass the class filter, each with its asset
     * and that asset's insurances. Each requested client gets a coverage computed over the whole
     * loan set, with no model.
     */
    private cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralsView buildLegalCollateralsView(Iterable<BasicLoan> activeLoansByMainDebtors,
                                                                                                                      AllocateCollateralsRequest request,
                                                                                                                      ENAllocateCollateralsDataProjection dataProjection) {
        CollateralsView collateralsView = new CollateralsView();
        ResponseFilterCollateralClasses responseFilterCollateralClasses = request.getCollateralClasses();
        Set<Collateral> colmanCollaterals = Sets.newHashSet();
        Set<CollateralAsset> colmanAssets = Sets.newHashSet();
        Set<Insurance> colmanInsurances = Sets.newHashSet();
        Set<CollateralsView.ResponseClient> responseClients = Sets.newHashSet();


        List<String> collateralClasses = Lists.transform(responseFilterCollateralClasses == null ? new ArrayList<CollateralClass>() :
                responseFilterCollateralClasses.getCollateralClass(), new Function<CollateralClass, String>() {
            @Override
            public String apply(CollateralClass input) {
                return input.getCollateralClass();
            }
        });

        for (BasicLoan activeLoansByMainDebtor : activeLoansByMainDebtors) {
            List<Collateral> connectedCollaterals = loanManager.getConnectedCollaterals(activeLoansByMainDebtor);
            for (Collateral connectedCollateral : connectedCollaterals) {
                if (connectedCollateral.isTerminated()) {
                    continue;
                }
                if (!collateralClasses.isEmpty() && !passFilter(connectedCollateral, collateralClasses)) {
                    continue;
                }
                colmanCollaterals.add(connectedCollateral);
                CollateralAsset colmanAsset = connectedCollateral.getCollateralAsset();
                colmanAssets.add(colmanAsset);
                colmanInsurances.addAll(colmanAsset.getInsurances());
            }
        }

        Clients clients = request.getClients();
        if (clients != null) {
            for (Client client : clients.getClient()) {
                CollateralsView.ResponseClient responseClient = new CollateralsView.ResponseClient();
                responseClient.setCluid(client.getCluid());
                responseClient.setShortName(client.getShortName());
                responseClient.setClientCoverage(calculateClientCoverage(Sets.newHashSet(activeLoansByMainDebtors), client.getCluid(), null));
                responseClients.add(responseClient);
            }
        }

        collateralsView.setLoans(Sets.newHashSet(activeLoansByMainDebtors));
        collateralsView.setAssets(colmanAssets);
        collateralsView.setCollaterals(colmanCollaterals);
        collateralsView.setInsurances(colmanInsurances);
        collateralsView.setResponseClients(responseClients);

        return converter.convert(collateralsView, dataProjection, getCluidsByRequest(request), clientFilterUsed(request));
    }


    /**
     * Maps the collateral's business entity descriptor id to a class code and checks it against
     * the requested codes. A collateral type outside the seven mapped classes yields null and
     * fails any non-empty filter. The map is rebuilt on each call.
     */
    private boolean passFilter(Collateral connectedCollateral, List<String> collateralClasses) {
        final Map<String, String> map = Maps.newHashMap();
        map.put(CSCollateralModuleConstant.getDescriptorId(CollateralFunctionalUnit.class), "RE");
        map.put(CSCollateralModuleConstant.getDescriptorId(CollateralFinancialGuarantee.class), "FC");
        map.put(CSCollateralModuleConstant.getDescriptorId(CollateralGuarantee.class), "GU");
        map.put(CSCollateralModuleConstant.getDescriptorId(CollateralMovable.class), "MO");
        map.put(CSCollateralModuleConstant.getDescriptorId(CollateralSecurity.class), "IN");
        map.put(CSCollateralModuleConstant.getDescriptorId(CollateralReceivable.class), "CR");
        map.put(CSCollateralModuleConstant.getDescriptorId(CollateralOther.class), "OT");

        return collateralClasses.contains(map.get(connectedCollateral.getBusinessEntityDescriptorId()));
    }


    /**
     * Checks flag combinations before anything is read or written. Each rule adds its own error,
     * so a request can fail several rules at once.
     */
    private List<BusinessError> validateRequest(AllocateCollateralsRequest request) {
        List<BusinessError> businessErrors = Lists.newArrayList();
        if (!request.isComputeLegalStructure() && !request.isComputeToBeModel()) {
            businessErrors.add(createBusinessError("VIEW_NOT_CHOSEN", "The service was called without request to calculate any view.", "ComputeCollateralsRequest",
                    null, null));
        }
        if (request.isComputeToBeModel() && !clientFilterUsed(request)) {
            businessErrors.add(createBusinessError("CANT_MODEL_WITH_LOANS_FILTER", "The service was called to calculate the model, but clients are not defined.",
                    "ComputeCollateralsRequest", null, null));
        }
        if (request.isProposeToBeModel() && !request.isComputeToBeModel()) {
            businessErrors.add(createBusinessError("CANT_PROPOSE_LEGAL_MODEL", "The service was called to propose the model, but the model is not calculated.",
                    "ComputeCollateralsRequest", null, null));
        }
        // Exactly one filter must be set: clients only or loans only pass, while both or neither
        // fail. With both set, true XOR true is false, and the negation adds the error.
        if (!((request.getLoans() != null && !request.getLoans().getLoan().isEmpty()) ^ clientFilterUsed(request))) {
            businessErrors.add(createBusinessError("WRONG_FILTERS", "The service was called with wrong filters, either clients or loans must be defined.",
                    "ComputeCollateralsRequest", null, null));
        }

        if (request.isGenerateCollateralSheetDocument() && !clientFilterUsed(request)) {
            businessErrors.add(createBusinessError("CANT_GENERATE_COS_WITH_LOANS_FILTER",
                    "The request for xlsx collateral overview sheet was used, but loans filter is defined.", "ComputeCollateralsRequest", null, null));
        }
        // Proposing needs at least one update loan, under any client, flagged for the proposed
        // model.
        if (request.isProposeToBeModel() && !existsUpdateLoanToApprove(request)) {
            businessErrors.add(createBusinessError("NOTHING_TO_APPROVE", "The model in Colman does not contain any changes into current structure.", "Client", null, null));
        }
        return businessErrors;
    }

    private boolean clientFilterUsed(AllocateCollateralsRequest request) {
        return request.getClients() != null && !request.getClients().getClient().isEmpty();
    }

    private boolean loansFilterUsed(AllocateCollateralsRequest request) {
        return request.getLoans() != null && !request.getLoans().getLoan().isEmpty();
    }


    /**
     * The break leaves only the inner loop; the outer loop keeps going, but the flag stays true.
     */
    private boolean existsUpdateLoanToApprove(AllocateCollateralsRequest request) {
        boolean exists = false;
        if (request.getClients() != null) {
            for (Client client : request.getClients().getClient()) {
                if (client.getUpdateLoans() != null) {
                    for (UpdateLoan updateLoan : client.getUpdateLoans().getUpdateLoan()) {
                        if (updateLoan.isIncludeInProposedModel()) {
                            exists = true;
                            break;
                        }
                    }
                }
            }
        }
        return exists;
    }


    /**
     * Returns the ids of flagged loans that exist in Colman; flagged loans not found are left out.
     */
    private Set<Long> getUpdateLoanToProposeIds(Client client) {

        Set<Long> loanIds = Sets.newHashSet();
        if (client.getUpdateLoans() != null) {
            for (UpdateLoan updateLoan : client.getUpdateLoans().getUpdateLoan()) {
                if (updateLoan.isIncludeInProposedModel()) {
                    BasicLoan basicLoan = getLoan(updateLoan.getSourceSystem().getSystemId(), updateLoan.getEvidenceNumber(), BasicLoan.class);
                    if (basicLoan != null) {
                        loanIds.add(basicLoan.getId());
                    }
                }
            }
        }
        return loanIds;
    }

    /**
     * Every error built here has domain "Colman" and severity E.
     */
    public static BusinessError createBusinessError(String code, String message, String entity, String entityId, String entityFieldName) {
        BusinessError businessError = new BusinessError();
        businessError.setCode(code);
        businessError.setDomain("Colman");
        businessError.setSeverity(CSBusinessErrorSeverity.E);
        businessError.setMessage(message);
        businessError.setEntity(entity);
        businessError.setEntityId(entityId);
        businessError.setEntityFieldName(entityFieldName);
        return businessError;
    }


    public AllocateCollateralsResponse withError(List<BusinessError> businessErrorList) throws Exception {
        return withError(businessErrorList, true);
    }

    /**
     * Turns the shared response into an error response: status ERR with the given errors, and all
     * views, the document and the application cleared. With withRollback true, the default, the
     * transaction is marked rollback-only, so the finally block in service rolls back everything
     * done in the call.
     */
    public AllocateCollateralsResponse withError(List<BusinessError> businessErrorList, boolean withRollback) throws Exception {

        Status status = new Status();
        status.setResult(CSServiceResult.ERR);
        BusinessErrors businessErrors = new BusinessErrors();
        businessErrors.getError().addAll(businessErrorList);
        status.setErrors(businessErrors);
        allocateCollateralsResponse.setStatus(status);
        allocateCollateralsResponse.setLegalCollateralsView(null);
        allocateCollateralsResponse.setCollateralSheetDocument(null);
        allocateCollateralsResponse.setToBeCollateralsView(null);
        allocateCollateralsResponse.setApplication(null);
        if (withRollback) {
            userTransaction.setRollbackOnly();
        }
        return allocateCollateralsResponse;
    }

    /**
     * Builds a separate response without touching the transaction; used where the caller marks
     * rollback itself.
     */
    public static AllocateCollateralsResponse createErrorResponse(List<BusinessError> businessErrorList) throws Exception {
        AllocateCollateralsResponse response = new AllocateCollateralsResponse();
        Status status = new Status();
        status.setResult(CSServiceResult.ERR);
        BusinessErrors businessErrors = new BusinessErrors();
        businessErrors.getError().addAll(businessErrorList);
        status.setErrors(businessErrors);
        response.setStatus(status);
        response.setLegalCollateralsView(null);
        response.setCollateralSheetDocument(null);
        response.setToBeCollateralsView(null);
        response.setApplication(null);
        return response;
    }


    /**
     * Keeps one entity per cluster id, the last one seen, and skips entities without a cluster.
     * For example, loans L1 and L2 in cluster 7 and L3 in cluster 9 give two entries, L2 and L3.
     */
    private Iterable<AllocationClusteredEntity> getDifferentClusters(final Iterable<? extends AllocationClusteredEntity> allocationClusteredEntities) {
        final Map<Long, AllocationClusteredEntity> differentClusters = Maps.newHashMap();
        for (AllocationClusteredEntity clusteredEntity : allocationClusteredEntities) {
            if (clusteredEntity.getAllocationCluster() != null) {
                differentClusters.put(clusteredEntity.getAllocationCluster().getId(), clusteredEntity);
            }
        }
        return differentClusters.values();
    }

    /**
     * Resolved on first use and reused afterwards; getEntityManager goes through it, so both work
     * on the same entity manager.
     */
    private CrudManager getCrudManager() {
        if (crudManager == null) {
            crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
        }
        return crudManager;
    }

    private EntityManager getEntityManager() {
        return getCrudManager().getEntityManager();
    }

}
