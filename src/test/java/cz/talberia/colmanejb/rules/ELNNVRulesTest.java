/*
 * Checks that ELNNVRules.validateParticipants rejects an ELNNV proposal whose only applicant is
 * deleted, reporting cscollateral/EMSG410. It then checks that the same proposal passes once a
 * live applicant is added.
 */
package cz.talberia.colmanejb.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.ELNNVParticipant;
import cz.talberia.colman.model.documents.ELNNVParticipantPers;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colmanejb.core.ColmanContainer;

import hu.appello.webdp.model.validation.ValidationException;

public class ELNNVRulesTest {

    @BeforeClass
    public static void container() {
        // the rules look their BusinessEntityManager up when the class loads
        ColmanContainer.get();
    }

    /**
     * Builds a person participant with the given flags; the rest of the test sees it only as an
     * ELNNVParticipant.
     */
    private static ELNNVParticipant participant(boolean applicant, boolean deleted) {
        ELNNVParticipant participant = new ELNNVParticipantPers();
        participant.setApplicant(applicant);
        participant.setDeleted(deleted);
        return participant;
    }

    @Test
    public void aProposalNeedsAnApplicantWhoIsNotDeleted() {
        ELNNV elnnv = new ELNNV();
        // Neither participant counts: the first is an applicant but deleted, and the second is
        // live but no applicant.
        elnnv.getElnnvParticipants().add(participant(true, true));
        elnnv.getElnnvParticipants().add(participant(false, false));
        InternalDocument document = new InternalDocument();
        document.setBusinessEntityDescriptorId("cscollateral/InternalDocument");
        document.setElnnv(elnnv);
        try {
            ELNNVRules.validateParticipants(document);
            fail("a proposal without a valid applicant passed");
        } catch (ValidationException e) {
            // The failure is read from the first validation result, so this message id must come
            // first in the list.
            assertEquals("cscollateral/EMSG410", e.getValidationResults().get(0).getValidationMessageUnivId());
        }

        // The same document, now with a live applicant beside the two that failed, must pass
        // without throwing.
        elnnv.getElnnvParticipants().add(participant(true, false));
        ELNNVRules.validateParticipants(document);
    }
}
