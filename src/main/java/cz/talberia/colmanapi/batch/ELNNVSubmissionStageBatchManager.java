/*
 * Local EJB contract that applies one submission stage record under an execution context and
 * returns a boolean outcome.
 */
package cz.talberia.colmanapi.batch;

import cz.talberia.colman.model.documents.SubmissionStage;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code ELNNVSubmissionStageBatchManagerBean}.
 */
@Local
public interface ELNNVSubmissionStageBatchManager {

    boolean updateSubmission(SubmissionStage submissionStage, MethodExecutionContext executionContext);
}
