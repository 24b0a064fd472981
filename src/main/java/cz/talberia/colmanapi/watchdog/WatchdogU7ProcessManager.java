package cz.talberia.colmanapi.watchdog;

import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.io.Serializable;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code WatchdogU7ProcessManagerBean}.
 */
@Local
public interface WatchdogU7ProcessManager {

    void processRealEstateMatchingGroup(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup);

    CSBatchExecutionLogManager.BatchJobExitCode processRealEstateMatchingGroup(Long realEstateMatchingGroupId, MethodExecutionContext executionContext) throws Exception;

    /** What the rule lets the U7 process do with the collaterals of a group. */
    enum EnumU7CollateralAutomaticAction {
        SEAL_REGISTRATION,
        NONE
    }

    /** The match types the U7 process accepts, read from the system properties. */
    class U7ProcessExecutionContext implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Set<WatchdogBatchManager.EnumAllowedMatchType> allowedMatchTypes;

        public U7ProcessExecutionContext(String allowedMatchTypes) {
            this.allowedMatchTypes = WatchdogBatchManager.EnumAllowedMatchType.parse(allowedMatchTypes);
        }

        public Set<WatchdogBatchManager.EnumAllowedMatchType> getAllowedMatchTypes() {
            return allowedMatchTypes;
        }
    }
}
