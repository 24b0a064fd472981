/*
 * Supports the watchdog real-estate matching batch. It runs watchdog stored procedures, generates
 * technical keys for watchdog real estates, and holds the rules for judging and recording matches
 * between functional units and collaterals. A set of Guava predicates, exposed through getters,
 * filters partner matches, collaterals, other agreements and functional-unit matches, and those
 * predicates drive the segment calculation, the grouping by agreement number and the
 * processing-result updates. isPerfectMatch compares parcel ids of collaterals with those of
 * watchdog real estates against configured percentage thresholds. calculateSegmentForMatchingGroup
 * derives a client segment from the main debtors of linked loans. The segment and result setters
 * only change the passed entities in memory and save nothing, so callers must store the changed
 * entities afterwards.
 */
package cz.talberia.colmanejb.watchdog;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.AbstractCollateral;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.OtherAgreement;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.watchdog.FunctionalUnitMatch;
import cz.talberia.colman.model.watchdog.WatchdogAbstractRealEstate;
import cz.talberia.colman.model.watchdog.WatchdogBuildingUnit;
import cz.talberia.colman.model.watchdog.WatchdogBuildingUnitIdent;
import cz.talberia.colman.model.watchdog.WatchdogPartnerMatch;
import cz.talberia.colman.model.watchdog.WatchdogRealEstateMatchingGroup;
import cz.talberia.colman.model.watchdog.WatchdogTechnicalKeyGenerator;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.watchdog.WatchdogBatchManager;
import cz.talberia.colmanapi.watchdog.WatchdogBatchUtil;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;
import cz.talberia.colmanejb.batch.CSBatchManagerBean;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * getCrudManager, addProcessingFlag, callStoredProcedureInPackage, getSystemDate and
 * universalLanguageManager are used here but not declared here, so they are inherited from
 * CSBatchManagerBean or its ancestors.
 */
@Stateless
public class WatchdogBatchManagerBean extends CSBatchManagerBean implements WatchdogBatchManager {

    private static final Logger logger = LoggerFactory.getLogger(WatchdogBatchManagerBean.class);

    public static final int TOO_MANY_ERRORS_ERR_CODE = 20132;

    /**
     * Procedure name that callStoredProcedure looks up inside the cms_watchdog package;
     * processRealEstateMatchingGroup runs it.
     */
    private static final String FU_MATCHING_SP_NAME = "fu_matching";

    /**
     * Multiplies a fraction into a percentage, so that the computed ratios can be compared
     * directly with the configured percentage thresholds in isPerfectMatch.
     */
    private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    /**
     * Business entity descriptor ids whose asset items are skipped by getRealEstateIds. The check
     * is made against the original item's descriptor, so such an item stays out even when its
     * implementation is a RealEstateAssetItem.
     */
    private static final Set<String> NON_REAL_ESTATE_SET = Sets.newHashSet("cscollateral/NonRegisteredREAI",
            "cscollateral/NonExistentBuildingREAI", "cscollateral/NonExistentBuildingUnitREAI");

    private Date systemDate;

    /**
     * Injected code list lookup used by getDisplayNameCZ and getDescDisplayNameCZ.
     */
    @EJB
    protected CodeListManager codeListManager;

    /**
     * The match quality is compared by string with the enum constant name, so a null or unknown
     * quality counts as not NONE.
     */
    private boolean isNoneMatchQuality(String matchQuality) {
        return EnumMatchQuality.NONE.name().equals(matchQuality);
    }

    /**
     * Predikat posuzujici, zda model wd partnera k modelu partnera nenalezl zadnou shodu.
     */
    private Predicate<WatchdogPartnerMatch> wdPartnerMatchWithNoneMatchQltyPred = new Predicate<WatchdogPartnerMatch>() {

        @Override
        public boolean apply(WatchdogPartnerMatch watchdogPartnerMatch) {
            // Reads the quality from the nested watchdog partner. A null quality fails this
            // predicate and passes the one-or-more predicate, because only the exact NONE name
            // counts as no match.
            return isNoneMatchQuality(watchdogPartnerMatch.getWatchdogPartner().getMatchQuality());
        }

        // Each predicate here returns a fixed name from toString, so that predicate lists and
        // Predicates.and combinations print readably when they are logged.
        @Override
        public String toString() {
            return "wdPartnerMatchWithNoneMatchQltyPred";
        };
    };

    public Predicate<WatchdogPartnerMatch> getWdPartnerMatchWithNoneMatchQltyPred() {
        return wdPartnerMatchWithNoneMatchQltyPred;
    }

    /**
     * Predikat posuzujici, zda model wd partnera k modelu partnera nalezl alespon jednu shodu.
     */
    private Predicate<WatchdogPartnerMatch> wdPartnerMatchWithOneOrMoreMatchQltyPred = new Predicate<WatchdogPartnerMatch>() {

        @Override
        public boolean apply(WatchdogPartnerMatch watchdogPartnerMatch) {
            // Exact complement of the none-match predicate, so every partner match passes exactly
            // one of the two.
            return !isNoneMatchQuality(watchdogPartnerMatch.getWatchdogPartner().getMatchQuality());
        }

        @Override
        public String toString() {
            return "wdPartnerMatchWithOneOrMoreMatchQltyPred";
        };
    };

    @Override
    public Predicate<WatchdogPartnerMatch> getWdPartnerMatchWithOneOrMoreMatchQltyPred() {
        return wdPartnerMatchWithOneOrMoreMatchQltyPred;
    }

    /**
     * Keeps collaterals whose isTerminated flag is false. Callers can put it into the collateral
     * predicate list of calculateSegmentForMatchingGroup.
     */
    private Predicate<Collateral> nonTerminatedCollateralPred = new Predicate<Collateral>() {

        @Override
        public boolean apply(Collateral collateral) {
            return !collateral.isTerminated();
        };

    };

    @Override
    public Predicate<Collateral> getNonTerminatedCollateralPred() {
        return nonTerminatedCollateralPred;
    }

    private Predicate<FunctionalUnitMatch> functionalUnitPerfectMatchPred = new Predicate<FunctionalUnitMatch>() {
        @Override
        public boolean apply(FunctionalUnitMatch functionalUnitMatch) {
            // A null flag counts as false, so only an explicit TRUE passes.
            return functionalUnitMatch.getPartOfPerfectMatch() != null
                    && Boolean.TRUE.equals(functionalUnitMatch.getPartOfPerfectMatch());
        }

        @Override
        public String toString() {
            return "functionalUnitPerfectMatchPred";
        };
    };

    @Override
    public Predicate<FunctionalUnitMatch> getFunctionalUnitPerfectMatchPred() {
        return functionalUnitPerfectMatchPred;
    }

    /**
     * An other agreement passes only when its validFrom is null. approvedAbstractCollateralPred
     * uses it, and collectSegmentForMatchingGroup applies it again regardless of the predicates
     * passed in.
     */
    private Predicate<OtherAgreement> approvedOtherAgreementPred = new Predicate<OtherAgreement>() {
        @Override
        public boolean apply(OtherAgreement otherAgreement) {
            return otherAgreement.getValidFrom() == null;
        }

        @Override
        public String toString() {
            return "approvedOtherAgreementPred";
        }
    };

    /**
     * The approval rule for collaterals is delegated entirely to
     * WatchdogBatchUtil.isApprovedCollateral.
     */
    private Predicate<Collateral> approvedCollateralPred = new Predicate<Collateral>() {
        @Override
        public boolean apply(Collateral collateral) {
            return WatchdogBatchUtil.isApprovedCollateral(collateral);
        }

        @Override
        public String toString() {
            return "approvedCollateralPred";
        }
    };

    public Predicate<Collateral> getApprovedCollateralPred() {
        return approvedCollateralPred;
    }

    /**
     * Dispatches on the runtime type to the collateral or other-agreement approval rule.
     * getCollateralGroupByAgreementNumber uses it as its default filter.
     */
    private Predicate<AbstractCollateral> approvedAbstractCollateralPred = new Predicate<AbstractCollateral>() {
        @Override
        public boolean apply(AbstractCollateral abstractCollateral) {
            if (abstractCollateral instanceof Collateral) {
                return approvedCollateralPred.apply((Collateral)abstractCollateral);
            } else if (abstractCollateral instanceof OtherAgreement) {
                return approvedOtherAgreementPred.apply((OtherAgreement)abstractCollateral);
            } else {
                // Any other AbstractCollateral subtype is never treated as approved.
                return false;
            }
        }

        @Override
        public String toString() {
            return "approvedAbstractCollateralPred";
        }
    };

    @Override
    public Predicate<AbstractCollateral> getApprovedAbstractCollateralPred() {
        return approvedAbstractCollateralPred;
    }

    /**
     * Predikat posuzujici, zda watchdog real estate je byt/nebytova jednotka.
     */
    private Predicate<WatchdogAbstractRealEstate> wdAbsRealEstContainsBuildingUnitPred = new Predicate<WatchdogAbstractRealEstate>() {

        @Override
        public boolean apply(WatchdogAbstractRealEstate watchdogAbstractRealEstate) {
            // Both watchdog building-unit types count, so identifier-only entries trigger the
            // building-unit thresholds just like full ones.
            boolean result = watchdogAbstractRealEstate instanceof WatchdogBuildingUnit
                    || watchdogAbstractRealEstate instanceof WatchdogBuildingUnitIdent;

            if (result) {
                logger.debug("Watchdog real estate with id: " + watchdogAbstractRealEstate.getId()
                        + " is building unit.");
            }

            return result;
        }

        @Override
        public String toString() {
            return "wdAbsRealEstContainsBuildingUnitPred";
        }
    };

    /**
     * Predikat posuzujici, zda kolateral obsahuje byt/nebytovou jednotku.
     */
    private Predicate<Collateral> collateralContainsBuildingUnitPred = new Predicate<Collateral>() {

        @Override
        public boolean apply(Collateral collateral) {
            // Only asset items whose runtime type is BuildingUnitREAI count; unlike
            // getRealEstateIds, items are not unwrapped through CollateralAssetBatchHelper here.
            // The set removes duplicates, so each unit is logged once.
            Set<BuildingUnitREAI> buildingUnits = Sets.newHashSet(Iterables.filter(collateral.getCollateralAsset().getAssetItems(), BuildingUnitREAI.class));

            boolean result = CollectionUtils.isNotEmpty(buildingUnits);

            // The per-unit debug loop runs only when debug logging is on, so the extra iteration
            // is avoided otherwise.
            if (result && logger.isDebugEnabled()) {
                for (BuildingUnitREAI buildingUnitREAI: buildingUnits) {
                    logger.debug("Collateral with id: " + collateral.getId()
                            + " contains building unit with id: " + buildingUnitREAI.getId());
                }
            }

            return result;
        }

        @Override
        public String toString() {
            return "collateralContainsBuildingUnitPred";
        }

    };

    @PostConstruct
    public void init() {
        systemDate = getSystemDate();
    }

    /**
     * All watchdog procedures are called within the cms_watchdog package, and
     * abortAfterFailureCount is passed through unchanged to the inherited call.
     */
    @Override
    public void callStoredProcedure(String procedureName, int abortAfterFailureCount) {
        callStoredProcedureInPackage("cms_watchdog",
                procedureName,
                abortAfterFailureCount);
    }

    /**
     * Vlastni implementace batchove ulohy.
     *
     * @param abortAfterFailureCount pocet chyb, po kterem se zpracovani prerusi
     * @return vysledek behu batchove ulohy
     */
    public CSBatchExecutionLogManager.BatchJobExitCode processRealEstateMatchingGroup(int abortAfterFailureCount)
    {
        String taskName = "processRealEstateMatchingGroup";
        logger.info(taskName + " started");

        // The matching itself runs in the database procedure. This method only brackets it with
        // start and finish log lines.
        callStoredProcedure(FU_MATCHING_SP_NAME, abortAfterFailureCount);

        logger.info(taskName + " finished");
        // SUCCESS is returned whenever the procedure call returns normally. Nothing from the
        // procedure's outcome feeds into the exit code here.
        return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
    };

    public CSBatchExecutionLogManager.BatchJobExitCode processNotificationMessages() {
        throw new UnsupportedOperationException("Not implemented yet :(");
    }

    /**
     * Metoda generuje technicky klic pro {@link WatchdogAbstractRealEstate}.
     *
     * @param realEstateId id {@link WatchdogAbstractRealEstate}, pro ktery se technicky klic vygeneruje
     * @param executionContext kontext spusteni metody
     * @throws Exception vznikla-li jakakoli chyba
     */
    public void generateTechnicalKey(Long realEstateId, MethodExecutionContext executionContext) throws Exception {
        logger.debug("Generate real estate techical key for entity with id: " + realEstateId);

        // If no entity exists for the id, the instanceof test below fails and the method ends
        // without doing anything.
        WatchdogAbstractRealEstate watchdogAbstractRealEstate = getCrudManager().find(WatchdogAbstractRealEstate.class, realEstateId);

        // Only real estates that implement WatchdogTechnicalKeyGenerator get a key. Other subtypes
        // are left unchanged and get no processing flag.
        if (watchdogAbstractRealEstate instanceof WatchdogTechnicalKeyGenerator) {
            // The realEstateID is overwritten with the generated key. That id is what
            // isPerfectMatch later compares with collateral parcel ids, so the key must be
            // generated before matching.
            watchdogAbstractRealEstate.setRealEstateID(((WatchdogTechnicalKeyGenerator)watchdogAbstractRealEstate).getTechnicalKey());
            logger.debug("Generated technical key is: " + watchdogAbstractRealEstate.getRealEstateID());
            addProcessingFlag("TECHNICAL_KEY_GENERATED", watchdogAbstractRealEstate);
        }
    }

    /**
     * Pomocna trida pro agregaci vysledku pro metodu {@link WatchdogBatchManagerBean#calculateSegmentForMatchingGroup(WatchdogRealEstateMatchingGroup, Set, List, List, List)}.
     */
    private class CollectSegmentForMatchingGroupResult {
        /**
         * Distinct non-empty client categories of the main debtors found for one collateral or
         * other agreement.
         */
        Set<String> clientCategorySet;
        /**
         * True once any counted loan has source system SYMB. calculateSegmentForMatchingGroup uses
         * it to decide between CORPORATE and MSE.
         */
        boolean symbolsLoanFound;

        public CollectSegmentForMatchingGroupResult(Set<String> clientCategorySet, boolean symbolsLoanFound) {
            this.clientCategorySet = clientCategorySet;
            this.symbolsLoanFound = symbolsLoanFound;
        }

        public Set<String> getClientCategorySet() {
            return clientCategorySet;
        }

        public boolean hasSymbolsLoan() {
            return symbolsLoanFound;
        }
    }

    /**
     * Gathers main-debtor client categories from the loan links and relation change items of one
     * collateral. For an other agreement, it reads those of its parent collateral. If the
     * predicates reject the input, the result is an empty set and false.
     */
    private CollectSegmentForMatchingGroupResult collectSegmentForMatchingGroup(AbstractCollateral abstractCollateral,
            List<Predicate<AbstractCollateral>> abstractCollateralPredicates) {
        Set<String> clientCategorySet = Sets.newHashSet();
        boolean symbLoanFound = false;

        Collateral collateral = null;
        // Every predicate in the list must pass. An empty list would accept everything, which is
        // why the public caller asserts that the list is non-empty.
        if (Predicates.and(abstractCollateralPredicates).apply(abstractCollateral)) {
            if (abstractCollateral instanceof Collateral) {
                collateral = (Collateral)abstractCollateral;
            } else if (abstractCollateral instanceof OtherAgreement) {
                OtherAgreement otherAgreement = (OtherAgreement)abstractCollateral;

                // An other agreement must also pass the approval rule, even when the caller's
                // predicates do not include it. Otherwise collateral stays null and nothing is
                // collected.
                if (approvedOtherAgreementPred.apply(otherAgreement)) {
                    collateral = otherAgreement.getCollateral();
                }
            }

            if (collateral != null) {
                if (CollectionUtils.isNotEmpty(collateral.getLoanCollateralLinks())) {
                    for (LoanCollateralLink loanCollateralLink: collateral.getLoanCollateralLinks()) {
                        // Links with a missing loan, debtor or partner, or with an empty client
                        // category, are skipped entirely, so their loans also cannot set the SYMB
                        // flag.
                        if (loanCollateralLink.getLoan() != null
                                && loanCollateralLink.getLoan().getMainDebtor() != null
                                && loanCollateralLink.getLoan().getMainDebtor().getPartner() != null
                                && StringUtils.isNotEmpty(loanCollateralLink.getLoan().getMainDebtor().getPartner().getClientCategory())) {
                            clientCategorySet.add(loanCollateralLink.getLoan().getMainDebtor().getPartner().getClientCategory());

                            // Once the flag is true, later loans are not checked again.
                            if (!symbLoanFound && loanCollateralLink.getLoan().getSourceSystemId().equals("SYMB")) {
                                symbLoanFound = true;
                            }
                        }
                    }
                }

                // Basic loans of relation change items are handled the same way as linked loans,
                // so their categories and SYMB source also count.
                if (CollectionUtils.isNotEmpty(collateral.getRelationChangeItems())) {
                    for (RelationChangeItem relationChangeItem: collateral.getRelationChangeItems()) {
                        if (relationChangeItem.getBasicLoan() != null
                                && relationChangeItem.getBasicLoan().getMainDebtor() != null
                                && relationChangeItem.getBasicLoan().getMainDebtor().getPartner() != null
                                && StringUtils.isNotEmpty(relationChangeItem.getBasicLoan().getMainDebtor().getPartner().getClientCategory())) {
                            clientCategorySet.add(relationChangeItem.getBasicLoan().getMainDebtor().getPartner().getClientCategory());

                            if (!symbLoanFound && relationChangeItem.getBasicLoan().getSourceSystemId().equals("SYMB")) {
                                symbLoanFound = true;
                            }
                        }
                    }
                }
            }
        }

        return new CollectSegmentForMatchingGroupResult(clientCategorySet, symbLoanFound);
    }

    /**
     * Metoda spocita a naplni segment pro watchdog matching skupinu dle kategorii hlavnich dluzniku navazanych uveru.
     * Vysledny segment ma podobu nejvyznamnejsiho nalezeneho segmentu.
     * Metoda se zabyva pouze operaci updatu {@link WatchdogRealEstateMatchingGroup} v ramci ktere neupdatuje ostatni navazne
     * entity. Po provedeni teto metody je nutne vsechny zmenene entity ulozit.
     *
     * @param watchdogRealEstateMatchingGroup matching skupina jejiz segment se vypocita a ulozi
     * @param functionalUnitMatches mnozina {@link FunctionalUnitMatch}
     * @param functionalUnitMatchPredicates predikaty pro {@link FunctionalUnitMatch}
     * @param collateralPredicates predikaty pro {@link Collateral}
     * @param abstractCollateralPredicates predikaty pro {@link AbstractCollateral}
     */
    public void calculateSegmentForMatchingGroup(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup,
            Set<FunctionalUnitMatch> functionalUnitMatches,
            List<Predicate<FunctionalUnitMatch>> functionalUnitMatchPredicates,
            List<Predicate<Collateral>> collateralPredicates,
            List<Predicate<AbstractCollateral>> abstractCollateralPredicates) {
        // Null or empty predicate lists are rejected up front, because Predicates.and over an
        // empty list would silently accept everything.
        Assert.notNull(functionalUnitMatchPredicates, "functionalUnitMatchPredicates must be not null");
        Assert.notNull(collateralPredicates, "collateralPredicates must be not null");
        Assert.notNull(abstractCollateralPredicates, "abstractCollateralPredicates must be not null");

        Assert.isTrue(!functionalUnitMatchPredicates.isEmpty(), "functionalUnitMatchPredicates must be not empty");
        Assert.isTrue(!collateralPredicates.isEmpty(), "collateralPredicates must be not empty");
        Assert.isTrue(!abstractCollateralPredicates.isEmpty(), "abstractCollateralPredicates must be not empty");

        // Kategorie klientu serazeny od nejvyznamnejsi k nejmene vyznamne.
        TreeSet<String> clientCategoryTreeSet = new TreeSet<String>(new EnumClientCategory.U6ClientSegmentComparator());
        // A single SYMB loan anywhere in the group is enough to keep a CORPORATE result from being
        // moved to MSE.
        boolean symbLoanFound = false;

        // Projit vsechny fu matche.
        for (FunctionalUnitMatch functionalUnitMatch: Iterables.filter(functionalUnitMatches, Predicates.and(functionalUnitMatchPredicates))) {
            // Nejdriv projdu vsechny kolaterale.
            for (Collateral collateral: Iterables.filter(functionalUnitMatch.getFunctionalUnit().getCollaterals(), Predicates.and(collateralPredicates))) {
                // Collaterals are first filtered by collateralPredicates, then checked again by
                // the abstract-collateral predicates inside collectSegmentForMatchingGroup.
                CollectSegmentForMatchingGroupResult segmentForMatchingGroupResultForCollaterals =
                        collectSegmentForMatchingGroup(collateral,
                                abstractCollateralPredicates);

                clientCategoryTreeSet.addAll(segmentForMatchingGroupResultForCollaterals.getClientCategorySet());

                if (segmentForMatchingGroupResultForCollaterals.hasSymbolsLoan()) {
                    symbLoanFound = true;
                }
            }

            // Dale vsechny other agreementy.
            for (Collateral collateral: functionalUnitMatch.getFunctionalUnit().getCollaterals()) {
                // This pass walks every collateral of the functional unit, including ones rejected
                // by collateralPredicates. Its other agreements are filtered only by
                // abstractCollateralPredicates and the other-agreement approval rule.
                if (CollectionUtils.isNotEmpty(collateral.getOtherAgreements())) {
                    for (OtherAgreement otherAgreement: collateral.getOtherAgreements()) {

                        CollectSegmentForMatchingGroupResult segmentForMatchingGroupResultForOtherAgreement =
                                collectSegmentForMatchingGroup(otherAgreement,
                                        abstractCollateralPredicates);

                        clientCategoryTreeSet.addAll(segmentForMatchingGroupResultForOtherAgreement.getClientCategorySet());

                        if (segmentForMatchingGroupResultForOtherAgreement.hasSymbolsLoan()) {
                            symbLoanFound = true;
                        }
                    }
                }
            }
        }

        // Vysledny segment.
        String segment = EnumClientCategory.UNKNOWN.name();

        // If no category was found, for example because no loan has a debtor with a category, the
        // segment stays UNKNOWN.
        if (CollectionUtils.isNotEmpty(clientCategoryTreeSet)) {
            // The comparator orders the set, so first() is the category it ranks highest. With
            // categories CORPORATE and another one, CORPORATE is the result only if the comparator
            // puts it first.
            segment = clientCategoryTreeSet.first();

            // Zakaznici s kategorii CORPORATE bez navazaneho uveru ze systemu SYMB se zarazuji do kategorie MSE.
            if (EnumClientCategory.CORPORATE.name().equals(segment) && !symbLoanFound) {
                // Example: first() yields CORPORATE and no counted loan came from SYMB, so the
                // segment becomes MSE. With one SYMB loan it stays CORPORATE.
                segment = EnumClientCategory.MSE.name();
            }
        }

        // Only the group entity is changed here. The caller must save it.
        watchdogRealEstateMatchingGroup.setSegment(segment);

        logger.debug("Calculated client segment for WatchdogRealEstateMatchingGroup with id: " + watchdogRealEstateMatchingGroup.getId()
                + " is " + watchdogRealEstateMatchingGroup.getSegment());
    }

    @Override
    public void calculateSegmentForMatchingGroup(WatchdogRealEstateMatchingGroup watchdogRealEstateMatchingGroup,
                                                 Set<FunctionalUnitMatch> functionalUnitMatches,
                                                 List<Predicate<Collateral>> collateralPredicates,
                                                 List<Predicate<AbstractCollateral>> abstractCollateralPredicates) {
        // This overload does not filter functional-unit matches: an alwaysTrue predicate satisfies
        // the non-empty assertion.
        calculateSegmentForMatchingGroup(watchdogRealEstateMatchingGroup,
                functionalUnitMatches,
                Lists.<Predicate<FunctionalUnitMatch>>newArrayList(Predicates.<FunctionalUnitMatch>alwaysTrue()),
                collateralPredicates,
                abstractCollateralPredicates);
    }


    /**
     * Maps each collateral or other agreement to its getCollateral value. The set removes
     * duplicates, so several agreements that share a collateral count once.
     */
    private Set<Collateral> getCollaterals(Set<AbstractCollateral> abstractCollaterals) {
        Set<Collateral> collaterals = Sets.newHashSet();

        for (AbstractCollateral abstractCollateral: abstractCollaterals) {
            collaterals.add(abstractCollateral.getCollateral());
        }

        return collaterals;
    }

    /**
     * Builds the set of parcel ids held by the given collaterals. isPerfectMatch uses its size as
     * the denominator of the within-the-set ratio.
     */
    private Set<String> getRealEstateIds(Set<Collateral> collaterals) {
        Set<String> realEstateIds = Sets.newHashSet();

        for (Collateral collateral: collaterals) {
            // Collaterals without a collateral asset add no ids.
            if (collateral.getCollateralAsset() != null) {
                for (CollateralAssetItem item: collateral.getCollateralAsset().getAssetItems()) {
                    // The type check below is made on the implementation returned by
                    // CollateralAssetBatchHelper, while the exclusion check uses the descriptor id
                    // of the original item.
                    CollateralAssetItem implItem = CollateralAssetBatchHelper.getImplementation(item);

                    if (!NON_REAL_ESTATE_SET.contains(item.getBusinessEntityDescriptorId()) && implItem instanceof RealEstateAssetItem) {
                        realEstateIds.add(((RealEstateAssetItem)implItem).getRealEstateID());
                    }
                }
            }
        }

        return realEstateIds;
    }

    /**
     * Ids taken from watchdog real estates. Duplicates collapse, so the in-total denominator
     * counts distinct ids, not entities.
     */
    private Set<String> getWatchdogRealEstateIds(Set<WatchdogAbstractRealEstate> realEstates) {
        Set<String> realEstateIds = Sets.newHashSet();

        for (WatchdogAbstractRealEstate realEstate: realEstates) {
            realEstateIds.add(realEstate.getRealEstateID());
        }

        return realEstateIds;
    }

    /**
     * Metoda nastavi priznak partOfPerfectMatch vsem predanym fuMatchum.
     *
     * @param matchedFunctionalUnits mnozina fuMatchu, kterym se priznak nastavi
     * @param value nova hodnota atributu partOfPerfectMatch
     */
    @Override
    public void setPartOfPerfectMatch(Set<FunctionalUnitMatch> matchedFunctionalUnits, Boolean value) {
        // A null or empty set is a no-op. The flag is only set in memory, so the matches must be
        // saved by the caller.
        if (CollectionUtils.isNotEmpty(matchedFunctionalUnits)) {
            for (FunctionalUnitMatch functionalUnitMatch: matchedFunctionalUnits) {
                functionalUnitMatch.setPartOfPerfectMatch(value);
            }
        }
    }

    /**
     * Decides which threshold pair isPerfectMatch uses. Only Collateral instances are inspected on
     * the collateral side; other agreements are filtered out here.
     */
    private boolean containsBuildingUnit(Set<AbstractCollateral> abstractCollaterals, Set<WatchdogAbstractRealEstate> watchdogRealEstates) {
        Set<Collateral> collaterals = Sets.newHashSet(Iterables.filter(abstractCollaterals, Collateral.class));

        boolean result =
                CollectionUtils.isNotEmpty(Sets.newHashSet(Iterables.filter(collaterals, collateralContainsBuildingUnitPred)))
                || CollectionUtils.isNotEmpty(Sets.newHashSet(Iterables.filter(watchdogRealEstates, wdAbsRealEstContainsBuildingUnitPred)));

        logger.debug("containsBuildingUnit: " + result);

        return result;
    }

    /**
     * Metoda otestuje, zda se jedna o perfect match.
     * Porovnava procentni pomer shodnych parcel k poctu watchdog parcel a k poctu parcel kolateralu s nastavenymi hodnotami.
     * Obsahuji-li kolateraly nebo watchdog nemovitosti byt/nebytovou jednotku, pouziji se hodnoty pro BUN.
     *
     * @param abstractCollaterals mnozina kolateralu, jejichz parcely se porovnavaji
     * @param watchdogRealEstates mnozina watchdog nemovitosti, se kterymi se parcely kolateralu porovnavaji
     * @param configRatioOfMatchedRealEstatesInTotal hodnota predem nastavena pro porovnani pomeru poctu shodnych parcel k poctu vsech watchdog parcel
     * @param configRatioOfMatchedRealEstatesInTotalBUN hodnota predem nastavena pro porovnani pomeru poctu shodnych parcel k poctu vsech watchdog parcel, pokud je soucasti byt/nebytova jednotka
     * @param configRatioOfMatchedRealEstatesWithinTheSet hodnota predem nastavena pro porovnani pomeru poctu shodnych parcel k poctu vsech parcel kolateralu
     * @param configRatioOfMatchedRealEstatesWithinTheSetBUN hodnota predem nastavena pro porovnani pomeru poctu shodnych parcel k poctu vsech parcel kolateralu, pokud je soucasti byt/nebytova jednotka
     * @return true, pokud se jedna o perfect match
     */
    @Override
    public boolean isPerfectMatch(Set<AbstractCollateral> abstractCollaterals, Set<WatchdogAbstractRealEstate> watchdogRealEstates,
            BigDecimal configRatioOfMatchedRealEstatesInTotal,
            BigDecimal configRatioOfMatchedRealEstatesInTotalBUN,
            BigDecimal configRatioOfMatchedRealEstatesWithinTheSet,
            BigDecimal configRatioOfMatchedRealEstatesWithinTheSetBUN) {

        // Both ratios share the count of ids present on both sides. Each threshold is a minimum,
        // so reaching it exactly passes.
        Set<String> realEstateIds = getRealEstateIds(getCollaterals(abstractCollaterals));

        // Zjistim parcely kolateralu, ktere jsou zaroven mezi watchdog parcelami.
        Set<String> retainSet = Sets.newHashSet(realEstateIds);
        Set<String> watchdogRealEstateIds = getWatchdogRealEstateIds(watchdogRealEstates);
        // retainAll changes only the copy, so realEstateIds keeps the full collateral set for the
        // second ratio.
        retainSet.retainAll(watchdogRealEstateIds);

        // Spocitam ratioOfMatchedRealEstatesInTotal.
        BigDecimal ratioOfMatchedRealEstatesInTotal = BigDecimal.ZERO;

        // With no watchdog ids, the ratio stays zero instead of dividing by zero. A zero threshold
        // still passes in that case.
        if (watchdogRealEstateIds.size() > 0) {
            // Example: collateral ids {A,B,C,D} and watchdog ids {A,B,E} share {A,B}. Then 2/3 at
            // scale 10 is 0.6666666667, giving about 66.67 here, and 2/4 gives 50 for the
            // within-the-set ratio.
            ratioOfMatchedRealEstatesInTotal = new BigDecimal(retainSet.size())
                                                   .divide(new BigDecimal(watchdogRealEstateIds.size()),
                                                           10,
                                                           BigDecimal.ROUND_HALF_DOWN)
                                                   .multiply(ONE_HUNDRED);
        }

        logger.debug("ratioOfMatchedRealEstatesInTotal: " + ratioOfMatchedRealEstatesInTotal);

        // Spocitam ratioOfMatchedRealEstatesWithinTheSet.
        BigDecimal ratioOfMatchedRealEstatesWithinTheSet = BigDecimal.ZERO;

        if (realEstateIds.size() > 0) {
            ratioOfMatchedRealEstatesWithinTheSet = new BigDecimal(retainSet.size())
                                                        .divide(new BigDecimal(realEstateIds.size()),
                                                                10,
                                                                BigDecimal.ROUND_HALF_DOWN)
                                                        .multiply(ONE_HUNDRED);
        }

        logger.debug("ratioOfMatchedRealEstatesWithinTheSet: " + ratioOfMatchedRealEstatesWithinTheSet);

        logger.debug("configRatioOfMatchedRealEstatesInTotal: " + configRatioOfMatchedRealEstatesInTotal);
        logger.debug("configRatioOfMatchedRealEstatesInTotalBUN: " + configRatioOfMatchedRealEstatesInTotalBUN);
        logger.debug("configRatioOfMatchedRealEstatesWithinTheSet: " + configRatioOfMatchedRealEstatesWithinTheSet);
        logger.debug("configRatioOfMatchedRealEstatesWithinTheSetBUN: " + configRatioOfMatchedRealEstatesWithinTheSetBUN);

        boolean result;
        // Only the pair for the chosen branch is read, so the other pair of thresholds is not used
        // in this call. Continuing the example, thresholds 60 and 50 would give a perfect match.
        if (containsBuildingUnit(abstractCollaterals, watchdogRealEstates)) {
            // Kontroluji vuci hodnotam pro BUN.
            result = ratioOfMatchedRealEstatesInTotal.compareTo(configRatioOfMatchedRealEstatesInTotalBUN) >= 0
                    && ratioOfMatchedRealEstatesWithinTheSet.compareTo(configRatioOfMatchedRealEstatesWithinTheSetBUN) >= 0;
        } else {
            // Kontroluji vuci hodnotam pro RE.
            result = ratioOfMatchedRealEstatesInTotal.compareTo(configRatioOfMatchedRealEstatesInTotal) >= 0
                    && ratioOfMatchedRealEstatesWithinTheSet.compareTo(configRatioOfMatchedRealEstatesWithinTheSet) >= 0;
        }

        logger.debug("isPerfectMatch result is: " + result);

        return result;
    }

    /**
     * Tests each collateral and each of its other agreements separately against all predicates. An
     * other agreement can therefore be included even when its parent collateral is rejected.
     */
    private Set<AbstractCollateral> getAbstractCollaterals(FunctionalUnit functionalUnit,
            List<Predicate<AbstractCollateral>> abstractCollateralPredicates) {
        Set<AbstractCollateral> result = Sets.newHashSet();

        // A functional unit with no collaterals yields an empty set, which makes
        // getCollateralGroupByAgreementNumber drop its match.
        if (CollectionUtils.isEmpty(functionalUnit.getCollaterals())) {
            return result;
        }

        for (Collateral collateral: functionalUnit.getCollaterals()) {
            if (Predicates.and(abstractCollateralPredicates).apply(collateral)) {
                result.add(collateral);
            }

            for (OtherAgreement otherAgreement: collateral.getOtherAgreements()) {
                if (Predicates.and(abstractCollateralPredicates).apply(otherAgreement)) {
                    result.add(otherAgreement);
                }
            }
        }

        logger.debug("result: " + result);

        return result;
    }

    @Override
    public CollGroupByAgrNumberResult getCollateralGroupByAgreementNumber(Set<FunctionalUnitMatch> functionalUnitMatches) {
        // Defaults to grouping only approved collaterals and approved other agreements.
        return getCollateralGroupByAgreementNumber(functionalUnitMatches,
                                                   Lists.<Predicate<AbstractCollateral>>newArrayList(approvedAbstractCollateralPred));
    }

    @Override
    public CollGroupByAgrNumberResult getCollateralGroupByAgreementNumber(Set<FunctionalUnitMatch> functionalUnitMatches,
                                                                          List<Predicate<AbstractCollateral>> abstractCollateralPredicates) {
        /**
         * Key je agreement number (převedený na string tak, aby nevznikalo nul pointer exception), value je množina AbstractCollaterals stejného agreement number.
         */
        Map<String, Set<AbstractCollateral>> collGroupByAgrNumberMap = Maps.newHashMap();

        // Matches whose functional unit yields no accepted collateral. They are left out of the
        // grouping and returned separately, so the caller can handle them.
        Set<FunctionalUnitMatch> functionalUnitMatchToRemove = Sets.newHashSet();

        for (FunctionalUnitMatch functionalUnitMatch: functionalUnitMatches) {
            FunctionalUnit functionalUnit = functionalUnitMatch.getFunctionalUnit();

            // A match with a null functional unit is neither grouped nor marked for removal, so it
            // stays in the result set.
            if (functionalUnit != null) {
                Set<AbstractCollateral> abstractCollaterals =
                        getAbstractCollaterals(functionalUnit,
                                               abstractCollateralPredicates);

                if (CollectionUtils.isEmpty(abstractCollaterals)) {
                    functionalUnitMatchToRemove.add(functionalUnitMatch);

                    continue;
                }

                for (AbstractCollateral abstractCollateral: abstractCollaterals) {

                    // A null agreement number is grouped under the empty string key, so all
                    // collaterals without a number share one group.
                    String agreement = abstractCollateral.getAgreementNumber() == null ? "" : abstractCollateral.getAgreementNumber();

                    // The same collateral reached from several functional units is stored once per
                    // group, because each group is a set.
                    if (collGroupByAgrNumberMap.containsKey(agreement)) {
                        collGroupByAgrNumberMap.get(agreement).add(abstractCollateral);
                    } else {
                        collGroupByAgrNumberMap.put(agreement, Sets.newHashSet(abstractCollateral));
                    }

                }
            }

        }

        logger.debug("functionalUnitMatchToRemove: " + functionalUnitMatchToRemove);

        // The input set is copied before removal, so the caller's set stays unchanged.
        Set<FunctionalUnitMatch> resultFunctionalUnitMatches = Sets.newHashSet(functionalUnitMatches);
        resultFunctionalUnitMatches.removeAll(functionalUnitMatchToRemove);

        return new CollGroupByAgrNumberResult(collGroupByAgrNumberMap, resultFunctionalUnitMatches,
                                              functionalUnitMatchToRemove);
    }

    /**
     * Linear search by equals that returns the first result for the collateral, or null when the
     * match has none yet.
     */
    private FunctionalUnitMatch.ProcessingResult searchProcessingResultForCollateral(
            List<FunctionalUnitMatch.ProcessingResult> processingResults,
            AbstractCollateral searchedAbstractCollateral) {

        for (FunctionalUnitMatch.ProcessingResult processingResult: processingResults) {
            if (processingResult.getAbstractCollateral().equals(searchedAbstractCollateral)) {
                return processingResult;
            }
        }

        return null;
    }

    /**
     * Pomocna metoda pro nastaveni vysledku zpracovani fuMatchu pro vsechny kolaterale.
     */
    private void setFunctionUnitMatchResultForAllCollaterals(
            Set<FunctionalUnitMatch> functionalUnitMatchSet,
            FunctionalUnitMatch.Result pledgeUpdateResult, FunctionalUnitMatch.Result pledgeActivationResult,
            FunctionalUnitMatch.Result registerSealDateResult,
            Set<AbstractCollateral> abstractCollaterals) {

        for (FunctionalUnitMatch functionalUnitMatch: functionalUnitMatchSet) {
            FunctionalUnit functionalUnit = functionalUnitMatch.getFunctionalUnit();

            // Matches with a null functional unit are skipped. With an alwaysTrue filter, every
            // collateral and every other agreement of the unit is a candidate.
            if (functionalUnit != null) {
                for (AbstractCollateral abstractCollateral: getAbstractCollaterals(
                        functionalUnit,
                        Lists.<Predicate<AbstractCollateral>>newArrayList(Predicates.<AbstractCollateral>alwaysTrue()))) {

                    // A null abstractCollaterals means all candidates are updated. Otherwise only
                    // those in the given set are updated.
                    if (abstractCollaterals != null) {
                        if (!abstractCollaterals.contains(abstractCollateral)) {
                            continue;
                        }
                    }

                    FunctionalUnitMatch.ProcessingResult processingResult =
                            searchProcessingResultForCollateral(functionalUnitMatch.getProcessingResults(),
                                                                abstractCollateral);

                    // The result entry is created only on first use and is appended to the match's
                    // own list. Later calls find and update that same entry instead of adding
                    // another one.
                    if (processingResult == null) {
                        processingResult = new FunctionalUnitMatch.ProcessingResult();
                        processingResult.setAbstractCollateral(abstractCollateral);
                        functionalUnitMatch.getProcessingResults().add(processingResult);
                    }

                    // Null result arguments leave the existing values untouched, so U6 and U7
                    // calls can update different fields of the same entry without overwriting each
                    // other.
                    if (pledgeUpdateResult != null) {
                        processingResult.setPledgeUpdateResult(pledgeUpdateResult);
                    }

                    if (pledgeActivationResult != null) {
                        processingResult.setPledgeActivationResult(pledgeActivationResult);
                    }

                    if (registerSealDateResult != null) {
                        processingResult.setSealDateRegistrationResult(registerSealDateResult);
                    }
                }

            }
        }
    }

    /**
     * Records the U6 pledge update and pledge activation outcomes. The seal-date result is passed
     * as null, so it is not changed.
     */
    @Override
    public void setFunctionUnitMatchResultForAllU6Collaterals(
            Set<FunctionalUnitMatch> functionalUnitMatchSet,
            FunctionalUnitMatch.Result pledgeUpdateResult,
            FunctionalUnitMatch.Result pledgeActivationResult,
            Set<AbstractCollateral> abstractCollaterals) {
        setFunctionUnitMatchResultForAllCollaterals(functionalUnitMatchSet,
                pledgeUpdateResult, pledgeActivationResult,
                null,
                abstractCollaterals);
    }

    /**
     * Records only the U7 seal-date registration outcome. The pledge results are passed as null,
     * so they are not changed.
     */
    @Override
    public void setFunctionUnitMatchResultForAllU7Collaterals(
            Set<FunctionalUnitMatch> functionalUnitMatchSet,
            FunctionalUnitMatch.Result registerSealDateResult,
            Set<AbstractCollateral> abstractCollaterals) {
        setFunctionUnitMatchResultForAllCollaterals(functionalUnitMatchSet,
                null, null,
                registerSealDateResult,
                abstractCollaterals);
    }

    @Override
    public String getDisplayNameCZ(String codeBaseCode, String codeElmentCode) {
        String result = codeElmentCode;

        if (codeElmentCode != null) {
            // Looks up the code element with the fixed third argument cscollateral. If it is not
            // found, the element code itself is returned.
            CodeElement codeElement = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode(codeBaseCode, codeElmentCode, "cscollateral");

            if (codeElement != null) {
                // Takes the Czech translation of the element's display name through the inherited
                // universalLanguageManager.
                result = universalLanguageManager.getValue(codeElement.getDisplayNameUniv(), "cz");
            }
        }

        // A missing translation falls back to the element code. A null element code returns null.
        return result == null ? codeElmentCode : result;
    }

    /**
     * Resolves a code whose description names a code in another code base, and returns the Czech
     * display name of that code.
     */
    public String getDescDisplayNameCZ(String codeBaseCode, String codeElmentCode, String descCodeBaseCode) {
        String result = codeElmentCode;

        if (codeElmentCode != null) {
            CodeElement codeElement = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode(codeBaseCode, codeElmentCode, "cscollateral");

            // If the element is missing or has no description, the element code is returned
            // unchanged.
            if (codeElement != null && codeElement.getDescription() != null) {
                String descCode = codeElement.getDescription();
                // Example: with descCodeBaseCode X and description X:ABC, the prefix X: is cut off
                // and ABC is looked up in code base X. A description without the prefix is used as
                // it is.
                if (descCode . startsWith(descCodeBaseCode + ":")) {
                    descCode = descCode.substring(descCodeBaseCode . length() + 1);
                }
                // getDisplayNameCZ applies its own fallbacks. If the referenced code is not found,
                // the result is the description code, not the original element code.
                result = getDisplayNameCZ(descCodeBaseCode, descCode);
            }
        }

        return result == null ? codeElmentCode : result;
    }

}
