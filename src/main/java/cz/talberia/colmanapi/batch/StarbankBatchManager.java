/*
 * Local EJB contract for Starbank import batches. The loan, overdraft, letter of credit and
 * co-debtor tasks, and the loan pre- and post-processing, each take an execution context and an
 * abort-after-failure limit and report a BatchJobExitCode. Helper methods recompute partner and
 * role descriptions by id and handle one overdraft-to-loan stage row.
 */
package cz.talberia.colmanapi.batch;

import cz.talberia.colman.model.loan.SBOverdraft2LoanStage;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;

import javax.ejb.Local;

/**
 * Business interface of {@code StarbankBatchManagerBean}.
 */
@Local
public interface StarbankBatchManager {

    CSBatchExecutionLogManager.BatchJobExitCode doLoansProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount);

    CSBatchExecutionLogManager.BatchJobExitCode doOverdraftsProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount);

    CSBatchExecutionLogManager.BatchJobExitCode doLetterOfCreditProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount);

    CSBatchExecutionLogManager.BatchJobExitCode doCoDebtorsProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount);

    <E extends AuditedEntity<?>> void calculatePartnerDescription(MethodExecutionContext methodExecutionContext, Long partnerId);

    <E extends AuditedEntity<?>> void calculatePartnerRoleDescription(MethodExecutionContext methodExecutionContext, Long partnerRoleId);

    void doSBOverdraft2LoanProcessTask(SBOverdraft2LoanStage stage);

    /**
     * Pre- and post-processing accompany the loan task; the names place them before and after it.
     */
    CSBatchExecutionLogManager.BatchJobExitCode doLoansPreProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount);

    CSBatchExecutionLogManager.BatchJobExitCode doLoansPostProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount);
}
