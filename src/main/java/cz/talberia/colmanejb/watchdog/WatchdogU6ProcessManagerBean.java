/*
 * Processes one watchdog real-estate matching group per call. It fires a rule that sets the
 * cadastre event's use case, and only for "U6" fires a second rule that sets a business scenario,
 * then dispatches to one of four handlers; any other scenario does nothing. Pledge creation
 * updates and activates collaterals only when exactly one agreement group is a perfect match.
 * Third-party-pledge removal terminates the single active pledge held by the matched partner on
 * each unit. Automatic erasure terminates collaterals and deletes pledgers, providers and asset
 * items that the printed pledge records fully cover. Thresholds and allowed match types load on
 * the first call and stay in instance fields, as does the per-call system date.
 */
package cz.talberia.colmanejb.watchdog;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.AbstractCollateral;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.OtherAgreement;
import cz.talberia.colman.model.collateralsandassets.OtherAgreementGen;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.partner.RealEstatePledgerGen;
import cz.talberia.colman.model.watchdog.CadastreEvent;
import cz.talberia.colman.model.watchdog.FunctionalUnitMatch;
import cz.talberia.colman.model.watchdog.FunctionalUnitMatch.Result;
import cz.talberia.colman.model.watchdog.RealEstateOtherLegalRelationship;
import cz.talberia.colman.model.watchdog.WatchdogOrganization;
import cz.talberia.colman.model.watchdog.WatchdogPartner;
import cz.talberia.colman.model.watchdog.WatchdogPartnerMatch;
import cz.talberia.colman.model.watchdog.WatchdogPerson;
import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager.BatchJobExitCode;
import cz.talberia.colmanapi.batch.CollateralTerminationBatchManager;
import cz.talberia.colmanapi.codetablemap.CodeTableMapManager;
import cz.talberia.colmanapi.documents.ELNNVManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.watchdog.WatchdogBatchManager;
import cz.talberia.colmanapi.watchdog.WatchdogBatchManager.CollGroupByAgrNumberResult;
import cz.talberia.colmanapi.watchdog.WatchdogBatchManager.EnumAllowedMatchType;
import cz.talberia.colmanapi.watchdog.WatchdogBatchManager.EnumExecutionResult;
import cz.talberia.colmanapi.watchdog.WatchdogBatchManager.EnumMatchQuality;
import cz.talberia.colmanapi.watchdog.WatchdogBatchManager.ExecutionResult;
import cz.talberia.colmanapi.watchdog.WatchdogNotificationManager;
import cz.talberia.colmanapi.watchdog.WatchdogU6ProcessManager;
import cz.talberia.colmanejb.batch.CSBatchManagerBean;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;
import cz.talberia.colmanejb.util.RealEstatePledgerUtils;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyManagerUtil;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.rule.WebdpRule.RuleFiringContext;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances are pooled, so each instance loads its ratio and match-type fields once, on its first
 * call, and reuses them; systemDate is reset at the start of every call because the predicates and
 * termination code read it.
 */
@Stateless
public class WatchdogU6ProcessManagerBean extends CSBatchManagerBean implements WatchdogU6ProcessManager {

    private static final Logger logger = LoggerFactory.getLogger(WatchdogU6ProcessManagerBean.class);

    /**
     * Prefix of the code table used to turn a cadastre site code into a display name. The site
     * code comes from the last three characters of the procedure number.
     */
    private static final String CADASTRE_SITE_CODE_BASE = "CBCOL_CadastreSite";

    /**
     * Names of system properties listing the match qualities each scenario accepts. initConfig
     * passes their raw string values to U6ProcessExecutionContext, which the two match-type
     * predicates query.
     */
    private static final String U6_REMOVAL_OF_TPP_ALLOWED_MATCH_TYPES = "U6RemovalOfTPPAllowedMatchTypes";
    private static final String U6_INS_CS_PLEDGE_ALLOWED_MATCH_TYPES = "U6InsCSPledgeAllowedMatchTypes";

    /**
     * Names of the four integer thresholds that processPledgeForCS passes to isPerfectMatch. Two
     * apply within one collateral set and two apply in total, each with a separate BUN variant.
     */
    private static final String RATIO_OF_MATCHED_RE_WITHIN_TS_PARAM = "U6RatioOfMatchedRealEstatesWithinTheSet";
    private static final String RATIO_OF_MATCHED_RE_WITHIN_TS_BUN_PARAM = "U6RatioOfMatchedRealEstatesWithinTheSetBUN";
    private static final String RATIO_OF_MATCHED_RE_TOTAL_PARAM = "U6RatioOfMatchedRealEstatesInTotal";
    private static final String RATIO_OF_MATCHED_RE_TOTAL_BUN_PARAM = "U6RatioOfMatchedRealEstatesInTotalBUN";

    /**
     * Rule ids fired against the matching group. Each rule writes its answer back onto the entity
     * (businessScenario or automaticAction), and the code reads that field right after firing.
     */
    private static final String U6_CALC_BUSINESS_SCENARIO_RULE_ID = "CalculateBusinessScenario";
    private static final String U6_REMOVE_OF_TPP_ACTION_AUTOMATIC_RULE_ID = "U6RemovalOfTPPAutomaticAction";
    private static final String U6_CS_PLEDGE_AUTOMATIC_ACTION_RULE_ID = "U6PledgeCreationForCSAutomaticAction";

    @EJB
    private CrudManager crudManager;

    @EJB
    private RuleExecutor ruleExecutor;

    @EJB
    private WatchdogNotificationManager watchdogNotificationManager;

    @EJB
    private WatchdogBatchManager watchdogBatchManager;

    @EJB
    protected SystemPropertyManager systemPropertyManager;

    @EJB
    protected CodeTableMapManager codeTableMapManager;

    @EJB
    protected CollateralManager collateralManager;

    @EJB
    private ELNNVManager elnnvManager;

    @EJB
    private FunctionalUnitManager functionalUnitManager;

    @EJB
    private CollateralAssetItemManager assetItemManager;

    @EJB
    private CollateralTerminationBatchManager collateralTerminationBatchManager;

    @EJB
    protected WatchdogCollateralManager wdCollateralManager;

    /**
     * Read by activeThirdPartyPledgePred, terminateTPP and activateOtherAgreeement, so it must be
     * set before any of them runs within a call.
     */
    private Date systemDate;

    /**
     * Stays null until initConfig runs, so both match-type predicates may only be applied after
     * processRealEstateMatchingGroup has loaded the configuration.
     */
    private U6ProcessExecutionContext u6ProcessExecutionContext;
    /**
     * Set only as the last step of initConfig. If reading a property throws, the flag stays false
     * and the next call tries again.
     */
    private boolean isConfigInited = false;

    private BigDecimal ratioOfMatchedRealEstatesWithinTheSet;
    private BigDecimal ratioOfMatchedRealEstatesWithinTheSetBUN;
    private BigDecimal ratioOfMatchedRealEstatesInTotal;
    private BigDecimal ratioOfMatchedRealEstatesInTotalBUN;

    @PostConstruct
    public void init() {
        // The system date is captured when the container creates this pooled instance and is
        // refreshed at the start of every call, for pledge activity checks, termination and
        // default validFrom.
        this.systemDate = getSystemDate();
    }

    /**
     * Each threshold is read as an integer and wrapped without scaling, so a property value of 80
     * becomes BigDecimal 80 with scale 0. These four values and the match-type context are then
     * shared by every later call on this instance.
     */
    private void initConfig() {
        this.ratioOfMatchedRealEstatesWithinTheSet = BigDecimal.valueOf(SystemPropertyManagerUtil.getSystemPropertyValueAsInteger(systemPropertyManager
                .getSystemProperty("cscollateral", "Watchdog", RATIO_OF_MATCHED_RE_WITHIN_TS_PARAM)));
        this.ratioOfMatchedRealEstatesWithinTheSetBUN = BigDecimal.valueOf(SystemPropertyManagerUtil.getSystemPropertyValueAsInteger(systemPropertyManager
                .getSystemProperty("cscollateral", "Watchdog", RATIO_OF_MATCHED_RE_WITHIN_TS_BUN_PARAM)));
        this.ratioOfMatchedRealEstatesInTotal = BigDecimal.valueOf(SystemPropertyManagerUtil.getSystemPropertyValueAsInteger(systemPropertyManager
                .getSystemProperty("cscollateral", "Watchdog", RATIO_OF_MATCHED_RE_TOTAL_PARAM)));
        this.ratioOfMatchedRealEstatesInTotalBUN = BigDecimal.valueOf(SystemPropertyManagerUtil.getSystemPropertyValueAsInteger(systemPropertyManager
                .getSystemProperty("cscollateral", "Watchdog", RATIO_OF_MATCHED_RE_TOTAL_BUN_PARAM)));

        // The two match-type strings are handed over unparsed; U6ProcessExecutionContext turns
        // them into the sets of EnumAllowedMatchType that the predicates check.
        u6ProcessExecutionContext = new U6ProcessExecutionContext(
                systemPropertyManager.getPropertyValueAsString("cscollateral", "Watchdog", U6_REMOVAL_OF_TPP_ALLOWED_MATCH_TYPES),
                systemPropertyManager.getPropertyValueAsString("cscollateral", "Watchdog", U6_INS_CS_PLEDGE_ALLOWED_MATCH_TYPES));

        this.isConfigInited = true;
    }


    /** Spolecny predikat pro kontrolu zda pledge je jeste stale platny */
    private Predicate<ThirdPartyPledge> activeThirdPartyPledgePred = new Predicate<ThirdPartyPledge>() {
        // The start is the forced effectiveness date if set, else the effectiveness date; the end
        // is validTo, or systemDate when validTo is empty. Both are cut to midnight, and the
        // pledge is active when systemDate lies between them inclusive. For example, a pledge
        // effective from yesterday is active, while one whose validTo was yesterday is not. If
        // neither effectiveness date is set, DateUtils.truncate throws.
        private boolean isTPPActive(ThirdPartyPledge thirdPartyPledge) {
            Date fromDate = (thirdPartyPledge.getForcedEffectivenessDate() != null) ? thirdPartyPledge.getForcedEffectivenessDate() : thirdPartyPledge
                    .getEffectivenessDate();
            Date toDate = (thirdPartyPledge.getValidTo() != null) ? thirdPartyPledge.getValidTo() : systemDate;
            fromDate = DateUtils.truncate(fromDate, Calendar.DATE);
            toDate = DateUtils.truncate(toDate, Calendar.DATE);
            return (systemDate.compareTo(fromDate) >= 0) && (systemDate.compareTo(toDate) <= 0);
        }

        @Override
        public boolean apply(ThirdPartyPledge thirdPartyPledge) {
            return isTPPActive(thirdPartyPledge);
        }

        @Override
        public String toString() {
            return "activeThirdPartyPledgePred";
        };
    };

    /**
     * Predikat pro kontrolu zda match quality je povolena pro proces pro U6 Removal of TPP
     */
    private Predicate<FunctionalUnitMatch> fuMatchAllowedForU6RemovalOfTPPPred = new Predicate<FunctionalUnitMatch>() {
        @Override
        public boolean apply(FunctionalUnitMatch functionalUnitMatch) {
            // Enum.valueOf throws when matchQuality is null or is not a constant name, so one bad
            // match aborts the whole filtering call instead of just being excluded.
            return u6ProcessExecutionContext.getRemovalOfTPPAllowedMatchTypes().contains(EnumAllowedMatchType.valueOf(functionalUnitMatch.getMatchQuality()));
        }

        @Override
        public String toString() {
            return "fuMatchAllowedForU6RemovalOfTPPPred";
        }
    };

    /**
     * Predikat pro kontrolu zda match quality je povolena pro proces pro U6 Pledge Creation for CS
     */
    private Predicate<FunctionalUnitMatch> fuMatchAllowedForU6InsCSPledgePred = new Predicate<FunctionalUnitMatch>() {
        @Override
        public boolean apply(FunctionalUnitMatch functionalUnitMatch) {
            // Same contract as the removal predicate, but checked against the allowed types
            // configured for pledge creation.
            return u6ProcessExecutionContext.getInsCSPledgeAllowedMatchTypes().contains(EnumAllowedMatchType.valueOf(functionalUnitMatch.getMatchQuality()));
        }

        @Override
        public String toString() {
            return "fuMatchAllowedForU6InsCSPledgePred";
        }
    };

    /**
     * Predikat pro kontrolu zda je modelovaci entita ve stavu approved
     */
    private Predicate<ModelingEntity> approvedModellingPred = new Predicate<ModelingEntity>() {
        @Override
        public boolean apply(ModelingEntity modelingEntity) {
            logger.debug("Modelling entity with id: " + modelingEntity.getId() + " has state: " + modelingEntity.getState());

            // Compares the state string with the enum constant's name, so the check is case
            // sensitive and a null state simply gives false.
            return ModelingEntity.State.approved.name().equals(modelingEntity.getState());
        }

        @Override
        public String toString() {
            return "approvedModellingPred";
        }
    };

    /**
     * Orders relationships by orderDateTime. The same reference compares equal; a null entry or
     * one without a date sorts before anything else. For example, with times A earlier than B, B
     * is last. Two relationships with the same time compare as 0, so a TreeSet keeps only one of
     * them; getMaxOrderDateTime reads only the date, so this does not change its result.
     */
    public static class REOtherLegalRelOrderDateTimeComparator implements Comparator<RealEstateOtherLegalRelationship> {

        @Override
        public int compare(RealEstateOtherLegalRelationship realEstateOtherLegalRelationship1, RealEstateOtherLegalRelationship realEstateOtherLegalRelationship2) {

            if (realEstateOtherLegalRelationship1 == realEstateOtherLegalRelationship2) {
                return 0;
            } else {
                if (realEstateOtherLegalRelationship1 == null || realEstateOtherLegalRelationship1.getOrderDateTime() == null) {
                    return -1;
                } else {
                    if (realEstateOtherLegalRelationship2 == null || realEstateOtherLegalRelationship2.getOrderDateTime() == null) {
                        return 1;
                    } else {
                        return (realEstateOtherLegalRelationship1.getOrderDateTime().compareTo(realEstateOtherLegalRelationship2.getOrderDateTime()));
                    }
                }
            }
        }
    }

    /**
     * Merges several results into one. From inputs that hold collaterals it copies the failed,
     * disabled and successful collaterals; from inputs that hold none it carries over only a bare
     * failure mark. An input with no collaterals and no failure adds nothing. If every input is
     * like that, the result counts as not executed, which processPledgeForCS turns into Disabled.
     */
    private ExecutionResult calculateExecutionResult(ExecutionResult... executionResults) {
        ExecutionResult finalExecutionResult = new ExecutionResult("Calculated execution result");

        for (ExecutionResult executionResult : executionResults) {
            if (executionResult.containsCollaterals()) {
                if (CollectionUtils.isNotEmpty(executionResult.getFailedCollaterals())) {
                    finalExecutionResult.add(EnumExecutionResult.Failed, executionResult.getFailedCollaterals());
                }

                if (CollectionUtils.isNotEmpty(executionResult.getDisabledCollaterals())) {
                    finalExecutionResult.add(EnumExecutionResult.Disabled, executionResult.getDisabledCollaterals());
                }

                if (CollectionUtils.isNotEmpty(executionResult.getSucessfullCollaterals())) {
                    finalExecutionResult.add(EnumExecutionResult.Successful, executionResult.getSucessfullCollaterals());
                }

            } else {
                if (executionResult.hasFailed()) {
                    finalExecutionResult.addFailed();
                }
            }
        }

        return finalExecutionResult;
    }

    /**
     * Builds a rule context from the given execution context and fires the rule on the entity.
     * Every caller here ignores the returned value and reads the fields the rule set on the entity
     * passed in.
     */
    private AuditedEntity<?> fireRule(MethodExecutionContext executionContext, String ruleId, AuditedEntity<?> entity) {
        RuleFiringContext ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);
        return ((AuditedEntity<?>) ruleExecutor.fireRule(ruleId, entity, ruleFiringContext));
    }

    /**
     * Outcomes depend on how many agreement-number groups the allowed matches produce. With none,
     * both results fail and the group gets NONE. With one that is a perfect match, the group gets
     * ONE and its collaterals are updated and activated. With one that is not a perfect match,
     * everything is marked FAILED and the group gets NONE. With several, everything is marked
     * FAILED and the group gets MORE. In every branch the group's execution result is set and a
     * notification is sent.
     */
    private void processPledgeForCS(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup) {
        Set<FunctionalUnitMatch> matchedFunctionalUnits = watchdogRealEstateMatchingGroup.getMatchedFunctionalUnits();
        // Only matches whose quality is configured as allowed for pledge creation take part in
        // grouping, segment calculation and result marking. The full set is still used at the end
        // to flag each match.
        Set<FunctionalUnitMatch> matchedFunctionalUnitsWithAllowedMatchTypes = Sets.newHashSet(Iterables.filter(matchedFunctionalUnits,
                fuMatchAllowedForU6InsCSPledgePred));
        CollGroupByAgrNumberResult collGroupByAgrNumberResult = watchdogBatchManager.getCollateralGroupByAgreementNumber(matchedFunctionalUnitsWithAllowedMatchTypes);

        // The segment is first computed over all allowed matches, counting only approved
        // collaterals. In the perfect-match branch it is recomputed over the narrower set of
        // matches that were actually grouped.
        watchdogBatchManager.calculateSegmentForMatchingGroup(watchdogRealEstateMatchingGroup, matchedFunctionalUnitsWithAllowedMatchTypes,
                Lists.newArrayList(new Predicate[] { Predicates.alwaysTrue() }),
                Lists.newArrayList(new Predicate[] { watchdogBatchManager.getApprovedAbstractCollateralPred() }));

        ExecutionResult updateExecutionResult = new ExecutionResult("Pledge creation for Ceska (update) on WatchdogRealEstateMatchingGroup with id: " + watchdogRealEstateMatchingGroup.getId());
        ExecutionResult activateExecutionResult = new ExecutionResult("Pledge creation for Ceska (activate) on WatchdogRealEstateMatchingGroup with id: " + watchdogRealEstateMatchingGroup.getId());

        logger.debug("Number of collateral sets with same agreement number is: " + collGroupByAgrNumberResult.getCollGroupByAgrNumberMap().size());

        // No collateral set shares an agreement number with the matches, so there is nothing to
        // update. Both results fail, which makes the final result Failed rather than Disabled.
        if (collGroupByAgrNumberResult.getCollGroupByAgrNumberMap().isEmpty()) {
            updateExecutionResult.addFailed();
            activateExecutionResult.addFailed();

            watchdogRealEstateMatchingGroup.setCandidatesForPerfectMatch(EnumMatchQuality.NONE.name());

        } else if (collGroupByAgrNumberResult.getCollGroupByAgrNumberMap().size() == 1) {
            // Exactly one map entry exists here, so the first entry is the only group of
            // collaterals.
            Set<AbstractCollateral> abstractCollaterals = collGroupByAgrNumberResult.getCollGroupByAgrNumberMap().entrySet().iterator().next().getValue();
            if (watchdogBatchManager.isPerfectMatch(abstractCollaterals, watchdogRealEstateMatchingGroup.getRealEstates(), ratioOfMatchedRealEstatesInTotal, ratioOfMatchedRealEstatesInTotalBUN,
                    ratioOfMatchedRealEstatesWithinTheSet, ratioOfMatchedRealEstatesWithinTheSetBUN)) {
                logger.debug("Perfect match found for WatchdogRealEstateMatchingGroup with id: " + watchdogRealEstateMatchingGroup.getId());

                watchdogRealEstateMatchingGroup.setCandidatesForPerfectMatch(EnumMatchQuality.ONE.name());
                // Only the matches the grouping returned are marked as part of the perfect match,
                // not every allowed match.
                watchdogBatchManager.setPartOfPerfectMatch(collGroupByAgrNumberResult.getResultFunctionalUnitMatches(), Boolean.TRUE);
                watchdogBatchManager.calculateSegmentForMatchingGroup(watchdogRealEstateMatchingGroup, collGroupByAgrNumberResult.getResultFunctionalUnitMatches(),
                        Lists.newArrayList(new Predicate[] { Predicates.alwaysTrue() }), Lists.newArrayList(new Predicate[] { watchdogBatchManager.getApprovedAbstractCollateralPred() }));

                updateAndActivateCollateral(watchdogRealEstateMatchingGroup, abstractCollaterals, updateExecutionResult, activateExecutionResult);

                // The first three calls record the update outcome and the last three record the
                // activation outcome. Each call covers only the collaterals that ended in that
                // state. Collaterals that appear in no list get no result from these calls.
                watchdogBatchManager.setFunctionUnitMatchResultForAllU6Collaterals(matchedFunctionalUnitsWithAllowedMatchTypes, FunctionalUnitMatch.Result.DONE, null,
                        updateExecutionResult.getSucessfullCollaterals());
                watchdogBatchManager.setFunctionUnitMatchResultForAllU6Collaterals(matchedFunctionalUnitsWithAllowedMatchTypes, FunctionalUnitMatch.Result.FAILED, null,
                        updateExecutionResult.getFailedCollaterals());
                watchdogBatchManager.setFunctionUnitMatchResultForAllU6Collaterals(matchedFunctionalUnitsWithAllowedMatchTypes, FunctionalUnitMatch.Result.DISABLED, null,
                        updateExecutionResult.getDisabledCollaterals());
                watchdogBatchManager.setFunctionUnitMatchResultForAllU6Collaterals(matchedFunctionalUnitsWithAllowedMatchTypes, null, FunctionalUnitMatch.Result.DONE,
                        activateExecutionResult.getSucessfullCollaterals());
                watchdogBatchManager.setFunctionUnitMatchResultForAllU6Collaterals(matchedFunctionalUnitsWithAllowedMatchTypes, null, FunctionalUnitMatch.Result.FAILED,
                        activateExecutionResult.getFailedCollaterals());
                watchdogBatchManager.setFunctionUnitMatchResultForAllU6Collaterals(matchedFunctionalUnitsWithAllowedMatchTypes, null, FunctionalUnitMatch.Result.DISABLED,
                        activateExecutionResult.getDisabledCollaterals());
            } else {
                // The grouping is unambiguous but below the ratio thresholds. The group's
                // collaterals get FAILED for both update and activation, and nothing is changed on
                // the collaterals themselves.
                updateExecutionResult.addFailed();
                activateExecutionResult.addFailed();

                for (Set<AbstractCollateral> collaterals : collGroupByAgrNumberResult.getCollGroupByAgrNumberMap().values()) {
                    watchdogBatchManager.setFunctionUnitMatchResultForAllU6Collaterals(matchedFunctionalUnitsWithAllowedMatchTypes, FunctionalUnitMatch.Result.FAILED,
                            FunctionalUnitMatch.Result.FAILED, collaterals);
                }

                watchdogRealEstateMatchingGroup.setCandidatesForPerfectMatch(EnumMatchQuality.NONE.name());
            }

        } else {
            // Several agreement numbers compete, so no single collateral set can be chosen. All of
            // them are marked FAILED on both sides.
            updateExecutionResult.addFailed();
            activateExecutionResult.addFailed();

            for (Set<AbstractCollateral> collaterals : collGroupByAgrNumberResult.getCollGroupByAgrNumberMap().values()) {
                watchdogBatchManager.setFunctionUnitMatchResultForAllU6Collaterals(matchedFunctionalUnitsWithAllowedMatchTypes, FunctionalUnitMatch.Result.FAILED,
                        FunctionalUnitMatch.Result.FAILED, collaterals);
            }

            watchdogRealEstateMatchingGroup.setCandidatesForPerfectMatch(EnumMatchQuality.MORE.name());
        }

        // Merges the two results, so a failure in either update or activation shows up in the
        // group's execution result string.
        ExecutionResult finalExecutionResult = calculateExecutionResult(updateExecutionResult, activateExecutionResult);
        logger.debug("finalExecutionResult: " + finalExecutionResult.getResultAsString());

        // If nothing was executed, the group is stored as Disabled instead of an empty result
        // string.
        if (finalExecutionResult.isNotExecuted()) {
            watchdogRealEstateMatchingGroup.setExecutionResult(EnumExecutionResult.Disabled.name());
        } else {
            watchdogRealEstateMatchingGroup.setExecutionResult(finalExecutionResult.getResultAsString());
        }

        logger.debug("Execution result is: " + watchdogRealEstateMatchingGroup.getExecutionResult());

        // Every matched unit, including those filtered out at the start, is flagged with whether
        // its quality was allowed, so filtered matches are marked false.
        for (FunctionalUnitMatch match : matchedFunctionalUnits) {
            match.setMatchQualityAllowedForProcessU6PledgeCreationForCesca(matchedFunctionalUnitsWithAllowedMatchTypes.contains(match));
        }

        watchdogNotificationManager.sendU6CeationOfPledgeNotification(watchdogRealEstateMatchingGroup);
    }

    /**
     * Only Collateral and OtherAgreement are saved. An abstract collateral of any other subtype is
     * left unsaved, although updateAbstractCollateral still reports it as successful.
     */
    private void saveAbstractCollateral(AbstractCollateral abstractCollateral) {
        if (abstractCollateral instanceof Collateral) {
            Collateral collateral = (Collateral) abstractCollateral;
            save(collateral, getMethodExecutionContext());
        }

        if (abstractCollateral instanceof OtherAgreement) {
            OtherAgreement otherAgreement = (OtherAgreement) abstractCollateral;
            save(otherAgreement, getMethodExecutionContext());
        }
    }

    /**
     * Fills only fields that are still empty, using data from the group's cadastre event, then
     * saves. Any exception, including a missing event, message or procedure, or a group with no
     * relationship changes, is logged and recorded as Failed for this collateral. The other
     * collaterals in the set are still processed.
     */
    private EnumExecutionResult updateAbstractCollateral(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup, AbstractCollateral abstractCollateral, ExecutionResult executionResult) {
        logger.debug("Update of abstract collateral with id: " + abstractCollateral.getId());
        EnumExecutionResult operationResult = null;

        try {
            // The procedure number is used twice: its last three characters pick the registrar
            // display name, and the whole number becomes the pledge registrar entry number.
            String cadastreProcedureNumber = watchdogRealEstateMatchingGroup.getCadastreEvent().getMessage().getCadastreProcedure().getCadastreProcedureNumber();
            // Throws NoSuchElementException when the event has no relationship changes; the catch
            // below turns that into Failed.
            Date maxOrderDateTime = getMaxOrderDateTime(watchdogRealEstateMatchingGroup);

            if (abstractCollateral instanceof Collateral) {
                Collateral collateral = (Collateral) abstractCollateral;

                if (collateral.getEffectivenessDate() == null) {
                    collateral.setEffectivenessDate(maxOrderDateTime);
                }

                if (collateral.getLienCreatedInfoDate() == null) {
                    collateral.setLienCreatedInfoDate(new Date());
                }

                // A registrar name that is empty or equal to "KATASTR" in any case is replaced by
                // a code-table display name. The code is the last three characters with leading
                // zeros removed; for example, a number ending in "007" gives "7", and one ending
                // in "120" gives "120".
                if ("KATASTR".equalsIgnoreCase(collateral.getPledgeRegistrarName()) || StringUtils.isEmpty(collateral.getPledgeRegistrarName())) {
                    String pledgeRegistrarName = watchdogBatchManager.getDisplayNameCZ(CADASTRE_SITE_CODE_BASE,
                            StringUtils.stripStart(StringUtils.right(cadastreProcedureNumber, 3), "0"));

                    logger.debug("pledgeRegistrarName: " + pledgeRegistrarName);

                    collateral.setPledgeRegistrarName(pledgeRegistrarName);
                }

            }

            if (abstractCollateral instanceof OtherAgreement) {
                OtherAgreement otherAgreement = (OtherAgreement) abstractCollateral;

                if (otherAgreement.getValidFrom() == null) {
                    otherAgreement.setValidFrom(maxOrderDateTime);
                }
            }

            if (abstractCollateral.getSealDate() == null) {
                abstractCollateral.setSealDate(maxOrderDateTime);
            }

            // The external registration start comes from the event date, not the order date used
            // for the other dates.
            if (abstractCollateral.getExtRegistrationFrom() == null) {
                abstractCollateral.setExtRegistrationFrom(watchdogRealEstateMatchingGroup.getCadastreEvent().getEventDate());
            }

            // This is the same field the automatic-erasure queries match on, so collaterals filled
            // here can later be found by that number.
            if (StringUtils.isEmpty(abstractCollateral.getPledgeRegistrarEntryNo())) {
                abstractCollateral.setPledgeRegistrarEntryNo(cadastreProcedureNumber);
            }

            saveAbstractCollateral(abstractCollateral);
            operationResult = EnumExecutionResult.Successful;

        } catch (Exception e) {
            logger.warn("Failed update of abstract collateral with id: " + abstractCollateral.getId(), e);

            operationResult = EnumExecutionResult.Failed;
        }

        executionResult.add(operationResult, abstractCollateral);

        logger.debug("Update of abstract collateral with id: " + abstractCollateral.getId() + " " + operationResult);

        return operationResult;
    }

    /**
     * A failure on one collateral is recorded in executionResult and does not stop the loop.
     */
    private void updateAbstractCollaterals(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup, Set<AbstractCollateral> abstractCollaterals, ExecutionResult executionResult) {
        logger.debug("Update of abstract collaterals for WatchdogRealEstateMatchingGroup with id: " + watchdogRealEstateMatchingGroup.getId());

        for (AbstractCollateral abstractCollateral : abstractCollaterals) {
            updateAbstractCollateral(watchdogRealEstateMatchingGroup, abstractCollateral, executionResult);
        }

        logger.debug("Update of abstract collaterals for WatchdogRealEstateMatchingGroup with id: " + watchdogRealEstateMatchingGroup.getId() + " " + executionResult.getResultAsString());
    }

    /**
     * preactivateCollateral returning false and an exception are both recorded as Failed. Only a
     * true result counts as Successful.
     */
    private void activateCollateral(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup, Collateral collateral, ExecutionResult executionResult) {
        try {
            logger.debug("Start activation of collateral with id: " + collateral.getId());

            if (wdCollateralManager.preactivateCollateral(collateral, getMethodExecutionContext())) {
                executionResult.add(EnumExecutionResult.Successful, collateral);

                logger.debug("Finished successfully activation of collateral with id: " + collateral.getId());
            } else {
                executionResult.add(EnumExecutionResult.Failed, collateral);

                logger.debug("Error(s) detected during activation of collateral with id: " + collateral.getId());
            }
        } catch (Exception e) {
            logger.warn("Failed to activate collateral with id: " + collateral.getId()
                    + " in watchdogRealEstateMatchingGroup with id: " + watchdogRealEstateMatchingGroup.getId(), e);

            executionResult.add(EnumExecutionResult.Failed, collateral);
        }
    }

    /**
     * Activation of an agreement only sets validFrom to systemDate when it is empty, and then
     * records success. This method does not call save itself.
     */
    private void activateOtherAgreeement(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup, OtherAgreement otherAgreement, ExecutionResult executionResult) {
        try {
            if (otherAgreement.getValidFrom() == null) {
                otherAgreement.setValidFrom(systemDate);
            }

            executionResult.add(EnumExecutionResult.Successful, otherAgreement);
            logger.debug("OtherAgreement with id " + otherAgreement.getId() + " activated.");
        } catch (Exception e) {
            logger.warn("Failed to activate other agreement with id: " + otherAgreement.getId()
            + " in watchdogRealEstateMatchingGroup with id: " + watchdogRealEstateMatchingGroup.getId(), e);

            executionResult.add(EnumExecutionResult.Failed, otherAgreement);
        }
    }

    /**
     * Collaterals are activated before agreements. Abstract collaterals of any other subtype get
     * no activation entry in executionResult.
     */
    private void activateAbstractCollaterals(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup, Set<AbstractCollateral> abstractCollaterals, ExecutionResult executionResult) {
        Set<Collateral> collaterals = Sets.newHashSet(Iterables.filter(abstractCollaterals, Collateral.class));

        if (CollectionUtils.isNotEmpty(collaterals)) {
            for (Collateral collateral : collaterals) {
                activateCollateral(watchdogRealEstateMatchingGroup, collateral, executionResult);
            }
        }

        Set<OtherAgreement> otherAgreements = Sets.newHashSet(Iterables.filter(abstractCollaterals, OtherAgreement.class));
        if (CollectionUtils.isNotEmpty(otherAgreements)) {
            for (OtherAgreement otherAgreement : otherAgreements) {
                activateOtherAgreeement(watchdogRealEstateMatchingGroup, otherAgreement, executionResult);
            }
        }
    }

    /**
     * The rule writes automaticAction onto the group. A null or unknown value throws
     * IllegalArgumentException, which nothing in this class catches, so it ends the whole call
     * before the execution result is set.
     */
    private EnumU6CollateralAutomaticAction getCSPledgeAutomaticAction(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup) {
        fireRule(getMethodExecutionContext(), U6_CS_PLEDGE_AUTOMATIC_ACTION_RULE_ID, watchdogRealEstateMatchingGroup);

        String automaticAction = watchdogRealEstateMatchingGroup.getAutomaticAction();
        if (automaticAction == null) {
            throw new IllegalArgumentException("Automatic action for watchdogRealEstateMatchingGroup with id: " + watchdogRealEstateMatchingGroup.getId() + " has no value.");
        }

        try {
            return EnumU6CollateralAutomaticAction.valueOf(automaticAction);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid automatic action for CS pledge creation: " + automaticAction
                    + " for WatchdogRealEstateMatchingGroup with id: " + watchdogRealEstateMatchingGroup.getId());
        }
    }

    /**
     * Returns the latest orderDateTime among the event's changes that are
     * RealEstateOtherLegalRelationship instances. With no such change, last() throws
     * NoSuchElementException. If every such change has a null date, the result is null.
     */
    private Date getMaxOrderDateTime(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup) {
        TreeSet<RealEstateOtherLegalRelationship> resultTreeSet = new TreeSet<RealEstateOtherLegalRelationship>(new REOtherLegalRelOrderDateTimeComparator());
        resultTreeSet.addAll(Sets.newHashSet(Iterables.filter(watchdogRealEstateMatchingGroup.getCadastreEvent().getChanges(), RealEstateOtherLegalRelationship.class)));

        return resultTreeSet.last().getOrderDateTime();
    }

    /**
     * A disabled action marks the whole set Disabled for both update and activation. Otherwise
     * update and activation are each done or marked Disabled on their own flag. Update runs first,
     * so preactivation sees the dates and registrar data it filled in.
     */
    private void updateAndActivateCollateral(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup, Set<AbstractCollateral> abstractCollaterals,
            ExecutionResult updateExecutionResult, ExecutionResult activateExecutionResult) {
        EnumU6CollateralAutomaticAction automaticAction = getCSPledgeAutomaticAction(watchdogRealEstateMatchingGroup);

        logger.debug("Automatic action for watchdogRealEstateMatchingGroup with id: " + watchdogRealEstateMatchingGroup.getId() + " is " + automaticAction);

        if (automaticAction.isActionDisabled()) {
            updateExecutionResult.add(EnumExecutionResult.Disabled, abstractCollaterals);
            activateExecutionResult.add(EnumExecutionResult.Disabled, abstractCollaterals);

            return;
        }

        if (automaticAction.isUpdateEnabled()) {
            updateAbstractCollaterals(watchdogRealEstateMatchingGroup, abstractCollaterals, updateExecutionResult);

        } else {
            updateExecutionResult.add(EnumExecutionResult.Disabled, abstractCollaterals);

            logger.debug("Collateral update is disabled");
        }

        if (automaticAction.isActivateEnabled()) {
            activateAbstractCollaterals(watchdogRealEstateMatchingGroup, abstractCollaterals, activateExecutionResult);

        } else {
            activateExecutionResult.add(EnumExecutionResult.Disabled, abstractCollaterals);

            logger.debug("Collateral activation is disabled");
        }
    }

    /**
     * Kontrola existence WatchdogPartnerMatch, kde watchdogPartner je partner z <b>WatchdogRealEstateMatchingGroup.watchdogPartnerFor</b> a
     * partnerem z WatchdogPartnerMatch je partner z <b>ThirdPartyPledge.thirdPartyPleger.partner</b>.
     */
    private boolean existsTPPPartnerWithWatchdogPartnerMatch(WatchdogPartner watchdogPartner, ThirdPartyPledge thirdPartyPledge) {
        // Only partner matches that pass the quality predicate count. The pledge is a hit when its
        // pledger's partner has the same cluid as one of those matched partners.
        for (WatchdogPartnerMatch watchdogPartnerMatch : Iterables.filter(watchdogPartner.getMatches(), watchdogBatchManager.getWdPartnerMatchWithOneOrMoreMatchQltyPred())) {
            if (thirdPartyPledge.getThirdPartyPledger().getPartner().getCluid().equals(watchdogPartnerMatch.getPartner().getCluid())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Kontrola existence partnera, kde watchdogPartner je partner z <b>WatchdogRealEstateMatchingGroup.watchdogPartnerFor</b> a
     * jmenoPartnera z <b>ThirdPartyPledge.otherPledgeHolder</b> partner. (Porovnavame jmena!)
     */
    private boolean existsPartnerForOtherPledgeHolder(WatchdogPartner watchdogPartner, ThirdPartyPledge thirdPartyPledge) {
        // Compares names case-insensitively. A person's name is built as forename, a space, then
        // surname, so forename X and surname Y match "x y" but not "Y X". Partners that are
        // neither organisations nor persons give false.
        String otherPledgeHolder = thirdPartyPledge.getOtherPledgeHolder();

        if (watchdogPartner instanceof WatchdogOrganization) {
            if (StringUtils.equalsIgnoreCase(((WatchdogOrganization) watchdogPartner).getName(), otherPledgeHolder)) {
                return true;
            }
        } else {
            if (watchdogPartner instanceof WatchdogPerson) {
                if (StringUtils.equalsIgnoreCase(((WatchdogPerson) watchdogPartner).getForename() + " " + ((WatchdogPerson) watchdogPartner).getSurname(), otherPledgeHolder)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Zjisti zda lze pro <b>ThirdPartyPledge.thirdPartyPledger.partner</b> nebo <b>ThirdPartyPledge.otherPledgeHolder</b> nalezt <b>partnera</b>,
     * ktery je voci <b>WatchdogRealEstateMatchingGroup.watchdogPartnerFor</b> v <b>WatchdogPartnerMatch</b>. Nejak, viz metody
     * existsTPPPartnerWithWatchdogPartnerMatch a existsPartnerForOtherPledgeHolder. (Porovnavame jmena!)
     */
    private boolean existsMatchedPartnerForTPP(WatchdogPartner watchdogPartner, ThirdPartyPledge thirdPartyPledge) {
        // Exactly one check runs. If the pledge has a pledger, only the cluid match is tried;
        // otherwise only the name comparison with otherPledgeHolder is tried.
        if (thirdPartyPledge.getThirdPartyPledger() != null) {
            if (existsTPPPartnerWithWatchdogPartnerMatch(watchdogPartner, thirdPartyPledge)) {
                return true;
            }
        } else {
            if (existsPartnerForOtherPledgeHolder(watchdogPartner, thirdPartyPledge)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets validTo only on the in-memory pledge. From the same day on, activeThirdPartyPledgePred
     * counts it as inactive.
     */
    private void terminateTPP(ThirdPartyPledge tpp) {
        tpp.setValidTo(systemDate);
    }

    /**
     * Each call appends a new ProcessingResult instead of replacing one. A match without a
     * functional unit gets nothing recorded.
     */
    private void setFunctionUnitMatchResultForTPPTermination(FunctionalUnitMatch functionalUnitMatch, Result pledgeTerminationResult) {
        FunctionalUnit functionalUnit = functionalUnitMatch.getFunctionalUnit();
        if (functionalUnit != null) {
            FunctionalUnitMatch.ProcessingResult processingResult = new FunctionalUnitMatch.ProcessingResult();
            processingResult.setPledgeTerminationResult(pledgeTerminationResult);

            functionalUnitMatch.getProcessingResults().add(processingResult);
        }
    }

    private void setFunctionUnitMatchResultForTPPTermination(Set<FunctionalUnitMatch> functionalUnitMatches, Result pledgeTerminationResult) {
        for (FunctionalUnitMatch functionalUnitMatch : functionalUnitMatches) {
            setFunctionUnitMatchResultForTPPTermination(functionalUnitMatch, pledgeTerminationResult);
        }
    }

    /**
     * The group is marked NONE and Failed and saved before the per-unit results and the
     * notification, so the notification sees the final state.
     */
    private void handleErrorProcessRemovalTPP(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup, Set<FunctionalUnitMatch> fuMatchesWithAllowedRemOfTPP, Result result) {
        watchdogRealEstateMatchingGroup.setCandidatesForPerfectMatch(EnumMatchQuality.NONE.name());
        watchdogRealEstateMatchingGroup.setExecutionResult(EnumExecutionResult.Failed.name());
        save(watchdogRealEstateMatchingGroup, getMethodExecutionContext());

        setFunctionUnitMatchResultForTPPTermination(fuMatchesWithAllowedRemOfTPP, result);
        watchdogNotificationManager.sendU6RemovalOfTPPNotification(watchdogRealEstateMatchingGroup);
    }

    /**
     * Same pattern as the pledge-creation action: the rule writes automaticAction, and a null or
     * unknown value throws IllegalArgumentException, ending the call.
     */
    private EnumU6RemovalOfTPPAutomaticAction getRemoveOfTPPAutomaticAction(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup) {
        fireRule(getMethodExecutionContext(), U6_REMOVE_OF_TPP_ACTION_AUTOMATIC_RULE_ID, watchdogRealEstateMatchingGroup);

        String automaticAction = watchdogRealEstateMatchingGroup.getAutomaticAction();
        if (automaticAction == null) {
            throw new IllegalArgumentException("Automatic action for watchdogRealEstateMatchingGroup with id: " + watchdogRealEstateMatchingGroup.getId() + " has no value.");
        }

        try {
            return EnumU6RemovalOfTPPAutomaticAction.valueOf(automaticAction);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid automatic action for removal of TPP : " + automaticAction
                    + " for WatchdogRealEstateMatchingGroup with id: " + watchdogRealEstateMatchingGroup.getId());
        }
    }

    /**
     * For each allowed match, the active pledges whose holder matches the group's partner are
     * counted. The first hit puts the unit into resultFunctionalUnitMatches; a second hit also
     * puts it into fuMatchesWithMoreTPP and stops scanning that unit. Units with more than one hit
     * are later removed from the result. If any unit has more than one hit, the whole group is not
     * executable; otherwise each remaining unit's single pledge is terminated when the rule allows
     * it.
     */
    private void processRemovalTPP(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup) {
        Set<FunctionalUnitMatch> resultFunctionalUnitMatches = Sets.newHashSet();
        Set<FunctionalUnitMatch> fuMatchesWithMoreTPP = Sets.newHashSet();
        Set<FunctionalUnitMatch> matchedFunctionalUnits = watchdogRealEstateMatchingGroup.getMatchedFunctionalUnits();
        Set<FunctionalUnitMatch> fuMatchesWithAllowedRemOfTPP = Sets.newHashSet(Iterables.filter(matchedFunctionalUnits, fuMatchAllowedForU6RemovalOfTPPPred));

        for (FunctionalUnitMatch matchedFunctionalUnit : fuMatchesWithAllowedRemOfTPP) {
            FunctionalUnit functionalUnit = matchedFunctionalUnit.getFunctionalUnit();

            // The predicate reads systemDate, which processRealEstateMatchingGroup has already
            // refreshed for this call.
            for (ThirdPartyPledge thirdPartyPledge : Iterables.filter(functionalUnit.getThirdPartyPledges(), activeThirdPartyPledgePred)) {

                if (existsMatchedPartnerForTPP(watchdogRealEstateMatchingGroup.getWatchdogPartnerFor(), thirdPartyPledge)) {

                    // Reaching here a second time for the same unit means it holds at least two
                    // matching active pledges. The unit stays in both sets until the removeAll
                    // below.
                    if (resultFunctionalUnitMatches.contains(matchedFunctionalUnit)) {
                        fuMatchesWithMoreTPP.add(matchedFunctionalUnit);
                        break;

                    } else {
                        resultFunctionalUnitMatches.add(matchedFunctionalUnit);
                    }
                }
            }
        }

        // The segment is computed before units with more than one pledge are removed, so they
        // still count toward it.
        watchdogBatchManager.calculateSegmentForMatchingGroup(watchdogRealEstateMatchingGroup, resultFunctionalUnitMatches,
                Lists.newArrayList(new Predicate[] { watchdogBatchManager.getNonTerminatedCollateralPred() }),
                Lists.newArrayList(new Predicate[] { Predicates.alwaysTrue() }));

        logger.debug("resultFunctionalUnits.size before: " + resultFunctionalUnitMatches.size());

        resultFunctionalUnitMatches.removeAll(fuMatchesWithMoreTPP);

        logger.debug("resultFunctionalUnits.size after: " + resultFunctionalUnitMatches.size());
        logger.debug("fuWithMoreTPP.size: " + fuMatchesWithMoreTPP.size());

        // No allowed unit holds any active pledge of the matched partner, so the group fails as
        // NOT_EXECUTABLE.
        if (resultFunctionalUnitMatches.size() == 0 && fuMatchesWithMoreTPP.size() == 0) {
            handleErrorProcessRemovalTPP(watchdogRealEstateMatchingGroup, fuMatchesWithAllowedRemOfTPP, Result.NOT_EXECUTABLE);

            return;
        }

        // A single unit with two or more matching pledges makes the whole group NOT_EXECUTABLE,
        // even when other units had exactly one.
        if (fuMatchesWithMoreTPP.size() > 0) {
            handleErrorProcessRemovalTPP(watchdogRealEstateMatchingGroup, fuMatchesWithAllowedRemOfTPP, Result.NOT_EXECUTABLE);

            return;
        }

        if (resultFunctionalUnitMatches.size() == 0) {
            handleErrorProcessRemovalTPP(watchdogRealEstateMatchingGroup, fuMatchesWithAllowedRemOfTPP, Result.FAILED);

            return;
        }

        // The candidate count is saved before the automatic-action rule fires, so the rule and the
        // notification can read it.
        if (resultFunctionalUnitMatches.size() == 1) {
            watchdogRealEstateMatchingGroup.setCandidatesForPerfectMatch(EnumMatchQuality.ONE.name());
            save(watchdogRealEstateMatchingGroup, getMethodExecutionContext());

        } else if (resultFunctionalUnitMatches.size() > 1) {
            watchdogRealEstateMatchingGroup.setCandidatesForPerfectMatch(EnumMatchQuality.MORE.name());
            save(watchdogRealEstateMatchingGroup, getMethodExecutionContext());
        }

        // The rule fires only once at least one unit has exactly one matching pledge.
        EnumU6RemovalOfTPPAutomaticAction automaticAction = getRemoveOfTPPAutomaticAction(watchdogRealEstateMatchingGroup);

        logger.debug("Automatic action for watchdogRealEstateMatchingGroup with id: " + watchdogRealEstateMatchingGroup.getId() + " is " + automaticAction);

        if (automaticAction.isTPPTerminationEnabled()) {
            boolean ttpTerminationFailed = false;

            for (FunctionalUnitMatch fuResultWithOneTPP : resultFunctionalUnitMatches) {

                if (automaticAction.isTPPTerminationEnabled()) {
                    // Searches again with the same predicate and partner test that put the unit in
                    // the set. That test found exactly one pledge earlier, so find returns that
                    // same pledge.
                    terminateTPP(Iterables.find(Iterables.filter(fuResultWithOneTPP.getFunctionalUnit().getThirdPartyPledges(), activeThirdPartyPledgePred),
                            tpp -> existsMatchedPartnerForTPP(watchdogRealEstateMatchingGroup.getWatchdogPartnerFor(), tpp)));
                    save(watchdogRealEstateMatchingGroup, getMethodExecutionContext());

                    setFunctionUnitMatchResultForTPPTermination(fuResultWithOneTPP, Result.DONE);
                } else {
                    setFunctionUnitMatchResultForTPPTermination(fuResultWithOneTPP, Result.FAILED);
                }
            }

            watchdogRealEstateMatchingGroup.setExecutionResult(ttpTerminationFailed ? EnumExecutionResult.Failed.name() : EnumExecutionResult.Successful.name());

        } else {
            // Termination is disabled, so each candidate unit is recorded as DISABLED and no
            // pledge is changed.
            for (FunctionalUnitMatch fuResultWithOneTPP : resultFunctionalUnitMatches) {
                setFunctionUnitMatchResultForTPPTermination(fuResultWithOneTPP, Result.DISABLED);
            }

            watchdogRealEstateMatchingGroup.setExecutionResult(EnumExecutionResult.Disabled.name());
            save(watchdogRealEstateMatchingGroup, getMethodExecutionContext());
        }

        // Sent on the success and disabled paths; the error paths send their notification in
        // handleErrorProcessRemovalTPP.
        watchdogNotificationManager.sendU6RemovalOfTPPNotification(watchdogRealEstateMatchingGroup);
    }

    /**
     * No collateral or pledge is changed here. The segment is computed over all matched units that
     * have a non-terminated collateral, and a notification is sent.
     */
    private void processU6OtherRealEstateJPV(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup) {
        watchdogBatchManager.calculateSegmentForMatchingGroup(watchdogRealEstateMatchingGroup, watchdogRealEstateMatchingGroup.getMatchedFunctionalUnits(),
                Lists.newArrayList(new Predicate[] { watchdogBatchManager.getNonTerminatedCollateralPred() }),
                Lists.newArrayList(new Predicate[] { Predicates.alwaysTrue() }));

        watchdogNotificationManager.sendU6OtherLegalRelationForRealEstate(watchdogRealEstateMatchingGroup);
    }

    /**
     * The rule stores the scenario name on the group, and runBusinessScenario reads it right after
     * this call.
     */
    private void calcU6BusinessScenario(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup) {
        fireRule(getMethodExecutionContext(), U6_CALC_BUSINESS_SCENARIO_RULE_ID, watchdogRealEstateMatchingGroup);

        logger.debug("Calculated business scenario for WatchdogRealEstateMatchingGroup with id " + watchdogRealEstateMatchingGroup.getId() + " : "
                + watchdogRealEstateMatchingGroup.getBusinessScenario());
    }

    /**
     * A null group or a null set of matches ends the method without setting any result. Each
     * cadastre procedure number is erased only once, even when several matches carry it. The
     * affected assets are collected per procedure number for the notification. The group is marked
     * Successful and saved after the loop, whatever the erasure found.
     */
    private void processU6AutomaticErasureOfItems(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup) {
        if (watchdogRealEstateMatchingGroup == null || watchdogRealEstateMatchingGroup.getMatchedFunctionalUnits() == null) {
            return;
        }
        watchdogBatchManager.calculateSegmentForMatchingGroup(watchdogRealEstateMatchingGroup,
                watchdogRealEstateMatchingGroup.getMatchedFunctionalUnits(),
                Lists.newArrayList(new Predicate[] { watchdogBatchManager.getNonTerminatedCollateralPred() }),
                Lists.newArrayList(new Predicate[] { Predicates.alwaysTrue() }));
        Set<String> alreadyProcessed = new HashSet<>();
        Map<String, Set<CollateralAsset>> affectedAssets = new HashMap<>();
        for (FunctionalUnitMatch fum : watchdogRealEstateMatchingGroup.getMatchedFunctionalUnits()) {
            // Matches without a procedure, or with an empty procedure number, are skipped and add
            // no key to affectedAssets.
            if (fum.getCadastreProcedure() != null && !StringUtils.isEmpty(fum.getCadastreProcedure().getCadastreProcedureNumber())) {
                if (alreadyProcessed.contains(fum.getCadastreProcedure().getCadastreProcedureNumber())) {
                    logger.debug("U6 " + watchdogRealEstateMatchingGroup + " automatic erasure of REAI: searching for reais using cfr_nnv: " + fum.getCadastreProcedure().getCadastreProcedureNumber() + " was already processed once -> skipping");
                    continue;
                }
                String cadastreProcedureNumber = fum.getCadastreProcedure().getCadastreProcedureNumber();

                if (!affectedAssets.containsKey(cadastreProcedureNumber)) {
                    affectedAssets.put(cadastreProcedureNumber, new HashSet<>());
                }

                logger.info("U6 " + watchdogRealEstateMatchingGroup + " automatic erasure of REAI: searching for reais using cfr_nnv: " + fum.getCadastreProcedure().getCadastreProcedureNumber());
                // The execution context is looked up again here instead of using a parameter, and
                // all terminations and deletions inside use it.
                affectedAssets.get(cadastreProcedureNumber).addAll(eraseREAIProposedForRelease(cadastreProcedureNumber, getMethodExecutionContext()));
                alreadyProcessed.add(cadastreProcedureNumber);
            }
        }
        watchdogRealEstateMatchingGroup.setExecutionResult(EnumExecutionResult.Successful.name());
        save(watchdogRealEstateMatchingGroup, getMethodExecutionContext());
        watchdogNotificationManager.sendAutomaticErasureOfItemsNotifications(affectedAssets, "4043");
    }


    /**
     * Works in a fixed order. It builds the map from file number to printed pledgers, collects
     * active collaterals by those numbers, and terminates those that the map fully covers. It then
     * collects the units carrying those numbers, filters them, and deletes the pledgers, providers
     * and asset items that can be erased. Finally it flushes and removes the procedure number from
     * the matching asset items. An empty number or an empty map returns an empty set before
     * anything is changed.
     */
    private Set<CollateralAsset> eraseREAIProposedForRelease(String cfr_nnv, MethodExecutionContext methodExecutionContext) {
        Set<CollateralAsset> affectedAssets = new HashSet<>();
        if (StringUtils.isEmpty(cfr_nnv)) {
            return affectedAssets;
        }

        Map<String, Set<RealEstatePledger>> map = createU6Map(cfr_nnv);

        if (MapUtils.isEmpty(map)) {
            return affectedAssets;
        }

        Set<Collateral> collaterals = new HashSet<>();
        Set<FunctionalUnit> functionalUnits = new HashSet<>();

        for (String pledgeRegistryEntiryNumber : map.keySet()) {
            collaterals.addAll(getPossibleCollateralsForRelease(pledgeRegistryEntiryNumber));
        }

        // Keeps only collaterals whose agreements all carry numbers present in the map. A
        // collateral without agreements passes, because allMatch on an empty stream is true.
        collaterals = filterPossibleCollateralsForRelease(collaterals, map);

        for (Collateral collateral : collaterals) {
            if (canTerminateCollateralDueToAutomaticErasureOfREAI(collateral, map)) {
                collateralTerminationBatchManager.doTerminateCollateralImmediately(collateral, false, methodExecutionContext);
            }
        }

        for (String pledgeRegistryEntiryNumber : map.keySet()) {
            functionalUnits.addAll(getFunctionalUnitsByPledgeRegistryEntryNumber(pledgeRegistryEntiryNumber));
        }

        functionalUnits = filterFunctionalUnitsForPledgeRemoval(functionalUnits, map);

        // With COMMIT, the provider need not flush pending removals before the JPQL queries run
        // during deletion. The previous mode is restored in finally, even when deletion throws.
        FlushModeType flushModeType = getEntityManager().getFlushMode();
        try {
            getEntityManager().setFlushMode(FlushModeType.COMMIT);

            affectedAssets = deleteRealEstatePledgers(functionalUnits, map);
        } finally {
            getEntityManager().setFlushMode(flushModeType);
        }

        // Writes out all removals before asset items are looked up by procedure number, so the
        // lookup runs against the state after deletion.
        getEntityManager().flush();

        removeCFR_NNV(assetItemManager.getREAIsByAutomaticErasureOfItems(cfr_nnv), cfr_nnv);
        return affectedAssets;
    }

    /**
     * Keys are container file numbers, and values are the printed pledgers linked to an asset
     * item. Containers with the same file number merge into one set. Documents, containers and
     * pledgers without the needed data are skipped, so a key exists only when at least one pledger
     * was added.
     */
    private Map<String, Set<RealEstatePledger>> createU6Map(String cfr_nnv) {
        Map<String, Set<RealEstatePledger>> result = new HashMap<>();
        for (ELNNV elnnv : elnnvManager.getELNNVBySubmission(cfr_nnv, Boolean.TRUE, "CLCD0117")) {
            if (CollectionUtils.isEmpty(elnnv.getPrnRealEstatePledgeContainers())) {
                continue;
            }
            for (PrnRealEstatePledgeContainer container : elnnv.getPrnRealEstatePledgeContainers()) {
                if (CollectionUtils.isEmpty(container.getPrnRealEstatePledgerLinks())) {
                    continue;
                }
                for (RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {
                    if (pledger.getRealEstateAssetItem() == null) {
                        continue;
                    }
                    if (!result.containsKey(container.getFileNumber())) {
                        result.put(container.getFileNumber(), new HashSet<>());
                    }
                    result.get(container.getFileNumber()).add(pledger);
                }
            }
        }
        return result;
    }

    /**
     * The fetch join on agreements returns one row per agreement, so the same collateral can come
     * back several times; adding them to a HashSet collapses the repeats. Only preactivated and
     * activated collaterals are found.
     */
    private Set<Collateral> getPossibleCollateralsForRelease(String pledgeRegistryEntryNumber) {
        Set<Collateral> result = new HashSet<>();
        if (StringUtils.isEmpty(pledgeRegistryEntryNumber)) {
            return result;
        }
        String jpql = "select collateral from " + Collateral.class.getSimpleName() + " collateral " +
                "LEFT JOIN FETCH collateral.otherAgreements oa " +
                "WHERE collateral.state in :states " +
                "AND collateral.pledgeRegistrarEntryNo = :pledgeRegistryEntryNumber ";
        TypedQuery<Collateral> query = getEntityManager().createQuery(jpql, Collateral.class);
        query.setParameter("states", Arrays.asList(Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText()));
        query.setParameter("pledgeRegistryEntryNumber", pledgeRegistryEntryNumber);
        result.addAll(query.getResultList());
        return result;
    }

    /**
     * A collateral is kept only if every agreement's entry number is a map key. For example, with
     * keys {A, B}, agreements A and B pass, but A and C fail.
     */
    private Set<Collateral> filterPossibleCollateralsForRelease(Set<Collateral> collaterals, Map<String, Set<RealEstatePledger>> map) {
        Set<Collateral> result = new HashSet<>();
        if (MapUtils.isEmpty(map) || CollectionUtils.isEmpty(collaterals)) {
            return result;
        }
        for (Collateral collateral : collaterals) {
            if (collateral.getOtherAgreements().stream().allMatch(oa -> map.keySet().contains(oa.getPledgeRegistrarEntryNo()))) {
                result.add(collateral);
            }
        }
        return result;
    }

    /**
     * An empty or missing entry number gives an empty set. Otherwise collateralManager supplies
     * the asset items.
     */
    private Set<RealEstateAssetItem> getREAIsByPledgeRegistryEntryNumber(Collateral collateral) {
        Set<RealEstateAssetItem> result = new HashSet<>();
        if (collateral == null || StringUtils.isEmpty(collateral.getPledgeRegistrarEntryNo())) {
            return result;
        }
        result = collateralManager.fetchREAIs(collateral);
        return result;
    }

    /**
     * Returns true only when the map fully covers the collateral. Its entry number must be a key;
     * it must have asset items; each item must have a real estate ID and pledgers. Each pledger,
     * reloaded by id, must have a printed counterpart that isSamePledger accepts and that shares
     * the item's real estate ID, both under the collateral's number and under every agreement's
     * number. Any gap returns false, so the collateral is not terminated.
     */
    private boolean canTerminateCollateralDueToAutomaticErasureOfREAI(Collateral collateral, Map<String, Set<RealEstatePledger>> map) {
        if (collateral == null || StringUtils.isEmpty(collateral.getPledgeRegistrarEntryNo()) || !map.containsKey(collateral.getPledgeRegistrarEntryNo())) {
            return false;
        }
        Set<RealEstateAssetItem> collateralREAIs = getREAIsByPledgeRegistryEntryNumber(collateral);
        if (CollectionUtils.isEmpty(collateralREAIs)) {
            return false;
        }

        for (RealEstateAssetItem reai : collateralREAIs) {
            if (StringUtils.isEmpty(reai.getRealEstateID()) || CollectionUtils.isEmpty(reai.getRealEstatePledgers())) {
                return false;
            }
            for (RealEstatePledger rep : reai.getRealEstatePledgers()) {
                if (rep == null || rep.getId() == null) {
                    return false;
                }
                // The pledger is reloaded by id, so the comparison uses its persisted state rather
                // than the instance held in the item's collection.
                RealEstatePledger pledger = find(RealEstatePledger.class, rep.getId());
                if (map.get(collateral.getPledgeRegistrarEntryNo()).stream().noneMatch(p -> RealEstatePledgerUtils.isSamePledger(p, pledger) && reai.getRealEstateID().equals(p.getRealEstateAssetItem().getRealEstateID()))) {
                    return false;
                }
                for (OtherAgreement oa : collateral.getOtherAgreements()) {
                    if (!map.containsKey(oa.getPledgeRegistrarEntryNo())
                            || map.get(oa.getPledgeRegistrarEntryNo()).stream().noneMatch(p -> RealEstatePledgerUtils.isSamePledger(p, pledger) && reai.getRealEstateID().equals(p.getRealEstateAssetItem().getRealEstateID()))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Unlike the collateral query, only ACTIVATED collaterals qualify here. DISTINCT keeps a unit
     * from repeating when several of its collaterals match.
     */
    private Set<FunctionalUnit> getFunctionalUnitsByPledgeRegistryEntryNumber(String pledgeRegistryEntryNumber) {
        Set<FunctionalUnit> result = new HashSet<>();
        if (StringUtils.isEmpty(pledgeRegistryEntryNumber)) {
            return result;
        }
        String jpql = "SELECT DISTINCT fu " +
                "FROM " + FunctionalUnit.class.getSimpleName() + " fu " +
                "LEFT JOIN FETCH fu.collaterals coll " +
                "WHERE coll.state IN :states " +
                "AND coll.pledgeRegistrarEntryNo = :pledgeRegistryEntryNumber";
        TypedQuery<FunctionalUnit> query = getEntityManager().createQuery(jpql, FunctionalUnit.class);
        query.setParameter("states", Arrays.asList(Collateral.States.ACTIVATED.getText()));
        query.setParameter("pledgeRegistryEntryNumber", pledgeRegistryEntryNumber);
        result.addAll(query.getResultList());

        // inicializace lazy kolekci
        for (FunctionalUnit functionalUnit : result) {
            // The sizes are discarded. The filter and delete steps then walk these collaterals,
            // their agreements and providers, the unit's pledgers and its real estate items'
            // pledgers.
            functionalUnit.getCollaterals().size();
            for (Collateral collateral : functionalUnit.getCollaterals()) {
                collateral.getOtherAgreements().size();
                collateral.getCollateralProviders().size();
            }
            functionalUnit.getRealEstatePledgers().size();
            functionalUnit.getAssetItems().size();
            for (CollateralAssetItem assetItem : functionalUnit.getAssetItems()) {
                if (!(assetItem instanceof RealEstateAssetItem)) {
                    continue;
                }
                ((RealEstateAssetItem) assetItem).getRealEstatePledgers().size();
            }
        }

        return result;
    }

    /**
     * A unit is kept only if each of its preactivated or activated collaterals passes. Its number
     * and all its agreement numbers must be map keys. For each of those numbers, some pledger on
     * the unit must share a pledge share with a printed pledger under that number and a real
     * estate ID with a printed item under that number. The share and the ID may come from
     * different printed pledgers. A unit without such collaterals is kept.
     */
    private Set<FunctionalUnit> filterFunctionalUnitsForPledgeRemoval(Set<FunctionalUnit> functionalUnits, Map<String, Set<RealEstatePledger>> map) {
        Set<FunctionalUnit> result = new HashSet<>();
        if (MapUtils.isEmpty(map) || CollectionUtils.isEmpty(functionalUnits)) {
            return result;
        }
        for (FunctionalUnit functionalUnit : functionalUnits) {
            boolean failed = false;
            // jen preaktivovane a aktivovane collateraly; vsechna jejich cisla zapisu musi byt v mape a jejich zastavci ve FunctionalUnit
            Set<Collateral> collaterals = functionalUnit.getCollaterals().stream().filter(c -> Arrays.asList(Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText()).contains(c.getState())).collect(Collectors.toSet());
            for (Collateral collateral : collaterals) {
                if (StringUtils.isEmpty(collateral.getPledgeRegistrarEntryNo()) || !map.containsKey(collateral.getPledgeRegistrarEntryNo()) || !collateral.getOtherAgreements().stream().allMatch(oa -> map.containsKey(oa.getPledgeRegistrarEntryNo()))) {
                    failed = true;
                    break;
                }
                Set<String> prens = new HashSet();
                prens.add(collateral.getPledgeRegistrarEntryNo());
                prens.addAll(collateral.getOtherAgreements().stream().map(OtherAgreementGen::getPledgeRegistrarEntryNo).collect(Collectors.toSet()));
                for (String pren : prens) {
                    // map.get(pren) is not null here, because the check above already required the
                    // collateral's number and every agreement number to be map keys.
                    if (functionalUnit.getRealEstatePledgers().stream().anyMatch(p -> map.get(pren).stream().anyMatch(pledger -> pledger.getPledgeShare().equals(p.getPledgeShare())) && map.get(pren).stream().map(RealEstatePledgerGen::getRealEstateAssetItem).anyMatch(reai -> reai.getRealEstateID().equals(p.getRealEstateAssetItem().getRealEstateID())))) {
                        continue;
                    } else {
                        failed = true;
                        break;
                    }
                }
            }
            if (!failed) {
                result.add(functionalUnit);
            }
        }
        return result;
    }

    /**
     * For each unit, the printed pledgers under all its entry numbers are gathered; if any number
     * is missing from the map, the unit is skipped. The pledgers deleted are these map entries,
     * not the unit's own pledger collection. Each erasable pledger is removed from its reloaded
     * asset item. Providers are deleted first, then pledgers, then asset items left with no
     * pledgers.
     */
    private Set<CollateralAsset> deleteRealEstatePledgers(Set<FunctionalUnit> functionalUnits, Map<String, Set<RealEstatePledger>> map) {
        Set<CollateralAsset> affectedAssets = new HashSet<>();
        if (CollectionUtils.isEmpty(functionalUnits) || MapUtils.isEmpty(map)) {
            return affectedAssets;
        }
        for (FunctionalUnit functionalUnit : functionalUnits) {
            Set<RealEstatePledger> filteredPledgers = new HashSet<>();
            boolean failed = false;
            for (String pledgeRegistryEntryNumber : getPledgeRegistryEntryNumbers(functionalUnit)) {
                if (StringUtils.isEmpty(pledgeRegistryEntryNumber) || !map.containsKey(pledgeRegistryEntryNumber)) {
                    failed = true;
                    break;
                }
                filteredPledgers.addAll(map.get(pledgeRegistryEntryNumber));
            }
            if (!failed) {
                Set<RealEstatePledger> deletablePledgers = new HashSet<>();
                Set<RealEstateAssetItem> deletableREAIs = new HashSet<>();
                Set<CollateralProvider> deletableProviders = new HashSet<>();
                // The ids of all erasable pledgers are gathered before the loop, so
                // isPledgerElsewhere ignores every pledger erased on this unit, not only the
                // current one. For example, two erased pledgers of one partner give a count of 0.
                // The set is not empty whenever isPledgerElsewhere runs, because that call is
                // reached only by a pledger that passed the same test.
                Set<Long> erasablePledgerIds = filteredPledgers.stream().filter(p -> isPledgerTrulyEreasable(p, functionalUnit, map)).map(RealEstatePledger::getId).collect(Collectors.toSet());
                for (RealEstatePledger pledger : filteredPledgers) {
                    if (!isPledgerTrulyEreasable(pledger, functionalUnit, map)) {
                        continue;
                    }
                    // Providers are removed only when the count query finds no pledger of the same
                    // partner on this unit other than those erased here.
                    if (!isPledgerElsewhere(pledger, functionalUnit, erasablePledgerIds)) {
                        // Lookup and deletion are keyed by the partner's cluid and this unit.
                        // Several pledgers of one partner add the same providers, and the set
                        // keeps one copy of each.
                        deletableProviders.addAll(getCollateralProviders(pledger, functionalUnit));
                    }
                    logger.info("U6 automatic erasure of REAI: deleting: " + pledger);
                    RealEstateAssetItem item = pledger.getRealEstateAssetItem();
                    deletablePledgers.add(pledger);
                    // The item is reloaded through crudManager before the pledger is removed from
                    // its collection. An item whose collection then becomes empty is scheduled for
                    // deletion.
                    item = crudManager.find(RealEstateAssetItem.class, item.getId());
                    item.getRealEstatePledgers().remove(pledger);
                    if (CollectionUtils.isEmpty(item.getRealEstatePledgers())) {
                        logger.info("U6 automatic erasure of REAI: deleting reai because no other pledgers present: " + item);
                        deletableREAIs.add(item);
                    }
                }
                // A single element goes through the remove method, while zero or several go
                // through the bulk delete method, including an empty set.
                if (deletableProviders.size() == 1) {
                    functionalUnitManager.removeCollateralProvider(deletableProviders.iterator().next(), true);
                } else {
                    functionalUnitManager.deleteCollateralProviders(deletableProviders);
                }
                if (deletablePledgers.size() == 1) {
                    functionalUnitManager.removeRealEstatePledger(deletablePledgers.iterator().next());
                } else {
                    functionalUnitManager.deleteRealEstatePledgers(deletablePledgers);
                }
                // The owning asset is looked up by item id before the items are deleted, while the
                // lookup can still find them.
                deletableREAIs.stream().forEach(deletableREAI ->  affectedAssets.add(functionalUnitManager.getFunctionalUnitForREAsset(deletableREAI.getId())));
                if (deletableREAIs.size() == 1) {
                    functionalUnitManager.removeRealEstateItem(deletableREAIs.iterator().next(), true);
                } else {
                    functionalUnitManager.deleteRealEstateAssetItems(deletableREAIs);
                }
            }
        }
        return affectedAssets;
    }

    /**
     * Flattens all map values into one set. A pledger listed under several numbers appears once.
     */
    private Set<RealEstatePledger> getAllPledgers(Map<String, Set<RealEstatePledger>> map) {
        Set<RealEstatePledger> result = new HashSet<>();
        if (MapUtils.isEmpty(map)) {
            return result;
        }
        for (Set<RealEstatePledger> pledgers : map.values()) {
            result.addAll(pledgers);
        }
        return result;
    }

    // Aj to je POZOR! na RealEstateID (ne na realEstateAssetItem.id)
    private boolean isPledgerTrulyEreasable(RealEstatePledger pledger, FunctionalUnit functionalUnit, Map<String, Set<RealEstatePledger>> map) {
        // A pledger without a share, an asset item or a real estate ID is never erasable.
        if (pledger == null || StringUtils.isEmpty(pledger.getPledgeShare()) || pledger.getRealEstateAssetItem() == null || StringUtils.isEmpty(pledger.getRealEstateAssetItem().getRealEstateID())) {
            return false;
        }
        String technicalKey = pledger.getRealEstateAssetItem().getRealEstateID();
        for (String pledgeRegistryEntryNumber : getPledgeRegistryEntryNumbers(functionalUnit)) {
            // For each non-empty entry number on the unit, the map must hold a pledger under that
            // number that isSamePledger accepts with the third argument true and that has the same
            // real estate ID. Empty numbers are skipped. If the unit has no numbers at all, the
            // pledger counts as erasable.
            if (!StringUtils.isEmpty(pledgeRegistryEntryNumber) && (!map.containsKey(pledgeRegistryEntryNumber) || CollectionUtils.isEmpty(map.get(pledgeRegistryEntryNumber)) || !map.get(pledgeRegistryEntryNumber).stream().anyMatch(p -> RealEstatePledgerUtils.isSamePledger(pledger, p, true) && p.getRealEstateAssetItem() != null && technicalKey.equals(p.getRealEstateAssetItem().getRealEstateID())))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the entry numbers of the unit's preactivated and activated collaterals, together
     * with their agreements' numbers. Collection stops at the first collateral without a number.
     * Agreement numbers are added unchecked, so the set can hold an empty or null value; callers
     * test for that.
     */
    private Set<String> getPledgeRegistryEntryNumbers(FunctionalUnit functionalUnit) {
        Set<String> result = new HashSet<>();
        if (functionalUnit == null || CollectionUtils.isEmpty(functionalUnit.getCollaterals())) {
            return result;
        }
        Set<Collateral> collaterals = functionalUnit.getCollaterals().stream().filter(c -> Arrays.asList(Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText()).contains(c.getState())).collect(Collectors.toSet());
        for (Collateral collateral : collaterals) {
            if (StringUtils.isEmpty(collateral.getPledgeRegistrarEntryNo())) {
                break;
            }
            result.add(collateral.getPledgeRegistrarEntryNo());
            result.addAll(collateral.getOtherAgreements().stream().map(OtherAgreementGen::getPledgeRegistrarEntryNo).collect(Collectors.toSet()));
        }
        return result;
    }

    private boolean isPledgerElsewhere(RealEstatePledger pledger, FunctionalUnit functionalUnit, Set<Long> erasedPledgerIds) {
        // When the partner, its cluid or the unit id is missing, this returns false. The caller
        // then asks getCollateralProviders, which returns nothing for the same missing data, so no
        // provider is deleted.
        if (pledger == null || pledger.getPartner() == null || StringUtils.isEmpty(pledger.getPartner().getCluid()) || functionalUnit == null || functionalUnit.getId() == null) {
            return false;
        }
        // Counts the same partner's pledgers on this unit that are not being erased here; any
        // count above zero keeps the partner's providers.
        String jpql = "SELECT COUNT(pledger) " +
                "FROM " + RealEstatePledger.class.getSimpleName() + " pledger " +
                "WHERE pledger.partner.cluid = :cluid " +
                "AND pledger.functionalUnit.id = :fu " +
                "AND pledger.id NOT IN :ids";
        TypedQuery<Long> query = getEntityManager().createQuery(jpql, Long.class);
        query.setParameter("cluid", pledger.getPartner().getCluid());
        query.setParameter("ids", erasedPledgerIds);
        query.setParameter("fu", functionalUnit.getId());
        Long result = query.getSingleResult();
        return result != null && result > 0;
    }

    /**
     * Finds the partner's providers on collaterals whose asset is this unit, fetching their
     * collateral and original partner role with them. Missing partner, cluid or unit id gives an
     * empty set.
     */
    private Set<CollateralProvider> getCollateralProviders(RealEstatePledger pledger, FunctionalUnit functionalUnit) {
        Set<CollateralProvider> result = new HashSet<>();
        if (pledger == null || pledger.getPartner() == null || StringUtils.isEmpty(pledger.getPartner().getCluid()) || functionalUnit == null || functionalUnit.getId() == null) {
            return result;
        }
        String jpql = "SELECT DISTINCT provider " +
                "FROM " + CollateralProvider.class.getSimpleName() + " provider " +
                "LEFT JOIN FETCH provider.collateral coll " +
                "LEFT JOIN FETCH provider.originalPartnerRole " +
                "WHERE provider.partner.cluid = :cluid " +
                "AND coll.asset.id = :fu";
        TypedQuery<CollateralProvider> query = getEntityManager().createQuery(jpql, CollateralProvider.class);
        query.setParameter("cluid", pledger.getPartner().getCluid());
        query.setParameter("fu", functionalUnit.getId());
        result.addAll(query.getResultList());
        return result;
    }

    /**
     * Removes the procedure number from each asset item that still carries it; a null or empty set
     * does nothing.
     */
    private void removeCFR_NNV(Set<RealEstateAssetItem> reais, String cfr_nnv) {
        if (CollectionUtils.isEmpty(reais)) {
            return;
        }
        for (RealEstateAssetItem reai : reais) {
            logger.info("U6 automatic erasure of REAI: removing cfr_nnv: " + cfr_nnv + " from " + reai);
            AutomaticErasureOfItemUtils.removeCFR_NNV(cfr_nnv, reai);
        }
    }

    /**
     * An empty scenario or an unknown name throws IllegalArgumentException, so the group is not
     * marked processed. Pledge creation and third-party-pledge removal send the
     * other-legal-relation notification after their own. Any other scenario constant falls to
     * default and does nothing.
     */
    private void runBusinessScenario(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup) {
        if (StringUtils.isEmpty(watchdogRealEstateMatchingGroup.getBusinessScenario())) {
            throw new IllegalArgumentException("Business scenario has empty value for WatchdogRealEstateMatchingGroup with id: " + watchdogRealEstateMatchingGroup.getId());
        }

        String businessScenario = watchdogRealEstateMatchingGroup.getBusinessScenario();

        EnumU6BusinessScenario enumU6BusinessScenario = null;
        try {
            enumU6BusinessScenario = EnumU6BusinessScenario.valueOf(businessScenario);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid business scenario: " + businessScenario + " for WatchdogRealEstateMatchingGroup with id: " + watchdogRealEstateMatchingGroup.getId());
        }

        switch (enumU6BusinessScenario) {
        case PLEDGE_CREATION_FOR_CESKA:
            processPledgeForCS(watchdogRealEstateMatchingGroup);
            watchdogNotificationManager.sendU6OtherLegalRelationForRealEstate(watchdogRealEstateMatchingGroup);
            break;

        case REMOVAL_TPP:
            processRemovalTPP(watchdogRealEstateMatchingGroup);
            watchdogNotificationManager.sendU6OtherLegalRelationForRealEstate(watchdogRealEstateMatchingGroup);
            break;

        case OTHER_RE_JPV:
            processU6OtherRealEstateJPV(watchdogRealEstateMatchingGroup);
            break;

        case AUTOMATIC_ERASURE_OF_ITEMS:
            processU6AutomaticErasureOfItems(watchdogRealEstateMatchingGroup);
            break;

        default:
            break;
        }
    }

    /**
     * Refreshes the system date and loads the configuration if needed, then loads the group and
     * fires the use-case rule on its cadastre event. Only the U6 use case computes and runs a
     * business scenario and then marks the group processed. The method returns SUCCESS whenever no
     * exception escapes, including when the use case is not U6.
     */
    @Override
    public BatchJobExitCode processRealEstateMatchingGroup(Long realEstateMatchingGroupId, MethodExecutionContext executionContext) throws Exception {
        // The pooled instance may have served earlier calls, so the date is taken anew before any
        // predicate or termination reads it.
        this.systemDate = getSystemDate();
        if (!isConfigInited) {
            initConfig();
        }

        WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup = crudManager.find(WatchdogRealEstateMatchingGroup.class, realEstateMatchingGroupId);

        logger.debug("Process U6 event for WatchdogRealEstateMatchingGroup with id " + watchdogRealEstateMatchingGroup.getId());

        CadastreEvent cadastreEvent = watchdogRealEstateMatchingGroup.getCadastreEvent();
        // The rule writes the use case onto the event, and the check below reads it back.
        fireRule(getMethodExecutionContext(), "CalculateUseCase", cadastreEvent);

        String useCase = cadastreEvent.getUseCase();
        if ("U6".equals(useCase)) {
            calcU6BusinessScenario(watchdogRealEstateMatchingGroup);
            runBusinessScenario(watchdogRealEstateMatchingGroup);

            // The state and the flag are set only after the scenario returns, so an exception
            // thrown by a scenario leaves the group unprocessed.
            watchdogRealEstateMatchingGroup.setState("processed");
            addProcessingFlag("MATCHING_GROUP_PROCESSED", watchdogRealEstateMatchingGroup);
            save(watchdogRealEstateMatchingGroup, getMethodExecutionContext());

        } else {
            if (logger.isInfoEnabled()) {
                logger.info("U6 " + watchdogRealEstateMatchingGroup + " / " + cadastreEvent + " processing is disabled by CalculateUseCase bussines rule.");
            }
        }

        return BatchJobExitCode.SUCCESS;
    }

}
