/*
 * Local EJB business interface of partner matching between watchdog parties and Colman or CRM
 * partners. It offers two whole-run batches, per-record CRM matches for a person, SJM or
 * organization by id, and handling of a failed match.
 */
package cz.talberia.colmanapi.watchdog;

import cz.talberia.colman.model.watchdog.WatchdogICOColmanCLUIDMap;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.util.HashMap;

import javax.ejb.Local;

/**
 * Business interface of {@code WatchdogPartnerMatchManagerBean}.
 */
@Local
public interface WatchdogPartnerMatchManager {

    CSBatchExecutionLogManager.BatchJobExitCode matchColmanWithWatchdogPersons(int abortAfterFailureCount);

    CSBatchExecutionLogManager.BatchJobExitCode matchColmanWithWatchdogOrganizations(int abortAfterFailureCount);

    /**
     * Returns the concrete HashMap type, keyed by a string, holding WatchdogICOColmanCLUIDMap
     * entries.
     */
    HashMap<String, WatchdogICOColmanCLUIDMap> getIcoCluidMapCache();

    /**
     * The per-record variants take one id and an execution context, and may throw any checked
     * exception.
     */
    CSBatchExecutionLogManager.BatchJobExitCode matchCRMWithWatchdogPerson(Long watchdogPersonId, MethodExecutionContext executionContext) throws Exception;

    CSBatchExecutionLogManager.BatchJobExitCode matchCRMWithWatchdogSJM(Long watchdogSJMId, MethodExecutionContext executionContext) throws Exception;

    CSBatchExecutionLogManager.BatchJobExitCode matchCRMWithWatchdogOrganization(Long watchdogOrganizationId, MethodExecutionContext executionContext) throws Exception;

    void processFailedPartnerMatch(Long watchdogPartnerId);
}
