/*
 * Runs Starbank batch tasks of two kinds. The methods taking an abort threshold each run one
 * stored procedure from the cms_starbank package and report SUCCESS once the call returns; an
 * exception from the call propagates instead. The entity-level methods load one record, change it,
 * add a processing flag and save it. doSBOverdraft2LoanProcessTask moves each non-terminated
 * collateral of a terminated overdraft to the loan that replaced it, using the three private JPQL
 * lookups.
 */
package cz.talberia.colmanejb.batch;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.Overdraft;
import cz.talberia.colman.model.loan.SBOverdraft2LoanStage;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.batch.StarbankBatchManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class StarbankBatchManagerBean extends CSBatchManagerBean implements StarbankBatchManager {

    private static final Logger logger = LoggerFactory.getLogger(StarbankBatchManagerBean.class);
    private static final String STARBANK_PACKAGE_NAME = "cms_starbank";
    private static final String PRE_PROCESS_SP_NAME = "preselect_terminated_loans_starbank_before_merge";
    private static final String POST_PROCESS_SP_NAME = "preselect_terminated_loans_starbank_after_merge";

    private static final String LOAN_MERGE_SP_NAME = "merge_loans";
    private static final String OVERDRAFT_MERGE_SP_NAME = "merge_overdrafts";
    private static final String LETTER_OF_CREDIT_MERGE_SP_NAME = "merge_letter_of_credit";
    private static final String CODEBTORS_MERGE_SP_NAME = "merge_codebtors";

    /**
     * Format template appended to each moved collateral's note. The first %s takes the replacing
     * loan number and the second takes the terminated overdraft's account number.
     */
    private static final String NOTE_TO_ADD = "Zaji\u0161t\u011bn\u00ed bylo automaticky napojeno na \u00fav\u011br (%s) vznikl\u00fd z ji\u017e ukon\u010den\u00e9ho kontokorentu (%s).";
    public static final String CREATED_STATUS = "CREATED";

    @EJB
    private PartnerManager partnerManager;

    /**
     * Passes the abort threshold through unchanged to the inherited package call; all six
     * stored-procedure tasks go through here.
     */
    private void callStoredProcedure(String spName, int abortAfterFailureCount) {
        callStoredProcedureInPackage(STARBANK_PACKAGE_NAME, spName, abortAfterFailureCount);
    }

    @Override
    public CSBatchExecutionLogManager.BatchJobExitCode doLoansProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount) {
        String taskName = "doLoansProcessTask";
        logger.info(taskName + " started");

        callStoredProcedure(LOAN_MERGE_SP_NAME, abortAfterFailureCount);

        logger.info(taskName + " finished");
        return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
    }

    @Override
    public CSBatchExecutionLogManager.BatchJobExitCode doOverdraftsProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount) {
        String taskName = "doOverdraftsProcessTask";
        logger.info(taskName + " started");

        callStoredProcedure(OVERDRAFT_MERGE_SP_NAME, abortAfterFailureCount);

        logger.info(taskName + " finished");
        return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
    }

    @Override
    public CSBatchExecutionLogManager.BatchJobExitCode doLetterOfCreditProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount) {
        String taskName = "doLetterOfCreditProcessTask";
        logger.info(taskName + " started");

        callStoredProcedure(LETTER_OF_CREDIT_MERGE_SP_NAME, abortAfterFailureCount);

        logger.info(taskName + " finished");
        return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
    }

    @Override
    public CSBatchExecutionLogManager.BatchJobExitCode doCoDebtorsProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount) {
        String taskName = "doCoDebtorsProcessTask";
        logger.info(taskName + " started");

        callStoredProcedure(CODEBTORS_MERGE_SP_NAME, abortAfterFailureCount);

        logger.info(taskName + " finished");
        return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
    }

    @Override
    public <E extends AuditedEntity<?>> void calculatePartnerDescription(MethodExecutionContext methodExecutionContext, Long partnerId) {
        Partner partner = find(Partner.class, partnerId);
        partnerManager.calculatePartnerDescription(partner);

        addProcessingFlag("POST_PROCESSED", partner);

        this.save((AuditedEntity) partner, methodExecutionContext);
    }

    @Override
    public <E extends AuditedEntity<?>> void calculatePartnerRoleDescription(MethodExecutionContext methodExecutionContext, Long partnerRoleId) {
        PartnerRole partnerRole = find(PartnerRole.class, partnerRoleId);
        this.descriptionManager.calculateDescription(partnerRole);

        addProcessingFlag("POST_PROCESSED", partnerRole);

        this.save((AuditedEntity) partnerRole, methodExecutionContext);
    }

    private BasicLoan findLoanByLoanNumber(Class<? extends BasicLoan> loanClazz, String loanNumber) {
        // The entity name in the query is the class's simple name. Passing Overdraft therefore
        // searches only overdrafts, while BasicLoan searches every entity JPA maps under it. The
        // source system id is fixed to SB, so loans from other source systems never match. Callers
        // treat a null result as not found.
        String jpql = "select l from " + loanClazz.getSimpleName() + " l where l.loanNumber = ? and l.sourceSystemId = ?";
        return runJPQLQueryWithSingleResult(jpql, loanClazz, new Object[]{loanNumber, "SB"});
    }

    private List<Collateral> findAllNonTerminatedCollateralToLoan(Long loanId) {
        // A collateral qualifies when some link ties it to the given loan id and its state differs
        // from the TERMINATED text. Because the link test is an exists subquery, a collateral with
        // several such links is returned once.
        String jpql = "select collateral from Collateral collateral where exists (select link from LoanCollateralLink link where link.collateral = collateral and link.loan.id = ?) and collateral.state != ?";
        return runJPQLQuery(jpql, Collateral.class, new Object[]{loanId, Collateral.States.TERMINATED.getText()});
    }

    private List<LoanCollateralLink> findLoanCollateralLinkByCollateralId(Long collateralId) {
        // Returns every link of the collateral, whatever loan it points to, so the caller also
        // deletes links to other loans.
        String jpql = "select link from LoanCollateralLink link where link.collateral.id = ?";
        return runJPQLQuery(jpql, LoanCollateralLink.class, new Object[]{collateralId});
    }

    @Override
    public void doSBOverdraft2LoanProcessTask(SBOverdraft2LoanStage stage) {
        logger.debug("SBOverdraft2LoanStage record processing with id " + stage.getId());

        Overdraft terminatedOverdraft = (Overdraft) findLoanByLoanNumber(Overdraft.class, stage.getAccountNumber());
        if (terminatedOverdraft == null) {
            logger.warn("The loan identified by loan number " + stage.getAccountNumber() + " does not exist in Colman.");
            return;
        }

        // overdraft should have terminated state
        if (!StringUtils.equals(terminatedOverdraft.getState(), "Terminated")) {
            logger.warn("The loan identified by loan number " + stage.getAccountNumber() + " is not terminated in Colman.");
            return;
        }

        List<Collateral> allNonTerminatedCollateralToLoan = findAllNonTerminatedCollateralToLoan(terminatedOverdraft.getId());
        BasicLoan replacingLoan = null;

        // The replacing loan is looked up only when there is collateral to move. With an empty
        // list it stays null, and the loop below, the only place that uses it, then does not run.
        if (allNonTerminatedCollateralToLoan.size() > 0) {
            replacingLoan = findLoanByLoanNumber(BasicLoan.class, stage.getLoanNumber());
            if (replacingLoan == null) {
                logger.warn("The loan identified by loan number " + stage.getLoanNumber() + " does not exist in Colman.");
                return;
            }

            // Both state checks are exact and case-sensitive: here only active passes, while the
            // overdraft check above requires Terminated with a capital T.
            if (!StringUtils.equals(replacingLoan.getState(), "active")) {
                logger.warn("The loan identified by loan number " + stage.getLoanNumber() + " is not in active state in Colman.");
                return;
            }
        }

        // on not terminated collateral change loan - processing
        for (Collateral collateral : allNonTerminatedCollateralToLoan) {

            String noteToAdd = String.format(NOTE_TO_ADD, stage.getLoanNumber(), stage.getAccountNumber());
            // StringUtils.join treats a null note as empty, so the result then starts with a
            // space. Example: note A, loan L1 and account A1 give A, a space, then the template
            // with L1 and A1 filled in.
            collateral.setNote(StringUtils.join(new String[]{collateral.getNote(), " ", noteToAdd}));

            // delete all LoanCollateralLinks of the collateral
            List<LoanCollateralLink> loanCollateralLinks = findLoanCollateralLinkByCollateralId(collateral.getId());
            // Set on every pass. With several collaterals, the same overdraft id is written again
            // and the loan is saved once per collateral.
            replacingLoan.setTerminatedOvd(terminatedOverdraft.getId());
            // All links found above are deleted before the new link is saved, so the new activated
            // link is the one tying the collateral to the replacing loan.
            this.getCrudManager().deleteBatch(loanCollateralLinks, this.getMethodExecutionContext(), true);

            // and activate new LoanCollateralLink to replacement loan
            LoanCollateralLink replacingLoanCollateralLink = new LoanCollateralLink();
            EntityUtil.setBaseFields((AuditedEntity) replacingLoanCollateralLink);
            replacingLoanCollateralLink.setState("activated");
            replacingLoanCollateralLink.setLoan(replacingLoan);
            replacingLoanCollateralLink.setCollateral(collateral);
            this.save((AuditedEntity) replacingLoanCollateralLink, this.getMethodExecutionContext());

            this.save((AuditedEntity) replacingLoan, getMethodExecutionContext());
            this.save((AuditedEntity) collateral, this.getMethodExecutionContext());
        }

        // Also reached when the overdraft has no non-terminated collateral. Such stages are
        // flagged SB_REPLACE_LOAN without any replacing loan being looked up.
        addProcessingFlag("SB_REPLACE_LOAN", stage);
        this.save((AuditedEntity) stage, getMethodExecutionContext());

    }

    @Override
    public CSBatchExecutionLogManager.BatchJobExitCode doLoansPreProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount) {
        String taskName = "doLoansPreProcessTask";
        logger.info(taskName + " started");

        callStoredProcedure(PRE_PROCESS_SP_NAME, abortAfterFailureCount);

        logger.info(taskName + " finished");
        return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
    }

    @Override
    public CSBatchExecutionLogManager.BatchJobExitCode doLoansPostProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount) {
        String taskName = "doLoansPostProcessTask";
        logger.info(taskName + " started");

        callStoredProcedure(POST_PROCESS_SP_NAME, abortAfterFailureCount);

        logger.info(taskName + " finished");
        return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
    }

}
