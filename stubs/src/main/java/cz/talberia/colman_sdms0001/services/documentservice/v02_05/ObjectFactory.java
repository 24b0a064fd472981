package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public AgreementId createAgreementId() {
        return new AgreementId();
    }

    public Agreements createAgreements() {
        return new Agreements();
    }

    public AppSystem createAppSystem() {
        return new AppSystem();
    }

    public ApplicationId createApplicationId() {
        return new ApplicationId();
    }

    public Applications createApplications() {
        return new Applications();
    }

    public Categories createCategories() {
        return new Categories();
    }

    public Category createCategory() {
        return new Category();
    }

    public Clients createClients() {
        return new Clients();
    }

    public Content createContent() {
        return new Content();
    }

    public CreateDocumentRequest createCreateDocumentRequest() {
        return new CreateDocumentRequest();
    }

    public CreateDocumentResponse createCreateDocumentResponse() {
        return new CreateDocumentResponse();
    }

    public DeleteDocumentRequest createDeleteDocumentRequest() {
        return new DeleteDocumentRequest();
    }

    public DeleteDocumentResponse createDeleteDocumentResponse() {
        return new DeleteDocumentResponse();
    }

    public Document createDocument() {
        return new Document();
    }

    public DocumentContent createDocumentContent() {
        return new DocumentContent();
    }

    public DocumentIdOptionalVersion createDocumentIdOptionalVersion() {
        return new DocumentIdOptionalVersion();
    }

    public DocumentNumber createDocumentNumber() {
        return new DocumentNumber();
    }

    public DocumentNumbers createDocumentNumbers() {
        return new DocumentNumbers();
    }

    public DocumentOverview createDocumentOverview() {
        return new DocumentOverview();
    }

    public DocumentOverviews createDocumentOverviews() {
        return new DocumentOverviews();
    }

    public DocumentSearchCriteria createDocumentSearchCriteria() {
        return new DocumentSearchCriteria();
    }

    public DocumentType createDocumentType() {
        return new DocumentType();
    }

    public DocumentTypes createDocumentTypes() {
        return new DocumentTypes();
    }

    public FullDocumentMetadata createFullDocumentMetadata() {
        return new FullDocumentMetadata();
    }

    public GetDocumentRequest createGetDocumentRequest() {
        return new GetDocumentRequest();
    }

    public GetDocumentResponse createGetDocumentResponse() {
        return new GetDocumentResponse();
    }

    public InitialDocument createInitialDocument() {
        return new InitialDocument();
    }

    public SearchDocumentsRequest createSearchDocumentsRequest() {
        return new SearchDocumentsRequest();
    }

    public SearchDocumentsResponse createSearchDocumentsResponse() {
        return new SearchDocumentsResponse();
    }

    public UpdateDocument createUpdateDocument() {
        return new UpdateDocument();
    }

    public UpdateDocumentRequest createUpdateDocumentRequest() {
        return new UpdateDocumentRequest();
    }

    public UpdateDocumentResponse createUpdateDocumentResponse() {
        return new UpdateDocumentResponse();
    }

    public User createUser() {
        return new User();
    }

    public VersionAuthor createVersionAuthor() {
        return new VersionAuthor();
    }
}
