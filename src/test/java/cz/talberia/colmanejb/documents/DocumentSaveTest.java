package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.junit.Test;

import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/** The document's save business method, run by the default state machine's "create" transition. */
public class DocumentSaveTest {

    private static Document create(Document document) throws Exception {
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);
        StateMachineTransitionInstance create = stateMachines.startTransition(document, "wdp/DefaultStateMachine", "create", tctx, false);
        return (Document) stateMachines.finishTransition(create, tctx).getEntity();
    }

    @Test
    public void aDocumentIsSavedItselfAndAnIndexedUploadSavesEachIndexedDocument() throws Exception {
        ExternalDocument single = new ExternalDocument();
        single.setDocumentName("DSV single");

        Document saved = create(single);

        assertNotNull(saved);
        assertEquals("DSV single", ContainerTestSupport.crud().find(Document.class, saved.getId()).getDocumentName());

        ExternalDocument first = new ExternalDocument();
        first.setDocumentName("DSV indexed 1");
        ExternalDocument second = new ExternalDocument();
        second.setDocumentName("DSV indexed 2");
        ExternalDocument upload = ContainerTestSupport.with(new ExternalDocument(), "indexedDocuments", Arrays.asList(first, second));

        Document last = create(upload);

        assertEquals("DSV indexed 2", ContainerTestSupport.crud().find(Document.class, last.getId()).getDocumentName());
        assertEquals(2, ContainerTestSupport.crud().runJPQLQuery("select d from Document d where d.documentName like ?1", "DSV indexed %").size());
    }
}
