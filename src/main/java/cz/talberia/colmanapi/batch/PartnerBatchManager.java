/*
 * Local EJB contract for partner batch steps that apply tax residency, CRM notification and client
 * merge stage rows, plus a client rating merge task.
 */
package cz.talberia.colmanapi.batch;

import cz.talberia.colman.model.notifications.CrmNotificationsStage;
import cz.talberia.colman.model.partner.ClientMergeSplitStage;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.TaxResidencyStage;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code PartnerBatchManagerBean}.
 */
@Local
public interface PartnerBatchManager {

    void doTaxResidencyProcessTask(Partner partner, TaxResidencyStage taxResidencyStage);

    void doCRMNotificationsProcessTask(Partner partner, CrmNotificationsStage crmNotificationStage);

    void doClientMergeTask(ClientMergeSplitStage cmss, boolean ignoreClientNotFoundInCrm);

    /**
     * Returns an int rather than the BatchJobExitCode that the task methods of the other batch
     * managers report.
     */
    int doClientRatingMerge(MethodExecutionContext executionContext, int abortAfterFailureCount);
}
