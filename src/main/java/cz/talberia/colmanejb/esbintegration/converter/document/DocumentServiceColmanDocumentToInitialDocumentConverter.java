/*
 * Builds an InitialDocument for creating a document in the document service from a Colman
 * document. The two-argument convert maps the state, name and number, stamps the received date
 * with the current time, fills content, type, origin, clients and category, and then sets the
 * repository, the creating backend system, the organisation unit and the version author. The
 * backend system comes from configuration. The organisation unit is looked up through
 * ColmanUserManager using the userName in the logging MDC, and the author comes from
 * ServiceWrapper. Sub-objects are created through the injected ObjectFactory, and createdIn,
 * versionAuthor and content are reused if the target already has them.
 */
package cz.talberia.colmanejb.esbintegration.converter.document;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colman_sdms0001.bom.v02.service.steering.party.CSClientId;
import cz.talberia.colman_sdms0001.bom.v02.service.steering.party.OrganizationUnitId;
import cz.talberia.colman_sdms0001.cdm.v02.crossdomain.enumerations.ENRequiredSignatureType;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.AppSystem;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.Categories;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.Category;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.Clients;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentContent;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.InitialDocument;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.ObjectFactory;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.User;
import cz.talberia.colmanapi.login.ColmanUserManager;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.EJBHelper;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@ModelConverter(sourceClass = Document.class, destinationClass = InitialDocument.class)
public class DocumentServiceColmanDocumentToInitialDocumentConverter extends AbstractConverter implements InterfaceConverter<Document, InitialDocument> {

    /**
     * Factory for the document-service sub-objects. It is used for the app system, user, content,
     * clients and categories, but not for the InitialDocument itself.
     */
    private ObjectFactory objectFactory;

    private static final Logger logger = LoggerFactory.getLogger(DocumentServiceColmanDocumentToInitialDocumentConverter.class);

    public DocumentServiceColmanDocumentToInitialDocumentConverter(ObjectFactory objectFactory) {
        this.objectFactory = objectFactory;
    }


    @Override
    public InitialDocument convert(Document colmanDocument) {
        InitialDocument document = new InitialDocument();
        convert(colmanDocument, document);

        return document;
    }

    @Override
    public void convert(Document colmanDocument, InitialDocument document) {

        // map the Colman document state to the DMS document state
        if ("draft".equalsIgnoreCase(colmanDocument.getState()))  {
            // The match ignores case, so "Draft" or "DRAFT" also map to the draft state.
            document.setDocumentState("1_draft");
        } else if ("final".equalsIgnoreCase(colmanDocument.getState())) {
            // "final" in any case maps to the published state.
            document.setDocumentState("2_published");
        } else {
            // Any other value, including a null state, falls through to the uploaded state,
            // because "draft".equalsIgnoreCase(null) is false.
            document.setDocumentState("7_uploaded");
        }

        document.setDocumentName(colmanDocument.getDocumentName());
        document.setCsDocumentNumber(colmanDocument.getCsDocumentNumber());

        // The received date is the time of conversion, not a date taken from the Colman document.
        document.setReceivedDate(ConverterUtil.toXMLGregorianCalendar(new Date()));
        convertDocumentProperties(colmanDocument, document);
        document.setDocumentRepository(colmanDocument.getDocumentRepository());

        // An existing createdIn is kept and only its backend system is replaced.
        AppSystem createdIn = document.getCreatedIn() == null ? objectFactory.createAppSystem() : document.getCreatedIn();
        // Read from the "integration"-prefixed key CreateDocumentService.BackendSystem, falling
        // back to "COLMAN" when it is not configured.
        String backendSystem =  ApplicationProperties.getPrefixedProperty("integration", "CreateDocumentService.BackendSystem", "COLMAN" );
        createdIn.setBackendSystem(backendSystem);
        document.setCreatedIn(createdIn);

        OrganizationUnitId orgUnitId = (new cz.talberia.colman_sdms0001.bom.v02.service.steering.party.ObjectFactory()).createOrganizationUnitId();
        // With no userName in the MDC for this thread, an empty string is sent as the organisation
        // unit instead of leaving it unset.
        if (MDC.get("userName") == null) {
            orgUnitId.setOrgUnitId("");
        } else {
            ColmanUserManager userManager = EJBHelper.getInstance().getEjb(ColmanUserManager.class);
            // The user is resolved through the ColmanUserManager EJB on each conversion, and an
            // unknown user also gives an empty organisation unit.
            ColmanUser currentUser = userManager.getColmanUser(MDC.get("userName"));
            String orgUnit = currentUser != null ? currentUser.getOrgUnitId() : "";
            orgUnitId.setOrgUnitId(orgUnit);
        }
        document.setCreatedOn(orgUnitId);

        // An existing version author is reused, and its username is set from
        // ServiceWrapper.getUserLoginName(true).
        User versionAuthor = document.getVersionAuthor() == null ? objectFactory.createUser() : document.getVersionAuthor();
        versionAuthor.setUsername(ServiceWrapper.getUserLoginName(true));
        document.setVersionAuthor(versionAuthor);
    }


    private void convertDocumentProperties(Document colmanDocument, InitialDocument document) {
        // Existing content on the target is reused so that only the binary data, MIME type and
        // filename are overwritten.
        DocumentContent content = document.getContent() == null ? objectFactory.createDocumentContent() : document.getContent();
        // The logged size is 0 when there is no binary content, so the log line does not fail on
        // null.
        logger.info("Document size when sending: " + (colmanDocument.getDocumentContent() == null ? 0 : colmanDocument.getDocumentContent().length));
        content.setBinaryContent(colmanDocument.getDocumentContent());
        document.setContent(content);

        // The Colman document type is translated through the CDM code-table mapping for
        // CBCOL_DocumentType before it is sent.
        document.setDocumentType(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_DocumentType", colmanDocument.getDocumentType()));
        document.setDocumentOrigin(colmanDocument.getCdmDocumentOrigin());
        content.setMimeType(colmanDocument.getMimeType());
        content.setFilename(colmanDocument.getFilename());


        // A client entry is added only when there is an owner or a DMS cluid, and it replaces any
        // clients already on the target.
        if (colmanDocument.getOwnerInDms()  != null || colmanDocument.getDmsCluid() != null) {
            Clients clients = objectFactory.createClients();
            CSClientId cSClientId = new CSClientId();
            // The owner's cluid wins, and the DMS cluid is used when the owner is null or has a
            // null cluid. For example, an owner with no cluid plus a set DMS cluid sends the DMS
            // cluid.
            cSClientId.setCluid(colmanDocument.getOwnerInDms() == null || colmanDocument.getOwnerInDms().getCluid() == null ? colmanDocument.getDmsCluid() : colmanDocument.getOwnerInDms().getCluid());
            clients.getClient().add(cSClientId);
            document.setClients(clients);
        }

        // Exactly one category is always sent, and it stays empty when the Colman document has no
        // CDM category.
        Categories categories = objectFactory.createCategories();
        Category category = objectFactory.createCategory();
        if (colmanDocument.getCdmDocumentCategory() != null) {
            category.setDocumentCategory(colmanDocument.getCdmDocumentCategory());
        }
        // Both required signature types are always set to NA.
        document.setRequiredSignatureTypeBank(ENRequiredSignatureType.NA);
        document.setRequiredSignatureTypeClient(ENRequiredSignatureType.NA);
        categories.getCategory().add(category);
        document.setCategories(categories);
    }

}
