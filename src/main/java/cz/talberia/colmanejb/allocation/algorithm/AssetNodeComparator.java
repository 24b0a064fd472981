/*
 * Orders asset nodes of an allocation graph by the AssetAllocationResult stored in each node's
 * graphElementData attribute. Each constant is one sort key; getComparator chains keys so a later
 * key only breaks ties left by earlier ones, and descending flips any comparator.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.collect.Maps;

import cz.talberia.colman.model.allocation.AssetAllocationResult;

import java.util.Comparator;
import java.util.Map;

import org.graphstream.graph.Node;

public enum AssetNodeComparator implements Comparator<Node> {

	CEILING_TYPE() {
		public int compare(Node n1, Node n2) {
			return linkComparatorByCeilingType.compare(n1, n2);
		}
	},

	/**
	 * Any null along the way makes the two nodes compare equal, so a chained comparator falls
	 * through to its next key.
	 */
	RESIDUAL_VALUE() {
		public int compare(Node n1, Node n2) {
			try {
				AssetAllocationResult r1 = (AssetAllocationResult) n1.getAttribute("graphElementData");
				AssetAllocationResult r2 = (AssetAllocationResult) n2.getAttribute("graphElementData");
				return r1.getResidualValueBCCY().compareTo(r2.getResidualValueBCCY());
			} catch (NullPointerException npe) {
				return 0;
			}
		}
	},

	/**
	 * Same null handling as RESIDUAL_VALUE, comparing the collateral asset ids instead.
	 */
	COLLATERAL_ASSET_ID() {
		public int compare(Node n1, Node n2) {
			try {
				AssetAllocationResult r1 = (AssetAllocationResult) n1.getAttribute("graphElementData");
				AssetAllocationResult r2 = (AssetAllocationResult) n2.getAttribute("graphElementData");
				return r1.getCollateralAsset().getId().compareTo(r2.getCollateralAsset().getId());
			} catch (NullPointerException npe) {
				return 0;
			}
		}
	};

	// comparing factories ------------------------------------------------------

	private static LinkComparatorByCeilingType linkComparatorByCeilingType = new LinkComparatorByCeilingType();

	/**
	 * return a comparator that compares two objects in reverse order
	 */
	public static Comparator<Node> descending(final Comparator<Node> other) {
		return new Comparator<Node>() {
			public int compare(Node n1, Node n2) {
				// Negating reverses the order; a result of 3 becomes -3.
				return -1 * other.compare(n1, n2);
			}
		};
	}

	/**
	 * compose multiple comparators (mulitLevel)
	 */
	public static Comparator<Node> getComparator(final AssetNodeComparator... multipleOptions) {
		return new Comparator<Node>() {
			public int compare(Node n1, Node n2) {
				// Keys are tried in the given order and the first non-zero result wins; with
				// CEILING_TYPE then RESIDUAL_VALUE, two BS assets are ordered by residual value.
				// If every key gives zero, or none is passed, the result is 0.
				for (AssetNodeComparator option : multipleOptions) {
					int result = option.compare(n1, n2);
					if (result != 0) {
						return result;
					}
				}
				return 0;
			}
		};
	}

	// predefined comparators ---------------------------------------------------
	private static class LinkComparatorByCeilingType implements Comparator<Node> {

		//1PRI, 2PRI-INT, 3BS, 4FS, 5vse ostatni
		private static Map<String, Integer> complianceMap = Maps.newHashMap();

		static {
			complianceMap.put("PRI", 1);
			complianceMap.put("PRIINT", 2);
			complianceMap.put("BS", 3);
			complianceMap.put("FS", 4);
			complianceMap.put("", 5);
		}

		@Override
		public int compare(Node n1, Node n2) {
			AssetAllocationResult r1 = (AssetAllocationResult) n1.getAttribute("graphElementData");
			AssetAllocationResult r2 = (AssetAllocationResult) n2.getAttribute("graphElementData");
			// A null ceiling type is treated as the empty string, which has rank 5.
			String ceilingType1 = r1.getCollateralAsset().getCeilingType() == null ? "" : r1.getCollateralAsset().getCeilingType();
			String ceilingType2 = r2.getCollateralAsset().getCeilingType() == null ? "" : r2.getCollateralAsset().getCeilingType();
			// unknown ceiling types rank with all the others
			if (!complianceMap.containsKey(ceilingType1)) {
				ceilingType1 = "";
			}
			if (!complianceMap.containsKey(ceilingType2)) {
				ceilingType2 = "";
			}
			// A lower rank sorts first; BS (3) against an unlisted type (5) gives a negative
			// result.
			return complianceMap.get(ceilingType1).compareTo(complianceMap.get(ceilingType2));
		}
	}
}
