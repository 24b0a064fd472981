package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import cz.talberia.colmanejb.ContainerTestSupport;

public class CollateralAssetBatchCDMRatingTest {

    private static CollateralAssetBatchCDMRating bean;

    @BeforeClass
    public static void setUp() throws Exception {
        bean = ContainerTestSupport.lookup("CollateralAssetBatchCDMRating", CollateralAssetBatchCDMRating.class);
        ContainerTestSupport.codeElement("cscollateral", "CBCOL_FscsClientRating", "T1_R3", "3 - good", null);
        ContainerTestSupport.codeElement("cscollateral", "CBCOL_FscsClientRating", "T1_R9", "9 - default", null);
    }

    @Test
    public void ratingLevelIsTheLeadingDigitOfTheCodeDescription() {
        assertEquals(3, bean.getCDMRating("T1_R3"));
    }

    @Test
    public void unknownRatingAndLevelsAboveEightGiveZero() {
        assertEquals(0, bean.getCDMRating("T1_NO_SUCH_RATING"));
        assertEquals(0, bean.getCDMRating("T1_R9"));
    }
}
