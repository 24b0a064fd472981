/*
 * Finds documents in external stores that are not yet recorded as Document entities, so they can
 * be offered for indexing. searchDocumentsForIndexing is the main path: it fills the request's
 * document types from a code list or the GenericDocumentTypeFilterRule, then uses the
 * DocumentRepositorySelector rule to pick repository names. It then queries the document service
 * per repository and, if the rule says so, the record service (eSpis), and finally refreshes each
 * result through documentManager. Already indexed items are dropped by JPQL lookups on documentId,
 * csDocumentNumber or duid. The request object is mutated along the way: document types and retail
 * repository names are cleared and refilled, and later steps read them back.
 */
package cz.talberia.colmanejb.documents;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.loan.Overdraft;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.ModelingLoanRelation;
import cz.talberia.colman_sdms0001.bom.v02.service.steering.party.CSClientId;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.AgreementId;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.Agreements;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.ApplicationId;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.Applications;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.Clients;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentNumber;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentNumbers;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentOverview;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentSearchCriteria;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentType;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentTypes;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.Fault;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.ObjectFactory;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.SearchDocumentsResponse;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.DossierSearchCriteria;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.GetRecordResponse;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.MinimalRecordComponent;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RecordDossier;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RecordOverview;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.SearchRecordsRequest;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.SearchRecordsResponse;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.Url;
import cz.talberia.colmanapi.documents.CSDocumentIndexingManager;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.documents.SearchDocumentsRequest;
import cz.talberia.colmanejb.esbintegration.converter.DocumentServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.RecordServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.document.DocumentServiceDocumentOverviewToExternalDocumentConverter;
import cz.talberia.colmanejb.esbintegration.converter.document.DocumentServiceRecordOverviewToExternalDocumentConverter;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.CodeBase;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class CSDocumentIndexingManagerBean extends AbstractManager implements CSDocumentIndexingManager {

    private DocumentServiceWrapper documentServiceWrapper;
    private RecordServiceWrapper recordServiceWrapper;

    private static final Logger LOGGER = LoggerFactory.getLogger(CSDocumentIndexingManagerBean.class.getName());
    
    /**
     * Substring looked for in code element descriptions of the CBCOL_DocumentType code list; any
     * element whose description contains it counts as an MSE document type.
     */
    private static final String RETAIL_PLUS_MSE_DOCUMENT_TYPE_DESCRIPTION = "MSE/Retail";
    
    @EJB
    private RuleExecutor ruleExecutor;
    
    @EJB
    private CodeListManager codeListManager;
    
    @EJB
    private CSDocumentManager documentManager;

    
    @PostConstruct
    public void init(){
        documentServiceWrapper = new DocumentServiceWrapper();
        recordServiceWrapper = new RecordServiceWrapper();
    }

    /**
     * Orders results by replyOrderIndex, the position an overview had in the combined document
     * service reply. The indexes set in getDocumentsForIndexingFromCOLOS start at zero and grow by
     * one, so the subtraction stays in range for them.
     */
    private final Comparator<ExternalDocument> replyIndexComparator = new Comparator<ExternalDocument>() {

        @Override
        public int compare(ExternalDocument o1, ExternalDocument o2) {
            return o1.getReplyOrderIndex() - o2.getReplyOrderIndex();
        }
    };

    /**
     * Returns true when a null or empty filter means no restriction. Returns false when the CSV
     * value is null or empty. Otherwise it matches case-insensitively against the comma separated
     * items. Example: filter ["BANK"] and csvList "\"bank\", client" give the items "bank" and
     * "client", so the result is true.
     */
    private boolean containsAny(Collection<String> filter, String csvList) {

        if ((filter == null) || filter.isEmpty()) {
            return true;
        }
        
        if ((csvList == null) || csvList.isEmpty()) {
            return false;
        }
        
        for (String filterItem : filter) {
            // Every space is removed, not only those around commas, so an item "A B" is compared
            // as "AB". The list is split again for each filter item.
            for (String listItem : csvList.trim().replaceAll(" ", "").replaceAll("\"", "").split(",")) {
                if (filterItem.equalsIgnoreCase(listItem)) return true;
            }
        }

        return false;
    }

    /**
     * Looks up a single eSpis record by duid and turns it into one unsaved ExternalDocument. It
     * fails with EMSG471 when the lookup throws or returns no record, and with EMSG472 when the
     * duid is already stored on a Document.
     */
    @Override
    public List<ExternalDocument> searchRetailMSEDocumentsForIndexing(SearchDocumentsRequest request, MethodExecutionContext ctx) {
        
        // request és duid ellenőrzés
        if (request == null || StringUtils.isEmpty(request.getDuid())){
            return Collections.emptyList();
        }

        // eloveres a record service-ből
        MinimalRecordComponent latestComponent = null;
        GetRecordResponse getRecordResponse = null;
        try {
            Pair<MinimalRecordComponent,GetRecordResponse> responseResult = recordServiceWrapper.getLatestMinimalRecordComponent(request.getDuid(), false);
            latestComponent = responseResult.getFirst();
            getRecordResponse = responseResult.getSecond();
        } catch (Exception exception){
            // Any exception from the lookup is reported with the same message as a missing record;
            // the original exception is not passed on.
            throw new ValidationException(new ValidationResult("cscollateral/EMSG471", new Object[]{request.getDuid()}));
        }
        
        // ha a record hianyzik, szol hibat
        if (getRecordResponse == null || getRecordResponse.getRecord() == null){
            throw new ValidationException(new ValidationResult("cscollateral/EMSG471", new Object[]{request.getDuid()}));
        }
        
        // duid mar indexalt, akkor szol hibat
        if (!CollectionUtils.isEmpty(getIndexedDuids(new HashSet<String>(Arrays.asList(request.getDuid()))))) {
            throw new ValidationException(new ValidationResult("cscollateral/EMSG472", new Object[]{request.getDuid()}));
        }

        // indexalt dokumentum letrehozasa
        ExternalDocument externalDocument = new ExternalDocument();
        // Base fields are set before the request context and the duid are copied in, and before
        // the record metadata is applied.
        EntityUtil.setBaseFields(externalDocument);
        externalDocument.setOwnerInDms(request.getPartner());
        externalDocument.setDmsCluid(request.getPartner() != null ? request.getPartner().getCluid() : null);
        externalDocument.setDomain(request.getDomain());
        externalDocument.getCollaterals().addAll(request.getCollaterals());
        externalDocument.setDocumentRepository("eSpis");
        
        externalDocument.setDuid(request.getDuid());
        
        // The metadata taken from the latest record component fills the document before its record
        // state is checked below.
        recordServiceWrapper.updateDocumentMetadata(externalDocument, latestComponent, getRecordResponse, false);
        
        // ha vissza van vonva vagy torolve
        if ("REC_CANCELL".equals(externalDocument.getRecordState()) ||
            "REC_SHREDDED".equals(externalDocument.getRecordState())) {
           // A cancelled or shredded record yields an empty list, not a validation error, unlike a
           // missing or already indexed record.
           return Collections.emptyList();
        }
        
        // Arrays.asList gives a fixed-size list, so callers cannot add to the result.
        return Arrays.asList(externalDocument);
    }
    
    /**
     * Searches the document service for one document whose CS document number equals the request's
     * duid.
     */
    @Override
    public List<ExternalDocument> searchCorporateDocumentsForIndexing(SearchDocumentsRequest request, MethodExecutionContext ctx) {

        // request és duid ellenőrzés
        if (request == null || StringUtils.isEmpty(request.getDuid())){
            return Collections.emptyList();
        }

        ObjectFactory objectFactory = new ObjectFactory();

        DocumentSearchCriteria searchCriteria = objectFactory.createDocumentSearchCriteria();
        DocumentNumbers documentNumbers = objectFactory.createDocumentNumbers();

        DocumentNumber documentNumber = objectFactory.createDocumentNumber();
        // The duid is used as the CS document number in the search criteria.
        documentNumber.setCsDocumentNumber(request.getDuid());
        searchCriteria.setDocumentNumbers(documentNumbers);
        documentNumbers.getDocumentNumber().add(documentNumber);

        // The repositories searched are the request's retail repository names as set by the
        // caller; this method does not fill them, so an empty list means no service call and an
        // empty result.
        return getDocumentsForIndexingFromCOLOS(searchCriteria, request);
    }
    
    
    /**
     * Works out the allowed document types, then the repositories, then searches. It returns an
     * empty list when no type survives or when the selector rule picks no repository.
     */
    @Override
    public List<ExternalDocument> searchDocumentsForIndexing(SearchDocumentsRequest request, MethodExecutionContext executionContext) {
    
        // Any document types the caller supplied are discarded and rebuilt here.
        request.getDocumentTypes().clear();
        if (request.getRepository() == SearchDocumentsRequest.Repository.MSE) {
            // For the MSE repository the types come straight from the code list; the rule-based
            // branch below is skipped.
            CodeBase codeBase = codeListManager.getCodeBaseByCode("CBCOL_DocumentType", "cscollateral");
            Set<CodeElement> codeElements = codeBase.getCodeElements();

            for (CodeElement codeElement : codeElements) {
                if (codeElement.getDescription() != null
                        && codeElement.getDescription().contains(RETAIL_PLUS_MSE_DOCUMENT_TYPE_DESCRIPTION)) {
                    request.getDocumentTypes().add(codeElement.getReferenceName());
                }
            }
        } else {
            // For other repositories, a probe document carrying partner, domain, collaterals and
            // operation is passed to GenericDocumentTypeFilterRule. The document the rule returns
            // lists the candidate types.
            ExternalDocument doc = new ExternalDocument();
            doc.setOwnerInDms(request.getPartner());
            doc.setDmsCluid(request.getPartner() != null ? request.getPartner().getCluid() : null);
            doc.setBusinessEntityDescriptorId("cscollateral/ExternalDocument");
            doc.setDomain(request.getDomain());
            doc.setCollaterals(request.getCollaterals());
            doc.setDocumentOperation(request.getOperation());
            RuleFiringContextImpl ruleFiringContext
                    = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);

            doc = ruleExecutor.fireRule(
                    "GenericDocumentTypeFilterRule",
                    doc,
                    ruleFiringContext);

            if (doc.getDocumentTypes() != null) {
                for (Document docType : doc.getDocumentTypes()) {
                    // A candidate is kept only if all of these hold: its prepared-by actors match
                    // the request (an empty request filter matches all), its collateral state is
                    // empty or matches, and its client category fits the repository. RETAIL
                    // accepts MSE or RETAIL, CORPORATE accepts only CORPORATE. Example: category
                    // "MSE" is kept for RETAIL but dropped for CORPORATE.
                    if (containsAny(request.getPreparedByActors(), docType.getPreparedByActors())
                            && (docType.getCollateralState() == null
                            || docType.getCollateralState().isEmpty() || containsAny(request.getCollateralStates(), docType.getCollateralState()))
                            && docType.getClientCategory() != null
                            && ((request.getRepository() == SearchDocumentsRequest.Repository.RETAIL && (docType.getClientCategory().equalsIgnoreCase("MSE") || docType.getClientCategory().equalsIgnoreCase("RETAIL"))) || (request.getRepository() == SearchDocumentsRequest.Repository.CORPORATE && docType.getClientCategory().equalsIgnoreCase("CORPORATE")))) {
                        request.getDocumentTypes().add(docType.getDocumentType());
                    }
                }
            }
        }
        if (request.getDocumentTypes().isEmpty()) {
            LOGGER.info("There is no valid DocumentType left for do the request. return Collections.EMPTY_LIST");
            return Collections.emptyList();
        }

        // A partner is required from here on: its client category is an input to the selector
        // rule.
        Document doc = new Document();
        doc.setBusinessEntityDescriptorId("cscollateral/Document");
        doc.setClientCategory(request.getPartner().getClientCategory());
        //default value
        doc.setDocumentRepository(request.getRepository().name());
        // eSpis is searched only if the rule turns this flag to TRUE.
        doc.setEspisSearch(Boolean.FALSE);

        RuleFiringContextImpl ruleFiringContext
                = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);

        doc = ruleExecutor.fireRule(
                "DocumentRepositorySelector",
                doc,
                ruleFiringContext);

        // If the rule left the repository name unchanged, no rule matched and nothing is searched.
        if (request.getRepository().name().equals(doc.getDocumentRepository())) {
            LOGGER.warn("Can not select COLOS (DMS) repository. No match Found in DocumentRepositorySelector rule. return Collections.EMPTY_LIST");
            return Collections.emptyList();
        }

        List<ExternalDocument> response = new ArrayList<ExternalDocument>();
        // The rule's output is read as a comma separated list. Example: "R1, R2" gives the names
        // "R1" and "R2", each trimmed. These replace the request's retail repository names, which
        // the document service search loops over.
        request.getRetailRepositoryNames().clear();
        for (String dmsRepo : doc.getDocumentRepository().split(",")) {
            request.getRetailRepositoryNames().add(dmsRepo.trim());
        }

        // The document service search validates the request and can throw IllegalArgumentException
        // for missing partner, domain, operation, collaterals or types.
        response.addAll(searchDocumentsForIndexingInCOLOS(request, executionContext));

        if (Boolean.TRUE.equals(doc.getEspisSearch())) {
            // eSpis results are appended after the document service results and are not merged
            // with them.
            response.addAll(searchDocumentsForIndexingInESPIS(request));
        }

        if (!CollectionUtils.isEmpty(response)) {
            for (ExternalDocument document : response) {
                try{
                    // Each result is refreshed from eSpis. A failure is only logged, and the
                    // document stays in the response unchanged.
                    documentManager.updateCorporateDocumentFromEspis(document, true);
                }catch(Exception e){
                    //ha espisből nem jön válasz, csak naplózzuk
                    LOGGER.info("No espis result for corporate document: "+document.getId());
                }
            }
        }

        return response;
    }
    
    @Override
    public List<ExternalDocument> searchDocumentsForIndexingInCOLOS(SearchDocumentsRequest request, MethodExecutionContext executionContext) {

        // All these fields must be present and collaterals non-empty; an empty document type list
        // is allowed.
        if (request.getPartner() == null
                || request.getDocumentTypes() == null
                || request.getDomain() == null
                || request.getOperation() == null
                || request.getCollaterals() == null
                || request.getCollaterals().isEmpty()) {
            throw new IllegalArgumentException("Partner, Domain, Operation, Collateral, DocumentTypes are required!");
        }

        DocumentSearchCriteria searchCriteria = new DocumentSearchCriteria();

        DocumentTypes documentTypes = new DocumentTypes();
        for (String docType : request.getDocumentTypes()) {
            DocumentType documentType = new DocumentType();
            documentType.setDocumentType(docType);

            documentTypes.getDocumentType().add(documentType);
        }
        searchCriteria.setDocumentTypes(documentTypes);

        // Adds one party criterion chosen by searchBy. Any other value adds none, so only the
        // document types restrict the search.
        if (request.getSearchBy() == SearchDocumentsRequest.SearchBy.PARTNER) {
            Clients clients = new Clients();

            CSClientId client = new CSClientId();
            // With the ESSO flag the partner's group cluid is searched instead of its own cluid.
            if(!request.isSearchByEsso()){
                client.setCluid(request.getPartner().getCluid());
            }else{
                client.setCluid(request.getPartner().getEssoGroupCluid());
            }
            clients.getClient().add(client);

            searchCriteria.setClients(clients);
        } else if (request.getSearchBy() == SearchDocumentsRequest.SearchBy.MODEL) {
            Applications applications = new Applications();
            for (ModelingEntity model : request.getModels()) {
                ApplicationId applicationId = new ApplicationId();
                applicationId.setApplicationNumber(model.getApplicationNumber());

                applications.getApplicationId().add(applicationId);
            }

            searchCriteria.setApplications(applications);
        } else if (request.getSearchBy() == SearchDocumentsRequest.SearchBy.LOAN) {
            
            Agreements agreements = new Agreements();
            for (BasicLoan loan : request.getLoans()) {
                
                //req.getLoans() comes from a session bean, so its session is closed and the modelingLoanRelations property can not be initialized 
                loan = find(BasicLoan.class, loan.getId());

                // The application numbers of the models linked to each loan are sent as agreement
                // numbers. Links without a model or without an application number add nothing.
                for(ModelingLoanRelation mlr : loan.getModelingLoanRelations()){
                    if(mlr.getModelingEntity() != null && mlr.getModelingEntity().getApplicationNumber() != null){
                        AgreementId agreementId = new AgreementId();
                        agreementId.setAgreementNumber(mlr.getModelingEntity().getApplicationNumber());
                        
                        agreements.getAgreementId().add(agreementId);
                    }
                }
            }
            
            // Returning here means a loan search never runs without an agreement criterion.
            if (agreements.getAgreementId().isEmpty()) {
                LOGGER.info("There is no loan connected to any model (DMS). return Collections.EMPTY_LIST");
                return Collections.emptyList();
            }

            searchCriteria.setAgreements(agreements);
        }

        return getDocumentsForIndexingFromCOLOS(searchCriteria, request);
    }


    /**
     * Runs the same criteria against each retail repository in turn and concatenates the
     * overviews. It drops those whose document id or CS document number is already on a Document,
     * groups the rest by CS document number and picks the documents to return per group. It then
     * restores the service reply order.
     */
    private List<ExternalDocument> getDocumentsForIndexingFromCOLOS(DocumentSearchCriteria searchCriteria, SearchDocumentsRequest request){
        DocumentServiceDocumentOverviewToExternalDocumentConverter converter = new DocumentServiceDocumentOverviewToExternalDocumentConverter();

        cz.talberia.colman_sdms0001.services.documentservice.v02_05.SearchDocumentsRequest wsRequest = new cz.talberia.colman_sdms0001.services.documentservice.v02_05.SearchDocumentsRequest();
        wsRequest.setSearchCriteria(searchCriteria);

        List<DocumentOverview> overviews = Lists.newArrayList();

        for(String repo : request.getRetailRepositoryNames()){
            // The one criteria object is changed per repository; wsRequest holds it, so each call
            // sees the current repository name.
            searchCriteria.setDocumentRepository(repo);

            SearchDocumentsResponse wsResponse;
            try {
                wsResponse = documentServiceWrapper.rawSearchDocuments(wsRequest);
                if (wsResponse.getDocuments() != null && wsResponse.getDocuments().getDocument() != null) {
                    overviews.addAll(wsResponse.getDocuments().getDocument());
                }
            } catch (Fault e){
                // A Fault from any repository aborts the whole search, and overviews already
                // fetched from earlier repositories are discarded.
                throw new BaseException(e);
            }
        }

        Set<String> documentIds = Sets.newHashSet();
        Set<String> csDocumentNumbers = Sets.newHashSet();

        for (DocumentOverview overview : overviews) {
            // Every overview must have a document id; ids and numbers are trimmed before the
            // indexed lookup.
            documentIds.add(overview.getDocumentId().trim());
            if (overview.getCsDocumentNumber() != null) {
                csDocumentNumbers.add(overview.getCsDocumentNumber().trim());
            }
        }

        Pair<Set<String>, Set<String>> indexedData = getIndexedData(documentIds, csDocumentNumbers);
        Set<String> indexedDocIds = indexedData.getFirst();
        Set<String> indexedCsDocumentNumbers = indexedData.getSecond();

        Map<String,Pair<List<DocumentOverview>,List<DocumentOverview>>> csDocumentNumberToDocumentMap = new HashMap<>();

        // The index counts positions across all repositories before any filtering, so the final
        // sort gives the order in which the service returned them.
        int replyOrderIndex = 0;
        for (DocumentOverview overview : overviews) {
            overview.setReplyOrderIndex(replyOrderIndex++);

            boolean existingDocumentId = indexedDocIds.contains(overview.getDocumentId().trim());

            boolean existingCsDocumentNumber = false;
            if (overview.getCsDocumentNumber() != null) {
                existingCsDocumentNumber = indexedCsDocumentNumbers.contains(overview.getCsDocumentNumber().trim());
            }

            // An overview is dropped if either its document id or its CS document number is
            // already indexed.
            if (!existingDocumentId && !existingCsDocumentNumber) {

                // An overview counts as scanned if its name contains "_SCAN" or its state contains
                // "_SCANNED", and only when it has a name. Example: name "a_scan.pdf" is scanned;
                // name "a.pdf" with state "X_SCANNED" is scanned too. The state is read only when
                // the name lacks "_SCAN".
                boolean isScanned = overview.getDocumentName() != null && (overview.getDocumentName().toUpperCase().contains("_SCAN") || overview.getDocumentState().toUpperCase().contains("_SCANNED"));
                
                // The group key is the untrimmed CS document number. A null number is a valid
                // HashMap key and forms its own group.
                String csDocumentNumber = overview.getCsDocumentNumber();
                Pair<List<DocumentOverview>,List<DocumentOverview>> pair = csDocumentNumberToDocumentMap.get(csDocumentNumber);
                if(pair == null){
                    pair = new Pair<>(new ArrayList<DocumentOverview>(),new ArrayList<DocumentOverview>());
                    csDocumentNumberToDocumentMap.put(csDocumentNumber,pair);
                }
                
                if (isScanned) {
                    pair.getFirst().add(overview);
                } else {
                    pair.getSecond().add(overview);
                }
            }
        }

        List<ExternalDocument> response = new ArrayList<ExternalDocument>();
        
        // Overviews without a CS document number are all returned. For a numbered group, scanned
        // copies win: one scanned copy is returned as is, and several go to getLatestDocument.
        // Unscanned copies are used in the same way only when the group has no scanned one.
        // Example: 0 scanned and 3 unscanned overviews yield one document, the latest unscanned.
        for(String csDocumentNumber : csDocumentNumberToDocumentMap.keySet()){
            Pair<List<DocumentOverview>,List<DocumentOverview>> pair = csDocumentNumberToDocumentMap.get(csDocumentNumber);
            
            if(csDocumentNumber == null){
                 response.addAll(documentOverviewsToExternalDocuments(request, pair.getFirst(), converter));
                 response.addAll(documentOverviewsToExternalDocuments(request, pair.getSecond(), converter));
            } else {
                if(pair.getFirst().size() == 1){
                    response.addAll(documentOverviewsToExternalDocuments(request, pair.getFirst(), converter));
                } else if(pair.getFirst().size() > 1){
                    DocumentOverview latestDocument = documentServiceWrapper.getLatestDocument(pair.getFirst());
                    // If no latest document is found, the group contributes nothing.
                    if(latestDocument != null){
                        response.add(documentOverviewToExternalDocument(request, latestDocument, converter));
                    }
                } else if(pair.getSecond().size() == 1){
                    response.addAll(documentOverviewsToExternalDocuments(request, pair.getSecond(), converter));
                } else if(pair.getSecond().size() > 1){
                    DocumentOverview latestDocument = documentServiceWrapper.getLatestDocument(pair.getSecond());
                    if(latestDocument != null){
                        response.add(documentOverviewToExternalDocument(request, latestDocument, converter));
                    }
                } 
            }
        }
        
        
        // The HashMap gives groups in no fixed order; sorting by reply index puts the response
        // back into service order.
        Collections.sort(response,replyIndexComparator);

        return response;
    }
    
    
    /**
     * Returns the document ids and the CS document numbers of every Document row matching either
     * input set. Both columns of each matching row are collected, so a row found by id also marks
     * its CS number as indexed.
     */
    private Pair<Set<String>,Set<String>> getIndexedData(Set<String> documentIds,Set<String> csDocumentNumbers){
        Query query = null;
        Set<String> indexedDocIds = Sets.newHashSet();
        Set<String> indexedCsDocumentNumbers = Sets.newHashSet();
        
        //because "The limit of 1000 expressions in a list"
        int partitionSize = 999;
        
        // Each set is split into chunks of at most 999, and each chunk is bound to its own
        // numbered parameter joined with OR. Example: 2500 ids give chunks of 999, 999 and 502,
        // bound as documentIds0, documentIds1 and documentIds2.
        List<Set<String>> partitionedDocumentIds = partition(documentIds, partitionSize);
        List<Set<String>> partitionedCsDocumentNumbers = partition(csDocumentNumbers, partitionSize);
        //CASE A
        if(!documentIds.isEmpty() && csDocumentNumbers.isEmpty()){
            // Only document ids are known; the query filters on them alone.
            String jpql = "select doc.documentId, doc.csDocumentNumber from Document doc where doc.documentId in :documentIds0";
            
            for(int i=1;i < partitionedDocumentIds.size();i++){
                jpql += " or doc.documentId in :documentIds" + i;
            }
            
            query = getEntityManager().createQuery(jpql); 
            for(int i=0; i<partitionedDocumentIds.size();i++){
                query.setParameter("documentIds" + i, partitionedDocumentIds.get(i));
            }
        }
        //CASE B
        else if(documentIds.isEmpty() && !csDocumentNumbers.isEmpty()){
            // Only CS document numbers are known; the query filters on them alone.
            String jpql =  "select doc.documentId, doc.csDocumentNumber from Document doc where doc.csDocumentNumber in :csDocumentNumbers0";
            
            for(int i=1;i < partitionedCsDocumentNumbers.size();i++){
                jpql += " or doc.csDocumentNumber in :csDocumentNumbers" + i;
            }
            
            query = getEntityManager().createQuery(jpql); 
            for(int i=0; i<partitionedCsDocumentNumbers.size();i++){
                query.setParameter("csDocumentNumbers" + i, partitionedCsDocumentNumbers.get(i));
            }
        }
        //CASE C
        else if(!documentIds.isEmpty() && !csDocumentNumbers.isEmpty()){
            
            // Both id chunks and number chunks are bracketed and joined with OR, so a row matching
            // either an id or a number is returned.
            String jpql = "select doc.documentId, doc.csDocumentNumber from Document doc where (doc.documentId in :documentIds0";
            
            for(int i=1;i < partitionedDocumentIds.size();i++){
                jpql += " or doc.documentId in :documentIds" + i;
            }
            
            jpql += ") or (doc.csDocumentNumber in :csDocumentNumbers0";
            
            for(int i=1;i < partitionedCsDocumentNumbers.size();i++){
                jpql += " or doc.csDocumentNumber in :csDocumentNumbers" + i;
            }
            
            jpql += ")";
            
            query = getEntityManager().createQuery(jpql); 
            
            for(int i=0; i<partitionedDocumentIds.size();i++){
                query.setParameter("documentIds" + i, partitionedDocumentIds.get(i));
            }
            
            for(int i=0; i<partitionedCsDocumentNumbers.size();i++){
                query.setParameter("csDocumentNumbers" + i, partitionedCsDocumentNumbers.get(i));
            }
        }

        
        // The query stays null only when both sets are empty, and then two empty sets are returned
        // without touching the database.
        if(query != null){
            
            // Each row is [documentId, csDocumentNumber]; null columns are skipped.
            List<Object[]> results = query.getResultList();
            

            for(Object[] result : results){

                if(result[0] != null){
                     indexedDocIds.add(result[0].toString());
                }
                
                if(result[1] != null){
                     indexedCsDocumentNumbers.add(result[1].toString());
                }
            }
        }
        
        
        return new Pair<Set<String>, Set<String>>(indexedDocIds, indexedCsDocumentNumbers);
    }
    
    /**
     * Fills a set until it holds partitionSize elements, then starts a new one; elements keep the
     * input set's iteration order.
     */
    private List<Set<String>> partition(Set<String> set, int partitionSize){
        List<Set<String>> result = new ArrayList<>();
        
        int i=0;
        Set<String> partition = new HashSet<>();
        for(String s : set){
            partition.add(s);i++;
            
            if((i)==partitionSize){
                i=0;
                result.add(partition);
                partition = new HashSet<>();
            }
        }
        
        //if last partition has leftover elements
        if(!partition.isEmpty() || result.isEmpty()){
            // An empty input still yields one empty partition, so the parameter with index 0
            // always exists. Example: exactly 999 elements give one full partition, and the empty
            // leftover is not added.
            result.add(partition);
        }

        return result;
    }

    /**
     * Converts each overview in list order with the same request context.
     */
    private List<ExternalDocument> documentOverviewsToExternalDocuments(
            SearchDocumentsRequest request,
            List<DocumentOverview> overviews,
            DocumentServiceDocumentOverviewToExternalDocumentConverter converter) {

        List<ExternalDocument> ret = new ArrayList<ExternalDocument>(overviews.size());
        for (DocumentOverview overview : overviews) {
            ret.add(documentOverviewToExternalDocument(request, overview, converter));
        }
        return ret;
    }

    /**
     * The converter's result is overwritten with the request's owner, domain, collaterals and
     * insurance and with the overview's identifiers. The reply order index is copied so that the
     * final sort works.
     */
    private ExternalDocument documentOverviewToExternalDocument(
            SearchDocumentsRequest request,
            DocumentOverview overview,
            DocumentServiceDocumentOverviewToExternalDocumentConverter converter) {

        ExternalDocument externalDocument = converter.convert(overview);
        EntityUtil.setBaseFields(externalDocument);
        externalDocument.setReplyOrderIndex(overview.getReplyOrderIndex());
        externalDocument.setOwnerInDms(request.getPartner());
        externalDocument.setDmsCluid(request.getPartner() != null ? request.getPartner().getCluid() : null);
        externalDocument.setDomain(request.getDomain());
        externalDocument.getCollaterals().addAll(request.getCollaterals());
        externalDocument.setInsurance(request.getInsurance());
        externalDocument.setDocumentId(overview.getDocumentId());
        externalDocument.setCsDocumentNumber(overview.getCsDocumentNumber());
        externalDocument.setDocumentName(overview.getDocumentName());
        externalDocument.setDocumentType(overview.getDocumentType());

        return externalDocument;
    }


    /**
     * Builds eSpis dossier criteria from searchBy, fetches the records, and keeps those whose type
     * is in the request's document types and that are not cancelled or shredded. It then removes
     * records whose duid is already indexed.
     */
    @Override
    public List<ExternalDocument> searchDocumentsForIndexingInESPIS(SearchDocumentsRequest request) {

        DossierSearchCriteria searchCriteria = new DossierSearchCriteria();
        searchCriteria.setIncludeOneOffCollection(true);

        if (request.getSearchBy() == SearchDocumentsRequest.SearchBy.PARTNER) {
            RecordDossier dossier = new RecordDossier();
            // A partner search uses a single CLIENT dossier keyed by cluid or, with the ESSO flag,
            // by the group cluid.
            dossier.setCdmEntity("CLIENT");
            
            if(!request.isSearchByEsso()){
                dossier.setReference(request.getPartner().getCluid());
            }else{
                dossier.setReference(request.getPartner().getEssoGroupCluid());
            }

            searchCriteria.getDossiers().add(dossier);
        } else if (request.getSearchBy() == SearchDocumentsRequest.SearchBy.MODEL) {
            for (ModelingEntity model : request.getModels()) {
                RecordDossier dossier = new RecordDossier();
                // One CASE dossier is added per model, keyed by its application number.
                dossier.setCdmEntity("CASE");
                dossier.setReference(model.getApplicationNumber());

                searchCriteria.getDossiers().add(dossier);
            }
        } else if (request.getSearchBy() == SearchDocumentsRequest.SearchBy.LOAN) {

            for (BasicLoan basicLoan : request.getLoans()) {

                String prefix = null;
                String suffix = null;

                if (basicLoan instanceof Loan) {
                    Loan loan = (Loan) basicLoan;
                    prefix = loan.getLoanPrefix();
                    suffix = loan.getLoanSuffix();
                }

                if (basicLoan instanceof Overdraft) {
                    Overdraft overdraft = (Overdraft) basicLoan;
                    prefix = overdraft.getLoanPrefix();
                    suffix = overdraft.getLoanSuffix();
                }

                if (prefix != null && suffix != null) {

                    // Pads the prefix to 6 and the suffix to 10 characters with leading zeros;
                    // longer values keep only their last 6 or 10 characters. Example: prefix "123"
                    // and suffix "4567" give the reference "000123-0000004567/0800".
                    prefix = ("000000" + prefix).substring(prefix.length());
                    suffix = ("0000000000" + suffix).substring(suffix.length());

                    RecordDossier dossier = new RecordDossier();
                    dossier.setCdmEntity("AGR");
                    dossier.setReference(prefix + "-" + suffix + "/0800");

                    searchCriteria.getDossiers().add(dossier);
                } else {
                    // Loans that are neither Loan nor Overdraft, or that lack a prefix or suffix,
                    // are skipped with this warning.
                    LOGGER.warn("If the search criteria Loan is defined then loans must have non null getLoanPrefix() and getLoanSuffix()!");
                }
            }
        }

        // Returning here means eSpis is never searched without a dossier.
        if (searchCriteria.getDossiers().isEmpty()) {
            LOGGER.info("There is no RecordDossier for search criteria (eSpis). return Collections.EMPTY_LIST");
            return Collections.emptyList();
        }

        SearchRecordsRequest wsRequest = new SearchRecordsRequest();
        wsRequest.setDossierSearchCriteria(searchCriteria);

        List<ExternalDocument> response = new ArrayList<ExternalDocument>();
        SearchRecordsResponse wsResponse = recordServiceWrapper.searchRecords(wsRequest);

        Set<String> duids = Sets.newHashSet();

        List<RecordOverview> overviews = Lists.newArrayList();
        if (wsResponse.getRecords() != null && wsResponse.getRecords().getRecord() != null) {
            overviews.addAll(wsResponse.getRecords().getRecord());
        }

        // The first pass collects the duids of matching, live records so that their indexed state
        // is looked up with one query.
        for (RecordOverview overview : overviews) {
            if (request.getDocumentTypes().contains(overview.getRecordType())) {
                if (!"REC_CANCELL".equals(overview.getRecordState())
                        && !"REC_SHREDDED".equals(overview.getRecordState())) {
                    // Every matching record must have a duid; it is trimmed before the lookup and
                    // again in the comparison below.
                    duids.add(overview.getDuid().trim());
                }
            }
        }

        Set<String> indexedDuids = getIndexedDuids(duids);

        DocumentServiceRecordOverviewToExternalDocumentConverter converter
                = new DocumentServiceRecordOverviewToExternalDocumentConverter();

        // The second pass repeats the same type and state filters and converts only records whose
        // duid is not indexed yet.
        for (RecordOverview overview : overviews) {
            if (request.getDocumentTypes().contains(overview.getRecordType())) {
                if (!"REC_CANCELL".equals(overview.getRecordState())
                        && !"REC_SHREDDED".equals(overview.getRecordState())) {

                    if (!indexedDuids.contains(overview.getDuid().trim())) {
                        ExternalDocument externalDocument = converter.convert(overview);

                        externalDocument.setOwnerInDms(request.getPartner());
                        externalDocument.setDmsCluid(request.getPartner() != null ? request.getPartner().getCluid() : null);
                        externalDocument.setDomain(request.getDomain());
                        externalDocument.getCollaterals().addAll(request.getCollaterals());
                        externalDocument.setInsurance(request.getInsurance());
                        externalDocument.setDocumentRepository("eSpis");

                        if (overview.getUrls() != null) {
                            for (Url url : overview.getUrls().getUrl()) {
                                // The first URL of type SHOWDETAIL becomes the deep link; any
                                // others are ignored.
                                if (url.getType() != null && url.getType().equals("SHOWDETAIL")) {
                                    externalDocument.setEspisDeepLinkUrl(url.getUrl());
                                    break;
                                }
                            }
                        }
                        response.add(externalDocument);
                    }
                }
            }
        }

        return response;
    }

    /**
     * Returns the duids from the input that are already stored on a Document; a null or empty
     * input returns an empty set without a query.
     */
    private Set<String> getIndexedDuids(Set<String> duids) {
        
        Set<String> result = new HashSet<String>();
        
        if (CollectionUtils.isEmpty(duids)) {
            return result;
        }

        // All duids are bound to a single IN parameter, without the 999-element partitioning used
        // in getIndexedData.
        Query query = getEntityManager().createQuery("select doc.duid from Document doc where doc.duid in :duids");
        query.setParameter("duids", duids);

        List<Object> queryResults = query.getResultList();

        for (Object queryresult : queryResults) {
            if (queryresult != null) {
                result.add(queryresult.toString());
            }
        }

        return result;
    }

}
