/*
 * Checks updateSubmission of the submission-stage batch bean. A stage row with a CPR_NNV number
 * copies its CFR_NNV onto the approved submissions with the same CPR and returns true; it returns
 * false when nothing matches. The helpers persist submissions, build unsaved stage objects by
 * field name, and read the stored CFR back with JPQL.
 */
package cz.talberia.colmanejb.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colman.model.documents.Submission;
import cz.talberia.colman.model.documents.SubmissionStage;
import cz.talberia.colmanapi.batch.ELNNVSubmissionStageBatchManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class ELNNVSubmissionStageBatchManagerBeanTest {

    private static ELNNVSubmissionStageBatchManager bean;

    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("ELNNVSubmissionStageBatchManagerBean", ELNNVSubmissionStageBatchManager.class);
    }

    private static Submission submission(String cpr, String state) throws Exception {
        Submission submission = new Submission();
        submission.setCPR_NNV(cpr);
        submission.setState(state);
        return ContainerTestSupport.crud().save(submission, ContainerTestSupport.systemContext());
    }

    private static SubmissionStage stage(String cpr, String cfr) {
        // with sets a field by name and returns the object, so the two numbers are set in a chain.
        SubmissionStage stage = ContainerTestSupport.with(new SubmissionStage(), "CPR_NNV", cpr);
        return ContainerTestSupport.with(stage, "CFR_NNV", cfr);
    }

    private static String cfrOf(Submission submission) throws Exception {
        // cfrOf reads the column from the database by id, so it shows what updateSubmission stored
        // rather than the state of the local object.
        List<String> cfr = ContainerTestSupport.crud().runJPQLQuery("SELECT s.CFR_NNV FROM Submission s WHERE s.id = ?", submission.getId());
        return cfr.get(0);
    }

    @Test
    public void stageNumberIsCopiedToTheApprovedSubmissionsOfItsProposal() throws Exception {
        // The draft with the same CPR and the approved submission of another CPR must both keep a
        // null CFR.
        Submission approved = submission("T3-CPR-1", "approved");
        Submission draft = submission("T3-CPR-1", "draft");
        Submission otherProposal = submission("T3-CPR-2", "approved");

        assertTrue(bean.updateSubmission(stage("T3-CPR-1", "CFR-77"), ContainerTestSupport.systemContext()));

        assertEquals("CFR-77", cfrOf(approved));
        assertNull(cfrOf(draft));
        assertNull(cfrOf(otherProposal));
    }

    @Test
    public void stageWithoutApprovedSubmissionOrProposalNumberChangesNothing() throws Exception {
        submission("T3-CPR-3", "draft");

        // Three cases return false and change nothing: a CPR with only a draft submission, a stage
        // without a CPR, and no stage at all.
        assertFalse(bean.updateSubmission(stage("T3-CPR-3", "CFR-1"), ContainerTestSupport.systemContext()));
        assertFalse(bean.updateSubmission(stage(null, "CFR-1"), ContainerTestSupport.systemContext()));
        assertFalse(bean.updateSubmission(null, ContainerTestSupport.systemContext()));
    }
}
