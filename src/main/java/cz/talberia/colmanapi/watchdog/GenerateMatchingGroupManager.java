/*
 * Local EJB contract for real-estate matching groups of a cadastre event. It lists pairs of group
 * and watchdog real estate, and generates and saves the groups for an event id, reporting the
 * outcome as a batch-job exit code.
 */
package cz.talberia.colmanapi.watchdog;

import cz.talberia.colman.model.watchdog.CadastreEvent;
import cz.talberia.colman.model.watchdog.WatchdogAbstractRealEstate;
import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.util.Pair;

import java.util.List;

import javax.ejb.Local;

/**
 * Business interface of {@code GenerateMatchingGroupManagerBean}.
 */
@Local
public interface GenerateMatchingGroupManager {

    List<Pair<WatchdogRealEstateMatchingGroup, WatchdogAbstractRealEstate>> getMatchingGroupsForEvent(CadastreEvent event);

    CSBatchExecutionLogManager.BatchJobExitCode generateAndSaveMatchingGroupsForEvent(Long eventId, MethodExecutionContext methodExecutionContext);
}
