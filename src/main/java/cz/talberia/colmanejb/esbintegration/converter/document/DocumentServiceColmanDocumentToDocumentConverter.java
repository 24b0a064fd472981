/*
 * Copies a Colman document's repository and content fields into a document-service Document and
 * stamps the creating backend system as "COLMAN". The one-argument convert builds an empty target
 * and delegates to the two-argument form, which fills an existing target.
 */
package cz.talberia.colmanejb.esbintegration.converter.document;

import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.AppSystem;
import cz.talberia.colman_sdms0001.services.documentservice.v02_05.DocumentContent;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

@ModelConverter(sourceClass = Document.class, destinationClass = cz.talberia.colman_sdms0001.services.documentservice.v02_05.Document.class)
public class DocumentServiceColmanDocumentToDocumentConverter implements InterfaceConverter<Document, cz.talberia.colman_sdms0001.services.documentservice.v02_05.Document> {


    @Override
    public cz.talberia.colman_sdms0001.services.documentservice.v02_05.Document convert(Document colmanDocument){
        // A fresh target has no createdIn yet, so the two-argument form will create one.
        cz.talberia.colman_sdms0001.services.documentservice.v02_05.Document document = new cz.talberia.colman_sdms0001.services.documentservice.v02_05.Document();
        convert(colmanDocument, document);

        return document;
    }

    @Override
    public void convert(Document colmanDocument, cz.talberia.colman_sdms0001.services.documentservice.v02_05.Document document) {
        // The repository is copied as is, including a null.
        document.setDocumentRepository(colmanDocument.getDocumentRepository());

        // An existing createdIn on the target is reused and only its backend system is
        // overwritten, which keeps its other fields when a populated target is passed in.
        AppSystem createdIn = document.getCreatedIn() == null ? new AppSystem() : document.getCreatedIn();
        // The backend system is fixed here and is not read from configuration.
        createdIn.setBackendSystem("COLMAN");
        document.setCreatedIn(createdIn);

        convertDocumentProperties(colmanDocument, document);
    }

    /**
     * A new DocumentContent replaces any content already on the target, and the binary data, MIME
     * type and filename come straight from the Colman document.
     */
    private void convertDocumentProperties(Document colmanDocument, cz.talberia.colman_sdms0001.services.documentservice.v02_05.Document document) {
        DocumentContent content = new DocumentContent();
        content.setBinaryContent(colmanDocument.getDocumentContent());
        content.setMimeType(colmanDocument.getMimeType());
        content.setFilename(colmanDocument.getFilename());
        document.setDocumentContent(content);
    }

}
