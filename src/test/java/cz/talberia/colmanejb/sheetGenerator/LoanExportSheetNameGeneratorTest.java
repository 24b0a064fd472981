/*
 * Checks that LoanExportSheetNameGenerator, looked up from the container, counts its naming
 * symbols like lowercase spreadsheet column letters.
 */
package cz.talberia.colmanejb.sheetGenerator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cz.talberia.colmanejb.ContainerTestSupport;

public class LoanExportSheetNameGeneratorTest {

    /**
     * Resets first, since the same generator is reused for every count.
     */
    private static String symbolAfter(LoanExportSheetNameGenerator generator, int increases) {
        generator.reset();
        for (int i = 0; i < increases; i++) {
            generator.increase();
        }
        return generator.getExportSheetNamingSymbol();
    }

    @Test
    public void symbolsCountLikeColumnLetters() throws Exception {
        LoanExportSheetNameGenerator generator = ContainerTestSupport.lookup("LoanExportSheetNameGenerator",
                LoanExportSheetNameGenerator.class);
        // 0 gives a and 25 gives z. Then aa to az take 26 to 51, so 52 is ba, and after all 676
        // two-letter symbols 702 is aaa.
        assertEquals("a", symbolAfter(generator, 0));
        assertEquals("z", symbolAfter(generator, 25));
        assertEquals("aa", symbolAfter(generator, 26));
        assertEquals("ba", symbolAfter(generator, 52));
        assertEquals("aaa", symbolAfter(generator, 26 + 26 * 26));
    }
}
