/*
 * Wraps the remote document service: it builds get, create, update, delete and search requests
 * from Colman Document objects through one shared ObjectFactory, sends them through the port held
 * by ServiceWrapper, and maps replies into DocumentServiceData, ExternalDocument lists or raw
 * responses. Most calls share one shape: set the message header, call the port, fail on a null
 * reply, pass the reply status to errorHandling, and on any exception call exceptionHandling
 * before throwing a generic runtime exception. Get requests built from a Colman document first
 * pass through a refresh step. For final documents of a corporate owner, that step looks up the
 * newest DMS id by document number and saves it into the Colman record before fetching. Search
 * methods read a page size and a page limit from integration properties, then request pages until
 * the service reports the last page or the limit is reached.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.integration.utils.ErrorHandlerUtil;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.DocumentServiceData;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colman_default.bom.v02.service.Paging;
import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_sdms0001.bom.v02.service.steering.party.CSClientId;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.Clients;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.CreateDocumentRequest;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.CreateDocumentResponse;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DeleteDocumentRequest;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DeleteDocumentResponse;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentIdOptionalVersion;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentNumber;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentOverview;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentOverviews;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentSearchCriteria;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentService;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentService_Service;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentType;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentTypes;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.ENVersionControl;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.Fault;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.FullDocumentMetadata;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.GetDocumentRequest;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.GetDocumentResponse;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.ObjectFactory;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.SearchDocumentsRequest;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.SearchDocumentsResponse;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.UpdateDocumentRequest;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.UpdateDocumentResponse;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.document.DocumentServiceColmanDocumentToInitialDocumentConverter;
import cz.talberia.colmanejb.esbintegration.converter.document.DocumentServiceColmanDocumentToUpdateDocumentConverter;
import cz.talberia.colmanejb.esbintegration.converter.document.DocumentServiceDocumentOverviewToExternalDocumentConverter;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.integration.CSIntegrationOperationException;

import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentServiceWrapper extends ServiceWrapper<DocumentService> {

    /**
     * Used only by deleteDocumentErrorHandling, which logs the integration exception just before
     * throwing it.
     */
    private static final Logger logger = LoggerFactory.getLogger(DocumentServiceWrapper.class);
    /**
     * One factory serves every request this instance builds, and it is also passed to the create
     * and update converters.
     */
    private ObjectFactory objectFactory = new ObjectFactory();

    public DocumentServiceWrapper() {
        // Hands the base class the service interface type and a port obtained from a freshly
        // created DocumentService_Service.
        super(DocumentService.class, new DocumentService_Service().getDocumentService());
    }

    /**
     * The refresh branch runs only when all of these hold: state is "final", the owner's client
     * category is "CORPORATE", and both the repository and the document number are set. In that
     * case getOwnerInDms() and its category are dereferenced without a check, so they must be
     * non-null.
     */
    private GetDocumentResponse getDocument(GetDocumentRequest request, Document document) {
        if (document.getState() != null && document.getState().equals("final") && document.getOwnerInDms().getClientCategory().equals("CORPORATE") && document.getDocumentRepository() != null && document.getCsDocumentNumber() != null) {
            // kontrola, zda dokument stale existuje.
            String currentDocumentId = request.getDocument().getDocumentId();
            // Returns null when the search finds no document under that number; the local record
            // is then left untouched and the original id is fetched.
            String latestDocumentId = searchMostRecentDocumentIdByDocumentNumber(document.getDocumentRepository(), document.getCsDocumentNumber());
            if (latestDocumentId != null) { // dokument v DMSku jeste existuje
                // A null local id counts as stale too. For example, local id null and latest "X"
                // leads to both the request and the Colman document being switched to "X".
                if (currentDocumentId == null || !currentDocumentId.equals(latestDocumentId)) { // v lokalni db chybi aktualni verze dokumentu
                    // ulozit nove verzi dokumentu do colmanu

                    //doslo ke zmene handle, musi se updatnout zaznam
                    request.getDocument().setDocumentId(latestDocumentId);
                    // The request id is updated before getDocumentSimple below is called, so the
                    // fetch already targets the newest version. Updating the entity and saving it
                    // keeps later calls built from the same Document in line with what was
                    // fetched.
                    document.setDocumentId(latestDocumentId);

                    CSDocumentManager documentManager = EJBHelper.getInstance().getEjb(CSDocumentManager.class);
                    // The save runs with the caller's execution context taken from the
                    // thread-local, so it happens inside the current call and before the service
                    // request is sent.
                    documentManager.save(document, MethodExecutionContextTreadLocal.get());
                }  // else -> nic netreba, prislusny dokument je aktualnimi verze v Colmanu
            }
        }

        GetDocumentResponse response = getDocumentSimple(request);
        return response;
    }

    /**
     * Never returns null. A null reply raises an exception inside the try block, which the catch
     * block passes to exceptionHandling and then replaces with a generic "getDocument error"
     * runtime exception, unless exceptionHandling has already thrown.
     */
    private GetDocumentResponse getDocumentSimple(GetDocumentRequest getDocumentRequest) {
        String serviceName = "getDocument";
        setMessageHeader();
        try {
            GetDocumentResponse getDocumentResponse = getService().getDocument(getDocumentRequest);
            if (getDocumentResponse == null) {
                throw ErrorHandlerUtil.createRuntimeException(serviceName + " response is null");
            }
            else {
                // A reply object that exists can still carry an error status; errorHandling
                // decides from that status whether to fail, so callers do not inspect the status
                // again.
                errorHandling(getDocumentResponse.getStatus(), serviceName);
            }
            return getDocumentResponse;
        } catch (Exception e) {
            exceptionHandling(e, serviceName);
            throw ErrorHandlerUtil.createRuntimeException(serviceName + " error");
        }
    }

    /**
     * Fetches by raw id and repository with content included, skipping the refresh step because no
     * Colman document is available to update.
     */
    public GetDocumentResponse getDocument(String documentId, String documentRepository) {
        GetDocumentRequest getDocumentRequest = objectFactory.createGetDocumentRequest();

        DocumentIdOptionalVersion documentIdOptionalVersion = objectFactory.createDocumentIdOptionalVersion();
        documentIdOptionalVersion.setDocumentRepository(documentRepository);
        documentIdOptionalVersion.setDocumentId(documentId);

        getDocumentRequest.setMetadataOnly(false);
        getDocumentRequest.setDocument(documentIdOptionalVersion);

        return getDocumentSimple(getDocumentRequest);
    }

    /**
     * Metoda nacitajuca dokument zo Sluzby
     *
     * @return vrati DocumentServiceData
     */
    public DocumentServiceData getDocumentContent(Document colmanDocument) {

        // The header is set here and again inside getDocumentSimple, and the refresh step may make
        // its own search call in between.
        setMessageHeader();

        GetDocumentRequest getDocumentRequest = objectFactory.createGetDocumentRequest();

        DocumentIdOptionalVersion documentIdOptionalVersion = objectFactory.createDocumentIdOptionalVersion();
        documentIdOptionalVersion.setDocumentRepository(colmanDocument.getDocumentRepository());
        documentIdOptionalVersion.setDocumentId(colmanDocument.getDocumentId());

        getDocumentRequest.setMetadataOnly(false);
        getDocumentRequest.setDocument(documentIdOptionalVersion);

        // Goes through the refresh-aware getDocument, so colmanDocument's id may be replaced and
        // persisted before the content is returned.
        GetDocumentResponse response = getDocument(getDocumentRequest, colmanDocument);

        DocumentServiceData documentServiceData = new DocumentServiceData();
        // Identity and type fields are copied only when the reply contains a document, and content
        // fields only when that document also has content. A reply without a document therefore
        // yields an empty DocumentServiceData rather than null.
        if (response.getDocument() != null) {
            documentServiceData.setDocumentId(response.getDocument().getDocumentId());
            documentServiceData.setDocumentRepository(response.getDocument().getDocumentRepository());
            documentServiceData.setCsDocumentNumber(response.getDocument().getCsDocumentNumber());
            documentServiceData.setDocumentName(response.getDocument().getDocumentName());
            documentServiceData.setDocumentType(response.getDocument().getDocumentType());
        }
        if (response.getDocument() != null && response.getDocument().getContent() != null) {
            documentServiceData.setBinaryContent(response.getDocument().getContent().getBinaryContent());
            documentServiceData.setFilename(response.getDocument().getContent().getFilename());
            documentServiceData.setMimeType(response.getDocument().getContent().getMimeType());
        }
        return documentServiceData;
    }

    /**
     * @return vrati FullDocumentMetadata
     */
    public FullDocumentMetadata getDocumentMetaData(Document colmanDocument) {

        GetDocumentRequest getDocumentRequest = objectFactory.createGetDocumentRequest();

        DocumentIdOptionalVersion documentIdOptionalVersion = objectFactory.createDocumentIdOptionalVersion();
        documentIdOptionalVersion.setDocumentRepository(colmanDocument.getDocumentRepository());
        documentIdOptionalVersion.setDocumentId(colmanDocument.getDocumentId());

        getDocumentRequest.setMetadataOnly(true);
        getDocumentRequest.setDocument(documentIdOptionalVersion);
        return getDocument(getDocumentRequest, colmanDocument).getDocument();

    }

    /**
     * Metoda ukladajuca dokument do Sluzby
     *
     * @return vrati CreateDocumentResponse
     */
    private CreateDocumentResponse createDocument(CreateDocumentRequest createDocumentRequest) {
        String serviceName = "createDocument";
        // Write operations pass explicit header arguments, while reads and deletes use the
        // no-argument form.
        setMessageHeader(false, true);
        try {
            CreateDocumentResponse createDocumentResponse = getService().createDocument(createDocumentRequest);
            if (createDocumentResponse == null) {
                throw ErrorHandlerUtil.createRuntimeException(serviceName + " response is null");
            }
            else {
                errorHandling(createDocumentResponse.getStatus(), serviceName);
            }
            return createDocumentResponse;
        } catch (Exception e) {
            exceptionHandling(e, serviceName);
            throw ErrorHandlerUtil.createRuntimeException(serviceName + " error");
        }
    }

    // deleteDocument
    private void deleteDocumentErrorHandling(Status status, String serviceName) {
        if (status != null && CSServiceResult.ERR.equals(status.getResult())) {

            // The exception carries the error list from the status together with the operation
            // name, so callers can see every reported error rather than a generic message.
            CSIntegrationOperationException csIntegrationOperationException = new CSIntegrationOperationException(status.getErrors(), serviceName);
            logger.error("error is webservice result...", csIntegrationOperationException);
            throw csIntegrationOperationException;
        }
    }

    /**
     * Metoda ukladajuca novy dokument do Sluzby (inicialny)
     *
     * @return vrati DocumentServiceData
     */
    public DocumentServiceData createDocument(Document colmanDocument) {

        // A new converter is made per call but shares this wrapper's ObjectFactory.
        DocumentServiceColmanDocumentToInitialDocumentConverter converter = new DocumentServiceColmanDocumentToInitialDocumentConverter(objectFactory);
        CreateDocumentRequest createDocumentRequest = objectFactory.createCreateDocumentRequest();
        createDocumentRequest.setDocument(converter.convert(colmanDocument));

        CreateDocumentResponse response = createDocument(createDocumentRequest);

        // Only the new id and repository are copied back; the caller must store them on its own
        // record to address the document later.
        DocumentServiceData documentServiceData = new DocumentServiceData();
        if (response.getDocument() != null) {
            documentServiceData.setDocumentId(response.getDocument().getDocumentId());
            documentServiceData.setDocumentRepository(response.getDocument().getDocumentRepository());
        }
        return documentServiceData;
    }

    /**
     * Metoda update existujuceho dokumentu v Slubzbe
     *
     * @return vrati UpdateDocumentResponse
     */
    public UpdateDocumentResponse updateDocument(UpdateDocumentRequest updateDocumentRequest) {
        String serviceName = "updateDocument";
        setMessageHeader(false, true);
        try {
            UpdateDocumentResponse updateDocumentResponse = getService().updateDocument(updateDocumentRequest);
            if (updateDocumentResponse == null) {
                throw ErrorHandlerUtil.createRuntimeException(serviceName + " response is null");
            }
            else {
                errorHandling(updateDocumentResponse.getStatus(), serviceName);
            }
            return updateDocumentResponse;
        } catch (Exception e) {
            exceptionHandling(e, serviceName);
            throw ErrorHandlerUtil.createRuntimeException(serviceName + " error");
        }
    }

    public DocumentServiceData updateDocument(Document colmanDocument) {

        DocumentServiceColmanDocumentToUpdateDocumentConverter converter = new DocumentServiceColmanDocumentToUpdateDocumentConverter(objectFactory);
        UpdateDocumentRequest updateDocumentRequest = objectFactory.createUpdateDocumentRequest();
        updateDocumentRequest.setDocument(converter.convert(colmanDocument));
        // Every update through this method asks the service for a MAJOR version.
        updateDocumentRequest.setVersionControl(ENVersionControl.MAJOR);

        // Resolves to the request-taking overload above, so a failed update ends in a runtime
        // exception rather than a reply with an error status.
        UpdateDocumentResponse response = updateDocument(updateDocumentRequest);

        DocumentServiceData documentServiceData = new DocumentServiceData();
        if (response.getDocument() != null) {
            documentServiceData.setDocumentId(response.getDocument().getDocumentId());
            documentServiceData.setDocumentRepository(response.getDocument().getDocumentRepository());
        }
        return documentServiceData;
    }

    /**
     * Updates document metadata.
     */
    public DocumentServiceData updateDocumentMetadata(Document colmanDocument) {

        // Load the full metadata from the DMS
        getDocumentMetaData(colmanDocument);

        // Convert the updated document without the content (just metadata)
        DocumentServiceColmanDocumentToUpdateDocumentConverter converter = new DocumentServiceColmanDocumentToUpdateDocumentConverter(objectFactory);
        // With content skipped, only the metadata fields go into the update request, yet it is
        // still sent with MAJOR version control.
        converter.setSkipContent(true);
        UpdateDocumentRequest updateDocumentRequest = objectFactory.createUpdateDocumentRequest();
        updateDocumentRequest.setDocument(converter.convert(colmanDocument));
        updateDocumentRequest.setVersionControl(ENVersionControl.MAJOR);

        // Update the document in the DMS
        UpdateDocumentResponse response = updateDocument(updateDocumentRequest);

        DocumentServiceData documentServiceData = new DocumentServiceData();
        if (response.getDocument() != null) {
            documentServiceData.setDocumentId(response.getDocument().getDocumentId());
            documentServiceData.setDocumentRepository(response.getDocument().getDocumentRepository());
        }
        return documentServiceData;
    }

    /**
     * Metoda mazajuca dokument zo Sluzby
     *
     * @return vrati DeleteDocumentResponse
     */
    public DeleteDocumentResponse deleteDocument(DeleteDocumentRequest deleteDocumentRequest) throws Fault {
        String serviceName = "deleteDocument";
        setMessageHeader();
        DeleteDocumentResponse deleteDocumentResponse = getService().deleteDocument(deleteDocumentRequest);
        // The result is compared by reference to OK; only non-OK results go on to the ERR check.
        if (deleteDocumentResponse != null && deleteDocumentResponse.getStatus() != null && deleteDocumentResponse.getStatus().getResult() != CSServiceResult.OK) {
            deleteDocumentErrorHandling(deleteDocumentResponse.getStatus(), serviceName);
        }
        return deleteDocumentResponse;
    }

    /**
     * Mazanie dokumentu
     */
    public DeleteDocumentResponse deleteDocument(Document colmanDocument) throws Fault {

        DeleteDocumentRequest deleteDocumentRequest = objectFactory.createDeleteDocumentRequest();

        DocumentIdOptionalVersion documentIdVersion = objectFactory.createDocumentIdOptionalVersion();
        documentIdVersion.setDocumentRepository(colmanDocument.getDocumentRepository());
        documentIdVersion.setDocumentId(colmanDocument.getDocumentId());

        deleteDocumentRequest.setDocument(documentIdVersion);

        // Deletes whichever id colmanDocument holds at call time; no refresh step runs first.
        return deleteDocument(deleteDocumentRequest);
    }

    /**
     * Metoda vyhladavajuca dokumenty v Slubzbe
     *
     * @return vrati zoznam ExternalDocument
     */
    private List<ExternalDocument> searchDocuments(SearchDocumentsRequest searchRequest) {
        String serviceName = "searchDocuments";
        setMessageHeader();

        List<ExternalDocument> documentList = Lists.newArrayList();

        try {
            // With the default page size of 0, no Paging is attached and maxPageNumber stays 1, so
            // exactly one request is sent and the service decides how many results to return.
            int pageSize = ConverterUtil.getIntegrationPropertyValue("DocumentService.searchPageSize", 0);

            int maxPageNumber = 1;
            if (pageSize > 0) {
                // For example, a page size of 50 with the default limit of 10 allows at most 10
                // requests, for page numbers 0 through 9. A negative limit is reset to a single
                // page.
                maxPageNumber = ConverterUtil.getIntegrationPropertyValue("DocumentService.searchMaxPageNumber", 10);

                if (maxPageNumber < 0) {
                    maxPageNumber = 1;
                }

                Paging paging = new Paging();
                paging.setPageSize(pageSize);
                paging.setPageNumber(0);
                searchRequest.setPaging(paging);
            }

            boolean lastPage = false;
            int pageNumber = 0;
            // The loop stops on whichever comes first: a last-page flag of true, or the page
            // limit.
            while (!lastPage && pageNumber < maxPageNumber) {
                SearchDocumentsResponse searchResponse = getService().searchDocuments(searchRequest);
                if (searchResponse == null) {
                    throw ErrorHandlerUtil.createRuntimeException(serviceName + " response is null");
                }
                else {
                    errorHandling(searchResponse.getStatus(), serviceName);
                }

                documentList.addAll(createExternalDocumentList(searchResponse));

                // A missing status or a missing flag is treated as the last page, so a service
                // that never sets the flag gets exactly one request.
                if (searchResponse.getStatus() != null && searchResponse.getStatus().isQueryLastPage() != null) {
                    lastPage = BooleanUtils.isTrue(searchResponse.getStatus().isQueryLastPage());
                }
                else {
                    lastPage = true;
                }
                pageNumber++;

                // The paging block is present only when a page size was configured; without it,
                // the loop has already stopped after the first reply.
                if (searchRequest.getPaging() != null) {
                    searchRequest.getPaging().setPageNumber(pageNumber);
                }
            }

            return documentList;
        } catch (Exception e) {
            exceptionHandling(e, serviceName);
            throw ErrorHandlerUtil.createRuntimeException(serviceName + " error");
        }
    }

    /**
     * A reply without a document container yields an empty list. Each overview is converted one to
     * one, in the order the service returned it.
     */
    private List<ExternalDocument> createExternalDocumentList(SearchDocumentsResponse searchResponse) {
        DocumentOverviews overviews = searchResponse.getDocuments();
        List<ExternalDocument> indexingDocList = Lists.newArrayList();

        if (overviews != null) {
            List<DocumentOverview> docOverviewList = overviews.getDocument();

            DocumentServiceDocumentOverviewToExternalDocumentConverter converter = new DocumentServiceDocumentOverviewToExternalDocumentConverter();

            for (DocumentOverview overview : docOverviewList) {
                ExternalDocument doc = converter.convert(overview);
                indexingDocList.add(doc);
            }
        }

        return indexingDocList;
    }

    /**
     * Metoda vyhladavajuca dokumenty v Slubzbe
     *
     * @return vrati SearchDocumentsResponse
     */
    public SearchDocumentsResponse rawSearchDocuments(SearchDocumentsRequest searchRequest) throws Fault {
        setMessageHeader();

        try {
            int pageSize = ConverterUtil.getIntegrationPropertyValue("DocumentService.searchPageSize", 0);

            int maxPageNumber = 1;
            if (pageSize > 0) {
                maxPageNumber = ConverterUtil.getIntegrationPropertyValue("DocumentService.searchMaxPageNumber", 10);

                if (maxPageNumber < 0) {
                    maxPageNumber = 1;
                }

                Paging paging = new Paging();
                paging.setPageSize(pageSize);
                paging.setPageNumber(0);
                searchRequest.setPaging(paging);
            }

            boolean lastPage = false;
            int pageNumber = 0;
            SearchDocumentsResponse fullSearchResponse = null;
            while (!lastPage && pageNumber < maxPageNumber) {
                SearchDocumentsResponse searchResponse = getService().searchDocuments(searchRequest);

                if (searchResponse == null) {
                    throw ErrorHandlerUtil.createRuntimeException("searchDocuments response is null");
                }
                else {
                    // Checked before errorHandling, so this case never reaches the generic error
                    // path. It reads getStatus() without a null check, so a reply here must carry
                    // a status.
                    if (searchResponse.getStatus().getErrors() != null && searchResponse.getStatus().getErrors().getError() != null && searchResponse.getStatus().getErrors().getError().size() == 1 && "99".equals(searchResponse.getStatus().getErrors().getError().get(0).getCode())) {
                        // A single error with code 99 yields an empty response.
                        return new SearchDocumentsResponse();
                    }
                    errorHandling(searchResponse.getStatus(), "searchDocuments");
                }

                if (searchResponse.getStatus() != null && searchResponse.getStatus().isQueryLastPage() != null) {
                    lastPage = BooleanUtils.isTrue(searchResponse.getStatus().isQueryLastPage());
                }
                else {
                    lastPage = true;
                }
                pageNumber++;

                if (searchRequest.getPaging() != null) {
                    searchRequest.getPaging().setPageNumber(pageNumber);
                }
                // The first page's reply becomes the accumulator, which means the returned status
                // is the first page's. Each later page's documents are appended to its list, or
                // taken over whole if the first page had none.
                if (fullSearchResponse == null) {
                    fullSearchResponse = searchResponse;
                }
                else if (searchResponse.getDocuments() != null) {
                    if (fullSearchResponse.getDocuments() == null) {
                        fullSearchResponse.setDocuments(searchResponse.getDocuments());
                    }
                    else {
                        fullSearchResponse.getDocuments().getDocument().addAll(searchResponse.getDocuments().getDocument());
                    }
                }
            }

            return fullSearchResponse;
        } catch (Exception e) {
            exceptionHandling(e, "searchDocuments");
            throw ErrorHandlerUtil.createRuntimeException("searchDocuments error");
        }
    }

    /**
     * Metoda vyhladavajuca dokumenty v Slubzbe
     *
     * @return vrati zoznam ExternalDocument
     */

    public List<ExternalDocument> searchDocuments(String csDocumentNumber, String documentRepository) {

        DocumentSearchCriteria criteria = objectFactory.createDocumentSearchCriteria();
        criteria.setDocumentRepository(documentRepository);

        DocumentNumber documentNumber = objectFactory.createDocumentNumber();
        documentNumber.setCsDocumentNumber(csDocumentNumber);

        criteria.setDocumentNumbers(objectFactory.createDocumentNumbers());
        criteria.getDocumentNumbers().getDocumentNumber().add(documentNumber);

        SearchDocumentsRequest searchRequest = objectFactory.createSearchDocumentsRequest();

        searchRequest.setSearchCriteria(criteria);

        return searchDocuments(searchRequest);


    }

    /**
     * Metoda vyhladavajuca dokumenty v Slubzbe
     *
     * @return vrati zoznam ExternalDocument
     */

    public List<ExternalDocument> searchDocuments(Document document) {

        SearchDocumentsRequest searchRequest = objectFactory.createSearchDocumentsRequest();


        DocumentSearchCriteria criteria = objectFactory.createDocumentSearchCriteria();

        // Falls back to the owner's repository when the document has none. The owner is
        // dereferenced below in any case, for the client id, so it must be non-null.
        if (document.getDocumentRepository() != null) {
            criteria.setDocumentRepository(document.getDocumentRepository());
        }
        else {
            criteria.setDocumentRepository(document.getOwnerInDms().getDocumentRepository());
        }

        CSClientId client = new CSClientId();
        client.setCluid(document.getOwnerInDms().getCluid());

        Clients clients = objectFactory.createClients();
        clients.getClient().add(client);
        criteria.setClients(clients);

        // if the document repository is still empty, fall back to the owner's repository
        if (StringUtils.isEmpty(criteria.getDocumentRepository())) {
            criteria.setDocumentRepository(document.getOwnerInDms().getDocumentRepository());
        }

        DocumentTypes documentTypes = objectFactory.createDocumentTypes();
        // Only entries with a non-empty type are added, so a list whose entries all have empty
        // types produces an empty type filter rather than the default.
        if (CollectionUtils.isNotEmpty(document.getDocumentTypes())) {
            for (Document documentElement : document.getDocumentTypes()) {
                if (StringUtils.isNotEmpty(documentElement.getDocumentType())) {
                    DocumentType documentType = objectFactory.createDocumentType();

                    documentType.setDocumentType(documentElement.getDocumentType());
                    documentTypes.getDocumentType().add(documentType);
                }
            }
        }
        else {
            // When the document lists no types, a single default type is read from system
            // properties under "cscollateral" / "serviceParameter" / "documentType".
            SystemPropertyManager spm = EJBHelper.getInstance().getEjb(SystemPropertyManager.class);
            String documentTypeName = spm.getPropertyValueAsString("cscollateral", "serviceParameter", "documentType");
            DocumentType documentType = objectFactory.createDocumentType();
            documentType.setDocumentType(documentTypeName);
            documentTypes.getDocumentType().add(documentType);
        }
        criteria.setDocumentTypes(documentTypes);

        searchRequest.setSearchCriteria(criteria);

        return searchDocuments(searchRequest);
    }

    /**
     * Collects every overview found under the number across pages, then prefers documents whose
     * name contains "_SCAN" over all others. It returns the id of the newest document in the
     * preferred group, or null if nothing was found.
     */
    public String searchMostRecentDocumentIdByDocumentNumber(String documentRepository, String csDocumentNumber) {
        String serviceName = "searchDocuments";
        Set<DocumentOverview> scannedDocuments = new HashSet<>(); // skenovane dokumenty
        Set<DocumentOverview> notScannedDocuments = new HashSet<>(); // vsechny ostatni dokumenty
        try {
            SearchDocumentsRequest searchRequest = objectFactory.createSearchDocumentsRequest();
            DocumentSearchCriteria criteria = objectFactory.createDocumentSearchCriteria();
            criteria.setDocumentRepository(documentRepository);
            criteria.setDocumentNumbers(objectFactory.createDocumentNumbers());
            DocumentNumber documentNumber = objectFactory.createDocumentNumber();
            documentNumber.setCsDocumentNumber(csDocumentNumber);
            criteria.getDocumentNumbers().getDocumentNumber().add(documentNumber);
            searchRequest.setSearchCriteria(criteria);

            // The page size is read as in searchDocuments, and the loop below follows pages
            // until the last-page flag says stop or maxPageNumber is reached.
            int pageSize = ConverterUtil.getIntegrationPropertyValue("DocumentService.searchPageSize", 0);

            int maxPageNumber = 1;
            if (pageSize > 0) {
                maxPageNumber = ConverterUtil.getIntegrationPropertyValue("DocumentService.searchMaxPageNumber", 10);

                if (maxPageNumber < 0) {
                    maxPageNumber = 1;
                }

                Paging paging = new Paging();
                paging.setPageSize(pageSize);
                paging.setPageNumber(0);
                searchRequest.setPaging(paging);
            }

            boolean lastPage = false;
            int pageNumber = 0;
            while (!lastPage && pageNumber < maxPageNumber) {
                SearchDocumentsResponse searchResponse = getService().searchDocuments(searchRequest);
                if (searchResponse == null) {
                    throw ErrorHandlerUtil.createRuntimeException(serviceName + " response is null");
                }
                else {
                    errorHandling(searchResponse.getStatus(), serviceName);
                }

                DocumentOverviews overviews = searchResponse.getDocuments();
                if (overviews != null) {
                    List<DocumentOverview> docOverviewList = overviews.getDocument();
                    for (DocumentOverview overview : docOverviewList) {
                        // The name is dereferenced without a check, so every overview returned by
                        // the service must have a name.
                        if (overview.getDocumentName().contains("_SCAN")) { // najit vsechny skeny podle podretezce v nazvu
                            scannedDocuments.add(overview);
                        }
                        else {
                            notScannedDocuments.add(overview);
                        }
                    }
                }

                if (searchResponse.getStatus() != null && searchResponse.getStatus().isQueryLastPage() != null) {
                    lastPage = BooleanUtils.isTrue(searchResponse.getStatus().isQueryLastPage());
                }
                else {
                    lastPage = true;
                }
                pageNumber++;

                if (searchRequest.getPaging() != null) {
                    searchRequest.getPaging().setPageNumber(pageNumber);
                }
            }

        } catch (Exception e) {
            // No exception is thrown here. If exceptionHandling returns instead of throwing, the
            // selection below runs on whatever pages were collected before the failure.
            exceptionHandling(e, serviceName);
        }

        // vybrat nejnovejsi dokument
        DocumentOverview latestDocument;
        // Scanned documents win outright. For example, 2 scanned and 3 other documents give a
        // choice only between the 2 scanned ones, costing 2 metadata requests, while 0 scanned and
        // 1 other returns that one without any further request.
        if (scannedDocuments.size() > 1) { // existuje vice jak jeden dokument
            latestDocument = getLatestDocument(scannedDocuments);
        }
        else {
            if (scannedDocuments.size() == 1) { // pouze jeden dokument
                latestDocument = scannedDocuments.iterator().next();
            }
            else {
                if (notScannedDocuments.size() > 1) { // existuje vic nez jeden neskenovany dokument, hledame nejnovejsi
                    latestDocument = getLatestDocument(notScannedDocuments);
                }
                else {
                    if (notScannedDocuments.size() == 1) {
                        latestDocument = notScannedDocuments.iterator().next();
                    }
                    else {
                        latestDocument = null;
                    }
                }
            }
        }

        if (latestDocument == null) {
            return null;
        }
        else {
            return latestDocument.getDocumentId();
        }
    }

    /**
     * Sends one metadata-only get request per overview, so the cost grows with the collection
     * size. Any failing request aborts the whole method, because getDocumentSimple throws.
     */
    public DocumentOverview getLatestDocument(Collection<DocumentOverview> overviews) {
        DocumentOverview latestDocument = null;
        Date latestVersionCreated = null;
        for (DocumentOverview overview : overviews) {

            GetDocumentRequest getDocumentRequest = objectFactory.createGetDocumentRequest();

            DocumentIdOptionalVersion documentIdOptionalVersion = objectFactory.createDocumentIdOptionalVersion();
            documentIdOptionalVersion.setDocumentRepository(overview.getDocumentRepository());
            documentIdOptionalVersion.setDocumentId(overview.getDocumentId());

            getDocumentRequest.setMetadataOnly(true);
            getDocumentRequest.setDocument(documentIdOptionalVersion);

            GetDocumentResponse response = getDocumentSimple(getDocumentRequest);

            Date versionCreated = response != null && response.getDocument() != null ? ConverterUtil.toDate(response.getDocument().getVersionCreated()) : null;
            // A known date is replaced only by a strictly later one, so on equal dates the element
            // met first in iteration wins. A null date never stops a later element from taking
            // over, so a candidate without a date is only kept if no candidate after it has a
            // date.
            if (latestVersionCreated == null || (versionCreated != null && latestVersionCreated.before(versionCreated))) {
                latestDocument = overview;
                latestVersionCreated = versionCreated;
            }
        }
        return latestDocument;
    }

    /**
     * Returns the document whose version was created most recently.
     */
    public <T extends Document> T getLatestDocument2(Collection<T> documents) {
        T latestDocument = null;
        Date latestVersionCreated = null;

        for (T document : documents) {
            GetDocumentRequest getDocumentRequest = objectFactory.createGetDocumentRequest();
            DocumentIdOptionalVersion documentIdOptionalVersion = objectFactory.createDocumentIdOptionalVersion();
            documentIdOptionalVersion.setDocumentRepository(document.getDocumentRepository());
            documentIdOptionalVersion.setDocumentId(document.getDocumentId());
            getDocumentRequest.setMetadataOnly(true);
            getDocumentRequest.setDocument(documentIdOptionalVersion);

            GetDocumentResponse response = getDocumentSimple(getDocumentRequest);

            // The ternary guards the reply and its document, but getDocumentSimple never returns
            // null, so in practice only a missing document leads to a null date.
            Date versionCreated = response != null && response.getDocument() != null ? ConverterUtil.toDate(response.getDocument().getVersionCreated()) : null;
            if (latestVersionCreated == null || (versionCreated != null && latestVersionCreated.before(versionCreated))) {
                latestDocument = document;
                latestVersionCreated = versionCreated;
            }
        }

        return latestDocument;
    }
}
