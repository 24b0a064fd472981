/*
 * Builds one-line descriptions of an allocation link for tracing, showing the collateral, asset
 * and loan it joins with their current values. Each field comes from a null-guarded helper that
 * walks the link's object chain and returns null when any step is missing, which MessageFormat
 * prints as "null". Values then pass through a common formatter that renders BigDecimals at a
 * fixed scale of six.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;

public class HeuristicAlgorithmInfo {

	/**
	 * Only static members exist, and the private constructor prevents instances.
	 */
	private HeuristicAlgorithmInfo() {
	}

	/**
	 * Account information of current state of link
	 *
	 * @param allocationLink - link contain id informations
	 */
	public static String getInfo(LoanAssetAllocationResult allocationLink) {
		// The {3,number,#} and {5,number,#} patterns print ids as plain integers without grouping
		// separators, and the collateral id is turned into a String first so the default {0}
		// number format cannot add grouping to it. Rank and nominal value are read straight from
		// the link, so the link itself must not be null.
		return MessageFormat.format("Collateral[{0}] (rank: {1}, nominal value: {2}) - Asset[{3,number,#}] (residual value: {4}) - Loan[{5,number,#}] (uncovered value: {6})",
			getCollateralId(allocationLink),
			getParameter(allocationLink.getRank()),
			getParameter(allocationLink.getNominalValueBCCY()),
			getCollateralAssetId(allocationLink),
			getAssetResidualValue(allocationLink),
			getLoanId(allocationLink),
			getLoanTempUncoverValue(allocationLink));
	}

	/**
	 * Account information of current state of link with attached description
	 * to the new line
	 *
	 * @param allocationLink - link with actual IDs
	 */
	public static String getInfo(String stepName, LoanAssetAllocationResult allocationLink) {
		// Puts the step name first, two spaces before the link text, and ends with a newline so
		// successive results can be concatenated into a multi-line trace.
		return MessageFormat.format("{0}  {1}\n", stepName, getInfo(allocationLink));
	}

    /**
     * Null becomes the literal text "null"; a BigDecimal is rounded half-up to six decimals and
     * printed without exponent, e.g. 1234.5 gives "1234.500000" and 1E+3 gives "1000.000000";
     * anything else is returned unchanged for MessageFormat to format.
     */
    private static Object getParameter(Object object) {
        if (object == null) {
            return "null";
        }

        if (object instanceof BigDecimal) {
            return ((BigDecimal) object).setScale(6, RoundingMode.HALF_UP).toPlainString();
        }

        return object;
    }

    private static Object getCollateralId(LoanAssetAllocationResult allocationLink) {
        if (allocationLink.getCollateral() != null && allocationLink.getCollateral().getId() != null) {
            return String.valueOf(getParameter(allocationLink.getCollateral().getId()));
        }
        return null;
    }

    private static Object getCollateralAssetId(LoanAssetAllocationResult allocationLink) {
        if (allocationLink.getAllocationAsset() != null && allocationLink.getAllocationAsset().getCollateralAsset() != null
            && allocationLink.getAllocationAsset().getCollateralAsset().getId() != null) {
            return getParameter(allocationLink.getAllocationAsset().getCollateralAsset().getId());
        }
        return null;
    }

    private static Object getAssetResidualValue(LoanAssetAllocationResult allocationLink) {
        if (allocationLink.getAllocationAsset() != null
            && allocationLink.getAllocationAsset().getResidualValueBCCY() != null) {
            return getParameter(allocationLink.getAllocationAsset().getResidualValueBCCY());
        }
        return null;
    }

    private static Object getLoanId(LoanAssetAllocationResult allocationLink) {
        if (allocationLink.getAllocationLoan() != null && allocationLink.getAllocationLoan().getLoan() != null
            && allocationLink.getAllocationLoan().getLoan().getId() != null) {
            return getParameter(allocationLink.getAllocationLoan().getLoan().getId());
        }
        return null;
    }

    private static Object getLoanTempUncoverValue(LoanAssetAllocationResult allocationLink) {
        if (allocationLink.getAllocationLoan() != null
            && allocationLink.getAllocationLoan().getUncoveredRiskValueBCCY() != null) {
            return getParameter(allocationLink.getAllocationLoan().getUncoveredRiskValueBCCY());
        }
        return null;
    }
}
