/*
 * Runs the document save logic in two ways. New external documents go through the default state
 * machine's create transition. An internal document, reloaded by CSDocumentManagerBean together
 * with its printout children, goes through the saveBusinessEntityMethod business method. The first
 * test checks that a single document is stored, and that an upload carrying indexed documents
 * stores each of them and returns the last. The second test builds signatures, future owners and
 * pledge containers, flags one of each kind deleted, saves, and counts what remains in the
 * database.
 */
package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ExternalDocument;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnFutureOwnerContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstateAdditionalDescContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeShareContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSignature;
import cz.talberia.colman.model.partner.FutureOwner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.ejb.businessmethod.BusinessMethods;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/** The document's save business method, run by the default state machine's "create" transition. */
public class DocumentSaveTest {

    /**
     * Applied around each test method as a JUnit rule, signing in JNovak.
     */
    @Rule
    public final TestRule signedIn = ContainerTestSupport.signedIn("JNovak");

    /**
     * Both transition calls share one TransitionExecutionContext for the system user. The result
     * is the entity of the finished transition, whose id the tests then look up.
     */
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
        // Reads the document back by id, so the check is against the stored row and not just the
        // returned object.
        assertEquals("DSV single", ContainerTestSupport.crud().find(Document.class, saved.getId()).getDocumentName());

        ExternalDocument first = new ExternalDocument();
        first.setDocumentName("DSV indexed 1");
        ExternalDocument second = new ExternalDocument();
        second.setDocumentName("DSV indexed 2");
        // indexedDocuments is set through the field helper, and the upload document itself has no
        // name.
        ExternalDocument upload = ContainerTestSupport.with(new ExternalDocument(), "indexedDocuments", Arrays.asList(first, second));

        // For an upload with indexed documents, the entity returned is the second indexed
        // document, as the next assertion shows.
        Document last = create(upload);

        assertEquals("DSV indexed 2", ContainerTestSupport.crud().find(Document.class, last.getId()).getDocumentName());
        // Exactly two rows match the indexed names, so each indexed document was stored once.
        assertEquals(2, ContainerTestSupport.crud().runJPQLQuery("select d from Document d where d.documentName like ?1", "DSV indexed %").size());
    }

    /** An internal document with two signatures, two future owners and two pledge containers holding two shares and two descriptions each. */
    private static Long internalDocument(CrudManager crud, String name) throws Exception {
        InternalDocument document = new InternalDocument();
        document.setDocumentName(name);
        document.setMainCollateral(crud.save(new Collateral(), ContainerTestSupport.systemContext()));
        // The future-owner container is saved before the document that refers to it.
        PrnFutureOwnerContainer owners = crud.save(new PrnFutureOwnerContainer(), ContainerTestSupport.systemContext());
        document.setPrnFutureOwnerContainer(owners);
        // The document is saved before the loop, so signatures and pledge containers can point at
        // a persisted document.
        document = crud.save(document, ContainerTestSupport.systemContext());
        for (int i = 1; i <= 2; i++) {
            // The signature's container and partner role are set through the field helper, and the
            // partner role is a newly saved empty one.
            PrnSignature signature = ContainerTestSupport.with(new PrnSignature(), "container", document);
            crud.save(ContainerTestSupport.with(signature, "partnerRole", crud.save(new PartnerRole(), ContainerTestSupport.systemContext())),
                    ContainerTestSupport.systemContext());
            FutureOwner owner = new FutureOwner();
            owner.setSurname("Owner " + i);
            owner.setFutureOwnerContainer(owners);
            crud.save(owner, ContainerTestSupport.systemContext());
            PrnRealEstatePledgeContainer container = new PrnRealEstatePledgeContainer();
            container.setDocument(document);
            container = crud.save(container, ContainerTestSupport.systemContext());
            // Two shares and two descriptions per container; with two containers this gives four
            // of each per document.
            for (int j = 0; j < 2; j++) {
                PrnRealEstatePledgeShareContainer share = new PrnRealEstatePledgeShareContainer();
                share.setPrnRealEstatePledgeContainer(container);
                crud.save(share, ContainerTestSupport.systemContext());
                crud.save(ContainerTestSupport.with(new PrnRealEstateAdditionalDescContainer(), "prnRealEstatePledgeContainer", container),
                        ContainerTestSupport.systemContext());
            }
        }
        return document.getId();
    }

    @Test
    public void anOpenedInternalDocumentIsSavedAgainWithoutItsChildrenFlaggedDeleted() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        CSDocumentManager documents = ContainerTestSupport.lookup("CSDocumentManagerBean", CSDocumentManager.class);
        // Two independent documents go through identical steps and checks.
        for (String name : new String[] {"DSV internal 1", "DSV internal 2"}) {
            Long id = internalDocument(crud, name);
            // Loads the document with its signatures, then refreshes its pledge containers and
            // future-owner container before any child is flagged deleted.
            InternalDocument document = documents.findDocumentWithSignatures(id);
            documents.refreshPrnRealEstatePledgeContainer(document);
            documents.refreshPrnFutureOwnerContainer(document);
            document.setDocumentName(name + " saved");
            // Flags one child of each kind deleted: the first signature, the first future owner
            // and the first pledge container. In the second container it also flags the first
            // share and the first description.
            document.getPrnSignatureSections().iterator().next().setDeleted(true);
            document.getPrnFutureOwnerContainer().getFutureOwners().iterator().next().setDeleted(true);
            Iterator<PrnRealEstatePledgeContainer> containers = document.getPrnRealEstatePledgeContainers().iterator();
            containers.next().setDeleted(true);
            PrnRealEstatePledgeContainer kept = containers.next();
            kept.getPrnRealEstatePledgeShareContainers().iterator().next().setDeleted(true);
            kept.getPrnRealEstateAdditionalDescContainers().iterator().next().setDeleted(true);

            // The business method is run directly here, not through the state machine.
            BusinessMethods.find(InternalDocument.class, "saveBusinessEntityMethod").execute(document, ContainerTestSupport.systemContext());

            assertEquals(name + " saved", crud.find(Document.class, id).getDocumentName());
            // Each kind of child is counted 2 before the save and 1 after, so the flagged child
            // was removed and its sibling kept.
            assertEquals(1, crud.runJPQLQuery("select s from PrnSignature s where s.container.id = ?1", id).size());
            // Future owners are reached through the document's future-owner container, because
            // they do not point at the document.
            assertEquals(1, crud.runJPQLQuery("select o from FutureOwner o, InternalDocument d where d.id = ?1 and o.futureOwnerContainer = d.prnFutureOwnerContainer", id).size());
            assertEquals(1, crud.runJPQLQuery("select c from PrnRealEstatePledgeContainer c where c.document.id = ?1", id).size());
            // Shares and descriptions are counted only for the kept container, using the id read
            // before the save.
            assertEquals(1, crud.runJPQLQuery("select s from PrnRealEstatePledgeShareContainer s where s.prnRealEstatePledgeContainer.id = ?1", kept.getId()).size());
            assertEquals(1, crud.runJPQLQuery("select d from PrnRealEstateAdditionalDescContainer d where d.prnRealEstatePledgeContainer.id = ?1", kept.getId()).size());
        }
    }
}
