/*
 * Runs ExternalDocument's calculateDocumentNumber business method, found through BusinessMethods,
 * on an unsaved DMS document in STANDARD_CORP processing mode. It checks that the document
 * receives a CS-prefixed numeric document number, no DUID and loaded content.
 */
package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.businessmethod.BusinessMethods;

/** The document's "calculateDocumentNumber" operation, found as the function executor finds it. */
public class DocumentBusinessMethodsTest {

    @Test
    public void aStandardCorporateDocumentGetsAPrefixedCsNumberAndItsContentFromTheDms() throws Exception {
        // Called only for its effect; its return value is not used.
        ContainerTestSupport.context();
        ExternalDocument document = new ExternalDocument();
        document.setDocumentId("DOC-100");
        document.setDocumentRepository("DMS");
        document.setDocumentProcessingMode("STANDARD_CORP");

        BusinessMethods.<Document, Document>find(ExternalDocument.class, "calculateDocumentNumber")
                .execute(document, ContainerTestSupport.systemContext());

        // The actual number is passed as the failure message, so a mismatch shows the value that
        // came back.
        assertTrue(document.getCsDocumentNumber(), document.getCsDocumentNumber().matches("CS\\d+"));
        assertNull(document.getDuid());
        assertNotNull(document.getDocumentContent());
    }
}
