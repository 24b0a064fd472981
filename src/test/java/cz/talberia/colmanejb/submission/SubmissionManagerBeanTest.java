/*
 * Checks that findByCallID finds a saved submission from its call id given as text, and returns
 * null for an id that no submission has.
 */
package cz.talberia.colmanejb.submission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

import cz.talberia.colman.model.documents.Submission;
import cz.talberia.colmanapi.submission.SubmissionManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class SubmissionManagerBeanTest {

    @Test
    public void submissionIsFoundByItsCallIdOnly() throws Exception {
        SubmissionManager bean = ContainerTestSupport.lookup("SubmissionManagerBean", SubmissionManager.class);
        Submission submission = new Submission();
        // The call id is stored as a BigDecimal, while findByCallID takes the text form of the
        // number.
        ContainerTestSupport.with(submission, "callID", new BigDecimal("640017"));
        ContainerTestSupport.with(submission, "elnnvFileName", "T6-navrh.pdf");
        submission = ContainerTestSupport.crud().save(submission, ContainerTestSupport.systemContext());

        Submission found = bean.findByCallID("640017");

        assertEquals(submission.getId(), found.getId());
        assertEquals("T6-navrh.pdf", found.getElnnvFileName());
        // The next number matches no submission and gives null rather than an exception.
        assertNull(bean.findByCallID("640018"));
    }
}
