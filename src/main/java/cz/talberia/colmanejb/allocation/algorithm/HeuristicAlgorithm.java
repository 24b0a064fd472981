/*
 * Allocates collateral value to loans over a graph whose loan, MPL and asset nodes, and whose
 * loan-to-asset link edges, each carry a result object under the "graphElementData" attribute. The
 * constructor builds an ordered list of selection steps from a system property. run first lets
 * those steps repeatedly pick a link for process to allocate. It then applies a fixed chain of
 * passes: proportioning, acceptable values, prior claims, MPL splitting, cleared values, posting
 * values, CNB reporting fields, collateral totals, origin-currency conversion and LGD. The passes
 * share data only by mutating the same result objects, so their order matters.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.talberia.colman.model.allocation.AllocationSharedItemImpact;
import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.loan.BankGuaranteeLoan;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.LetterOfCredit;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanejb.util.RateHelper;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.SystemPropertyEntity;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.BooleanUtils;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type parameter lets a caller use any HeuristicAlgorithmGraph subtype. The one graph instance
 * is handed to this class and to every step, so a value that process changes on a result object is
 * what the steps read the next time they collect candidate links.
 */
public class HeuristicAlgorithm<E extends HeuristicAlgorithmGraph> implements Algorithm {

    protected static final Logger LOGGER = LoggerFactory.getLogger(HeuristicAlgorithm.class.getName());

    /**
     * Holds every node and edge the passes read and write. Subclasses reach it directly because it
     * is protected. The constructor passes the same reference to each step.
     */
    protected E graph;
    /**
     * Order is significant: allocation walks this list front to back and, after each successful
     * allocation, starts again from the first entry. Earlier steps therefore take precedence over
     * later ones whenever both offer links.
     */
    private List<HeuristicAlgorithmStep> steps = Lists.newArrayList();
    /**
     * Maps a step's fully qualified class name to the label "Selection by <simple name>".
     * getStepName returns that label for the run log and falls back to the class name itself for
     * steps that are not registered here.
     */
    private Map<String, String> stepNames = Maps.newHashMap();

    /**
     * Both lookups run as field initializers, before the constructor body. The constructor needs
     * systemPropertyManager already, to read which steps are enabled.
     */
    private SystemPropertyManager systemPropertyManager = EJBHelper.getInstance().getEjb(SystemPropertyManager.class);
    private CollateralAssetManager collateralAssetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);

    public HeuristicAlgorithm(E graph) {
        // The property value lists the steps to enable as one comma-separated string, read under
        // the "cscollateral" / "testsection" keys with the name HeuristicAlgorithmSteps.
        SystemPropertyEntity systemPropertyEntity = systemPropertyManager.getSystemProperty("cscollateral", "testsection", "HeuristicAlgorithmSteps");

        // Each entry loses leading and trailing double-quote characters but keeps any spaces. A
        // value of "SingleAssetLinks","OneAssetLink" yields the two simple names SingleAssetLinks
        // and OneAssetLink. An empty value yields an empty list, which selects the full default
        // set below.
        List<String> enabledSteps = StringUtils.isNotEmpty(systemPropertyEntity.getValue())
                ? Lists.newArrayList(Splitter.on(",").trimResults(CharMatcher.is('"')).split(systemPropertyEntity.getValue()))
                : new ArrayList<String>();
        LOGGER.debug("Enabled steps: {}", enabledSteps);

        this.graph = graph;
        // Entries are matched case-sensitively against each step's simple class name, and unknown
        // names are ignored. Steps are added in this fixed order whatever their order in the
        // property, and HighestLoanLinks is appended as the last step in both branches.
        if (CollectionUtils.isNotEmpty(enabledSteps)) {
            if (enabledSteps.contains(SingleAssetLinks.class.getSimpleName())) steps.add(new SingleAssetLinks(graph));
            if (enabledSteps.contains(SuperAssetLinks.class.getSimpleName())) steps.add(new SuperAssetLinks(graph));
            if (enabledSteps.contains(OneAssetLink.class.getSimpleName())) steps.add(new OneAssetLink(graph));
            if (enabledSteps.contains(ExternalLoanLinks.class.getSimpleName())) steps.add(new ExternalLoanLinks(graph));
            if (enabledSteps.contains(SingleRankedAssetLinks.class.getSimpleName())) steps.add(new SingleRankedAssetLinks(graph));
            if (enabledSteps.contains(OptimalAssetLinks.class.getSimpleName())) steps.add(new OptimalAssetLinks(graph));
            steps.add(new HighestLoanLinks(graph));
        } else {
            // With no configured names all seven steps run, in the same relative order as the
            // filtered branch uses.
            steps.add(new SingleAssetLinks(graph));
            steps.add(new SuperAssetLinks(graph));
            steps.add(new OneAssetLink(graph));
            steps.add(new ExternalLoanLinks(graph));
            steps.add(new SingleRankedAssetLinks(graph));
            steps.add(new OptimalAssetLinks(graph));
            steps.add(new HighestLoanLinks(graph));
        }

        // Keyed by the fully qualified name because getStepName looks a step up through
        // step.getClass().getName().
        for (HeuristicAlgorithmStep step : steps) {
            stepNames.put(step.getClass().getName(), "Selection by " + step.getClass().getSimpleName());
        }
    }

    /**
     * The passes build on each other's output. mplSplitting adds child-loan links whose allocated
     * values clearedValuesCalculation then subtracts from the MPL links, and cleared values feed
     * both the posting values and the CNB nominal values. calculateValuesInOriginCurrency rounds
     * the BCCY values to six digits, so calculateLgdAndProvision works on rounded figures. oneStep
     * only limits the selection phase, to the first step that offers links.
     */
    @Override
    public void run(boolean oneStep) {
        allocation(oneStep, true);
        LOGGER.debug("allocation success");
        allocationProportioning();
        LOGGER.debug("allocationProportioning success");
        calculateAcceptableValue();
        internalExternalClaims();
        LOGGER.debug("calculateAcceptableValue success");
        mplSplitting();
        LOGGER.debug("mplSplitting success");
        clearedValuesCalculation();
        LOGGER.debug("clearedValuesCalculation success");
        preparationOfAccountingData();
        LOGGER.debug("preparationOfAccountingData success");
        calculateCnbReportingFields();
        LOGGER.debug("calculateCnbReportingFields success");
        definitionValuesOfCollateralLevel();
        LOGGER.debug("definitionValuesOfCollateralLevel success");
        calculateValuesInOriginCurrency();
        LOGGER.debug("calculateValuesInOriginCurrency success");
        calculateLgdAndProvision();
        LOGGER.debug("calculateLgdAndProvision success");
    }

    /**
     * Sets the Internal Prior Claims and External Prior Claims Values for the collaterals
     */
    public void internalExternalClaims() {
        // Each link with a collateral writes both sums onto its collateral's result. When several
        // links share a collateral, the values from the last of them in edge order remain. A
        // link's sums compare the rank of its collateral with the other links on the same
        // collateral asset; a lower rank number counts as an earlier claim.
        for (Edge link : graph.getEachLinkEdge()) {
            LoanAssetAllocationResult allocationLink = link.getAttribute("graphElementData");

            // Links without a collateral have no collateral result to update. Edges without a data
            // attribute are passed over the same way.
            if (allocationLink == null || allocationLink.getCollateral() == null) {
                continue;
            }
            CollateralAllocationResult collateralAllocation = graph.getCollateralAllocationResults().get(allocationLink.getCollateral().getId());

            // 1. Rank
            BigDecimal rank1 = allocationLink.getCollateral().getRank();
            // Both sums start at zero and are written even when rank1 is null. A collateral
            // without a rank therefore ends with zero internal and zero external prior claims.
            BigDecimal internalSumValue = BigDecimal.ZERO;
            BigDecimal externalSumValue = BigDecimal.ZERO;
            if (rank1 != null) {
                // 2. if allocation loan exist check collateral assets are same
                for (Edge link2 : graph.getEachLinkEdge()) {
                    LoanAssetAllocationResult allocationLink2 = link2.getAttribute("graphElementData");

                    // if allocation loan exist
                    if (allocationLink2 == null || allocationLink.getCollateralAsset() == null || allocationLink2.getCollateralAsset() == null) {
                        continue;
                    }
                    // Boolean.TRUE.equals treats a null flag as false. Only links whose loan is
                    // explicitly flagged as secured from an MPL are left out of both sums.
                    if (Boolean.TRUE.equals(allocationLink2.getAllocationLoan().getIsSecuredFromMPL())) {
                        continue;
                    }

                    // if collateral assets are same
                    if (allocationLink2.getCollateral() != null && allocationLink2.getCollateral().getRank() != null
                            && !Objects.equals(allocationLink2.getCollateral().getId(), collateralAllocation.getCollateral().getId())
                            && Objects.equals(allocationLink.getCollateralAsset().getId(), allocationLink2.getCollateralAsset().getId())) {

                        // A smaller rank means an earlier claim. With rank1 = 2, a link of another
                        // collateral on the same asset with rank 1 and allocated value 300 adds
                        // 300 to internalSumValue. An equal rank adds nothing, and links of the
                        // same collateral are excluded by the id check.
                        BigDecimal rank2 = allocationLink2.getCollateral().getRank();
                        if (rank2.compareTo(rank1) < 0) {
                            internalSumValue = NullSafeBigDecimalMethod.add(internalSumValue, allocationLink2.getAllocatedValueBCCY());
                        }
                    }

                    // 3. Calculate external claims
                    if (allocationLink2.getThirdPartyPledge() == null || !Objects.equals(allocationLink.getCollateralAsset().getId(), allocationLink2.getCollateralAsset().getId())) {
                        continue;
                    }
                    // Pledges are checked independently of the internal-claim test above. One link
                    // can add to both sums when it has a ranked collateral of another id and also
                    // a ranked third-party pledge on the same asset.
                    ThirdPartyPledge tpp = allocationLink2.getThirdPartyPledge();
                    if (tpp.getRank() == null) {
                        continue;
                    }

                    BigDecimal rank2 = tpp.getRank();

                    if (rank2.compareTo(rank1) < 0) {
                        // The pledge's reduced fixed amount takes precedence over its full fixed
                        // amount. Example: a pledge ranked 1 with limit 500 reduced to 350 adds
                        // 350 to the external sum of a collateral ranked 2; without a reduced
                        // amount it would add 500.
                        externalSumValue = NullSafeBigDecimalMethod.add(
                                externalSumValue,
                                tpp.getReducedlimitFixedAmountBCCY() != null
                                        ? tpp.getReducedlimitFixedAmountBCCY()
                                        : tpp.getLimitFixedAmountBCCY()
                        );
                    }

                }
            }

            // 4. default
            collateralAllocation.setInternalPriorClaimsBCCY(internalSumValue);
            collateralAllocation.setExternalPriorClaimsBCCY(externalSumValue);
        }
    }

    /**
     * Add rounding correction
     */
    protected void roundingCorrection() {
        // Works on origin-currency values (getFreeNominalValue, getClearedAllocatedValue), which
        // calculateValuesInOriginCurrency fills in. After correcting each collateral, it copies
        // the collateral's free nominal value onto every link of that collateral so links and
        // collateral report the same figure.
        calculatePartCorrection();

        for (LoanAssetAllocationResult link : getLoanAssetAllocationResults()) {
            if (link.getCollateral() == null) {
                continue;
            }
            CollateralAllocationResult collateralAllocationResult = graph.getCollateralAllocationResults().get(link.getCollateral().getId());
            link.setFreeNominalValue(collateralAllocationResult.getFreeNominalValue());
        }
    }

    /**
     * Part correction.
     * Add rounding to 2 or 3 digit after comma, and subtract this volume from cleared allocated value in case of negative free nominal value to avoid this
     */
    private void calculatePartCorrection() {
        // Only collaterals whose origin-currency free nominal value is negative, and whose
        // collateral lists at least one link, are corrected. A null free nominal value is skipped
        // as well.
        for (CollateralAllocationResult car : getCollateralAllocationResults()) {
            if (car.getFreeNominalValue() == null || car.getFreeNominalValue().compareTo(BigDecimal.ZERO) >= 0 || !CollectionUtils.isNotEmpty(car.getCollateral().getLoanAssetAllocationResults())) {
                continue;
            }

            // The correction is one smallest unit of the collateral currency's scale: 0.01 for
            // scale 2, 0.001 for scale 3, and 1 for any other scale such as 0.
            int scale = RateHelper.getInstance().getScale(car.getCollateral().getCurrency());
            BigDecimal correction = BigDecimal.ONE;

            if (scale == 2) {
                correction = new BigDecimal("0.01");
            } else if (scale == 3) {
                correction = new BigDecimal("0.001");
            }

            // Links are gathered from the whole graph by collateral id, not from the collateral's
            // own link list. The cleared values changed below are therefore those of the graph's
            // result objects.
            List<LoanAssetAllocationResult> linksForCollateral = new ArrayList<>();

            for (LoanAssetAllocationResult loanAssetAllocationResult : getLoanAssetAllocationResults()) {
                if (loanAssetAllocationResult.getCollateral() != null && car.getCollateral().getId().equals(loanAssetAllocationResult.getCollateral().getId())) {
                    linksForCollateral.add(loanAssetAllocationResult);
                }
            }

            // Example: free nominal value -0.02 in a scale-2 currency, links cleared at 500 and
            // 300. The 500 link drops to 499.99 and free becomes -0.01; the 300 link drops to
            // 299.99 and free reaches 0.00, which ends the loop. Each link gives at most one unit,
            // so a deficit larger than the number of links stays negative.
            List<LoanAssetAllocationResult> links = sortLinksByClearedAllocatedValueDesc(linksForCollateral);

            for (LoanAssetAllocationResult link : links) {
                link.setClearedAllocatedValue(NullSafeBigDecimalMethod.subtract(link.getClearedAllocatedValue(), correction));
                car.setFreeNominalValue(NullSafeBigDecimalMethod.add(car.getFreeNominalValue(), correction));
                // The collateral's allocated value falls by the same unit that free nominal gains,
                // so their sum stays unchanged.
                car.setAllocatedValue(NullSafeBigDecimalMethod.subtract(car.getAllocatedValue(), correction));

                if (car.getFreeNominalValue().compareTo(BigDecimal.ZERO) >= 0) {
                    // while free nominal is less than zero
                    break;
                }
            }
        }
    }

    /**
     * Sort links by descending order by Cleared Allocated value.
     * Returns a list of sorted links.
     *
     * @param links iterable links.
     * @return a list of sorted links.
     */
    private List<LoanAssetAllocationResult> sortLinksByClearedAllocatedValueDesc(Iterable<LoanAssetAllocationResult> links) {
        // Sorts a copy and leaves the caller's iterable untouched. Null cleared values go after
        // all non-null ones. Non-null values sort largest first by negating BigDecimal.compareTo,
        // which ignores scale, so 1.0 and 1.00 count as equal.
        List<LoanAssetAllocationResult> sortedList = Lists.newArrayList(links);
        Collections.sort(sortedList, new Comparator<LoanAssetAllocationResult>() {
            @Override
            public int compare(LoanAssetAllocationResult one, LoanAssetAllocationResult two) {
                if (one.getClearedAllocatedValue() == null && two.getClearedAllocatedValue() == null) {
                    return 0;
                } else if (one.getClearedAllocatedValue() == null && two.getClearedAllocatedValue() != null) {
                    return 1;
                } else if (one.getClearedAllocatedValue() != null && two.getClearedAllocatedValue() == null) {
                    return -1;
                }

                return -one.getClearedAllocatedValue().compareTo(two.getClearedAllocatedValue());
            }
        });

        return sortedList;
    }

    /**
     * During the proportioning, the algorithm iterates through the relevant asset nodes and releases the
     * {@code allocatedValue} of their relevant links, which is then distributed proportionally amongst these links again.
     * The relevant links need to fulfill the following conditions:
     *
     * <ul>
     * <li>the loan is not external</li>
     * <li>syndicate percentage of the link is 100%</li>
     * <li>rank of the link equals the highest rank with positive allocated value on the asset</li>
     * <li>the asset has no shared item impact</li>
     * <li>the loan has no other link with a ceiling type or with a rank dependency</li>
     * </ul>
     * <p>
     * The {@code freeNominalValue}, the {@code allocatedValue} and the {@code residualValue} of the relevant loan allocation results
     * need to be recalculated.
     */
    private void allocationProportioning() {
        // Besides choosing assets, findRelevantAssetNodes records the original allocated and
        // covered values of every link, asset and loan. Those snapshots must be taken here, before
        // the release below changes the live values.
        List<Node> assetNodes = findRelevantAssetNodes();

        // Sorting by ceiling type, residual value and asset id makes the processing order
        // deterministic. That order matters because assets are handled one after another and each
        // one changes loan values that other assets' links share.
        Collections.sort(assetNodes, AssetNodeComparator.getComparator(AssetNodeComparator.CEILING_TYPE, AssetNodeComparator.RESIDUAL_VALUE, AssetNodeComparator.COLLATERAL_ASSET_ID));

        // The LinkedHashMap keeps the sorted asset order. All relevance checks finish for every
        // asset before any value is released, so they read the allocation exactly as the selection
        // phase left it.
        Map<String, List<LoanAssetAllocationResult>> map = Maps.newLinkedHashMap();
        for (Node assetNode : assetNodes) {
            AssetAllocationResult mainAssetAllocationResult = assetNode.getAttribute("graphElementData");

            List<LoanAssetAllocationResult> relevantLoanAllocationResults = new ArrayList<LoanAssetAllocationResult>();
            // Only links of this rank are proportioned. When no link of the asset has a positive
            // allocation the rank is zero, so only rank-zero links could qualify.
            BigDecimal relevantRank = getRelevanRankforAsset(assetNode);

            for (Edge edge : graph.getEachLinkEdgeByNode(assetNode)) {
                LoanAssetAllocationResult allocationLinkForAsset = edge.getAttribute("graphElementData");

                LoanAllocationResult allocationLoan = allocationLinkForAsset.getAllocationLoan();

                // A link is left out when its loan is external, or its syndicate share is not
                // exactly 1 (compareTo, so 1.00 also counts as 1). It is also left out when its
                // rank differs from the relevant rank, or when its asset has shared item impacts.
                if (LoanAllocationResult.LoanAllocationResultKind.EXTERNAL.name().equals(allocationLoan.getKind()) ||
                        BigDecimal.ONE.compareTo(allocationLinkForAsset.getSyndicateCSPercentage()) != 0 ||
                        relevantRank.compareTo(allocationLinkForAsset.getRank()) != 0 ||
                        CollectionUtils.isNotEmpty(allocationLinkForAsset.getAllocationAsset().getSharedItemImpact())) {
                    continue;
                }

                boolean relevantLoanAllocationResultForLoan = true;
                // Node0 of a link edge is the loan node and node1 the asset node. This walks the
                // loan's other links; a single hit on either condition below drops the link, and
                // the loop stops at that first hit.
                for (Edge edgeForLoanNode : graph.getEachLinkEdgeByNode(edge.getNode0())) {
                    LoanAssetAllocationResult otherAssetAllocationLink = edgeForLoanNode.getAttribute("graphElementData");

                    if (allocationLinkForAsset.getEdgeId().equals(otherAssetAllocationLink.getEdgeId())) {
                        continue;
                    }

                    // A ceiling-typed asset excludes the loan's link as soon as any other link of
                    // the same loan also carries a ceiling type.
                    if (StringUtils.isNotEmpty(mainAssetAllocationResult.getCollateralAsset().getCeilingType()) &&
                            StringUtils.isNotEmpty(otherAssetAllocationLink.getCeillingType())) {
                        relevantLoanAllocationResultForLoan = false;
                        break;
                    }

                    BigDecimal otherAssetRank = otherAssetAllocationLink.getRank();

                    // A rank dependency needs another link of the loan with strictly positive free
                    // nominal value, whose own asset holds a positively allocated link of higher
                    // rank. Example: the loan also links to asset B with rank 1 and 100 free; if B
                    // has a rank-2 link with 50 allocated, the loan's link here is not
                    // proportioned.
                    if (otherAssetAllocationLink.getFreeNominalValueBCCY() != null && otherAssetAllocationLink.getFreeNominalValueBCCY().compareTo(BigDecimal.ZERO) == 1) {
                        boolean hasRankDependency = false;
                        for (Edge edgeForAssetNode : graph.getEachLinkEdgeByNode(edgeForLoanNode.getNode1())) {
                            LoanAssetAllocationResult loanAssetAllocationLink = edgeForAssetNode.getAttribute("graphElementData");

                            if (loanAssetAllocationLink.getRank().compareTo(otherAssetRank) == 1 && loanAssetAllocationLink.getAllocatedValueBCCY().compareTo(BigDecimal.ZERO) == 1) {
                                hasRankDependency = true;
                                break;
                            }
                        }

                        if (hasRankDependency) {
                            relevantLoanAllocationResultForLoan = false;
                            break;
                        }
                    }
                }

                if (relevantLoanAllocationResultForLoan) {
                    relevantLoanAllocationResults.add(allocationLinkForAsset);
                }
            }

            // Assets without any relevant link are not put into the map, and their values stay as
            // the selection phase left them.
            if (CollectionUtils.isEmpty(relevantLoanAllocationResults)) {
                continue;
            }

            map.put(mainAssetAllocationResult.getNodeId(), relevantLoanAllocationResults);
        }
        if (!map.isEmpty()) {
            // The start and end markers are written only when at least one asset is proportioned.
            graph.appendAllocationRunLog("\nPROPORTIONING START\n");
        }
        for (Map.Entry<String, List<LoanAssetAllocationResult>> stringListEntry : map.entrySet()) {
            AssetAllocationResult mainAssetAllocationResult = graph.getNode(stringListEntry.getKey()).getAttribute("graphElementData");
            for (LoanAssetAllocationResult loanAssetAllocationResult : stringListEntry.getValue()) {

                // Releasing moves the link's allocated value back: the link's free nominal goes
                // up, the loan's covered value goes down and its uncovered value up, the asset's
                // residual goes up and its allocated value down. Example: a link with 400
                // allocated and 100 free ends with 500 free. The link's own allocatedValueBCCY
                // stays until recalculateAllocatedValue uses it to restore the group.
                loanAssetAllocationResult.setFreeNominalValueBCCY(NullSafeBigDecimalMethod.add(loanAssetAllocationResult.getFreeNominalValueBCCY(), loanAssetAllocationResult.getAllocatedValueBCCY()));
                loanAssetAllocationResult.getAllocationLoan().setCoveredRiskValueBCCY(NullSafeBigDecimalMethod.subtract(loanAssetAllocationResult.getAllocationLoan().getCoveredRiskValueBCCY(), loanAssetAllocationResult.getAllocatedValueBCCY()));
                loanAssetAllocationResult.getAllocationLoan().setUncoveredRiskValueBCCY(NullSafeBigDecimalMethod.add(loanAssetAllocationResult.getAllocationLoan().getUncoveredRiskValueBCCY(), loanAssetAllocationResult.getAllocatedValueBCCY()));

                mainAssetAllocationResult.setResidualValueBCCY(NullSafeBigDecimalMethod.add(mainAssetAllocationResult.getResidualValueBCCY(), loanAssetAllocationResult.getAllocatedValueBCCY()));

                mainAssetAllocationResult.setAllocatedValueBCCY(NullSafeBigDecimalMethod.subtract(mainAssetAllocationResult.getAllocatedValueBCCY(), loanAssetAllocationResult.getAllocatedValueBCCY()));

            }

            // Redistributes the released residual of this asset among its relevant links, which
            // also updates the loans those links share with later assets.
            recalculateAllocatedValue(mainAssetAllocationResult, stringListEntry.getValue());
        }
        if (!map.isEmpty()) {
            graph.appendAllocationRunLog("PROPORTIONING END\n");
        }
    }

    /**
     * Returns the highest rank among the asset's positively allocated links. Example: ranks 1
     * (allocated 100), 2 (allocated 0) and 3 (allocated 20) give 3, because the zero-allocated
     * rank-2 link does not count. Starting from zero means a negative rank is never returned, and
     * an asset without any positive allocation yields zero.
     */
    private BigDecimal getRelevanRankforAsset(Node assetNode) {
        BigDecimal relevantRank = BigDecimal.ZERO;
        for (Edge edge : graph.getEachLinkEdgeByNode(assetNode)) {
            LoanAssetAllocationResult allocationLinkForAsset = edge.getAttribute("graphElementData");

            if (allocationLinkForAsset.getAllocatedValueBCCY().compareTo(BigDecimal.ZERO) == 1 && (relevantRank == null || allocationLinkForAsset.getRank().compareTo(relevantRank) == 1)) {
                relevantRank = allocationLinkForAsset.getRank();
            }
        }
        return relevantRank;
    }

    /**
     * Besides collecting assets, this sets the Original* snapshots on every link, asset and loan
     * it visits. An asset or loan met through several links is written once per link, each time
     * with the same unchanged value.
     */
    private List<Node> findRelevantAssetNodes() {
        List<Node> assetNodes = new ArrayList<Node>();
        for (Edge edge : graph.getEachLinkEdge()) {
            LoanAssetAllocationResult allocationLink = edge.getAttribute("graphElementData");
            Node assetNode = edge.getNode1();

            allocationLink.setOriginalAllocatedValueBCCY(allocationLink.getAllocatedValueBCCY());

            AssetAllocationResult assetAllocationResult = allocationLink.getAllocationAsset();
            LoanAllocationResult loanAllocationResult = allocationLink.getAllocationLoan();

            assetAllocationResult.setOriginalAllocatedValueBCCY(assetAllocationResult.getAllocatedValueBCCY());
            loanAllocationResult.setOriginalCoveredRiskValueBCCY(loanAllocationResult.getCoveredRiskValueBCCY());

            // ((a 2.1) or (b 2.2)) and c 2.3
            // (a 2.1):
            if ((StringUtils.isEmpty(allocationLink.getCeillingType()) && assetAllocationResult.getRealizableValueBCCY().compareTo(BigDecimal.ZERO) == 1
                    // (b 2.2):
                    || StringUtils.isNotEmpty(allocationLink.getCeillingType()) && (assetAllocationResult.getCollateralAsset().getLimitFixedAmountBCCY() == null
                    || assetAllocationResult.getCollateralAsset().getLimitFixedAmountBCCY().compareTo(BigDecimal.ZERO) == 1))
                    // c 2.3:
                    && !assetNodes.contains(assetNode)) {
                // Reached only when (a or b) and c hold. Example: an asset with realizable value 0
                // still qualifies through a ceiling-typed link whose collateral asset has no fixed
                // limit or a positive one. The contains check keeps each asset node listed once
                // however many links qualify it.
                assetNodes.add(assetNode);
            }
        }
        return assetNodes;
    }

    /**
     * First zeroes every relevant link and records which kinds of gap remain. Then up to four
     * rounds each set neededValueBCCY and call refreshAllocatedValue, which hands out part of the
     * asset residual. The rounds are, in order: BS gaps of prioritized loans, BS gaps of all
     * loans, uncovered risk of prioritized loans, and ceiling-limited uncovered risk. A round runs
     * only while residual is still positive.
     */
    private void recalculateAllocatedValue(AssetAllocationResult mainAssetAllocationResult, List<LoanAssetAllocationResult> relevantLoanAllocationResults) {
        boolean hasPrioritizedLoanWithBS = false;
        boolean hasUnPrioritizedLoanWithBS = false;
        boolean hasPrioritizedLoanWithBSPlus = false;
        boolean hasUnPrioritizedLoanWithBSPlus = false;

        // Sorting by loan id makes each round hand out residual in the same link order, which
        // affects the values written to the log and to shared group links.
        Collections.sort(relevantLoanAllocationResults, LinkComparator.getComparator(LinkComparator.LOAN_ID));

        for (LoanAssetAllocationResult loanAssetAllocationResult : relevantLoanAllocationResults) {
            // reset group allocated values
            for (LoanAssetAllocationResult link : loanAssetAllocationResult.getGroup()) {
                // Group links share free nominal capacity with this link, since process deducts
                // each allocation from them too. Returning the link's current allocated value to
                // them must happen before that value is zeroed on the next statement.
                link.setFreeNominalValueBCCY(NullSafeBigDecimalMethod.add(link.getFreeNominalValueBCCY(), loanAssetAllocationResult.getAllocatedValueBCCY()));
            }

            loanAssetAllocationResult.setAllocatedValueBCCY(BigDecimal.ZERO);

            // A loan still short of its original BS outstanding marks a BS gap. For example,
            // covered 700 against original BS 1000 is a gap of 300, and the flag is split by the
            // link's allocation priority.
            if (loanAssetAllocationResult.getAllocationLoan().getCoveredRiskValueBCCY().compareTo(loanAssetAllocationResult.getAllocationLoan().getOrigBSOutstandingValueBCCY()) == -1) {
                if (loanAssetAllocationResult.getAllocationPriority()) {
                    hasPrioritizedLoanWithBS = true;
                } else {
                    hasUnPrioritizedLoanWithBS = true;
                }
            }

            // Any positive uncovered risk marks the second kind of gap that the last two rounds
            // try to fill.
            if (loanAssetAllocationResult.getAllocationLoan().getUncoveredRiskValueBCCY().compareTo(BigDecimal.ZERO) == 1) {
                if (loanAssetAllocationResult.getAllocationPriority()) {
                    hasPrioritizedLoanWithBSPlus = true;
                } else {
                    hasUnPrioritizedLoanWithBSPlus = true;
                }
            }
        }

        // The first three rounds apply only to assets without a ceiling type. Example: a
        // prioritized link whose loan has original BS 1000 and covered 700 needs 300, while
        // non-prioritized links need 0 in this round.
        if (hasPrioritizedLoanWithBS && StringUtils.isEmpty(mainAssetAllocationResult.getCollateralAsset().getCeilingType()) && mainAssetAllocationResult.getResidualValueBCCY().compareTo(BigDecimal.ZERO) == 1) {
            graph.appendAllocationRunLog("Reallocation to cover the BS values of prioritized relevant loans for asset (" + mainAssetAllocationResult.getCollateralAsset().getId().toString() + ")\n");

            for (LoanAssetAllocationResult loanAssetAllocationResult : relevantLoanAllocationResults) {
                loanAssetAllocationResult.setNeededValueBCCY(loanAssetAllocationResult.getAllocationPriority()
                        ? NullSafeBigDecimalMethod.max(NullSafeBigDecimalMethod.subtract(loanAssetAllocationResult.getAllocationLoan().getOrigBSOutstandingValueBCCY(), loanAssetAllocationResult.getAllocationLoan().getCoveredRiskValueBCCY()), BigDecimal.ZERO)
                        : BigDecimal.ZERO);
            }

            refreshAllocatedValue(mainAssetAllocationResult, relevantLoanAllocationResults);
        }

        // Needed values are recomputed from the covered values that the previous round just
        // raised. A prioritized loan fully covered in round one therefore needs nothing here, and
        // the remaining residual goes to the other loans' BS gaps.
        if (hasUnPrioritizedLoanWithBS && StringUtils.isEmpty(mainAssetAllocationResult.getCollateralAsset().getCeilingType()) && mainAssetAllocationResult.getResidualValueBCCY().compareTo(BigDecimal.ZERO) == 1) {
            graph.appendAllocationRunLog("Reallocation to cover the BS values of relevant loans for asset (" + mainAssetAllocationResult.getCollateralAsset().getId().toString() + ")\n");

            for (LoanAssetAllocationResult loanAssetAllocationResult : relevantLoanAllocationResults) {
                loanAssetAllocationResult.setNeededValueBCCY(NullSafeBigDecimalMethod.max(NullSafeBigDecimalMethod.subtract(loanAssetAllocationResult.getAllocationLoan().getOrigBSOutstandingValueBCCY(), loanAssetAllocationResult.getAllocationLoan().getCoveredRiskValueBCCY()),
                        BigDecimal.ZERO));
            }

            refreshAllocatedValue(mainAssetAllocationResult, relevantLoanAllocationResults);
        }

        // Non-prioritized links need 0, so this round only serves prioritized loans' remaining
        // uncovered risk.
        if (hasPrioritizedLoanWithBSPlus && StringUtils.isEmpty(mainAssetAllocationResult.getCollateralAsset().getCeilingType()) && mainAssetAllocationResult.getResidualValueBCCY().compareTo(BigDecimal.ZERO) == 1) {
            graph.appendAllocationRunLog("Reallocation to cover the risk values of prioritized relevant loans for asset (" + mainAssetAllocationResult.getCollateralAsset().getId().toString() + ")\n");

            for (LoanAssetAllocationResult loanAssetAllocationResult : relevantLoanAllocationResults) {
                loanAssetAllocationResult.setNeededValueBCCY(
                        loanAssetAllocationResult.getAllocationPriority()
                                ? loanAssetAllocationResult.getAllocationLoan().getUncoveredRiskValueBCCY()
                                : BigDecimal.ZERO
                );
            }

            refreshAllocatedValue(mainAssetAllocationResult, relevantLoanAllocationResults);
        }
        // The last round has no asset ceiling-type condition. Each link's need is its loan's
        // uncovered risk, capped by the link's ceiling value (loan value by ceiling type × limit
        // percentage × haircut). Example: PRI with principle 1000, limit 0.8 and haircut 0.5 gives
        // 400, and an uncovered risk of 500 then needs 400.
        if (hasUnPrioritizedLoanWithBSPlus && mainAssetAllocationResult.getResidualValueBCCY().compareTo(BigDecimal.ZERO) == 1) {
            graph.appendAllocationRunLog("Reallocation to cover the risk values of relevant loans for asset (" + mainAssetAllocationResult.getCollateralAsset().getId().toString() + ")\n");

            for (LoanAssetAllocationResult loanAssetAllocationResult : relevantLoanAllocationResults) {
                BigDecimal relevantFloatingValue = null;

                if ("PRI".equals(loanAssetAllocationResult.getCeillingType())) {
                    relevantFloatingValue = multiple(multiple(loanAssetAllocationResult.getAllocationLoan().getPrincipleValueBCCY(), loanAssetAllocationResult.getLimitPercentage()), loanAssetAllocationResult.getAllocationAsset().getActualHaircut());
                } else if ("PRIINT".equals(loanAssetAllocationResult.getCeillingType())) {
                    relevantFloatingValue = multiple(multiple(loanAssetAllocationResult.getAllocationLoan().getPrincipleAndInterestValueBCCY(), loanAssetAllocationResult.getLimitPercentage()), loanAssetAllocationResult.getAllocationAsset().getActualHaircut());
                } else if ("BS".equals(loanAssetAllocationResult.getCeillingType())) {
                    relevantFloatingValue = multiple(multiple(loanAssetAllocationResult.getAllocationLoan().getBSOutStandingValueBCCY(), loanAssetAllocationResult.getLimitPercentage()), loanAssetAllocationResult.getAllocationAsset().getActualHaircut());
                } else if ("FS".equals(loanAssetAllocationResult.getCeillingType())) {
                    relevantFloatingValue = multiple(multiple(loanAssetAllocationResult.getAllocationLoan().getOutstandingValueBCCY(), loanAssetAllocationResult.getLimitPercentage()), loanAssetAllocationResult.getAllocationAsset().getActualHaircut());
                }

                loanAssetAllocationResult.setNeededValueBCCY(NullSafeBigDecimalMethod.min(loanAssetAllocationResult.getAllocationLoan().getUncoveredRiskValueBCCY(), relevantFloatingValue));
            }

            refreshAllocatedValue(mainAssetAllocationResult, relevantLoanAllocationResults);

        }

    }

    /**
     * Splits the asset residual among the relevant links in proportion to their needs, after
     * capping each need by the link's share of its group's free nominal. Example: needs 300 and
     * 100 with residual 200 give usable 200, which splits into 150 and 50. Each allocation then
     * updates the link, its loan, its asset and its group links.
     */
    private void refreshAllocatedValue(AssetAllocationResult mainAssetAllocationResult, List<LoanAssetAllocationResult> relevantLoanAllocationResults) {
        BigDecimal sumNeededValue = BigDecimal.ZERO;
        BigDecimal usableValue = BigDecimal.ZERO;
        Map<String, BigDecimal> groupNeededValue = new HashMap<String, BigDecimal>();
        for (LoanAssetAllocationResult loanAssetAllocationResult : relevantLoanAllocationResults) {
            // Group totals are keyed by collateral id and computed only once per collateral: the
            // first link met for a collateral plus that link's group members. Later links of the
            // same collateral reuse that total.
            BigDecimal sumGroupNeededValue = groupNeededValue.get(loanAssetAllocationResult.getCollateralID());
            if (sumGroupNeededValue == null) {
                sumGroupNeededValue = loanAssetAllocationResult.getNeededValueBCCY();
                for (LoanAssetAllocationResult groupLoanAssetAllocationResult : loanAssetAllocationResult.getGroup()) {
                    sumGroupNeededValue = NullSafeBigDecimalMethod.add(sumGroupNeededValue, groupLoanAssetAllocationResult.getNeededValueBCCY());
                }
                groupNeededValue.put(loanAssetAllocationResult.getCollateralID(), sumGroupNeededValue);
            }
            // Caps a link's need by its proportional claim on free nominal. Example: need 300,
            // free nominal 240 and group need 400 give 300 × 240 / 400 = 180, so the need drops to
            // 180, and sumNeededValue adds 180 rather than 300.
            BigDecimal virtualFreeNominalValue = NullSafeBigDecimalMethod.divideWithNullHandling(multiple(loanAssetAllocationResult.getNeededValueBCCY(), loanAssetAllocationResult.getFreeNominalValueBCCY()), sumGroupNeededValue, BigDecimal.ZERO);
            loanAssetAllocationResult.setNeededValueBCCY(NullSafeBigDecimalMethod.min(virtualFreeNominalValue, loanAssetAllocationResult.getNeededValueBCCY()));
            sumNeededValue = NullSafeBigDecimalMethod.add(sumNeededValue, loanAssetAllocationResult.getNeededValueBCCY());
        }

        // The asset cannot give more than its residual, and never more than the capped needs add
        // up to; usableValue is the smaller of the two.
        usableValue = NullSafeBigDecimalMethod.min(mainAssetAllocationResult.getResidualValueBCCY(), sumNeededValue);

        for (LoanAssetAllocationResult loanAssetAllocationResult : relevantLoanAllocationResults) {
            // Each link gets need × usable / sumNeeded, so the shares add up to usableValue. When
            // sumNeeded is zero, zero is passed as the fallback argument of the division.
            BigDecimal allocatedValue = NullSafeBigDecimalMethod.divideWithNullHandling(multiple(loanAssetAllocationResult.getNeededValueBCCY(), usableValue), sumNeededValue, BigDecimal.ZERO);

            // These before-values are kept only for the log entry below, which prints each change
            // as before -> after.
            BigDecimal freeNominalValueBCCY = loanAssetAllocationResult.getFreeNominalValueBCCY();
            BigDecimal allocatedValueBCCY = loanAssetAllocationResult.getAllocatedValueBCCY();
            BigDecimal loanCoveredRiskValueBCCY = loanAssetAllocationResult.getAllocationLoan().getCoveredRiskValueBCCY();
            BigDecimal loanUncoveredRiskValueBCCY = loanAssetAllocationResult.getAllocationLoan().getUncoveredRiskValueBCCY();
            BigDecimal assetResidualValueBCCY = loanAssetAllocationResult.getAllocationAsset().getResidualValueBCCY();
            BigDecimal assetAllocatedValueBCCY = loanAssetAllocationResult.getAllocationAsset().getAllocatedValueBCCY();

            loanAssetAllocationResult.setFreeNominalValueBCCY(NullSafeBigDecimalMethod.subtract(loanAssetAllocationResult.getFreeNominalValueBCCY(), allocatedValue));
            loanAssetAllocationResult.setAllocatedValueBCCY(NullSafeBigDecimalMethod.add(loanAssetAllocationResult.getAllocatedValueBCCY(), allocatedValue));
            loanAssetAllocationResult.getAllocationLoan().setCoveredRiskValueBCCY(NullSafeBigDecimalMethod.add(loanAssetAllocationResult.getAllocationLoan().getCoveredRiskValueBCCY(), allocatedValue));
            loanAssetAllocationResult.getAllocationLoan().setUncoveredRiskValueBCCY(NullSafeBigDecimalMethod.subtract(loanAssetAllocationResult.getAllocationLoan().getUncoveredRiskValueBCCY(), allocatedValue));
            loanAssetAllocationResult.getAllocationAsset().setResidualValueBCCY(NullSafeBigDecimalMethod.subtract(loanAssetAllocationResult.getAllocationAsset().getResidualValueBCCY(), allocatedValue));
            loanAssetAllocationResult.getAllocationAsset().setAllocatedValueBCCY(NullSafeBigDecimalMethod.add(loanAssetAllocationResult.getAllocationAsset().getAllocatedValueBCCY(), allocatedValue));

            // The log truncates every figure to four decimals with RoundingMode.DOWN. Only the log
            // is affected; the stored values keep full precision.
            graph.appendAllocationRunLog(
                    "For loan (" + loanAssetAllocationResult.getAllocationLoan().getLoan().getId().toString() + "): "
                            + "allocatedValue: " + allocatedValue.setScale(4, RoundingMode.DOWN).toPlainString() + " (from neededValue (" + loanAssetAllocationResult.getNeededValueBCCY().setScale(4, RoundingMode.DOWN).toPlainString() + "), usableValue ("
                            + usableValue.setScale(4, RoundingMode.DOWN).toPlainString() + ") and sumNeededValue (" + sumNeededValue.setScale(4, RoundingMode.DOWN).toPlainString() + ")), "
                            + "LoanAssetAllocationResult.FreeNominalValueBCCY change: " + freeNominalValueBCCY.setScale(4, RoundingMode.DOWN).toPlainString() + " -> " + loanAssetAllocationResult.getFreeNominalValueBCCY().setScale(4, RoundingMode.DOWN).toPlainString() + ", "
                            + " LoanAssetAllocationResult.AllocatedValueBCCY change: " + allocatedValueBCCY.setScale(4, RoundingMode.DOWN).toPlainString() + " -> " + loanAssetAllocationResult.getAllocatedValueBCCY().setScale(4, RoundingMode.DOWN).toPlainString() + ", "
                            + "AllocationLoan().CoveredRiskValueBCCY change: " + loanCoveredRiskValueBCCY.setScale(4, RoundingMode.DOWN).toPlainString() + " -> " + loanAssetAllocationResult.getAllocationLoan().getCoveredRiskValueBCCY().setScale(4, RoundingMode.DOWN).toPlainString() + ", "
                            + "AllocationLoan().UncoveredRiskValueBCCY change: " + loanUncoveredRiskValueBCCY.setScale(4, RoundingMode.DOWN).toPlainString() + " -> " + loanAssetAllocationResult.getAllocationLoan().getUncoveredRiskValueBCCY().setScale(4, RoundingMode.DOWN).toPlainString() + ", "
                            + "AllocationAsset().ResidualValueBCCY change: " + assetResidualValueBCCY.setScale(4, RoundingMode.DOWN).toPlainString() + " -> " + loanAssetAllocationResult.getAllocationAsset().getResidualValueBCCY().setScale(4, RoundingMode.DOWN).toPlainString() + ", "
                            + "AllocationAsset().AllocatedValueBCCY change: " + assetAllocatedValueBCCY.setScale(4, RoundingMode.DOWN).toPlainString() + " -> " + loanAssetAllocationResult.getAllocationAsset().getAllocatedValueBCCY().setScale(4, RoundingMode.DOWN).toPlainString() + "\n"
            );

            // Group members lose the same free nominal amount as the link itself, keeping the
            // shared capacity consistent with what process does during selection.
            for (LoanAssetAllocationResult link : loanAssetAllocationResult.getGroup()) {
                freeNominalValueBCCY = link.getFreeNominalValueBCCY();
                link.setFreeNominalValueBCCY(NullSafeBigDecimalMethod.subtract(link.getFreeNominalValueBCCY(), allocatedValue));

                graph.appendAllocationRunLog(
                        "Group synchronize for loan (" + link.getAllocationLoan().getLoan().getId().toString() + "): "
                                + "LoanAssetAllocationResult.FreeNominalValueBCCY change: " + freeNominalValueBCCY.setScale(4, RoundingMode.DOWN).toPlainString() + " -> " + link.getFreeNominalValueBCCY().setScale(4, RoundingMode.DOWN).toPlainString() + "\n"
                );
            }
        }

    }

    /**
     * This method calculates LGD and Provision.
     */
    protected void calculateLgdAndProvision() {
        // LGD is the risk-weighted mix of the loan's covered and uncovered LGD, and EL = BS
        // outstanding × PD × LGD. Example: covered 600 at LGD 0.2, uncovered 400 at 0.6 and risk
        // 1000 give (120 + 240) / 1000 = 0.36. With BS outstanding 1000 and PD 0.05, EL is 18.
        for (LoanAllocationResult loanAllocationResult : getLoanAllocationResults()) {
            BasicLoan loan = loanAllocationResult.getLoan();
            // Result rows without a loan entity have nowhere to store LGD and EL and are skipped.
            if (loan == null) continue;

            BigDecimal lgd = NullSafeBigDecimalMethod.divideWithNullHandling(
                    NullSafeBigDecimalMethod.add(
                            multiple(loanAllocationResult.getCoveredRiskValueBCCY(), loan.getLgdC()),
                            multiple(loanAllocationResult.getUncoveredRiskValueBCCY(), loan.getLgdUc())
                    ),
                    loanAllocationResult.getRiskValueBCCY(),
                    BigDecimal.ZERO
            );

            loan.setLGD(lgd);
            loan.setEL(
                    multiple(
                            multiple(loan.getBsOutstanding(), loan.getMainDebtorPd()),
                            lgd
                    )
            );
        }
    }

    /**
     * 3.1 Return outgoing links from the {@code assetResult} asset node with active references.
     * If the asset {@code instanceof} {@link cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit} and
     * there is one or more active reference with priority, all references with no priority are filtered out.
     *
     * @param assetResult asset result
     * @return outgoing links
     */
    public Iterable<Edge> getRelevantLinks(AssetAllocationResult assetResult) {
        // The filtered result is a lazy Guava view. The predicate is evaluated again on every
        // iteration, against the link state at that time. Both predicates look only at the loan
        // product's activity and the loan's allocation priority, not at any value the CNB steps
        // change.
        Predicate<Edge> predicate;
        // The priority-only filter is chosen only for functional units that have at least one
        // active prioritized reference. Otherwise every active reference is kept.
        if (assetResult.getCollateralAsset().instanceOf(FunctionalUnit.class) && isThereOneOrMoreActiveLoan(assetResult)) {
            predicate = new Predicate<Edge>() {
                @Override
                public boolean apply(Edge input) {
                    LoanAssetAllocationResult link = input.getAttribute("graphElementData");
                    return link.getLoanProduct() != null
                            && link.getLoanProduct().isActive()
                            && BooleanUtils.isTrue(link.getAllocationLoan().getAllocationPriority());
                }
            };
        } else {
            predicate = new Predicate<Edge>() {
                @Override
                public boolean apply(Edge input) {
                    LoanAssetAllocationResult link = input.getAttribute("graphElementData");
                    return link.getLoanProduct() != null && link.getLoanProduct().isActive();
                }
            };
        }

        return Iterables.filter(graph.getEachLinkEdgeByNode(graph.getNode(assetResult.getNodeId())), predicate);
    }

    private boolean isThereOneOrMoreActiveLoan(AssetAllocationResult assetResult) {
        // Returns on the first active link whose loan has allocation priority. A true result
        // therefore guarantees the priority predicate in getRelevantLinks keeps at least one link.
        for (Edge edge : graph.getEachLinkEdgeByNode(graph.getNode(assetResult.getNodeId()))) {
            LoanAssetAllocationResult link = edge.getAttribute("graphElementData");
            if (link.getLoanProduct() != null
                    && link.getLoanProduct().isActive()
                    && BooleanUtils.isTrue(link.getAllocationLoan().getAllocationPriority())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 3.2 Calculate {@code sum(RM_i)}
     *
     * @param assetResult asset result
     * @return sum RM_i
     */
    private BigDecimal getCumulativeReducedRiskValue(AssetAllocationResult assetResult) {
        // Sums the reduced risk of each relevant link, MAX(0, (RVcnb − link CNB nominal) / CS).
        // Example: RV 1000, CNB nominal 400 and CS 0.5 give 1200. The undivided difference is
        // passed as the third argument of the division.
        BigDecimal cumulativeReducedRiskValue = BigDecimal.ZERO;
        for (Edge edge : getRelevantLinks(assetResult)) {
            LoanAssetAllocationResult link = edge.getAttribute("graphElementData");
            if (link.getLoanProduct() != null) {
                cumulativeReducedRiskValue = NullSafeBigDecimalMethod.add(
                        cumulativeReducedRiskValue,
                        NullSafeBigDecimalMethod.max(
                                BigDecimal.ZERO,
                                //cumulativeReducedRiskValue = cumulativeReducedRiskValue + MAX(0, (RVcnb - ANVCcnb) / CS)
                                NullSafeBigDecimalMethod.divideWithNullHandling(
                                        NullSafeBigDecimalMethod.subtract(
                                                link.getAllocationLoan().getRelevantRiskValueForCnb(),
                                                link.getCnbNominalValueBCCY()
                                        ),
                                        link.getSyndicateCSPercentage(),
                                        NullSafeBigDecimalMethod.subtract(
                                                link.getAllocationLoan().getRelevantRiskValueForCnb(),
                                                link.getCnbNominalValueBCCY()
                                        )
                                )
                        )
                );
            }
        }
        return cumulativeReducedRiskValue;
    }

    /**
     * 4. Calculate {@code sum(N_i)}
     *
     * @param assetResult asset result
     * @return sum(N_i)
     */
    private BigDecimal getSumCnbNominalViaSharedItems(AssetAllocationResult assetResult) {
        // For each shared-item impact of the asset, adds CNB nominal / CS of every relevant link
        // of the impacted asset. An asset reached through two impact entries is counted twice.
        BigDecimal sumCnbNominalViaSharedItems = BigDecimal.ZERO;
        for (AllocationSharedItemImpact sharedItemImpact : assetResult.getSharedItemImpact()) {
            AssetAllocationResult impactTo = sharedItemImpact.getImpactTo();

            for (Edge edge : getRelevantLinks(impactTo)) {
                LoanAssetAllocationResult link = edge.getAttribute("graphElementData");
                sumCnbNominalViaSharedItems = NullSafeBigDecimalMethod.add(
                        sumCnbNominalViaSharedItems,
                        NullSafeBigDecimalMethod.divideWithNullHandling(
                                link.getCnbNominalValueBCCY(),
                                link.getSyndicateCSPercentage()
                        )
                );
            }
        }
        return sumCnbNominalViaSharedItems;
    }

    /**
     * Sums CNB nominal / CS over all links of the asset, not only the relevant ones; it is used
     * for the fixed-asset free base value.
     */
    private BigDecimal getSumCnbNominalLinks(AssetAllocationResult assetResult) {
        BigDecimal sumCnbNominalViaLinks = BigDecimal.ZERO;
        for (Edge edge : graph.getEachLinkEdgeByNode(graph.getNode(assetResult.getNodeId()))) {
            LoanAssetAllocationResult link = edge.getAttribute("graphElementData");
            // sumCnbNominalViaLinks += linkCnbNominal / syndicateCS
            sumCnbNominalViaLinks = NullSafeBigDecimalMethod.add(
                    sumCnbNominalViaLinks,
                    NullSafeBigDecimalMethod.divideWithNullHandling(
                            link.getCnbNominalValueBCCY(),
                            link.getSyndicateCSPercentage()
                    )
            );
        }
        return sumCnbNominalViaLinks;
    }

    /**
     * Sums CNB nominal over all links of the asset without dividing by CS; it is used for the
     * floating-asset free base value in step 9.
     */
    private BigDecimal getSumCnbNominalViaLinks(AssetAllocationResult assetResult) {
        BigDecimal sumCnbNominalViaLinks = BigDecimal.ZERO;
        for (Edge edge : graph.getEachLinkEdgeByNode(graph.getNode(assetResult.getNodeId()))) {
            LoanAssetAllocationResult link = edge.getAttribute("graphElementData");
            sumCnbNominalViaLinks = NullSafeBigDecimalMethod.add(sumCnbNominalViaLinks, link.getCnbNominalValueBCCY());
        }
        return sumCnbNominalViaLinks;
    }

    /**
     * 6. Calculate {@code sum(R_i)}
     *
     * @param assetResult asset result
     * @return sum R_i
     */
    private BigDecimal getCumulativeRiskValue(AssetAllocationResult assetResult) {
        // Each relevant link contributes MAX(0, RVcnb / CS, link CNB nominal). Example: RV 300, CS
        // 0.5 and CNB nominal 700 contribute MAX(0, 600, 700) = 700.
        BigDecimal cumulativeRiskValue = BigDecimal.ZERO;
        for (Edge edge : getRelevantLinks(assetResult)) {
            LoanAssetAllocationResult link = edge.getAttribute("graphElementData");
            if (link.getLoanProduct() != null) {
                cumulativeRiskValue = NullSafeBigDecimalMethod.add(
                        cumulativeRiskValue,
                        //cumulativeRiskValue = cumulativeRiskValue + MAX(0, RVcnb / CS, ANVCcnb)
                        NullSafeBigDecimalMethod.max(
                                BigDecimal.ZERO,
                                NullSafeBigDecimalMethod.divideWithNullHandling(
                                        link.getAllocationLoan().getRelevantRiskValueForCnb(),
                                        link.getSyndicateCSPercentage(),
                                        link.getAllocationLoan().getRelevantRiskValueForCnb()
                                ),
                                link.getCnbNominalValueBCCY()

                        )
                );
            }
        }
        return cumulativeRiskValue;
    }

    /**
     * 8. If {@code (A_k.)K = ‘PRI’} then {@code A_k.LIMIT(i) = A.Principle(i) * LIMITPerc(i,k)}.<br/>
     * Otherwise, if {@code (A_k.)K = ‘PRIINT’} then
     * {@code A_k.LIMIT(i) = A.PrincipleAndInterest(i) * LIMITPerc(i,k)}.
     * <br/>
     * <br/>
     * Otherwise, if {@code (A_k.)K = ‘BS’} then
     * {@code A_k.LIMIT(i) = A.BSOutstanding(i) * LIMITPerc(i,k)}.
     * <br/>
     * <br/>
     * Otherwise, if {@code (A_k.)K = ‘FS’} then
     * {@code A_k.LIMIT(i) = A.Outstanding(i) * LIMITPerc(i,k)}.
     *
     * @param loanAllocationResult value loanAllocationResult
     * @param ceilingType          value A_k.K
     * @param limitPercentage      value LIMITPerc(i,k)
     * @return A_k.LIMIT(i)
     */
    private BigDecimal getLoanMaxSecuredValueAsset(LoanAllocationResult loanAllocationResult, String ceilingType, BigDecimal limitPercentage) {
        // A null or unknown ceiling type leaves the result at zero. Example: BS ceiling with BS
        // outstanding 1000 and limit 0.6 gives 600.
        BigDecimal loanMaxSecuredValueAsset = BigDecimal.ZERO;
        // A_k.LIMIT(i)
        if ("PRI".equals(ceilingType)) {
            loanMaxSecuredValueAsset = multiple(
                    loanAllocationResult.getPrincipleValueBCCY(), limitPercentage
            );
        } else if ("PRIINT".equals(ceilingType)) {
            loanMaxSecuredValueAsset = multiple(
                    loanAllocationResult.getPrincipleAndInterestValueBCCY(), limitPercentage
            );
        } else if ("BS".equals(ceilingType)) {
            loanMaxSecuredValueAsset = multiple(
                    loanAllocationResult.getBSOutStandingValueBCCY(), limitPercentage
            );
        } else if ("FS".equals(ceilingType)) {
            loanMaxSecuredValueAsset = multiple(
                    loanAllocationResult.getOutstandingValueBCCY(), limitPercentage
            );
        }
        return loanMaxSecuredValueAsset;
    }

    /**
     * Calculate sum(LoanMaxSecuredValueAsset) over the child loans of the MPL loan of this link
     *
     * @return sum LoanMaxSecuredValueAsset
     */
    private BigDecimal getSumLoanMaxSecuredValueAsset(LoanAssetAllocationResult link) {
        // Applies this link's ceiling type and limit percentage to each child loan reached from
        // the link's loan node through its MPL edges. Example: BS ceiling, limit 0.5 and children
        // with BS outstanding 300 and 200 give 250.
        BigDecimal sumLoanMaxSecuredValueAsset = BigDecimal.ZERO;
        Node loanNode = graph.getNode(link.getAllocationLoan().getNodeId());
        for (Edge edge : graph.getEachLoanToMplLinkStartedFrom(loanNode)) {
            Node childLoanNode = edge.getOpposite(loanNode);
            LoanAllocationResult loanAllocationResult = childLoanNode.getAttribute("graphElementData");
            sumLoanMaxSecuredValueAsset = NullSafeBigDecimalMethod.add(
                    sumLoanMaxSecuredValueAsset,
                    getLoanMaxSecuredValueAsset(loanAllocationResult, link.getCeillingType(), link.getLimitPercentage())
            );
        }
        return sumLoanMaxSecuredValueAsset;
    }

    /**
     * Calculate sum(LoanMaxSecuredValueAssetCleard)
     *
     * @param assetNode asset node
     * @return sum(LoanMaxSecuredValueAssetCleard)
     */
    private BigDecimal getSumLoanMaxSecuredValueAssetCleard(Node assetNode) {
        // Adds the cleared LMSVA of every link of the asset. It is recomputed on each call, with
        // no cache.
        BigDecimal sum = BigDecimal.ZERO;
        for (Edge edge : graph.getEachLinkEdgeByNode(assetNode)) {
            LoanAssetAllocationResult link = edge.getAttribute("graphElementData");
            sum = NullSafeBigDecimalMethod.add(sum, link.getLoanMaxSecuredValueAssetCleared());
        }
        return sum;
    }

    /**
     * Calculate
     * <pre>
     *         sum = sum(MAX(A_k.LoanMaxSecuredValueAssetCleard (4.2.1) - A_k.CnbNominalValue (4.2.2), 0 (4.2.3)))
     *         over 1 to n
     * </pre>
     * The result is cached per asset node.
     *
     * @param assetAllocationResult asset allocation result
     * @return sum
     */
    private BigDecimal getSumReducedLoanMaxSecuredValueAssetCleared(AssetAllocationResult assetAllocationResult, Map<String, BigDecimal> sumCache) {
        // The first call for an asset fixes the sum, and later calls reuse it. In step 10 this
        // keeps the denominator at the values before any link of that asset was increased; without
        // the cache, later links would see a sum already lowered by earlier updates.
        BigDecimal sum = sumCache.get(assetAllocationResult.getNodeId());
        if (sum != null) {
            return sum;
        }
        sum = BigDecimal.ZERO;
        for (Edge edge : graph.getEachLinkEdgeByNode(graph.getNode(assetAllocationResult.getNodeId()))) {
            LoanAssetAllocationResult link = edge.getAttribute("graphElementData");
            sum = NullSafeBigDecimalMethod.add(
                    sum,
                    NullSafeBigDecimalMethod.max(
                            NullSafeBigDecimalMethod.subtract(
                                    //4.2.1
                                    link.getLoanMaxSecuredValueAssetCleared(),
                                    //4.2.2
                                    link.getCnbNominalValueBCCY()
                            ),
                            //4.2.3
                            BigDecimal.ZERO
                    )
            );
        }
        sumCache.put(assetAllocationResult.getNodeId(), sum);

        return sum;
    }

    /* *****************************************************************************************************************
     * CNB reporting
     ******************************************************************************************************************/

    /**
     * Calculate CNB reporting values from the results of the allocation.
     */
    private void calculateCnbReportingFields() {
        // 1. Set linkCnbNominal, linkCnbRealization and linkCnbAmountOfReduction to zero.
        for (Edge edge : graph.getEachLinkEdge()) {
            // All CNB fields are reset first, because steps 5, 7 and 10 add to the current link
            // value. Links that no step sets, such as floating links skipped by the fixed-asset
            // steps, end with zero.
            LoanAssetAllocationResult link = edge.getAttribute("graphElementData");
            link.setCnbNominalValueBCCY(BigDecimal.ZERO);
            link.setCnbRealizationValueBCCY(BigDecimal.ZERO);
            link.setCnbAmountOfReductionBCCY(BigDecimal.ZERO);
        }

        // 2. For each fixed asset link calculate cnbNominal value.
        for (Edge edge : graph.getEachFixedAssetLinkEdge()) {
            // Step 3 example: base value 1000, cleared allocated 300 and haircut 0.5 give
            // MIN(1000, 600) = 600. A link with zero haircut keeps the zero from the reset.
            LoanAssetAllocationResult link = edge.getAttribute("graphElementData");
            // no need to calculate it, since haircut is zero then
            if (BigDecimal.ZERO.compareTo(link.getCollateralAsset().getActualHaircut()) == 0) {
                continue;
            }

            // 3. Link CNB nominal value is minimum of collateral asset base value and link cleared allocated value
            // divided by collateral asset haircut.
            link.setCnbNominalValueBCCY(
                    NullSafeBigDecimalMethod.min(
                            link.getCollateralAsset().getBaseValueBCCY(),
                            NullSafeBigDecimalMethod.divideWithNullHandling(
                                    link.getClearedAllocatedValueBCCY(), link.getCollateralAsset().getActualHaircut()
                            )
                    )
            );
        }

        // 4. Calculate freeBaseValueBCCY
        //		freeBaseValueBCCY = MAX(0, assetBaseValueBCCY - sumCnbNominalViaSharedItems - sumCnbNominalViaLinks - sumNonPseudoCnbNominal)
        for (Node node : graph.getEachFixedAssetNode()) {
            // Free base value is base value minus CNB nominal already used through shared items,
            // through the asset's own links, and (in pseudo scope) through non-pseudo results,
            // floored at zero. Example: 1000 − 100 − 600 − 0 = 300.
            AssetAllocationResult allocationAsset = node.getAttribute("graphElementData");

            BigDecimal sumCnbNominalViaSharedItems = getSumCnbNominalViaSharedItems(allocationAsset);
            BigDecimal sumCnbNominalViaLinks = getSumCnbNominalLinks(allocationAsset);

            BigDecimal sumNonPseudoCnbNominal = getNonPseudoSumCnbNominal(allocationAsset);

            allocationAsset.setFreeBaseValue(NullSafeBigDecimalMethod.max(
                    BigDecimal.ZERO,
                    NullSafeBigDecimalMethod.subtract(
                            NullSafeBigDecimalMethod.subtract(
                                    NullSafeBigDecimalMethod.subtract(
                                            allocationAsset.getCollateralAsset().getBaseValueBCCY(),
                                            sumCnbNominalViaSharedItems
                                    ),
                                    sumCnbNominalViaLinks
                            ),
                            sumNonPseudoCnbNominal
                    )
            ));
        }

        // 5. For each relevant fixed asset link calculate link CNB nominal value again.
        for (Node node : graph.getEachFixedAssetNode()) {
            AssetAllocationResult assetAllocationResult = node.getAttribute("graphElementData");
            // The denominator is taken once per asset, before any of its links is raised. Every
            // link's share then uses the same total. Example: reduced risks 600 and 200 (total
            // 800), free base 400 and CS 1 raise the links by 300 and 100.
            BigDecimal v2 = getCumulativeReducedRiskValue(assetAllocationResult);
            for (Edge edge : getRelevantLinks(assetAllocationResult)) {
                LoanAssetAllocationResult link = edge.getAttribute("graphElementData");
                // v1 = (2.2.1)
                BigDecimal v1 = NullSafeBigDecimalMethod.max(
                        BigDecimal.ZERO,
                        NullSafeBigDecimalMethod.divideWithNullHandling(
                                //(2.1.4)
                                NullSafeBigDecimalMethod.subtract(
                                        //RV (2.1.1)
                                        link.getAllocationLoan().getRelevantRiskValueForCnb(),
                                        //(RVcnb - ANVCcnb) (2.1.2)
                                        link.getCnbNominalValueBCCY()
                                ),
                                //CS (2.1.3)
                                link.getSyndicateCSPercentage(),
                                NullSafeBigDecimalMethod.subtract(
                                        link.getAllocationLoan().getRelevantRiskValueForCnb(),
                                        link.getCnbNominalValueBCCY()
                                )
                        )
                );
                // (2.1)
                link.setCnbNominalValueBCCY(
                        //linkCnbNominalValue + ...
                        NullSafeBigDecimalMethod.add(
                                link.getCnbNominalValueBCCY(),
                                //CS (2.1.3) *
                                multiple(link.getSyndicateCSPercentage(),
                                        // v1/sum(RMk) (2.2.1) / (2.2.2) *
                                        multiple(
                                                NullSafeBigDecimalMethod.divideWithNullHandling(v1, v2),
                                                //MIN(Ftotal (2.2.4), sum(2.2.2) (2.2.2.)
                                                NullSafeBigDecimalMethod.min(
                                                        assetAllocationResult.getFreeBaseValue(),
                                                        v2
                                                )
                                        )
                                )
                        )
                );
            }
        }

        // 6. Calculate freeBaseValueBCCY
        for (Node node : graph.getEachFixedAssetNode()) {
            // Free base value is recomputed because step 5 has just raised the link CNB nominals
            // it consumed. What is left goes to step 7.
            AssetAllocationResult allocationAsset = node.getAttribute("graphElementData");

            // freeBaseValueBCCY (3)
            BigDecimal sumCnbNominalViaSharedItems = getSumCnbNominalViaSharedItems(allocationAsset);
            BigDecimal sumCnbNominalViaLinks = getSumCnbNominalLinks(allocationAsset);
            BigDecimal sumNonPseudoCnbNominal = getNonPseudoSumCnbNominal(allocationAsset);
            allocationAsset.setFreeBaseValue(NullSafeBigDecimalMethod.max(
                    BigDecimal.ZERO,
                    NullSafeBigDecimalMethod.subtract(
                            NullSafeBigDecimalMethod.subtract(
                                    NullSafeBigDecimalMethod.subtract(
                                            //collateralAsset.getBaseValueBCCY() (3.1)
                                            allocationAsset.getCollateralAsset().getBaseValueBCCY(),
                                            //3.2
                                            sumCnbNominalViaSharedItems
                                    ),
                                    //3.3
                                    sumCnbNominalViaLinks
                            ),
                            //3.4
                            sumNonPseudoCnbNominal
                    )
            ));
        }

        // 7. For each relevant fixed asset link distribute the free base value to link CNB nominal value.
        for (Node node : graph.getEachFixedAssetNode()) {
            // The denominator is summed before the loop, so every link's share uses the values
            // before step 7 raises any link. Example: risk terms 700 and 300 (total 1000), free
            // base 200 and CS 1 add 140 and 60.
            AssetAllocationResult assetAllocationResult = node.getAttribute("graphElementData");
            //             sum(2.2.2)
            BigDecimal v1 = getCumulativeRiskValue(assetAllocationResult);
            for (Edge edge : getRelevantLinks(assetAllocationResult)) {
                LoanAssetAllocationResult link = edge.getAttribute("graphElementData");

                //(2.2)
                BigDecimal v2 = NullSafeBigDecimalMethod.divideWithNullHandling(
                        // (2.2.1) MAX(0, RVcnb / CS, ANVCcnb)
                        NullSafeBigDecimalMethod.max(
                                BigDecimal.ZERO,
                                NullSafeBigDecimalMethod.divideWithNullHandling(
                                        link.getAllocationLoan().getRelevantRiskValueForCnb(),
                                        link.getSyndicateCSPercentage(),
                                        link.getAllocationLoan().getRelevantRiskValueForCnb()
                                ),
                                link.getCnbNominalValueBCCY()
                        ),
                        v1
                );

                // Adds share × free base × CS to the link's CNB nominal. With CS 0.5, a share of
                // 0.7 and free base 200 add 70.
                BigDecimal v3 = multiple(
                        multiple( // (1) * ((2.2) * (3))
                                v2,
                                assetAllocationResult.getFreeBaseValue()
                        ),
                        // CS
                        link.getSyndicateCSPercentage()
                );

                // (4)
                link.setCnbNominalValueBCCY(
                        // (4.1)
                        NullSafeBigDecimalMethod.add(
                                link.getCnbNominalValueBCCY(),
                                // (4.2)
                                v3
                        )
                );

            }
        }

        // Floating assets:
        // link.LoanMaxSecuredValueAssetCleard = MAX(link.LoanMaxSecuredValueAsset
        //      - (MPL ? sum(LoanMaxSecuredValueAsset) of the child loans : 0), 0)
        for (Edge edge : graph.getEachFloatingAssetLinkEdge()) {
            // Floating-asset cleared LMSVA is the link's own LMSVA minus, for an MPL, the LMSVA of
            // its child loans, floored at zero. Example: MPL BS 1000 at limit 0.5 gives 500;
            // children with BS 300 and 200 give 250, leaving 250.
            LoanAssetAllocationResult link = edge.getAttribute("graphElementData");
            //link.LoanMaxSecuredValueAsset // (1)
            BigDecimal loanMaxSecuredValueAsset = getLoanMaxSecuredValueAsset(link.getAllocationLoan(), link.getCeillingType(), link.getLimitPercentage());
            // sum of the child loans for MPL // (2)
            BigDecimal substract = link.getLoanProduct().isMultiPurposeLine() ? getSumLoanMaxSecuredValueAsset(link) : BigDecimal.ZERO;

            // Step 8 reads these cleared values for all links of an asset, so this loop must
            // complete for every floating link first.
            link.setLoanMaxSecuredValueAssetCleared(
                    NullSafeBigDecimalMethod.max(
                            NullSafeBigDecimalMethod.subtract(
                                    //     (1)
                                    loanMaxSecuredValueAsset,
                                    //        - (2))
                                    substract
                            ),
                            //                     , 0)
                            BigDecimal.ZERO
                    )
            );
        }


        // 8. If the fixed limit amount is set and not greater than the asset base value,
        // then linkCnbNominal = link.ClearedAllocatedValue / haircut (0 for zero haircut).
        // Otherwise linkCnbNominal = (LMSVAki / sum (LMSVAki*)) * assetBaseValue * linkCs
        // where sum (LMSVAki*) = sum (link.LMSVA) over the n links of the asset.
        for (Edge edge : graph.getEachFloatingAssetLinkEdge()) {
            LoanAssetAllocationResult link = edge.getAttribute("graphElementData");
            // A fixed limit at or below the allocation asset's base value switches to the
            // cleared-allocated / haircut formula. Otherwise the asset base is shared by cleared
            // LMSVA.
            if (link.getCollateralAsset().getLimitFixedAmountBCCY() != null
                    && link.getCollateralAsset().getLimitFixedAmountBCCY().compareTo(link.getAllocationAsset().getBaseValueBCCY()) <= 0) {
                // no need to calculate it, since haircut is zero then
                if (BigDecimal.ZERO.compareTo(link.getCollateralAsset().getActualHaircut()) == 0) {
                    link.setCnbNominalValueBCCY(BigDecimal.ZERO);
                    continue;
                }

                // linkCnbNominal = link.ClearedAllocatedValue / haircut
                link.setCnbNominalValueBCCY(
                        NullSafeBigDecimalMethod.divideWithNullHandling(
                                link.getClearedAllocatedValueBCCY(),
                                link.getCollateralAsset().getActualHaircut()
                        )
                );
            } else {
                // Example of the sharing branch: cleared LMSVA 200 out of an asset total of 800,
                // base value 1000 and CS 1 give 200 / 800 × 1000 × 1 = 250.
                BigDecimal loanMaxSecuredValueAssetCleared = getSumLoanMaxSecuredValueAssetCleard(
                        graph.getNode(
                                link.getAllocationAsset().getNodeId()));
                // linkCnbNominal = (LMSVAki  * assetBaseValue)/ sum (LMSVAki*) *linkCs
                link.setCnbNominalValueBCCY(
                        multiple(
                                multiple(
                                        NullSafeBigDecimalMethod.divideWithNullHandling(
                                                //LMSVAki (8.1)
                                                link.getLoanMaxSecuredValueAssetCleared(),
                                                //sum (LMSVAki*) (8.2)
                                                loanMaxSecuredValueAssetCleared
                                        ),
                                        //          assetBaseValue (8.3)
                                        link.getAllocationAsset().getBaseValueBCCY()
                                ),
                                //  CS (8.4)
                                link.getSyndicateCSPercentage()
                        )
                );
            }
        }

        // 9. F total* = MAX(assetBaseValue - sum(link.CnbNominal), 0)
        for (Node node : graph.getEachFloatingAssetNode()) {
            // Example: base value 1000 and link CNB nominals 250 and 500 leave free 250. A total
            // above the base value leaves free 0.
            AssetAllocationResult assetAllocationResult = node.getAttribute("graphElementData");
            BigDecimal sumCnbNominalValue = getSumCnbNominalViaLinks(assetAllocationResult);
            assetAllocationResult.setFreeBaseValue(NullSafeBigDecimalMethod.max(
                    NullSafeBigDecimalMethod.subtract(assetAllocationResult.getBaseValueBCCY(), sumCnbNominalValue),
                    BigDecimal.ZERO));

        }

        // A fresh cache for step 10 only. Each asset's denominator is fixed at the values before
        // step 10 changes that asset's links.
        Map<String, BigDecimal> sumCache = Maps.newHashMap();

        // 10. linkCnbNominal = linkCnbNominal + (LMSVAi** / sum (LMSVAk*)) * F total* * CS, where:
        for (Edge edge : graph.getEachFloatingAssetLinkEdge()) {
            LoanAssetAllocationResult link = edge.getAttribute("graphElementData");
            //LMSVAi** = MAX(LMSVAi - linkCnbNominal, 0) (10.1)
            BigDecimal v1 = NullSafeBigDecimalMethod.max(
                    NullSafeBigDecimalMethod.subtract(
                            link.getLoanMaxSecuredValueAssetCleared(),
                            link.getCnbNominalValueBCCY()
                    ),
                    BigDecimal.ZERO
            );

            // sum(LMSVAi*) = over 1 to n (LMSVAk*)
            // LMSVAk* = MAX(LMSVAk - linkCnbNominal, 0)
            BigDecimal sum = getSumReducedLoanMaxSecuredValueAssetCleared(link.getAllocationAsset(), sumCache);

            // Example: cleared LMSVA 400 and CNB nominal 250 leave 150 to claim. With the asset's
            // reduced total 300, free 250 and CS 1, the link gains 150 / 300 × 250 = 125.
            link.setCnbNominalValueBCCY(NullSafeBigDecimalMethod.add(
                    link.getCnbNominalValueBCCY(),
                    multiple(multiple(
                            //      LMSVAi** (10.1) /sum(LMSVAi*) (10.2)
                            NullSafeBigDecimalMethod.divideWithNullHandling(v1, sum),
                            //* F total* (10.3)
                            link.getAllocationAsset().getFreeBaseValue()),
                            //* CS (10.4)
                            link.getSyndicateCSPercentage())
                            //linkCnbNominal +  (...)
            )
            );
        }

        // 11. For all links link.CnbRealization = link.CnbNominal * link.Haircut,
        // link.CnbAmountOfReduction = (link.CnbNominal / (link.Cs * baseValue)) * asset.AllocatedValueToExternalLoan.
        // For external loan prepare balancing item
        for (Edge edge : graph.getEachLinkEdge()) {
            LoanAssetAllocationResult link = edge.getAttribute("graphElementData");
            // For external loan prepare balancing item
            if (link.isExternal()) {
                // External-loan links get zero realization and zero reduction. They keep whatever
                // CNB nominal the earlier steps gave them.
                link.setCnbRealizationValueBCCY(BigDecimal.ZERO);
                link.setCnbAmountOfReductionBCCY(BigDecimal.ZERO);
                continue;
            }

            //link.CnbRealization = link.CnbNominal * link.Haircut
            link.setCnbRealizationValueBCCY(
                    multiple(
                            link.getCnbNominalValueBCCY(),
                            //            * Haircut
                            link.getAllocationAsset().getActualHaircut()
                    )
            );

            // For balancing item: base value of the allocation asset for floating assets, otherwise of the collateral asset
            BigDecimal baseValue = link.getCollateralAsset().isFloatingAsset() ? link.getAllocationAsset().getBaseValueBCCY() : link.getCollateralAsset().getBaseValueBCCY();
            // This is the value that process adds up for external loans whose third-party pledge
            // date is not after the asset's latest link date.
            BigDecimal avtoel = link.getAllocationAsset().getAllocatedValueToExternalLoanBCCY();
            // Example: CNB nominal 300, CS 1, base value 1000 and 200 allocated to external loans
            // give 300 / 1000 × 200 = 60.
            link.setCnbAmountOfReductionBCCY(multiple(
                    // link.CnbNominal / ...                        /...          (11.2.1) / (11.2.2)
                    NullSafeBigDecimalMethod.divideWithNullHandling(link.getCnbNominalValueBCCY(),
                            // (link.Cs * baseValue)                                 (11.2.2)
                            multiple(link.getSyndicateCSPercentage(), baseValue)),
                    //                                                              * (11.2.3)
                    avtoel
            ));
        }

        //12. sort links per LOAN by effectiveness date and set CNB rank:
        //if actualAsset is a FunctionalUnit with collateral seal date then
        //link.CnbEffectivenessDate = collateral.SealDate otherwise
        //link.CnbEffectivenessDate = link.EffectivenessDate
        for (Node node : graph.getEachLoanNode()) {
            LoanAllocationResult allocationLoan = (LoanAllocationResult) node.getAttribute("graphElementData");
            if (LoanAllocationResult.LoanAllocationResultKind.EXTERNAL.name().equals(allocationLoan.getKind())) {
                continue;
            }
            // Ranks count per loan from this starting value. In pseudo scope they continue from
            // the last link rank of the previous result for that loan and run batch. Example: a
            // previous rank of 3 makes this loan's links 4, 5 and so on.
            int rank = 0;
            if (graph.getAllocationRun().getScope().equals("pseudo_scope")) {
                LoanAssetAllocationResult previousLoanAssetAllocationResult = graph.getLastLoanAssetAllocationResultByRunBatch(allocationLoan.getLoan(), graph.allocationRunBatch);
                if (previousLoanAssetAllocationResult != null) {
                    rank = previousLoanAssetAllocationResult.getCnbRank().intValue();
                }
            }
            List<LoanAssetAllocationResult> links = Lists.newArrayList(Lists.transform(Lists.newArrayList(graph.getEachLinkEdgeByNode(node)), new Function<Edge, LoanAssetAllocationResult>() {
                @Override
                public LoanAssetAllocationResult apply(Edge input) {
                    return input.getAttribute("graphElementData");
                }
            }));
            // Ranks follow the link effectiveness date, then the loan id. They are not based on
            // the seal date that may afterwards be stored as the CNB effectiveness date.
            Collections.sort(links, LinkComparator.getComparator(LinkComparator.EFFECTIVENESS_DATE, LinkComparator.LOAN_ID));
            for (LoanAssetAllocationResult link : links) {
                rank++;
                link.setCnbRank(BigDecimal.valueOf(rank));
                // A functional unit whose collateral has a seal date reports that seal date. Every
                // other link reports its own effectiveness date.
                if (link.getCollateralAsset().instanceOf(FunctionalUnit.class) && link.getCollateral() != null && link.getCollateral().getSealDate() != null) {
                    link.setCnbEffectivenessDate(link.getCollateral().getSealDate());
                } else {
                    link.setCnbEffectivenessDate(link.getEffectivenessDate());
                }
            }
        }
    }

    /**
     * Outside pseudo scope this is zero. In pseudo scope it adds the stored CNB nominal of the
     * non-pseudo results the graph returns for the collateral asset and run batch, and a null list
     * counts as zero.
     */
    private BigDecimal getNonPseudoSumCnbNominal(AssetAllocationResult allocationAsset) {
        BigDecimal sumNonPseudoCnbNominal = BigDecimal.ZERO;
        if (graph.getAllocationRun().getScope().equals("pseudo_scope")) {
            List<LoanAssetAllocationResult> nonPseudoLoanAssetAllocationResults = graph.getNonPseudoCnbNominalValue(allocationAsset.getCollateralAsset(), graph.allocationRunBatch);
            if (nonPseudoLoanAssetAllocationResults != null) {
                for (LoanAssetAllocationResult link : nonPseudoLoanAssetAllocationResults) {
                    sumNonPseudoCnbNominal = NullSafeBigDecimalMethod.add(sumNonPseudoCnbNominal, link.getCnbNominalValueBCCY());
                }
            }
        }
        return sumNonPseudoCnbNominal;
    }

    /**
     * The values of the collateral level - these need to be recalculated.
     * <p>
     * <ul>
     * <li>Give the collateral allocation result values to link.collateralAllocation</li>
     * <li>Set CollateralAllocationResult.allocatedValue as a sum of all allocated values of the links
     * under this collateral</li>
     * </ul>
     */
    private void definitionValuesOfCollateralLevel() {
        // reset
        for (CollateralAllocationResult collateralAllocationResult : getCollateralAllocationResults()) {
            // Allocated values are reset before summing, so each collateral's total reflects only
            // the links visited below.
            collateralAllocationResult.setAllocatedValueBCCY(BigDecimal.ZERO);
        }

        // calculate
        for (Edge edge : graph.getEachLinkEdge()) {
            LoanAssetAllocationResult allocationLink = edge.getAttribute("graphElementData");

            // Links flagged as without direct collateral, including those created by mplSplitting,
            // stay out of the collateral totals and do not get a collateral allocation assigned.
            if (allocationLink.getWithoutDirectCollateral() != null && allocationLink.getWithoutDirectCollateral()) {
                continue;
            }

            BigDecimal varAllocatedValue = allocationLink.getAllocatedValueBCCY();

            if (allocationLink.getCollateral() != null) {
                CollateralAllocationResult collateralAllocationResult = graph.getCollateralAllocationResults().get(allocationLink.getCollateral().getId());

                // Allocated value accumulates across all links of the collateral. Nominal, free
                // nominal and acceptable value are copied, so the last link of the collateral in
                // edge order decides them.
                collateralAllocationResult.setAllocatedValueBCCY(NullSafeBigDecimalMethod.add(collateralAllocationResult.getAllocatedValueBCCY(), varAllocatedValue));
                collateralAllocationResult.setNominalValueBCCY(allocationLink.getNominalValueBCCY());
                collateralAllocationResult.setFreeNominalValueBCCY(allocationLink.getFreeNominalValueBCCY());
                collateralAllocationResult.setAcceptableValueBCCY(allocationLink.getAcceptableValueBCCY());

                // Gives the link a reference to its collateral's result object. Later changes to
                // that result are therefore visible through the link.
                allocationLink.setCollateralAllocation(collateralAllocationResult);
            }
        }
    }

    /**
     * 2. Extract links with reference to the given node from graph.
     *
     * @param node graph node
     */
    public List<LoanAssetAllocationResult> getLinksForCalculateAcceptableValue(Node node) {
        // Returns a new mutable list rather than a view, which lets calculateAcceptableValue sort
        // it in place.
        List<LoanAssetAllocationResult> links = Lists.newArrayList(Lists.transform(Lists.newArrayList(graph.getEachLinkEdgeByNode(node)), new Function<Edge, LoanAssetAllocationResult>() {
            @Override
            public LoanAssetAllocationResult apply(Edge input) {
                return input.getAttribute("graphElementData");
            }
        }));
        return links;
    }

    /**
     * @see HeuristicAlgorithm#getLinksForCalculateAcceptableValue(Node)
     */
    private void calculateAcceptableValue() {
        for (Node node : graph.getEachNode(GraphElement.ASSET)) {
            List<LoanAssetAllocationResult> links = getLinksForCalculateAcceptableValue(node);

            // Sorting by effectiveness date, rank and collateral id puts earlier claims first.
            // Each collateral's acceptable value then subtracts only the claims sorted before it.
            Collections.sort(links, LinkComparator.getComparator(
                    LinkComparator.EFFECTIVENESS_DATE,
                    LinkComparator.RANK,
                    LinkComparator.COLLATERAL_ID
            ));

            BigDecimal allocatedValueSum = BigDecimal.ZERO;
            BigDecimal subAllocatedValueSum = BigDecimal.ZERO;
            String prevCollateralId = null;

            for (LoanAssetAllocationResult link : links) {
                // Floating assets ignore prior claims: acceptable value is realizable value × CS.
                // Example: realizable 800 and CS 0.5 give 400.
                if (link.getAllocationAsset().getCollateralAsset().isFloatingAsset()){
                    //link.AcceptableValueBCCY = (link.AllocationAsset.RealizableValueBCCY * syndicateCSPercentage)
                    link.setAcceptableValueBCCY(multiple(link.getAllocationAsset().getRealizableValueBCCY(), link.getSyndicateCSPercentage()));
                }else {
                    // Prior claims are folded in only when the collateral changes. Links of the
                    // same collateral therefore share the same subtracted amount, and their own
                    // allocations count only against later collaterals.
                    if (!link.getCollateralID().equals(prevCollateralId)) {
                    /* if the collateral of the link differs from the collateral id of the previous link,
                     * then the allocated values for the sum are added to the sum and the subAllocatedValueSum is reset
                     */
                        allocatedValueSum = NullSafeBigDecimalMethod.add(allocatedValueSum, subAllocatedValueSum);
                        subAllocatedValueSum = BigDecimal.ZERO;
                        prevCollateralId = link.getCollateralID();
                    }

                    subAllocatedValueSum = NullSafeBigDecimalMethod.add(subAllocatedValueSum,
                            NullSafeBigDecimalMethod.divideWithNullHandling(
                                    link.getAllocatedValueBCCY(),
                                    link.getSyndicateCSPercentage()
                                    , BigDecimal.ZERO
                            )
                    );

                    // Example: realizable 1000, an earlier collateral with 300 allocated at CS 1,
                    // impact-allocated value 100, CS 1 and nominal 800 give MIN(800, (1000 − 300 −
                    // 100) × 1) = 600.
                    link.setAcceptableValueBCCY(
                            NullSafeBigDecimalMethod.min(
                                    link.getNominalValueBCCY(),
                                    multiple(
                                            NullSafeBigDecimalMethod.subtract(
                                                    NullSafeBigDecimalMethod.subtract(
                                                            link.getAllocationAsset().getRealizableValueBCCY(),// 2.1.1
                                                            allocatedValueSum// 2.1.2
                                                    ),
                                                    link.getAllocationAsset().getImpactAllocatedValueBCCY()// 2.1.3
                                            ),
                                            link.getSyndicateCSPercentage()// 2.1.4
                                    )
                            )
                    );
                }
            }
        }
    }

    // log additional usefull info before throwing BCCY exception
    private void logAndThrowBCCYCalculationException(RuntimeException originalException, AssetAllocationResult assetAllocationResult) {
        // Logs the collateral asset id and the asset currency at error level. It then rethrows the
        // given exception unchanged, so the caller's failure still propagates.
        LOGGER.error("Problematic instance(assetAllocationResult): id {}, currency {}, asset.currenncy {}, baseCurrency {}",
                assetAllocationResult.getCollateralAsset().getId(), assetAllocationResult.getAssetCurrency());
        throw originalException;
    }

    public void calculateValuesInOriginCurrency() {
        // The base currency is read once and used as the source currency of every conversion
        // below.
        String baseCurrency = RateHelper.getInstance().getBaseCurrency();
        for (AssetAllocationResult allocationAsset : getAssetAllocationResults()) {
            try {
                // Each origin value is converted from the unrounded BCCY amount. Only afterwards
                // are the BCCY fields rounded to six digits, so rounding does not feed into the
                // converted values.
                allocationAsset.setResidualValue(RateHelper.getInstance().exchange(baseCurrency, allocationAsset.getAssetCurrency(), allocationAsset.getResidualValueBCCY()));
                allocationAsset.setAllocatedValue(RateHelper.getInstance().exchange(baseCurrency, allocationAsset.getAssetCurrency(), allocationAsset.getAllocatedValueBCCY()));
                allocationAsset.setRealizableValue(RateHelper.getInstance().exchange(baseCurrency, allocationAsset.getAssetCurrency(), allocationAsset.getRealizableValueBCCY()));
                allocationAsset.setBaseValue(RateHelper.getInstance().exchange(baseCurrency, allocationAsset.getAssetCurrency(), allocationAsset.getBaseValueBCCY()));
                allocationAsset.setResidualValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationAsset.getResidualValueBCCY()));
                allocationAsset.setAllocatedValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationAsset.getAllocatedValueBCCY()));
                allocationAsset.setRealizableValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationAsset.getRealizableValueBCCY()));
                // The original allocated snapshot is only rounded. It has no origin-currency
                // counterpart to convert into.
                allocationAsset.setOriginalAllocatedValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationAsset.getOriginalAllocatedValueBCCY()));

                if (allocationAsset.getCollateralAsset() != null) {
                    // The collateral asset's reduced base value is refreshed through the
                    // collateral asset manager, on the asset entity that saveResults later merges.
                    allocationAsset.getCollateralAsset().setReducedBaseValue(collateralAssetManager.calculateReducedBaseValue(allocationAsset.getCollateralAsset()));
                }
            } catch (RuntimeException e) {
                // Logs the identifying values and rethrows. The first failing record therefore
                // aborts the whole conversion and leaves later records unconverted.
                LOGGER.error("Problematic instance(assetAllocationResult): id {}, currency {}, asset.currenncy {}, baseCurrency {}", allocationAsset.getCollateralAsset().getId(), allocationAsset.getAssetCurrency(), allocationAsset.getCollateralAsset().getCurrency(), baseCurrency);
                throw e;
            }

        }

        for (LoanAssetAllocationResult allocationLink : getLoanAssetAllocationResults()) {
            try {
                // Link values are converted into the collateral currency.
                allocationLink.setFreeNominalValue(RateHelper.getInstance().exchange(baseCurrency, allocationLink.getCollateralCurrency(), allocationLink.getFreeNominalValueBCCY()));
                allocationLink.setAllocatedValue(RateHelper.getInstance().exchange(baseCurrency, allocationLink.getCollateralCurrency(), allocationLink.getAllocatedValueBCCY()));
                allocationLink.setNominalValue(RateHelper.getInstance().exchange(baseCurrency, allocationLink.getCollateralCurrency(), allocationLink.getNominalValueBCCY()));
                allocationLink.setAcceptableValue(RateHelper.getInstance().exchange(baseCurrency, allocationLink.getCollateralCurrency(), allocationLink.getAcceptableValueBCCY()));
                allocationLink.setClearedAllocatedValue(RateHelper.getInstance().exchange(baseCurrency, allocationLink.getCollateralCurrency(), allocationLink.getClearedAllocatedValueBCCY()));
                allocationLink.setFreeNominalValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationLink.getFreeNominalValueBCCY()));
                allocationLink.setAllocatedValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationLink.getAllocatedValueBCCY()));
                allocationLink.setNominalValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationLink.getNominalValueBCCY()));
                allocationLink.setAcceptableValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationLink.getAcceptableValueBCCY()));
                allocationLink.setClearedAllocatedValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationLink.getClearedAllocatedValueBCCY()));

                // CNB and posting values are converted into the posting currency, which can differ
                // from the collateral currency used above for the same link.
                allocationLink.setCnbNominalValue(RateHelper.getInstance().exchange(baseCurrency, allocationLink.getPostingAllocatedValueCurrency(), allocationLink.getCnbNominalValueBCCY()));
                allocationLink.setCnbRealizationValue(RateHelper.getInstance().exchange(baseCurrency, allocationLink.getPostingAllocatedValueCurrency(), allocationLink.getCnbRealizationValueBCCY()));
                allocationLink.setCnbAmountOfReduction(RateHelper.getInstance().exchange(baseCurrency, allocationLink.getPostingAllocatedValueCurrency(), allocationLink.getCnbAmountOfReductionBCCY()));
                allocationLink.setPostingAllocatedValue(RateHelper.getInstance().exchange(baseCurrency, allocationLink.getPostingAllocatedValueCurrency(), allocationLink.getPostingAllocatedValueBCCY()));
                allocationLink.setCnbNominalValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationLink.getCnbNominalValueBCCY()));
                allocationLink.setCnbRealizationValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationLink.getCnbRealizationValueBCCY()));
                allocationLink.setCnbAmountOfReductionBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationLink.getCnbAmountOfReductionBCCY()));
                allocationLink.setPostingAllocatedValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationLink.getPostingAllocatedValueBCCY()));
                allocationLink.setOriginalAllocatedValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationLink.getOriginalAllocatedValueBCCY()));
            } catch (RuntimeException e) {
                LOGGER.error("Problematic instance(LoanAssetAllocationResult): loan.id {}, collateral.id {}, postingAllocatedValueCurrency {}, getCollateralCurrency {}, baseCurrency {}",
                        allocationLink.getLoanProduct() != null ? allocationLink.getLoanProduct().getId() : null,
                        allocationLink.getCollateral() != null ? allocationLink.getCollateral().getId() : null,
                        allocationLink.getPostingAllocatedValueCurrency(), allocationLink.getCollateralCurrency(), baseCurrency);
                throw e;
            }

        }

        for (LoanAllocationResult allocationLoan : getLoanAllocationResults()) {
            try {
                // Loan values are converted into the loan's currency. The original covered
                // snapshot is rounded below but not converted.
                allocationLoan.setUncoveredRiskValue(RateHelper.getInstance().exchange(baseCurrency, allocationLoan.getLoanCurrency(), allocationLoan.getUncoveredRiskValueBCCY()));
                allocationLoan.setCoveredRiskValue(RateHelper.getInstance().exchange(baseCurrency, allocationLoan.getLoanCurrency(), allocationLoan.getCoveredRiskValueBCCY()));
                allocationLoan.setRiskValue(RateHelper.getInstance().exchange(baseCurrency, allocationLoan.getLoanCurrency(), allocationLoan.getRiskValueBCCY()));
                allocationLoan.setBSOutStandingValue(RateHelper.getInstance().exchange(baseCurrency, allocationLoan.getLoanCurrency(), allocationLoan.getBSOutStandingValueBCCY()));
                allocationLoan.setClearedCoveredRiskValue(RateHelper.getInstance().exchange(baseCurrency, allocationLoan.getLoanCurrency(), allocationLoan.getClearedCoveredRiskValueBCCY()));
                allocationLoan.setOrigBSOutstandingValue(RateHelper.getInstance().exchange(baseCurrency, allocationLoan.getLoanCurrency(), allocationLoan.getOrigBSOutstandingValueBCCY()));

                allocationLoan.setUncoveredRiskValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationLoan.getUncoveredRiskValueBCCY()));
                allocationLoan.setCoveredRiskValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationLoan.getCoveredRiskValueBCCY()));
                allocationLoan.setRiskValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationLoan.getRiskValueBCCY()));
                allocationLoan.setBSOutStandingValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationLoan.getBSOutStandingValueBCCY()));
                allocationLoan.setClearedCoveredRiskValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationLoan.getClearedCoveredRiskValueBCCY()));
                allocationLoan.setOriginalCoveredRiskValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(allocationLoan.getOriginalCoveredRiskValueBCCY()));
            } catch (RuntimeException e) {
                LOGGER.error("Problematic instance(LoanAllocationResult): loan.id {}, loanCurrency {}, loan.currency {}, baseCurrency {}", allocationLoan.getId(), allocationLoan.getLoanCurrency(), allocationLoan.getLoan().getCurrency(), baseCurrency);
                throw e;
            }


        }

        for (CollateralAllocationResult car : getCollateralAllocationResults()) {
            try {
                // Collateral values, including internal and external prior claims, are converted
                // into the collateral's own currency.
                car.setNominalValue(RateHelper.getInstance().exchange(baseCurrency, car.getCollateral().getCurrency(), car.getNominalValueBCCY()));
                car.setFreeNominalValue(RateHelper.getInstance().exchange(baseCurrency, car.getCollateral().getCurrency(), car.getFreeNominalValueBCCY()));
                car.setAllocatedValue(RateHelper.getInstance().exchange(baseCurrency, car.getCollateral().getCurrency(), car.getAllocatedValueBCCY()));
                car.setAcceptableValue(RateHelper.getInstance().exchange(baseCurrency, car.getCollateral().getCurrency(), car.getAcceptableValueBCCY()));
                car.setInternalPriorClaims(RateHelper.getInstance().exchange(baseCurrency, car.getCollateral().getCurrency(), car.getInternalPriorClaimsBCCY()));
                car.setExternalPriorClaims(RateHelper.getInstance().exchange(baseCurrency, car.getCollateral().getCurrency(), car.getExternalPriorClaimsBCCY()));

                car.setNominalValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(car.getNominalValueBCCY()));
                car.setFreeNominalValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(car.getFreeNominalValueBCCY()));
                car.setAllocatedValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(car.getAllocatedValueBCCY()));
                car.setAcceptableValueBCCY(NullSafeBigDecimalMethod.roundTo6Digits(car.getAcceptableValueBCCY()));
            } catch (RuntimeException e) {
                LOGGER.error("Problematic instance(CollateralAllocationResult): collateral.id {}, collateral.currency {}, baseCurrency {}", car.getCollateral().getId(), car.getCollateral().getCurrency(), baseCurrency);
                throw e;
            }

        }

    }

    /**
     * For each loan that is not external:
     *		varUncoveredPostingValueBCCY = MAX(0, MIN(loan.OrigBSOutstanding, loan.ClearedCoveredRiskValue))
     *		for each link of the loan in the sorted order:
     *			MPV = MAX(0, MIN(varUncoveredPostingValueBCCY, link(i).ClearedAllocatedValue))
     *			link(i).PostingAllocatedValue = MPV
     *			varUncoveredPostingValueBCCY = varUncoveredPostingValueBCCY - MPV
     */
    public void preparationOfAccountingData() {
        for (Node node : graph.getEachLoanNode()) {
            LoanAllocationResult allocationLoan = node.getAttribute("graphElementData");
            // External loans get no posting values. Their links keep whatever posting value they
            // already had.
            if (LoanAllocationResult.LoanAllocationResultKind.EXTERNAL.name().equals(allocationLoan.getKind())) {
                continue;
            }

            // varUncoveredPostingValueBCCY = MAX(0, MIN(loan.OrigBSOutstanding, loan.ClearedCoveredRiskValue))
            BigDecimal varUncoveredPostingValueBCCY = NullSafeBigDecimalMethod.max(BigDecimal.ZERO,
                    NullSafeBigDecimalMethod.min(allocationLoan.getOrigBSOutstandingValueBCCY(), allocationLoan.getClearedCoveredRiskValueBCCY()));

            List<LoanAssetAllocationResult> links = Lists.newArrayList(Iterables.transform(graph.getEachLinkEdgeByNode(node), new Function<Edge, LoanAssetAllocationResult>() {
                @Override
                public LoanAssetAllocationResult apply(Edge input) {
                    return input.getAttribute("graphElementData");
                }
            }));
            // The sort decides which links take the posting budget first: asset priority,
            // effectiveness date, asset allocation priority, then asset and collateral id.
            Collections.sort(links, LinkComparator.getComparator(
                    LinkComparator.ASSET_PRIORITY,
                    LinkComparator.EFFECTIVENESS_DATE,
                    LinkComparator.ASSET_ALLOCATION_PRIORITY,
                    LinkComparator.ASSET_ID,
                    LinkComparator.COLLATERAL_ID
            ));

            for (LoanAssetAllocationResult link : links) {
                // Example: original BS 500 and cleared covered 700 give a budget of 500. Links
                // cleared at 300, 400 and 100 then post 300, 200 and 0, because the budget runs
                // out during the second link.
                BigDecimal varPostingValueBCCY = NullSafeBigDecimalMethod.max(
                        BigDecimal.ZERO,
                        NullSafeBigDecimalMethod.min(
                                varUncoveredPostingValueBCCY,
                                link.getClearedAllocatedValueBCCY()
                        )
                );

                link.setPostingAllocatedValueBCCY(varPostingValueBCCY);
                varUncoveredPostingValueBCCY = NullSafeBigDecimalMethod.subtract(
                        varUncoveredPostingValueBCCY,
                        varPostingValueBCCY
                );
            }
        }
    }

    private boolean isSpecialBankGuarantee(BasicLoan loan) {
        String specialBankGuaranteeLoanPC = null;
        try {
            // The product code is read from the system properties on every call. mplSplitting
            // calls this for each child loan, and isRelevantForMplSplitting calls it again.
            specialBankGuaranteeLoanPC = systemPropertyManager.getPropertyValueAsString(
                    "cscollateral", "allocation", "SPECIAL_BANK_GUARANTEE_LPCODE");
        } catch (SystemPropertyNotFoundException ex) {
            //Nothing to do
        }

        if (specialBankGuaranteeLoanPC == null)
        {
            // This fixed code is used when the property is missing or empty of value.
            specialBankGuaranteeLoanPC = "1000004-503";
        }
        // Only bank guarantee loans can be special. Any other loan type returns false whatever its
        // product code.
        if ((loan instanceof BankGuaranteeLoan)
                && (specialBankGuaranteeLoanPC.equals(loan.getLogicalProductCode()))) {
            return true;
        }
        return false;
    }

    private boolean isSpecialLetterOfCredit(BasicLoan loan) {
        String specialLetterOfCreditLoanPC = null;
        try {
            specialLetterOfCreditLoanPC = systemPropertyManager.getPropertyValueAsString(
                    "cscollateral", "allocation", "SPECIAL_LETTER_OF_CREDIT_LPCODE");
        } catch (SystemPropertyNotFoundException ex) {
            //Nothing to do
        }

        if (specialLetterOfCreditLoanPC == null)
        {
            specialLetterOfCreditLoanPC = "1000006-504";
        }
        // Only letters of credit can be special here, with the same property-then-fallback lookup
        // as for bank guarantees.
        if (loan instanceof LetterOfCredit) {
            if (specialLetterOfCreditLoanPC.equals(loan.getLogicalProductCode())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Loans that are neither bank guarantees nor letters of credit are always relevant. A bank
     * guarantee is relevant when the MPL has no special bank guarantee, or when it is itself
     * special; letters of credit follow the same rule. Example: children special BG, ordinary BG
     * and term loan make the special BG and the term loan relevant.
     */
    private boolean isRelevantForMplSplitting(boolean hasSpecialBankGuarantee, boolean hasSpecialLetterOfCredit, BasicLoan loan) {
        if (loan instanceof BankGuaranteeLoan) {
            if ((hasSpecialBankGuarantee && isSpecialBankGuarantee(loan)) || !hasSpecialBankGuarantee) {
                return true;
            }
        } else if (loan instanceof LetterOfCredit) {
            if ((hasSpecialLetterOfCredit && isSpecialLetterOfCredit(loan)) || !hasSpecialLetterOfCredit) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Calculate the cleard values for:
     * <ul>
     * <li>{@code LoanAssetAllocationResult.clearedAllocatedValueBCCY}, reduced for MPL links by the allocated values
     * of the child loan links to the same asset</li>
     * <li>{@code LoanAllocationResult.clearedCoveredRiskValueBCCY}, reduced for MPL loans by the covered risk values
     * of the child loans</li>
     * </ul>
     */
    private void clearedValuesCalculation() {

        // Each link's cleared value starts as its allocated value. Only MPL links with direct
        // collateral are then reduced.
        for (Edge edge : graph.getEachLinkEdge()) {
            LoanAssetAllocationResult loanAssetAllocationResult = edge.getAttribute("graphElementData");
            loanAssetAllocationResult.setClearedAllocatedValueBCCY(loanAssetAllocationResult.getAllocatedValueBCCY());
            // A null flag counts as false, so links with an unset flag are treated as having
            // direct collateral.
            Boolean withoutDirectCollateral = loanAssetAllocationResult.getWithoutDirectCollateral() != null ? loanAssetAllocationResult.getWithoutDirectCollateral(): Boolean.FALSE;
            if (loanAssetAllocationResult.getLoanProduct() != null && loanAssetAllocationResult.getLoanProduct().isMultiPurposeLine() && !withoutDirectCollateral) {
                for (Edge mplLoanEdge : graph.getEachLoanToMplLinkStartedFrom(edge.getNode0())) {
                    Node loanNode = mplLoanEdge.getOpposite(edge.getNode0());
                    for (Edge loanAssetEdge : graph.getEachLinkEdgeByNode(loanNode)) {
                        LoanAssetAllocationResult loanAssetAllocationResultUnderMpl = loanAssetEdge.getAttribute("graphElementData");
                        if (loanAssetAllocationResultUnderMpl.getCollateralAsset().equals(loanAssetAllocationResult.getCollateralAsset())) {
                            // The floor applies after every subtraction. Example: an MPL link with
                            // 1000 allocated, whose child-loan links to the same collateral asset
                            // hold 600 and 300, ends at 100; children holding 700 and 500 end it
                            // at 0.
                            loanAssetAllocationResult.setClearedAllocatedValueBCCY(
                                NullSafeBigDecimalMethod.max(
                                    NullSafeBigDecimalMethod.subtract(
                                        loanAssetAllocationResult.getClearedAllocatedValueBCCY(),
                                        loanAssetAllocationResultUnderMpl.getAllocatedValueBCCY()
                                    ),
                                    BigDecimal.ZERO
                                )
                            );
                        }
                    }
                }
            }

        }

        // MPL loans subtract the covered risk of each child loan. Unlike the link part, no zero
        // floor is applied, so the cleared covered value can become negative.
        for (Node node : graph.getEachLoanNode()) {
            LoanAllocationResult loanAllocationResult = node.getAttribute("graphElementData");
            loanAllocationResult.setClearedCoveredRiskValueBCCY(loanAllocationResult.getCoveredRiskValueBCCY());
            Boolean withoutDirectCollateral = loanAllocationResult.getWithoutDirectCollateral() != null ? loanAllocationResult.getWithoutDirectCollateral(): Boolean.FALSE;
            if (loanAllocationResult.getLoan() != null && loanAllocationResult.getLoan().isMultiPurposeLine()  && !withoutDirectCollateral) {
                for (Edge mplLoanEdge : graph.getEachLoanMplEdgeByNode(node)) {
                    Node loanNode = mplLoanEdge.getOpposite(node);
                    LoanAllocationResult loanAllocationResultUnderMpl = loanNode.getAttribute("graphElementData");
                    loanAllocationResult.setClearedCoveredRiskValueBCCY(
                            NullSafeBigDecimalMethod.subtract(
                                    loanAllocationResult.getClearedCoveredRiskValueBCCY(),
                                    loanAllocationResultUnderMpl.getCoveredRiskValueBCCY()
                            )
                    );
                }
            }
        }
    }

    /**
     * MPL Splitting
     * <p>
     * The allocated value of each MPL link is split amongst the relevant child loans of the MPL and a new link
     * is created for each child loan and asset.
     * <p>
     * If the MPL has a special bank guarantee (or special letter of credit) child loan, only the special loans
     * of this kind take part in the splitting; other bank guarantees (or letters of credit) are left out.
     */
    private void mplSplitting() {
        // Splits each MPL link's allocated value among the MPL's relevant child loans and adds a
        // new child-loan link to the same asset for each share. Child-loan covered values are
        // updated as soon as a share is created. Later MPL links therefore work from the reduced
        // gaps, which makes the link order below significant.
        for (Node mplNode : graph.getEachNode(GraphElement.MPL)) {
            // Detects whether any child of this MPL is a special bank guarantee or special letter
            // of credit. That restricts which children of the same kind take part in the split.
            boolean hasSpecialBankGuarantee = false;
            boolean hasSpecialLetterOfCredit = false;
            LoanAllocationResult mplAllocationResult = mplNode.getAttribute("graphElementData");

            for (Edge mplLoanEdge : graph.getEachLoanMplEdgeByNode(mplNode)) {
                Node loanNode = mplLoanEdge.getOpposite(mplNode);
                LoanAllocationResult loanAllocationResult = loanNode.getAttribute("graphElementData");

                if (isSpecialBankGuarantee(loanAllocationResult.getLoan())) {
                    hasSpecialBankGuarantee = true;
                }
                if (isSpecialLetterOfCredit(loanAllocationResult.getLoan())) {
                    hasSpecialLetterOfCredit = true;
                }
            }

            // Collects the MPL's asset links, remembers each link's asset node for the new edges,
            // and sums their allocated values as the starting remainder.
            Map<LoanAssetAllocationResult, Node> assetNodes = new HashMap<LoanAssetAllocationResult, Node>();
            List<LoanAssetAllocationResult> loanAssetAllocationResults = new ArrayList<LoanAssetAllocationResult>();
            BigDecimal remainingSumAllocatedValueToMpl = BigDecimal.ZERO;
            for (Edge mplAssetEdge : graph.getEachLinkEdgeByNode(mplNode)) {
                LoanAssetAllocationResult loanAssetAllocationResult = mplAssetEdge.getAttribute("graphElementData");
                Node assetNode = mplAssetEdge.getOpposite(mplNode);

                assetNodes.put(loanAssetAllocationResult, assetNode);
                loanAssetAllocationResults.add(loanAssetAllocationResult);
                remainingSumAllocatedValueToMpl = NullSafeBigDecimalMethod.add(remainingSumAllocatedValueToMpl, loanAssetAllocationResult.getAllocatedValueBCCY());
            }

            Map<LoanAllocationResult, Node> loanNodes = new HashMap<LoanAllocationResult, Node>();
            List<LoanAllocationResult> subLoanResults = new ArrayList<LoanAllocationResult>();
            for (Edge mplLoanEdge : graph.getEachLoanMplEdgeByNode(mplNode)) {
                Node loanNode = mplLoanEdge.getOpposite(mplNode);
                LoanAllocationResult loanAllocationResult = loanNode.getAttribute("graphElementData");

                if (isRelevantForMplSplitting(hasSpecialBankGuarantee, hasSpecialLetterOfCredit, loanAllocationResult.getLoan())) {
                    loanNodes.put(loanAllocationResult, loanNode);
                    subLoanResults.add(loanAllocationResult);
                }
            }

            // Sort keys are ceiling type, asset allocation priority, asset priority and asset id,
            // which fixes which links are split first. Children are sorted by loan id for a
            // deterministic order of the new links.
            Collections.sort(loanAssetAllocationResults, LinkComparator.getComparator(
                    LinkComparator.CEILING_TYPE,
                    LinkComparator.ASSET_ALLOCATION_PRIORITY,
                    LinkComparator.ASSET_PRIORITY,
                    LinkComparator.ASSET_ID
            ));
            Collections.sort(subLoanResults, new Comparator<LoanAllocationResult>() {
                @Override
                public int compare(LoanAllocationResult o1, LoanAllocationResult o2) {
                    return o1.getLoan().getId().compareTo(o2.getLoan().getId());
                }
            });

            for (LoanAssetAllocationResult loanAssetAllocationResult : loanAssetAllocationResults) {
                // MPL Splitting
                BigDecimal totalCoverableVPLoanBCCY = BigDecimal.ZERO;
                BigDecimal eUofAtoUCtotalPLoan = BigDecimal.ZERO;
                BigDecimal uCtotalBSoutstandingBCCY = BigDecimal.ZERO;
                BigDecimal uCtotalRemainedRiskValueVBCCY = BigDecimal.ZERO;

                // After this subtraction the remainder is what the MPL links sorted after this one
                // still carry. Example: links of 500, 300 and 200 leave 500 for the first link and
                // 200 for the second.
                remainingSumAllocatedValueToMpl = NullSafeBigDecimalMethod.subtract(remainingSumAllocatedValueToMpl, loanAssetAllocationResult.getAllocatedValueBCCY());

                // Only assets with allocation priority reserve a coverable part for prioritized
                // children. On other assets the coverable part is zero, and the whole allocation
                // goes through the BS and remaining-risk shares.
                if (loanAssetAllocationResult.getAllocationAsset().getAllocationPriority())// (totalCoverableVPLoanBCCY 1.)
                {
                    // a1 sums the BS gaps of prioritized children and a2 their uncovered risk. a3
                    // sums the BS gaps of non-prioritized children, a4 is the remainder carried by
                    // later links, and a5 is this link's allocated value.
                    BigDecimal a1 = BigDecimal.ZERO;
                    BigDecimal a2 = BigDecimal.ZERO;
                    BigDecimal a3 = BigDecimal.ZERO;
                    BigDecimal a4 = remainingSumAllocatedValueToMpl;
                    // Coverable part = MIN(MAX(a1, MAX(a2, a5) − MAX(0, a3 − a4)), a2). Example:
                    // a1 300, a2 400, a3 350, a4 200 and a5 500 give MAX(300, 500 − 150) = 350,
                    // then MIN(350, 400) = 350. The prioritized-loan factor becomes MIN(1, 350 /
                    // 500) = 0.7.
                    BigDecimal a5 = loanAssetAllocationResult.getAllocatedValueBCCY();

                    // over 1 to n
                    for (LoanAllocationResult loanAllocationResult : subLoanResults) {
                        if (loanAllocationResult.getAllocationPriority()) // a1.1
                        {
                            // (a1.1.1)
                            a1 = NullSafeBigDecimalMethod.add // over 1 to m
                                    (
                                            a1,
                                            // (a1.1.1.1) - 0
                                            NullSafeBigDecimalMethod.max
                                                    (
                                                            // (a1.1.1.1.1) - (a1.1.1.1.2)
                                                            NullSafeBigDecimalMethod.subtract
                                                                    (
                                                                            // (a1.1.1.1.1)
                                                                            loanAllocationResult.getBSOutStandingValueBCCY(),
                                                                            // (a1.1.1.1.2)
                                                                            loanAllocationResult.getCoveredRiskValueBCCY()
                                                                    ),
                                                            // (a1.1.1.1.3) 0
                                                            BigDecimal.ZERO
                                                    )
                                    );
                            // (a1.1.2)
                            a2 = NullSafeBigDecimalMethod.add // over 1 to m
                                    (
                                            a2,
                                            // (a1.1.2.1) loan.Uncovered
                                            loanAllocationResult.getUncoveredRiskValueBCCY()
                                    );
                        } else // a1.2
                        {
                            // Non-prioritized BS gaps are reserved only as far as later MPL links
                            // cannot cover them, which is why a4 is subtracted from a3.
                            a3 = NullSafeBigDecimalMethod.add // over j to m
                                    (
                                            a3,
                                            NullSafeBigDecimalMethod.max(
                                                //(a1.2.1)
                                                NullSafeBigDecimalMethod.subtract(
                                                        //(a1.2.1.1.1)
                                                        loanAllocationResult.getBSOutStandingValueBCCY(),
                                                        //(a1.2.1.1.2)
                                                        loanAllocationResult.getCoveredRiskValueBCCY()
                                                ),
                                                BigDecimal.ZERO
                                            )//(a1.2.1.1.3) - 0
                                    );
                        }
                    }

                    // Actual Coverable part (link.) = MIN( (a1.) , (a1.2.2.2))
                    totalCoverableVPLoanBCCY = NullSafeBigDecimalMethod.min
                            (
                                    // (a1.) = MAX((a1.1.1), (a1.1.2) - 0)
                                    NullSafeBigDecimalMethod.max
                                            (
                                                    // (a1.1.1)
                                                    a1,
                                                    //(a1.2.2)
                                                    NullSafeBigDecimalMethod.subtract
                                                            (
                                                                    //(a1.2.2.1.) = MAX( (a1.1.2), (a5)) - 0
                                                                    NullSafeBigDecimalMethod.max
                                                                            (
                                                                                    // (a1.1.2)
                                                                                    a2,
                                                                                    // link.Allocated value (a5)
                                                                                    a5
                                                                            ),
                                                                    //(a1.2.2.2.1.) = MAX(0, (a1.2.1) - (a4))
                                                                    NullSafeBigDecimalMethod.max(
                                                                        // 0
                                                                        BigDecimal.ZERO,
                                                                        // (a1.2.1)
                                                                        NullSafeBigDecimalMethod.subtract(
                                                                            a3,
                                                                            // 2.2. remain to allocate (a4)
                                                                            a4
                                                                        )
                                                                    )
                                                            )
                                            ),
                                    // (a1.1.2) = loan.Uncovered
                                    a2
                            );
                } else {
                    //(totalCoverableVPLoanBCCY 2.)
                    totalCoverableVPLoanBCCY = BigDecimal.ZERO;
                }

                // (eUofAtoUCtotalPLoan)
                eUofAtoUCtotalPLoan = NullSafeBigDecimalMethod.min // 1
                (
                        BigDecimal.ONE,
                        // = (totalCoverableVPLoanBCCY 1. / 3.) values / link.Allocated value
                        NullSafeBigDecimalMethod.divideWithNullHandling(totalCoverableVPLoanBCCY,
                                // link.Allocated value
                                loanAssetAllocationResult.getAllocatedValueBCCY(), BigDecimal.ZERO)
                );

                // part for bs,fs,prinint, pri
                for (Edge mplLoanEdge : graph.getEachLoanMplEdgeByNode(mplNode)) {
                    // Walks every child edge of the MPL, including children left out by
                    // isRelevantForMplSplitting. Prioritized children on a prioritized asset are
                    // skipped, because their share comes from the coverable part.
                    Node loanNode = mplLoanEdge.getOpposite(mplNode);
                    LoanAllocationResult loanAllocationResult = loanNode.getAttribute("graphElementData");

                    if (loanAssetAllocationResult.getAllocationAsset().getAllocationPriority() && loanAllocationResult.getAllocationPriority()) {
                        continue;
                    }
                    // (a2.1)
                    uCtotalBSoutstandingBCCY = NullSafeBigDecimalMethod.add(
                            uCtotalBSoutstandingBCCY,
                            NullSafeBigDecimalMethod.max(
                                    NullSafeBigDecimalMethod.subtract(
                                            //(a2.1.1)
                                            loanAllocationResult.getBSOutStandingValueBCCY(),
                                            //(a2.1.2)
                                            loanAllocationResult.getCoveredRiskValueBCCY()
                                    ),
                                    BigDecimal.ZERO// 0
                            )
                    );
                    // (a2.2.1)
                    uCtotalRemainedRiskValueVBCCY = NullSafeBigDecimalMethod.add(
                            uCtotalRemainedRiskValueVBCCY,
                            NullSafeBigDecimalMethod.max(
                                    NullSafeBigDecimalMethod.subtract(
                                            // (a2.2.1.1)
                                            loanAllocationResult.getRiskValueBCCY(),
                                            NullSafeBigDecimalMethod.max(
                                                    // (a2.1.2)
                                                    loanAllocationResult.getCoveredRiskValueBCCY(),
                                                    // (a2.1.1)
                                                    loanAllocationResult.getBSOutStandingValueBCCY())),
                                    BigDecimal.ZERO));
                }

                // (eUofAtoUCtotalBSoutstanding ) (a2.1.3)
                BigDecimal eUofAtoUCtotalBSoutstanding = NullSafeBigDecimalMethod.min // = MIN(1,
                        (
                                BigDecimal.ONE,
                                //                   (sum(a2.1) / (a2.1.3)
                                NullSafeBigDecimalMethod.divideWithNullHandling(
                                        // = MIN(sum(a2.1) (a2.1.3)
                                        NullSafeBigDecimalMethod.min(
                                                // sum(a2.1)
                                                uCtotalBSoutstandingBCCY,
                                                //(a2.1.3.2.2)
                                                //(a2.1.3.2.2.1) = MAX(0,
                                                NullSafeBigDecimalMethod.max(
                                                        BigDecimal.ZERO,
                                                        //link.Allocated value - totalCoverableVPLoanBCCY
                                                        NullSafeBigDecimalMethod.subtract(
                                                                //(a2.1.3.2.2.1.1)  = link.Allocated value
                                                                loanAssetAllocationResult.getAllocatedValueBCCY(),
                                                                //(a2.1.3.2.2.1.2)
                                                                totalCoverableVPLoanBCCY
                                                        )
                                                )
                                        ),
                                        // link.Allocated value
                                        loanAssetAllocationResult.getAllocatedValueBCCY(),
                                        BigDecimal.ZERO
                                )
                        );

                // (eUofAtoUCtotalRemainedRiskValue) (a2.2.3)
                BigDecimal eUofAtoUCtotalRemaindRiskValue = NullSafeBigDecimalMethod.min // = MIN(1,
                        (
                                BigDecimal.ONE,
                                //                   (sum(a2.2.1) / (a2.2.3)
                                NullSafeBigDecimalMethod.divideWithNullHandling(
                                        //(a2.2.3.2.2.1)= MIN(sum(a2.2.1), (a2.2.3.2.2.2))
                                        NullSafeBigDecimalMethod.min(
                                                // sum(a2.2.1)
                                                uCtotalRemainedRiskValueVBCCY,
                                                // (a2.2.3.2.2.2)=MAX(0,
                                                NullSafeBigDecimalMethod.max(
                                                        BigDecimal.ZERO,
                                                        // link.Allocated value - totalCoverableVPLoanBCCY - uCtotalBSoutstandingBCCY
                                                        NullSafeBigDecimalMethod.subtract(
                                                                // (a2.2.3.2.2.2.1) link.Allocated value - totalCoverableVPLoanBCCY
                                                                NullSafeBigDecimalMethod.subtract(
                                                                        // = link.Allocated value
                                                                        loanAssetAllocationResult.getAllocatedValueBCCY(),
                                                                        // (a2.2.3.2.2.2.1.1 3.1) link Actual Coverable part the covering part (link.)
                                                                        totalCoverableVPLoanBCCY
                                                                ),
                                                                // (a2.2.3.2.2.2.2) (a2.1) UC total BS outstanding
                                                                uCtotalBSoutstandingBCCY
                                                        )
                                                )),
                                        // link.Allocated value
                                        loanAssetAllocationResult.getAllocatedValueBCCY(),
                                        BigDecimal.ZERO
                                )
                        );

                // sum of the ceiling type relevant values of the relevant child loans
                BigDecimal sumOfRelevantSubValues = BigDecimal.ZERO;
                // Adds, over the relevant children only, the loan value that matches this link's
                // ceiling type. It serves as an alternative denominator when the children together
                // exceed the MPL's own value.
                for(LoanAllocationResult loanAllocationResultForpriorCalculation : subLoanResults) {
                    if ("PRI".equals(loanAssetAllocationResult.getCeillingType())) {
                        sumOfRelevantSubValues = sumOfRelevantSubValues.add(
                                loanAllocationResultForpriorCalculation.getPrincipleValueBCCY()
                        );
                    } else if ("PRIINT".equals(loanAssetAllocationResult.getCeillingType())) {
                        sumOfRelevantSubValues = sumOfRelevantSubValues.add(
                                loanAllocationResultForpriorCalculation.getPrincipleAndInterestValueBCCY()
                        );
                    } else if ("BS".equals(loanAssetAllocationResult.getCeillingType())) {
                        sumOfRelevantSubValues = sumOfRelevantSubValues.add(
                                loanAllocationResultForpriorCalculation.getBSOutStandingValueBCCY()
                        );
                    } else if ("FS".equals(loanAssetAllocationResult.getCeillingType())) {
                        sumOfRelevantSubValues = sumOfRelevantSubValues.add(
                                loanAllocationResultForpriorCalculation.getOutstandingValueBCCY()
                        );
                    }
                }


                // Now the links to this loan are created for each of the appearing values for a loan.
                for (LoanAllocationResult loanAllocationResult : subLoanResults) {
                    // part for bs,fs,prinint, pri
                    BigDecimal tempAllocatedValueBCCY = BigDecimal.ZERO;

                    // Ceiling-typed share = (child value − child floating-covered) × link
                    // allocated / (MAX(MPL value, children sum) − MPL floating-covered). Example:
                    // child principle 400, link 300, MPL principle 1000, children sum 800 and no
                    // floating cover give 400 × 300 / 1000 = 120.
                    if ("PRI".equals(loanAssetAllocationResult.getCeillingType())) {
                        tempAllocatedValueBCCY =  //(1)
                                NullSafeBigDecimalMethod.divideWithNullHandling(
                                        // ((loan value - covered by floating assets) * (a1))
                                        multiple(
                                                NullSafeBigDecimalMethod.subtract(
                                                        loanAllocationResult.getPrincipleValueBCCY(),
                                                        loanAllocationResult.getCoveredRiskValueByFloatingAssetsBCCY()),
                                                // (a1)
                                                loanAssetAllocationResult.getAllocatedValueBCCY()
                                        ),
                                        NullSafeBigDecimalMethod.subtract(
                                                // MPL value, or the sum of the child loan values if greater
                                                NullSafeBigDecimalMethod.max(
                                                        // MPL.value
                                                        mplAllocationResult.getPrincipleValueBCCY(),
                                                        sumOfRelevantSubValues
                                                ),
                                                mplAllocationResult.getCoveredRiskValueByFloatingAssetsBCCY()
                                        ),
                                        // 0
                                        BigDecimal.ZERO
                                );
                    } else if ("PRIINT".equals(loanAssetAllocationResult.getCeillingType())) {
                        tempAllocatedValueBCCY =
                                //(1)
                                NullSafeBigDecimalMethod.divideWithNullHandling(
                                        // ((loan value - covered by floating assets) * (a1))
                                        multiple(
                                                NullSafeBigDecimalMethod.subtract(
                                                        loanAllocationResult.getPrincipleAndInterestValueBCCY(),
                                                        loanAllocationResult.getCoveredRiskValueByFloatingAssetsBCCY()),
                                                // (a1)
                                                loanAssetAllocationResult.getAllocatedValueBCCY()
                                        ),
                                        NullSafeBigDecimalMethod.subtract(
                                                // MPL value, or the sum of the child loan values if greater
                                                NullSafeBigDecimalMethod.max(
                                                        // MPL.value
                                                        mplAllocationResult.getPrincipleAndInterestValueBCCY(),
                                                        sumOfRelevantSubValues
                                                ),
                                                mplAllocationResult.getCoveredRiskValueByFloatingAssetsBCCY()
                                        ),
                                        // 0
                                        BigDecimal.ZERO
                                );
                    } else if ("BS".equals(loanAssetAllocationResult.getCeillingType())) {
                        tempAllocatedValueBCCY =
                                //(1)
                                NullSafeBigDecimalMethod.divideWithNullHandling(
                                        // ((loan value - covered by floating assets) * (a1))
                                        multiple(
                                                NullSafeBigDecimalMethod.subtract(
                                                        loanAllocationResult.getBSOutStandingValueBCCY(),
                                                        loanAllocationResult.getCoveredRiskValueByFloatingAssetsBCCY()
                                                ),
                                                // (a1)
                                                loanAssetAllocationResult.getAllocatedValueBCCY()
                                        ),
                                        NullSafeBigDecimalMethod.subtract(
                                                // MPL value, or the sum of the child loan values if greater
                                                NullSafeBigDecimalMethod.max(
                                                        // MPL.value
                                                        mplAllocationResult.getBSOutStandingValueBCCY(),
                                                        sumOfRelevantSubValues
                                                ),
                                                mplAllocationResult.getCoveredRiskValueByFloatingAssetsBCCY()
                                        ),
                                        // 0
                                        BigDecimal.ZERO
                                );
                    } else if ("FS".equals(loanAssetAllocationResult.getCeillingType())) {
                        tempAllocatedValueBCCY =
                                //(1)
                                NullSafeBigDecimalMethod.divideWithNullHandling(
                                        // ((loan value - covered by floating assets) * (a1))
                                        multiple(
                                                NullSafeBigDecimalMethod.subtract(
                                                        loanAllocationResult.getOutstandingValueBCCY(),
                                                        loanAllocationResult.getCoveredRiskValueByFloatingAssetsBCCY()
                                                ),
                                                // (a1)
                                                loanAssetAllocationResult.getAllocatedValueBCCY()
                                        ),
                                        NullSafeBigDecimalMethod.subtract(
                                                // MPL value, or the sum of the child loan values if greater
                                                NullSafeBigDecimalMethod.max(
                                                        // MPL.value
                                                        mplAllocationResult.getOutstandingValueBCCY(),
                                                        sumOfRelevantSubValues
                                                ),
                                                mplAllocationResult.getCoveredRiskValueByFloatingAssetsBCCY()
                                        ),
                                        // 0
                                        BigDecimal.ZERO
                                );
                    } else {
                        // Prioritized child on a prioritized asset: factor × MIN(1, uncovered /
                        // coverable part) × link allocated. Example: factor 0.7, uncovered 200,
                        // coverable part 350 and link 500 give 0.7 × 0.571 × 500 = 200.
                        if (loanAssetAllocationResult.getAllocationAsset().getAllocationPriority() && loanAllocationResult.getAllocationPriority()) {
                            tempAllocatedValueBCCY = multiple(
                                    // (eUofAtoUCtotalPLoan)
                                    // * min(1, uncovered / totalCoverableVPLoanBCCY)
                                    multiple(eUofAtoUCtotalPLoan
                                            ,
                                            NullSafeBigDecimalMethod.min(
                                                    BigDecimal.ONE,
                                                    NullSafeBigDecimalMethod.divideWithNullHandling(
                                                            // (a2.1) (a1.1) uncovered
                                                            loanAllocationResult.getUncoveredRiskValueBCCY(),
                                                            //(2.) (a1.1)
                                                            totalCoverableVPLoanBCCY,
                                                            BigDecimal.ZERO
                                                    )
                                            )
                                    ),
                                    // (a1)
                                    loanAssetAllocationResult.getAllocatedValueBCCY()
                            );
                        } else {
                            // part for bs
                            BigDecimal uCBSoutstandingBCCY = NullSafeBigDecimalMethod.max(
                                        NullSafeBigDecimalMethod.subtract(
                                                //(a2.4.1.1)
                                                loanAllocationResult.getBSOutStandingValueBCCY(),
                                                //(a2.4.1.2)
                                                loanAllocationResult.getCoveredRiskValueBCCY()
                                        ),
                                        //(a2.4.3)
                                        BigDecimal.ZERO
                            );
                            // part for risk value
                            BigDecimal uCRemainedRiskValueVBCCY = NullSafeBigDecimalMethod.max
                            (
                                    NullSafeBigDecimalMethod.subtract
                                    (
                                            // (a2.5.1.1)
                                            loanAllocationResult.getRiskValueBCCY(),
                                            // (a2.5.1.2)
                                            NullSafeBigDecimalMethod.max
                                            (
                                                    //(a2.4.1.2)
                                                    loanAllocationResult.getCoveredRiskValueBCCY(),
                                                    //(a2.4.1.1)
                                                    loanAllocationResult.getBSOutStandingValueBCCY()
                                            )
                                    ),
                                    // (a2.5.3)
                                    BigDecimal.ZERO
                            );
                            // Otherwise share = BS factor × child BS gap × link / total BS gaps +
                            // risk factor × child remaining risk × link / total remaining risk.
                            // Example: link 1000, BS gaps 200 and 300, risk gaps 100 and 300,
                            // factors 0.5 and 0.4 give the children 200 + 100 = 300 and 300 + 300
                            // = 600.
                            tempAllocatedValueBCCY = NullSafeBigDecimalMethod.add
                            (
                                    // ((a1 / (a2.4.2
                                    NullSafeBigDecimalMethod.divideWithNullHandling
                                    (
                                            //(a2.4.2.1) = multiple(eUofAtoUCtotalBSoutstanding, multiple( (a2.4.1.3), (a1))
                                            multiple
                                            (
                                                eUofAtoUCtotalBSoutstanding,
                                                //(a2.4.2.1.1) (a2.4.1.3) UC BSoutstanding
                                                //(a2.4.2.1.2) (a1)- link.Allocated value
                                                multiple(uCBSoutstandingBCCY, loanAssetAllocationResult.getAllocatedValueBCCY())
                                            ),
                                            // (a2.4.2)
                                            uCtotalBSoutstandingBCCY,
                                            BigDecimal.ZERO
                                    ),
                                    //((a2.2) / (a2.5.2)
                                    NullSafeBigDecimalMethod.divideWithNullHandling
                                    (
                                            //(a2.5.2.1) = multiple(eUofAtoUCtotalRemaindRiskValue,multiple(uCRemainedRiskValueVBCCY, loanAssetAllocationResult.getAllocatedValueBCCY())
                                            multiple
                                            (   //(a2.2.3) UC Remaining risk value
                                                eUofAtoUCtotalRemaindRiskValue,
                                                //(a2.5.2.1.1) UC remained risk value
                                                //(a2.5.2.1.2) (a1)- link.Allocated value
                                                multiple(uCRemainedRiskValueVBCCY, loanAssetAllocationResult.getAllocatedValueBCCY())
                                            ),
                                            // (a2.5.2)
                                            uCtotalRemainedRiskValueVBCCY,
                                            BigDecimal.ZERO
                                    )
                            );
                        }

                    }
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(loanAssetAllocationResult.getCeillingType())) {
                        BigDecimal relevantValueBccy = null;

                        if ("PRI".equals(loanAssetAllocationResult.getCeillingType())) {
                            relevantValueBccy = mplAllocationResult.getPrincipleValueBCCY();
                        } else if ("PRIINT".equals(loanAssetAllocationResult.getCeillingType())) {
                            relevantValueBccy = mplAllocationResult.getPrincipleAndInterestValueBCCY();
                        } else if ("BS".equals(loanAssetAllocationResult.getCeillingType())) {
                            relevantValueBccy = mplAllocationResult.getBSOutStandingValueBCCY();
                        } else if ("FS".equals(loanAssetAllocationResult.getCeillingType())) {
                            relevantValueBccy = mplAllocationResult.getOutstandingValueBCCY();
                        }
                    }

                    // Both node lookups use the maps filled above, so the new edge joins the child
                    // loan node to the MPL link's asset node.
                    Node loanNode = loanNodes.get(loanAllocationResult);
                    Node assetNode = assetNodes.get(loanAssetAllocationResult);

                    // Creation of the new loan asset allocation pair and of the corresponding edge.
                    Edge newEdge = graph.addEdge(loanNode, assetNode, loanAssetAllocationResult.getCollateral());
                    // The new link's allocated value is the computed share.
                    // createNewLoanAssetAllocationResult copies the rest from the MPL link.
                    LoanAssetAllocationResult newLoanAssetAllocationResult = createNewLoanAssetAllocationResult(loanAssetAllocationResult, loanAllocationResult, tempAllocatedValueBCCY, newEdge);
                    newEdge.addAttribute("graphElementData", newLoanAssetAllocationResult);

                    // also add this to each loan, that has been created, and the multi purpose line
                    loanAllocationResult.setCoveredRiskValueBCCY(NullSafeBigDecimalMethod.add(loanAllocationResult.getCoveredRiskValueBCCY(), tempAllocatedValueBCCY));
                    // The child's covered and uncovered values change immediately. The next MPL
                    // link's gap sums and shares therefore see this allocation.
                    loanAllocationResult.setUncoveredRiskValueBCCY(NullSafeBigDecimalMethod.subtract(loanAllocationResult.getUncoveredRiskValueBCCY(), tempAllocatedValueBCCY));
                    // part for bs,fs, prinint, pri
                    if (StringUtils.isNotEmpty(loanAssetAllocationResult.getCeillingType())) {
                        // Ceiling-typed shares also count as covered by floating assets for the
                        // child. After all children, the MPL's own floating-covered value grows by
                        // the whole link allocation, which lowers the denominator for later
                        // ceiling-typed links of this MPL.
                        loanAllocationResult.setCoveredRiskValueByFloatingAssetsBCCY(NullSafeBigDecimalMethod.add(loanAllocationResult.getCoveredRiskValueByFloatingAssetsBCCY(), tempAllocatedValueBCCY));
                    }
                }

                // part for bs,fs,prinint, pri
                if (StringUtils.isNotEmpty(loanAssetAllocationResult.getCeillingType())) {
                    // also add this to the MPL
                    mplAllocationResult.setCoveredRiskValueByFloatingAssetsBCCY(NullSafeBigDecimalMethod.add(mplAllocationResult.getCoveredRiskValueByFloatingAssetsBCCY(), loanAssetAllocationResult.getAllocatedValueBCCY()));
                }
            }
        }
    }

    /**
     * Builds the child-loan link for an MPL split. Asset-side fields are copied from the MPL link,
     * and the loan side is set to the child loan. The flags secured-from-MPL and
     * without-direct-collateral mark it as derived: definitionValuesOfCollateralLevel leaves such
     * links out of collateral totals. Posting value starts at zero until
     * preparationOfAccountingData sets it.
     */
    private LoanAssetAllocationResult createNewLoanAssetAllocationResult(LoanAssetAllocationResult loanAssetAllocationResult,
                                                                         LoanAllocationResult loanAllocationResult, BigDecimal tempAllocatedValueBCCY, Edge newEdge) {
        LoanAssetAllocationResult newLoanAssetAllocationResult = new LoanAssetAllocationResult();
        // The edge id ties the result object to its new edge. allocationProportioning relies on
        // edge ids when it compares links.
        newLoanAssetAllocationResult.setEdgeId(newEdge.getId());
        newLoanAssetAllocationResult.setCollateralID(loanAssetAllocationResult.getCollateralID());
        newLoanAssetAllocationResult.setAllocationRun(loanAssetAllocationResult.getAllocationRun());
        newLoanAssetAllocationResult.setCeillingType(loanAssetAllocationResult.getCeillingType());
        newLoanAssetAllocationResult.setAllocatedValueBCCY(tempAllocatedValueBCCY);
        newLoanAssetAllocationResult.setAllocationLoan(loanAllocationResult);
        newLoanAssetAllocationResult.setAllocationAsset(loanAssetAllocationResult.getAllocationAsset());
        newLoanAssetAllocationResult.setLoanProduct(loanAllocationResult.getLoan());
        newLoanAssetAllocationResult.setCollateralAsset(loanAssetAllocationResult.getCollateralAsset());
        newLoanAssetAllocationResult.setCollateral(loanAssetAllocationResult.getCollateral());
        newLoanAssetAllocationResult.setPostingAllocatedValueCurrency(loanAssetAllocationResult.getPostingAllocatedValueCurrency());
        newLoanAssetAllocationResult.setTradingPartnerId(loanAssetAllocationResult.getTradingPartnerId());
        newLoanAssetAllocationResult.setCollateralAllocation(loanAssetAllocationResult.getCollateralAllocation());
        newLoanAssetAllocationResult.setIsSecuredFromMPL(true);
        newLoanAssetAllocationResult.setWithoutDirectCollateral(true);
        newLoanAssetAllocationResult.setEffectivenessDate(loanAssetAllocationResult.getEffectivenessDate());
        newLoanAssetAllocationResult.setCollateralCurrency(loanAssetAllocationResult.getCollateralCurrency());
        newLoanAssetAllocationResult.setSyndicateCSPercentage(loanAssetAllocationResult.getSyndicateCSPercentage());
        newLoanAssetAllocationResult.setModelingEntity(loanAssetAllocationResult.getModelingEntity());
        newLoanAssetAllocationResult.setCollateralAllocation(graph.getCollateralAllocationResults().get(loanAssetAllocationResult.getCollateral().getId()));
        // The run batch comes from the graph rather than from the MPL link.
        newLoanAssetAllocationResult.setAllocationRunBatch(graph.getAllocationRunBatch());
        newLoanAssetAllocationResult.setAcceptableValueBCCY(loanAssetAllocationResult.getAcceptableValueBCCY());
        newLoanAssetAllocationResult.setFreeNominalValueBCCY(loanAssetAllocationResult.getFreeNominalValueBCCY());
        newLoanAssetAllocationResult.setNominalValueBCCY(loanAssetAllocationResult.getNominalValueBCCY());
        newLoanAssetAllocationResult.setRank(loanAssetAllocationResult.getRank());
        newLoanAssetAllocationResult.setPostingAllocatedValueBCCY(BigDecimal.ZERO);
        newLoanAssetAllocationResult.setLimitPercentage(loanAssetAllocationResult.getLimitPercentage());
        return newLoanAssetAllocationResult;
    }

    /**
     * Run the allocation steps in their order. Each pass processes the first link of the first step that
     * offers links and then starts again from the first step.
     *
     * @param oneStepRun   if {@code true}, than single step should be executed
     * @param allocateById not used
     */
    private void allocation(boolean oneStepRun, boolean allocateById) {
        // Each pass asks the steps in order for candidate links, processes only the first link of
        // the first step that offers any, and then restarts from the first step. The loop ends
        // when a processed link allocates nothing, when oneStepRun is set and a step has produced
        // links, or when the graph reports no not-ready link.
        boolean endRun = false;
        boolean restart;

        // The graph log and the selection header are written only when there is something left to
        // allocate.
        if (graph.hasNotReadyLink()) {
            graph.appendAllocationRunLog(graph.getGraphLog() + "\nSelections:\n-----------\n");
        }

        while (!endRun && graph.hasNotReadyLink()) {
            for (HeuristicAlgorithmStep step : steps) {
                // Candidates are fetched anew on every pass, because the previous process call
                // changed the values the steps filter on.
                List<LoanAssetAllocationResult> links = step.getLinks();

                // Only these two steps let process cap an allocation by the loan's remaining BS
                // gap.
                boolean priorityFiltered = step instanceof HighestLoanLinks || step instanceof OptimalAssetLinks;

                // The sort fixes which candidate is taken: asset priority, link allocation
                // priority, effectiveness date, then loan, asset and collateral id as
                // tie-breakers.
                Collections.sort(
                        links, LinkComparator.getComparator(
                                LinkComparator.ASSET_PRIORITY,
                                LinkComparator.LINK_ALLOCATION_PRIORITY,
                                LinkComparator.EFFECTIVENESS_DATE,
                                LinkComparator.LOAN_ID,
                                LinkComparator.ASSET_ID,
                                LinkComparator.COLLATERAL_ID
                        )
                );

                restart = false;

                if (!links.isEmpty()) {
                    // process only the first one
                    for (LoanAssetAllocationResult allocationLink : links) {
                        appendAllocationRunLog(allocationLink, step);

                        BigDecimal allocatedValue = process(allocationLink, priorityFiltered);

                        // The graph is prepared after every processed link, before any step asks
                        // for links again.
                        graph.preparation();

                        // A zero or negative allocation ends the whole selection phase, not just
                        // the current step.
                        if (BigDecimal.ZERO.compareTo(allocatedValue) >= 0) {
                            endRun = true;
                            break;
                        }
                        restart = true;
                        break;
                    }

                    if (oneStepRun) {
                        endRun = true;
                    }
                }
                // If no step offers a link in a pass, neither flag is set and the while condition
                // is checked again.
                if (restart || endRun) break;
            }
        }
    }

    private void appendAllocationRunLog(LoanAssetAllocationResult allocationLink, HeuristicAlgorithmStep step) {
        // The log text comes from HeuristicAlgorithmInfo, using the step label from getStepName
        // and the chosen link.
        String log = HeuristicAlgorithmInfo.getInfo(getStepName(step), allocationLink);
        LOGGER.debug(log);
        graph.appendAllocationRunLog(log);
    }

    public String getStepName(HeuristicAlgorithmStep step) {
        String result = step.getClass().getName();
        if (stepNames.containsKey(result)) result = stepNames.get(result);
        return result;
    }

    /**
     * Returns the latest effectiveness date of all links of the asset of the given link.
     */
    private Date getMaxEffectivenessDate(LoanAssetAllocationResult link) {
        // Starts from the given link's date and keeps any later date among the links of the same
        // asset. The given link is itself among those links, so it is compared with itself once.
        Date maxEffectivenessDate = link.getEffectivenessDate();
        for (Edge e : graph.getEachLinkEdgeByNode(graph.getNode(link.getAllocationAsset().getNodeId()))) {
            LoanAssetAllocationResult l = (LoanAssetAllocationResult) e.getAttribute("graphElementData");

            if (maxEffectivenessDate.compareTo(l.getEffectivenessDate()) < 0) {
                maxEffectivenessDate = l.getEffectivenessDate();
            }
        }

        return maxEffectivenessDate;
    }

    /**
     * Process single allocation result - occupy some capacity of related asset by related loan.
     *
     * @param allocationLink  allocation link
     * @param priorityFiltered if {@code true}, than bs value also limits the allocated value
     * @return allocated value of this link
     */
    private BigDecimal process(LoanAssetAllocationResult allocationLink, boolean priorityFiltered) {
        LoanAllocationResult loan = allocationLink.getAllocationLoan();
        AssetAllocationResult asset = allocationLink.getAllocationAsset();
        // The ceiling value caps the allocation. It is the loan's uncovered amount of the matching
        // kind, further capped by loan value × limit percentage × haircut; without a ceiling type
        // it is simply the uncovered risk.
        BigDecimal valueByCeilingType = null;

        BigDecimal bsValue = null;

        // [min(link.freeNominalValue, asset.ResidualValue * CS, valueByCeilingType, bsValue)]:
        //      bsValue =  MAX(0, (loan.origBSOutstandingValueBCCY - loan.coveredRiskValueBCCY)  * link.limitPercentage)
        //          if filtered and there is no ceilingType
        //          and the link must be still available for BS
        //          otherwise not used

        if ("FS".equals(allocationLink.getCeillingType())) {
            // Example: uncovered outstanding 800, outstanding 1000, limit 0.6 and haircut 0.7 give
            // MIN(800, 420) = 420.
            valueByCeilingType = NullSafeBigDecimalMethod.min(
                    loan.getUncoveredOutstandingValue(),
                    multiple(
                            multiple(
                                    loan.getOutstandingValueBCCY(),
                                    allocationLink.getLimitPercentage()
                            ), asset.getActualHaircut()
                    )
            );
        } else if ("BS".equals(allocationLink.getCeillingType())) {
            valueByCeilingType = NullSafeBigDecimalMethod.min(
                    loan.getUncoveredBSOutstandingValue(),
                    multiple(
                            multiple(
                                    loan.getBSOutStandingValueBCCY(),
                                    allocationLink.getLimitPercentage()
                            ), asset.getActualHaircut()
                    )
            );
        } else if ("PRIINT".equals(allocationLink.getCeillingType())) {
            valueByCeilingType = NullSafeBigDecimalMethod.min(
                    loan.getUncoveredPrincipleAndInterestValue(),
                    multiple(
                            multiple(
                                    loan.getPrincipleAndInterestValueBCCY(),
                                    allocationLink.getLimitPercentage()
                            ), asset.getActualHaircut()
                    )
            );
        } else if ("PRI".equals(allocationLink.getCeillingType())) {
            valueByCeilingType = NullSafeBigDecimalMethod.min(
                    loan.getUncoveredPrincipleValue(),
                    multiple(
                            multiple(
                                    loan.getPrincipleValueBCCY(),
                                    allocationLink.getLimitPercentage()
                            ), asset.getActualHaircut()
                    )
            );
        } else {
            valueByCeilingType = loan.getUncoveredRiskValueBCCY();
        }

        // The BS cap applies only in the two priority-filtered steps, to links without a ceiling
        // type that are in the AVAILABLEFORBS state. Example: original BS 1000, covered 400 and
        // limit 0.5 give 300.
        if (priorityFiltered && StringUtils.isEmpty(allocationLink.getCeillingType()) && LoanAssetAllocationResult.LinkState.AVAILABLEFORBS.equals(allocationLink.getLinkState())) {
            bsValue = NullSafeBigDecimalMethod.max(
                    BigDecimal.ZERO,
                    multiple(
                            NullSafeBigDecimalMethod.subtract(loan.getOrigBSOutstandingValueBCCY(), loan.getCoveredRiskValueBCCY()),
                            allocationLink.getLimitPercentage()
                    )
            );
        }
        // 			MIN(freeNominalValueBCCY, assetAllocation(link).residualValueBCCY * CS, valueByCeilingType, bsValue)
        BigDecimal varAllocatedValue = NullSafeBigDecimalMethod.min(
                allocationLink.getFreeNominalValueBCCY(),
                multiple(asset.getResidualValueBCCY(), allocationLink.getSyndicateCSPercentage()),
                valueByCeilingType,
                bsValue
        );

        // without ceiling type and nothing allocated, the uncovered risk is taken
        // when both the residual value and the free nominal value can cover it
        if (allocationLink.getCeillingType() == null
                && BigDecimal.ZERO.compareTo(varAllocatedValue) >= 0
                && asset.getResidualValueBCCY().compareTo(loan.getUncoveredRiskValueBCCY()) >= 0
                && allocationLink.getFreeNominalValueBCCY().compareTo(loan.getUncoveredRiskValueBCCY()) >= 0
                ) {
            // Without a ceiling type, an allocation computed as zero or less is replaced by the
            // whole uncovered risk, provided both the asset residual and the link's free nominal
            // can hold it. Afterwards the asset residual falls by allocated / CS. Example: 400
            // allocated at CS 0.5 removes 800 of residual.
            varAllocatedValue = loan.getUncoveredRiskValueBCCY();
        }

        // link.freeNominalValueBCCY = link.freeNominalValueBCCY - varAllocatedValue
        allocationLink.setFreeNominalValueBCCY(
                NullSafeBigDecimalMethod.subtract(allocationLink.getFreeNominalValueBCCY(), varAllocatedValue)
        );
        // asset.residualValueBCCY -=  varAllocatedValue/CS
        asset.setResidualValueBCCY(
                NullSafeBigDecimalMethod.subtract(
                        asset.getResidualValueBCCY(),
                        NullSafeBigDecimalMethod.divideWithNullHandling(
                                varAllocatedValue, allocationLink.getSyndicateCSPercentage(),
                                BigDecimal.ZERO
                        )
                )
        );
        // LoanAllocationResult loan.uncoveredRiskValueBCCY -= varAllocatedValue
        loan.setUncoveredRiskValueBCCY(
                NullSafeBigDecimalMethod.subtract(loan.getUncoveredRiskValueBCCY(), varAllocatedValue)
        );
        // The allocation reduces the uncovered amounts of its own ceiling type and every narrower
        // one. An FS link reduces only outstanding, while a PRI link reduces outstanding, BS,
        // PRIINT and PRI.
        List<String> fsBsPriIntPri = Lists.newArrayList("FS", "BS", "PRIINT", "PRI");
        List<String> bsPriIntPri = Lists.newArrayList("BS", "PRIINT", "PRI");
        List<String> priIntPri = Lists.newArrayList("PRIINT", "PRI");
        List<String> pri = Lists.newArrayList("PRI");

        if (fsBsPriIntPri.contains(allocationLink.getCeillingType())) {
            loan.setUncoveredOutstandingValue(
                    NullSafeBigDecimalMethod.subtract(
                            loan.getUncoveredOutstandingValue(), varAllocatedValue
                    )
            );
        }
        if (bsPriIntPri.contains(allocationLink.getCeillingType())) {
            loan.setUncoveredBSOutstandingValue(
                    NullSafeBigDecimalMethod.subtract(
                            loan.getUncoveredBSOutstandingValue(), varAllocatedValue
                    )
            );
        }
        if (priIntPri.contains(allocationLink.getCeillingType())) {
            loan.setUncoveredPrincipleAndInterestValue(
                    NullSafeBigDecimalMethod.subtract(
                            loan.getUncoveredPrincipleAndInterestValue(),
                            varAllocatedValue
                    )
            );
        }
        if (pri.contains(allocationLink.getCeillingType())) {
            loan.setUncoveredPrincipleValue(
                    NullSafeBigDecimalMethod.subtract(
                            loan.getUncoveredPrincipleValue(), varAllocatedValue
                    )
            );
        }

        // The clamps restore the order risk ≥ outstanding ≥ BS ≥ PRIINT ≥ PRI on the uncovered
        // values. Example: after a no-ceiling allocation leaves uncovered risk 500, an uncovered
        // outstanding of 700 is cut to 500, and the narrower values follow.
        loan.setUncoveredOutstandingValue(
                NullSafeBigDecimalMethod.min(
                        loan.getUncoveredOutstandingValue(), loan.getUncoveredRiskValueBCCY()
                )
        );
        loan.setUncoveredBSOutstandingValue(
                NullSafeBigDecimalMethod.min(
                        loan.getUncoveredBSOutstandingValue(), loan.getUncoveredOutstandingValue()
                )
        );
        loan.setUncoveredPrincipleAndInterestValue(
                NullSafeBigDecimalMethod.min(
                        loan.getUncoveredPrincipleAndInterestValue(), loan.getUncoveredBSOutstandingValue()
                )
        );
        loan.setUncoveredPrincipleValue(
                NullSafeBigDecimalMethod.min(
                        loan.getUncoveredPrincipleValue(), loan.getUncoveredPrincipleAndInterestValue()
                )
        );

        // link.allocatedValueBCCY += varAllocatedValue
        allocationLink.setAllocatedValueBCCY(
                NullSafeBigDecimalMethod.add(allocationLink.getAllocatedValueBCCY(), varAllocatedValue)
        );
        // Records the asset's impact-allocated value as it stands at this allocation. Group links
        // record the same value below.
        allocationLink.setCurrentImpactAllocatedValueBCCY(asset.getImpactAllocatedValueBCCY());

        // asset.allocatedValueBCCY += varAllocatedValue
        asset.setAllocatedValueBCCY(NullSafeBigDecimalMethod.add(asset.getAllocatedValueBCCY(), varAllocatedValue));
        // loan.coveredRiskValueBCCY += varAllocatedValue
        loan.setCoveredRiskValueBCCY(NullSafeBigDecimalMethod.add(loan.getCoveredRiskValueBCCY(), varAllocatedValue));

        if (LoanAllocationResult.LoanAllocationResultKind.EXTERNAL.name().equals(loan.getKind())) {
            // A forced pledge date overrides the pledge's own date, and a missing date falls back
            // to the graph's business date.
            Date tppEffectivenessDate = allocationLink.getThirdPartyPledge().getForcedEffectivenessDate() != null ?
                    allocationLink.getThirdPartyPledge().getForcedEffectivenessDate() :
                    allocationLink.getThirdPartyPledge().getEffectivenessDate();

            tppEffectivenessDate = tppEffectivenessDate == null ?
                    graph.getBusinessDate() : tppEffectivenessDate;

            // The value counts as allocated to an external loan only if no link on the asset is
            // dated before the pledge date. calculateCnbReportingFields later uses this total to
            // derive the CNB amount of reduction.
            if (getMaxEffectivenessDate(allocationLink).compareTo(tppEffectivenessDate) >= 0) {
                asset.setAllocatedValueToExternalLoanBCCY(NullSafeBigDecimalMethod.add(
                        asset.getAllocatedValueToExternalLoanBCCY(),
                        varAllocatedValue
                ));
            }
        }

        // link.group.forEach{ it.freeNominalValueBCCY -= varAllocatedValue }
        for (LoanAssetAllocationResult link : allocationLink.getGroup()) {
            // Group links lose the same free nominal capacity that the processed link used.
            link.setFreeNominalValueBCCY(
                    NullSafeBigDecimalMethod.subtract(link.getFreeNominalValueBCCY(), varAllocatedValue)
            );
            link.setCurrentImpactAllocatedValueBCCY(asset.getImpactAllocatedValueBCCY());
        }

        // Handle {@link SharedItemImpact} during allocation.
        List<AllocationSharedItemImpact> sharedItemImpact = asset.getSharedItemImpact();
        // Sorts the list returned by getSharedItemImpact in place by target node id.
        Collections.sort(sharedItemImpact, new Comparator<AllocationSharedItemImpact>() {
            @Override
            public int compare(AllocationSharedItemImpact o1, AllocationSharedItemImpact o2) {
                return o1.getImpactTo().getNodeId().compareTo(o2.getImpactTo().getNodeId());
            }
        });

        // Iterating this HashMap afterwards follows hash order, not the sorted order above.
        Map<AssetAllocationResult, BigDecimal> impactedAssets = Maps.newHashMap();

        // select the greatest limit for each impacted asset
        for (AllocationSharedItemImpact impact : sharedItemImpact) {
            // Keeps the largest limit per impacted asset when several impacts point to the same
            // target. Removing and then putting has the same effect as a plain put.
            BigDecimal maxInpactLimit = impactedAssets.get(impact.getImpactTo());

            if (maxInpactLimit == null) {
                impactedAssets.put(impact.getImpactTo(), impact.getLimit());
            } else if (maxInpactLimit.compareTo(impact.getLimit()) < 0) {
                impactedAssets.remove(impact.getImpactTo());
                impactedAssets.put(impact.getImpactTo(), impact.getLimit());
            }
        }

        for (Map.Entry<AssetAllocationResult, BigDecimal> entry : impactedAssets.entrySet()) {
            AssetAllocationResult assetImpactTo = entry.getKey();
            BigDecimal limit = entry.getValue();

            // varImpactAllocatedValue = MIN(allocatedValue / CS / haircut_from * haircut_to, limit, residualValueBCCY)
            BigDecimal varImpactAllocatedValue = NullSafeBigDecimalMethod.min(
                // allocatedValue * haircut_asset to impact / haircut_asset from impact
                multiple(
                    NullSafeBigDecimalMethod.divideWithNullHandling(     //varAllocatedValue
                        NullSafeBigDecimalMethod.divideWithNullHandling(    // varAllocatedValue / CS
                                varAllocatedValue,
                                allocationLink.getSyndicateCSPercentage()
                        ),
                        allocationLink.getAllocationAsset().getActualHaircut()  // / Haircut (asset)
                    ),
                    assetImpactTo.getActualHaircut()    // * haircut (assetImpactTo)
                ),
                limit,
                assetImpactTo.getResidualValueBCCY()
            );

            // The floor keeps the target's residual from going negative. The impact itself is
            // already capped by that residual.
            assetImpactTo.setResidualValueBCCY(
                NullSafeBigDecimalMethod.max(
                    NullSafeBigDecimalMethod.subtract(assetImpactTo.getResidualValueBCCY(), varImpactAllocatedValue), BigDecimal.ZERO

                )
            );

            assetImpactTo.setImpactAllocatedValueBCCY(
                    NullSafeBigDecimalMethod.add(assetImpactTo.getImpactAllocatedValueBCCY(), varImpactAllocatedValue)
            );

            // The corrected value divides by the target haircut. In the example, 500 / 0.6 ≈
            // 833.33 is added.
            assetImpactTo.setCorrectedImpactAllocatedValueBCCY(
                    NullSafeBigDecimalMethod.add(
                            assetImpactTo.getCorrectedImpactAllocatedValueBCCY(),
                            NullSafeBigDecimalMethod.divideWithNullHandling(
                                    varImpactAllocatedValue,
                                    assetImpactTo.getActualHaircut(),
                                    BigDecimal.ZERO
                            )
                    )
            );

            graph.appendAllocationRunLog(String.format(
                    "Shared item impact PROCESS from: [ %s ] to [ %s ]  limit [ %s ]\n",
                    allocationLink.getAllocationAsset().getNodeId(), assetImpactTo.getNodeId(),
                    varImpactAllocatedValue.setScale(6, RoundingMode.HALF_UP).toString()
            ));
        }

        // Only ceiling-typed links become READY after one allocation. Links without a ceiling type
        // keep their state here and may be picked again.
        if (StringUtils.isNotEmpty(allocationLink.getCeillingType())) {
            allocationLink.setLinkState(LoanAssetAllocationResult.LinkState.READY);
        }

        return varAllocatedValue;
    }

    @Override
    public Iterable<LoanAllocationResult> getLoanAllocationResults() {
        // A lazy Guava view. Each iteration walks the graph's current loan nodes and reads their
        // data attribute at that moment.
        return Iterables.transform(graph.getEachLoanNode(), new Function<Node, LoanAllocationResult>() {
            @Override
            public LoanAllocationResult apply(Node input) {
                return input.getAttribute("graphElementData");
            }
        });
    }

    @Override
    public Iterable<AssetAllocationResult> getAssetAllocationResults() {
        // A lazy view over the asset nodes, read afresh on each iteration.
        return Iterables.transform(graph.getEachNode(GraphElement.ASSET), new Function<Node, AssetAllocationResult>() {
            @Override
            public AssetAllocationResult apply(Node input) {
                return input.getAttribute("graphElementData");
            }
        });
    }

    @Override
    public Iterable<LoanAssetAllocationResult> getLoanAssetAllocationResults() {
        // A lazy view over the link edges. Iterating it after mplSplitting includes any added
        // edges the graph returns for getEachLinkEdge.
        return Iterables.transform(graph.getEachLinkEdge(), new Function<Edge, LoanAssetAllocationResult>() {
            @Override
            public LoanAssetAllocationResult apply(Edge input) {
                return input.getAttribute("graphElementData");
            }
        });
    }

    @Override
    public Iterable<CollateralAllocationResult> getCollateralAllocationResults() {
        // Returns the map's values view, so callers iterate the same result objects the graph
        // holds.
        return graph.getCollateralAllocationResults().values();
    }

    @Override
    public void saveResults(CrudManager crudManager, MethodExecutionContext ctx) {
        // roundingCorrection is called only from here in this class. It adjusts origin-currency
        // values just before they are persisted.
        roundingCorrection();

        for (LoanAllocationResult loanAllocationResult : getLoanAllocationResults()) {
            if (loanAllocationResult.getLoan() != null) {
                // Merging puts the entity changes made during the run into the persistence context
                // before the result itself is saved. Examples are LGD and EL on loans and the
                // reduced base value on collateral assets.
                crudManager.getEntityManager().merge(loanAllocationResult.getLoan());
            }
            crudManager.save((AuditedEntity) loanAllocationResult, ctx, false, false);
        }
        for (AssetAllocationResult assetAllocationResult : getAssetAllocationResults()) {
            crudManager.getEntityManager().merge(assetAllocationResult.getCollateralAsset());
            crudManager.save((AuditedEntity) assetAllocationResult, ctx, false, false);
        }
        for (CollateralAllocationResult collateralAllocationResult : getCollateralAllocationResults()) {
            crudManager.getEntityManager().merge(collateralAllocationResult.getCollateral());
            crudManager.save((AuditedEntity) collateralAllocationResult, ctx, false, false);
        }
        for (LoanAssetAllocationResult loanAssetAllocationResult : getLoanAssetAllocationResults()) {
            if (loanAssetAllocationResult.getCollateral() != null) {
                crudManager.getEntityManager().merge(loanAssetAllocationResult.getCollateral());
            }
            if (loanAssetAllocationResult.getLoanProduct() != null) {
                crudManager.getEntityManager().merge(loanAssetAllocationResult.getLoanProduct());
            }
            // Links are saved last, after the loans, assets and collaterals they point to.
            crudManager.save((AuditedEntity) loanAssetAllocationResult, ctx, false, false);
        }
    }

    private static BigDecimal multiple(final BigDecimal b1, final BigDecimal b2) {
        // Every product in this class goes through this helper, so all multiplications pass the
        // same third argument, 16, to NullSafeBigDecimalMethod.multiple.
        return NullSafeBigDecimalMethod.multiple(b1, b2, 16);
    }

}
