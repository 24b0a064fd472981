/*
 * Builds an UpdateDocument that changes an existing document in the document service from a Colman
 * document. The two-argument convert sets the document id, name and number, stamps the received
 * date with the current time, fills content (unless skipped), type, origin, clients and category,
 * and then sets the repository, the creating backend system and the version author. The
 * skipContent flag is instance state read during conversion, so setSkipContent must be called
 * before convert and affects every later call on the same instance.
 */
package cz.talberia.colmanejb.esbintegration.converter.document;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman_sdms0001.bom.v02.service.steering.party.CSClientId;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.AppSystem;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.Categories;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.Category;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.Clients;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentContent;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.ObjectFactory;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.UpdateDocument;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.User;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.util.ApplicationProperties;

import java.util.Date;

@ModelConverter(sourceClass = Document.class, destinationClass = UpdateDocument.class)
public class DocumentServiceColmanDocumentToUpdateDocumentConverter extends AbstractConverter implements InterfaceConverter<Document, UpdateDocument> {

    private ObjectFactory objectFactory;
    /**
     * When true, no content block is written and the target's existing content is left untouched.
     */
    private Boolean skipContent = false;

    public DocumentServiceColmanDocumentToUpdateDocumentConverter(ObjectFactory objectFactory) {
        this.objectFactory = objectFactory;
    }

    public void setSkipContent(boolean skipContent) {
        this.skipContent = skipContent;
    }

    @Override
    public UpdateDocument convert(Document colmanDocument) {
        UpdateDocument document = new UpdateDocument();
        convert(colmanDocument, document);

        return document;
    }

    @Override
    public void convert(Document colmanDocument, UpdateDocument document) {
        // The document id identifies which stored document the update applies to.
        document.setDocumentId(colmanDocument.getDocumentId());
        document.setDocumentName(colmanDocument.getDocumentName());
        document.setCsDocumentNumber(colmanDocument.getCsDocumentNumber());
        // The received date is the time of conversion.
        document.setReceivedDate(ConverterUtil.toXMLGregorianCalendar(new Date()));
        convertDocumentProperties(colmanDocument, document);
        document.setDocumentRepository(colmanDocument.getDocumentRepository());

        AppSystem createdIn = document.getCreatedIn() == null ? objectFactory.createAppSystem() : document.getCreatedIn();
        // Read from the "integration"-prefixed key UpdateDocumentService.BackendSystem, falling
        // back to "COLMAN".
        String backendSystem =  ApplicationProperties.getPrefixedProperty("integration", "UpdateDocumentService.BackendSystem", "COLMAN" );
        createdIn.setBackendSystem(backendSystem);
        document.setCreatedIn(createdIn);

        // An existing version author is reused, and its username is set from
        // ServiceWrapper.getUserLoginName(true).
        User versionAuthor = document.getVersionAuthor() == null ? objectFactory.createUser() : document.getVersionAuthor();
        versionAuthor.setUsername(ServiceWrapper.getUserLoginName(true));
        document.setVersionAuthor(versionAuthor);
    }

    private void convertDocumentProperties(Document colmanDocument, UpdateDocument document) {
        // Content is written only when not skipped and either binary data is present or the
        // owner's client category is "CORPORATE". A CORPORATE owner with no binary data therefore
        // still sends a content block with null data, whereas a non-corporate owner with no data
        // sends none.
        if (!this.skipContent && ( colmanDocument.getDocumentContent() != null || (colmanDocument.getOwnerInDms() != null && "CORPORATE".equals(colmanDocument.getOwnerInDms().getClientCategory())))) {
            DocumentContent content = document.getContent() == null ? objectFactory.createDocumentContent() : document.getContent();
            content.setBinaryContent(colmanDocument.getDocumentContent());
            content.setMimeType(colmanDocument.getMimeType());
            content.setFilename(colmanDocument.getFilename());
            document.setContent(content);
        }

        // The document type goes through the CDM code-table mapping for CBCOL_DocumentType.
        document.setDocumentType(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_DocumentType", colmanDocument.getDocumentType()));
        document.setDocumentOrigin(colmanDocument.getCdmDocumentOrigin());


        if (colmanDocument.getOwnerInDms()  != null || colmanDocument.getDmsCluid() != null) {
            Clients clients = objectFactory.createClients();
            CSClientId cSClientId = new CSClientId();
            // The owner's cluid is preferred, and the DMS cluid is used when the owner or the
            // owner's cluid is null.
            cSClientId.setCluid(colmanDocument.getOwnerInDms() == null || colmanDocument.getOwnerInDms().getCluid() == null ? colmanDocument.getDmsCluid() : colmanDocument.getOwnerInDms().getCluid());
            clients.getClient().add(cSClientId);
            document.setClients(clients);
        }

        Categories categories = objectFactory.createCategories();
        Category category = objectFactory.createCategory();
        // Unlike the initial-document converter, the category is set even when it is null.
        category.setDocumentCategory(colmanDocument.getCdmDocumentCategory());
        categories.getCategory().add(category);
        document.setCategories(categories);
    }
}
