/*
 * Local EJB contract for ending collaterals. It covers termination caused by a loan ending,
 * termination on expiry and immediate termination. It also sends notices before insurance or
 * collateral expiry and keeps call-up dates on financial guarantee assets.
 */
package cz.talberia.colmanapi.batch;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.loan.BasicLoan;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code CollateralTerminationBatchManagerBean}.
 */
@Local
public interface CollateralTerminationBatchManager {

    /**
     * Runs the post functions of a workflow transition on an entity; excludedReferenceIds lists
     * the references to leave out.
     */
    void callTransitionPostFunctions (MethodExecutionContext executionContext, AuditedEntity<?> entity, String transitionId, Set<String> excludedReferenceIds);

    void doTerminateCollateralDueToLoanTerminationTask (Long loanId, MethodExecutionContext executionContext);

    void doTerminateCollateralDueToLoanTerminationTask (BasicLoan loan, MethodExecutionContext executionContext);

    /**
     * Unlike the loan-driven forms above, both collateral forms declare Exception, so callers must
     * handle it.
     */
    void doCollateralTermination (Long activeCollId, MethodExecutionContext executionContext) throws Exception;

    void doCollateralTermination (Collateral activeColl, MethodExecutionContext executionContext) throws Exception;

    /**
     * isNotificationNeeded tells whether the immediate termination should also notify.
     */
    Collateral doTerminateCollateralImmediately(Collateral collateral, boolean isNotificationNeeded, MethodExecutionContext executionContext);

    Collateral terminateCollDueToCollExpiry (Long collateralId, boolean offlineMode);

    Collateral notifyBeforeInsuranceExpire (Collateral collateral, String notificationNo, Map<String, Object> customAttrs);

    Collateral notifyBeforeCollateralExpiryForFutureDebtsExpires (Collateral collateral);

    Boolean existsMergeHitory(List<String> cluidList);

    FinancialGuaranteeAsset updateCallUpDate(FinancialGuaranteeAsset financialGuaranteeAsset, Date newCallUpDate);

    void notifyCallUpDateExpiration(FinancialGuaranteeAsset financialGuaranteeAsset, String notificationNo);

    /**
     * Takes the abort limit directly rather than an execution context.
     */
    CSBatchExecutionLogManager.BatchJobExitCode sendConfirmCollateralTerminationNotification (int abortAfterFailureCount);
}
