/*
 * Local EJB business interface of the U6 process, which handles one real-estate matching group by
 * id. It also holds the enums and context the process works with: the business scenarios, the
 * automatic actions allowed on collaterals and on third-party pledge removal, and the allowed
 * match types, parsed once from two strings.
 */
package cz.talberia.colmanapi.watchdog;

import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager.BatchJobExitCode;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.io.Serializable;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code WatchdogU6ProcessManagerBean}.
 */
@Local
public interface WatchdogU6ProcessManager {

    BatchJobExitCode processRealEstateMatchingGroup(Long realEstateMatchingGroupId, MethodExecutionContext executionContext) throws Exception;

    /** Business scenario of a U6 event, chosen by the rule "CalculateBusinessScenario". */
    enum EnumU6BusinessScenario {
        PLEDGE_CREATION_FOR_CESKA,
        REMOVAL_TPP,
        OTHER_RE_JPV,
        AUTOMATIC_ERASURE_OF_ITEMS
    }

    /** What the rule lets the pledge creation do with the collaterals of a group. */
    enum EnumU6CollateralAutomaticAction {
        /**
         * Each constant fixes two flags, update and activate, and UPDATE_AND_ACTIVATE is the only
         * one with activation enabled.
         */
        UPDATE(true, false),
        UPDATE_AND_ACTIVATE(true, true),
        NONE(false, false);

        private final boolean updateEnabled;
        private final boolean activateEnabled;

        EnumU6CollateralAutomaticAction(boolean updateEnabled, boolean activateEnabled) {
            this.updateEnabled = updateEnabled;
            this.activateEnabled = activateEnabled;
        }

        public boolean isUpdateEnabled() {
            return updateEnabled;
        }

        public boolean isActivateEnabled() {
            return activateEnabled;
        }

        /**
         * True only when both flags are off, which among the three constants is NONE alone; UPDATE
         * gives (true, false) and so returns false.
         */
        public boolean isActionDisabled() {
            return !updateEnabled && !activateEnabled;
        }
    }

    /** What the rule lets the removal of a third-party pledge do. */
    enum EnumU6RemovalOfTPPAutomaticAction {
        TERMINATION,
        NONE;

        /**
         * Enum constants are singletons, so this identity check makes TERMINATION the only value
         * that enables termination.
         */
        public boolean isTPPTerminationEnabled() {
            return this == TERMINATION;
        }
    }

    /** The match types each U6 process accepts, read from the system properties. */
    class U6ProcessExecutionContext implements Serializable {
        /**
         * Fixed serial version id of this Serializable context.
         */
        private static final long serialVersionUID = 1L;

        private final Set<WatchdogBatchManager.EnumAllowedMatchType> removalOfTPPAllowedMatchTypes;
        private final Set<WatchdogBatchManager.EnumAllowedMatchType> insCSPledgeAllowedMatchTypes;

        /**
         * Both strings go through the same EnumAllowedMatchType.parse once, at construction; the
         * resulting sets are held in final fields and handed out as they are by the getters.
         */
        public U6ProcessExecutionContext(String removalOfTPPAllowedMatchTypes, String insCSPledgeAllowedMatchTypes) {
            this.removalOfTPPAllowedMatchTypes = WatchdogBatchManager.EnumAllowedMatchType.parse(removalOfTPPAllowedMatchTypes);
            this.insCSPledgeAllowedMatchTypes = WatchdogBatchManager.EnumAllowedMatchType.parse(insCSPledgeAllowedMatchTypes);
        }

        public Set<WatchdogBatchManager.EnumAllowedMatchType> getRemovalOfTPPAllowedMatchTypes() {
            return removalOfTPPAllowedMatchTypes;
        }

        public Set<WatchdogBatchManager.EnumAllowedMatchType> getInsCSPledgeAllowedMatchTypes() {
            return insCSPledgeAllowedMatchTypes;
        }
    }
}
