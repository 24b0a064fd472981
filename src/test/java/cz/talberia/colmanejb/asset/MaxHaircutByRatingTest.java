/*
 * Checks the rating reduction that getTempReductionCorr of the CollateralAssetBatchHairCut bean
 * returns for bills of exchange built in memory and never saved. Each bill gets subtype settings
 * with a not-fixed valuation and rating haircut "RATING", one collateral, and one aval per listed
 * rating. An aval's partner gets a client rating dated now unless its rating is null. The expected
 * values are: C and A give 0, B and C give 0.2, X9 gives 1, a lone unrated aval gives 0, and
 * unrated then B gives 0.2.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman.model.partner.FscsClientRating;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanejb.ContainerTestSupport;

/** The rating haircut of a bill of exchange: the seeded maxHaircutByRating rule rates each aval, the best one counts. */
public class MaxHaircutByRatingTest {

    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    private static BillOfExchangeAsset billWithAvalsRated(String... ratings) {
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setNotFixedValuation(true);
        settings.setApplyRatingHaircutCut("RATING");
        BillOfExchangeAsset bill = new BillOfExchangeAsset();
        bill.setCollateralTypeSettings(settings);
        bill.getCollaterals().add(new Collateral());
        // LinkedHashSet keeps insertion order, so avals are iterated in the order the ratings are
        // given, which the null-then-"B" case depends on.
        bill.setAvals(new LinkedHashSet<>());
        int order = 0;
        for (String rating : ratings) {
            Partner partner = new Partner();
            // Post-increment gives names "Aval 0", "Aval 1", and so on, distinct for each aval.
            partner.setUnifiedName("Aval " + order++);
            // A null rating leaves the partner without any client rating.
            if (rating != null) {
                FscsClientRating clientRating = new FscsClientRating();
                clientRating.setClientRating(rating);
                clientRating.setRatingDate(new Date());
                partner.setFscsClientRating(clientRating);
            }
            BoeAval aval = new BoeAval();
            aval.setPartner(partner);
            bill.getAvals().add(aval);
        }
        return bill;
    }

    @Test
    public void theBestRatedAvalGivesTheReductionAndUnratedAvalsNone() throws Exception {
        CollateralAssetBatchHairCut bean = ContainerTestSupport.lookup("CollateralAssetBatchHairCut", CollateralAssetBatchHairCut.class);

        // With avals rated "C" and "A" the expected reduction is 0.
        assertEquals(0, BigDecimal.ZERO.compareTo(bean.getTempReductionCorr(billWithAvalsRated("C", "A"), true)));
        assertEquals(0, new BigDecimal("0.2").compareTo(bean.getTempReductionCorr(billWithAvalsRated("B", "C"), true)));
        // An unrecognized rating "X9" is expected to give a reduction of 1.
        assertEquals(0, BigDecimal.ONE.compareTo(bean.getTempReductionCorr(billWithAvalsRated("X9"), true)));
        // The cast makes the varargs call pass a one-element array holding null, not a null array,
        // so one unrated aval is built.
        assertEquals(0, BigDecimal.ZERO.compareTo(bean.getTempReductionCorr(billWithAvalsRated((String) null), true)));
        // an unrated first aval gives way to a rated one
        assertEquals(0, new BigDecimal("0.2").compareTo(bean.getTempReductionCorr(billWithAvalsRated(null, "B"), true)));
    }
}
