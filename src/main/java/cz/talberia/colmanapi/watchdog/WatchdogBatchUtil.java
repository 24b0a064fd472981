package cz.talberia.colmanapi.watchdog;

import cz.talberia.colman.model.collateralsandassets.Collateral;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the cadastre watchdog batches.
 */
public final class WatchdogBatchUtil {

    /**
     * A registration number (IČO) written in an organization name: an optional "IČ"/"IČO"/"ICO"
     * label and eight digits, possibly in groups.
     */
    private static final Pattern REGISTRATION_NUMBER = Pattern.compile(
            "[,;(]?\\s*(?:I[ČC]O?\\s*[:.]?\\s*)?(\\d{3}\\s?\\d{2}\\s?\\d{3})\\s*\\)?", Pattern.CASE_INSENSITIVE);

    private WatchdogBatchUtil() {
    }

    public static boolean isApprovedCollateral(Collateral collateral) {
        return collateral != null && Collateral.States.APPROVED.getText().equals(collateral.getState());
    }

    /** Activated, preactivated or approved. */
    public static boolean isActiveOrApprovedCollateral(Collateral collateral) {
        return collateral != null && (Collateral.States.ACTIVATED.getText().equals(collateral.getState())
                || Collateral.States.PREACTIVATED.getText().equals(collateral.getState())
                || isApprovedCollateral(collateral));
    }

    /** The eight-digit registration number written in the name, or null when there is none. */
    public static String getRegistrationNumberFromOrgName(String orgName) {
        if (orgName == null) {
            return null;
        }
        Matcher matcher = REGISTRATION_NUMBER.matcher(orgName);
        return matcher.find() ? matcher.group(1).replaceAll("\\s", "") : null;
    }

    /** The name without its registration number, trimmed; null stays null. */
    public static String getOrgNameWithoutRegistrationNumber(String orgName) {
        if (orgName == null) {
            return null;
        }
        return REGISTRATION_NUMBER.matcher(orgName).replaceAll("").replaceAll("\\s{2,}", " ").trim();
    }
}
