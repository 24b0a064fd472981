/*
 * Local EJB business interface of the U4 process: each call handles one cadastre event by id and
 * reports a batch exit code.
 */
package cz.talberia.colmanapi.watchdog;

import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import javax.ejb.Local;

/**
 * Business interface of {@code WatchdogU4ProcessManagerBean}.
 */
@Local
public interface WatchdogU4ProcessManager {

    CSBatchExecutionLogManager.BatchJobExitCode processU4CadastreEvent(Long cadastreEventId, MethodExecutionContext executionContext) throws Exception;
}
