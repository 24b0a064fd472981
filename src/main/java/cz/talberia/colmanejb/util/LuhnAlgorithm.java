package cz.talberia.colmanejb.util;

/**
 * Luhn (mod 10) check digit: {@link #generate} appends the check digit to a number,
 * {@link #isValid} checks a number that ends with one.
 */
public final class LuhnAlgorithm {

	private LuhnAlgorithm() {
	}

	/**
	 * @param number digits without the check digit, e.g. "7992739871"
	 * @return the number followed by its check digit, e.g. "79927398713"
	 */
	public static String generate(String number) {
		return number + checkDigit(number);
	}

	/**
	 * @return true when the last digit of the number is the Luhn check digit of the rest
	 */
	public static boolean isValid(String number) {
		if (number == null || number.length() < 2) {
			return false;
		}
		String body = number.substring(0, number.length() - 1);
		return Character.forDigit(checkDigit(body), 10) == number.charAt(number.length() - 1);
	}

	private static int checkDigit(String number) {
		int sum = 0;
		boolean doubled = true;
		// from the rightmost digit: every second digit, starting with the rightmost, is doubled
		for (int i = number.length() - 1; i >= 0; i--) {
			int digit = Character.digit(number.charAt(i), 10);
			if (digit < 0) {
				throw new IllegalArgumentException("Not a number: " + number);
			}
			if (doubled) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
			doubled = !doubled;
		}
		return (10 - sum % 10) % 10;
	}
}
