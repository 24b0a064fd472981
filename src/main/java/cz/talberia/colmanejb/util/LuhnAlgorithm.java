package cz.talberia.colmanejb.util;

/**
 * Luhn (mod 10) check digit: {@link #generate} appends the check digit to a number.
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
