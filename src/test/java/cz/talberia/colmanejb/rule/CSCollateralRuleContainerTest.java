/*
 * Checks the rule container's two static validations: ownership share fractions, and the modulo 11
 * check of account numbers.
 */
package cz.talberia.colmanejb.rule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CSCollateralRuleContainerTest {

    @Test
    public void aShareIsAFractionAboveZeroAndAtMostOne() {
        assertTrue(CSCollateralRuleContainer.isValidFraction("1/2"));
        // A fraction equal to one is valid; 3/2, a zero numerator or denominator, negative signs,
        // three parts and letters are not.
        assertTrue(CSCollateralRuleContainer.isValidFraction("3/3"));
        assertFalse(CSCollateralRuleContainer.isValidFraction("3/2"));
        assertFalse(CSCollateralRuleContainer.isValidFraction("0/3"));
        assertFalse(CSCollateralRuleContainer.isValidFraction("1/0"));
        assertFalse(CSCollateralRuleContainer.isValidFraction("-1/-2"));
        assertFalse(CSCollateralRuleContainer.isValidFraction("1/2/3"));
        assertFalse(CSCollateralRuleContainer.isValidFraction("a/2"));
    }

    @Test
    public void accountNumbersPassTheModulo11CheckRightAligned() {
        // Null passes the check.
        assertTrue(CSCollateralRuleContainer.modulo11Check(null));
        assertTrue(CSCollateralRuleContainer.modulo11Check("19"));
        // Leading zeros do not change the result, so the digits count from the right; 18 and 91
        // both fail, so digit position matters.
        assertTrue(CSCollateralRuleContainer.modulo11Check("0000000019"));
        assertTrue(CSCollateralRuleContainer.modulo11Check("990000000019"));
        assertFalse(CSCollateralRuleContainer.modulo11Check("18"));
        assertFalse(CSCollateralRuleContainer.modulo11Check("91"));
    }
}
