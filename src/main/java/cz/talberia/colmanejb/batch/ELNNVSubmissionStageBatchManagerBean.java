/*
 * Copies the CFR_NNV value from a submission stage record onto every approved submission that
 * shares its CPR_NNV, saving each one through CrudManager. updateSubmission returns false when the
 * stage is null or no approved submission matches. Otherwise it returns true, even when the stage
 * has no CFR_NNV and the submissions are saved unchanged.
 */
package cz.talberia.colmanejb.batch;

import cz.talberia.colman.model.documents.Submission;
import cz.talberia.colman.model.documents.SubmissionStage;
import cz.talberia.colmanapi.batch.ELNNVSubmissionStageBatchManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.CollectionUtils;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class ELNNVSubmissionStageBatchManagerBean implements ELNNVSubmissionStageBatchManager {

    @EJB
    private CrudManager crudManager;

    public boolean updateSubmission(SubmissionStage submissionStage, MethodExecutionContext executionContext) {
        if (submissionStage == null) {
            return false;
        }
        List<Submission> submissions = getApprovedSubmissionsByCPR_NNV(submissionStage.getCPR_NNV());
        if (CollectionUtils.isEmpty(submissions)) {
            return false;
        }
        // Null entries in the result are skipped; every other matching submission is saved once.
        for (Submission submission : submissions) {
            if (submission == null) {
                continue;
            }
            if (submissionStage.getCFR_NNV() != null) {
                // The stage's CFR_NNV is converted with toString before it is stored on the
                // submission.
                submission.setCFR_NNV(submissionStage.getCFR_NNV().toString());
            }
            crudManager.save(submission, executionContext);
        }
        return true;
    }

    private List<Submission> getApprovedSubmissionsByCPR_NNV(String CPR_NNV) {
        // A null CPR_NNV gives null instead of running the query, so no submission is updated.
        if (CPR_NNV == null) {
            return null;
        }
        // The positional parameters bind in order: first the approved state text, then the CPR_NNV
        // value.
        String jpql = "SELECT submission FROM " + Submission.class.getSimpleName() + " submission WHERE submission.state = ? AND submission.CPR_NNV = ?";
        return crudManager.runJPQLQuery(jpql, Submission.class, new Object[]{Submission.States.APPROVED.getText(), CPR_NNV});
    }
}
