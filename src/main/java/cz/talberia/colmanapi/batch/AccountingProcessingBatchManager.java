/*
 * Local EJB contract for the accounting batch: one task that reports a BatchJobExitCode, a reader
 * for all posting records, and getters for the accounting settings that postings carry.
 */
package cz.talberia.colmanapi.batch;

import cz.talberia.colman.model.accounting.PostingRecord;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.util.List;

import javax.ejb.Local;

/**
 * Business interface of {@code AccountingProcessingBatchManagerBean}.
 */
@Local
public interface AccountingProcessingBatchManager {

    CSBatchExecutionLogManager.BatchJobExitCode doAccountingProcessingTask(MethodExecutionContext executionContext);

    List<PostingRecord> readAllPostingRecords();

    String getAccountingCompany();

    String getTransactionText();

    String getProfitCentre();

    String getCostCentre();

    String getBalancingAccount();
}
