/*
 * Looks up the CollateralAssetBatchCDMRating bean once for the class and checks the level
 * getCDMRating derives from seeded rating codes.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colmanejb.ContainerTestSupport;

/** The CDM rating level of the seeded FSCS client ratings (code list CBCOL_FscsClientRating). */
public class CollateralAssetBatchCDMRatingTest {

    /**
     * Set once in setUp and shared by both tests.
     */
    private static CollateralAssetBatchCDMRating bean;

    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("CollateralAssetBatchCDMRating", CollateralAssetBatchCDMRating.class);
    }

    @Test
    public void ratingLevelIsTheLeadingDigitOfTheCodeDescription() {
        assertEquals(3, bean.getCDMRating("3A"));
        assertEquals(5, bean.getCDMRating("5C"));
    }

    @Test
    public void unknownRatingsDescriptionsWithoutADigitAndLevelsAboveEightGiveZero() {
        // A code missing from the code list yields zero rather than an error.
        assertEquals(0, bean.getCDMRating("T1_NO_SUCH_RATING"));
        assertEquals(0, bean.getCDMRating("A"));
        // A leading digit above eight also yields zero.
        assertEquals(0, bean.getCDMRating("9"));
    }
}
