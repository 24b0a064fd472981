/*
 * Maps a document-service DocumentOverview onto an ExternalDocument. Identifier, repository,
 * number, type, origin and name are trimmed, and null stays null. The document type is translated
 * through the CDM code mapping, while the state, version date and MIME type are copied without
 * trimming.
 */
package cz.talberia.colmanejb.esbintegration.converter.document;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentOverview;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.model.common.BusinessEntityHolder;

public class DocumentServiceDocumentOverviewToExternalDocumentConverter extends AbstractConverter implements InterfaceConverter<DocumentOverview, ExternalDocument> {

    @Override
    public ExternalDocument convert(DocumentOverview documentOverview) {
        ExternalDocument document = new ExternalDocument();
        convert(documentOverview, document);

        return document;
    }

    @Override
    public void convert(DocumentOverview overview, ExternalDocument doc) {
        doc.setDocumentId(trimNotNull(overview.getDocumentId()));
        doc.setDocumentRepository(trimNotNull(overview.getDocumentRepository()));
        doc.setCsDocumentNumber(trimNotNull(overview.getCsDocumentNumber()));
        // The trimmed type is passed to getMappedCodeValue against the target's documentType
        // attribute, with the target cast to BusinessEntityHolder.
        doc.setDocumentType(super.getMappedCodeValue(CodeTableMapSystem.CDM, (BusinessEntityHolder) doc, "documentType", trimNotNull(overview.getDocumentType())));
        doc.setCdmDocumentOrigin(trimNotNull(overview.getDocumentOrigin()));
        doc.setDocumentName(trimNotNull(overview.getDocumentName()));

        // The state and MIME type are not trimmed, unlike the string fields above.
        doc.setDocumentState(overview.getDocumentState());
        // The version-created value is converted by ConverterUtil.toDate.
        doc.setVersionCreated(ConverterUtil.toDate(overview.getVersionCreated()));
        doc.setMimeType(overview.getMimeType());
    }


    /**
     * Returns the value with leading and trailing whitespace removed, or null for null input, so
     * absent fields stay absent instead of failing.
     */
    private String trimNotNull(final String s) {
        if (s != null) {
            return s.trim();
        }
        return null;
    }

}
