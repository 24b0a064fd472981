/*
 * Registers external collateral documents sent through a SOAP endpoint and links them to existing
 * collaterals, collateral assets and insurances, all inside one bean-managed transaction.
 * registerDocuments walks each requested document: it finds the stored document by repository
 * identification and/or record identification, creates one when neither matches, refreshes its
 * metadata through the document manager, then resolves and attaches the related entities. Hard
 * failures are raised as the nested ErrorHandlingException, which carries a localized
 * BusinessError, rolls the whole request back and is returned as an ERR response. Lookups that
 * find nothing only add warnings, which end up in an OK response. Any other throwable rolls back
 * and surfaces as a service fault.
 */
package cz.talberia.colmanejb.modeling.integration;

import com.google.common.collect.Lists;

import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Collateral;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.CollateralAsset;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.CollateralDocumentationService;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.CollateralDocumentationServiceFault;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Document;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.Insurance;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.RegisterDocumentsRequest;
import cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.RegisterDocumentsResponse;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman_default.bom.v02.service.BusinessError;
import cz.talberia.colman_default.bom.v02.service.BusinessErrors;
import cz.talberia.colman_default.bom.v02.service.CSBusinessErrorSeverity;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.insurance.InsuranceManager;
import cz.talberia.colmanapi.offline.OfflineSystemManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.api.exception.ValidationMessage;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jws.HandlerChain;
import javax.jws.WebService;
import javax.persistence.TypedQuery;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.jboss.ejb3.annotation.SecurityDomain;
import org.jboss.ws.api.annotation.WebContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Top level service, entry point for all collateral documents and related data.<br>
 * This implementation operates in transaction level. 
 *
 */
@Stateless
@WebService(endpointInterface = "cz.talberia.backendservices.colman.collateraldocumentationservice.v02_01.CollateralDocumentationService")
@HandlerChain(file = "../../handler-chain.xml")
@RolesAllowed(value = "servicerole")
@SecurityDomain(value = "collateral-security-domain")
@TransactionManagement(value = TransactionManagementType.BEAN)
@WebContext(authMethod = "BASIC", secureWSDLAccess = false, contextRoot = "colman-online-ws")
public class CollateralDocumentationServiceImpl extends AbstractManager implements CollateralDocumentationService {

    /**
     * Domain stamped on each error createException starts building; its last fallback creates a
     * fresh error without it.
     */
    static final String DOMAIN_COLMAN = "Colman";

    private static final Logger LOG = LoggerFactory.getLogger(CollateralDocumentationServiceImpl.class);

    @EJB
    private CSDocumentManager documentManager;

    @EJB
    private UniversalLanguageManager univManager;

    @EJB
    private CodeListManager codeListManager;
    
    @EJB
    private OfflineSystemManager offlineSystemManager;

    /**
     * Bean-managed transaction that registerDocuments begins before its try block and ends in the
     * finally block, so every document of one request commits or rolls back together.
     */
    @Resource
    private UserTransaction userTransaction;

    @Override
    public RegisterDocumentsResponse registerDocuments(RegisterDocumentsRequest registerDocumentsRequest)
            throws CollateralDocumentationServiceFault, SystemException, NotSupportedException,
            HeuristicRollbackException, HeuristicMixedException, RollbackException {

        // The current call's context comes from a thread-local holder; its user id selects the
        // language used for fault messages here and again inside createException.
        MethodExecutionContext ctx = MethodExecutionContextTreadLocal.get();

        UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
        User user = userManager.findUserById(ctx.getUserId());
        // The language is resolved before the transaction begins, so a failure here leaves no
        // transaction open.
        String lang = user.getLanguageCode();

        // Non-fatal lookup misses from all documents of the request collect here and are returned
        // together in the OK response.
        List<BusinessError> warnings = Lists.newArrayList();
        userTransaction.begin();

        try {
            // The offline check sits inside the try block so its error is handled like any other
            // business error: rollback plus an ERR response.
            if (offlineSystemManager.isSystemOffline()) {
                throw ErrorHandlingException.createException(ErrorHandlingException.COLMAN_OFFLINE);
            }
            for (Document docRequest : registerDocumentsRequest.getDocuments().getDocument()) {

                // Null means the matching identification was absent and no query ran; an empty
                // list means it ran and found nothing, and the checks below treat both alike.
                List<cz.talberia.colman.model.documents.Document> documentsByDmsId = null;
                List<cz.talberia.colman.model.documents.Document> documentsByEspisId = null;

                if (docRequest.getDocumentIdentification() != null) {
                    // Positional parameters are bound in array order: document id first,
                    // repository second.
                    documentsByDmsId = runJPQLQuery("from Document where documentId = ? and documentRepository = ?",
                            cz.talberia.colman.model.documents.Document.class, new Object[] { docRequest
                                    .getDocumentIdentification().getDocumentId(), docRequest.getDocumentIdentification()
                                    .getDocumentRepository() });
                }

                if (docRequest.getRecordIdentification() != null) {
                    documentsByEspisId = runJPQLQuery("from Document where duid = ?",
                            cz.talberia.colman.model.documents.Document.class, new Object[] { docRequest
                                    .getRecordIdentification().getDuid() });
                }

                // These three values only feed error message parameters; an absent identification
                // is shown as the literal text "null".
                String docId = docRequest.getDocumentIdentification() != null ? docRequest.getDocumentIdentification()
                        .getDocumentId() : "null";
                String docRepo = docRequest.getDocumentIdentification() != null ? docRequest
                        .getDocumentIdentification().getDocumentRepository() : "null";
                String duid = docRequest.getRecordIdentification() != null ? docRequest.getRecordIdentification()
                        .getDuid() : "null";

                // The disjunction is the symmetric difference of the two result lists, so a
                // non-empty one means the two identifications point to different documents.
                // Example: DMS query finds [A] and record query finds [B], difference {A, B},
                // error; both find [A], difference empty, processing continues with the DMS
                // branch.
                if (CollectionUtils.isNotEmpty(documentsByDmsId) && CollectionUtils.isNotEmpty(documentsByEspisId)
                        && !org.apache.commons.collections.CollectionUtils.disjunction(documentsByDmsId,
                                documentsByEspisId).isEmpty()) {

                    throw ErrorHandlingException.createException(ErrorHandlingException.AMBIGUOUS_DOCUMENT_IDENTIFICATION,
                            docId, docRepo, duid);
                }

                List<cz.talberia.colman.model.documents.Document> documents;

                // Neither identification matched anything, so a new external document is built
                // from whatever identifications the request carries and saved at once.
                if (!CollectionUtils.isNotEmpty(documentsByDmsId) && !CollectionUtils.isNotEmpty(documentsByEspisId)) {
                    // create document record in database
                    documents = new ArrayList<>();
                    cz.talberia.colman.model.documents.Document document = new ExternalDocument();

                    EntityUtil.setBaseFields((AuditedEntity) document);
                    if (docRequest.getDocumentIdentification() != null) {
                        document.setDocumentRepository(docRequest.getDocumentIdentification().getDocumentRepository());
                        document.setDocumentId(docRequest.getDocumentIdentification().getDocumentId());

                    }
                    if (docRequest.getRecordIdentification() != null) {
                        document.setDuid(docRequest.getRecordIdentification().getDuid());
                    }
                    // Saving happens before metadata update and linking, so the new document
                    // exists in the transaction when collaterals and assets reference it.
                    save((AuditedEntity) document, ctx);

                    documents.add(document);

                } else if (CollectionUtils.isNotEmpty(documentsByDmsId)) {

                    // When the DMS identification matched (alone or together with an identical
                    // record match), the record identifier from the request overwrites the stored
                    // one on every found document.
                    documents = documentsByDmsId;

                    if (docRequest.getRecordIdentification() != null) {
                        for (cz.talberia.colman.model.documents.Document document : documents) {
                            document.setDuid(docRequest.getRecordIdentification().getDuid());
                        }
                    }
                } else {
                    // Only the record identification matched: the request's repository
                    // identification is copied onto the found documents.
                    documents = documentsByEspisId;

                    if (docRequest.getDocumentIdentification() != null) {
                        for (cz.talberia.colman.model.documents.Document document : documents) {
                            document.setDocumentId(docRequest.getDocumentIdentification().getDocumentId());
                            document.setDocumentRepository(docRequest.getDocumentIdentification()
                                    .getDocumentRepository());
                        }
                    }
                    // Internal documents reached through their record identification are switched
                    // to the state "final"; external ones keep their state.
                    for (cz.talberia.colman.model.documents.Document document : documents) {
                        if (document instanceof InternalDocument) {
                            document.setState("final");
                        }
                    }
                }

                // update document metadata
                for (cz.talberia.colman.model.documents.Document document : documents) {
                    // A metadata failure throws ErrorHandlingException, which aborts the whole
                    // request and rolls back every document already handled in it.
                    updateDocumentMetadata(document);
                }

                // collaterals
                if (docRequest.getCollaterals() != null) {
                    for (Collateral colRequest : docRequest.getCollaterals().getCollateral()) {

                        // First lookup: collaterals whose own source system and source id match
                        // the request.
                        String queryString = "SELECT c FROM Collateral c WHERE " + "c.sourceSystemID = :sourceSystemId "
                                + "AND " + "c.sourceID = :sourceId";

                        TypedQuery<cz.talberia.colman.model.collateralsandassets.Collateral> collateralQuery = getEntityManager()
                                .createQuery(queryString, cz.talberia.colman.model.collateralsandassets.Collateral.class)
                                .setParameter("sourceId", colRequest.getSourceCollateralId())
                                .setParameter("sourceSystemId", colRequest.getSourceSystem().getSystemId());

                        List<cz.talberia.colman.model.collateralsandassets.Collateral> collaterals = collateralQuery
                                .getResultList();

                        // Second lookup: collaterals reached through any of their other agreements
                        // carrying the same source system and id, so a collateral can be found by
                        // either key.
                        String queryString2 = "SELECT c FROM Collateral c JOIN c.otherAgreements oa WHERE "
                                + "oa.sourceID = :sourceId " + "AND "
                                + "oa.sourceSystemID = :sourceSystemId";

                        TypedQuery<cz.talberia.colman.model.collateralsandassets.Collateral> collateralQuery2 = getEntityManager()
                                .createQuery(queryString2, cz.talberia.colman.model.collateralsandassets.Collateral.class)
                                .setParameter("sourceId", colRequest.getSourceCollateralId())
                                .setParameter("sourceSystemId", colRequest.getSourceSystem().getSystemId());

                        List<cz.talberia.colman.model.collateralsandassets.Collateral> collaterals2 = collateralQuery2
                                .getResultList();

                        // Results of both lookups are added to every document of this request
                        // entry; only when both are empty is a COLLATERAL_NOT_FOUND warning
                        // recorded, and processing continues.
                        if (!collaterals.isEmpty() || !collaterals2.isEmpty()) {
                            for (cz.talberia.colman.model.documents.Document document : documents) {
                                document.getCollaterals().addAll(collaterals);
                                document.getCollaterals().addAll(collaterals2);
                            }
                        } else {
                            warnings.add(ErrorHandlingException.createWarning(
                                    ErrorHandlingException.COLLATERAL_NOT_FOUND, colRequest.getSourceCollateralId(),
                                    colRequest.getSourceSystem().getSystemId()));
                        }
                    }
                }

                // collateral assets
                if (docRequest.getCollateralAssets() != null) {
                    for (CollateralAsset assetRequest : docRequest.getCollateralAssets().getCollateralAsset()) {

                        // Positional parameters here are source system first, then source asset
                        // id.
                        List<cz.talberia.colman.model.collateralsandassets.CollateralAsset> result = runJPQLQuery(
                                "from CollateralAsset where sourceSystemID = ? and sourceID = ?",
                                cz.talberia.colman.model.collateralsandassets.CollateralAsset.class, new Object[] {
                                        assetRequest.getSourceSystem().getSystemId(),
                                        assetRequest.getSourceAssetId() });

                        cz.talberia.colman.model.collateralsandassets.CollateralAsset asset = null;
                        // Only an unambiguous single match is used; zero or several matches both
                        // end in a COLLATERAL_ASSET_NOT_FOUND warning.
                        if (CollectionUtils.isNotEmpty(result) && result.size() == 1) {
                            asset = result.get(0);
                        }

                        if (asset != null) {
                            for (cz.talberia.colman.model.documents.Document document : documents) {
                                // The link is recorded on the asset's document collection, not on
                                // the document.
                                asset.getDocuments().add(document);
                            }
                        } else {
                            warnings.add(ErrorHandlingException.createWarning(
                                    ErrorHandlingException.COLLATERAL_ASSET_NOT_FOUND, assetRequest.getSourceAssetId(),
                                    assetRequest.getSourceSystem().getSystemId()));
                        }
                    }
                }

                if (docRequest.getInsurances() != null) {
                    for (Insurance insRequest : docRequest.getInsurances().getInsurance()) {

                        InsuranceManager insuranceManager = EJBHelper.getInstance().getEjb(InsuranceManager.class);

                        // The insurance company code from the request is looked up in the
                        // "CBCOL_InsuranceCompany" code base; an unknown code yields null.
                        CodeElement codeElement = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode(
                                "CBCOL_InsuranceCompany", insRequest.getInsuranceCompany(),
                                "cscollateral");

                        // A missing code element leaves partner null, which in turn leaves
                        // insurance null and produces an INSURANCE_NOT_FOUND warning; the partner
                        // is fetched through a separate transaction of the insurance manager.
                        Partner partner = codeElement != null ? insuranceManager.getPartnerInNewTransaction(
                                codeElement, ctx) : null;
                        // The insurance must match both the contract number and the resolved
                        // partner of its insurance company.
                        cz.talberia.colman.model.insurance.Insurance insurance = partner != null ? runJPQLQueryWithSingleResult(
                                "from Insurance where insuranceContractNumber = ? and insuranceCompany.partner = ?",
                                cz.talberia.colman.model.insurance.Insurance.class, new Object[] {
                                        insRequest.getInsuranceContractNumber(), partner }) : null;
                        if (insurance != null) {
                            for (cz.talberia.colman.model.documents.Document document : documents) {
                                // setInsurance replaces the previous value, so with several
                                // insurances in one request entry the last one found stays on the
                                // documents.
                                document.setInsurance(insurance);
                            }
                        } else {
                            warnings.add(ErrorHandlingException.createWarning(
                                    ErrorHandlingException.INSURANCE_NOT_FOUND,
                                    insRequest.getInsuranceContractNumber(), insRequest.getInsuranceCompany()));
                        }
                    }
                }
            }

            // The result is OK even when warnings were collected; they travel in the status errors
            // list with severity W.
            return createOkResponse(warnings);

        } catch (ErrorHandlingException e) {
            // Marking rollback here, not rolling back directly, lets the finally block do the
            // rollback after the error response is built; the caller receives a response, not an
            // exception.
            userTransaction.setRollbackOnly();
            return createResponseWithError(e.businessError);
        } catch (Throwable t) {
            userTransaction.setRollbackOnly();
            LOG.error(t.getMessage(), t);
            String msg = t.getMessage();
            // A NullPointerException message is often null, so its class name is reported instead.
            if (t instanceof NullPointerException) {
                msg = t.getClass().getSimpleName();
            }
            if (t instanceof ValidationException) {
                // For a validation exception the first validation message's univ id is translated
                // to the user's language and replaces the raw message.
                String univId = ((ValidationException) t).getValidationMessages().get(0)
                        .getMessageUnivId();
                msg = univManager.getValue(univId, lang);
            }
            // The fault carries the chosen message, no fault detail and the original throwable as
            // cause; the finally block still rolls back before it reaches the caller.
            throw new CollateralDocumentationServiceFault(msg, null, t);
        } finally {
            // The status check decides the outcome: both catch blocks mark rollback-only, so only
            // a run without errors reaches commit.
            if (javax.transaction.Status.STATUS_MARKED_ROLLBACK == userTransaction.getStatus()) {
                try {
                    // A rollback failure is only logged so that the response or fault already
                    // produced is not replaced.
                    userTransaction.rollback();
                } catch (Exception e) {
                    LOG.error("rollback failed..", e);
                }
            } else {
                // Commit failures are not caught here and leave the method through its declared
                // transaction exceptions.
                userTransaction.commit();
            }
        }

    }

    /**
     * Updates document metadata from eSPIS and updates in colman DB. In case of failure throws exception. In case of
     * a validation exception reporting a missing record component creates COMPONENT_NOT_FOUND error from it. Otherwise
     * throws general identification error DOC_REPOSITORY_ERROR.
     * 
     * @param document
     *            document to update
     * @throws ErrorHandlingException
     */
    private void updateDocumentMetadata(cz.talberia.colman.model.documents.Document document)
            throws ErrorHandlingException {
        try {
            // Any exception from the metadata update is translated into one of two business errors
            // below.
            documentManager.updateColmanDocumentMetadata(document);
        } catch (Exception e) {
            // Only the model-level validation exception is inspected; the api-level
            // ValidationException handled in registerDocuments is a different type.
            if (e instanceof hu.appello.webdp.model.validation.ValidationException) {
                hu.appello.webdp.model.validation.ValidationException realException = (hu.appello.webdp.model.validation.ValidationException) e;

                for (ValidationResult validationResult : realException.getValidationResults()) {
                    // The first validation result with the record-component-not-found key wins and
                    // becomes COMPONENT_NOT_FOUND, using that result's message parameters.
                    if ("cscollateral/eSPISgetRecordComponentNotFoundError".equals(validationResult
                            .getValidationMessageUnivId())) {

                        // Parameters are turned into strings because createException takes only
                        // strings; any null entries become "null" there.
                        String[] params = objectArrayToStringArray(validationResult.getMessageParameters());

                        throw ErrorHandlingException.createException(ErrorHandlingException.COMPONENT_NOT_FOUND,
                                params);
                    }
                }
            }
            // Every other failure is logged and reported as DOC_REPOSITORY_ERROR with the document
            // id, repository and record id, in that order, matching the three placeholders its
            // message uses.
            LOG.error(e.getMessage(), e);
            throw ErrorHandlingException.createException(ErrorHandlingException.DOC_REPOSITORY_ERROR,
                    document.getDocumentId(), document.getDocumentRepository(), document.getDuid());
        }
    }

    /**
     * Converts array of objects to array of strings using toString() method. If object is string then only cast is
     * used.
     * 
     * @param objects
     *            array of objects
     * @return array of strings
     */
    private String[] objectArrayToStringArray(Object[] objects) {
        // The input array must not be null because its length is read first; null elements are
        // left as null in the result, in the same positions.
        String[] strings = new String[objects.length];

        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                if (objects[i] instanceof String) {
                    strings[i] = (String) objects[i];
                } else {
                    strings[i] = objects[i].toString();
                }
            }
        }

        return strings;
    }

    /**
     * Builds an OK status; the errors element is attached only when warnings exist, so a clean run
     * sends no empty errors list.
     */
    private RegisterDocumentsResponse createOkResponse(List<BusinessError> warnings) {
        RegisterDocumentsResponse response = new RegisterDocumentsResponse();
        Status status = new Status();
        status.setResult(CSServiceResult.OK);

        if (warnings != null && !warnings.isEmpty()) {
            status.setErrors(new BusinessErrors());
            status.getErrors().getError().addAll(warnings);
        }
        response.setStatus(status);
        return response;
    }

    /**
     * Wraps the single business error of a failed request in an ERR status.
     */
    private RegisterDocumentsResponse createResponseWithError(BusinessError businessError) {
        RegisterDocumentsResponse response = new RegisterDocumentsResponse();

        BusinessErrors businessErrors = new BusinessErrors();
        businessErrors.getError().add(businessError);

        Status status = new Status();
        status.setResult(CSServiceResult.ERR);
        status.setErrors(businessErrors);

        response.setStatus(status);

        return response;
    }

    /**
     * In case of exception gives possibility to simply create instance of this exception which wraps
     * {@link BusinessError}.
     */
    private static class ErrorHandlingException extends Exception {

        /**
         * Each code constant pairs with a *_UNIV key naming the localized message template that
         * createException formats; COMPONENT_NOT_FOUND has no such constant and its key is written
         * inline in the switch.
         */
        static final String AMBIGUOUS_DOCUMENT_IDENTIFICATION = "AMBIGUOUS_DOCUMENT_IDENTIFICATION";
        static final String AMBIGUOUS_DOCUMENT_IDENTIFICATION_UNIV = "cscollateral/ambiguousDocumentIdentification";

        static final String DOC_REPOSITORY_ERROR = "DOC_REPOSITORY_ERROR";
        static final String DOC_REPOSITORY_ERROR_UNIV = "cscollateral/docRepositoryError";

        static final String COLMAN_OFFLINE = "COLMAN_OFFLINE";
        static final String COLMAN_OFFLINE_UNIV = "cscollateral/colmanOffline";
        
        static final String COLLATERAL_NOT_FOUND = "COLLATERAL_NOT_FOUND";
        static final String COLLATERAL_NOT_FOUND_UNIV = "cscollateral/collateralNotFound";

        static final String COLLATERAL_ASSET_NOT_FOUND = "COLLATERAL_ASSET_NOT_FOUND";
        static final String COLLATERAL_ASSET_NOT_FOUND_UNIV = "cscollateral/collateralAssetNotFound";

        static final String INSURANCE_NOT_FOUND = "INSURANCE_NOT_FOUND";
        static final String INSURANCE_NOT_FOUND_UNIV = "cscollateral/insuranceNotFound";

        static final String COMPONENT_NOT_FOUND = "COMPONENT_NOT_FOUND";

        /**
         * The localized error this exception carries; registerDocuments reads it for the ERR
         * response and createWarning reuses it as a warning.
         */
        private BusinessError businessError;

        ErrorHandlingException(BusinessError businessError) {
            this.businessError = businessError;
        }

        /**
         * Creates instance of this error handling exception with specified error code and other optional parameters.
         * 
         * @param code
         *            of the error. Can be one of predefined constants of this class (eg.
         *            {@link ErrorHandlingException#AMBIGUOUS_DOCUMENT_IDENTIFICATION} or
         *            {@link ErrorHandlingException#DOC_REPOSITORY_ERROR }.<br>
         *            Some errors may work without parameters at all, some of them have optional and some of them
         *            required parameters. This is all handled individually in concrete switch case.
         * @param otherMsg
         *            parameters used for dynamically creating parameterized messages for the error.
         * @return instance of this error handling exception
         */
        static ErrorHandlingException createException(String code, String... otherMsg) {

            // Language and managers are looked up on every call from the same thread-local context
            // registerDocuments uses, so this only works while a method context is set.
            UniversalLanguageManager univManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
            UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
            User user = userManager.findUserById(MethodExecutionContextTreadLocal.get().getUserId());
            String lang = user.getLanguageCode();

            BusinessError error = new BusinessError();
            error.setSeverity(CSBusinessErrorSeverity.E);
            error.setDomain(DOMAIN_COLMAN);
            error.setCode(code);
            // Null arguments are replaced in place in the varargs array, so a caller passing its
            // own array sees the change.
            if (otherMsg != null && code != null) {
                // replace nulls by String "null".
                for (int i = 0; i < otherMsg.length; i++) {
                    if (otherMsg[i] == null) {
                        otherMsg[i] = "null";
                    }
                }

                // Each case reads a fixed number of arguments: three for the two document cases,
                // two for the not-found cases, one for COMPONENT_NOT_FOUND; fewer arguments would
                // fail on the array index. Example: COLLATERAL_NOT_FOUND with ("123", null)
                // formats with "123" and "null" and sets entity id "123".
                switch (code) {
                // document identification and record identification point to different documents
                case AMBIGUOUS_DOCUMENT_IDENTIFICATION:
                    String msg = univManager.getValue(AMBIGUOUS_DOCUMENT_IDENTIFICATION_UNIV, lang);
                    error.setMessage(String.format(msg, otherMsg[0], otherMsg[1], otherMsg[2]));
                    return new ErrorHandlingException(error);
                case DOC_REPOSITORY_ERROR:
                    msg = univManager.getValue(DOC_REPOSITORY_ERROR_UNIV, lang);
                    error.setMessage(String.format(msg, otherMsg[0], otherMsg[1], otherMsg[2]));
                    error.setEntity("Document");
                    return new ErrorHandlingException(error);
                case COLLATERAL_NOT_FOUND:
                    msg = univManager.getValue(COLLATERAL_NOT_FOUND_UNIV, lang);
                    error.setMessage(String.format(msg, otherMsg[0], otherMsg[1]));
                    error.setEntity("Collateral");
                    error.setEntityId(otherMsg[0]);
                    error.setEntityFieldName("sourceCollateralId");
                    return new ErrorHandlingException(error);
                case COLLATERAL_ASSET_NOT_FOUND:
                    msg = univManager.getValue(COLLATERAL_ASSET_NOT_FOUND_UNIV, lang);
                    error.setMessage(String.format(msg, otherMsg[0], otherMsg[1]));
                    error.setEntity("CollateralAsset");
                    error.setEntityId(otherMsg[0]);
                    error.setEntityFieldName("sourceAssetId");
                    return new ErrorHandlingException(error);
                case INSURANCE_NOT_FOUND:
                    msg = univManager.getValue(INSURANCE_NOT_FOUND_UNIV, lang);
                    error.setMessage(String.format(msg, otherMsg[0], otherMsg[1]));
                    error.setEntity("Insurance");
                    error.setEntityId(otherMsg[0]);
                    error.setEntityFieldName("insuranceContractNumber");
                    return new ErrorHandlingException(error);
                case COMPONENT_NOT_FOUND:
                    msg = univManager.getValue("cscollateral/eSPISgetRecordComponentNotFoundError", lang);
                    error.setMessage(String.format(msg, otherMsg[0]));
                    error.setEntity("Document");
                    error.setEntityId(otherMsg[0]);
                    return new ErrorHandlingException(error);
                default:
                    // Codes without a case here, such as COLMAN_OFFLINE, fall through to the
                    // checks below.
                    break;
                }
            }
            // COLMAN_OFFLINE takes no arguments and keeps the severity, domain and code set above,
            // with only the translated message added.
            if (COLMAN_OFFLINE.equals(code)) {
                error.setMessage(univManager.getValue("cscollateral/colmanOffline", lang));
                return new ErrorHandlingException(error);                
            }

            // Any other code gets a fresh error whose message is the code itself looked up as a
            // univ key; severity, domain and code are not set on it.
            error = new BusinessError();
            error.setMessage(univManager.getValue(code, lang));
            return new ErrorHandlingException(error);
        }

        static BusinessError createWarning(String code, String... otherMsg) {
            // Reuses the full message building of createException and only lowers the severity to
            // W, so warnings take the same arguments as errors.
            BusinessError error = createException(code, otherMsg).businessError;
            error.setSeverity(CSBusinessErrorSeverity.W);
            return error;
        }
    }

}
