/*
 * Local EJB interface with one lookup: the Submission matching a call id string.
 */
package cz.talberia.colmanapi.submission;

import cz.talberia.colman.model.documents.Submission;

import javax.ejb.Local;

/**
 * Business interface of {@code SubmissionManagerBean}.
 */
@Local
public interface SubmissionManager {

    Submission findByCallID(String callId);
}
