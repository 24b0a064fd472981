package cz.talberia.esbstub;

import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_sdms0001.bom.v02.service.steering.party.CSClientId;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.AgreementId;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.ApplicationId;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.CreateDocumentRequest;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.CreateDocumentResponse;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DeleteDocumentRequest;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DeleteDocumentResponse;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.Document;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentNumber;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentOverview;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentOverviews;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentSearchCriteria;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentService;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentType;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.FullDocumentMetadata;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.GetDocumentRequest;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.GetDocumentResponse;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.InitialDocument;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.SearchDocumentsRequest;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.SearchDocumentsResponse;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.UpdateDocument;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.UpdateDocumentRequest;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.UpdateDocumentResponse;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.jws.WebService;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Part of the ESB stand-in (stubs/): the document management service. Documents are "document"
 * records keyed by document id (metadata with content); the clients, agreements and applications a
 * document belongs to are "documentClient", "documentAgreement" and "documentApplication" records
 * under the same id. Create stores a new document, update changes it (a new version), delete
 * removes it, search filters the stored documents.
 */
@WebService(endpointInterface = "cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentService",
        targetNamespace = "http://talberia.cz/colman_sdms0001/services/documentservice/v02_05",
        serviceName = "DocumentService", portName = "DocumentServicePort")
public class DocumentServiceStandIn extends EsbService implements DocumentService {

    private final AtomicLong nextId = new AtomicLong(1);

    public DocumentServiceStandIn() {
        EsbRecords.kind("document", FullDocumentMetadata.class);
        EsbRecords.kind("documentClient", CSClientId.class);
        EsbRecords.kind("documentAgreement", AgreementId.class);
        EsbRecords.kind("documentApplication", ApplicationId.class);
    }

    @Override
    public CreateDocumentResponse createDocument(CreateDocumentRequest request) {
        CreateDocumentResponse response = new CreateDocumentResponse();
        InitialDocument initial = request.getDocument();
        if (initial == null || initial.getContent() == null || blank(initial.getDocumentType())) {
            response.setStatus(EsbStatus.error(Status.class, "INVALID_DOCUMENT", "a document needs a type and content"));
            return response;
        }
        String id;
        do {
            id = "DOC-" + nextId.getAndIncrement();
        } while (records().one("document", id, FullDocumentMetadata.class) != null);
        FullDocumentMetadata stored = EsbCopy.copy(initial, FullDocumentMetadata.class);
        stored.setDocumentId(id);
        stored.setVersionCreated(now());
        records().add("document", id, stored);
        if (initial.getClients() != null) {
            for (CSClientId client : initial.getClients().getClient()) {
                records().add("documentClient", id, client);
            }
        }
        Document document = new Document();
        document.setDocumentId(id);
        document.setDocumentRepository(stored.getDocumentRepository());
        document.setCreatedIn(initial.getCreatedIn());
        response.setDocument(document);
        response.setStatus(EsbStatus.ok(Status.class));
        return response;
    }

    @Override
    public GetDocumentResponse getDocument(GetDocumentRequest request) {
        String id = request.getDocument() == null ? null : request.getDocument().getDocumentId();
        GetDocumentResponse response = new GetDocumentResponse();
        FullDocumentMetadata stored = records().one("document", String.valueOf(id), FullDocumentMetadata.class);
        if (stored == null) {
            response.setStatus(EsbStatus.notFound(Status.class, "Document", id));
            return response;
        }
        FullDocumentMetadata answer = EsbCopy.copy(stored, FullDocumentMetadata.class);
        if (Boolean.TRUE.equals(request.isMetadataOnly())) {
            answer.setContent(null);
        }
        response.setDocument(answer);
        response.setStatus(EsbStatus.ok(Status.class));
        return response;
    }

    @Override
    public UpdateDocumentResponse updateDocument(UpdateDocumentRequest request) {
        UpdateDocumentResponse response = new UpdateDocumentResponse();
        UpdateDocument update = request.getDocument();
        String id = update == null ? null : update.getDocumentId();
        FullDocumentMetadata stored = records().one("document", String.valueOf(id), FullDocumentMetadata.class);
        if (stored == null) {
            response.setStatus(EsbStatus.notFound(Status.class, "Document", id));
            return response;
        }
        FullDocumentMetadata changed = EsbCopy.copy(update, FullDocumentMetadata.class);
        if (changed.getContent() == null) {
            changed.setContent(stored.getContent());
        }
        for (String keep : new String[] {"DocumentName", "DocumentOrigin", "DocumentRepository", "DocumentState", "DocumentType", "CsDocumentNumber"}) {
            keepIfMissing(stored, changed, keep);
        }
        if (changed.getVersionAuthor() == null) {
            changed.setVersionAuthor(stored.getVersionAuthor());
        }
        changed.setVersionCreated(now());
        records().replace("document", id, changed);
        if (update.getClients() != null) {
            records().remove("documentClient", id);
            for (CSClientId client : update.getClients().getClient()) {
                records().add("documentClient", id, client);
            }
        }
        Document document = new Document();
        document.setDocumentId(id);
        document.setDocumentRepository(changed.getDocumentRepository());
        document.setCreatedIn(update.getCreatedIn());
        response.setDocument(document);
        response.setStatus(EsbStatus.ok(Status.class));
        return response;
    }

    private static void keepIfMissing(FullDocumentMetadata from, FullDocumentMetadata to, String property) {
        try {
            if (FullDocumentMetadata.class.getMethod("get" + property).invoke(to) == null) {
                FullDocumentMetadata.class.getMethod("set" + property, String.class)
                        .invoke(to, FullDocumentMetadata.class.getMethod("get" + property).invoke(from));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public DeleteDocumentResponse deleteDocument(DeleteDocumentRequest request) {
        String id = request.getDocument() == null ? null : request.getDocument().getDocumentId();
        DeleteDocumentResponse response = new DeleteDocumentResponse();
        if (!records().remove("document", String.valueOf(id))) {
            response.setStatus(EsbStatus.notFound(Status.class, "Document", id));
            return response;
        }
        records().remove("documentClient", id);
        records().remove("documentAgreement", id);
        records().remove("documentApplication", id);
        response.setStatus(EsbStatus.ok(Status.class));
        return response;
    }

    @Override
    public SearchDocumentsResponse searchDocuments(SearchDocumentsRequest request) {
        DocumentSearchCriteria c = request.getSearchCriteria() == null ? new DocumentSearchCriteria() : request.getSearchCriteria();
        List<DocumentOverview> found = new ArrayList<>();
        for (Map.Entry<String, List<FullDocumentMetadata>> e : records().byId("document", FullDocumentMetadata.class).entrySet()) {
            FullDocumentMetadata d = e.getValue().get(0);
            if (matches(e.getKey(), d, c)) {
                DocumentOverview o = EsbCopy.copy(d, DocumentOverview.class);
                o.setMimeType(d.getContent() == null ? null : d.getContent().getMimeType());
                found.add(o);
            }
        }
        Integer pageNumber = request.getPaging() == null ? null : request.getPaging().getPageNumber();
        Integer pageSize = request.getPaging() == null ? null : request.getPaging().getPageSize();
        SearchDocumentsResponse response = new SearchDocumentsResponse();
        response.setDocuments(new DocumentOverviews());
        response.getDocuments().getDocument().addAll(page(found, pageNumber, pageSize));
        Status status = EsbStatus.ok(Status.class);
        status.setQueryLastPage(lastPage(found.size(), pageNumber, pageSize));
        response.setStatus(status);
        return response;
    }

    private boolean matches(String id, FullDocumentMetadata d, DocumentSearchCriteria c) {
        if (!blank(c.getDocumentRepository()) && !c.getDocumentRepository().equals(d.getDocumentRepository())) {
            return false;
        }
        if (c.getDocumentTypes() != null && !c.getDocumentTypes().getDocumentType().isEmpty()) {
            boolean any = false;
            for (DocumentType t : c.getDocumentTypes().getDocumentType()) {
                any |= t.getDocumentType() != null && t.getDocumentType().equals(d.getDocumentType());
            }
            if (!any) {
                return false;
            }
        }
        if (c.getDocumentNumbers() != null && !c.getDocumentNumbers().getDocumentNumber().isEmpty()) {
            boolean any = false;
            for (DocumentNumber n : c.getDocumentNumbers().getDocumentNumber()) {
                any |= n.getCsDocumentNumber() != null && n.getCsDocumentNumber().equals(d.getCsDocumentNumber());
            }
            if (!any) {
                return false;
            }
        }
        if (c.getClients() != null && !c.getClients().getClient().isEmpty()) {
            boolean any = false;
            for (CSClientId wanted : c.getClients().getClient()) {
                for (CSClientId has : records().all("documentClient", id, CSClientId.class)) {
                    any |= wanted.getCluid() != null && wanted.getCluid().equals(has.getCluid());
                }
            }
            if (!any) {
                return false;
            }
        }
        if (c.getAgreements() != null && !c.getAgreements().getAgreementId().isEmpty()) {
            boolean any = false;
            for (AgreementId wanted : c.getAgreements().getAgreementId()) {
                for (AgreementId has : records().all("documentAgreement", id, AgreementId.class)) {
                    any |= wanted.getAgreementNumber() != null && wanted.getAgreementNumber().equals(has.getAgreementNumber());
                }
            }
            if (!any) {
                return false;
            }
        }
        if (c.getApplications() != null && !c.getApplications().getApplicationId().isEmpty()) {
            boolean any = false;
            for (ApplicationId wanted : c.getApplications().getApplicationId()) {
                for (ApplicationId has : records().all("documentApplication", id, ApplicationId.class)) {
                    any |= wanted.getApplicationNumber() != null && wanted.getApplicationNumber().equals(has.getApplicationNumber());
                }
            }
            return any;
        }
        return true;
    }

    static XMLGregorianCalendar now() {
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar());
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
