/*
 * Processes cadastre watchdog events of use case U7 for real-estate matching groups. The public
 * entry point loads a group by id, fires a rule that sets the event's use case, and only for "U7"
 * processes the group, marks it processed and saves it. For groups whose change type is "INS",
 * processing first looks for exactly one agreement whose unsealed collaterals, accepted by the
 * batch manager's approval predicate, match the group. When a rule selects seal registration, it
 * writes the seal date and pledge registrar data to those collaterals and sends a notification.
 * Afterwards it marks real estate asset items for automatic erasure through submissions found by
 * each cadastre procedure number. Ratio thresholds and allowed match types are read once when the
 * bean is constructed and are shared by every later call on the instance.
 */
package cz.talberia.colmanejb.watchdog;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.AbstractCollateral;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.OtherAgreement;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.watchdog.CadastreEvent;
import cz.talberia.colman.model.watchdog.CadastreProcedure;
import cz.talberia.colman.model.watchdog.FunctionalUnitMatch;
import cz.talberia.colman.model.watchdog.WatchdogAbstractRealEstate;
import cz.talberia.colman.model.watchdog.WatchdogRealEstate;
import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.documents.ELNNVManager;
import cz.talberia.colmanapi.watchdog.WatchdogBatchManager;
import cz.talberia.colmanapi.watchdog.WatchdogNotificationManager;
import cz.talberia.colmanapi.watchdog.WatchdogU7ProcessManager;
import cz.talberia.colmanejb.batch.CSBatchManagerBean;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;
import cz.talberia.colmanejb.util.RealEstatePledgerUtils;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.systemproperty.SystemPropertyManagerUtil;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.rule.WebdpRule;
import hu.appello.webdp.util.CollectionUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless session bean; systemPropertyManager, save, saveBatch, find, getEntityManager,
 * addProcessingFlag and getMethodExecutionContext are not declared here and come from
 * CSBatchManagerBean.
 */
@Stateless
public class WatchdogU7ProcessManagerBean extends CSBatchManagerBean implements WatchdogU7ProcessManager {

    private static final Logger logger = LoggerFactory.getLogger(WatchdogU7ProcessManagerBean.class);

    /**
     * Code list base used with the last three digits of the cadastre procedure number, leading
     * zeros removed, to look up the pledge registrar display name.
     */
    private static final String CADASTRE_SITE_CODE_BASE = "CBCOL_CadastreSite";
    /**
     * Property whose string value is handed to U7ProcessExecutionContext, which provides the
     * allowed match types checked by u7AllowedMatchTypesPred.
     */
    private static final String U7_ALLOWED_MATCH_TYPES = "U7AllowedMatchTypes";

    /**
     * Names of the four integer properties read in initConfig; their values are passed unchanged
     * as thresholds to the batch manager's isPerfectMatch, with the BUN variants kept separate.
     */
    private static final String RATIO_OF_MATCHED_RE_WITHIN_TS_PARAM = "U7RatioOfMatchedRealEstatesWithinTheSet";
    private static final String RATIO_OF_MATCHED_RE_WITHIN_TS_BUN_PARAM = "U7RatioOfMatchedRealEstatesWithinTheSetBUN";
    private static final String RATIO_OF_MATCHED_RE_TOTAL_PARAM = "U7RatioOfMatchedRealEstatesInTotal";
    private static final String RATIO_OF_MATCHED_RE_TOTAL_BUN_PARAM = "U7RatioOfMatchedRealEstatesInTotalBUN";

    /**
     * Rule fired in isAutomaticSealRegistration; it must leave an EnumU7CollateralAutomaticAction
     * name in the group's automaticAction.
     */
    private static final String U7_AUTOMATIC_ACTION_RULE_ID = "U7AutomaticActionSelector";

    @EJB
    private CrudManager crudManager;

    @EJB
    private RuleExecutor ruleExecutor;

    @EJB
    private WatchdogNotificationManager watchdogNotificationManager;

    @EJB
    private WatchdogBatchManager watchdogBatchManager;

    @EJB
    private ELNNVManager elnnvManager;

    /**
     * Built in initConfig and read by u7AllowedMatchTypesPred on each apply, so the predicate
     * field can be created before init runs.
     */
    private WatchdogU7ProcessManager.U7ProcessExecutionContext u7ProcessExecutionContext;

    /**
     * Thresholds for isPerfectMatch; an integer property value of 80 becomes BigDecimal 80 with
     * scale 0.
     */
    private BigDecimal ratioOfMatchedRealEstatesWithinTheSet;
    private BigDecimal ratioOfMatchedRealEstatesWithinTheSetBUN;
    private BigDecimal ratioOfMatchedRealEstatesInTotal;
    private BigDecimal ratioOfMatchedRealEstatesInTotalBUN;

    /**
     * Runs after injection, so systemPropertyManager is available; property changes made later
     * reach only newly created bean instances.
     */
    @PostConstruct
    public void init() {
        initConfig();
    }

    private void initConfig() {
        this.ratioOfMatchedRealEstatesWithinTheSet = BigDecimal.valueOf(SystemPropertyManagerUtil.getSystemPropertyValueAsInteger(systemPropertyManager.getSystemProperty("cscollateral", "Watchdog", RATIO_OF_MATCHED_RE_WITHIN_TS_PARAM)).intValue());
        this.ratioOfMatchedRealEstatesWithinTheSetBUN = BigDecimal.valueOf(SystemPropertyManagerUtil.getSystemPropertyValueAsInteger(systemPropertyManager.getSystemProperty("cscollateral", "Watchdog", RATIO_OF_MATCHED_RE_WITHIN_TS_BUN_PARAM)).intValue());
        this.ratioOfMatchedRealEstatesInTotal = BigDecimal.valueOf(SystemPropertyManagerUtil.getSystemPropertyValueAsInteger(systemPropertyManager.getSystemProperty("cscollateral", "Watchdog", RATIO_OF_MATCHED_RE_TOTAL_PARAM)).intValue());
        this.ratioOfMatchedRealEstatesInTotalBUN = BigDecimal.valueOf(SystemPropertyManagerUtil.getSystemPropertyValueAsInteger(systemPropertyManager.getSystemProperty("cscollateral", "Watchdog", RATIO_OF_MATCHED_RE_TOTAL_BUN_PARAM)).intValue());

        this.u7ProcessExecutionContext = new WatchdogU7ProcessManager.U7ProcessExecutionContext(systemPropertyManager.getPropertyValueAsString("cscollateral", "Watchdog", U7_ALLOWED_MATCH_TYPES));
    }

    /**
     * Keeps only matches whose match quality is non-null and names an allowed
     * EnumAllowedMatchType. Enum.valueOf throws IllegalArgumentException for a quality string that
     * names no constant, which stops the whole filtering call instead of just excluding that
     * match.
     */
    private Predicate<FunctionalUnitMatch> u7AllowedMatchTypesPred = new Predicate<FunctionalUnitMatch>() {

        @Override
        public boolean apply(FunctionalUnitMatch functionalUnitMatch) {
            return functionalUnitMatch.getMatchQuality() != null
                    && u7ProcessExecutionContext.getAllowedMatchTypes().contains(WatchdogBatchManager.EnumAllowedMatchType.valueOf(functionalUnitMatch.getMatchQuality()));
        }

        // Readable name for logs and debugging, since an anonymous class would otherwise print a
        // generated name.
        @Override
        public String toString() {
            return "u7AllowedMatchTypesPred";
        }

    };

    /**
     * True when the collateral has no seal date yet; together with the approval predicate it
     * selects the candidate collaterals.
     */
    private Predicate<AbstractCollateral> sealDateEmptyAbstarctCollateralPred = new Predicate<AbstractCollateral>() {

        @Override
        public boolean apply(AbstractCollateral abstractCollateral) {
            return abstractCollateral.getSealDate() == null;
        }

        @Override
        public String toString() {
            return "sealDateEmptyAbstarctCollateralPred";
        }
    };

    /**
     * Resets the perfect-match flag of every matched functional unit to FALSE first, so only units
     * confirmed in this run end up flagged TRUE. Groups with any change type other than "INS" get
     * the Invalid result and no collateral changes or erasure marking.
     */
    @Override
    public void processRealEstateMatchingGroup(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup) {
        watchdogBatchManager.setPartOfPerfectMatch(watchdogRealEstateMatchingGroup.getMatchedFunctionalUnits(), Boolean.FALSE);

        if (isMatchingGroupOk(watchdogRealEstateMatchingGroup)) {
            searchPerfectMatch(watchdogRealEstateMatchingGroup);
            // find REAI for automatic ERASURE
            logger.info("U7 " + watchdogRealEstateMatchingGroup + " mark REAI for erasure: starting");
            // Runs after searchPerfectMatch whatever its outcome, so erasure marking happens even
            // when no perfect match was found.
            markREAIsProposedForRelease(watchdogRealEstateMatchingGroup);
        } else {
            watchdogRealEstateMatchingGroup.setExecutionResult(WatchdogBatchManager.EnumExecutionResult.Invalid.name());
        }
    }

    /**
     * A null change type also yields false, because the comparison is made on the constant.
     */
    private boolean isMatchingGroupOk(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup) {
        if ("INS".equals(watchdogRealEstateMatchingGroup.getChangeType())) {
            return true;
        }
        return false;
    }

    /**
     * Calls markREAIProposedForRelease once per distinct cadastre procedure number among the
     * matched units. For three units with numbers A, A and B it is called for A and then B, and
     * the second A is skipped with a debug log. Units without a procedure or with an empty number
     * are ignored.
     */
    private void markREAIsProposedForRelease(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup) {
        if (watchdogRealEstateMatchingGroup == null || watchdogRealEstateMatchingGroup.getMatchedFunctionalUnits() == null) // list of fu to change
            return;

        Set<String> alreadyProcessed = new HashSet<>();
        for (FunctionalUnitMatch fum : watchdogRealEstateMatchingGroup.getMatchedFunctionalUnits()) {
            // find ELNNV
            if (fum.getCadastreProcedure() == null || StringUtils.isEmpty(fum.getCadastreProcedure().getCadastreProcedureNumber()))
                continue;

            if (alreadyProcessed.contains(fum.getCadastreProcedure().getCadastreProcedureNumber())) {
                logger.debug("U7 " + watchdogRealEstateMatchingGroup + " mark REAI for automatic erasure: searching for reais using cfr_nnv: " + fum.getCadastreProcedure().getCadastreProcedureNumber() + " was already processed once -> skipping");
                continue;
            }

            logger.info("U7 " + watchdogRealEstateMatchingGroup + " mark REAI for automatic erasure: searching for reais using cfr_nnv: " + fum.getCadastreProcedure().getCadastreProcedureNumber());
            markREAIProposedForRelease(fum.getCadastreProcedure().getCadastreProcedureNumber(), getMethodExecutionContext());
            alreadyProcessed.add(fum.getCadastreProcedure().getCadastreProcedureNumber());

        }
    }



    /**
     * Builds a new list each time, holding the no-seal-date predicate and the batch manager's
     * approval predicate, in that order.
     */
    private List<Predicate<AbstractCollateral>> getApprovedAndSealDateEmptyPredicates() {
        return Lists.newArrayList(sealDateEmptyAbstarctCollateralPred, watchdogBatchManager.getApprovedAbstractCollateralPred());
    }

    /**
     * Splits the matched units into allowed and disallowed match types and groups the candidate
     * collaterals of the allowed ones by agreement number. Exactly one agreement group goes on to
     * the isPerfectMatch check, which leads to ONE and seal registration, or else to Failed with
     * NONE. No group gives Failed with NONE, and several groups give Failed with MORE. Every
     * branch ends by sending the U7 seal-date notification.
     */
    private void searchPerfectMatch(final WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup) {
        List<Predicate<AbstractCollateral>> approvedAndSealDateEmptyPredicates = getApprovedAndSealDateEmptyPredicates();

        Set<FunctionalUnitMatch> matchedFunctionalUnits = watchdogRealEstateMatchingGroup.getMatchedFunctionalUnits();
        Set<FunctionalUnitMatch> matchedFunctionalUnitsWithAllowedMatchTypes = Sets.newHashSet(Iterables.filter(matchedFunctionalUnits, u7AllowedMatchTypesPred));

        WatchdogBatchManager.CollGroupByAgrNumberResult collGroupByAgrNumberResult = watchdogBatchManager.getCollateralGroupByAgreementNumber(matchedFunctionalUnitsWithAllowedMatchTypes, approvedAndSealDateEmptyPredicates);
        // Uses Predicates.not of the same predicate, so each matched unit lands in exactly one of
        // the two sets, and every disallowed one gets a DISABLED result without a collateral.
        watchdogBatchManager.setFunctionUnitMatchResultForAllU7Collaterals(Sets.newHashSet(Iterables.filter(matchedFunctionalUnits, Predicates.not(u7AllowedMatchTypesPred))), FunctionalUnitMatch.Result.DISABLED, null);

        // Computed before branching, so the segment is set even when the group ends as Failed.
        watchdogBatchManager.calculateSegmentForMatchingGroup(watchdogRealEstateMatchingGroup, matchedFunctionalUnitsWithAllowedMatchTypes, Lists.newArrayList(Predicates.alwaysTrue()), approvedAndSealDateEmptyPredicates);

        if (collGroupByAgrNumberResult.getCollGroupByAgrNumberMap().size() == 1) {
            // Takes the collateral set of the single agreement entry.
            Set<AbstractCollateral> abstractCollaterals = collGroupByAgrNumberResult.getCollGroupByAgrNumberMap().entrySet().iterator().next().getValue();

            if (watchdogBatchManager.isPerfectMatch(abstractCollaterals, watchdogRealEstateMatchingGroup.getRealEstates(),
                    ratioOfMatchedRealEstatesInTotal, ratioOfMatchedRealEstatesInTotalBUN,
                    ratioOfMatchedRealEstatesWithinTheSet, ratioOfMatchedRealEstatesWithinTheSetBUN)) {

                watchdogRealEstateMatchingGroup.setCandidatesForPerfectMatch(WatchdogBatchManager.EnumMatchQuality.ONE.name());
                // Only the units returned by the grouping are flagged TRUE; the others keep the
                // FALSE set at the start of processRealEstateMatchingGroup.
                watchdogBatchManager.setPartOfPerfectMatch(collGroupByAgrNumberResult.getResultFunctionalUnitMatches(), Boolean.TRUE);
                // The group can still end as Disabled here if the rule does not choose seal
                // registration.
                registerSealDate(watchdogRealEstateMatchingGroup, collGroupByAgrNumberResult.getResultFunctionalUnitMatches(), abstractCollaterals);
                watchdogNotificationManager.sendU7RegisterSealDateNotification(watchdogRealEstateMatchingGroup);

            } else {
                watchdogRealEstateMatchingGroup.setExecutionResult(WatchdogBatchManager.EnumExecutionResult.Failed.name());
                watchdogRealEstateMatchingGroup.setCandidatesForPerfectMatch(WatchdogBatchManager.EnumMatchQuality.NONE.name());

                // Every allowed unit gets one FAILED result per distinct Collateral of the single
                // agreement, which lets the result show which collaterals were checked.
                for (FunctionalUnitMatch functionalUnitMatch : matchedFunctionalUnitsWithAllowedMatchTypes) {
                    setSealDateResult(functionalUnitMatch, FunctionalUnitMatch.Result.FAILED, abstractCollaterals);
                }
                watchdogNotificationManager.sendU7RegisterSealDateNotification(watchdogRealEstateMatchingGroup);
            }

        } else {
            watchdogRealEstateMatchingGroup.setExecutionResult(WatchdogBatchManager.EnumExecutionResult.Failed.name());

            Set<AbstractCollateral> abstractCollaterals = Sets.newHashSet();
            // An empty map leaves abstractCollaterals empty, so setSealDateResult writes one
            // FAILED result without a collateral.
            if (collGroupByAgrNumberResult.getCollGroupByAgrNumberMap().size() == 0) {
                watchdogRealEstateMatchingGroup.setCandidatesForPerfectMatch(WatchdogBatchManager.EnumMatchQuality.NONE.name());
            } else {
                watchdogRealEstateMatchingGroup.setCandidatesForPerfectMatch(WatchdogBatchManager.EnumMatchQuality.MORE.name());

                // Merges the collaterals of all agreement groups; the set removes duplicates
                // across groups.
                for (Map.Entry<String, Set<AbstractCollateral>> entry : collGroupByAgrNumberResult.getCollGroupByAgrNumberMap().entrySet()) {
                    abstractCollaterals.addAll(entry.getValue());
                }
            }
            for (FunctionalUnitMatch functionalUnitMatch : matchedFunctionalUnitsWithAllowedMatchTypes) {
                setSealDateResult(functionalUnitMatch, FunctionalUnitMatch.Result.FAILED, abstractCollaterals);
            }
            watchdogNotificationManager.sendU7RegisterSealDateNotification(watchdogRealEstateMatchingGroup);
        }
    }

    /**
     * Replaces the unit's processing results with a new list. An empty input gives one result
     * carrying only matchResult. Otherwise there is one result per distinct getCollateral() value,
     * so two abstract collaterals that return the same Collateral produce a single result.
     */
    private void setSealDateResult(FunctionalUnitMatch functionalUnitMatch, FunctionalUnitMatch.Result matchResult, Set<AbstractCollateral> abstractCollaterals) {
        List<FunctionalUnitMatch.ProcessingResult> resultList = Lists.newArrayList();

        if (abstractCollaterals.isEmpty()) {
            resultList.add(new FunctionalUnitMatch.ProcessingResult().setSealDateRegistrationResult(matchResult));
        } else {
            Set<Collateral> collateralSet = Sets.newHashSet();
            for (AbstractCollateral abstractCollateral : abstractCollaterals) {
                collateralSet.add(abstractCollateral.getCollateral());
            }

            for (Collateral collateral : collateralSet) {
                resultList.add(new FunctionalUnitMatch.ProcessingResult().setSealDateRegistrationResult(matchResult).setAbstractCollateral(collateral));
            }
        }

        functionalUnitMatch.setProcessingResults(resultList);
    }

    /**
     * Returns the latest seal date among entries that are WatchdogRealEstate instances, ignoring
     * other subtypes and null dates. Seal dates d1 and d2 with d2 after d1 give d2. It returns
     * null, after logging a warning, when the set is empty or no entry has a date.
     */
    public static Date getWatchdogRealEstateMaxSealDate(Set<WatchdogAbstractRealEstate> realEstates) {
        Date result = null;
        for (WatchdogAbstractRealEstate realEstate : realEstates) {
            if (realEstate instanceof WatchdogRealEstate && ((WatchdogRealEstate)realEstate).getSealDate() != null) {
                if (result == null || ((WatchdogRealEstate)realEstate).getSealDate().after(result)) {
                    result = ((WatchdogRealEstate)realEstate).getSealDate();
                }
            }
        }

        if (result == null) {
            logger.warn("MaxSealDate is null");
        }

        return result;
    }

    /**
     * Recomputes the segment for the perfect-match units and asks the rule whether to register
     * seals automatically. If it does, each collateral receives the group's latest real-estate
     * seal date and is saved, the units accepted by the batch manager's perfect-match predicate
     * get DONE, and the group is Successful. Otherwise every matched unit gets DISABLED and the
     * group becomes Disabled.
     */
    private void registerSealDate(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup, Set<FunctionalUnitMatch> functionalUnitMatches, Set<AbstractCollateral> abstractCollaterals) {
        List<Predicate<AbstractCollateral>> approvedAndSealDateEmptyPredicates = getApprovedAndSealDateEmptyPredicates();
        watchdogBatchManager.calculateSegmentForMatchingGroup(watchdogRealEstateMatchingGroup, functionalUnitMatches, Lists.newArrayList(Predicates.alwaysTrue()), approvedAndSealDateEmptyPredicates);

        final Set<FunctionalUnitMatch> matchedFunctionalUnits = watchdogRealEstateMatchingGroup.getMatchedFunctionalUnits();
        if (isAutomaticSealRegistration(watchdogRealEstateMatchingGroup)) {

            String cadastreProcedureNumber = null;
            // The procedure number comes from the event's message, not from the units, and stays
            // null if any link in that chain is missing.
            if (watchdogRealEstateMatchingGroup != null
                    && watchdogRealEstateMatchingGroup.getCadastreEvent() != null
                    && watchdogRealEstateMatchingGroup.getCadastreEvent().getMessage() != null
                    && watchdogRealEstateMatchingGroup.getCadastreEvent().getMessage().getCadastreProcedure() != null
                    && watchdogRealEstateMatchingGroup.getCadastreEvent().getMessage().getCadastreProcedure().getCadastreProcedureNumber() != null) {
                cadastreProcedureNumber = watchdogRealEstateMatchingGroup.getCadastreEvent().getMessage().getCadastreProcedure().getCadastreProcedureNumber();
            }

            // When no real estate has a seal date, this is null and is written as it is to every
            // collateral below.
            Date maxSealDate = getWatchdogRealEstateMaxSealDate(watchdogRealEstateMatchingGroup.getRealEstates());

            for (AbstractCollateral abstractCollateral : abstractCollaterals) {
                abstractCollateral.setSealDate(maxSealDate);

                logger.debug("pledgeRegistrarEntryNo: " + cadastreProcedureNumber);
                // Existing entry numbers are kept. The registrar name is filled only when the
                // entry number was empty as well, and only if the name itself is empty.
                if (StringUtils.isEmpty(abstractCollateral.getPledgeRegistrarEntryNo())) {
                    abstractCollateral.setPledgeRegistrarEntryNo(cadastreProcedureNumber);

                    if (abstractCollateral instanceof Collateral) {
                        Collateral collateral = ((Collateral)abstractCollateral);
                        if (StringUtils.isEmpty(collateral.getPledgeRegistrarName())) {
                            // For a procedure number ending in "007", right(…, 3) gives "007" and
                            // stripStart gives "7", which is looked up under the code list base. A
                            // null procedure number passes through both StringUtils calls as null.
                            String pledgeRegistrarName = watchdogBatchManager.getDisplayNameCZ(CADASTRE_SITE_CODE_BASE, StringUtils.stripStart(StringUtils.right(cadastreProcedureNumber, 3), "0"));
                            logger.debug("pledgeRegistrarName: " + pledgeRegistrarName);
                            collateral.setPledgeRegistrarName(pledgeRegistrarName);
                        }
                    }
                }

                // Only Collateral and OtherAgreement instances are saved here; any other
                // AbstractCollateral subtype is modified but not saved by this loop.
                if (abstractCollateral instanceof Collateral) {
                    save((Collateral)abstractCollateral, getMethodExecutionContext());
                } else if (abstractCollateral instanceof OtherAgreement) {
                    save((OtherAgreement)abstractCollateral, getMethodExecutionContext());
                }
            }

            // Results are written only for units accepted by the batch manager's perfect-match
            // predicate, and each lists the collaterals that were updated.
            Set<FunctionalUnitMatch> fuMatchU7PerfectMatchList = Sets.newHashSet(Iterables.filter(matchedFunctionalUnits, watchdogBatchManager.getFunctionalUnitPerfectMatchPred()));
            for (FunctionalUnitMatch functionalUnitMatch : fuMatchU7PerfectMatchList) {
                setSealDateResult(functionalUnitMatch, FunctionalUnitMatch.Result.DONE, abstractCollaterals);
            }

            watchdogRealEstateMatchingGroup.setExecutionResult(WatchdogBatchManager.EnumExecutionResult.Successful.name());
        } else { //Automatic Seal registration is switch off by rule set.
            // Applies to all matched units of the group, not only the perfect-match ones, and
            // passes no collateral.
            watchdogBatchManager.setFunctionUnitMatchResultForAllU7Collaterals(matchedFunctionalUnits, FunctionalUnitMatch.Result.DISABLED, null);
            watchdogRealEstateMatchingGroup.setExecutionResult(WatchdogBatchManager.EnumExecutionResult.Disabled.name());
        }
    }

    private String getCadastreProcedureNumber(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup, Collateral collateral){
        String result = null;

        Set<FunctionalUnitMatch> fuMatchU7PerfectMatchList = Sets.newHashSet(Iterables.filter(watchdogRealEstateMatchingGroup.getMatchedFunctionalUnits(), watchdogBatchManager.getFunctionalUnitPerfectMatchPred()));
        for (FunctionalUnitMatch functionalUnitMatch : fuMatchU7PerfectMatchList) {
            if(functionalUnitMatch.getFunctionalUnit() == null){
                continue;
            }

            if(!functionalUnitMatch.getFunctionalUnit().getCollaterals().contains(collateral)){
                continue;
            }

            CadastreProcedure cadastreProcedure = functionalUnitMatch.getCadastreProcedure();
            if (cadastreProcedure != null) {
                result =cadastreProcedure.getCadastreProcedureNumber();
            }
        }

        return result;
    }

    /**
     * Builds a firing context from the execution context and runs the rule on the entity. Callers
     * here use the changes the rule makes to the entity they pass in, and ignore the returned
     * value.
     */
    private AuditedEntity<?> fireRule(MethodExecutionContext executionContext, String ruleId, AuditedEntity<?> entity) {
        WebdpRule.RuleFiringContext ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);
        return (AuditedEntity<?>) ruleExecutor.fireRule(ruleId, entity, ruleFiringContext);
    }

    /**
     * The rule must set automaticAction on the group. A null value, or a string that names no
     * EnumU7CollateralAutomaticAction constant, throws IllegalArgumentException with the group id,
     * which aborts the seal registration. The method returns true only for SEAL_REGISTRATION.
     */
    private boolean isAutomaticSealRegistration(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup) {
        fireRule(getMethodExecutionContext(), U7_AUTOMATIC_ACTION_RULE_ID, watchdogRealEstateMatchingGroup);

        String automaticAction = watchdogRealEstateMatchingGroup.getAutomaticAction();

        if (automaticAction == null) {
            throw new IllegalArgumentException("Automatic action for watchdogRealEstateMatchingGroup with id: " + watchdogRealEstateMatchingGroup.getId() + " has no value.");
        }

        try {
            return EnumU7CollateralAutomaticAction.SEAL_REGISTRATION.equals(EnumU7CollateralAutomaticAction.valueOf(automaticAction));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid automatic action: " + automaticAction + " for WatchdogRealEstateMatchingGroup with id: " + watchdogRealEstateMatchingGroup.getId());
        }
    }

    /**
     * Loads submissions for the procedure number through ELNNVManager using the flag and code
     * passed here. For each pledger that has an asset item in each pledge container, it finds
     * matching items by the container's file number and the item's realEstateID. The procedure
     * number is then passed with each found item to AutomaticErasureOfItemUtils.addCFR_NNV, and
     * the items are saved in one batch call per pledger.
     */
    private void markREAIProposedForRelease(String cfr_nnv, MethodExecutionContext methodExecutionContext) {
        if (StringUtils.isEmpty(cfr_nnv))
            return;

        // find ELNNV
        Set<ELNNV> elnnvByCadastreProcedureNumber = elnnvManager.getELNNVBySubmission(cfr_nnv, Boolean.TRUE, "CLCD0117");

        for (ELNNV elnnv : elnnvByCadastreProcedureNumber) {
            // Submissions without pledge containers cannot lead to items and are skipped.
            if (CollectionUtils.isEmpty(elnnv.getPrnRealEstatePledgeContainers())) {
                continue;
            }

            logger.debug("U7 mark REAI for automatic erasure: found elnnv: " + elnnv);

            // all pledge containers of the submission are processed
            for (PrnRealEstatePledgeContainer prnRealEstatePledgeContainer : elnnv.getPrnRealEstatePledgeContainers()) {

                if (CollectionUtils.isEmpty(prnRealEstatePledgeContainer.getPrnRealEstatePledgerLinks()))
                    continue;

                for (RealEstatePledger pledger : prnRealEstatePledgeContainer.getPrnRealEstatePledgerLinks()) {

                    if (pledger.getRealEstateAssetItem() == null)
                        continue;

                    RealEstateAssetItem reai = pledger.getRealEstateAssetItem();

                    // find REAI
                    Set<RealEstateAssetItem> items = getProposedForReleaseREAIs(prnRealEstatePledgeContainer.getFileNumber(), reai.getRealEstateID(), pledger);
                    // apply
                    items.stream().forEach(item -> AutomaticErasureOfItemUtils.addCFR_NNV(cfr_nnv, item));

                    // save
                    saveBatch(items, methodExecutionContext);
                }
            }
        }

    }



    /**
     * Return set of REAI proposed for release using technical key and pledge registry entry number.
     *
     * @param pledgeRegistryEntryNumber
     * @param technicalKey
     * @param pledger
     */
    private Set<RealEstateAssetItem> getProposedForReleaseREAIs(String pledgeRegistryEntryNumber, String technicalKey, RealEstatePledger pledger) {
        // Returns an empty set when the entry number or technical key is empty, or when the
        // pledger has no id or an empty pledge share. The pledger is reloaded by id, so the share
        // and identity compared below are the persisted ones.
        Set<RealEstateAssetItem> result = new HashSet<>();

        if (StringUtils.isEmpty(pledgeRegistryEntryNumber) || StringUtils.isEmpty(technicalKey)
                || pledger == null || pledger.getId() == null || StringUtils.isEmpty(pledger.getPledgeShare()))
            return result;

        pledger = find(RealEstatePledger.class, pledger.getId()); // get actual pledger

        // Selects items with the given realEstateID that are reached through either a PREACTIVATED
        // or ACTIVATED collateral, or a CREATED other agreement of any of its collaterals,
        // carrying the entry number. The other-agreement branch does not check the collateral's
        // state. LEFT JOINs let either branch match, and DISTINCT removes items repeated across
        // joined rows.
        String jpql = "SELECT DISTINCT reai FROM " + RealEstateAssetItem.class.getSimpleName() + " reai"
                + " LEFT JOIN reai.asset.collaterals collateral"
                + " LEFT JOIN collateral.otherAgreements oa"
                + " LEFT JOIN reai.realEstatePledgers pledger"
                + " WHERE reai.realEstateID = :reaiId"
                + " AND ((collateral.state in :states AND collateral.pledgeRegistrarEntryNo = :pledgeRegistryEntryNumber)"
                + " OR (oa.state in :oaStates AND oa.pledgeRegistrarEntryNo = :pledgeRegistryEntryNumber))";
        TypedQuery<RealEstateAssetItem> query = getEntityManager().createQuery(jpql, RealEstateAssetItem.class);

        query.setParameter("reaiId", technicalKey);
        query.setParameter("states", Arrays.asList(Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText()));
        query.setParameter("oaStates", Arrays.asList("CREATED"));
        query.setParameter("pledgeRegistryEntryNumber", pledgeRegistryEntryNumber);

        List<RealEstateAssetItem> resultList = query.getResultList();

        for (RealEstateAssetItem reai : resultList) {
            reai.getRealEstatePledgers().size(); // fetch

            if (CollectionUtils.isEmpty(reai.getRealEstatePledgers()))
                continue;

            for (RealEstatePledger rePledger : reai.getRealEstatePledgers()) {
                // An item is kept when any of its pledgers has a pledge share string equal to the
                // reloaded pledger's and RealEstatePledgerUtils.isSamePledger(…, true) holds.
                // Shares "1/2" and "1/2" match, while "1/2" and "2/4" do not, because the
                // comparison is String.equals.
                if (pledger.getPledgeShare().equals(rePledger.getPledgeShare())
                        && RealEstatePledgerUtils.isSamePledger(pledger, rePledger, true)) { // same pledger
                    logger.info("U7 mark REAI for automatic erasure: found reai to mark: " + reai);
                    result.add(reai);

                    break; // found pledger continue to next reai
                }
            }
        }
        return result;
    }

    /**
     * Loads the group through crudManager and lets the CalculateUseCase rule set the use case on
     * its cadastre event. Only "U7" is processed: the group is processed, set to state
     * "processed", flagged and saved. Other use cases are only logged. SUCCESS is returned in both
     * cases, and exceptions propagate to the caller.
     */
    @Override
    public CSBatchExecutionLogManager.BatchJobExitCode processRealEstateMatchingGroup(Long realEstateMatchingGroupId, MethodExecutionContext executionContext) throws Exception {
        WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup = crudManager.find(WatchdogRealEstateMatchingGroup.class, realEstateMatchingGroupId);
        logger.debug("Process U7 event for WatchdogRealEstateMatchingGroup with id " + watchdogRealEstateMatchingGroup.getId());

        CadastreEvent cadastreEvent = watchdogRealEstateMatchingGroup.getCadastreEvent();

        //dohledame U-case pres rule tak, aby se dostalo useCase na WatchdogMessage v pripade, ze se na ni
        //lze podivat
        fireRule(getMethodExecutionContext(), "CalculateUseCase", cadastreEvent);
        final String useCase = cadastreEvent.getUseCase();

        if ("U7".equals(useCase)) {
            processRealEstateMatchingGroup(watchdogRealEstateMatchingGroup);
            // State and flag are set after processing, so the save below also stores the results
            // written by processRealEstateMatchingGroup.
            watchdogRealEstateMatchingGroup.setState("processed");
            addProcessingFlag("MATCHING_GROUP_PROCESSED", watchdogRealEstateMatchingGroup);

            save(watchdogRealEstateMatchingGroup, getMethodExecutionContext());
        } else {
            if (logger.isInfoEnabled())
                logger.info("U7 " + watchdogRealEstateMatchingGroup + " / " + cadastreEvent + " processing is disabled by CalculateUseCase bussines rule.");
        }

        return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
    }
}
