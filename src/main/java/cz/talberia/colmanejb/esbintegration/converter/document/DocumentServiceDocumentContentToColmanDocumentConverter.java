/*
 * Turns returned document-service content into a Colman Document: the state is set to CREATED, and
 * the binary data, MIME type and filename are copied. The one-argument convert creates the target
 * and delegates to the two-argument form.
 */
package cz.talberia.colmanejb.esbintegration.converter.document;

import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentContent;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.model.statemachine.DefaultStateMachine;

@ModelConverter(sourceClass = DocumentContent.class, destinationClass = Document.class)
public class DocumentServiceDocumentContentToColmanDocumentConverter implements InterfaceConverter<DocumentContent, Document> {

    @Override
    public Document convert(DocumentContent documentContent){
        Document colmanDocument = new Document();
        convert(documentContent, colmanDocument);

        return colmanDocument;
    }

    @Override
    public void convert(DocumentContent documentContent, Document colmanDocument) {
        // The state is always CREATED, whatever the existing state of a passed-in target, and it
        // is written as the enum's toString value.
        colmanDocument.setState(DefaultStateMachine.Status.CREATED.toString());
        // Only these three content fields are set, and other fields of a passed-in Colman document
        // are left as they were.
        colmanDocument.setDocumentContent(documentContent.getBinaryContent());
        colmanDocument.setMimeType(documentContent.getMimeType());
        colmanDocument.setFilename(documentContent.getFilename());
    }
}
