/*
 * Local EJB contract for watchdog batch processing, together with the small types its results and
 * settings use. The methods hand out Guava predicates over partner matches, collaterals and
 * functional-unit matches, and run stored procedures and batch steps that report a batch-job exit
 * code. They also compute segments, perfect-match decisions and groupings of collaterals by
 * agreement number. The nested enums describe match quality, accepted match types parsed from a
 * delimited string, client segments with a comparator that ranks segment names, and per-collateral
 * outcomes. ExecutionResult gathers those outcomes into three sets plus a failure flag for the
 * whole action, and CollGroupByAgrNumberResult carries the grouping.
 */
package cz.talberia.colmanapi.watchdog;

import com.google.common.base.Predicate;

import cz.talberia.colman.model.AbstractCollateral;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.watchdog.FunctionalUnitMatch;
import cz.talberia.colman.model.watchdog.WatchdogAbstractRealEstate;
import cz.talberia.colman.model.watchdog.WatchdogPartnerMatch;
import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code WatchdogBatchManagerBean}.
 */
@Local
public interface WatchdogBatchManager {

    /**
     * The predicate getters return com.google.common.base.Predicate, the same type the
     * calculateSegmentForMatchingGroup overloads and the grouping overload take in their lists.
     */
    Predicate<WatchdogPartnerMatch> getWdPartnerMatchWithNoneMatchQltyPred();

    Predicate<WatchdogPartnerMatch> getWdPartnerMatchWithOneOrMoreMatchQltyPred();

    Predicate<Collateral> getNonTerminatedCollateralPred();

    Predicate<FunctionalUnitMatch> getFunctionalUnitPerfectMatchPred();

    Predicate<Collateral> getApprovedCollateralPred();

    Predicate<AbstractCollateral> getApprovedAbstractCollateralPred();

    /**
     * abortAfterFailureCount is an int limit that processRealEstateMatchingGroup also takes.
     */
    void callStoredProcedure(String procedureName, int abortAfterFailureCount);

    CSBatchExecutionLogManager.BatchJobExitCode processRealEstateMatchingGroup(int abortAfterFailureCount);

    CSBatchExecutionLogManager.BatchJobExitCode processNotificationMessages();

    /**
     * Declares a plain Exception, so callers must catch or rethrow it.
     */
    void generateTechnicalKey(Long realEstateId, MethodExecutionContext executionContext) throws Exception;

    void calculateSegmentForMatchingGroup(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup, Set<FunctionalUnitMatch> functionalUnitMatches, List<Predicate<FunctionalUnitMatch>> functionalUnitMatchPredicates, List<Predicate<Collateral>> collateralPredicates, List<Predicate<AbstractCollateral>> abstractCollateralPredicates);

    /**
     * Same as the five-argument overload, without the list of functional-unit match predicates.
     */
    void calculateSegmentForMatchingGroup(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup, Set<FunctionalUnitMatch> functionalUnitMatches, List<Predicate<Collateral>> collateralPredicates, List<Predicate<AbstractCollateral>> abstractCollateralPredicates);

    void setPartOfPerfectMatch(Set<FunctionalUnitMatch> matchedFunctionalUnits, Boolean value);

    /**
     * Takes four BigDecimal ratios: one in total and one within the set, each also in a BUN form.
     */
    boolean isPerfectMatch(Set<AbstractCollateral> abstractCollaterals, Set<WatchdogAbstractRealEstate> watchdogRealEstates, BigDecimal configRatioOfMatchedRealEstatesInTotal, BigDecimal configRatioOfMatchedRealEstatesInTotalBUN, BigDecimal configRatioOfMatchedRealEstatesWithinTheSet, BigDecimal configRatioOfMatchedRealEstatesWithinTheSetBUN);

    CollGroupByAgrNumberResult getCollateralGroupByAgreementNumber(Set<FunctionalUnitMatch> functionalUnitMatches);

    /**
     * Overload that also takes abstract-collateral predicates; the one-argument form takes none.
     */
    CollGroupByAgrNumberResult getCollateralGroupByAgreementNumber(Set<FunctionalUnitMatch> functionalUnitMatches, List<Predicate<AbstractCollateral>> abstractCollateralPredicates);

    /**
     * The U6 form takes two result values (pledge update and pledge activation), and the U7 form
     * takes one (register seal date).
     */
    void setFunctionUnitMatchResultForAllU6Collaterals(Set<FunctionalUnitMatch> functionalUnitMatchSet, FunctionalUnitMatch.Result pledgeUpdateResult, FunctionalUnitMatch.Result pledgeActivationResult, Set<AbstractCollateral> abstractCollaterals);

    void setFunctionUnitMatchResultForAllU7Collaterals(Set<FunctionalUnitMatch> functionalUnitMatchSet, FunctionalUnitMatch.Result registerSealDateResult, Set<AbstractCollateral> abstractCollaterals);

    String getDisplayNameCZ(String codeBaseCode, String codeElmentCode);

    String getDescDisplayNameCZ(String codeBaseCode, String codeElmentCode, String descCodeBaseCode);

    /** How many partners a watchdog partner was matched to. */
    enum EnumMatchQuality {
        NONE,
        ONE,
        MORE;

        /** True when at least one partner was matched. */
        public boolean hasMatch() {
            return this != NONE;
        }
    }

    /** Match qualities of a functional-unit match that a process may be configured to accept. */
    enum EnumAllowedMatchType {
        ONE,
        MORE;

        /**
         * Parses a comma or semicolon separated list of names, blanks ignored. A name that is no
         * constant throws IllegalArgumentException.
         */
        public static Set<EnumAllowedMatchType> parse(String names) {
            // EnumSet yields constants in declaration order whatever the input order, and repeats
            // collapse: "MORE; ONE,ONE" gives [ONE, MORE].
            Set<EnumAllowedMatchType> result = EnumSet.noneOf(EnumAllowedMatchType.class);
            if (names != null) {
                // The regex splits on either delimiter, so mixed separators work; null or an empty
                // string yields an empty set.
                for (String name : names.split("[,;]")) {
                    if (!name.trim().isEmpty()) {
                        // Names are trimmed, so " ONE " is accepted, but valueOf is
                        // case-sensitive, so "one" throws.
                        result.add(valueOf(name.trim()));
                    }
                }
            }
            return result;
        }
    }

    /** Client segments, from the most significant to the least. */
    enum EnumClientCategory {
        CORPORATE,
        MSE,
        RETAIL,
        UNKNOWN;

        /**
         * Orders segment names from the most significant to the least. Names that are no
         * constant come after all constants, in natural order.
         */
        public static class U6ClientSegmentComparator implements Comparator<String>, Serializable {
            private static final long serialVersionUID = 1L;

            @Override
            public int compare(String o1, String o2) {
                // Rank is the constant's ordinal, matched case-insensitively, so "retail" ranks 2
                // and sorts after "mse", which ranks 1.
                int r = Integer.compare(rank(o1), rank(o2));
                if (r != 0) {
                    return r;
                }
                // Reached only for equal ranks. Null gets the same rank as any unknown name, and
                // this step places it after every unknown non-null name; two nulls compare equal.
                if (o1 == null || o2 == null) {
                    return o1 == null ? (o2 == null ? 0 : 1) : -1;
                }
                // Names of equal rank compare case-sensitively, so "RETAIL" sorts before "Retail":
                // 'E' (69) comes before 'e' (101).
                return o1.compareTo(o2);
            }

            /**
             * equalsIgnoreCase returns false for null, so null and unrecognized names fall through
             * to values().length, which is 4, one past UNKNOWN at 3.
             */
            private static int rank(String name) {
                for (EnumClientCategory category : values()) {
                    if (category.name().equalsIgnoreCase(name)) {
                        return category.ordinal();
                    }
                }
                return values().length;
            }
        }
    }

    /** Outcome of an automatic action on a matching group or on one collateral. */
    enum EnumExecutionResult {
        /**
         * ExecutionResult.add gives only Successful and Disabled their own sets; Failed and
         * Invalid both go to the failed set.
         */
        Successful,
        Failed,
        Disabled,
        Invalid
    }

    /**
     * Collects the collaterals an automatic action succeeded, failed or was disabled on, and
     * whether the action failed as a whole.
     */
    class ExecutionResult implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String description;
        /**
         * Each LinkedHashSet keeps insertion order and ignores a collateral added twice, but
         * nothing stops the same collateral from sitting in more than one of the three sets.
         */
        private final Set<AbstractCollateral> sucessfullCollaterals = new LinkedHashSet<AbstractCollateral>();
        private final Set<AbstractCollateral> failedCollaterals = new LinkedHashSet<AbstractCollateral>();
        private final Set<AbstractCollateral> disabledCollaterals = new LinkedHashSet<AbstractCollateral>();
        /**
         * Set only by addFailed and never cleared, so a failure can be recorded even when no
         * collateral is named.
         */
        private boolean failed;

        public ExecutionResult(String description) {
            this.description = description;
        }

        public void add(EnumExecutionResult result, AbstractCollateral collateral) {
            // A null result throws NullPointerException from the switch.
            switch (result) {
                case Successful:
                    sucessfullCollaterals.add(collateral);
                    break;
                case Disabled:
                    disabledCollaterals.add(collateral);
                    break;
                default:
                    // Failed and Invalid both land here, so hasFailed and getResultAsString report
                    // an Invalid outcome as Failed.
                    failedCollaterals.add(collateral);
                    break;
            }
        }

        public void add(EnumExecutionResult result, Collection<? extends AbstractCollateral> collaterals) {
            for (AbstractCollateral collateral : collaterals) {
                // Applies the same outcome to each element in iteration order; an empty collection
                // changes nothing.
                add(result, collateral);
            }
        }

        /** Marks the action failed as a whole, with no collateral to name. */
        public void addFailed() {
            failed = true;
        }

        public boolean hasFailed() {
            // The flag or any failed collateral marks the whole result as failed, even when other
            // collaterals succeeded.
            return failed || !failedCollaterals.isEmpty();
        }

        public boolean containsCollaterals() {
            return !sucessfullCollaterals.isEmpty() || !failedCollaterals.isEmpty() || !disabledCollaterals.isEmpty();
        }

        /** True when no collateral was touched and nothing failed. */
        public boolean isNotExecuted() {
            // Differs from !containsCollaterals() only by the flag: after addFailed() alone,
            // containsCollaterals is false and isNotExecuted is also false.
            return !containsCollaterals() && !failed;
        }

        public Set<AbstractCollateral> getSucessfullCollaterals() {
            return sucessfullCollaterals;
        }

        public Set<AbstractCollateral> getFailedCollaterals() {
            return failedCollaterals;
        }

        public Set<AbstractCollateral> getDisabledCollaterals() {
            return disabledCollaterals;
        }

        public String getDescription() {
            return description;
        }

        /**
         * The worst outcome present: Failed, then Disabled, then Successful; empty when nothing
         * was executed.
         */
        public String getResultAsString() {
            // The order of the checks sets the priority: one failed and five successful
            // collaterals give "Failed", and one disabled and five successful give "Disabled".
            // addFailed alone also gives "Failed".
            if (hasFailed()) {
                return EnumExecutionResult.Failed.name();
            }
            if (!disabledCollaterals.isEmpty()) {
                return EnumExecutionResult.Disabled.name();
            }
            if (!sucessfullCollaterals.isEmpty()) {
                return EnumExecutionResult.Successful.name();
            }
            // Reached only when all three sets are empty and the flag is unset, the same case
            // isNotExecuted reports.
            return "";
        }

        @Override
        public String toString() {
            // When nothing was executed, the text ends in ": " followed by an empty result.
            return description + ": " + getResultAsString();
        }
    }

    /**
     * Abstract collaterals of functional-unit matches grouped by agreement number, with the
     * matches that gave a collateral and those that gave none.
     */
    class CollGroupByAgrNumberResult implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The constructor stores the given references and the getters return those same objects,
         * so changes made to them show in this result.
         */
        private final Map<String, Set<AbstractCollateral>> collGroupByAgrNumberMap;
        private final Set<FunctionalUnitMatch> resultFunctionalUnitMatches;
        private final Set<FunctionalUnitMatch> removedFunctionalUnitMatches;

        public CollGroupByAgrNumberResult(Map<String, Set<AbstractCollateral>> collGroupByAgrNumberMap,
                Set<FunctionalUnitMatch> resultFunctionalUnitMatches, Set<FunctionalUnitMatch> removedFunctionalUnitMatches) {
            this.collGroupByAgrNumberMap = collGroupByAgrNumberMap;
            this.resultFunctionalUnitMatches = resultFunctionalUnitMatches;
            this.removedFunctionalUnitMatches = removedFunctionalUnitMatches;
        }

        public Map<String, Set<AbstractCollateral>> getCollGroupByAgrNumberMap() {
            return collGroupByAgrNumberMap;
        }

        public Set<FunctionalUnitMatch> getResultFunctionalUnitMatches() {
            return resultFunctionalUnitMatches;
        }

        public Set<FunctionalUnitMatch> getRemovedFunctionalUnitMatches() {
            return removedFunctionalUnitMatches;
        }
    }
}
