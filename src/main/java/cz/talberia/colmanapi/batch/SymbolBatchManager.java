/*
 * Local EJB contract for Symbol import batches. The tasks for loans and guarantees, accounts and
 * overdrafts, letters of credit, multi-purpose lines and loan pre- and post-processing take an
 * execution context and an abort limit and report a BatchJobExitCode. Other methods recompute
 * partner descriptions, send per-entity notifications and propagate collection bank accounts.
 */
package cz.talberia.colmanapi.batch;

import cz.talberia.colman.model.loan.BankGuaranteeLoan;
import cz.talberia.colman.model.loan.Loan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.loan.Overdraft;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code SymbolBatchManagerBean}.
 */
@Local
public interface SymbolBatchManager {

    CSBatchExecutionLogManager.BatchJobExitCode doLoansAndGuaranteesProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount);

    CSBatchExecutionLogManager.BatchJobExitCode doAccountsAndOverdraftsProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount);

    CSBatchExecutionLogManager.BatchJobExitCode doLettersOfCreditProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount);

    CSBatchExecutionLogManager.BatchJobExitCode doMultiPurposeLineProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount);

    void calculatePartnerDescription(MethodExecutionContext executionContext, Long partnerId);

    void calculatePartnerRoleDescription(MethodExecutionContext executionContext, Long id);

    /**
     * There is one notification method per loan kind: loan, overdraft, multi-purpose line and bank
     * guarantee loan.
     */
    void sendLoanNotificationTask(Loan loan);

    void sendOverdarftNotificationTask(Overdraft overdraft);

    void sendMultiPurposeLineNotificationTask(MultiPurposeLine multiPuposeLine);

    void sendBankGuaranteeLoanNotificationTask(BankGuaranteeLoan bankGuaranteeLoan);

    /**
     * Takes no execution context or abort limit, unlike the tasks above.
     */
    CSBatchExecutionLogManager.BatchJobExitCode propagateCollectionBankAccounts();

    CSBatchExecutionLogManager.BatchJobExitCode doLoansPreProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount);

    CSBatchExecutionLogManager.BatchJobExitCode doLoansPostProcessTask(MethodExecutionContext executionContext, int abortAfterFailureCount);
}
