/*
 * Creates an ELNNV person participant through the default state machine's create transition. It
 * checks that the participant's deputy link is stored and that the deputy's email, attached only
 * in memory before the transition, ends up saved. The deputy is saved first without an email. The
 * email is then set on both sides of the link but is never saved directly.
 */
package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.documents.ELNNVParticipant;
import cz.talberia.colman.model.documents.ELNNVParticipantPers;
import cz.talberia.colman.model.partner.Email;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/** The ELNNV participant's save business method, run by the default state machine's "create" transition. */
public class ELNNVParticipantBusinessMethodsTest {

    @Test
    public void savingAParticipantSavesItsDeputysNewEmail() throws Exception {
        ELNNVParticipantPers deputy = new ELNNVParticipantPers();
        deputy.setSurname("U3 Deputy");
        // The deputy is saved before the email is attached, so the email exists only in memory.
        deputy = ContainerTestSupport.crud().save(deputy, ContainerTestSupport.systemContext());
        Email email = new Email();
        email.setEmail("u3-deputy@example.org");
        // The email points at the deputy, and the next line makes the deputy point at the email.
        email.setElnnvParticipant(deputy);
        deputy.setEmail(email);
        ELNNVParticipantPers participant = new ELNNVParticipantPers();
        participant.setSurname("U3 Participant");
        participant.setElnnvParticipantDeputy(deputy);

        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);
        // The participant itself is still unsaved when the transition starts.
        StateMachineTransitionInstance create = stateMachines.startTransition(participant, "wdp/DefaultStateMachine", "create", tctx, false);
        ELNNVParticipant saved = (ELNNVParticipant) stateMachines.finishTransition(create, tctx).getEntity();

        // Queries the stored deputy id instead of relying on the entity the transition returned.
        assertEquals(deputy.getId(), ContainerTestSupport.crud().runJPQLQueryWithSingleResult(
                "select p.elnnvParticipantDeputy.id from ELNNVParticipant p where p.id = ?1", Long.class, saved.getId()));
        List<Email> emails = ContainerTestSupport.crud().runJPQLQuery(
                "select e from Email e where e.elnnvParticipant.id = ?1", Email.class, deputy.getId());
        // Exactly one email row for the deputy, so the save did not create a duplicate.
        assertEquals(1, emails.size());
        assertEquals("u3-deputy@example.org", emails.get(0).getEmail());
    }
}
