/*
 * Applies a callback that carries the result of a submitted proposal to the matching pending
 * Submission and its ELNNV document. The request is matched by proposal id, and a missing id, an
 * unknown id or a submission not in Pending state is logged and dropped. A received document is
 * stored on the ELNNV unless a newer approved submission exists, and the submission then becomes
 * Approved. Reported errors and warnings are copied into ELNNVError records, and errors with no
 * document move the submission to Error. Exceptions are logged and not rethrown.
 */
package cz.talberia.colmanejb.knproxy;

import cz.talberia.backendservices.colman.registerproposalcallbackservice.v02_01.ProposalId;
import cz.talberia.backendservices.colman.registerproposalcallbackservice.v02_01.RegisterProposalCallbackRequest;
import cz.talberia.backendservices.colman.registerproposalcallbackservice.v02_01.RegisterProposalCallbackService;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.ELNNVError;
import cz.talberia.colman.model.documents.Submission;
import cz.talberia.colman_default.bom.v02.service.BusinessError;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanapi.submission.SubmissionManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.Stateless;
import javax.jws.HandlerChain;
import javax.jws.WebService;

import org.jboss.ejb3.annotation.SecurityDomain;
import org.jboss.ws.api.annotation.EndpointConfig;
import org.jboss.ws.api.annotation.WebContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Exposed as a SOAP endpoint under the colman-online-ws context with BASIC authentication; only
 * callers holding servicerole in the named security domain may invoke it.
 */
@Stateless
@WebContext(contextRoot = "colman-online-ws", authMethod = "BASIC")
@WebService(endpointInterface = "cz.talberia.backendservices.colman.registerproposalcallbackservice.v02_01.RegisterProposalCallbackService")
@HandlerChain(file = "../handler-chain.xml")
@RolesAllowed("servicerole")
@SecurityDomain("collateral-security-domain")
@EndpointConfig(configFile = "META-INF/jaxws-endpoint-config.xml", configName = "Custom Oneway Endpoint")
public class RegisterProposalCallbackServiceImpl implements RegisterProposalCallbackService {

    /**
     * Single-letter severity codes as they arrive in BusinessError severity values;
     * convertSeverity maps them to the ELNNVError severity texts.
     */
    private static final String SEVERITY_ERROR = "E";
    private static final String SEVERITY_WARNING = "W";

    private Logger logger = LoggerFactory.getLogger(RegisterProposalCallbackServiceImpl.class);

    public void registerProposalCallback(RegisterProposalCallbackRequest registerProposalCallbackRequest) {

        try {
            // Basic information about the ELNNV
            ProposalId proposalId = registerProposalCallbackRequest.getProposal();
            CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);

            // Each flag needs a non-null status and error list. A list holding only W entries
            // gives false here and true for the warning flag below, and a list with both kinds
            // sets both flags.
            boolean responseContainsErrors =
                    registerProposalCallbackRequest.getStatus() != null
                            && registerProposalCallbackRequest.getStatus().getErrors() != null
                            && containsError(registerProposalCallbackRequest.getStatus().getErrors().getError());

            boolean responseContainsWarnings =
                    registerProposalCallbackRequest.getStatus() != null
                            && registerProposalCallbackRequest.getStatus().getErrors() != null
                            && containsWarning(registerProposalCallbackRequest.getStatus().getErrors().getError());

            // A document counts as received only when binary content is present; proposal content
            // that has a mime type but no bytes does not.
            boolean responseContainsPDF =
                    registerProposalCallbackRequest.getProposalContent() != null
                            && registerProposalCallbackRequest.getProposalContent().getBinaryContent() != null;

            // No lookup or save has happened yet, so an absent or empty id leaves the database
            // untouched.
            if (proposalId == null || !StringUtils.isNotEmpty(proposalId.getProposalId())) { 
                logger.error("ProposalId was not received. The request cannot be processed!"); 
                return;
            }

            Submission submission = EJBHelper.getInstance().getEjb(SubmissionManager.class).findByCallID(proposalId.getProposalId());
            if (submission == null) { 
                logger.error("The received ProposalId: "
                        + proposalId.getProposalId()
                        + " could not be found in Colman's database. The request cannot be processed!"); 
                return;
            }
            // Only a Pending submission accepts a callback, so a repeated callback for a
            // submission already moved to Approved or Error is ignored here.
            if (!"Pending".equals(submission.getState())) {
                logger.error("The submission with ProposalId: "
                        + proposalId.getProposalId()
                        + " is not in Pending state. The request cannot be processed!"); 
                return; 
            }

            // Code 902 only flags the contradiction; processing continues, so the document is
            // still handled and the reported errors are still copied below.
            if (responseContainsErrors && responseContainsPDF) {
                // Document and errors received at the same time: record an inconsistency error
                ELNNVError error = new ELNNVError();
                error.setSeverity(ELNNVError.Severities.ERROR.getText());
                error.setCode(902);
                error.setText("The received result contains both PDF ELNNV document and errors. Please check the consistency!");
                error.setSubmission(submission);
                submission.getErrors().add(error);
                crudManager.save(error, MethodExecutionContextTreadLocal.get());
            }

            if (responseContainsPDF) {
                ELNNV elnnv = submission.getElnnv();
                //check that no newer response PDF was already processed.
                boolean existsNewerSubMission = false;
                // The loop stops at the first Approved submission in the list, so only that one is
                // compared. If it is a different submission created later than this one, the
                // incoming document is stale. For example, if this submission was created at 10:00
                // and the first approved one at 11:00, the flag becomes true and the document is
                // discarded.
                for (final Submission subMissionToCheck: elnnv.getSubmissions()) {
                    if ("Approved".equals(subMissionToCheck.getState())) {
                        if (!subMissionToCheck.equals(submission) && subMissionToCheck.getCreateTime().after(submission.getCreateTime())) {
                            existsNewerSubMission = true;
                        }
                        break; 
                    }
                }
                if (!existsNewerSubMission) {
                    //take the DMS repository from the owner if the elnnv has none assigned.
                    if (elnnv.getDocumentRepository() == null && elnnv.getOwnerInDms() != null && elnnv.getOwnerInDms().getDocumentRepository() != null) {
                        elnnv.setDocumentRepository(elnnv.getOwnerInDms().getDocumentRepository());
                    }

                    elnnv.setFilename(submission.getElnnvFileName());
                    elnnv.setElnnvFileName(submission.getElnnvFileName());

                    // Copied only when non-empty, so a blank value in the request does not clear a
                    // number already on the submission.
                    if (StringUtils.isNotEmpty(registerProposalCallbackRequest.getAuxiliaryProcedureNumber())) { 
                        submission.setCPR_NNV(registerProposalCallbackRequest.getAuxiliaryProcedureNumber()); 
                    }

                    if (registerProposalCallbackRequest.getProposalContent() != null) {
                        if (registerProposalCallbackRequest.getProposalContent().getBinaryContent() != null) {
                            elnnv.setDocumentContent(registerProposalCallbackRequest.getProposalContent().getBinaryContent());
                        }

                        // Rules run with a context for the system user, not the caller. A mime
                        // type sent in the request is used as given; otherwise
                        // FileMimeTypeRuleELNNV derives it. The extension rule runs in both cases.
                        // Each rule's return value replaces elnnv, so the upload uses the instance
                        // the rules hand back.
                        RuleExecutor ruleExecutor = EJBHelper.getInstance().getEjb(RuleExecutor.class);
                        RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext(new MethodExecutionContext(User.SYSTEM_USER));
                        if (registerProposalCallbackRequest.getProposalContent().getMimeType() != null) {
                            elnnv.setMimeType(registerProposalCallbackRequest.getProposalContent().getMimeType());
                        } else {
                            elnnv = (ELNNV)ruleExecutor.fireRule("FileMimeTypeRuleELNNV", elnnv, ruleFiringContext);
                        }
                        elnnv = (ELNNV)ruleExecutor.fireRule("CalculateELNNVFilenameExtensionRule", elnnv, ruleFiringContext);
                    }
                    // The MDC is per thread, so removing the key in finally keeps the creator's
                    // name from showing up in log entries of later work on the same thread, even
                    // if the upload throws.
                    try {
                          MDC.put("callbackUserName", submission.getCreateUser());
                          EJBHelper.getInstance().getEjb(CSDocumentManager.class).uploadDocumentWithSave(elnnv, false);
                    } finally {
                          MDC.remove("callbackUserName");
                    }
                } else {
                    // Code 901 records that the stale document was discarded; the submission is
                    // still marked Approved just below.
                    ELNNVError error = new ELNNVError();
                    error.setSeverity(ELNNVError.Severities.ERROR.getText());
                    error.setCode(901);
                    error.setText("The PDF was not stored because newer one was already present.");
                    error.setSubmission(submission);
                    submission.getErrors().add(error);
                    crudManager.save(error, MethodExecutionContextTreadLocal.get());
                }

                // Approved is set whether or not the document was stored, so any later callback
                // for this submission is rejected by the Pending check.
                submission.setState("Approved");
                crudManager.save(submission, MethodExecutionContextTreadLocal.get());
                crudManager.save(submission.getElnnv(), MethodExecutionContextTreadLocal.get());
            }

            // Every entry is copied, including ones with a missing or unrecognised severity.
            // Status and the error list are known to be non-null here because a flag is true only
            // when both are present.
            if (responseContainsErrors || responseContainsWarnings) {
                for (BusinessError error : registerProposalCallbackRequest.getStatus().getErrors().getError()) {
                    ELNNVError elnnvError = new ELNNVError();
                    // A missing severity leaves the record's severity unset; an unrecognised code
                    // becomes an empty string through convertSeverity.
                    if (error.getSeverity() != null) {
                        elnnvError.setSeverity(convertSeverity(error.getSeverity().value()));
                    }
                    
                    // A non-numeric code makes Integer.valueOf throw NumberFormatException. The
                    // outer catch then logs it, and the remaining saves in this block are skipped,
                    // while saves made earlier in the PDF branch have already run.
                    elnnvError.setCode(Integer.valueOf(error.getCode()));
                    elnnvError.setDomain(error.getDomain());
                    elnnvError.setText(error.getMessage());
                    elnnvError.setSubmission(submission);
                    submission.getErrors().add(elnnvError);
                }

                // Saves the submission's whole error list, which also holds any 901 or 902 record
                // saved earlier.
                crudManager.saveBatch(submission.getErrors(), MethodExecutionContextTreadLocal.get());
                // A warnings-only callback keeps the state as it was, and errors that come with a
                // document leave it Approved; only errors with no document set Error.
                if (!responseContainsPDF && responseContainsErrors) {
                    submission.setState("Error");
                }
                crudManager.save(submission, MethodExecutionContextTreadLocal.get());
                crudManager.save(submission.getElnnv(), MethodExecutionContextTreadLocal.get());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Returns true at the first entry whose severity value is E; a null or empty list, or entries
     * without a severity, give false.
     */
    private boolean containsError(List<BusinessError> co) {
        if (CollectionUtils.isNotEmpty(co)) {
            for (BusinessError businessError : co) {
                if (businessError.getSeverity() != null
                        && SEVERITY_ERROR.equals(businessError.getSeverity().value())) { 
                    return true; 
                }
            }
        }
        return false;
    }

    /**
     * Same scan as containsError, matching severity W instead.
     */
    private boolean containsWarning(List<BusinessError> co) {
        if (CollectionUtils.isNotEmpty(co)) {
            for (BusinessError businessError : co) {
                if (businessError.getSeverity() != null
                        && SEVERITY_WARNING.equals(businessError.getSeverity().value())) { 
                    return true; 
                }
            }
        }
        return false;
    }

    /**
     * Any value other than E or W maps to an empty string. A null argument makes the switch on a
     * String throw NullPointerException.
     */
    private String convertSeverity(String value) {
        switch (value) {
            case SEVERITY_ERROR:
                return ELNNVError.Severities.ERROR.getText();
            case SEVERITY_WARNING:
                return ELNNVError.Severities.WARNING.getText();
            default:
                return "";
        }
    }
}
