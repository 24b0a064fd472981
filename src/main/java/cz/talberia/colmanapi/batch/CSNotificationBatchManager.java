/*
 * Local EJB contract with one batch task, generateQuittaneOfferNotifications, whose outcome comes
 * back as a BatchJobExitCode.
 */
package cz.talberia.colmanapi.batch;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code CSNotificationBatchManagerBean}.
 */
@Local
public interface CSNotificationBatchManager {

    CSBatchExecutionLogManager.BatchJobExitCode generateQuittaneOfferNotifications(MethodExecutionContext ctx);
}
