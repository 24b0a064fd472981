/*
 * Builds and prepares the graph that the heuristic collateral allocation runs on. Loans,
 * multi-purpose lines, third-party pledges and collateral assets become nodes, while loan–asset
 * collateral links and parent–child loan relations become edges. Each element carries its
 * allocation result in the "graphElementData" attribute and its GraphElement kind in "type". The
 * converter from createConverter fills the graph through the addNode and addEdge overloads, which
 * also record loan–collateral maps, one CollateralAllocationResult per collateral id and, in the
 * "activated_cluster" scope, the new actual results. init then runs the preparation steps in a
 * fixed order, because each step reads values the one before it wrote. The filtered Iterable
 * accessors let the allocation steps walk nodes and edges by kind or link state, and each walk
 * reads the graph as it stands at that moment.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.allocation.AllocationResult;
import cz.talberia.colman.model.allocation.AllocationRun;
import cz.talberia.colman.model.allocation.AllocationRunBatch;
import cz.talberia.colman.model.allocation.AllocationSharedItemImpact;
import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.allocation.graph.ConvertibleToGraph;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnitSharedItemsImp;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.AllocationRunManager;
import cz.talberia.colmanapi.allocation.graph.ChildLoansProvider;
import cz.talberia.colmanapi.allocation.graph.ConditionalElementIterator;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.modeling.EntityDetachContext;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.cache.WebdpCache;
import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.FlushModeType;
import javax.persistence.TypedQuery;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.MultiGraph;
import org.hibernate.proxy.HibernateProxy;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents graph model for Allocation algorithm
 */
public class HeuristicAlgorithmGraph extends MultiGraph {

	private static final String calculateLGD_uc = "calculateLGD_uc";

	private static final String calculateLGD_c = "calculateLGD_c";

	private static final String calculateClientPD = "calculateClientPD";

	private Map<Long, BigDecimal> loanPriorityByPartnerId = Maps.newHashMap();
	/**
	 * Maps each collateral to the loans linked through it. The link-creating addEdge fills it
	 * through getConnectedLoans, and a loan is appended on every such call, even when the edge
	 * already exists.
	 */
	private Map<Collateral, List<BasicLoan>> connectedLoans = Maps.newHashMap();
	/**
	 * Maps each loan to its directly linked collaterals, filled by the same addEdge.
	 * isSecuredFromMPL treats a loan with no entry, or an empty one, as having no direct
	 * collateral.
	 */
	private Map<BasicLoan, List<Collateral>> connectedCollaterals = Maps.newHashMap();
	/**
	 * These managers are looked up through EJBHelper once per instance, when the graph is
	 * constructed.
	 */
	protected CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
	protected SystemPropertyManager systemPropertyManager = EJBHelper.getInstance().getEjb(SystemPropertyManager.class);
	protected CollateralManager collateralManager = EJBHelper.getInstance().getEjb(CollateralManager.class);
	protected BasicLoanManager loanManager = EJBHelper.getInstance().getEjb(BasicLoanManager.class);
	private FunctionalUnitManager functionalUnitManager = EJBHelper.getInstance().getEjb(FunctionalUnitManager.class);
	private AllocationRunManager allocationRunManager = EJBHelper.getInstance().getEjb(AllocationRunManager.class);
	/**
	 * Business date taken from the batch manager's system date at construction. It drives the
	 * future-effectiveness check in initNominalValues, the validity window of third-party pledges
	 * and the default effectiveness date of links. setBusinessDate can replace it, but values
	 * already derived from it are not recomputed.
	 */
	private Date businessDate = EJBHelper.getInstance().getEjb(CSBatchManager.class).getSystemDate();

	public MethodExecutionContext getCtx() {
		return ctx;
	}

	protected static final Logger LOGGER = LoggerFactory.getLogger(HeuristicAlgorithmGraph.class);
	/**
	 * Holds one CollateralAllocationResult per collateral id. The first link of a collateral
	 * creates it, and every later link of that collateral shares it.
	 */
	protected Map<Long, CollateralAllocationResult> collateralAllocationResults = Maps.newHashMap();
	protected AllocationRun allocationRun;
	protected EntityDetachContext detachContext;
	protected AllocationRunBatch allocationRunBatch;

	protected MethodExecutionContext ctx;
	protected ConvertibleToGraph convertibleToGraph;
	private WebdpCache<String, String> clientSourceSystemMappingCache;

	/**
	 * Holds the asset and collateral results that were attached to their entities as actual
	 * results in the "activated_cluster" scope; init returns this set.
	 */
	protected Set<AllocationResult> newActualResults = new HashSet<>();

	/**
	 * Constructor HeuristicAlgorithmGraph
	 */
	public HeuristicAlgorithmGraph(MethodExecutionContext ctx) {
		// Uses the graph id "heuristic". Only the context is set here, so the cluster, allocation
		// run and batch stay null.
		this("heuristic", ctx);
	}

	public HeuristicAlgorithmGraph(String id, MethodExecutionContext ctx) {
		// Creates a GraphStream MultiGraph with strict checking off and automatic node creation
		// on. Being a multigraph, it can hold several edges between the same loan and asset, one
		// per collateral.
		super(id, false, true);
		this.ctx = ctx;
	}

	/**
	 * Constructor HeuristicAlgorithmGraph
	 */
	public HeuristicAlgorithmGraph(ConvertibleToGraph cluster, AllocationRun allocationRun, MethodExecutionContext ctx, AllocationRunBatch batch) {
		this("heuristic", cluster, allocationRun, ctx, batch);
	}

	public HeuristicAlgorithmGraph(String id, ConvertibleToGraph convertibleToGraph, AllocationRun allocationRun, MethodExecutionContext ctx, AllocationRunBatch batch) {
		super(id, false, true);
		this.allocationRunBatch = batch;
		this.ctx = ctx;
		this.convertibleToGraph = convertibleToGraph;
		this.allocationRun = allocationRun;
	}

	/**
	 * Build graph based on allocation scope and initialize {@link HeuristicAlgorithmGraph}
	 * 
	 * @return new actual allocation results
	 */

	public Set<AllocationResult> init() {
		LOGGER.debug("Starting build allocation graph.");
		// Flush mode COMMIT keeps the many queries issued while building from flushing pending
		// entity changes first; the last step restores AUTO. Helpers called in between, such as
		// getImpactedFunctionUnits and getTradingPartnerId, also switch the mode themselves.
		crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);
		createConverter().convertToGraph(convertibleToGraph);
		LOGGER.debug("Build success");
		calculateLoanFlags();
		LOGGER.debug("calculateLoanFlags success");
		// Shared item impacts must exist before ranking, because calculateRank uses them to choose
		// between per-asset ranking and ranking across impact-connected functional units.
		for (Node node : getEachNode(GraphElement.ASSET)) {
			initSharedItemImpacts(node);
		}
		LOGGER.debug("initSharedItemImpacts success");
		calculateRank();
		LOGGER.debug("calculateRank success");

		// Grouping must run before initNominalValues, which sums loan risk values over each link
		// together with its group.
		initGrouping();
		LOGGER.debug("initGrouping success");

		// Asset base values come first because floating assets take their nominal value from them,
		// and calculateRealizableValue multiplies them by the haircut.
		initBaseValuesForAllocationAssets();
		initNominalValues();
		LOGGER.debug("initNominalValues success");
		calculateRealizableValue();

		// Limits are re-read here because initSharedItemImpacts took its fallback limit, the asset
		// realizable value, before calculateRealizableValue had set it.
		setSharedItemImpactLimits();
		// preparation gives every link its first state, which the allocation steps then work from.
		preparation();
		LOGGER.debug("preparation success");
		crudManager.getEntityManager().setFlushMode(FlushModeType.AUTO);
		return newActualResults;
	}

	/**
	 * For each asset, sums one loan amount per link and caps the result. The asset's ceiling type
	 * picks which amount is read, and that amount is passed together with the link's syndicate
	 * percentage to divideWithNullHandling.
	 */
	protected void initBaseValuesForAllocationAssets() {
		for (Node assetNode : getEachNode(GraphElement.ASSET)) {
			AssetAllocationResult allocationAsset = (AssetAllocationResult) assetNode.getAttribute("graphElementData");
			BigDecimal summ = BigDecimal.ZERO;
			for (Edge edge : getEachLinkEdgeByNode(assetNode)) {
				LoanAssetAllocationResult loanAssetAllocationResult =
						(LoanAssetAllocationResult) edge.getAttribute("graphElementData");
				LoanAllocationResult loanAllocationResult = loanAssetAllocationResult.getAllocationLoan();
				// PRI reads principle, PRIINT reads principle and interest, BS reads BS
				// outstanding and FS reads outstanding value. Any other ceiling type adds nothing,
				// leaving the sum at zero. Third-party pledge links also pass through here, and
				// addThirdPartyPledge sets all four of those loan amounts to zero for them.
				if ("PRI".equals(allocationAsset.getCollateralAsset().getCeilingType())) {
					summ =
							summ.add(NullSafeBigDecimalMethod.divideWithNullHandling(loanAllocationResult.getPrincipleValueBCCY(),
									loanAssetAllocationResult.getSyndicateCSPercentage()));
				} else if ("PRIINT".equals(allocationAsset.getCollateralAsset().getCeilingType())) {
					summ =
							summ.add(NullSafeBigDecimalMethod.divideWithNullHandling(loanAllocationResult.getPrincipleAndInterestValueBCCY(),
									loanAssetAllocationResult.getSyndicateCSPercentage()));
				} else if ("BS".equals(allocationAsset.getCollateralAsset().getCeilingType())) {
					summ =
							summ.add(NullSafeBigDecimalMethod.divideWithNullHandling(loanAllocationResult.getBSOutStandingValueBCCY(),
									loanAssetAllocationResult.getSyndicateCSPercentage()));
				} else if ("FS".equals(allocationAsset.getCollateralAsset().getCeilingType())) {
					summ =
							summ.add(NullSafeBigDecimalMethod.divideWithNullHandling(loanAllocationResult.getOutstandingValueBCCY(),
									loanAssetAllocationResult.getSyndicateCSPercentage()));
				}
			}
			// The base value is the smaller of the sum combined with the asset limit percentage
			// and the asset fixed limit amount. For example, if the first comes to 800 and the
			// fixed amount is 600, the base value is 600.
			allocationAsset.setBaseValueBCCY(NullSafeBigDecimalMethod.min(new BigDecimal[] { NullSafeBigDecimalMethod.multiple(summ,
					allocationAsset.getCollateralAsset().getLimitPercentage(), 6), allocationAsset.getCollateralAsset().getLimitFixedAmountBCCY() }));
		}

	}

	/**
	 * Derives two loan flags from the collateral maps. withoutDirectCollateral is true when
	 * addEdge recorded no collateral for the loan, which also holds for third-party pledge loans
	 * because their loan is null. isSecuredFromMPL copies that flag only for loans whose getMpl is
	 * set and is false otherwise. For example, an MPL child loan with no own link gets true for
	 * both, while a child loan with its own collateral gets false for both.
	 */
	protected void calculateLoanFlags() {
		for (Node loanNode : getEachLoanNode()) {
			LoanAllocationResult allocationLoan = (LoanAllocationResult) loanNode.getAttribute("graphElementData");
			allocationLoan.setWithoutDirectCollateral(isSecuredFromMPL(allocationLoan.getLoan()));
			allocationLoan.setIsSecuredFromMPL(allocationLoan.getLoan() != null && allocationLoan.getLoan().getMpl() != null ? allocationLoan
					.getWithoutDirectCollateral() : false);
		}
	}

	/**
	 * Returns the live list held in the map, creating and storing an empty one on the first
	 * lookup, so callers append to it directly.
	 */
	protected List<BasicLoan> getConnectedLoans(Collateral collateral) {
		List<BasicLoan> basicLoans = connectedLoans.get(collateral);
		if (basicLoans == null) {
			basicLoans = Lists.newArrayList();
			connectedLoans.put(collateral, basicLoans);
		}
		return basicLoans;
	}

	/**
	 * Set nominal value and remaining (free) nominal value of all allocation links for following algorithm processing
	 */
	protected void initNominalValues() {

		// Each link gets its nominal value by one of three cases: a third-party pledge, a
		// non-floating asset, or a floating asset. The value without the limit is kept beside it.
		for (Edge edge : getEachLinkEdge()) {
			LoanAssetAllocationResult allocationLink = (LoanAssetAllocationResult) edge.getAttribute("graphElementData");
			// The working list is the link's group (other links to the same asset with the same
			// collateral ID, from initGrouping) plus the link itself. This way every member of a
			// group sums the same loans.
			List<LoanAssetAllocationResult> loanAssetAllocationResults = new ArrayList<LoanAssetAllocationResult>(allocationLink.getGroup());
			loanAssetAllocationResults.add(allocationLink);
			BigDecimal nominalValueBCCY = BigDecimal.ZERO;
			BigDecimal nominalValueWithoutLimitBCCY = BigDecimal.ZERO;
			if (allocationLink.getThirdPartyPledge() == null) {
				if (!allocationLink.getCollateralAsset().isFloatingAsset()) {
					for (LoanAssetAllocationResult loanAssetAllocationResult : loanAssetAllocationResults) {
						LoanAllocationResult loanAllocationResult = loanAssetAllocationResult.getAllocationLoan();
						// A non-floating asset sums the risk values of all loans in the list,
						// treating null as zero, and caps the sum at the collateral's fixed limit
						// amount. For example, with loans at risk 100 and 50 and a collateral
						// limit of 120, the nominal value is 120 and the value without the limit
						// is 150. With no limit, both are 150.
						nominalValueBCCY =
								nominalValueBCCY
										.add(loanAllocationResult.getRiskValueBCCY() == null ? BigDecimal.ZERO : loanAllocationResult.getRiskValueBCCY());
					}
					nominalValueWithoutLimitBCCY = nominalValueBCCY;
					if (allocationLink.getCollateral().getLimitFixedAmountBCCY() != null
							&& allocationLink.getCollateral().getLimitFixedAmountBCCY().compareTo(nominalValueBCCY) < 0) {
						nominalValueBCCY = allocationLink.getCollateral().getLimitFixedAmountBCCY();
					}
				} else {
					// A floating asset starts from the asset base value and caps it at the asset
					// fixed limit combined with the syndicate percentage. For example, if that
					// corrected limit comes to 200 and the base value is 500, the nominal value is
					// 200 and the value without the limit is 500.
					nominalValueBCCY = allocationLink.getAllocationAsset().getBaseValueBCCY();
					nominalValueWithoutLimitBCCY = allocationLink.getAllocationAsset().getBaseValueBCCY();
					if (allocationLink.getCollateralAsset().getLimitFixedAmountBCCY() != null) {
						BigDecimal correctedLimitFixedAmountBCCY =
								NullSafeBigDecimalMethod.multiple(allocationLink.getCollateralAsset().getLimitFixedAmountBCCY(),
										allocationLink.getSyndicateCSPercentage(), 6);
						if (correctedLimitFixedAmountBCCY.compareTo(nominalValueBCCY) < 0) {
							nominalValueBCCY = correctedLimitFixedAmountBCCY;
						}
					}
				}
			} else {
				// A third-party pledge uses its reduced limit when set, otherwise its limit. Its
				// value with and without the limit is the same.
				nominalValueBCCY =
						allocationLink.getThirdPartyPledge().getReducedlimitFixedAmountBCCY() != null ? allocationLink.getThirdPartyPledge()
								.getReducedlimitFixedAmountBCCY() : allocationLink.getThirdPartyPledge().getLimitFixedAmountBCCY();
				nominalValueWithoutLimitBCCY = nominalValueBCCY;
			}
			// A link whose effectiveness date is at or after the business date plus one day counts
			// as not yet effective, and all three values become zero. Taking business date day D
			// at midnight as an example, a link effective on D+1 at midnight is zeroed, while one
			// effective on D in the afternoon keeps its values.
			if (allocationLink.getEffectivenessDate().compareTo(new DateTime(businessDate).plusDays(1).toDate()) >= 0) {
				allocationLink.setNominalValueBCCY(BigDecimal.ZERO);
				allocationLink.setFreeNominalValueBCCY(BigDecimal.ZERO);
				allocationLink.setNominalValueWithoutLimitBCCY(BigDecimal.ZERO);
			} else {
				allocationLink.setNominalValueBCCY(nominalValueBCCY);
				// The free nominal value starts equal to the nominal value it was just set to.
				allocationLink.setFreeNominalValueBCCY(allocationLink.getNominalValueBCCY());
				allocationLink.setNominalValueWithoutLimitBCCY(nominalValueWithoutLimitBCCY);
			}
		}

	}

	/**
	 * Grouping links. Between loans and assets can be more links, group them together based on same collateral ID
	 */
	protected void initGrouping() {
		// For each link, scans the other link edges on the same asset node and adds to the link's
		// group those whose collateral ID is equal. The relation is symmetric, and a link never
		// joins its own group because equal edge ids are skipped. For example, with links A and B
		// for collateral X and link C for collateral Y on one asset, A gets {B}, B gets {A} and C
		// gets nothing.
		for (Edge edge : getEachLinkEdge()) {
			LoanAssetAllocationResult link = (LoanAssetAllocationResult) edge.getAttribute("graphElementData");
			for (Edge connectedEdge : getEachLinkEdgeByNode(getNode(link.getAllocationAsset().getNodeId()))) {
				LoanAssetAllocationResult connectedLink =
						(LoanAssetAllocationResult) connectedEdge.getAttribute("graphElementData");
				// A link on either side without a collateral ID stops the whole build with a
				// ValidationException.
				if (connectedLink.getCollateralID() == null || link.getCollateralID() == null) {
					throw new ValidationException("collateralID", "collateralID", "wdp/missingFields");
				}
				if (!connectedLink.getEdgeId().equals(link.getEdgeId())) {
					if (connectedLink.getCollateralID().equals(link.getCollateralID())) {
						link.getGroup().add(connectedLink);
					}
				}
			}

		}
	}

	/**
	 * Refresh states of not ready links and update the depend-on-item flag of assets which still have open links
	 */
	public void preparation() {
		// Only links that are not yet READY are re-evaluated. Any that are still open mark their
		// asset in a map keyed by node id, so each asset is checked once below.
		Map<String, AssetAllocationResult> assetsWithAvailableLinks = Maps.newHashMap();
		for (Edge edge : getEachNotReadyLinkEdge()) {
			LoanAssetAllocationResult link = (LoanAssetAllocationResult) edge.getAttribute("graphElementData");
			refreshLinkState(link);

			// ready link takes over the impact allocated value of its asset
			if (LoanAssetAllocationResult.LinkState.READY == link.getLinkState()) {
				link.setCurrentImpactAllocatedValueBCCY(link.getAllocationAsset().getImpactAllocatedValueBCCY());
			}

			if (!LoanAssetAllocationResult.LinkState.READY.equals(link.getLinkState())) {
				assetsWithAvailableLinks.put(link.getAllocationAsset().getNodeId(), link.getAllocationAsset());
			}
		}

		// An asset flagged as depending on an item keeps the flag only while at least one asset it
		// impacts still has an AVAILABLE link. AVAILABLEFORBS links do not count, because
		// getEachAvailableLinkEdgeByNode accepts AVAILABLE only. For example, if the only impacted
		// asset has just AVAILABLEFORBS and READY links, the flag is cleared.
		for (AssetAllocationResult assetAllocationResult : assetsWithAvailableLinks.values()) {
			if (assetAllocationResult.isDependOnItem()) {
				boolean hasDependsOn = false;
				for (AllocationSharedItemImpact sharedItemImpact : assetAllocationResult.getSharedItemImpact()) {
					AssetAllocationResult impactTo = sharedItemImpact.getImpactTo();
					hasDependsOn = getEachAvailableLinkEdgeByNode(getNode(impactTo.getNodeId())).iterator().hasNext();
					if (hasDependsOn) {
						break;
					}
				}
				assetAllocationResult.setDependOnItem(hasDependsOn);
			}
		}
	}

	/**
	 * Refresh Link Properties
	 */
	public void refreshLinkStates() {
		// Re-evaluates every open link without the impact-value transfer or the depend-on-item
		// update that preparation also performs.
		for (Edge edge : getEachNotReadyLinkEdge()) {
			LoanAssetAllocationResult link = (LoanAssetAllocationResult) edge.getAttribute("graphElementData");
			if (!LoanAssetAllocationResult.LinkState.READY.equals(link.getLinkState())) {
				refreshLinkState(link);
			}
		}
	}

	/**
	 * The free nominal, uncovered risk and residual checks compare values after roundTo6Digits,
	 * while the four ceiling checks compare raw values. Null counts as zero in all seven checks. A
	 * link with a null ceiling type, which covers non-floating assets and third-party pledges,
	 * skips the ceiling checks entirely.
	 */
	private void refreshLinkState(LoanAssetAllocationResult link) {
		LoanAllocationResult loan = link.getAllocationLoan();
		AssetAllocationResult asset = link.getAllocationAsset();
		// set link state
		LOGGER.debug("getFreeNominalValueBCCY:  [" + link.getFreeNominalValueBCCY() + "] + rounding: "
				+ NullSafeBigDecimalMethod.roundTo6Digits(link.getFreeNominalValueBCCY()));
		LOGGER.debug("getUncoveredRiskValueBCCY:  [" + loan.getUncoveredRiskValueBCCY() + "] + rounding: "
				+ NullSafeBigDecimalMethod.roundTo6Digits(loan.getUncoveredRiskValueBCCY()));
		LOGGER.debug("asset.getResidualValueBCCY():  [" + asset.getResidualValueBCCY() + "] + rounding: "
				+ NullSafeBigDecimalMethod.roundTo6Digits(asset.getResidualValueBCCY()));
		LOGGER.debug("(link.getCeillingType():  [" + link.getCeillingType() + "]");
		LOGGER.debug("loan.getUncoveredPrincipleValue():  [" + loan.getUncoveredPrincipleValue() + "]");
		LOGGER.debug("getUncoveredPrincipleAndInterestValue:  [" + loan.getUncoveredPrincipleAndInterestValue() + "]");
		LOGGER.debug("loan.getUncoveredBSOutstandingValue:  [" + loan.getUncoveredBSOutstandingValue() + "]");
		LOGGER.debug("loan.getUncoveredOutstandingValue():  [" + loan.getUncoveredOutstandingValue() + "]");
		LOGGER.debug("loan.getCoveredRiskValueBCCY():  [" + loan.getCoveredRiskValueBCCY() + "]");
		// As an example, take a loan whose original BS outstanding is 100. With covered risk 40,
		// compareTo gives 1, so the link becomes AVAILABLEFORBS; with covered risk 100 it gives 0
		// and the link becomes AVAILABLE. A third-party pledge loan starts with both values at
		// zero, so while its free nominal, uncovered risk and asset residual are positive, its
		// link is AVAILABLE.
		LoanAssetAllocationResult.LinkState linkState =
				(
						(
											BigDecimal.ZERO.compareTo(link.getFreeNominalValueBCCY() == null ? BigDecimal.ZERO : NullSafeBigDecimalMethod
													.roundTo6Digits(link.getFreeNominalValueBCCY())) < 0) &&
											(BigDecimal.ZERO.compareTo(loan.getUncoveredRiskValueBCCY() == null ? BigDecimal.ZERO : NullSafeBigDecimalMethod
													.roundTo6Digits(loan.getUncoveredRiskValueBCCY())) < 0) &&
											(BigDecimal.ZERO.compareTo(asset.getResidualValueBCCY() == null ? BigDecimal.ZERO : NullSafeBigDecimalMethod
													.roundTo6Digits(asset.getResidualValueBCCY())) < 0)
											&&
											(!"PRI".equals(link.getCeillingType()) || BigDecimal.ZERO
													.compareTo(loan.getUncoveredPrincipleValue() == null ? BigDecimal.ZERO : loan.getUncoveredPrincipleValue()) != 0)
											&&
											(!"PRIINT".equals(link.getCeillingType()) || BigDecimal.ZERO.compareTo(loan
													.getUncoveredPrincipleAndInterestValue() == null ? BigDecimal.ZERO : loan
													.getUncoveredPrincipleAndInterestValue()) != 0) &&
											(!"BS".equals(link.getCeillingType()) || BigDecimal.ZERO.compareTo(loan.getUncoveredBSOutstandingValue() == null ? BigDecimal.ZERO
													: loan.getUncoveredBSOutstandingValue()) != 0) &&
											(!"FS".equals(link.getCeillingType()) || BigDecimal.ZERO.compareTo(loan.getUncoveredOutstandingValue() == null ? BigDecimal.ZERO
													: loan.getUncoveredOutstandingValue()) != 0)
						)
						? (
								loan.getOrigBSOutstandingValueBCCY().compareTo(loan.getCoveredRiskValueBCCY()) < 1
										? LoanAssetAllocationResult.LinkState.AVAILABLE : LoanAssetAllocationResult.LinkState.AVAILABLEFORBS)
						: LoanAssetAllocationResult.LinkState.READY;
		// Link stays open only if all of following conditions are met, otherwise it is READY:
		// 1) allocation link free nominal value > 0
		// 2) loan uncovered risk value > 0
		// 3) asset residual value > 0
		// 4) loan uncovered value based on link ceiling type is not 0
		// An open link is AVAILABLEFORBS while loan orig BS outstanding value exceeds loan covered risk value, otherwise AVAILABLE.

		link.setLinkState(linkState);
	}

	/**
	 * Calculate rank of allocation links
	 */
	protected void calculateRank() {
		// sort allocation links based on parameters and set rank to allocation link and to all members of group
		for (Node node : getEachNode(GraphElement.ASSET)) {
			// The first pass ranks the links of each asset that has no shared item impacts.
			// Numbering restarts for every asset, and consecutive sorted links can share a rank.
			List<LoanAssetAllocationResult> allocationLinks;
			if (findRelatedFuBySharedItems(node).isEmpty()) {
				// The filtered view is copied into a list, and the transformed view is copied
				// again, so that the sort below works on a plain mutable list.
				List<Edge> linkEdges =
						Lists.newArrayList(Collections2.filter(Lists.newArrayList(node.getEachEdge()), new Predicate<Edge>() {
							@Override
							public boolean apply(Edge edge) {
								GraphElement ge = (GraphElement) edge.getAttribute("type");
								return ge == GraphElement.LOAN_COLLATERAL_LINK;
							}
						}));
				allocationLinks = Lists.transform(linkEdges, new Function<Edge, LoanAssetAllocationResult>() {
					@Override
					public LoanAssetAllocationResult apply(Edge input) {
						return (LoanAssetAllocationResult) input.getAttribute("graphElementData");
					}
				});
				allocationLinks = Lists.newArrayList(allocationLinks);
				// Links are sorted by effectiveness date, then loan kind, syndicated loan, main
				// debtor PD, main debtor, loan id and collateral id, in that priority.
				Collections.sort(allocationLinks, LinkComparator.getComparator(LinkComparator.EFFECTIVENESS_DATE, LinkComparator.LOAN_KIND,
						LinkComparator.SYNDICATED_LOAN, LinkComparator.LOAN_MAINDEBTOR_PD, LinkComparator.LOAN_MAINDEBTOR, LinkComparator.LOAN_ID,
						LinkComparator.COLLATERAL_ID));
				int rank = 0;
				LoanAssetAllocationResult prevLink = null;
				// For each collateral ID, this collects the main debtor partner ids of the
				// internal loans linked through it, so that collaterals shared by several debtors
				// can be recognised below.
				Map<String, Set<Long>> mainDeptorsByCollateral = new HashMap<>();
				for (LoanAssetAllocationResult currentLink : allocationLinks) {
					if (!isExternal(currentLink.getAllocationLoan())) {
						Set<Long> mainDeptorsForCollateral = mainDeptorsByCollateral.get(currentLink.getCollateralID());
						if (mainDeptorsForCollateral == null) {
							mainDeptorsForCollateral = new HashSet<>();
							mainDeptorsByCollateral.put(currentLink.getCollateralID(), mainDeptorsForCollateral);
						}

						if (currentLink.getLoanProduct() != null) {
							if (currentLink.getLoanProduct().getMainDebtor() != null && currentLink.getLoanProduct().getMainDebtor().getPartner() != null) {
								mainDeptorsForCollateral.add(currentLink.getLoanProduct().getMainDebtor().getPartner().getId());
							} else {
								// A linked loan product without a main debtor partner stops the
								// build with a BaseException.
								throw new BaseException("Loan (id: " + currentLink.getLoanProduct().getId() + ") main debtor is null");
							}
						}
					}
				}
				for (LoanAssetAllocationResult currentLink : allocationLinks) {
					if (currentLink.getRank() == null) {
						// A new rank starts on the first link, and whenever either neighbour is
						// external, has a syndicate percentage other than one, sits on a
						// collateral with several main debtors, follows an asset with shared
						// impacts, or has a different borrower. For example, take sorted internal
						// links L1 (borrower b1), L2 (b1) and L3 (b2), each with a single debtor
						// per collateral: they get ranks 1, 1 and 2.
						if (prevLink == null
								|| isExternal(prevLink.getAllocationLoan())
								|| isExternal(currentLink.getAllocationLoan())
								|| BigDecimal.ONE.compareTo(prevLink.getSyndicateCSPercentage()) != 0
								|| BigDecimal.ONE.compareTo(currentLink.getSyndicateCSPercentage()) != 0
								|| mainDeptorsByCollateral.get(currentLink.getCollateralID()).size() > 1
								|| mainDeptorsByCollateral.get(prevLink.getCollateralID()).size() > 1
								|| (
											prevLink.getAllocationAsset() != null && CollectionUtils.isNotEmpty(prevLink.getAllocationAsset()
													.getSharedItemImpact()))
								|| !hasSameBorrowerId(currentLink, prevLink)) {
							rank++;
						}
						currentLink.setRank(new BigDecimal(rank));
						// Every link with the same collateral ID gets the same rank. Their rank is
						// then non-null, so the loop skips them.
						for (LoanAssetAllocationResult currentSubLink : allocationLinks) {
							if (currentLink.getCollateralID().equals(currentSubLink.getCollateralID())) {
								currentSubLink.setRank(new BigDecimal(rank));
							}
						}
						prevLink = currentLink;
					}
				}
			}
		}

		// The second pass takes each group of assets connected through shared item impacts, merges
		// their links into one sorted list and numbers the links still unranked as 1, 2, 3 and so
		// on. Assets without impacts yield an empty set here, so their first-pass ranks stay.
		Set<Node> alreadyProcessed = Sets.newHashSet();
		for (Node node : getEachNode(GraphElement.ASSET)) {
			if (!alreadyProcessed.contains(node)) {
				Set<Node> relatedFus = findRelatedFuBySharedItems(node);
				List<LoanAssetAllocationResult> allocationLinks = Lists.newArrayList();
				for (Node relatedFu : relatedFus) {
					allocationLinks.addAll(Lists.transform(Lists.newArrayList(getEachLinkEdgeByNode(relatedFu)),
							new Function<Edge, LoanAssetAllocationResult>() {
								@Override
								public LoanAssetAllocationResult apply(Edge input) {
									return (LoanAssetAllocationResult) input.getAttribute("graphElementData");
								}
							}));
					alreadyProcessed.add(relatedFu);
				}
				Collections.sort(allocationLinks, LinkComparator.getComparator(LinkComparator.EFFECTIVENESS_DATE, LinkComparator.LOAN_KIND,
						LinkComparator.SYNDICATED_LOAN, LinkComparator.LOAN_MAINDEBTOR_PD, LinkComparator.LOAN_MAINDEBTOR, LinkComparator.LOAN_ID,
						LinkComparator.COLLATERAL_ID));

				// Each unranked link takes the next number and passes it to its group members,
				// which are then skipped as already ranked. For example, with sorted links P, Q
				// and R where Q is in P's group, P and Q get 1 and R gets 2.
				long rank = 1;
				for (LoanAssetAllocationResult allocationLink : allocationLinks) {
					if (allocationLink.getRank() == null) {
						allocationLink.setRank(new BigDecimal(rank));
						for (LoanAssetAllocationResult groupedLink : allocationLink.getGroup()) {
							groupedLink.setRank(allocationLink.getRank());
						}
						rank++;
					}
				}
			}
		}
	}

	/**
	 * Starts the search with an empty visited set.
	 */
	private Set<Node> findRelatedFuBySharedItems(Node node) {
		return findRelatedFuBySharedItems(node, Sets.<Node> newHashSet());
	}

	/**
	 * Depth-first search over shared item impacts that collects the asset nodes reached by
	 * following the other end of each impact. The starting node is included only if some impact
	 * leads back to it. The visited set ends cycles, and the same set is returned to the caller.
	 */
	private Set<Node> findRelatedFuBySharedItems(Node node, Set<Node> nodes) {
		AssetAllocationResult allocationAsset = (AssetAllocationResult) node.getAttribute("graphElementData");
		for (AllocationSharedItemImpact sharedItemImpact : allocationAsset.getSharedItemImpact()) {
			// An impact is listed on one asset but points either way, so whichever end is not the
			// current asset is followed.
			AssetAllocationResult connect =
					sharedItemImpact.getImpactFrom().equals(allocationAsset) ? sharedItemImpact.getImpactTo() : sharedItemImpact.getImpactFrom();
			Node connectedNode = getNode(GraphElement.ASSET.getElementId(connect.getCollateralAsset().getId()));
			if (!nodes.contains(connectedNode)) {
				nodes.add(connectedNode);
				findRelatedFuBySharedItems(connectedNode, nodes);
			}
		}
		return nodes;
	}

	/**
	 * A link counts as external when its loan result's kind equals the EXTERNAL name, which
	 * addThirdPartyPledge gives to pledge loans. A null loan result is not external.
	 */
	private Boolean isExternal(LoanAllocationResult loanAllocationResult) {
		if (loanAllocationResult != null) {
			return LoanAllocationResult.LoanAllocationResultKind.EXTERNAL.name().equals(loanAllocationResult.getKind());
		}
		return Boolean.FALSE;
	}

	/**
	 * True only when both loans exist and link1's borrower ID is non-null and equal to link2's.
	 * Third-party pledge loans have a null borrower ID, so they never match.
	 */
	private Boolean hasSameBorrowerId(LoanAssetAllocationResult link1, LoanAssetAllocationResult link2) {
		return link1.getAllocationLoan() != null && link1.getAllocationLoan().getBorrowerID() != null
				&& link2.getAllocationLoan() != null && link1.getAllocationLoan().getBorrowerID().equals(link2.getAllocationLoan().getBorrowerID());
	}

	/**
	 * Add edge between parent loan and child loan
	 * 
	 * @param loanNode
	 *            parent loan node
	 * @param childLoanNode
	 *            child loan node
	 * @return created edge
	 */
	protected Edge addEdge(
			Node loanNode,
			Node childLoanNode) {
		// The edge id joins the parent and child node ids, so each parent–child pair maps to one
		// id. The LOAN_PARENT_LOAN type keeps such edges out of every link iterable.
		Edge edge;
		edge = addEdge(loanNode.getId() + childLoanNode.getId(), loanNode, childLoanNode);
		edge.setAttribute("type", GraphElement.LOAN_PARENT_LOAN);
		return edge;
	}

	/**
	 * Add collateral asset node to graph
	 * 
	 * @param collateralAsset
	 *            asset to add
	 * @return asset node
	 */
	protected Node addNode(CollateralAsset collateralAsset) {
		// Returns the existing node when the asset is already in the graph, leaving its data and
		// pledges as they are. An asset reached through several collaterals therefore has one
		// node, and its third-party pledges are added only once.
		Node node = getNode(GraphElement.ASSET.getElementId(collateralAsset.getId()));
		if (node != null) {
			return node;
		}
		node = addNode(GraphElement.ASSET.getElementId(collateralAsset.getId()));

		AssetAllocationResult allocationAsset = getAssetAllocationResult(collateralAsset);
		allocationAsset.setNodeId(node.getId());
		allocationAsset.setCollateralAsset(collateralAsset);
		allocationAsset.setAllocationRun(this.allocationRun);
		allocationAsset.setAllocatedValueBCCY(BigDecimal.ZERO);
		allocationAsset.setAssetCurrency(collateralAsset.getCurrency());
		allocationAsset
				.setPriority(collateralAsset.getCollateralTypeSettings() != null
						&& collateralAsset.getCollateralTypeSettings().getPriority() != null ? collateralAsset.getCollateralTypeSettings()
						.getPriority().intValue() : 0);
		allocationAsset
				.setAllocationPriority(collateralAsset.getCollateralTypeSettings() != null
						&& collateralAsset.getCollateralTypeSettings().getAllocationMortgagePriority() != null ? collateralAsset
						.getCollateralTypeSettings().getAllocationMortgagePriority() : false);
		allocationAsset.setActualHaircut(collateralAsset.getActualHaircut());
		allocationAsset.setImpactAllocatedValueBCCY(BigDecimal.ZERO);
		allocationAsset.setAllocatedValueToExternalLoanBCCY(BigDecimal.ZERO);
		allocationAsset.setCorrectedImpactAllocatedValueBCCY(BigDecimal.ZERO);

		node.setAttribute("graphElementData", allocationAsset);
		node.setAttribute("type", GraphElement.ASSET);

		// In the "activated_cluster" scope, the new result becomes the asset's actual result and
		// is collected for init to return.
		if (allocationRun != null && "activated_cluster".equals(allocationRun.getScope())) {
			collateralAsset.setActualResult(allocationAsset);
			newActualResults.add(allocationAsset);
		}

		collateralAsset.setThirdPartyPledges(collateralAsset.getThirdPartyPledges());
		addThirdPartyPledges(collateralAsset, node);

		return node;
	}

	/**
	 * Calculates realizable value for all assets
	 */
	protected void calculateRealizableValue() {
		// Fills realizable and residual values for every asset; the residual value starts equal to
		// the realizable value.
		for (Node node : getEachNode(GraphElement.ASSET)) {
			AssetAllocationResult allocationAsset = (AssetAllocationResult) node.getAttribute("graphElementData");
			CollateralAsset collateralAsset = allocationAsset.getCollateralAsset();
			// A floating asset uses the base value computed for it by
			// initBaseValuesForAllocationAssets, and a non-floating asset uses the entity's own
			// base value. Either way it is multiplied by the actual haircut.
			BigDecimal realizableValue =
					collateralAsset.isFloatingAsset() ? NullSafeBigDecimalMethod.multiple(allocationAsset.getBaseValueBCCY(),
							collateralAsset.getActualHaircut()) : NullSafeBigDecimalMethod.multiple(collateralAsset.getBaseValueBCCY(),
							collateralAsset.getActualHaircut());

			allocationAsset.setRealizableValueBCCY(realizableValue);
			allocationAsset.setResidualValueBCCY(realizableValue);
		}
	}

	private BigDecimal getRealizableValue(CollateralAsset collateralAsset) {
		BigDecimal realizableValue = null;
		collateralAsset = find(CollateralAsset.class, collateralAsset);
		if (collateralAsset.isFloatingAsset()) {
			List<Edge> edges = Lists.newArrayList(getNode(GraphElement.ASSET.getElementId(collateralAsset.getId())).getEachEdge());
			realizableValue =
					edges.isEmpty() ? BigDecimal.ZERO : ((LoanAssetAllocationResult) edges.get(0).getAttribute("graphElementData"))
							.getNominalValueWithoutLimitBCCY();
		} else {
			realizableValue = collateralAsset.getRealizableValueBCCY();
		}
		return realizableValue == null ? BigDecimal.ZERO : realizableValue;
	}

	/**
	 * Creates AssetAllocationResult for existing collateral asset.
	 * 
	 * @param collateralAsset
	 *            the asset
	 * @return
	 *         Project specific AssetAllocationResult object
	 */
	protected AssetAllocationResult getAssetAllocationResult(CollateralAsset collateralAsset) {
		return new AssetAllocationResult();
	}

	/**
	 * Initialize impacts between assets based on shared items
	 */
	protected void initSharedItemImpacts(Node assetNode) {
		// Only functional units get impacts. The asset is reloaded as a FunctionalUnit, and an
		// impact from this asset is created for each impacted functional unit that also has a node
		// in this graph; others are ignored.
		AssetAllocationResult allocationAsset = (AssetAllocationResult) assetNode.getAttribute("graphElementData");
		CollateralAsset collateralAsset = allocationAsset.getCollateralAsset();
		if (collateralAsset.instanceOf(FunctionalUnit.class)) {
			collateralAsset = crudManager.find(FunctionalUnit.class, collateralAsset.getId());
			FunctionalUnit functionUnit = (FunctionalUnit) collateralAsset;
			Iterable<FunctionalUnit> impactedFunctionUnits = getImpactedFunctionUnits(functionUnit, crudManager, functionalUnitManager);
			for (FunctionalUnit impactedFunctionUnit : impactedFunctionUnits) {
				Node impactedAssetNode = getNode(GraphElement.ASSET.getElementId(impactedFunctionUnit.getId()));
				if (impactedAssetNode != null) {
					FlushModeType origFlushMode = crudManager.getEntityManager().getFlushMode();
					crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);
					// The limit row is looked up with the impacted unit as impactFrom and this
					// unit as functionalUnit. This runs under COMMIT flush mode, and the previous
					// mode is restored right after.
					FunctionalUnitSharedItemsImp functionalUnitSharedItemsImp =
							crudManager
									.runJPQLQueryWithSingleResult(
											"select x from FunctionalUnitSharedItemsImp x where x.impactFrom = ? and x.functionalUnit = ?",
											FunctionalUnitSharedItemsImp.class, new Object[] { impactedFunctionUnit, functionUnit });
					crudManager.getEntityManager().setFlushMode(origFlushMode);
					AssetAllocationResult impactedAllocationAsset =
							(AssetAllocationResult) impactedAssetNode.getAttribute("graphElementData");
					AllocationSharedItemImpact sharedItemImpact = new AllocationSharedItemImpact();
					sharedItemImpact.setImpactFrom(allocationAsset);
					sharedItemImpact.setImpactTo(impactedAllocationAsset);
					// Without a limit row, the limit falls back to this asset's realizable value.
					// The chosen limit is written to the allocation run log at scale 6, or as
					// NULL.
					sharedItemImpact.setLimit(functionalUnitSharedItemsImp != null ? functionalUnitSharedItemsImp.getLimitValueBCCY() : allocationAsset
							.getRealizableValueBCCY());
					appendAllocationRunLog(String.format("Shared item impact from: [ %s ] to [ %s ]  limit [ %s ]\n", sharedItemImpact.getImpactFrom()
							.getNodeId(), sharedItemImpact.getImpactTo().getNodeId(), sharedItemImpact.getLimit() != null ? sharedItemImpact.getLimit()
							.setScale(6, RoundingMode.HALF_UP).toString() : "NULL"));
					allocationAsset.getSharedItemImpact().add(sharedItemImpact);
				}
			}
		}
	}

	/**
	 * Set limits of shared item impacts between functional units
	 */
	protected void setSharedItemImpactLimits() {
		// Repeats the functional unit and impacted-unit lookup of initSharedItemImpacts, but only
		// updates the limits of impacts already created whose target is the impacted asset.
		for (Node assetNode : getEachNode(GraphElement.ASSET)) {
			AssetAllocationResult allocationAsset = (AssetAllocationResult) assetNode.getAttribute("graphElementData");
			CollateralAsset collateralAsset = allocationAsset.getCollateralAsset();
			if (!collateralAsset.instanceOf(FunctionalUnit.class)) {
				continue;
			}
			collateralAsset = crudManager.find(FunctionalUnit.class, collateralAsset.getId());
			FunctionalUnit functionUnit = (FunctionalUnit) collateralAsset;
			Iterable<FunctionalUnit> impactedFunctionUnits = getImpactedFunctionUnits(functionUnit, crudManager, functionalUnitManager);
			for (FunctionalUnit impactedFunctionUnit : impactedFunctionUnits) {
				Node impactedAssetNode = getNode(GraphElement.ASSET.getElementId(impactedFunctionUnit.getId()));
				if (impactedAssetNode == null) {
					continue;
				}

				FlushModeType origFlushMode = crudManager.getEntityManager().getFlushMode();
				crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);
				FunctionalUnitSharedItemsImp functionalUnitSharedItemsImp =
						crudManager
								.runJPQLQueryWithSingleResult(
										"select x from FunctionalUnitSharedItemsImp x where x.impactFrom = ? and x.functionalUnit = ?",
										FunctionalUnitSharedItemsImp.class, new Object[] { impactedFunctionUnit, functionUnit });
				crudManager.getEntityManager().setFlushMode(origFlushMode);

				AssetAllocationResult impactedAllocationAsset =
						(AssetAllocationResult) impactedAssetNode.getAttribute("graphElementData");
				// Several impacts may point at the same target asset, and all of them receive the
				// same limit.
				for (AllocationSharedItemImpact sharedItemImpact : allocationAsset.getSharedItemImpact()) {
					if (impactedAllocationAsset != null && impactedAllocationAsset.equals(sharedItemImpact.getImpactTo())) {
						sharedItemImpact.setLimit(functionalUnitSharedItemsImp != null ? functionalUnitSharedItemsImp.getLimitValueBCCY()
								: allocationAsset.getRealizableValueBCCY());
						appendAllocationRunLog(String.format("Shared item impact from: [ %s ] to [ %s ]  limit [ %s ]\n", sharedItemImpact.getImpactFrom()
								.getNodeId(), sharedItemImpact.getImpactTo().getNodeId(), sharedItemImpact.getLimit() != null ? sharedItemImpact.getLimit()
								.setScale(6, RoundingMode.HALF_UP).toString() : "NULL"));
					}
				}
			}

		}
	}

	/**
	 * This method returns the collection of functional units, which are impacted by fu parameter.
	 * 
	 * @param functionalUnit
	 *            impacting functional unit
	 * @param crudManager
	 *            crud manager
	 * @return impacted functional units
	 */
	public static List<FunctionalUnit> getImpactedFunctionUnits(FunctionalUnit functionalUnit, CrudManager crudManager,
			FunctionalUnitManager functionalUnitManager) {
		// Finds other functional units that share a real estate with the given unit under the same
		// pledge. The result comes back as a list built from a set, so each unit appears once and
		// the order is not the query order.
		Set<FunctionalUnit> functionalUnits = Sets.newHashSet();
		crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);

		// The query selects real estate items whose realEstateID matches an item of the given
		// unit, belonging to a different unit whose assetId is not "TEMP_FU". Their assets are
		// fetched in the same query.
		String jpql =
				"select distinct r from RealEstateAssetItem r left join fetch r.asset fu where r.realEstateID in "
						+ "(select item.realEstateID from RealEstateAssetItem item where item.asset = :functionalUnit)"
						+ " and fu.id <> :fuId and fu.assetId <> :assetId order by r.id";
		TypedQuery<RealEstateAssetItem> query = crudManager.getEntityManager().createQuery(jpql, RealEstateAssetItem.class);
		query.setParameter("assetId", "TEMP_FU");
		query.setParameter("functionalUnit", functionalUnit);
		query.setParameter("fuId", functionalUnit.getId());
		List<RealEstateAssetItem> assetItems = query.getResultList();

		// Flush mode is COMMIT after the query and switches to AUTO only when items were found.
		// The caller is left in whichever mode applies.
		if (assetItems != null && !assetItems.isEmpty()) {
			crudManager.getEntityManager().setFlushMode(FlushModeType.AUTO);
			Set<RealEstatePledger> pledgersWithEmptyPartnersAndShares = Sets.newHashSet();
			for (RealEstateAssetItem assetItem : assetItems) {
				// A found item qualifies when one of the given unit's real estate items has the
				// same realEstateID and any pair of their pledgers matches.
				for (CollateralAssetItem crsAssetItem : functionalUnit.getAssetItems()) {
					if (crsAssetItem instanceof RealEstateAssetItem
							&& StringUtils.isEqual(assetItem.getRealEstateID(), ((RealEstateAssetItem) crsAssetItem).getRealEstateID())) {
						for (RealEstatePledger assetItemPledger : ((RealEstateAssetItem) crsAssetItem).getRealEstatePledgers()) {
							// Pledgers match when they have the same partner cluid, or both lack a
							// partner, and equal pledge shares. For example, the same partner with
							// different share values does not match.
							for (RealEstatePledger pledger : assetItem.getRealEstatePledgers()) {
								// same partner (or both without partner) and same pledge share
								if ((assetItemPledger.getPartner() == null && pledger.getPartner() == null || assetItemPledger.getPartner() != null
										&& pledger.getPartner() != null && StringUtils.isEqual(assetItemPledger.getPartner().getCluid(), pledger
										.getPartner().getCluid())) &&
												StringUtils.isEqual(assetItemPledger.getPledgeShare(), pledger.getPledgeShare())) {
									// A proxied asset is replaced by its real implementation, so
									// the cast and the set below hold the FunctionalUnit itself.
									if (assetItem.getAsset() instanceof HibernateProxy) {
										assetItem.setAsset((FunctionalUnit) ((HibernateProxy) assetItem.getAsset())
												.getHibernateLazyInitializer().getImplementation());
									}
									functionalUnits.add((FunctionalUnit) assetItem.getAsset());
								}
							}
						}
					}
				}
			}
			if (!pledgersWithEmptyPartnersAndShares.isEmpty()) {
				LOGGER.warn("Both partner and share are null on RealEstatePledgers: ",
						StringUtils.collectionToDelimitedString(pledgersWithEmptyPartnersAndShares, ", "));
			}
		}

		return Lists.newArrayList(functionalUnits);
	}

	private void addThirdPartyPledges(CollateralAsset collateralAsset, Node assetNode) {
		// Only pledges valid on the business date are added. The start is the forced effectiveness
		// date, else the effectiveness date, else the business date. Because both before and after
		// are strict, a pledge whose validTo or start equals the business date is still included.
		for (ThirdPartyPledge thirdPartyPledge : collateralAsset.getThirdPartyPledges()) {
			Date validFrom = thirdPartyPledge.getForcedEffectivenessDate() != null ? thirdPartyPledge.getForcedEffectivenessDate() : thirdPartyPledge
					.getEffectivenessDate();
			validFrom = validFrom == null ? businessDate : validFrom;

			if (validFrom.after(businessDate) || thirdPartyPledge.getValidTo() != null && thirdPartyPledge.getValidTo().before(businessDate)) {
				// skip items which not valid at businessDate
			} else {
				addThirdPartyPledge(thirdPartyPledge, assetNode);
			}
		}
	}

	/**
	 * Creates project specific loan allocation result for third party pledge which is incorporated to allocation as external loan.
	 */
	protected LoanAllocationResult createLoanAllocationResultToThirdPartyPledge() {
		return new LoanAllocationResult();
	}

	/**
	 * Creates project specific loan asset allocation result for third party pledge which is incorporated to allocation as external link.
	 */
	protected LoanAssetAllocationResult createLoanAssetAllocationResultToThirdPartyPledge() {
		return new LoanAssetAllocationResult();
	}

	/**
	 * Adds third party pledge as external loan node linked to the asset node
	 */
	protected Edge addThirdPartyPledge(ThirdPartyPledge thirdPartyPledge, Node assetNode) {
		Edge edge;
		// Each pledge becomes a synthetic loan node with id "tppLoan" plus the pledge id, of
		// EXTERNAL kind and with no loan entity, linked to the asset by one edge.
		Node loanNode = addNode("tppLoan" + thirdPartyPledge.getId());

		// new LoanAllocationResult for third party pledge
		LoanAllocationResult allocationLoan = createLoanAllocationResultToThirdPartyPledge();
		allocationLoan.setKind(LoanAllocationResult.LoanAllocationResultKind.EXTERNAL.name());
		// BorrowerID is not mandatory field for external loans.
		allocationLoan.setBorrowerID(null);
		allocationLoan.setUncoveredPrincipleValue(BigDecimal.ZERO);
		allocationLoan.setUncoveredPrincipleAndInterestValue(BigDecimal.ZERO);
		allocationLoan.setUncoveredBSOutstandingValue(BigDecimal.ZERO);
		allocationLoan.setUncoveredOutstandingValue(BigDecimal.ZERO);
		// Risk value is the reduced limit when set, otherwise the larger of the limit and zero.
		// Uncovered risk starts equal to it, while every principle, outstanding and covered amount
		// is zero.
		allocationLoan.setRiskValueBCCY(thirdPartyPledge.getReducedlimitFixedAmountBCCY() != null ? thirdPartyPledge.getReducedlimitFixedAmountBCCY()
				: NullSafeBigDecimalMethod.max(new BigDecimal[] { thirdPartyPledge.getLimitFixedAmountBCCY(), BigDecimal.ZERO }));
		allocationLoan.setCoveredRiskValueBCCY(BigDecimal.ZERO);

		allocationLoan.setUncoveredRiskValueBCCY(allocationLoan.getRiskValueBCCY());
		allocationLoan.setPriority(BigDecimal.ZERO);
		allocationLoan.setAllocationPriority(false);
		allocationLoan.setAllocationRun(this.allocationRun);
		allocationLoan.setNodeId(loanNode.getId());
		allocationLoan.setLoanCurrency(thirdPartyPledge.getCurrency());
		allocationLoan.setPrincipleValueBCCY(BigDecimal.ZERO);
		allocationLoan.setPrincipleAndInterestValueBCCY(BigDecimal.ZERO);
		allocationLoan.setOutstandingValueBCCY(BigDecimal.ZERO);
		allocationLoan.setCoveredRiskValueByFloatingAssetsBCCY(BigDecimal.ZERO);
		allocationLoan.setBSOutStandingValueBCCY(BigDecimal.ZERO);
		allocationLoan.setOrigBSOutstandingValueBCCY(BigDecimal.ZERO);

		loanNode.setAttribute("graphElementData", allocationLoan);
		loanNode.setAttribute("type", GraphElement.LOAN);

		edge = addEdge(loanNode.getId() + assetNode.getId(), loanNode, assetNode);

		// new LoanAssetAllocationResult for third party pledge
		LoanAssetAllocationResult allocationLink = createLoanAssetAllocationResultToThirdPartyPledge();

		allocationLink.setThirdPartyPledge(thirdPartyPledge);
		allocationLink.setEdgeId(edge.getId());
		// The collateral ID "tppLink" plus the pledge id is unique per pledge, so initGrouping
		// never groups a pledge link with another link.
		allocationLink.setCollateralID("tppLink" + thirdPartyPledge.getId());
		allocationLink.setEffectivenessDate(thirdPartyPledge.getForcedEffectivenessDate() != null ? thirdPartyPledge.getForcedEffectivenessDate()
				: thirdPartyPledge.getEffectivenessDate());
		// Without any effectiveness date, the business date is used.
		allocationLink.setEffectivenessDate(allocationLink.getEffectivenessDate() == null ? businessDate : allocationLink.getEffectivenessDate());
		allocationLink.setCeillingType(null);
		allocationLink.setLimitPercentage(BigDecimal.ONE);
		// support syndicate 100%
		allocationLink.setSyndicateCSPercentage(BigDecimal.ONE);

		allocationLink.setTempNominalValue(thirdPartyPledge.getReducedlimitFixedAmountBCCY() != null ? thirdPartyPledge.getReducedlimitFixedAmountBCCY()
				: thirdPartyPledge.getLimitFixedAmountBCCY());
		allocationLink.setUndefinedLimitFixedAmount(false);

		allocationLink.setAllocatedValueBCCY(BigDecimal.ZERO);
		// The nominal value has not been set yet; initNominalValues later sets both nominal and
		// free nominal values for this link.
		allocationLink.setFreeNominalValueBCCY(allocationLink.getNominalValueBCCY());

		allocationLink.setAllocationRun(this.allocationRun);
		allocationLink.setAllocationRunBatch(allocationRunBatch);
		allocationLink.setAllocationLoan(allocationLoan);
		allocationLink.setAllocationAsset((AssetAllocationResult) assetNode.getAttribute("graphElementData"));
		allocationLink.setCollateralAsset(thirdPartyPledge.getCollateralAsset());
		allocationLink.setPostingAllocatedValue(BigDecimal.ZERO);
		allocationLink.setPostingAllocatedValueBCCY(BigDecimal.ZERO);
		allocationLink.setPostingAllocatedValueCurrency(thirdPartyPledge.getCollateralAsset().getCurrency());
		allocationLink.setCollateralCurrency(thirdPartyPledge.getCurrency());
		allocationLink.setAllocationPriority(false);

		edge.setAttribute("graphElementData", allocationLink);
		edge.setAttribute("type", GraphElement.LOAN_COLLATERAL_LINK);
		return edge;
	}

	/**
	 * Add loan node with info of its child loans if exists
	 * 
	 * @param loan {@link BasicLoan}
	 * @param directLinkRelation
	 *            whether the loan is directly linked to a collateral
	 * @return loan node
	 */
	protected Node addNode(
			BasicLoan loan,
			boolean directLinkRelation) {
		// The default child provider yields the loan's non-terminated child loans as a lazy Guava
		// view.
		return addNode(loan, directLinkRelation, new ChildLoansProvider() {
			@Override
			public Iterable<BasicLoan> getChildLoans(BasicLoan parentLoan) {
				return Iterables.<BasicLoan> filter(parentLoan.getLoans(), new Predicate<BasicLoan>() {
					@Override
					public boolean apply(BasicLoan loan) {
						return !loan.isTerminated();
					}
				});
			}
		});

	}

	protected Node addNode(
			BasicLoan loan,
			boolean directLinkRelation,
			ChildLoansProvider childLoansProvider) {
		// Node ids differ for MPL and ordinary loans. An existing node is returned unchanged, so
		// the directLinkRelation of the first call stays; the converter adds linked loans with
		// true before all loans with false.
		GraphElement loanGe = loan.isMultiPurposeLine() ? GraphElement.MPL : GraphElement.LOAN;
		Node node = getNode(loanGe.getElementId(loan.getId()));
		if (node != null) {
			return node;
		}
		node = addNode(loanGe.getElementId(loan.getId()));
		LoanAllocationResult allocationLoan = getLoanAllocationResult(loan);
		allocationLoan.setDirectLinkRelation(directLinkRelation);
		allocationLoan.setNodeId(node.getId());
		allocationLoan.setLoan(loan);
		allocationLoan.setAllocationRun(this.allocationRun);
		allocationLoan.setKind(loan.isMultiPurposeLine() ? LoanAllocationResult.LoanAllocationResultKind.MPL.name()
				: LoanAllocationResult.LoanAllocationResultKind.INDIVIDUAL.name());
		allocationLoan.setCoveredRiskValueBCCY(BigDecimal.ZERO);
		allocationLoan.setLoanCurrency(loan.getCurrency());
		// The loan is reloaded through its original entity class. The values below are read from
		// the reloaded entity, while the result keeps the instance that was passed in.
		loan = find(EntityUtil.getOriginalClass(loan), loan);
		PartnerLoanRole mainDebtor = loan.getMainDebtor();
		if (mainDebtor != null && mainDebtor.getPartner() != null) {
			allocationLoan.setBorrowerID(mainDebtor.getPartner().getCluid());
		}
		// Priority is main debtor PD times the LGD difference, or zero when it cannot be computed;
		// see getLoanPriority.
		allocationLoan.setPriority(getLoanPriority(loan, mainDebtor));
		allocationLoan.setAllocationPriority(loan.getAllocationPriority() != null ? allocationLoan.getLoan().getAllocationPriority() : false);
		allocationLoan.setRiskValueBCCY(NullSafeBigDecimalMethod.max(new BigDecimal[] { loan.getRiskValueBCCY(), BigDecimal.ZERO }));
		// Principle value is the smaller of the current limit and the risk value, floored at zero.
		// The other outstanding amounts are the risk value floored at zero.
		allocationLoan.setPrincipleValueBCCY(NullSafeBigDecimalMethod.max(new BigDecimal[] { BigDecimal.ZERO,
				NullSafeBigDecimalMethod.min(new BigDecimal[] { loan.getCurrentLimitBCCY(), allocationLoan.getRiskValueBCCY() }) }));
		allocationLoan.setPrincipleAndInterestValueBCCY(NullSafeBigDecimalMethod.max(new BigDecimal[] { allocationLoan.getRiskValueBCCY(), BigDecimal.ZERO }));
		allocationLoan.setOutstandingValueBCCY(NullSafeBigDecimalMethod.max(new BigDecimal[] { allocationLoan.getRiskValueBCCY(), BigDecimal.ZERO }));
		allocationLoan
				.setCoveredRiskValueByFloatingAssetsBCCY(NullSafeBigDecimalMethod.max(new BigDecimal[] { loan.getRiskValueBCCY(), BigDecimal.ZERO }));
		allocationLoan.setBSOutStandingValueBCCY(NullSafeBigDecimalMethod.max(new BigDecimal[] { loan.getRiskValueBCCY(), BigDecimal.ZERO }));
		allocationLoan.setOrigBSOutstandingValueBCCY(NullSafeBigDecimalMethod.max(new BigDecimal[] { loan.getBsOutstandingBCCY(), BigDecimal.ZERO }));
		allocationLoan.setRelevantRiskValueForCnb(loan.getRiskValueBCCY());
		BigDecimal sumRiskValue = BigDecimal.ZERO;
		// For an MPL, each child's BS outstanding (floored at zero) is added to the original BS
		// outstanding, and the children's risk values are summed for the next steps.
		if (loan.isMultiPurposeLine()) {
			for (BasicLoan chLoan : childLoansProvider.getChildLoans(loan)) {
				allocationLoan.setOrigBSOutstandingValueBCCY(NullSafeBigDecimalMethod.add(allocationLoan.getOrigBSOutstandingValueBCCY(),
						NullSafeBigDecimalMethod.max(new BigDecimal[] { chLoan.getBsOutstandingBCCY(), BigDecimal.ZERO })));
				sumRiskValue = NullSafeBigDecimalMethod.add(sumRiskValue, chLoan.getRiskValueBCCY());
			}
		}
		// The original BS outstanding is clamped between zero and the loan's risk value. For
		// example, take an MPL with risk 1000, own BS 200 and children with BS 300 and 600: the
		// total is 1100, which clamps to 1000.
		allocationLoan.setOrigBSOutstandingValueBCCY(NullSafeBigDecimalMethod.max(new BigDecimal[] {
				NullSafeBigDecimalMethod.min(new BigDecimal[] { allocationLoan.getOrigBSOutstandingValueBCCY(), loan.getRiskValueBCCY() }),
				BigDecimal.ZERO }));
		// With the same example, where the children's risk values are 300 and 600, the relevant
		// risk value is 1000 minus 900, that is 100, floored at zero.
		allocationLoan.setRelevantRiskValueForCnb(NullSafeBigDecimalMethod.max(new BigDecimal[] { BigDecimal.ZERO,
				NullSafeBigDecimalMethod.subtract(loan.getRiskValueBCCY(), sumRiskValue) }));
		allocationLoan.setUncoveredPrincipleValue(allocationLoan.getPrincipleValueBCCY());
		allocationLoan.setUncoveredPrincipleAndInterestValue(allocationLoan.getPrincipleAndInterestValueBCCY());
		allocationLoan.setUncoveredOutstandingValue(allocationLoan.getOutstandingValueBCCY());
		allocationLoan.setUncoveredRiskValueBCCY(allocationLoan.getRiskValueBCCY());
		allocationLoan.setUncoveredBSOutstandingValue(allocationLoan.getBSOutStandingValueBCCY());
		// Every uncovered amount starts equal to its source amount, and both covered amounts start
		// at zero.
		allocationLoan.setCoveredRiskValueBCCY(BigDecimal.ZERO);
		allocationLoan.setCoveredRiskValueByFloatingAssetsBCCY(BigDecimal.ZERO);

		node.setAttribute("graphElementData", allocationLoan);
		node.setAttribute("type", loanGe);

		// In the "activated_cluster" scope, the result is attached to the reloaded loan. Loan
		// results are not added to newActualResults.
		if (allocationRun != null && "activated_cluster".equals(allocationRun.getScope())) {
			loan.setActualResult(allocationLoan);
		}

		return node;
	}

	/**
	 * Creates project specific LoanAllocationResult object
	 * 
	 * @param loan
	 *            the loan
	 * @return new LoanAllocationResult
	 */
	protected LoanAllocationResult getLoanAllocationResult(BasicLoan loan) {
		return new LoanAllocationResult();
	}

	// priority = main debtor PD * (LGD uncollateralized - LGD collateralized), zero when it cannot be calculated
	private BigDecimal getLoanPriority(BasicLoan loan, PartnerLoanRole mainDebtor) {
		// The 10 passed to multiple is its scale argument. Any exception, like a null product,
		// yields zero priority.
		try {
			BigDecimal priority = NullSafeBigDecimalMethod.multiple(loan.getMainDebtorPd(), NullSafeBigDecimalMethod.subtract(loan.getLgdUc(), loan.getLgdC()), 10);
			return priority == null ? BigDecimal.ZERO : priority;
		} catch (Exception e) {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Creates project specific CollaterlAllocationResult object.
	 * 
	 * @param collateral
	 *            the collateral
	 * @return new CollateralAllocationResult
	 */
	protected CollateralAllocationResult getCollateralAllocationResult(Collateral collateral) {
		return new CollateralAllocationResult();
	}

	/**
	 * Creates project specific LoanAssetAllocationResult object.
	 * 
	 * @param loan
	 *            the loan
	 * @param collateralAsset
	 *            the asset
	 * @return new LoanAssetAllocationResult
	 */
	protected LoanAssetAllocationResult getLoanAssetAllocationResult(BasicLoan loan, CollateralAsset collateralAsset) {
		return new LoanAssetAllocationResult();
	}

	/**
	 * Add a link edge between loan node and asset node
	 * 
	 * @param loanNode
	 *            loan node
	 * @param assetNode
	 *            asset node
	 * @param collateral
	 *            collateral linking the loan and the asset
	 * @return link edge
	 */
	protected Edge addEdge(
			Node loanNode,
			Node assetNode,
			Collateral collateral) {
		// The loan–collateral maps are updated before the duplicate check, so isSecuredFromMPL
		// sees the relation even when the edge already existed.
		BasicLoan loan = ((LoanAllocationResult) loanNode.getAttribute("graphElementData")).getLoan();
		getConnectedLoans(collateral).add(loan);
		getConnectedCollaterals(loan).add(collateral);
		// The edge id joins the loan node, asset node and collateral element ids, so each
		// loan–asset–collateral triple gets one edge. A repeat call returns the existing edge
		// after asserting that its collateral result exists.
		String edgeId =
				loanNode.getId() + assetNode.getId()
						+ GraphElement.COLLATERAL.getElementId(collateral.getId());
		Edge edge = getEdge(edgeId);
		if (edge != null) {
			Assert.notNull(collateralAllocationResults.get(collateral.getId()));
			return edge;
		}

		LoanAllocationResult allocationLoan = (LoanAllocationResult) loanNode.getAttribute("graphElementData");
		CollateralAsset collateralAsset = collateral.getCollateralAsset();

		AssetAllocationResult allocationAsset =
				(AssetAllocationResult) assetNode.getAttribute("graphElementData");
		edge = addEdge(edgeId, loanNode, assetNode);

		LoanAssetAllocationResult loanAssetAllocationResult =
				getLoanAssetAllocationResult(loan, collateralAsset);

		loanAssetAllocationResult.setEdgeId(edge.getId());
		loanAssetAllocationResult.setCollateralCurrency(collateral.getCurrency());
		loanAssetAllocationResult.setCollateralAsset(collateralAsset);
		loanAssetAllocationResult.setCollateral(collateral);

		// See getTradingPartnerId for how the id is chosen from collateral providers and the
		// loan's partner.
		loanAssetAllocationResult.setTradingPartnerId(getTradingPartnerId(collateral, loan));

		loanAssetAllocationResult.setLoanProduct(loan);
		loanAssetAllocationResult.setAllocationAsset(allocationAsset);
		loanAssetAllocationResult.setAllocationLoan(allocationLoan);
		loanAssetAllocationResult.setAllocationRunBatch(allocationRunBatch);
		loanAssetAllocationResult.setCollateralID(collateral.getCollateralID());

		loanAssetAllocationResult.setAllocationRun(allocationRun);
		Date forcedEffDate = collateral.getForcedEffectivenessDate() != null ? collateral.getForcedEffectivenessDate() : collateral.getEffectivenessDate();
		loanAssetAllocationResult.setEffectivenessDate(forcedEffDate == null ? businessDate : forcedEffDate);

		loanAssetAllocationResult.setAllocatedValueBCCY(BigDecimal.ZERO);
		// The temporary nominal value is the collateral fixed limit when set, otherwise the loan's
		// risk value.
		loanAssetAllocationResult.setTempNominalValue(collateral.getLimitFixedAmountBCCY() != null ? collateral.getLimitFixedAmountBCCY() : loan
				.getRiskValueBCCY());

		// ceiling type is taken from the asset only for floating assets
		loanAssetAllocationResult.setCeillingType(collateralAsset.isFloatingAsset() ? collateralAsset.getCeilingType() : null);

		loanAssetAllocationResult
				.setLimitPercentage(collateralAsset.getLimitPercentage() != null ? collateralAsset.getLimitPercentage() : BigDecimal.ONE);
		loanAssetAllocationResult.setSyndicateCSPercentage(collateral.getSyndicateCSPercentage() != null ? collateral.getSyndicateCSPercentage()
				: BigDecimal.ONE);

		loanAssetAllocationResult.setUndefinedLimitFixedAmount(collateral.getLimitFixedAmount() == null);

		loanAssetAllocationResult.setFreeNominalValueBCCY(loanAssetAllocationResult.getNominalValueBCCY());

		loanAssetAllocationResult.setPostingAllocatedValue(BigDecimal.ZERO);
		loanAssetAllocationResult.setPostingAllocatedValueBCCY(BigDecimal.ZERO);
		loanAssetAllocationResult.setPostingAllocatedValueCurrency(collateralAsset.getCurrency());

		loanAssetAllocationResult.setIsSecuredFromMPL(false);
		loanAssetAllocationResult.setWithoutDirectCollateral(false);

		// A link gets allocation priority only when both its loan and its asset have it.
		loanAssetAllocationResult
				.setAllocationPriority(allocationLoan.getAllocationPriority() && allocationAsset.getAllocationPriority());

		edge.setAttribute("graphElementData", loanAssetAllocationResult);
		edge.setAttribute("type", GraphElement.LOAN_COLLATERAL_LINK);
		// The collateral result is created once per collateral id, with the collateral's fixed
		// limit as nominal value and nothing allocated. Later links of the same collateral reuse
		// it.
		CollateralAllocationResult car = collateralAllocationResults.get(collateral.getId());
		if (car == null) {
			car = getCollateralAllocationResult(collateral);
			car.setCollateral(collateral);
			car.setAllocationRun(this.allocationRun);
			car.setNominalValue(collateral.getLimitFixedAmountBCCY());
			car.setAllocatedValue(BigDecimal.ZERO);
			collateralAllocationResults.put(collateral.getId(), car);
		}

		// Every link of the collateral adds the same result again in this scope; the set keeps one
		// entry.
		if (allocationRun != null && "activated_cluster".equals(allocationRun.getScope())) {
			collateral.setActualResult(car);
			newActualResults.add(car);
		}

		// The link is also registered in the loan result's link set, which is created on first
		// use.
		Set<LoanAssetAllocationResult> links = loanAssetAllocationResult.getAllocationLoan().getAllocationLinks();
		if (links == null) {
			links = Sets.newHashSet();
			loanAssetAllocationResult.getAllocationLoan().setAllocationLinks(links);
		}
		links.add(loanAssetAllocationResult);

		// The link is also registered in the asset entity's result set, reloaded through find.
		// When that set is null, a new set is stored on the result's asset instance.
		Set<LoanAssetAllocationResult> links2 =
				find(CollateralAsset.class,
						loanAssetAllocationResult.getAllocationAsset().getCollateralAsset()).getLoanAssetAllResults();
		if (links2 == null) {
			links2 = new HashSet<LoanAssetAllocationResult>();
			loanAssetAllocationResult.getAllocationAsset().getCollateralAsset().setLoanAssetAllResults(links2);
		}
		links2.add(loanAssetAllocationResult);

		Assert.notNull(collateralAllocationResults.get(collateral.getId()));

		return edge;
	}

	/**
	 * Picks one trading partner id for the link. It takes the first non-empty mapped id among the
	 * collateral providers that have a partner, and otherwise falls back to the mapping of the
	 * loan's partner cluid. It returns null when neither gives one.
	 */
	private String getTradingPartnerId(Collateral collateral,
			BasicLoan loan) {
		Set<String> tradingPartnerIds = Sets.newHashSet();

		// Switches flush mode to COMMIT and does not restore it.
		crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);
		MethodExecutionContext ctx = MethodExecutionContextTreadLocal.get();

		Collection<CollateralProvider> providers = null;
		// In end-of-day mode, taken from the thread-local context, providers come from the
		// collateral entity itself; otherwise the collateral manager queries them by id.
		if (ctx instanceof CSMethodExecutionContext && ((CSMethodExecutionContext) ctx).isEodMode()) {
			providers = collateral.getCollateralProviders();
		} else {
			providers = collateralManager.getCollateralProvidersByCollateral(collateral.getId());
		}
		for (CollateralProvider collateralProvider : providers) {
			if (collateralProvider.getPartner() != null) {
				String tradingPartnerId = getClientSourceSystemMappingByCluid(collateralProvider.getPartner().getCluid());
				// A mapped id is added only while the set is still empty, so the set holds at most
				// the first one found, in provider iteration order.
				if (StringUtils.isNotEmpty(tradingPartnerId) && tradingPartnerIds.isEmpty()) {
					tradingPartnerIds.add(tradingPartnerId);
				}
			}
		}

		String tradingPartnerId = null;

		if (CollectionUtils.isNotEmpty(tradingPartnerIds) && tradingPartnerIds.size() == 1) {
			tradingPartnerId = tradingPartnerIds.toArray(new String[0])[0];
		} else {
			String cluid = loanManager.getPartnerCluidByLoan(loan);
			if (StringUtils.isNotEmpty(cluid)) {
				tradingPartnerId = getClientSourceSystemMappingByCluid(loanManager.getPartnerCluidByLoan(loan));
			}
		}

		return tradingPartnerId;
	}

	private String getClientSourceSystemMappingByCluid(String cluid) {
		return allocationRunManager.getClientSourceSystemMappingByCluid(cluid);
	}

	protected LoanAssetAllocationResult getLastLoanAssetAllocationResultByRunBatch(BasicLoan loan, AllocationRunBatch runBatch) {
		return allocationRunManager.getLastLoanAssetAllocationResultByRunBatch(loan, runBatch);
	}

	protected List<LoanAssetAllocationResult> getNonPseudoCnbNominalValue(CollateralAsset asset, AllocationRunBatch runBatch) {
		return allocationRunManager.getNonPseudoCnbNominalValue(asset, runBatch);
	}

	public List<LoanAssetAllocationResult> getSingleAssetLinks() {
		return null;
	}

	/**
	 * The returned Iterable builds a fresh iterator over the graph's nodes on every call,
	 * accepting only nodes whose type attribute is the given GraphElement. Nodes added later are
	 * therefore seen by later iterations.
	 */
	public <T extends Node> Iterable<T> getEachNode(final GraphElement graphElement) {
		return new Iterable<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public Iterator<T> iterator() {
				return new ConditionalElementIterator(new ConditionalElementIterator.Predicate<Node>() {
					@Override
					public boolean evaluate(Node e) {
						GraphElement ge = (GraphElement) e.getAttribute("type");
						return ge == graphElement;
					}
				}, (Iterator<T>) getNodeIterator());
			}
		};
	}

	/**
	 * Accepts link edges whose state is AVAILABLE only, so AVAILABLEFORBS, READY and unset states
	 * are excluded. Because it builds on getEachLinkEdge, parent-loan edges never reach the cast.
	 */
	public <T extends Edge> Iterable<T> getEachAvailableLinkEdge() {
		return new Iterable<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public Iterator<T> iterator() {
				return new ConditionalElementIterator(new ConditionalElementIterator.Predicate<T>() {
					@Override
					public boolean evaluate(T e) {
						LoanAssetAllocationResult link = (LoanAssetAllocationResult) e.getAttribute("graphElementData");
						return link.getLinkState() == LoanAssetAllocationResult.LinkState.AVAILABLE;
					}
				}, getEachLinkEdge().iterator());
			}
		};
	}

	/**
	 * Accepts every link edge whose state is not READY. A link with a null state also passes,
	 * because READY.equals(null) is false.
	 */
	public <T extends Edge> Iterable<T> getEachNotReadyLinkEdge() {
		return new Iterable<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public Iterator<T> iterator() {
				return new ConditionalElementIterator(new ConditionalElementIterator.Predicate<T>() {
					@Override
					public boolean evaluate(T e) {
						LoanAssetAllocationResult link = (LoanAssetAllocationResult) e.getAttribute("graphElementData");
						return !LoanAssetAllocationResult.LinkState.READY.equals(link.getLinkState());
					}
				}, getEachLinkEdge().iterator());
			}
		};
	}

	/**
	 * Accepts nodes whose type is in GraphElement.GRAPH_LOANS.
	 */
	public <T extends Node> Iterable<T> getEachLoanNode() {
		return new Iterable<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public Iterator<T> iterator() {
				return new ConditionalElementIterator(new ConditionalElementIterator.Predicate<Node>() {
					@Override
					public boolean evaluate(Node e) {
						GraphElement ge = (GraphElement) e.getAttribute("type");
						return GraphElement.GRAPH_LOANS.contains(ge);
					}
				}, (Iterator<T>) getNodeIterator());
			}
		};
	}

	/**
	 * Accepts asset nodes whose collateral asset is not floating; other node types are rejected
	 * before their data is read.
	 */
	public <T extends Node> Iterable<T> getEachFixedAssetNode() {
		return new Iterable<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public Iterator<T> iterator() {
				return new ConditionalElementIterator(new ConditionalElementIterator.Predicate<Node>() {
					@Override
					public boolean evaluate(Node e) {
						GraphElement ge = (GraphElement) e.getAttribute("type");
						if (GraphElement.ASSET == ge) {
							AssetAllocationResult data =
									(AssetAllocationResult) e.getAttribute("graphElementData");
							return !data.getCollateralAsset().isFloatingAsset();
						}
						return false;
					}
				}, (Iterator<T>) getNodeIterator());
			}
		};
	}

	/**
	 * Accepts asset nodes whose collateral asset is floating; the counterpart of
	 * getEachFixedAssetNode.
	 */
	public <T extends Node> Iterable<T> getEachFloatingAssetNode() {
		return new Iterable<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public Iterator<T> iterator() {
				return new ConditionalElementIterator(new ConditionalElementIterator.Predicate<Node>() {
					@Override
					public boolean evaluate(Node e) {
						GraphElement ge = (GraphElement) e.getAttribute("type");
						if (GraphElement.ASSET == ge) {
							AssetAllocationResult data =
									(AssetAllocationResult) e.getAttribute("graphElementData");
							return data.getCollateralAsset().isFloatingAsset();
						}
						return false;
					}
				}, (Iterator<T>) getNodeIterator());
			}
		};
	}

	/**
	 * For every loan-type node in the graph, scans the given node's link edges and accepts the
	 * node when it is the far end of one of them. Each iteration therefore costs nodes times
	 * links, and parent-loan edges are not followed.
	 */
	public <T extends Node> Iterable<T> getEachLoanNodeByNode(final T node) {
		return new Iterable<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public Iterator<T> iterator() {
				return new ConditionalElementIterator(new ConditionalElementIterator.Predicate<Node>() {
					@Override
					public boolean evaluate(Node e) {
						GraphElement ge = (GraphElement) e.getAttribute("type");
						if (GraphElement.GRAPH_LOANS.contains(ge)) {
							for (Edge edge : getEachLinkEdgeByNode(node)) {
								Node loanNode = edge.getNode0();
								if (node.equals(loanNode)) {
									loanNode = edge.getNode1();
								}
								if (e.equals(loanNode)) {
									return true;
								}
							}
						}
						return false;
					}
				}, (Iterator<T>) getNodeIterator());
			}
		};
	}

	/**
	 * Link edges are those typed LOAN_COLLATERAL_LINK, created both by the collateral addEdge and
	 * by addThirdPartyPledge. Most other link iterables build on this one.
	 */
	public <T extends Edge> Iterable<T> getEachLinkEdge() {
		return new Iterable<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public Iterator<T> iterator() {
				return new ConditionalElementIterator(new ConditionalElementIterator.Predicate<T>() {
					@Override
					public boolean evaluate(T e) {
						GraphElement ge = (GraphElement) e.getAttribute("type");
						return ge == GraphElement.LOAN_COLLATERAL_LINK;
					}
				}, (Iterator<T>) getEdgeIterator());
			}
		};
	}

	/**
	 * 
	 * @return all fixed asset link edges of non external loans
	 */
	public <T extends Edge> Iterable<T> getEachFixedAssetLinkEdge() {
		// The type is read before the data so that any edge may be passed in, but the data is cast
		// and used in the same expression.
		return new Iterable<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public Iterator<T> iterator() {
				return new ConditionalElementIterator(new ConditionalElementIterator.Predicate<T>() {
					@Override
					public boolean evaluate(T e) {
						GraphElement ge = (GraphElement) e.getAttribute("type");
						LoanAssetAllocationResult data = (LoanAssetAllocationResult) e.getAttribute("graphElementData");
						return ge == GraphElement.LOAN_COLLATERAL_LINK && !data.getCollateralAsset().isFloatingAsset() && !data.isExternal();
					}
				}, (Iterator<T>) getEdgeIterator());
			}
		};
	}

	public <T extends Edge> Iterable<T> getEachFloatingAssetLinkEdge() {
		return new Iterable<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public Iterator<T> iterator() {
				return new ConditionalElementIterator(new ConditionalElementIterator.Predicate<T>() {
					@Override
					public boolean evaluate(T e) {
						GraphElement ge = (GraphElement) e.getAttribute("type");
						LoanAssetAllocationResult data = (LoanAssetAllocationResult) e.getAttribute("graphElementData");
						return ge == GraphElement.LOAN_COLLATERAL_LINK && data.getCollateralAsset().isFloatingAsset() && !data.isExternal();
					}
				}, (Iterator<T>) getEdgeIterator());
			}
		};
	}

	/**
	 * Yields parent–child loan edges typed LOAN_PARENT_LOAN.
	 */
	public <T extends Edge> Iterable<T> getEachLoanToMplLink() {
		return new Iterable<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public Iterator<T> iterator() {
				return new ConditionalElementIterator(new ConditionalElementIterator.Predicate<T>() {
					@Override
					public boolean evaluate(T e) {
						GraphElement ge = (GraphElement) e.getAttribute("type");
						return ge == GraphElement.LOAN_PARENT_LOAN;
					}
				}, (Iterator<T>) getEdgeIterator());
			}
		};
	}

	/**
	 * Same link filter as getEachLinkEdge, applied only to the edges touching the given node.
	 */
	public <T extends Edge> Iterable<T> getEachLinkEdgeByNode(final Node node) {
		return new Iterable<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public Iterator<T> iterator() {
				return new ConditionalElementIterator(new ConditionalElementIterator.Predicate<T>() {
					@Override
					public boolean evaluate(T e) {
						GraphElement ge = (GraphElement) e.getAttribute("type");
						return ge == GraphElement.LOAN_COLLATERAL_LINK;
					}
				}, (Iterator<T>) node.getEdgeIterator());
			}
		};
	}

	/**
	 * Yields only the parent-loan edges touching the given node.
	 */
	public <T extends Edge> Iterable<T> getEachLoanMplEdgeByNode(final Node node) {
		return new Iterable<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public Iterator<T> iterator() {
				return new ConditionalElementIterator(new ConditionalElementIterator.Predicate<T>() {
					@Override
					public boolean evaluate(T e) {
						GraphElement ge = (GraphElement) e.getAttribute("type");
						return ge == GraphElement.LOAN_PARENT_LOAN;
					}
				}, (Iterator<T>) node.getEdgeIterator());
			}
		};
	}

	/**
	 * AVAILABLE link edges of one node; preparation uses it to decide whether an impacted asset
	 * still has open links.
	 */
	public <T extends Edge> Iterable<T> getEachAvailableLinkEdgeByNode(Node node) {
		return new Iterable<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public Iterator<T> iterator() {
				return new ConditionalElementIterator(new ConditionalElementIterator.Predicate<T>() {
					@Override
					public boolean evaluate(T e) {
						LoanAssetAllocationResult link = (LoanAssetAllocationResult) e.getAttribute("graphElementData");
						return link.getLinkState() == LoanAssetAllocationResult.LinkState.AVAILABLE;
					}
				}, (Iterator<T>) getEachLinkEdgeByNode(node).iterator());
			}
		};
	}

	/**
	 * Link edges of one node that are not READY, including links whose state is still null.
	 */
	public <T extends Edge> Iterable<T> getEachNotReadyLinkEdgeByNode(Node assetNode) {
		return new Iterable<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public Iterator<T> iterator() {
				return new ConditionalElementIterator(new ConditionalElementIterator.Predicate<T>() {
					@Override
					public boolean evaluate(T e) {
						LoanAssetAllocationResult link = (LoanAssetAllocationResult) e.getAttribute("graphElementData");
						return !LoanAssetAllocationResult.LinkState.READY.equals(link.getLinkState());
					}
				}, (Iterator<T>) getEachLinkEdgeByNode(assetNode).iterator());
			}
		};
	}

	/**
	 * Lists every edge carrying link data, third-party pledge links included. Parent-loan edges
	 * fail the instanceof check and are skipped.
	 */
	public String getGraphLog() {
		StringBuilder sb = new StringBuilder();
		sb.append("-----------------------\nCollaterals (as Links):\n-----------------------\n");
		for (Object item : Lists.newArrayList(getEdgeIterator())) {
			Edge edge = (Edge) item;
			if (edge.getAttribute("graphElementData") instanceof LoanAssetAllocationResult) {
				LoanAssetAllocationResult allocationLink =
						(LoanAssetAllocationResult) edge.getAttribute("graphElementData");
				sb.append(HeuristicAlgorithmInfo.getInfo(allocationLink)).append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Log Algorithm Graph
	 */
	public void logGraph() {
		LOGGER.debug(getGraphLog());
	}

	/**
	 * Set allocation link edges rank
	 * 
	 * @param ranks
	 *            ranks in link edge order
	 */
	public void setEdgesRank(
			List<Integer> ranks) {
		// Ranks are matched to link edges by position in iteration order. Links beyond the list's
		// size keep their rank, and extra ranks are ignored. For example, ranks [3, 1] over three
		// links give the first link 3 and the second 1, and leave the third unchanged.
		int i = 0;
		for (Edge edge : getEachLinkEdge()) {
			if (edge.getAttribute("graphElementData") instanceof LoanAssetAllocationResult) {
				LoanAssetAllocationResult allocationLink =
						(LoanAssetAllocationResult) edge.getAttribute("graphElementData");
				if (ranks.size() > i) {
					allocationLink.setRank(new BigDecimal(ranks.get(i)));
				}
				i++;
			}
		}
	}

	/**
	 * Set loan priority
	 * 
	 * @param priorities
	 *            priorities in loan node order
	 */
	public void setNodePriority(
			List<Integer> priorities) {
		// Priorities are matched to loan nodes by position, the same way setEdgesRank matches
		// ranks to links.
		int i = 0;
		for (Node node : getEachLoanNode()) {
			if (node.getAttribute("graphElementData") instanceof LoanAllocationResult) {
				LoanAllocationResult loan = (LoanAllocationResult) node.getAttribute("graphElementData");
				if (priorities.size() > i) {
					loan.setPriority(BigDecimal.valueOf(priorities.get(i)));
				}
				i++;
			}
		}
	}

	public boolean hasNotReadyLink() {
		// Collects every open link into a list just to test whether there is at least one.
		return Lists.newArrayList(getEachNotReadyLinkEdge()).size() > 0;
	}

	public Map<Long, CollateralAllocationResult> getCollateralAllocationResults() {
		return collateralAllocationResults;
	}

	/**
	 * @return allocation run
	 */
	public AllocationRun getAllocationRun() {
		return allocationRun;
	}

	/**
	 * Create converter
	 * 
	 * @return converter building the graph from an allocation cluster
	 */
	@SuppressWarnings("unchecked")
	protected GraphConverter createConverter() {
		// The converter expects an AllocationCluster, so the graph's ConvertibleToGraph must be
		// one for the unchecked cast to hold.
		return new GraphConverter<AllocationCluster>() {
			@Override
			public HeuristicAlgorithmGraph convertToGraph(AllocationCluster cluster) {
				Map<Long, Collateral> collaterals = new HashMap<Long, Collateral>();
				for (Collateral collateral : cluster.getCollaterals()) {
					collaterals.put(collateral.getId(), collateral);
				}
				for (LoanCollateralLink loanCollateralLink : cluster.getLoanCollateralLinks()) {
					// Only links whose collateral is "activated" and whose loan is "active" enter
					// the graph. Each adds the asset node, the loan node as directly linked, and
					// the link edge.
					if ("activated".equals(loanCollateralLink.getCollateral().getState())
							&& "active".equals(loanCollateralLink.getLoan().getState())) {
						Node assetNode = addNode(loanCollateralLink.getCollateral().getCollateralAsset());
						BasicLoan loan = loanCollateralLink.getLoan();
						Node loanNode = HeuristicAlgorithmGraph.this.addNode(loan, true);
						// The edge is built with the cluster's own collateral instance looked up
						// by id, not the instance held by the link.
						addEdge(loanNode, assetNode, collaterals.get(loanCollateralLink.getCollateral().getId()));
						// Active children of an MPL get their own nodes and a parent–child edge.
						// Their BS outstanding sum in addNode uses the non-terminated filter
						// instead.
						if (loan.isMultiPurposeLine()) {
							for (BasicLoan childLoan : loan.getLoans()) {
								if ("active".equals(childLoan.getState())) {
									Node childLoanNode = HeuristicAlgorithmGraph.this.addNode(childLoan, true);
									addEdge(loanNode, childLoanNode);
								}
							}
						}
					}
				}
				// All active cluster loans are then added as not directly linked. Loans already
				// added by the first loop keep their node and their true flag.
				for (BasicLoan loan : cluster.getLoans()) {
					if ("active".equals(loan.getState())) {
						Node loanNode = HeuristicAlgorithmGraph.this.addNode(loan, false);
						if (loan.isMultiPurposeLine()) {
							for (BasicLoan childLoan : loan.getLoans()) {
								if ("active".equals(childLoan.getState())) {
									Node childLoanNode = HeuristicAlgorithmGraph.this.addNode(childLoan, false);
									addEdge(loanNode, childLoanNode);
								}
							}
						}
					}
				}

				return HeuristicAlgorithmGraph.this;
			}
		};
	}

	/**
	 * Determine whether an {@link BasicLoan} is secured from MPL
	 * 
	 * @param loan the loan
	 * @return true if the loan has no directly connected collateral
	 */
	public boolean isSecuredFromMPL(
			BasicLoan loan) {
		// Also stores an empty list for a loan it has not seen before, as getConnectedCollaterals
		// does.
		return getConnectedCollaterals(loan).isEmpty();
	}

	protected List<Collateral> getConnectedCollaterals(BasicLoan basicLoan) {
		// Returns the live list held in the map, creating and storing an empty one on the first
		// lookup; a null loan is a valid key.
		List<Collateral> collaterals = connectedCollaterals.get(basicLoan);
		if (collaterals == null) {
			collaterals = Lists.newArrayList();
			connectedCollaterals.put(basicLoan, collaterals);
		}
		return collaterals;
	}

	public void setAllocationRunBatch(AllocationRunBatch batchRun) {
		allocationRunBatch = batchRun;
	}

	public AllocationRunBatch getAllocationRunBatch() {
		return allocationRunBatch;
	}

	@SuppressWarnings("unchecked")
	protected <X extends AttachableToModel<?>> X find(Class<X> cls,
			X element) {
		// Reloads the entity by id through the CrudManager, which is how several methods here get
		// a managed instance of a possibly detached object.
		return crudManager.find(cls, element.getId());
	}

	public <T extends Edge> Iterable<T> getEachLoanToMplLinkStartedFrom(final Node startedFrom) {
		// Parent–child loan edges touching the given node at either end; whether the node is
		// parent or child is not distinguished.
		return new Iterable<T>() {
			@SuppressWarnings("unchecked")
			@Override
			public Iterator<T> iterator() {
				return new ConditionalElementIterator(new ConditionalElementIterator.Predicate<T>() {
					@Override
					public boolean evaluate(T e) {
						return startedFrom.getId().equals(e.getNode0().getId()) || startedFrom.getId().equals(e.getNode1().getId());
					}
				}, (Iterator<T>) getEachLoanToMplLink().iterator());
			}
		};
	}

	public Date getBusinessDate() {
		return businessDate;
	}

	public void setBusinessDate(Date businessDate) {
		// Replacing the date affects only steps that run afterwards; effectiveness dates and
		// pledge choices already made are kept.
		this.businessDate = businessDate;
	}

	/**
	 * @param log
	 *            text appended to the allocation run log
	 */
	public void appendAllocationRunLog(String log) {
		// Requires the allocation run to be set. A null log is replaced by the text, and otherwise
		// the text is appended with no separator added.
		if (getAllocationRun().getAllocationRunLog() == null) {
			getAllocationRun().setAllocationRunLog(log);
		} else {
			getAllocationRun().setAllocationRunLog(getAllocationRun().getAllocationRunLog().concat(log));
		}
	}

}
