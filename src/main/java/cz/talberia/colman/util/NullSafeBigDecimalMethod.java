package cz.talberia.colman.util;

import hu.appello.webdp.util.ApplicationProperties;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * BigDecimal arithmetic that accepts nulls.
 * <ul>
 * <li>add and subtract take a null operand as zero and never return null;</li>
 * <li>multiple, divide and the rounding methods return null when an operand is null;</li>
 * <li>min and max skip null values and return null only when all are null;</li>
 * <li>divisions run with 34 significant digits and return the given fallback (or the dividend,
 * or zero, as each method says) for a null or zero divisor.</li>
 * </ul>
 */
public final class NullSafeBigDecimalMethod {

	public static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	private static final MathContext DIVISION = MathContext.DECIMAL128;

	private NullSafeBigDecimalMethod() {
	}

	private static BigDecimal zeroIfNull(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	private static boolean isNullOrZero(BigDecimal value) {
		return value == null || value.signum() == 0;
	}

	/** a + b, a null operand counting as zero. */
	public static BigDecimal add(BigDecimal a, BigDecimal b) {
		return zeroIfNull(a).add(zeroIfNull(b));
	}

	/** a - b, a null operand counting as zero. */
	public static BigDecimal subtract(BigDecimal a, BigDecimal b) {
		return zeroIfNull(a).subtract(zeroIfNull(b));
	}

	/** a * b, or null when either is null. */
	public static BigDecimal multiple(BigDecimal a, BigDecimal b) {
		if (a == null || b == null) {
			return null;
		}
		return a.multiply(b);
	}

	/** a * b rounded half up to the given number of decimal places, or null when either is null. */
	public static BigDecimal multiple(BigDecimal a, BigDecimal b, int scale) {
		BigDecimal result = multiple(a, b);
		return result == null ? null : result.setScale(scale, RoundingMode.HALF_UP);
	}

	/** a / b, or null when either is null or b is zero. */
	public static BigDecimal divide(BigDecimal a, BigDecimal b) {
		if (a == null || isNullOrZero(b)) {
			return null;
		}
		return a.divide(b, DIVISION);
	}

	/** a / b; the dividend unchanged when the divisor is null or zero. */
	public static BigDecimal divideWithNullHandling(BigDecimal a, BigDecimal b) {
		if (a == null || isNullOrZero(b)) {
			return a;
		}
		return a.divide(b, DIVISION);
	}

	/** a / b; the fallback when either is null or the divisor is zero. */
	public static BigDecimal divideWithNullHandling(BigDecimal a, BigDecimal b, BigDecimal fallback) {
		if (a == null || isNullOrZero(b)) {
			return fallback;
		}
		return a.divide(b, DIVISION);
	}

	/** a / b * 100; zero when either is null or b is zero, as its callers compare and round it. */
	public static BigDecimal divideAndMultiple100(BigDecimal a, BigDecimal b) {
		BigDecimal result = divide(a, b);
		return result == null ? BigDecimal.ZERO : result.multiply(HUNDRED);
	}

	/** part / whole * 100; zero when either is null or the whole is zero. */
	public static BigDecimal getPercentage(BigDecimal part, BigDecimal whole) {
		return divideAndMultiple100(part, whole);
	}

	/** The smallest of the non-null values, or null when there is none. */
	public static BigDecimal min(BigDecimal... values) {
		BigDecimal result = null;
		if (values != null) {
			for (BigDecimal value : values) {
				if (value != null && (result == null || value.compareTo(result) < 0)) {
					result = value;
				}
			}
		}
		return result;
	}

	/** The largest of the non-null values, or null when there is none. */
	public static BigDecimal max(BigDecimal... values) {
		BigDecimal result = null;
		if (values != null) {
			for (BigDecimal value : values) {
				if (value != null && (result == null || value.compareTo(result) > 0)) {
					result = value;
				}
			}
		}
		return result;
	}

	public static BigDecimal roundToWhole(BigDecimal value) {
		return round(value, 0, RoundingMode.HALF_UP);
	}

	public static BigDecimal roundTo2Digits(BigDecimal value) {
		return round(value, 2, RoundingMode.HALF_UP);
	}

	public static BigDecimal roundTo2Digits(BigDecimal value, RoundingMode roundingMode) {
		return round(value, 2, roundingMode);
	}

	public static BigDecimal roundTo4Digits(BigDecimal value) {
		return round(value, 4, RoundingMode.HALF_UP);
	}

	public static BigDecimal roundTo6Digits(BigDecimal value) {
		return round(value, 6, RoundingMode.HALF_UP);
	}

	private static BigDecimal round(BigDecimal value, int scale, RoundingMode roundingMode) {
		return value == null ? null : value.setScale(scale, roundingMode);
	}

	/**
	 * @return the value as a BigDecimal: a BigDecimal as it is, another number or a text (with a
	 *         dot or comma as decimal separator) converted; null for null or an empty text
	 */
	public static BigDecimal parse(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		String text = value.toString().trim().replace(" ", "").replace(',', '.');
		return text.isEmpty() ? null : new BigDecimal(text);
	}

	/**
	 * @return the value with grouping of thousands and all its decimal places, with the separators
	 *         of the settings (decimal_separator, grouping_separator); an empty text for null
	 */
	public static String format(BigDecimal value) {
		if (value == null) {
			return "";
		}
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(separator("decimal_separator", ','));
		symbols.setGroupingSeparator(separator("grouping_separator", ' '));
		DecimalFormat format = new DecimalFormat("#,##0", symbols);
		format.setMinimumFractionDigits(Math.max(value.scale(), 0));
		format.setMaximumFractionDigits(Math.max(value.scale(), 0));
		return format.format(value);
	}

	private static char separator(String key, char defaultValue) {
		String value = ApplicationProperties.getProperty(key);
		return value == null || value.isEmpty() ? defaultValue : value.charAt(0);
	}
}
