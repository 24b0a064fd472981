/*
 * Saves an upload holding two indexed 64 KiB PDF files through ExternalDocument's
 * saveBusinessEntityMethod. It then checks that each indexed file was stored in CREATED state with
 * its full content, byte for byte. The thread-local method execution context set up for the test
 * is cleared afterwards.
 */
package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.businessmethod.BusinessMethods;

/** The document's save operation, run as the WebDP framework dispatches it, on indexed files handed in with their content. */
public class DocumentSaveWithContentTest {

    @After
    public void signOut() {
        // Clears the thread-local context so it does not carry over into later tests on the same
        // thread.
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void indexedFilesAreStoredWhole() throws Exception {
        ContainerTestSupport.context();
        List<ExternalDocument> files = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            // 64 * 1024 = 65536 bytes per file, filled with '1' for the first file and '2' for the
            // second. Any mix-up or truncation therefore shows in the array comparison.
            byte[] content = new byte[64 * 1024];
            Arrays.fill(content, (byte) ('0' + i));
            ExternalDocument file = new ExternalDocument();
            file.setDocumentName("T17 pledge agreement " + i);
            file.setMimeType("application/pdf");
            file.setDocumentContent(content);
            files.add(file);
        }
        ExternalDocument upload = ContainerTestSupport.with(new ExternalDocument(), "indexedDocuments", files);

        BusinessMethods.<Document, Document>find(ExternalDocument.class, "saveBusinessEntityMethod").execute(upload, ContainerTestSupport.systemContext());

        for (ExternalDocument file : upload.getIndexedDocuments()) {
            // Each indexed file carries an id after the save, and that id is used to read it back.
            Document stored = ContainerTestSupport.crud().find(Document.class, file.getId());
            assertEquals("CREATED", stored.getState());
            assertArrayEquals(file.getDocumentContent(), stored.getDocumentContent());
        }
    }
}
