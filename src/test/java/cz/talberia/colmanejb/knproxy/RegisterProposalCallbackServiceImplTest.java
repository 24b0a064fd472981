/*
 * Calls the register-proposal callback SOAP service through a port from
 * ContainerTestSupport.soapPort and checks how the service updates the Submission matched by call
 * id. pendingSubmission stores a "Pending" submission with a numeric call id and a saved ELNNV.
 * callback builds a request whose proposal id is the call id and whose status carries one business
 * error per given severity, and errorsOf reads the stored severities back. An error severity moves
 * the submission to "Error", warnings alone leave it "Pending", and an unknown call id changes
 * nothing.
 */
package cz.talberia.colmanejb.knproxy;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import cz.talberia.backendservices.colman.registerproposalcallbackservice.v02_01.ProposalId;
import cz.talberia.backendservices.colman.registerproposalcallbackservice.v02_01.RegisterProposalCallbackRequest;
import cz.talberia.backendservices.colman.registerproposalcallbackservice.v02_01.RegisterProposalCallbackService;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.ELNNVError;
import cz.talberia.colman.model.documents.Submission;
import cz.talberia.colman_default.bom.v02.service.BusinessError;
import cz.talberia.colman_default.bom.v02.service.BusinessErrors;
import cz.talberia.colman_default.bom.v02.service.CSBusinessErrorSeverity;
import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class RegisterProposalCallbackServiceImplTest {

    /**
     * The call id is stored as a BigDecimal parsed from the same string that the callback sends as
     * text, so both sides carry the same number.
     */
    private static Submission pendingSubmission(String callId) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        ELNNV elnnv = crud.save(new ELNNV(), ContainerTestSupport.systemContext());
        Submission submission = new Submission();
        submission.setState("Pending");
        ContainerTestSupport.with(submission, "callID", new BigDecimal(callId));
        ContainerTestSupport.with(submission, "elnnv", elnnv);
        return crud.save(submission, ContainerTestSupport.systemContext());
    }

    /**
     * Error codes count up from 100 in argument order, so E then W get codes "100" and "101".
     * errorsOf, which orders by code, returns the severities in that same order.
     */
    private static RegisterProposalCallbackRequest callback(String callId, CSBusinessErrorSeverity... severities) {
        RegisterProposalCallbackRequest request = new RegisterProposalCallbackRequest();
        ProposalId id = new ProposalId();
        id.setProposalId(callId);
        request.setProposal(id);
        Status status = new Status();
        status.setErrors(new BusinessErrors());
        int code = 100;
        for (CSBusinessErrorSeverity severity : severities) {
            BusinessError error = new BusinessError();
            error.setSeverity(severity);
            error.setCode(String.valueOf(code++));
            error.setMessage("cadastre says " + severity);
            status.getErrors().getError().add(error);
        }
        request.setStatus(status);
        return request;
    }

    /** The severities of the submission's stored errors, by code. */
    private static List<String> errorsOf(Submission submission) throws Exception {
        return ContainerTestSupport.crud().runJPQLQuery(
                "select e.severity from ELNNVError e where e.submission.id = ?1 order by e.code", submission.getId());
    }

    @Test
    public void errorsWithoutPdfPutTheSubmissionInErrorAndAreStored() throws Exception {
        // Each test uses its own call id, so the two tests' submissions never match each other's
        // callbacks.
        Submission submission = pendingSubmission("710001");

        ContainerTestSupport.soapPort(RegisterProposalCallbackServiceImpl.class, RegisterProposalCallbackService.class)
                .registerProposalCallback(callback("710001", CSBusinessErrorSeverity.E, CSBusinessErrorSeverity.W));

        // An E among the errors sets the state to "Error". Both errors, the warning included, are
        // stored with the ELNNVError severity texts.
        assertEquals("Error", ContainerTestSupport.crud().find(Submission.class, submission.getId()).getState());
        assertEquals(java.util.Arrays.asList(ELNNVError.Severities.ERROR.getText(), ELNNVError.Severities.WARNING.getText()),
                errorsOf(submission));
    }

    @Test
    public void warningsOnlyKeepTheSubmissionPendingAndACallbackForAnUnknownIdChangesNothing() throws Exception {
        Submission submission = pendingSubmission("710002");
        RegisterProposalCallbackService port = ContainerTestSupport.soapPort(RegisterProposalCallbackServiceImpl.class,
                RegisterProposalCallbackService.class);

        port.registerProposalCallback(callback("710002", CSBusinessErrorSeverity.W));
        // Call id 719999 matches no submission, so its error must neither be stored against 710002
        // nor change its state.
        port.registerProposalCallback(callback("719999", CSBusinessErrorSeverity.E));

        assertEquals("Pending", ContainerTestSupport.crud().find(Submission.class, submission.getId()).getState());
        // Only the single warning from the matching callback is stored.
        assertEquals(1, errorsOf(submission).size());
    }
}
