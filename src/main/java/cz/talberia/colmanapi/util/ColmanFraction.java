/*
 * Exact rational arithmetic on BigInteger values. Every arithmetic method builds its result
 * through the constructor, which is the only place that normalizes, so each instance is reduced
 * and its sign sits in the numerator. Because of this, equals and hashCode can compare the fields
 * directly, and compareTo can cross-multiply without flipping signs. Instances are immutable, and
 * ZERO and ONE are shared.
 */
package cz.talberia.colmanapi.util;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * An exact fraction of arbitrary-size integers (co-ownership and pledge shares), always kept in
 * lowest terms with a positive denominator.
 */
public final class ColmanFraction implements Comparable<ColmanFraction>, Serializable {

    private static final long serialVersionUID = 1L;

    public static final ColmanFraction ZERO = new ColmanFraction(BigInteger.ZERO, BigInteger.ONE);
    public static final ColmanFraction ONE = new ColmanFraction(BigInteger.ONE, BigInteger.ONE);

    private final BigInteger numerator;
    private final BigInteger denominator;

    /** Throws ArithmeticException for a zero denominator. */
    public ColmanFraction(BigInteger numerator, BigInteger denominator) {
        if (denominator.signum() == 0) {
            throw new ArithmeticException("zero denominator");
        }
        // Moving the sign to the numerator keeps the denominator positive: 4 / -6 becomes -4 / 6.
        if (denominator.signum() < 0) {
            numerator = numerator.negate();
            denominator = denominator.negate();
        }
        // BigInteger.gcd is never negative, and with a nonzero denominator it is never zero. So -4
        // / 6 is divided by 2 to give -2 / 3, and 0 / 5 becomes 0 / 1.
        BigInteger gcd = numerator.gcd(denominator);
        if (gcd.signum() != 0 && !gcd.equals(BigInteger.ONE)) {
            numerator = numerator.divide(gcd);
            denominator = denominator.divide(gcd);
        }
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public BigInteger getNumerator() {
        return numerator;
    }

    public BigInteger getDenominator() {
        return denominator;
    }

    public ColmanFraction add(ColmanFraction other) {
        return new ColmanFraction(numerator.multiply(other.denominator).add(other.numerator.multiply(denominator)),
                denominator.multiply(other.denominator));
    }

    public ColmanFraction subtract(ColmanFraction other) {
        return add(new ColmanFraction(other.numerator.negate(), other.denominator));
    }

    public ColmanFraction multiply(ColmanFraction other) {
        return new ColmanFraction(numerator.multiply(other.numerator), denominator.multiply(other.denominator));
    }

    /** Throws ArithmeticException when {@code other} is zero. */
    public ColmanFraction divide(ColmanFraction other) {
        // A zero divisor has numerator 0, which makes the new denominator 0, so the constructor
        // throws.
        return new ColmanFraction(numerator.multiply(other.denominator), denominator.multiply(other.numerator));
    }

    @Override
    public int compareTo(ColmanFraction other) {
        // Both denominators are positive, so cross-multiplying keeps the order: 1/2 against 2/3
        // compares 3 with 4.
        return numerator.multiply(other.denominator).compareTo(other.numerator.multiply(denominator));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ColmanFraction)) {
            return false;
        }
        ColmanFraction other = (ColmanFraction) obj;
        // Comparing fields is enough because equal values share one reduced form: 2/4 is stored as
        // 1/2. This keeps equals consistent with compareTo.
        return numerator.equals(other.numerator) && denominator.equals(other.denominator);
    }

    @Override
    public int hashCode() {
        return 31 * numerator.hashCode() + denominator.hashCode();
    }

    /** "n / d"; a whole number is written without its denominator. */
    @Override
    public String toString() {
        // Six over two prints as "3", and minus two thirds as "-2 / 3".
        return denominator.equals(BigInteger.ONE) ? numerator.toString() : numerator + " / " + denominator;
    }
}
