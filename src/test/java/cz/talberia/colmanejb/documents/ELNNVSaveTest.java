/*
 * Exercises the ELNNV manager bean's save inside the container. The first test builds two person
 * participants, each with an email, phone and permanent address linked back to it, and checks that
 * one save of the ELNNV stores them all. The second test opens a stored ELNNV whose two pledge
 * containers are shared with its internal document. It edits file numbers, flags one container
 * deleted, saves, and checks the result from both the ELNNV's side and the document's side.
 * elnnvWithContainers stores the starting data and returns only the id, so each round reloads
 * everything through the bean.
 */
package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.ELNNVParticipant;
import cz.talberia.colman.model.documents.ELNNVParticipantPers;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.partner.Email;
import cz.talberia.colman.model.partner.PhoneNumber;
import cz.talberia.colman.model.partner.PostalAddress;
import cz.talberia.colmanapi.documents.ELNNVManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;

public class ELNNVSaveTest {

    /**
     * The signed-in rule wraps every test; the first test also puts the system context on the
     * thread itself before building its data.
     */
    @Rule
    public final TestRule signedIn = ContainerTestSupport.signedIn("JNovak");

    @Test
    public void participantsAreSavedWithTheirEmailPhoneAndAddress() throws Exception {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        CrudManager crud = ContainerTestSupport.crud();
        ELNNV elnnv = new ELNNV();
        // The collateral is saved before it becomes both the main collateral and a member of the
        // collaterals set, so the ELNNV refers to a persisted entity and gets its own id before
        // participants are added.
        Collateral collateral = crud.save(new Collateral(), ContainerTestSupport.systemContext());
        elnnv.setMainCollateral(collateral);
        elnnv.getCollaterals().add(collateral);
        elnnv = crud.save(elnnv, ContainerTestSupport.systemContext());
        for (int i = 0; i < 2; i++) {
            ELNNVParticipantPers participant = new ELNNVParticipantPers();
            participant.setSurname("ELS-" + i);
            Email email = new Email();
            email.setEmail("els-" + i + "@example.org");
            // Every contact is linked both ways: the child points at the participant, and the
            // participant holds the child.
            email.setElnnvParticipant(participant);
            participant.setEmail(email);
            PhoneNumber phone = new PhoneNumber();
            phone.setElnnvParticipant(participant);
            participant.setPhoneNumber(phone);
            PostalAddress address = new PostalAddress();
            address.setPermanentElnnvParticipant(participant);
            participant.setPermanentPostalAddress(address);
            // The participant is linked to the ELNNV the same two-way way, so saving the ELNNV is
            // expected to reach participants and their contacts.
            participant.setElnnv(elnnv);
            elnnv.getElnnvParticipants().add(participant);
        }
        ELNNVManager bean = ContainerTestSupport.lookup("ELNNVManagerBean", ELNNVManager.class);

        bean.saveEntity(elnnv, ContainerTestSupport.systemContext());

        // The participants are read back separately by ELNNV id, so the check sees what was stored
        // rather than the objects built above.
        Set<ELNNVParticipant> saved = bean.fetchElnnvParticipants(elnnv.getId());
        assertEquals(2, saved.size());
        for (ELNNVParticipant participant : saved) {
            // Emails were built from the lower-cased surname, so surname ELS-1 gives an email
            // starting els-1; this pairs each loaded email with its own participant.
            assertEquals(((ELNNVParticipantPers) participant).getSurname().toLowerCase() + "@example.org", participant.getEmail().getEmail());
            assertNotNull(participant.getPhoneNumber());
            assertNotNull(participant.getPermanentPostalAddress());
        }
    }

    /** An ELNNV with its internal document and two pledge containers held by both, as the UI opens it. */
    private static Long elnnvWithContainers(CrudManager crud) throws Exception {
        // One collateral is the main collateral of both the internal document and the ELNNV; the
        // document is saved first so the ELNNV can refer to it.
        Collateral collateral = crud.save(new Collateral(), ContainerTestSupport.systemContext());
        InternalDocument document = new InternalDocument();
        document.setMainCollateral(collateral);
        document = crud.save(document, ContainerTestSupport.systemContext());
        ELNNV elnnv = new ELNNV();
        elnnv.setMainCollateral(collateral);
        elnnv.setInternalDocument(document);
        elnnv = crud.save(elnnv, ContainerTestSupport.systemContext());
        // Two containers, with sequence 1 and 2, each linked to both the ELNNV and the document;
        // the sequence number later picks the one to delete, and their initial file number is
        // overwritten by the test.
        for (int seq = 1; seq <= 2; seq++) {
            PrnRealEstatePledgeContainer container = new PrnRealEstatePledgeContainer();
            container.setFileNumber("V-0/2024");
            container.setSeqOfContainer(java.math.BigDecimal.valueOf(seq));
            container.setElnnv(elnnv);
            container.setDocument(document);
            crud.save(container, ContainerTestSupport.systemContext());
        }
        return elnnv.getId();
    }

    @Test
    public void anOpenedElnnvIsSavedAgainWithTheChangesOfItsContainersAndWithoutTheDeletedOne() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        ELNNVManager bean = ContainerTestSupport.lookup("ELNNVManagerBean", ELNNVManager.class);
        // Each round builds fresh data, so the second file number is checked on a new ELNNV rather
        // than on the one saved in the first round.
        for (String fileNumber : new String[] {"V-101/2024", "V-102/2024"}) {
            Long id = elnnvWithContainers(crud);
            ELNNV elnnv = bean.fetchEntity(id);
            elnnv.setFileNumber("E-" + fileNumber);
            for (PrnRealEstatePledgeContainer container : elnnv.getPrnRealEstatePledgeContainers()) {
                container.setFileNumber(fileNumber);
                // Sequence 2 is flagged deleted and sequence 1 is kept; with V-101/2024 the kept
                // container gets that file number and the ELNNV gets E-V-101/2024.
                container.setDeleted(container.getSeqOfContainer().intValue() == 2);
            }

            bean.saveEntity(elnnv, MethodExecutionContextTreadLocal.get());

            ELNNV saved = bean.fetchEntity(id);
            assertEquals("E-" + fileNumber, saved.getFileNumber());
            // Only the container not flagged deleted remains on the ELNNV after saving.
            assertEquals(1, saved.getPrnRealEstatePledgeContainers().size());
            assertEquals(fileNumber, saved.getPrnRealEstatePledgeContainers().iterator().next().getFileNumber());
            // The document side must agree: the deleted container is gone from the internal
            // document's containers too, and the kept one carries the new file number.
            Set<PrnRealEstatePledgeContainer> ofDocument = bean
                    .fetchPrnRealEstatePledgeContainersWithLinksForInternalDocument(saved.getInternalDocument().getId());
            assertEquals(1, ofDocument.size());
            assertEquals(fileNumber, ofDocument.iterator().next().getFileNumber());
        }
    }
}
