/*
 * Registers loans, collaterals and collateral assets sent by a source system as one new model that
 * is already approved, and changes the state of a stored model on request. registerCollaterals
 * works in three phases, each with its own bean-managed transaction. The first phase validates the
 * request, builds a graph that links assets, collaterals and loans, finds the partner and creates
 * the model. It then adds the loans, then the assets and their collaterals, sets the approval
 * state, allocates when validation passes and takes a snapshot. The second phase fixes the
 * cadastre location of each functional unit that came with an evaluation, and the third hands each
 * such unit to callREV. Errors travel as BusinessErrorException and end up in the response status.
 */
package cz.talberia.colmanejb.modeling.integration;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ApplicationID;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collateral;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAssetId;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralManagingServiceFault;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Loan;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Loans;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ProductInstanceId;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RegisterCollateralsRequest;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RegisterCollateralsResponse;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SecuredLoan;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SetModelStateRequest;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.SetModelStateResponse;
import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.OtherAgreement;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.UpdateLoanDTO;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingHistory;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.monitor.InboundCallsFULog;
import cz.talberia.colman.model.monitor.InboundCallsLog;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
import cz.talberia.colman_clm0004.cdm.v02.crossdomain.enumerations.ENModelState;
import cz.talberia.colman_clm0004.cdm.v02.operations.realestateevaluation.ENEvaluationState;
import cz.talberia.colman_default.bom.v02.service.BusinessError;
import cz.talberia.colman_default.bom.v02.service.BusinessErrors;
import cz.talberia.colman_default.bom.v02.service.CSBusinessErrorSeverity;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.DefaultValueManager;
import cz.talberia.colmanapi.allocation.AllocationRunManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.codetablemap.CodeTableMapManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.link.LoanCollateralLinkManager;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelValidation;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.validation.ValidationEntry;
import cz.talberia.colmanapi.modeling.validation.ValidationResult;
import cz.talberia.colmanapi.monitor.CallsLogManager;
import cz.talberia.colmanapi.offline.OfflineSystemManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanapi.sequence.CSSequenceManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.util.CadastreUtils;
import cz.talberia.colmanapi.valuation.realestatevaluation.EvaluationRequestManager;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.modeling.integration.graph.ElementType;
import cz.talberia.colmanejb.modeling.integration.graph.RegisterCollateralGraph;
import cz.talberia.colmanejb.modeling.integration.graph.RegisterCollateralGraphBuilder;
import cz.talberia.colmanejb.rule.CSCollateralRuleContainer;
import cz.talberia.colmanejb.util.ApprovalStateUtil;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.util.LuhnAlgorithm;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.exception.ValidationMessage;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.FlushModeType;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.graphstream.graph.Node;
import org.jboss.logging.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transaction management is BEAN, so the container opens no transaction here. Each public method
 * calls userTransaction.begin() itself, and its finally block commits or rolls back depending on
 * whether the transaction was marked rollback-only.
 */
@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class CMSManagerBean extends AbstractManager implements CMSManager {

    /**
     * Name of the code base that holds the allowed backend source systems. checkSourceSystemId
     * passes the same literal value.
     */
    public static final String BACKEND_SYSTEMS_CODEBASE_ID = "CBCOL_BackendSystem";

    /**
     * For this source system id and SYMBOLS_ID, addLoansToTheModel first searches the backend for
     * a loan before creating one locally.
     */
    public static final String STARBANK_ID = "SB";
    public static final String SYMBOLS_ID = "SYMB";
    /**
     * Id of this application as a source system. Request entries with it are matched on assetId or
     * collateralID instead of sourceID, and models created with it keep a null sourceSystemID.
     */
    public static final String COLMAN_ID = "COLMAN";

    /**
     * Used when a new loan's limit has no currency. Like any request currency, it must still be
     * active in CBCOL_Currency.
     */
    public static final String DEFAULT_CURRENCY = "CZK";

    private static final Logger LOG = LoggerFactory.getLogger(CollateralManagingServiceImpl.class);

    /**
     * MDC key read when writing modeling history entries. MDC.get returns null when the caller did
     * not put a user name there, and the history then records a null user.
     */
    private static final String MDC_TRN_USER = "userName";

    @EJB
    private CSDocumentManager documentManager;

    @EJB
    private UniversalLanguageManager univManager;

    @EJB
    private PartnerManager partnerManager;

    @EJB
    private ModelingManager modelingManager;

    @EJB
    private CodeListManager codeListManager;

    @EJB
    private CodeTableMapManager codeTableMapManager;

    @EJB
    private BasicLoanManager basicLoanManager;

    @EJB
    private ChangeItemManager changeItemManager;

    @EJB
    private CollateralManager collateralManager;

    @EJB
    private CollateralAssetManager collateralAssetManager;

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private DescriptionManager descriptionManager;

    @EJB
    private OfflineSystemManager offlineSystemManager;

    @EJB
    private AllocationRunManager allocationRunManager;

    @EJB
    private ModelValidation modelValidation;

    @EJB
    private EvaluationRequestManager evaluationRequestManager;

    @EJB
    private StateMachineManager stateMachineManager;

    @EJB
    private PropertyCertificateManager propertyCertificateManager;

    @EJB
    private DefaultValueManager defaultValueManager;

    @EJB
    private CallsLogManager callsLogManager;

    /**
     * Drives every transaction in this bean. registerCollaterals begins it once for the main phase
     * and once per functional unit in each of its two follow-up loops, so it is never left open
     * between loop iterations.
     */
    @Resource
    private UserTransaction userTransaction;

    /**
     * Supplies CSCOLLATERAL_ASSET_SEQ values, which addAssetToModel passes through
     * LuhnAlgorithm.generate to form new asset ids.
     */
    @EJB
    private CSSequenceManager sequenceManager;

    /**
     * When the first phase fails, the error response is returned from inside its catch block after
     * finally rolls back, so the two follow-up loops never run for a rejected request. Exceptions
     * thrown by begin or commit are not caught and leave the method as the declared transaction
     * exceptions.
     */
    @Override
    public RegisterCollateralsResponse registerCollaterals(RegisterCollateralsRequest request, InboundCallsLog inboundCallsLog)
            throws CollateralManagingServiceFault, SystemException, HeuristicRollbackException, HeuristicMixedException, RollbackException, NotSupportedException {

        // The context comes from a thread-local. This method, createException and several helpers
        // all re-read it, so they must run on the thread that set it.
        MethodExecutionContext executionContext = MethodExecutionContextTreadLocal.get();

        // LoanMap, so that containsKey also matches a request loan id by evidence number and
        // source system, not only by the key object.
        Map<ProductInstanceId, BasicLoan> loanMap = new LoanMap();
        // Every persisted asset, keyed by the request's source system and source asset id. It is
        // filled in the first phase and read after that phase commits.
        Map<CollateralAssetIdWrapper, CollateralAsset> assetMap = Maps.newHashMap();
        // Holds only the functional units that came with an evaluation, mapped to the request's
        // evaluation id. Its keys are always also present in assetMap.
        Map<CollateralAssetIdWrapper, Long> assetREVMap = Maps.newHashMap();

        userTransaction.begin();
        try {
            // The offline check runs before any validation query. The thrown exception is caught
            // below like every other business error and turned into an ERR response.
            if (offlineSystemManager.isSystemOffline()) {
                throw BusinessErrorException.createException(BusinessErrorException.COLMAN_OFFLINE);
            }

            // All structural checks throw before anything is persisted, so a rejected request
            // writes nothing.
            validateRequest(request);

            // The graph connects each request asset to its collaterals and their loans. If isValid
            // is false, the request stops with INVALID_RHOMBUS_IN_THE_GRAPH before a partner or
            // model is touched.
            RegisterCollateralGraph registerCollateralGraph = RegisterCollateralGraphBuilder.build(request);
            if (!registerCollateralGraph.isValid()) {
                throw BusinessErrorException.createException(BusinessErrorException.INVALID_RHOMBUS_IN_THE_GRAPH);
            }

            Partner partner = findPartner(request.getModelOwner().getCluid(), executionContext);
            // Flushes pending writes from the partner lookup before createModeling runs its own
            // query and saves a model that references the partner.
            getEntityManager().flush();

            ModelingEntity modeling = createModeling(request.getApplication(), partner, executionContext);
            getEntityManager().flush();

            // Loans must be in loanMap before collaterals are added:
            // addCollateralsAndAssetsToTheModel links each collateral only to loans it finds
            // there, and getBasicLoanByID yields null for a missing one.
            addLoansToTheModel(request.getLoans(), modeling, partner, loanMap, executionContext);

            addCollateralsAndAssetsToTheModel(registerCollateralGraph, modeling, loanMap, assetMap, assetREVMap, executionContext);

            // Runs after every loan, asset and collateral link exists and is flushed, so the graph
            // built next for the approval state covers the whole model.
            modelingManager.updateConnectedElement(modeling, executionContext);
            getEntityManager().flush();

            ApprovalStateUtil.calculateApprovalState(modelingManager.modelingEntityToGraph(modeling), executionContext);

            ValidationResult validationResult = modelValidation.validateAllocationRun(modeling);
            // Allocation runs only when allocation-run validation passes with isValid(true).
            // Otherwise the model is still committed, just without an allocation run.
            if (validationResult.isValid(true)) {
                allocationRunManager.runAllocation(modeling, executionContext);
            }

            getEntityManager().flush();
            // The snapshot comes last, after a flush, so it reflects the approval state and any
            // allocation done above.
            modelingManager.createSnapshotByModelingEntity(modeling, executionContext);
        } catch (BusinessErrorException e) {
            // Marks the transaction rollback-only, so finally rolls back everything created so
            // far. The prepared BusinessError, with its code, goes back to the caller.
            userTransaction.setRollbackOnly();
            return createRCRResponseWithError(e.businessError);
        } catch (final Throwable t) {
            // Any other failure is not rethrown. It is logged, rolled back and turned into an ERR
            // response that carries only a message.
            userTransaction.setRollbackOnly();
            LOG.error(t.getMessage(), t);

            String msg = t.getMessage();
            // A NullPointerException may carry a null message, so its simple class name is sent
            // instead.
            if (t instanceof NullPointerException) {
                msg = t.getClass().getSimpleName();
            }

            String msgUnivId = null;
            // Two different ValidationException types carry a universal-language message id. Only
            // the first result or message is used, and that id replaces the raw exception text
            // once it is translated into the user's language.
            if (t instanceof ValidationException) {
                hu.appello.webdp.model.validation.ValidationResult validationResult =
                        ((ValidationException) t).getValidationResults().get(0);
                msgUnivId = validationResult.getValidationMessageUnivId();
            }
            if (t instanceof hu.appello.webdp.api.exception.ValidationException) {
                msgUnivId = ((hu.appello.webdp.api.exception.ValidationException) t).getValidationMessages().get(0).getMessageUnivId();
            }
            if ((msgUnivId != null) && !msgUnivId.isEmpty()) {
                UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
                User user = userManager.findUserById(MethodExecutionContextTreadLocal.get().getUserId());
                String lang = user.getLanguageCode();

                msg = univManager.getValue(msgUnivId, lang);
                // Only this message id is mapped to the LOAN_OF_A_DIFFERENT_CLIENT code, reusing
                // the translated text as the message. Every other id becomes a plain message
                // without a code.
                if ("cscollateral/modelPartnerNotEqualsMainDebtor".equals(msgUnivId)) {
                    return createRCRResponseWithError(BusinessErrorException.createException(
                            BusinessErrorException.LOAN_OF_A_DIFFERENT_CLIENT, msg).businessError);
                }
            }

            return createResponseWithError(msg);
        } finally {
            // roll back when marked rollback-only, otherwise commit
            if (javax.transaction.Status.STATUS_MARKED_ROLLBACK == userTransaction.getStatus()) {
                try {
                    userTransaction.rollback();
                } catch (Exception e) {
                    LOG.error("rollback failed..", e);
                }
            } else {
                userTransaction.commit();
            }
        }

        // Second phase: each functional unit with an evaluation gets its own transaction. A
        // failing unit rolls back only its own location changes, and the loop moves on to the next
        // unit.
        for (Map.Entry<CollateralAssetIdWrapper, Long> entry : assetREVMap.entrySet()) {
            // Always found, because both maps receive the same wrapped id for the same asset in
            // addCollateralsAndAssetsToTheModel. Duplicate asset ids were rejected in
            // validateRequest.
            CollateralAsset collateralAsset = assetMap.get(entry.getKey());
            userTransaction.begin();
            try {
                // The cast holds because only assets that are FunctionalUnit instances are ever
                // put into assetREVMap.
                FunctionalUnit fu = (FunctionalUnit) collateralAsset;
                // If the unit's own territory matches none of its property certificates, the
                // certificate with the numerically lowest territory wins. For example,
                // certificates with 700 and 640 and a unit with 999 switch the unit to 640. If no
                // certificate has a numeric territory, the unit is skipped and finally commits an
                // empty transaction.
                if (!hasSameCadastreTerritoryPC(fu)) {
                    PropertyCertificate pc = getLowestCadastreTerritoryPC(fu);
                    if (pc == null) {
                        continue;
                    }
                    else {
                        fu.setCadastreTerritory(pc.getCadastreTerritory());
                    }
                }

                // City, region and zip code are always recomputed from the territory code here,
                // replacing whatever values the unit had before.
                String cadastreTerritory = fu.getCadastreTerritory();
                fu.setCity(CadastreUtils.getCityFromCodeBase(cadastreTerritory));
                fu.setRegion(CadastreUtils.getRegionFromCodeBase(cadastreTerritory));
                fu.setZipCode(CadastreUtils.getZipCodeFromCodeBase(cadastreTerritory));
                save(fu, executionContext);
            } catch (Exception e) {
                // The error is logged with the asset id and only this unit's transaction is marked
                // for rollback. The continue takes effect after finally has rolled back.
                LOG.error("error processing collateralAsset with id: " + collateralAsset.getId(), e);
                userTransaction.setRollbackOnly();
                continue;
            } finally {
                if (javax.transaction.Status.STATUS_MARKED_ROLLBACK == userTransaction.getStatus()) {
                    try {
                        userTransaction.rollback();
                    } catch (Exception e) {
                        LOG.error("rollback failed..", e);
                    }
                } else {
                    userTransaction.commit();
                }
            }
        }

        // A null calls log is allowed: REV calls then get a null log id, and no FU log entry is
        // written.
        Long inboundCallsLogId = inboundCallsLog != null ? inboundCallsLog.getId() : null;
        // Third phase: runs after every location fix has been committed. Each unit's REV call and
        // its FU log share one transaction, so they commit or roll back together.
        for (Map.Entry<CollateralAssetIdWrapper, Long> entry : assetREVMap.entrySet()) {
            CollateralAsset fu = assetMap.get(entry.getKey());
            Long evaluationid = entry.getValue();
            userTransaction.begin();
            try {
                // When callREV returns false there is no exception: the transaction is just marked
                // for rollback, and no FU log entry is written for that unit.
                if (!callREV((FunctionalUnit) fu, evaluationid, inboundCallsLogId)) {
                    userTransaction.setRollbackOnly();
                } else {
                    CollateralAssetIdWrapper key = entry.getKey();
	                if (inboundCallsLog != null) {
		                // The source asset id comes from the wrapped request id, so the log
		                // records the id the caller sent rather than the generated asset id.
		                handleInboundFULog((FunctionalUnit) fu, inboundCallsLog, executionContext, evaluationid, key.getWrapped().getSourceAssetId());
	                }
                }
            } catch (Exception e) {
                LOG.error("error loading evaluation with id: " + evaluationid, e);
                userTransaction.setRollbackOnly();
                continue;
            } finally {
                if (javax.transaction.Status.STATUS_MARKED_ROLLBACK == userTransaction.getStatus()) {
                    try {
                        userTransaction.rollback();
                    } catch (Exception e) {
                        LOG.error("rollback failed..", e);
                    }
                } else {
                    userTransaction.commit();
                }
            }
        }

        // OK is returned whenever the first phase committed, even if some units failed in the
        // later phases. Those failures appear only in the log.
        return createOkRegisterCollateralsResponse();
    }

    /**
     * Builds one InboundCallsFULog for a functional unit, adds it to both sides of its relation
     * with the parent log, and has callsLogManager finish it. The evaluation id comes from the
     * argument when it is given. Otherwise it is read from the unit's evaluation request text, and
     * a non-numeric text is logged and leaves the field unset.
     */
    private void handleInboundFULog(FunctionalUnit fu, InboundCallsLog inboundCallsLog, MethodExecutionContext executionContext, Long evaluationId, String sourceAssetId) {
        InboundCallsFULog inboundFULog = callsLogManager.createInboundCallsFULog();
	    inboundFULog.setApplicationNumber(inboundCallsLog.getApplicationNumber());
        inboundFULog.setAssetId(fu.getAssetId());
        inboundFULog.setCollateralCode(fu.getCollateralTypeSettings().getCollateralCode());
        inboundFULog.setCollateralForm(fu.getCollateralTypeSettings().getCollateralForm());
        if (evaluationId != null) {
            inboundFULog.setEvaluationId(evaluationId);
        } else if (fu != null && fu.getEvaluationRequest() != null && fu.getEvaluationRequest().getEvaluationId() != null) {
            try {
                String evaluationIdStr = fu.getEvaluationRequest().getEvaluationId();
                inboundFULog.setEvaluationId(Long.valueOf(evaluationIdStr));
            } catch (NumberFormatException e) {
                LOG.error(e.getMessage(), e);
            }
        }
        inboundFULog.setSourceAssetId(sourceAssetId);
	    if (fu != null && fu.getActualEvaluationRequest() != null) {
		// The new-format flag comes from the actual evaluation request, which may differ from the
		// evaluation request used for the id above.
		inboundFULog.setNewFormatFromRev(fu.getActualEvaluationRequest().getNewFormatFromREV());
	    }

        inboundFULog.setInboundCallsLog(inboundCallsLog);
        inboundCallsLog.getInboundCallsFULogs().add(inboundFULog);

        callsLogManager.finish(inboundFULog, executionContext);
    }

    /**
     * True only when the unit has a non-empty territory that equals the territory of at least one
     * non-null certificate. The comparison is on strings, so "0640" and "640" do not match.
     */
    private boolean hasSameCadastreTerritoryPC(FunctionalUnit fu) {
        if (fu == null || StringUtils.isEmpty(fu.getCadastreTerritory())) {
            return false;
        }
        for (PropertyCertificate pc : fu.getPropertyCertificates()) {
            if (pc == null) {
                continue;
            }
            if (fu.getCadastreTerritory().equals(pc.getCadastreTerritory())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the certificate whose territory parses to the smallest int, or null when none
     * qualifies. Null certificates and empty or non-numeric territories are ignored. Because the
     * comparison is strict, the first certificate seen wins a tie.
     */
    private PropertyCertificate getLowestCadastreTerritoryPC(FunctionalUnit fu) {
        if (fu == null) {
            return null;
        }
        PropertyCertificate result = null;
        int resultCadastreTerritory = 0;
        for (PropertyCertificate pc : fu.getPropertyCertificates()) {
            if (pc == null) {
                continue;
            }
            if (StringUtils.isEmpty(pc.getCadastreTerritory())) {
                continue;
            }
            Integer cadastreTerritory = convertToInteger(pc.getCadastreTerritory());
            if (cadastreTerritory == null) {
                continue;
            }
            // The result == null test picks the first valid certificate no matter what, so the
            // starting value 0 of resultCadastreTerritory never rejects it.
            if (result == null || (result != null && cadastreTerritory < resultCadastreTerritory)) {
                resultCadastreTerritory = cadastreTerritory;
                result = pc;
            }
        }
        return result;
    }

    /**
     * Returns null for empty text and for text that Integer.parseInt rejects, including numbers
     * outside the int range such as "99999999999", so callers skip them instead of failing.
     */
    private Integer convertToInteger(String str) {
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }


    /**
     * Throws on the first problem found. The order is: evaluation ids, assets without a
     * collateral, loan source systems, then assets, then collaterals. Within each list, repeats in
     * the request are checked before rows already in the database.
     */
    private void validateRequest(RegisterCollateralsRequest request) {
        checkEvaluation(request);

        checkOrphanedAssets(request);

        if(request.getLoans() != null) {
            for (Loan loan: request.getLoans().getLoan()) {
                // Loan source systems must be active in the backend-system code base. Empty ids
                // fail too, because checkSourceSystemId does not tolerate empty values.
                checkSourceSystemId(loan.getLoanid().getSourceSystem().getSystemId());
            }
        }

        if(request.getCollateralAssets() != null) {
            // Asset ids are collected as (source system, source asset id) pairs. A repeated pair
            // raises DUPLICATED_COLLATERAL_ASSETS with that asset id in the message.
            List<Pair<String, String>> assetIds = Lists.newArrayList();
            for(cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset collateralAsset : request.getCollateralAssets().getCollateralAsset()) {
                checkSourceSystemId(collateralAsset.getSourceSystem().getSystemId());
                Pair<String, String> id = new Pair<String, String>(collateralAsset.getSourceSystem().getSystemId(),
                        collateralAsset.getSourceAssetId());
                if(assetIds.contains(id)) {
                    throw BusinessErrorException.createException(BusinessErrorException.DUPLICATED_COLLATERAL_ASSETS,
                            collateralAsset.getSourceAssetId());
                }
                assetIds.add(id);
                // A COLMAN id is this system's own asset id, so it is matched on assetId. Ids from
                // other systems are matched on sourceID. Any existing row rejects the whole
                // request.
                final String jpql = String.format("from CollateralAsset where %s = ?",
                        collateralAsset.getSourceSystem().getSystemId().equals("COLMAN") ? "assetId" : "sourceID");
                CollateralAsset existingAsset = runJPQLQueryWithSingleResult(jpql, CollateralAsset.class, collateralAsset.getSourceAssetId());
                if(existingAsset != null) {
                    throw BusinessErrorException.createException(BusinessErrorException.ASSET_EXISTS_IN_COLMAN);
                }
            }
        }

        // Collaterals follow the same duplicate and existence rules as assets, using collateralID
        // for COLMAN and sourceID otherwise. Each collateral must also secure at least one loan.
        if(request.getCollaterals() != null) {
            List<Pair<String, String>> collateralIds = Lists.newArrayList();
            for(Collateral collateral: request.getCollaterals().getCollateral()) {
                Pair<String, String> id = new Pair<String, String>(collateral.getSourceSystem().getSystemId(),
                        collateral.getSourceCollateralId());
                if(collateralIds.contains(id)) {
                    throw BusinessErrorException.createException(BusinessErrorException.DUPLICATED_COLLATERALS,
                            collateral.getSourceCollateralId());
                }
                collateralIds.add(id);

                checkSourceSystemId(collateral.getSourceSystem().getSystemId());
                final String jpql = String.format("from Collateral where %s = ?",
                        collateral.getSourceSystem().getSystemId().equals("COLMAN") ? "collateralID" : "sourceID");
                cz.talberia.colman.model.collateralsandassets.Collateral existingCollateral = runJPQLQueryWithSingleResult(jpql,
                        cz.talberia.colman.model.collateralsandassets.Collateral.class, collateral.getSourceCollateralId());
                if(existingCollateral != null) {
                    throw BusinessErrorException.createException(BusinessErrorException.COLLATERAL_EXISTS_IN_COLMAN);
                }
                // Each secured loan must appear in the request's own loan list, matched by source
                // system and evidence number. A collateral without secured loans fails with
                // NO_LOAN_COVERED_BY_COLLATERAL.
                if(collateral.getSecuredLoans() != null && !collateral.getSecuredLoans().getSecuredLoan().isEmpty()) {

                    for(SecuredLoan securedLoan: collateral.getSecuredLoans().getSecuredLoan()) {
                        ProductInstanceId securedLoanId = securedLoan.getLoanId();
                        boolean contains = false;
                        // With no loans in the request, contains stays false, so any secured loan
                        // fails with LOAN_ID_NOT_IN_LOANS_LIST.
                        if(request.getLoans() != null) {
	                        for(Loan loan: request.getLoans().getLoan()) {
                                ProductInstanceId loanId = loan.getLoanid();
		                        if (securedLoanId.getSourceSystem().getSystemId().equals(loanId.getSourceSystem().getSystemId()) &&
				                        securedLoanId.getEvidenceNumber().equals(loanId.getEvidenceNumber())) {
                                    contains = true;
		                            break;
		                        }
	                        }
                        }
                        if(!contains) {
                            throw BusinessErrorException.createException(BusinessErrorException.LOAN_ID_NOT_IN_LOANS_LIST);
                        }
                    }
                } else {
                    throw BusinessErrorException.createException(BusinessErrorException.NO_LOAN_COVERED_BY_COLLATERAL);
                }
            }
        }
    }

    /**
     * Every functional unit asset must carry an evaluation with a non-zero id. That is why later
     * phases can rely on an evaluation id for each such unit. createException does not use the
     * empty extra argument for this code.
     */
    private void checkEvaluation(RegisterCollateralsRequest request) {
        if(request.getCollateralAssets() != null) {
            List<cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset> assets = request.getCollateralAssets().getCollateralAsset();
            for(cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset asset : assets) {
                if(null != asset.getFunctionalUnit()) {
                    if(asset.getFunctionalUnit().getEvaluation() == null || asset.getFunctionalUnit().getEvaluation().getEvaluationId() == 0){
                        throw BusinessErrorException.createException(BusinessErrorException.NO_EVALUATION_ID_PROVIDED, "");
                    }
                }
            }
        }
    }

    /**
     * Checks stored partners by cluid first and calls loadClientForCMS only when none is found. A
     * null result from that call stops the request with CRM_LOAD_FAILED.
     */
    private Partner findPartner(String cluid, MethodExecutionContext executionContext) {
        Partner partner = null;

        if((partner = runJPQLQueryWithSingleResult("from Partner where cluid = ?", Partner.class, cluid)) == null) {
            if ((partner = partnerManager.loadClientForCMS(cluid, executionContext)) == null) {
                throw BusinessErrorException.createException(BusinessErrorException.CRM_LOAD_FAILED);
            }
        }

        return partner;
    }

    /**
     * Rejects an application number that any stored model already uses, whatever its source
     * system. It then saves a model that is already approved. The model name joins the system and
     * the number, so system "SB" and number "123" give "SB - 123".
     */
    private ModelingEntity createModeling(ApplicationID applicationID, Partner partner, MethodExecutionContext executionContext) {
        if(runJPQLQueryWithSingleResult("from ModelingEntity where applicationNumber = ?", ModelingEntity.class,
                applicationID.getApplicationNumber()) != null) {
            throw BusinessErrorException.createException(BusinessErrorException.APPLICATION_ALREADY_EXISTS);
        }

        ModelingEntity modelingEntity = new ModelingEntity();
        EntityUtil.setBaseFields(modelingEntity);
        modelingEntity.setApplicationNumber(applicationID.getApplicationNumber());
        modelingEntity.setPartner(partner);
        modelingEntity.setState(ModelingEntity.State.approved.name());
        modelingEntity.setStateChangeDate(new java.util.Date());
        modelingEntity.setModelName(String.format("%s - %s", applicationID.getSourceSystem().getSystemId(),
                applicationID.getApplicationNumber()));

        // Models from COLMAN keep a null sourceSystemID. setModelState looks them up with
        // "sourceSystemID is null" for that reason.
        if (!applicationID.getSourceSystem().getSystemId().equals("COLMAN")) {
            modelingEntity.setSourceSystemID(applicationID.getSourceSystem().getSystemId());
        }

        save(modelingEntity, executionContext);
        // The flush makes the model row exist before loans, change items and history entries refer
        // to it.
        getEntityManager().flush();

        return modelingEntity;
    }

    /**
     * The first pass only rejects repeated loan ids, using a throwaway LoanMap. The second pass
     * finds or creates each BasicLoan, records a change item and a history entry, and stores the
     * loan in the shared loanMap under the request's id. A null loans element adds nothing.
     */
    private void addLoansToTheModel(Loans loans, ModelingEntity modeling, Partner partner, Map<ProductInstanceId, BasicLoan> loanMap,
            MethodExecutionContext executionContext) {
        if(loans == null) {
            return;
        }

        Map<ProductInstanceId, BasicLoan> requestLoanMap = new LoanMap();
        for(Loan loan: loans.getLoan()) {
            // LoanMap.containsKey compares evidence number and source system, so two id objects
            // with the same values count as a duplicate and raise MORE_LOANS_SAME_LOAN_NUMBER.
            if(requestLoanMap.containsKey(loan.getLoanid())) {
                throw BusinessErrorException.createException(BusinessErrorException.MORE_LOANS_SAME_LOAN_NUMBER,
                        loan.getLoanid().getEvidenceNumber());
            }
            requestLoanMap.put(loan.getLoanid(), new BasicLoan());
        }

        for(Loan loan: loans.getLoan()) {
            String sourceSystemId = loan.getLoanid().getSourceSystem().getSystemId();
            String evidenceNumber = loan.getLoanid().getEvidenceNumber();
            // The request's evidence number is matched against loanNumber together with the source
            // system id.
            BasicLoan basicLoan = runJPQLQueryWithSingleResult("from BasicLoan where loanNumber = ? and sourceSystemId = ?", BasicLoan.class,
                    evidenceNumber, sourceSystemId);
            if(basicLoan == null) {
                // Currency falls back to CZK when there is no limit or the limit has no currency.
                // A non-empty currency must be active in CBCOL_Currency. A missing risk value
                // gives a current limit of zero.
                String currency = (loan.getLoanLimit() != null && StringUtils.isNotEmpty(loan.getLoanLimit().getLoanCurrency())) ?
                        loan.getLoanLimit().getLoanCurrency() : DEFAULT_CURRENCY;
                checkCodebaseValue("CBCOL_Currency", currency);
                BigDecimal currentLimit = (loan.getLoanLimit() != null && loan.getLoanLimit().getRiskValue() != null) ?
                        loan.getLoanLimit().getRiskValue() : BigDecimal.ZERO;

                // For SB and SYMB loans, the backend is searched first. Only a
                // searchLoanInBackendNotFound message stops the request, with
                // LOAN_NOT_FOUND_IN_BACKEND. Any other failure is logged, and the loan is then
                // created locally in state active.
                if (Lists.newArrayList(STARBANK_ID, SYMBOLS_ID).contains(sourceSystemId)) {
                    try {
                        basicLoan = basicLoanManager.searchLoanInBackendForCPS(evidenceNumber, modeling, partner, executionContext);
                    } catch (hu.appello.webdp.api.exception.ValidationException e) {
                        List<ValidationMessage> validationMessages = e.getValidationMessages();
                        for (ValidationMessage validationMessage : validationMessages) {
                            if ("cscollateral/searchLoanInBackendNotFound".equals(validationMessage.getMessageUnivId())) {
                                throw BusinessErrorException.createException(BusinessErrorException.LOAN_NOT_FOUND_IN_BACKEND,
                                        loan.getLoanid().getEvidenceNumber());
                            }
                        }
                        LOG.error(e.getMessage(), e);
                    } catch (RuntimeException e) {
                        LOG.error(e.getMessage(), e);
                    }

                    if (basicLoan == null) {
                        basicLoan = createBasicLoan(loan, "active", modeling, executionContext);
                        if (!loan.getLoanid().getSourceSystem().getSystemId().equals("COLMAN")) {
                            basicLoan.setSourceSystemId(loan.getLoanid().getSourceSystem().getSystemId());
                        }
                        getEntityManager().flush();
                    }
                } else {
                    // Loans from any other source system are created locally in state CREATED
                    // without a backend search.
                    basicLoan = createBasicLoan(loan, "CREATED", modeling, executionContext);
                    if (!loan.getLoanid().getSourceSystem().getSystemId().equals("COLMAN")) {
                        basicLoan.setSourceSystemId(loan.getLoanid().getSourceSystem().getSystemId());
                    }
                }

                // This code runs for found and newly created loans alike. riskValue is copied as
                // sent, so it stays null when the request omits it, while currentLimit was already
                // set to zero.
                basicLoan.setCurrency(currency);
                basicLoan.setCurrentLimit(currentLimit);
                basicLoan.setRiskValue(loan.getLoanLimit() != null ?
                        loan.getLoanLimit().getRiskValue() : null);
                // save returns the instance to use from here on. The flush before refreshLoan
                // writes the loan, and the flush after it writes whatever the rule container
                // changed, before links are made.
                basicLoan = save(basicLoan, executionContext);
                getEntityManager().flush();
                CSCollateralRuleContainer.refreshLoan(basicLoan, modeling, false);
                getEntityManager().flush();
            } else if(basicLoan.isTerminated()) {
                LoanCollateralLinkManager loanCollateralLinkManager = EJBHelper.getInstance().getEjb(LoanCollateralLinkManager.class);
                for(LoanCollateralLink loanCollateralLink: basicLoan.getLoanCollateralLinks()) {
                    loanCollateralLinkManager.deleteLoanCollateralLink(loanCollateralLink, executionContext);
                }

                getEntityManager().refresh(basicLoan);
                basicLoan.setState("active");
                basicLoan = getEntityManager().merge(basicLoan);
            }

            // Virtual loans are recorded as "new" change items, all others as "selectedLoan".
            changeItemManager.createLoanChangeItem(modeling, basicLoan, basicLoan.isVirtual() ? "new" :
                    "selectedLoan", executionContext, FlushModeType.AUTO);
            // The key is the request's own id object. Later lookups go through getBasicLoanByID,
            // which matches by value.
            loanMap.put(loan.getLoanid(), basicLoan);

            modelingManager.createModelingHistory(ModelingHistory.ActionTypes.ADD, ModelingHistory.EntityTypes.LOAN,
                    (String) MDC.get(MDC_TRN_USER),
                    basicLoan != null ? basicLoan.getDescription() : null,
                    modeling,
                    executionContext);
        }
    }

    /**
     * Sends only product code and evidence number to basicLoanManager.createLoan for this model,
     * then sets the state it was given. The caller sets currency, limits and source system
     * afterwards.
     */
    private BasicLoan createBasicLoan(Loan loan, String state, ModelingEntity modeling,
                                      MethodExecutionContext executionContext) {
        UpdateLoanDTO updateLoanDTO = new UpdateLoanDTO();
        updateLoanDTO.setLogicalProductCode(loan.getLogicalProductCode());
        updateLoanDTO.setEvidenceNumber(loan.getLoanid().getEvidenceNumber());

        BasicLoan basicLoan = basicLoanManager.createLoan(updateLoanDTO, modeling, executionContext, modeling);
        basicLoan.setState(state);

        return basicLoan;
    }

    /**
     * Changes the request object itself: it fills the functional unit's region from its cadastre
     * territory only when a territory is present and no region was sent. Conversion then copies
     * the region into the entity.
     */
    private void modifyFURegion(cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset collaterAssetRequest) {

        if (collaterAssetRequest.getFunctionalUnit() != null &&
                collaterAssetRequest.getFunctionalUnit().getCadastreTerritory()!=null &&
                collaterAssetRequest.getFunctionalUnit().getRegion()==null) {
            collaterAssetRequest.getFunctionalUnit().setRegion(
                    propertyCertificateManager.getRegionName(collaterAssetRequest.getFunctionalUnit().getCadastreTerritory()));
        }
    }

    /**
     * Groups the collaterals attached to one asset node by the loan key parsed from each
     * collateral node. For example, three collaterals where two carry key A and one carries key B
     * give two sets. Each set later becomes one stored collateral.
     */
    public Map<String, Set<Collateral>> collateralGroupsByLoans(Node assetNode) {
        Map<String, Set<Collateral>> groups = Maps.newHashMap();
        for(Node collateralNode: RegisterCollateralGraph.getEachCollateralNodeByAssetNode(assetNode)) {
            Collateral collateral = collateralNode.getAttribute("graphElementData");
            String loanKey = RegisterCollateralGraph.parseLoanKey(collateralNode);
            Set<Collateral> collaterals = groups.get(loanKey);
            if(collaterals == null) {
                collaterals = Sets.newHashSet();
                groups.put(loanKey, collaterals);
            }
            collaterals.add(collateral);
        }

        return groups;
    }

    /**
     * Refreshes the metadata of every property certificate document of a functional unit, and
     * ignores other asset types. A ValidationException from any document stops the whole
     * registration with CANNOT_GET_LV_DOCUMENT.
     */
    private void updatePcDocument(CollateralAsset asset) {
        if (asset instanceof FunctionalUnit) {
            FunctionalUnit fu = (FunctionalUnit) asset;

            for (PropertyCertificate pc : fu.getPropertyCertificates()) {
                if (pc.getDocument() != null) {
                    try {
                        documentManager.updateColmanDocumentMetadata(pc.getDocument());
                    } catch (ValidationException e) {
                        LOG.error(e.getMessage(), e);
                        throw BusinessErrorException.createException(BusinessErrorException.CANNOT_GET_LV_DOCUMENT);
                    }
                }
            }
        }
    }


    /**
     * For each asset node, creates the asset and its change item and copies the request data into
     * it. Then, for each loan group, it creates one collateral from the group's master agreement,
     * connects it to every loan of the group and stores the rest of the group as other agreements.
     * Finally it refreshes the asset and records it in assetMap, and also in assetREVMap when it
     * is a functional unit with an evaluation.
     */
    private void addCollateralsAndAssetsToTheModel(RegisterCollateralGraph graph, ModelingEntity modelingEntity,
                   Map<ProductInstanceId, BasicLoan> loanMap, Map<CollateralAssetIdWrapper, CollateralAsset> assetMap, Map<CollateralAssetIdWrapper, Long> assetREVMap, MethodExecutionContext executionContext) {

        for(Node assetNode: graph.getEachNode(ElementType.ASSET)) {
            cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset collateralAsset
                   = (cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset) assetNode.getAttribute("graphElementData");

            AssetChangeItem assetChangeItem = addAssetToModel(collateralAsset, modelingEntity);
            CollateralAsset assetInColman = assetChangeItem.getCollateralAsset();

            // Region is filled on the request before conversion so that the entity gets it. The
            // converter writes onto the entity that addAssetToModel already saved.
            modifyFURegion(collateralAsset);
            ModelConversationHandler.getInstance().convert(collateralAsset, assetInColman);
            updatePcDocument(assetInColman);

            Map<String, Set<Collateral>> groups = collateralGroupsByLoans(assetNode);
            for(Map.Entry<String, Set<Collateral>> groupEntry: groups.entrySet()) {
                Set<Collateral> otherAgreements = groupEntry.getValue();
                // removeMasterAgreement also shrinks the set, so otherAgreements then holds only
                // the non-master collaterals of this group.
                Collateral masterAgreement = removeMasterAgreement(otherAgreements);
                // Checked before each new collateral: a floating asset that already lists a
                // collateral cannot receive another, so a second group on such an asset fails.
                if(assetInColman.isFloatingAsset() && !assetInColman.getCollaterals().isEmpty()) {
                    throw BusinessErrorException.createException(BusinessErrorException.FLOATING_ASSET_CANNOT_HAVE_MORE_COLLATERAL);
                }

                CollateralChangeItem collateralChangeItem = addCollateralToModel(assetInColman, modelingEntity);
                cz.talberia.colman.model.collateralsandassets.Collateral collateralInColman = collateralChangeItem.getCollateral();

                // The parent links form a chain: asset change item, then collateral change item,
                // then the relation change items set below.
                collateralChangeItem.setParentChangeItem(assetChangeItem);
                collateralInColman.setCollateralAsset(assetInColman);
                ModelConversationHandler.getInstance().convert(masterAgreement, collateralInColman);

                // Connects the collateral to every loan of this group. Relation change items found
                // in state "created" for that loan and collateral are then placed under the
                // collateral change item.
                for (Loan loan : graph.getLoans(groupEntry.getKey())) {
                    // Returns null for a loan that is not in loanMap. Loans get there only through
                    // addLoansToTheModel.
                    BasicLoan basicLoan = getBasicLoanByID(loanMap, loan.getLoanid());
                    modelingManager.createConnection(basicLoan, collateralInColman, modelingEntity, executionContext);
                    List<RelationChangeItem> items = changeItemManager.getRelationChangeItemsByLoanAndCollateral(
                            basicLoan, collateralInColman, modelingEntity, "created");
                    for(RelationChangeItem newRelation: items) {
                        newRelation.setParentChangeItem(collateralChangeItem);
                    }
                }
                createOtherAgreements(otherAgreements, collateralInColman);
                modelingManager.createModelingHistory(ModelingHistory.ActionTypes.ADD, ModelingHistory.EntityTypes.COLLATERAL,
                        (String) MDC.get(MDC_TRN_USER),
                        collateralInColman.getDescription(),
                        modelingEntity,
                        executionContext);
            }

            // Partner roles and the asset refresh run only after all the asset's collaterals
            // exist, so both see the full set.
            collateralAssetManager.updatePartnerRolesToCollateralProvider(assetChangeItem.getCollateralAsset(), null, executionContext);
            collateralAssetManager.refreshAssetWithSave(assetChangeItem.getCollateralAsset(), modelingEntity, executionContext);

	        // Built from the request's source ids, so the wrapper keys equal those of any other id
	        // carrying the same system and asset id.
	        CollateralAssetId collateralAssetId = new CollateralAssetId();
	        collateralAssetId.setSourceAssetId(collateralAsset.getSourceAssetId());
	        collateralAssetId.setSourceSystem(collateralAsset.getSourceSystem());

            // Only functional units that came with an evaluation go into the REV phases.
            // checkEvaluation has already made sure such units carry a non-zero evaluation id.
            if (assetInColman instanceof FunctionalUnit && collateralAsset.getFunctionalUnit() != null
                    && collateralAsset.getFunctionalUnit().getEvaluation() != null) {
                assetREVMap.put(CollateralAssetIdWrapper.wrap(collateralAssetId), collateralAsset.getFunctionalUnit().getEvaluation().getEvaluationId());
            }
            assetMap.put(CollateralAssetIdWrapper.wrap(collateralAssetId), assetInColman);

            modelingManager.createModelingHistory(ModelingHistory.ActionTypes.ADD, ModelingHistory.EntityTypes.ASSET,
                    (String) MDC.get(MDC_TRN_USER),
                    assetInColman != null ? assetInColman.getDescription() : null,
                    modelingEntity,
                    executionContext);
        }
    }

    /**
     * Each remaining collateral of a group becomes an OtherAgreement in state CREATED, attached to
     * the group's stored collateral. effectivenessDate maps to validFrom, signatureDate to
     * signedDate, and the source collateral id to sourceID.
     */
    private void createOtherAgreements(Set<Collateral> otherAgreements, cz.talberia.colman.model.collateralsandassets.Collateral collateral) {
        for (Collateral otherAgreement : otherAgreements) {
            OtherAgreement newOtherAgreement = new OtherAgreement();
            newOtherAgreement.setState("CREATED");
            newOtherAgreement.setCollateral(collateral);
            newOtherAgreement.setAgreementNumber(otherAgreement.getAgreementNumber());
            newOtherAgreement.setValidTo(ConverterUtil.toDate(otherAgreement.getValidTo()));
            newOtherAgreement.setValidFrom(ConverterUtil.toDate(otherAgreement.getEffectivenessDate()));
            newOtherAgreement.setSourceID(otherAgreement.getSourceCollateralId());
            newOtherAgreement.setSourceSystemID(otherAgreement.getSourceSystem().getSystemId());
            newOtherAgreement.setSignedDate(ConverterUtil.toDate(otherAgreement.getSignatureDate()));
            getCrudManager().save(newOtherAgreement, MethodExecutionContextTreadLocal.get());
        }
    }

    /**
     * Removes null from the set, then sorts a copy by VALID_TO in descending order, with
     * CONTRACT_SIGNATURE_DATE, AGREEMENT_NUMBER and COLLATERAL_ID as tie-breakers. It takes the
     * first entry as master and removes it from the set it was given. A set that is empty once
     * null is removed makes getFirst throw NoSuchElementException.
     */
    private Collateral removeMasterAgreement(Set<Collateral> collaterals) {
        collaterals.remove(null);
        LinkedList<Collateral> collList = Lists.newLinkedList(collaterals);
        Collections.sort(collList,
                CollateralComparator.getComparator(CollateralComparator.descending(CollateralComparator.VALID_TO),
                                                    CollateralComparator.CONTRACT_SIGNATURE_DATE,
                                                    CollateralComparator.AGREEMENT_NUMBER,
                                                    CollateralComparator.COLLATERAL_ID));
        Collateral masterAgreement = collList.getFirst();
        collaterals.remove(masterAgreement);

        return masterAgreement;
    }

    /**
     * Finds or creates the unit's evaluation request and updates it to state ERE with the asset id
     * and the evaluation id as text. It then pushes the evaluation-ready state, and only when that
     * push returns true links the REV valuation. evaluationid must not be null, since toString is
     * called on it.
     */
    private boolean callREV(FunctionalUnit functionalUnit, Long evaluationid, Long inboundCallsLogId) throws SystemException, NotSupportedException, HeuristicRollbackException, HeuristicMixedException, RollbackException {
        MethodExecutionContext context = MethodExecutionContextTreadLocal.get();

        EvaluationRequest evaluationRequest = evaluationRequestManager.findOrCreateEvaluation(functionalUnit, context, true);
        evaluationRequestManager.updateEvaluationRequest(evaluationRequest, ENEvaluationState.ERE.value(),
                                                   functionalUnit.getAssetId(), evaluationid.toString(), context);
        if(!evaluationRequestManager.pushEvaluationStateEvaluationReady(evaluationRequest, true, context, inboundCallsLogId, functionalUnit)) {
            return false;
        }
        evaluationRequestManager.linkREValuation(evaluationRequest.getEvaluationId(), evaluationRequest.getAssetId(), inboundCallsLogId);

        return true;
    }

    /**
     * Returns the single request asset with the given source asset id and system id. More than one
     * match raises DUPLICATED_COLLATERAL_ASSETS, and no match or no asset list raises
     * ASSET_ID_NOT_IN_ASSET_LIST.
     */
    private cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset getCollaterAssetRequest(final CollateralAssetId paramId, RegisterCollateralsRequest request) {
        if(request.getCollateralAssets() != null) {
            Collection<cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset> assets =
                    Collections2.filter(request.getCollateralAssets().getCollateralAsset(), new Predicate<cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset>() {
                        @Override
                        public boolean apply(cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset input) {
                            return input.getSourceAssetId().equals(paramId.getSourceAssetId()) &&
                                           input.getSourceSystem().getSystemId().equals(paramId.getSourceSystem().getSystemId());
                        }
                    });
            if (assets.size() == 1) {
                return assets.iterator().next();
            } else if (assets.size() > 1){
                throw BusinessErrorException.createException(BusinessErrorException.DUPLICATED_COLLATERAL_ASSETS,
                        paramId.getSourceAssetId());
            } else {
                throw BusinessErrorException.createException(BusinessErrorException.ASSET_ID_NOT_IN_ASSET_LIST);
            }
        } else {
            throw BusinessErrorException.createException(BusinessErrorException.ASSET_ID_NOT_IN_ASSET_LIST);
        }
    }

    /**
     * Collects every (system, asset id) pair that any collateral refers to, and rejects the first
     * listed asset that no collateral points at. A request with assets but no collaterals
     * therefore fails on its first asset.
     */
    private void checkOrphanedAssets(RegisterCollateralsRequest request) {
        if(request.getCollateralAssets() == null) {
            return;
        }
        List<Pair<String, String>> ids = Lists.newArrayList();
        if(request.getCollaterals() != null) {
            for(Collateral collateral: request.getCollaterals().getCollateral()) {
                if(collateral.getCollateralAssetIds() != null) {
                    for(CollateralAssetId collateralAssetId: collateral.getCollateralAssetIds().getCollateralAssetId()) {
                        ids.add(new Pair<String, String>(collateralAssetId.getSourceSystem().getSystemId(),
                                collateralAssetId.getSourceAssetId()));
                    }
                }
            }
        }

        for(cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset collateralAsset: request.getCollateralAssets().getCollateralAsset()) {
            Pair<String, String> id = new Pair<String, String>(collateralAsset.getSourceSystem().getSystemId(),
                    collateralAsset.getSourceAssetId());
            if(!ids.contains(id)) {
                throw BusinessErrorException.createException(BusinessErrorException.ASSET_WITHOUT_COLLATERAL,
                        collateralAsset.getSourceAssetId());
            }
        }
    }

    /**
     * Checks form and sub-category against their code bases, letting empty values through, and
     * then looks up the matching settings row. The result is null when no row matches.
     */
    private CollateralSubtypeSettings getCollateralSubtypeSettings(cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset collateralAsset) {
        String collateralForm = collateralAsset.getTypeSettings().getCollateralForm();
        String collateralSubCategory = collateralAsset.getTypeSettings().getCollateralSubCategory();

        checkCodebaseValue("CBCOL_CollateralForm", collateralForm);
        checkCodebaseValue("CBCOL_CollateralSubType", collateralSubCategory);

        return runJPQLQueryWithSingleResult("from CollateralSubtypeSettings where collateralForm = ? and collateralSubCategory = ?",
                CollateralSubtypeSettings.class, collateralForm, collateralSubCategory);
    }

    /**
     * Creates an approved collateral for the asset, saves it, and wraps it in a "new" change item
     * for the model. The collateral takes the asset's allocation cluster, so all collaterals
     * created for one asset share the cluster made in addAssetToModel.
     */
    private CollateralChangeItem addCollateralToModel(CollateralAsset asset, ModelingEntity modelingEntity) {
        cz.talberia.colman.model.collateralsandassets.Collateral approvedCollateral =
                collateralAssetManager.createCollateralByAsset(asset, "approved");

        getCrudManager().save(approvedCollateral, MethodExecutionContextTreadLocal.get());

        CollateralChangeItem collateralChangeItem = new CollateralChangeItem();
        EntityUtil.setBaseFields(collateralChangeItem);
        collateralChangeItem.setChangeType("new");
        collateralChangeItem.setModel(modelingEntity);
        collateralChangeItem.setCollateral(approvedCollateral);

        approvedCollateral.setAllocationCluster(asset.getAllocationCluster());
        collateralChangeItem = changeItemManager.save(collateralChangeItem, MethodExecutionContextTreadLocal.get());

        return collateralChangeItem;
    }

    /**
     * Instantiates the entity class named by the settings' physical class and fills in defaults
     * and fixed values. It assigns a new asset id and a new allocation cluster, applies
     * limitFixAmountForBNAFormRule, then saves the asset and a "new" change item for the model.
     */
    private AssetChangeItem addAssetToModel(cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CollateralAsset asset,
                                            ModelingEntity modelingEntity) {
        AssetChangeItem assetChangeItem = new AssetChangeItem();
        EntityUtil.setBaseFields(assetChangeItem);
        assetChangeItem.setChangeType("new");
        assetChangeItem.setModel(modelingEntity);
        CollateralSubtypeSettings subtypeSettings = getCollateralSubtypeSettings(asset);
        // subtypeSettings is null when no settings row matches form and sub-category. The call
        // then throws a NullPointerException, which registerCollaterals reports by its class name.
        BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntityById(subtypeSettings.getPhysicalClass());
        BusinessEntityHolder<Long> entity = (BusinessEntityHolder<Long>) BeanUtils.instantiate(entityDescriptor.getJavaClass());
        CollateralAsset collateralAsset = (CollateralAsset) entity;

        // Defaults are applied first, so the values set explicitly below replace them.
        defaultValueManager.setDefaultValues(collateralAsset);

        collateralAsset.setGivenHaircut(subtypeSettings.getMaxHaircut());
        collateralAsset.setState("modeled");
        collateralAsset.setCollateralTypeSettings(subtypeSettings);
        collateralAsset.setCurrentModeling(modelingEntity);
        // The next sequence value is turned into text and passed to LuhnAlgorithm.generate, which
        // produces the stored asset id.
        collateralAsset.setAssetId(LuhnAlgorithm.generate(String.valueOf(sequenceManager.seqNextValue("CSCOLLATERAL_ASSET_SEQ"))));
        String businessEntityId = businessEntityManager.getBusinessEntity(collateralAsset).getId();
        collateralAsset.setBusinessEntityDescriptorId(businessEntityId);
        descriptionManager.calculateDescription(collateralAsset);

        MethodExecutionContext methodExecutionContext = MethodExecutionContextTreadLocal.get();
        // Each asset gets its own new allocation cluster, saved before it is assigned.
        AllocationCluster allocationCluster = super.save(new AllocationCluster(), methodExecutionContext);
        collateralAsset.setAllocationCluster(allocationCluster);
        collateralAsset.setApprovalState("approved");
        assetChangeItem.setCollateralAsset(collateralAsset);

        collateralAsset.setSourceAssetIdInRequest(asset.getSourceAssetId());

        // Runs after the model, settings and cluster are set, so the manager's defaults can depend
        // on them.
        collateralAssetManager.assetDefaultValues(collateralAsset, modelingEntity, methodExecutionContext);

        RuleExecutor ruleExecutor = EJBHelper.getInstance().getEjb(RuleExecutor.class);
        RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
        // fireRule returns the asset to use from here on, and the returned instance is the one
        // saved.
        collateralAsset = (CollateralAsset) ruleExecutor.fireRule("limitFixAmountForBNAFormRule", collateralAsset, ruleFiringContext);

        save(collateralAsset, methodExecutionContext);
        assetChangeItem = super.save(assetChangeItem, methodExecutionContext);
        return assetChangeItem;
    }

    /**
     * Linear scan over the keys, comparing evidence number and source system id. Returns null when
     * no key matches.
     */
    private BasicLoan getBasicLoanByID(Map<ProductInstanceId, BasicLoan> loanMap, ProductInstanceId paramId) {
        for(ProductInstanceId id: loanMap.keySet()) {
            if(id.getEvidenceNumber().equals(paramId.getEvidenceNumber()) &&
                    id.getSourceSystem().getSystemId().equals(paramId.getSourceSystem().getSystemId())) {
                return loanMap.get(id);
            }
        }
        return null;
    }

    /**
     * checkCodebaseValue only throws VALUE_NOT_IN_CODEBASE, so every failed check becomes
     * SOURCE_SYSTEM_NOT_IN_COLMAN. Empty ids are checked as well.
     */
    private void checkSourceSystemId(String sourceSystemId) {
        try {
            checkCodebaseValue("CBCOL_BackendSystem", sourceSystemId, false);
        } catch (BusinessErrorException e) {
            if (e.businessError.getCode().equals(BusinessErrorException.VALUE_NOT_IN_CODEBASE)) {
                throw BusinessErrorException.createException(BusinessErrorException.SOURCE_SYSTEM_NOT_IN_COLMAN);
            }
        }
    }

    /**
     * Lenient form: a null or empty value passes without any lookup.
     */
    private void checkCodebaseValue(String codebaseName, String elementCode) {
        checkCodebaseValue(codebaseName, elementCode, true);
    }

    /**
     * Translates the CDM value into a code table item name and then requires an active code
     * element under "cscollateral/" plus the code base name. Lookup exceptions are logged and
     * treated as not found, so they end in VALUE_NOT_IN_CODEBASE with the value and the code base
     * name.
     */
    private void checkCodebaseValue(String codebaseName, String mappedValue, boolean tolerateNullOrEmpty) {
        if (tolerateNullOrEmpty && StringUtils.isEmpty(mappedValue)) {
            return;
        }
        CodeElement codeElement = null;
        try {
            String itemName = codeTableMapManager.getCodeTableItemName(CodeTableMapSystem.CDM.name(), codebaseName, mappedValue);
            codeElement = codeListManager.findCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/" + codebaseName, itemName);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        if (codeElement != null && Boolean.TRUE.equals(codeElement.getActive())) {
            return;
        }
        throw BusinessErrorException.createException(BusinessErrorException.VALUE_NOT_IN_CODEBASE, mappedValue, codebaseName);
    }

    /**
     * Unchecked exception that carries a BusinessError ready to send. registerCollaterals and
     * setModelState catch it and put its error into an ERR response instead of rethrowing it.
     */
    public static class BusinessErrorException extends RuntimeException {

        public static final String DOMAIN_COLMAN = "Colman";

        /**
         * Most codes come with a _UNIV message id that createException translates for the current
         * user.
         */
        public static final String CRM_LOAD_FAILED = "CRM_LOAD_FAILED";
        public static final String CRM_LOAD_FAILED_UNIV = "cscollateral/crmLoadFailed";

        public final static String APPLICATION_ALREADY_EXISTS = "APPLICATION_ALREADY_EXISTS";
        public final static String APPLICATION_ALREADY_EXISTS_UNIV = "cscollateral/applicationAlreadyExists";

        public final static String LOAN_NOT_FOUND_IN_BACKEND = "LOAN_NOT_FOUND_IN_BACKEND";
        public final static String LOAN_NOT_FOUND_IN_BACKEND_UNIV = "cscollateral/loanNotFoundInBackend";

        public final static String COLLATERAL_EXISTS_IN_COLMAN = "COLLATERAL_EXISTS_IN_COLMAN";
        public final static String COLLATERAL_EXISTS_IN_COLMAN_UNIV = "cscollateral/collateralExistsInColman";

        public final static String ASSET_EXISTS_IN_COLMAN = "ASSET_EXISTS_IN_COLMAN";
        public final static String ASSET_EXISTS_IN_COLMAN_UNIV = "cscollateral/assetExistsInColman";

        public final static String ASSET_ID_NOT_IN_ASSET_LIST = "ASSET_ID_NOT_IN_ASSET_LIST";
        public final static String ASSET_ID_NOT_IN_ASSET_LIST_UNIV = "cscollateral/assetIdNotInAssetList";

        public final static String ASSET_WITHOUT_COLLATERAL = "ASSET_WITHOUT_COLLATERAL";
        public final static String ASSET_WITHOUT_COLLATERAL_UNIV = "cscollateral/assetWithoutCollateral";

        public final static String ASSET_SECURES_LOAN_VIA_MORE_COLLATERALS = "ASSET_SECURES_LOAN_VIA_MORE_COLLATERALS";
        public final static String ASSET_SECURES_LOAN_VIA_MORE_COLLATERALS_UNIV = "cscollateral/assetSercuresLoanViaMoreCollaterals";

        public final static String LOAN_ID_NOT_IN_LOANS_LIST = "LOAN_ID_NOT_IN_LOANS_LIST";
        public final static String LOAN_ID_NOT_IN_LOANS_LIST_UNIV = "cscollateral/loanIdNotInLoansList";

        public final static String NO_LOAN_COVERED_BY_COLLATERAL = "NO_LOAN_COVERED_BY_COLLATERAL";
        public final static String NO_LOAN_COVERED_BY_COLLATERAL_UNIV = "cscollateral/noLoanCoveredByCollateral";

        public final static String SOURCE_SYSTEM_NOT_IN_COLMAN = "SOURCE_SYSTEM_NOT_IN_COLMAN";
        public final static String SOURCE_SYSTEM_NOT_IN_COLMAN_UNIV = "cscollateral/sourceSystemNotInColman";

        public final static String NO_OWNERHIP_CERTIFICATE_PROVIDED = "NO_OWNERHIP_CERTIFICATE_PROVIDED";
        public final static String NO_OWNERHIP_CERTIFICATE_PROVIDED_UNIV = "cscollateral/noOwnershipCertificateProvided";

        public final static String CANNOT_GET_LV_DOCUMENT = "CANNOT_GET_LV_DOCUMENT";
        public final static String CANNOT_GET_LV_DOCUMENT_UNIV = "cscollateral/cannotGetLVDocument";

        public final static String COLMAN_OFFLINE = "COLMAN_OFFLINE";
        public final static String COLMAN_OFFLINE_UNIV = "cscollateral/colmanOffline";

        public final static String VALUE_NOT_IN_CODEBASE = "VALUE_NOT_IN_CODEBASE";
        public final static String VALUE_NOT_IN_CODEBASE_UNIV = "cscollateral/valueNotInCodebase";

        public final static String MODEL_DOES_NOT_EXIST = "MODEL_DOES_NOT_EXIST";
        public final static String MODEL_DOES_NOT_EXIST_UNIV = "cscollateral/modelDoesNotExist";

        public final static String MODEL_WITH_DIFFERENT_CLUID = "MODEL_WITH_DIFFERENT_CLUID";
        public final static String MODEL_WITH_DIFFERENT_CLUID_UNIV = "cscollateral/modelWithDifferentCluid";

        public final static String MODEL_STATE_NOT_APPROVED = "MODEL_STATE_NOT_APPROVED";
        public final static String MODEL_STATE_NOT_APPROVED_UNIV = "cscollateral/modelStateNotApproved";
        
        public final static String MORE_LOANS_SAME_LOAN_NUMBER = "MORE_LOANS_SAME_LOAN_NUMBER";
        public final static String MORE_LOANS_SAME_LOAN_NUMBER_UNIV = "cscollateral/modeLoansSameLoanNumber";

        public final static String DUPLICATED_COLLATERALS = "DUPLICATED_COLLATERALS";
        public final static String DUPLICATED_COLLATERALS_UNIV = "cscollateral/duplicatedCollaterals";
        
        public final static String DUPLICATED_COLLATERAL_ASSETS = "DUPLICATED_COLLATERAL_ASSETS";
        public final static String DUPLICATED_COLLATERAL_ASSETS_UNIV = "cscollateral/duplicatedCollateralAssets";

        public final static String FLOATING_ASSET_CANNOT_HAVE_MORE_COLLATERAL = "FLOATING_ASSET_CANNOT_HAVE_MORE_COLLATERAL";
        public final static String FLOATING_ASSET_CANNOT_HAVE_MORE_COLLATERAL_UNIV = "cscollateral/floatingAssetCannotHaveMoreCollateral";

        public final static String ACCOUNT_RESTRAINT_SERVICE_CALL_FAILED = "ACCOUNT_RESTRAINT_SERVICE_CALL_FAILED";
        public final static String ACCOUNT_RESTRAINT_SERVICE_CALL_FAILED_UNIV = "cscollateral/accountRestraintServiceCallFailed";

        public final static String LOAN_OF_A_DIFFERENT_CLIENT = "LOAN_OF_A_DIFFERENT_CLIENT";
        /**
         * These two codes have no _UNIV partner. The first takes its text from the caller, and the
         * second is translated using the code itself as the message id.
         */
        public final static String INVALID_RHOMBUS_IN_THE_GRAPH = "INVALID_RHOMBUS_IN_THE_GRAPH";

        public final static String NO_EVALUATION_ID_PROVIDED = "NO_EVALUATION_ID_PROVIDED";
        public final static String NO_EVALUATION_ID_PROVIDED_UNIV = "cscollateral/noEvaluationIdProvided";

        /**
         * Read directly by the catch blocks of the enclosing bean and by checkSourceSystemId.
         */
        private BusinessError businessError;

        public BusinessErrorException(BusinessError businessError) {
            this.businessError = businessError;
        }

        /**
         * Reads the user's language through the thread-local context and fills in a BusinessError
         * with domain Colman, severity E, entity RegisterCollateralsRequest and the code. It then
         * adds the translated message. Codes whose message holds %s replace it with otherMsg[0];
         * two codes use String.format with two arguments. Callers must pass as many extra
         * arguments as their code uses.
         */
        public static BusinessErrorException createException(String code, String... otherMsg) {
            UniversalLanguageManager univManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
            UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
            User user = userManager.findUserById(MethodExecutionContextTreadLocal.get().getUserId());
            String lang = user.getLanguageCode();

            BusinessError error = new BusinessError();
            error.setDomain(DOMAIN_COLMAN);
            error.setSeverity(CSBusinessErrorSeverity.E);
            error.setEntity("RegisterCollateralsRequest");
            error.setCode(code);
            // Some branches also name the entity or field concerned. For example, a duplicate
            // application points at ModelingEntity.applicationNumber.
            if (BusinessErrorException.CRM_LOAD_FAILED.equals(code)) {
                error.setMessage(univManager.getValue(CRM_LOAD_FAILED_UNIV, lang));
                error.setEntityId("Partner");
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.INVALID_RHOMBUS_IN_THE_GRAPH.equals(code)) {
                error.setMessage(univManager.getValue(INVALID_RHOMBUS_IN_THE_GRAPH, lang));
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.APPLICATION_ALREADY_EXISTS.equals(code)) {
                error.setMessage(univManager.getValue(APPLICATION_ALREADY_EXISTS_UNIV, lang));
                error.setEntityId("ModelingEntity");
                error.setEntityFieldName("applicationNumber");
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.LOAN_NOT_FOUND_IN_BACKEND.equals(code)) {
                error.setMessage(univManager.getValue(LOAN_NOT_FOUND_IN_BACKEND_UNIV, lang).replace("%s", otherMsg[0]));
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.NO_LOAN_COVERED_BY_COLLATERAL.equals(code)) {
                error.setMessage(univManager.getValue(NO_LOAN_COVERED_BY_COLLATERAL_UNIV, lang));
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.COLLATERAL_EXISTS_IN_COLMAN.equals(code)) {
                error.setMessage(univManager.getValue(COLLATERAL_EXISTS_IN_COLMAN_UNIV, lang));
                error.setEntityId("Collateral");
                error.setEntityFieldName("sourceId");
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.ASSET_EXISTS_IN_COLMAN.equals(code)) {
                error.setMessage(univManager.getValue(ASSET_EXISTS_IN_COLMAN_UNIV, lang));
                error.setEntityId("CollateralAsset");
                error.setEntityFieldName("sourceId");
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.ASSET_ID_NOT_IN_ASSET_LIST.equals(code)) {
                error.setMessage(univManager.getValue(ASSET_ID_NOT_IN_ASSET_LIST_UNIV, lang));
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.ASSET_WITHOUT_COLLATERAL.equals(code)) {
                error.setMessage(univManager.getValue(ASSET_WITHOUT_COLLATERAL_UNIV, lang).replace("%s", otherMsg[0]));
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.LOAN_ID_NOT_IN_LOANS_LIST.equals(code)) {
                error.setMessage(univManager.getValue(LOAN_ID_NOT_IN_LOANS_LIST_UNIV, lang));
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.SOURCE_SYSTEM_NOT_IN_COLMAN.equals(code)) {
                error.setMessage(univManager.getValue(SOURCE_SYSTEM_NOT_IN_COLMAN_UNIV, lang));
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.NO_OWNERHIP_CERTIFICATE_PROVIDED.equals(code)) {
                error.setMessage(univManager.getValue(NO_OWNERHIP_CERTIFICATE_PROVIDED_UNIV, lang).replace("%s", otherMsg[0]));
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.CANNOT_GET_LV_DOCUMENT.equals(code)) {
                error.setMessage(univManager.getValue(CANNOT_GET_LV_DOCUMENT_UNIV, lang));
                error.setEntity("Document");
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.COLMAN_OFFLINE.equals(code)) {
                error.setMessage(univManager.getValue(COLMAN_OFFLINE_UNIV, lang));
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.VALUE_NOT_IN_CODEBASE.equals(code)) {
                String msg = univManager.getValue(VALUE_NOT_IN_CODEBASE_UNIV, lang);
                // Formatted with the value first and the code base name second, matching the
                // argument order in checkCodebaseValue.
                error.setMessage(String.format(msg, otherMsg[0], otherMsg[1]));
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.MODEL_DOES_NOT_EXIST.equals(code)) {
                error.setMessage(univManager.getValue(BusinessErrorException.MODEL_DOES_NOT_EXIST_UNIV, lang));
                error.setEntity("SetModelStateRequest");
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.MODEL_WITH_DIFFERENT_CLUID.equals(code)) {
                error.setMessage(univManager.getValue(BusinessErrorException.MODEL_WITH_DIFFERENT_CLUID_UNIV, lang));
                error.setEntity("SetModelStateRequest");
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.MODEL_STATE_NOT_APPROVED.equals(code)) {
                error.setMessage(univManager.getValue(BusinessErrorException.MODEL_STATE_NOT_APPROVED_UNIV, lang));
                error.setEntity("SetModelStateRequest");
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.ACCOUNT_RESTRAINT_SERVICE_CALL_FAILED.equals(code)) {
                // This code hands its argument to the message lookup as a parameter instead of
                // replacing text afterwards.
                error.setMessage(univManager.getValue(BusinessErrorException.ACCOUNT_RESTRAINT_SERVICE_CALL_FAILED_UNIV, 
                        lang, new Object[]{otherMsg[0]}));
                error.setEntity("SetModelStateRequest");
                error.setEntityId("Collateral");
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.MORE_LOANS_SAME_LOAN_NUMBER.equals(code)) {
                error.setMessage(univManager.getValue(MORE_LOANS_SAME_LOAN_NUMBER_UNIV, lang).replace("%s", otherMsg[0]));
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.DUPLICATED_COLLATERALS.equals(code)) {
                error.setMessage(univManager.getValue(DUPLICATED_COLLATERALS_UNIV, lang).replace("%s", otherMsg[0]));
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.DUPLICATED_COLLATERAL_ASSETS.equals(code)) {
                error.setMessage(univManager.getValue(DUPLICATED_COLLATERAL_ASSETS_UNIV, lang).replace("%s", otherMsg[0]));
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.ASSET_SECURES_LOAN_VIA_MORE_COLLATERALS.equals(code)) {
                String msg = univManager.getValue(ASSET_SECURES_LOAN_VIA_MORE_COLLATERALS_UNIV, lang);
                error.setMessage(String.format(msg, otherMsg[0], otherMsg[1]));
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.FLOATING_ASSET_CANNOT_HAVE_MORE_COLLATERAL.equals(code)) {
                String msg = univManager.getValue(FLOATING_ASSET_CANNOT_HAVE_MORE_COLLATERAL_UNIV, lang);
                error.setMessage(msg);
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.LOAN_OF_A_DIFFERENT_CLIENT.equals(code)) {
                // The caller supplies text that is already translated, so no lookup happens.
                error.setMessage(otherMsg[0]);
                return new BusinessErrorException(error);
            } else if (BusinessErrorException.NO_EVALUATION_ID_PROVIDED.equals(code)) {
                String msg = univManager.getValue(NO_EVALUATION_ID_PROVIDED_UNIV, lang);
                error.setMessage(msg);
                return new BusinessErrorException(error);
            } else {
                // Unknown codes get a new BusinessError with only the message translated from the
                // code itself: no domain, severity or code.
                error = new BusinessError();
                error.setMessage(univManager.getValue(code, lang));
                return new BusinessErrorException(error);
            }
        }

    }

    private RegisterCollateralsResponse createOkRegisterCollateralsResponse() {
        RegisterCollateralsResponse response = new RegisterCollateralsResponse();
        Status status = new Status();
        status.setResult(CSServiceResult.OK);
        response.setStatus(status);

        return response;
    }

    /**
     * The result stays OK even when errors are given. They are only attached to the status.
     */
    private SetModelStateResponse createOkSetModelStateResponse(List<BusinessError> errors) {
        SetModelStateResponse response =  new SetModelStateResponse();
        Status status = new Status();
        status.setResult(CSServiceResult.OK);
        response.setStatus(status);

        if(!errors.isEmpty()) {
            BusinessErrors businessErrors = new BusinessErrors();
            businessErrors.getError().addAll(errors);
            status.setErrors(businessErrors);
        }

        return response;
    }

    private SetModelStateResponse createOkSetModelStateResponse() {
        return createOkSetModelStateResponse(Lists.<BusinessError>newArrayList());
    }

    /**
     * Used for failures that are not a BusinessErrorException: only message and severity E are
     * set, without a code.
     */
    private RegisterCollateralsResponse createResponseWithError(String msg) {
        BusinessError businessError = new BusinessError();
        businessError.setMessage(msg);
        businessError.setSeverity(CSBusinessErrorSeverity.E);
        return createRCRResponseWithError(businessError);
    }

    private RegisterCollateralsResponse createRCRResponseWithError(BusinessError businessError) {
        RegisterCollateralsResponse response = new RegisterCollateralsResponse();
        BusinessErrors businessErrors = new BusinessErrors();
        businessErrors.getError().add(businessError);

        Status status = new Status();
        status.setResult(CSServiceResult.ERR);
        status.setErrors(businessErrors);
        response.setStatus(status);

        return response;
    }

    /**
     * The main error comes first, followed by any collected errors, under an ERR result.
     */
    private SetModelStateResponse createSMSResponseWithError(BusinessError businessError, List<BusinessError> errors) {
        SetModelStateResponse response = new SetModelStateResponse();
        BusinessErrors businessErrors = new BusinessErrors();
        businessErrors.getError().add(businessError);

        Status status = new Status();
        status.setResult(CSServiceResult.ERR);
        status.setErrors(businessErrors);

        if(!errors.isEmpty()) {
            businessErrors.getError().addAll(errors);
        }

        response.setStatus(status);

        return response;
    }

    /**
     * Finds the model by source system and application number and requires that its partner's
     * cluid matches the request. For the ACT state, it also requires an approved model and
     * pre-activates the model's approved collaterals in one transaction. Other states only pass
     * the checks and return OK. Business errors become an ERR response, and any other failure is
     * rethrown as CollateralManagingServiceFault after rollback.
     */
    @Override
    public SetModelStateResponse setModelState(SetModelStateRequest request) throws CollateralManagingServiceFault,
            SystemException, NotSupportedException, HeuristicRollbackException, HeuristicMixedException, RollbackException {
        MethodExecutionContext executionContext = MethodExecutionContextTreadLocal.get();
        List<BusinessError> businessErrors = Lists.newArrayList();

        userTransaction.begin();
        try {
            if (offlineSystemManager.isSystemOffline()) {
                throw BusinessErrorException.createException(BusinessErrorException.COLMAN_OFFLINE);
            }
            ModelingEntity modelingEntity = null;
            // The model is found by source system and application number, and its partner's cluid
            // must match the request.
            // COLMAN models are stored with a null sourceSystemID.
            String sourceSystemId = request.getSourceSystem().getSystemId();
            if((modelingEntity = ("COLMAN".equals(sourceSystemId)
                    ? runJPQLQueryWithSingleResult("from ModelingEntity where sourceSystemID is null and applicationNumber = ?",
                            ModelingEntity.class, request.getApplicationNumber())
                    : runJPQLQueryWithSingleResult("from ModelingEntity where sourceSystemID = ? and applicationNumber = ?",
                            ModelingEntity.class, sourceSystemId, request.getApplicationNumber()))) == null) {
                throw BusinessErrorException.createException(BusinessErrorException.MODEL_DOES_NOT_EXIST);
            }
            if(!modelingEntity.getPartner().getCluid().equals(request.getCluid())) {
                throw BusinessErrorException.createException(BusinessErrorException.MODEL_WITH_DIFFERENT_CLUID);
            }

            if(request.getState() == ENModelState.ACT) {
                // An already activated model returns OK without further work, so a repeated
                // activation request succeeds.
                if("activated".equals(modelingEntity.getState())) {
                    return createOkSetModelStateResponse();
                }
                if(!ModelingEntity.State.approved.name().equals(modelingEntity.getState())) {
                    throw BusinessErrorException.createException(BusinessErrorException.MODEL_STATE_NOT_APPROVED);
                }
                // Only collaterals linked to this model through ModelingCollateralRelation and in
                // state approved are pre-activated.
                List<cz.talberia.colman.model.collateralsandassets.Collateral> approvedCollaterals = runJPQLQuery(
                        "select rel.collateral from ModelingCollateralRelation rel where rel.modelingEntity.id = ? " +
                                "and rel.collateral.state = 'approved'",
                        cz.talberia.colman.model.collateralsandassets.Collateral.class, modelingEntity.getId()
                );
                ValidationResult allValidationResult = null;
                try {
                    allValidationResult = collateralManager.preactivateCollaterals(
                            Sets.newHashSet(approvedCollaterals), modelingEntity, executionContext, false
                    );
                } catch (BaseException e) {
                    LOG.error("Error during preactivating given collaterals: " + e.getMessage());
                    if (e.getMessage() != null && e.getMessage().startsWith("createAccountRestraintsFor:")) {
                        throw BusinessErrorException.createException(BusinessErrorException.ACCOUNT_RESTRAINT_SERVICE_CALL_FAILED,
                                e.getMessage().substring("createAccountRestraintsFor:".length()));
                    } else {
                        throw e;
                    }
                }
                // Errors from pre-activation validation are only logged. The response is still OK
                // and the transaction commits.
                if (allValidationResult != null && !allValidationResult.isValid(true)) {
                    for (ValidationEntry entry : allValidationResult.getErrors()) {
                        LOG.error(entry.toString());
                    }
                }
            }
            return createOkSetModelStateResponse(businessErrors);
        } catch (BusinessErrorException e) {
            userTransaction.setRollbackOnly();
            return createSMSResponseWithError(e.businessError, businessErrors);
        } catch (final Throwable t) {
            // Unlike registerCollaterals, unexpected failures are not turned into a response. They
            // are rethrown as a fault, and finally rolls back before the fault leaves the method.
            userTransaction.setRollbackOnly();
            LOG.error(t.getMessage(), t);

            String msg = t.getMessage();
            if (t instanceof NullPointerException) {
                msg = t.getClass().getSimpleName();
            }

            if (t instanceof hu.appello.webdp.api.exception.ValidationException) {
                UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
                User user = userManager.findUserById(MethodExecutionContextTreadLocal.get().getUserId());
                String lang = user.getLanguageCode();
                // Only the first validation message is translated, replacing the raw exception
                // text.
                String univId = ((hu.appello.webdp.api.exception.ValidationException) t).getValidationMessages().get(0).getMessageUnivId();
                msg = univManager.getValue(univId, lang);
            }

            throw new CollateralManagingServiceFault(msg, null, t);
        } finally {
            if (javax.transaction.Status.STATUS_MARKED_ROLLBACK == userTransaction.getStatus()) {
                try {
                    userTransaction.rollback();
                } catch (Exception e) {
                    LOG.error("rollback failed..", e);
                }
            } else {
                userTransaction.commit();
            }
        }
    }

    /**
     * Gives CollateralAssetId value equality on source asset id and source system id so it can key
     * the HashMaps in registerCollaterals. equals and hashCode use the same two fields, so
     * wrappers that are equal land in the same bucket.
     */
    private static class CollateralAssetIdWrapper {
        private CollateralAssetId wrapped;

        private CollateralAssetIdWrapper(CollateralAssetId wrapped) {
            this.wrapped = wrapped;
        }

        public static CollateralAssetIdWrapper wrap(CollateralAssetId wrapped) {
            return new CollateralAssetIdWrapper(wrapped);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CollateralAssetIdWrapper)) return false;

            CollateralAssetId thisId = wrapped;
            CollateralAssetId that = ((CollateralAssetIdWrapper) o).wrapped;

            return new EqualsBuilder()
                    .append(thisId.getSourceAssetId(), that.getSourceAssetId())
                    .append(thisId.getSourceSystem().getSystemId(), that.getSourceSystem().getSystemId())
                    .isEquals();
        }

        @Override
        public int hashCode() {
            // For example, a system hash h1 and an asset hash h2 give 31*h1 + h2. A missing source
            // system or asset id adds 0.
            int result = wrapped.getSourceSystem() != null ? wrapped.getSourceSystem().getSystemId().hashCode() : 0;
            result = 31 * result + (wrapped.getSourceAssetId() != null ? wrapped.getSourceAssetId().hashCode() : 0);
            return result;
        }

        /**
         * Returns the wrapped id itself. registerCollaterals uses it to read the source asset id
         * for the FU log.
         */
        public CollateralAssetId getWrapped() {
            return wrapped;
        }
    }

    // matches keys by evidence number and source system, not by identity
    public static class LoanMap extends HashMap<ProductInstanceId, BasicLoan> {
    	
    	/**
    	 * Tries the normal hash lookup first, then scans all keys comparing evidence number and
    	 * source system id. Only containsKey gains this matching, and a key that is not a
    	 * ProductInstanceId fails the cast on the fallback path.
    	 */
    	@Override
    	public boolean containsKey(Object key) {
    	    if (super.containsKey(key)) {
    	        return true;
            } else {
                ProductInstanceId otherKey = (ProductInstanceId) key;
                for (ProductInstanceId id : this.keySet()) {
                    if (new EqualsBuilder()
                            .append(id.getEvidenceNumber(), otherKey.getEvidenceNumber())
                            .append(id.getSourceSystem().getSystemId(), otherKey.getSourceSystem().getSystemId())
                            .isEquals()) {
                        return true;
                    }
                }
                return false;
            }
    	}
    }


}
