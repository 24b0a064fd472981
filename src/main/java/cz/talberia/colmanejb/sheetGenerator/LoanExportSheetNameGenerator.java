/*
 * Produces successive lowercase labels a, b, ..., z, aa, ab, ..., zz, aaa and so on, treating
 * three chars as base-26 digits that advance like an odometer. mainCharacter is the last letter.
 * secondCharacter and firstCharacter hold NUL, and are left out of the label, until a carry first
 * reaches them. Callers read the label, call increase to advance it and call reset to return to
 * "a".
 */
package cz.talberia.colmanejb.sheetGenerator;

import javax.ejb.LocalBean;
import javax.ejb.Stateful;
import javax.ejb.StatefulTimeout;

// Held by each pooled sheet generator for its whole life, so the container never times it out.
@Stateful
@StatefulTimeout(-1)
@LocalBean
public class LoanExportSheetNameGenerator {

    private char mainCharacter = 'a';
    private char firstCharacter = '\0';
    private char secondCharacter = '\0';
    private static final char FIRST_CHAR = 'a';
    private static final char LAST_CHAR = 'z';


    /**
     * Nastavi oznaceni zpet na pocatecni hodnotu "a".
     */
    public void reset() {
        mainCharacter = FIRST_CHAR;
        firstCharacter = 0;
        secondCharacter = 0;
    }

    public String getExportSheetNamingSymbol() {

        StringBuilder result = new StringBuilder();
        if (firstCharacter != 0) {
            result.append(firstCharacter);
        }
        if (secondCharacter != 0) {
            result.append(secondCharacter);
        }
        result.append(mainCharacter);
        return result.toString();
    }

    public void increase() {
        increaseMainCharacter();
    }

    private void increaseMainCharacter() {
        mainCharacter++;
        if (mainCharacter > LAST_CHAR) {
            mainCharacter = FIRST_CHAR;
            increaseSecondCharacter();
        }
    }

    private void increaseSecondCharacter() {
        // The first carry into an unused digit sets it to 'a', not 'b', so z is followed by aa.
        if (secondCharacter == 0) {
            secondCharacter = FIRST_CHAR;
        } else {
            secondCharacter++;
            if (secondCharacter > LAST_CHAR) {
                secondCharacter = FIRST_CHAR;
                increaseFirstCharacter();
            }
        }
    }

    private void increaseFirstCharacter() {
        if (firstCharacter == 0) {
            firstCharacter = FIRST_CHAR;
        } else {
            firstCharacter++;
            if (firstCharacter > LAST_CHAR) {
                // The first digit wraps with no further carry, so after zzz the next label is aaa
                // again.
                firstCharacter = FIRST_CHAR;
            }
        }
    }
}
