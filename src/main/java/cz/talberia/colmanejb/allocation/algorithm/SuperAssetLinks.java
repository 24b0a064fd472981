/*
 * Picks, from the allocation graph, the not-ready loan-asset links of each asset whose residual
 * value can cover the combined need of those links. getLinks walks every asset node without shared
 * item impact. For each one, getGroupValues first sums loan values per collateral ID. getSumValue
 * then turns every link, or every collateral group, into a capped need and adds them up.
 * getSuperNotReadyAllocationLink compares that total with the asset's residual value and returns
 * the qualifying links. The only state shared between steps is the graph and the group map, so the
 * group map has to be built before the sum is taken.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;

import hu.appello.webdp.util.CollectionUtils;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;

/**
 * Finds not ready links of assets whose residual value covers the summed need of their not ready links.
 * 
 */
public class SuperAssetLinks extends HeuristicAlgorithmStep {

	protected SuperAssetLinks(HeuristicAlgorithmGraph allocationGraph) {
		super(allocationGraph);
	}

	@Override
	public List<LoanAssetAllocationResult> getLinks() {
		return getSuperAssetLinks(allocationGraph.getEachNode(GraphElement.ASSET));

	}

	/**
	 * Nodes whose graphElementData is not an AssetAllocationResult are skipped. Links from all
	 * qualifying assets are appended to one list in node iteration order.
	 */
	private List<LoanAssetAllocationResult> getSuperAssetLinks(Iterable<Node> assets) {
		List<LoanAssetAllocationResult> result = Lists.newArrayList();
		for (Node assetNode : assets) {
			Object allocationAsset = assetNode.getAttribute("graphElementData");
			if (!(allocationAsset instanceof AssetAllocationResult)) {
				continue;
			}

			// we are searching for super assets only if asset does not have any
			// asset share
			if (((AssetAllocationResult) allocationAsset).getSharedItemImpact().isEmpty()) {
				Set<LoanAssetAllocationResult> allocationLinks = getSuperNotReadyAllocationLink(assetNode);
				if (CollectionUtils.isNotEmpty(allocationLinks)) {
					result.addAll(allocationLinks);
				}

			}
		}
		return result;
	}

	/**
	 * Returns an empty set when the summed need is zero or larger than the residual value. A
	 * residual exactly equal to the sum still qualifies, because only a negative compareTo
	 * rejects. compareTo also ignores scale, so 10.00 and 10 count as equal.
	 */
	private Set<LoanAssetAllocationResult> getSuperNotReadyAllocationLink(Node assetNode) {
		Map<String, LoanValues> groupValues = getGroupValues(assetNode);
		BigDecimal sumValue = getSumValue(assetNode, groupValues);
		Set<LoanAssetAllocationResult> superLink = new HashSet<LoanAssetAllocationResult>();
		if (sumValue.compareTo(BigDecimal.ZERO) == 0
				|| ((AssetAllocationResult) assetNode.getAttribute("graphElementData")).getResidualValueBCCY().compareTo(sumValue) < 0) {
			return superLink;
		}

		Iterable<Edge> links = allocationGraph.getEachNotReadyLinkEdgeByNode(assetNode);
		for (Edge linkEdge : links) {
			if (!(linkEdge.getAttribute("graphElementData") instanceof LoanAssetAllocationResult)) {
				continue;
			}
			LoanAssetAllocationResult allocationLink = (LoanAssetAllocationResult) linkEdge.getAttribute("graphElementData");
			// Links whose collateral ID is a group key are left out of the result, even though
			// their group's values were part of the sum. A link with a null collateral ID is not a
			// key, so it passes this filter, although getSumValue skipped it.
			if (!isNotReady(allocationLink) || groupValues.keySet().contains(allocationLink.getCollateralID())) {
				continue;
			}
			superLink.add(allocationLink);
		}

		return superLink;
	}

	/**
	 * This is volatile class used only for bulk summing values for group.
	 * 
	 */
	private static class LoanValues {
		private BigDecimal uncoveredRiskValueBCCY = BigDecimal.ZERO;
		private BigDecimal uncoveredPrincipleValue = BigDecimal.ZERO;
		private BigDecimal principleValueBCCY = BigDecimal.ZERO;
		private BigDecimal uncoveredPrincipleAndInterestValue = BigDecimal.ZERO;
		private BigDecimal principleAndInterestValueBCCY = BigDecimal.ZERO;
		private BigDecimal uncoveredBSOutstandingValue = BigDecimal.ZERO;
		private BigDecimal bsOutstandingValueBCCY = BigDecimal.ZERO;
		private BigDecimal uncoveredOutstandingValue = BigDecimal.ZERO;
		private BigDecimal outstandingValueBCCY = BigDecimal.ZERO;

		public LoanValues(LoanAllocationResult allocationLoan) {
			uncoveredRiskValueBCCY = allocationLoan.getUncoveredRiskValueBCCY();
			uncoveredPrincipleValue = allocationLoan.getUncoveredPrincipleValue();
			principleValueBCCY = allocationLoan.getPrincipleValueBCCY();
			uncoveredPrincipleAndInterestValue = allocationLoan.getUncoveredPrincipleAndInterestValue();
			principleAndInterestValueBCCY = allocationLoan.getPrincipleAndInterestValueBCCY();
			uncoveredBSOutstandingValue = allocationLoan.getUncoveredBSOutstandingValue();
			bsOutstandingValueBCCY = allocationLoan.getBSOutStandingValueBCCY();
			uncoveredOutstandingValue = allocationLoan.getUncoveredOutstandingValue();
			outstandingValueBCCY = allocationLoan.getOutstandingValueBCCY();
		}

		/**
		 * Adds another instance field by field, mutating this one. The null-safe helper is used
		 * because a field may hold a null copied from the loan.
		 */
		public void add(LoanValues values) {
			uncoveredRiskValueBCCY = NullSafeBigDecimalMethod.add(uncoveredRiskValueBCCY, values.uncoveredRiskValueBCCY);
			uncoveredPrincipleValue = NullSafeBigDecimalMethod.add(uncoveredPrincipleValue, values.uncoveredPrincipleValue);
			principleValueBCCY = NullSafeBigDecimalMethod.add(principleValueBCCY, values.principleValueBCCY);
			uncoveredPrincipleAndInterestValue = NullSafeBigDecimalMethod.add(uncoveredPrincipleAndInterestValue,
					values.uncoveredPrincipleAndInterestValue);
			principleAndInterestValueBCCY = NullSafeBigDecimalMethod.add(principleAndInterestValueBCCY, values.principleAndInterestValueBCCY);

			uncoveredBSOutstandingValue = NullSafeBigDecimalMethod.add(uncoveredBSOutstandingValue, values.uncoveredBSOutstandingValue);
			bsOutstandingValueBCCY = NullSafeBigDecimalMethod.add(bsOutstandingValueBCCY, values.bsOutstandingValueBCCY);
			uncoveredOutstandingValue = NullSafeBigDecimalMethod.add(uncoveredOutstandingValue, values.uncoveredOutstandingValue);
			outstandingValueBCCY = NullSafeBigDecimalMethod.add(outstandingValueBCCY, values.outstandingValueBCCY);

		}

		public BigDecimal getUncoveredRiskValueBCCY() {
			return uncoveredRiskValueBCCY;
		}

		public BigDecimal getUncoveredPrincipleValue() {
			return uncoveredPrincipleValue;
		}

		public BigDecimal getPrincipleValueBCCY() {
			return principleValueBCCY;
		}

		public BigDecimal getUncoveredPrincipleAndInterestValue() {
			return uncoveredPrincipleAndInterestValue;
		}

		public BigDecimal getPrincipleAndInterestValueBCCY() {
			return principleAndInterestValueBCCY;
		}

		public BigDecimal getUncoveredBSOutstandingValue() {
			return uncoveredBSOutstandingValue;
		}

		public BigDecimal getBsOutstandingValueBCCY() {
			return bsOutstandingValueBCCY;
		}

		public BigDecimal getUncoveredOutstandingValue() {
			return uncoveredOutstandingValue;
		}

		public BigDecimal getOutstandingValueBCCY() {
			return outstandingValueBCCY;
		}
	}

	/**
	 * Builds a map from collateral ID to the summed LoanValues of every not-ready link on the
	 * asset with that ID. Only IDs seen on at least two links are kept. For example, links A(X,
	 * L1), B(X, L2) and C(Y, L3) give {X: L1+L2}, and Y is dropped.
	 */
	private Map<String, LoanValues> getGroupValues(Node assetNode) {
		Map<String, LoanValues> groupValues = Maps.newHashMap();
		Set<String> groups = Sets.newHashSet();

		Iterable<Edge> links = allocationGraph.getEachNotReadyLinkEdgeByNode(assetNode);
		for (Edge linkEdge : links) {
			if (!(linkEdge.getAttribute("graphElementData") instanceof LoanAssetAllocationResult)) {
				continue;
			}
			LoanAssetAllocationResult allocationLink = (LoanAssetAllocationResult) linkEdge.getAttribute("graphElementData");
			// Links without a collateral ID or a loan cannot be grouped or valued, so they are
			// ignored here and again in getSumValue.
			if (allocationLink.getCollateralID() == null || !isNotReady(allocationLink) || allocationLink.getAllocationLoan() == null) {
				continue;
			}
			LoanValues sumValue = new LoanValues(allocationLink.getAllocationLoan());

			// On a repeat ID the new loan's values absorb the running total before replacing it.
			// The ID is recorded in groups, which marks it as a real group.
			if (groupValues.containsKey(allocationLink.getCollateralID())) {
				sumValue.add(groupValues.get(allocationLink.getCollateralID()));
				groups.add(allocationLink.getCollateralID());
			}
			groupValues.put(allocationLink.getCollateralID(), sumValue);
		}

		// Remove groups which contains only one not ready link
		Map<String, LoanValues> resultGroupValues = Maps.newHashMap(groupValues);
		for (String collId : groupValues.keySet()) {
			if (!groups.contains(collId))
				resultGroupValues.remove(collId);
		}

		return resultGroupValues;
	}

	/**
	 * For each counted link, the need is the smallest of the link's free nominal value, the loan's
	 * uncovered amount, and the loan's total amount times the limit percentage. The ceiling type
	 * chooses which amount pair is used. That minimum is divided by the syndicate percentage, and
	 * the results are summed.
	 */
	private BigDecimal getSumValue(Node assetNode, Map<String, LoanValues> groupValues) {
		BigDecimal sumValue = BigDecimal.ZERO;
		Iterable<Edge> links = allocationGraph.getEachNotReadyLinkEdgeByNode(assetNode);
		// we need to sort these links in such way, that we are checking first
		// link per loan/collateral with most
		// sufficient limitation
		links = sortLinksByLimitToLoanDesc(links);

		// Tracks groups already counted, so each collateral group adds its summed values once, on
		// its first link in sorted order.
		Set<String> groups = Sets.newHashSet();
		for (Edge linkEdge : links) {
			if (!(linkEdge.getAttribute("graphElementData") instanceof LoanAssetAllocationResult)) {
				continue;
			}
			LoanAssetAllocationResult allocationLink = (LoanAssetAllocationResult) linkEdge.getAttribute("graphElementData");
			if (!isNotReady(allocationLink) || allocationLink.getCollateralID() == null || allocationLink.getAllocationLoan() == null) {
				continue;
			}
			LoanValues loanValues = new LoanValues(allocationLink.getAllocationLoan());

			if (groupValues.containsKey(allocationLink.getCollateralID())) {
				if (groups.contains(allocationLink.getCollateralID())) {
					continue;
				} else {
					// The group's combined values stand in for the single loan, and later links of
					// the same group are skipped. This makes the sort order decide which link's
					// free nominal value, limit percentage and ceiling type apply to the whole
					// group.
					loanValues = groupValues.get(allocationLink.getCollateralID());
					groups.add(allocationLink.getCollateralID());
				}
			}
			BigDecimal minValue = null;
			BigDecimal freeNominalValue;
			// A missing free nominal value becomes zero, which makes this link's minimum zero or
			// less.
			freeNominalValue = allocationLink.getFreeNominalValue() == null ? BigDecimal.ZERO : allocationLink.getFreeNominalValue();
			if ("PRI".equals(allocationLink.getCeillingType())) {
				// Example for PRI: free nominal 100, uncovered principle 80, and a product of
				// principle and limit percentage of 60 give a minimum of 60.
				minValue = NullSafeBigDecimalMethod.min(new BigDecimal[] { freeNominalValue, loanValues.getUncoveredPrincipleValue(),
						NullSafeBigDecimalMethod.multiple(loanValues.getPrincipleValueBCCY(), allocationLink.getLimitPercentage()) });
			} else if ("PRIINT".equals(allocationLink.getCeillingType())) {
				minValue = NullSafeBigDecimalMethod.min(new BigDecimal[] { freeNominalValue, loanValues.getUncoveredPrincipleAndInterestValue(),
						NullSafeBigDecimalMethod.multiple(loanValues.getPrincipleAndInterestValueBCCY(), allocationLink.getLimitPercentage()) });
			} else if ("BS".equals(allocationLink.getCeillingType())) {
				minValue = NullSafeBigDecimalMethod.min(new BigDecimal[] { freeNominalValue, loanValues.getUncoveredBSOutstandingValue(),
						NullSafeBigDecimalMethod.multiple(loanValues.getBsOutstandingValueBCCY(), allocationLink.getLimitPercentage()) });
			} else if ("FS".equals(allocationLink.getCeillingType())) {
				minValue = NullSafeBigDecimalMethod.min(new BigDecimal[] { freeNominalValue, loanValues.getUncoveredOutstandingValue(),
						NullSafeBigDecimalMethod.multiple(loanValues.getOutstandingValueBCCY(), allocationLink.getLimitPercentage()) });
			} else {
				// An unrecognised or null ceiling type uses only the free nominal value and the
				// uncovered risk value, with no percentage limit.
				minValue = NullSafeBigDecimalMethod.min(new BigDecimal[] { freeNominalValue, loanValues.getUncoveredRiskValueBCCY() });
			}
			minValue = NullSafeBigDecimalMethod.divideWithNullHandling(minValue, allocationLink.getSyndicateCSPercentage());
			sumValue = sumValue.add(minValue);
		}

		return sumValue;
	}

}
