/*
 * Builds an unsaved guarantee asset holding one EUR third-party pledge and runs
 * refreshConnectedEntities on it. It then checks the base-currency amounts written back onto that
 * same pledge object.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colmanejb.ContainerTestSupport;

public class CollateralAssetBatchConnectedEntitiesTest {

    @Test
    public void thirdPartyPledgeLimitsAreRecalculatedInTheBaseCurrency() throws Exception {
        CollateralAssetBatchConnectedEntities bean = ContainerTestSupport.lookup("CollateralAssetBatchConnectedEntities",
                CollateralAssetBatchConnectedEntities.class);
        ThirdPartyPledge pledge = new ThirdPartyPledge();
        pledge.setCurrency("EUR");
        pledge.setLimitFixedAmount(new BigDecimal("1000"));
        pledge.setReducedLimitFixedAmount(new BigDecimal("400"));
        GuaranteeAsset asset = new GuaranteeAsset();
        // A HashSet copy, rather than the immutable singleton, gives the asset a modifiable
        // collection.
        ContainerTestSupport.with(asset, "thirdPartyPledges", new java.util.HashSet<>(Collections.singleton(pledge)));

        bean.refreshConnectedEntities(asset, true);

        // the shipped rate of EUR is 25 CZK, and CZK is the base currency
        assertEquals(0, new BigDecimal("25000").compareTo(pledge.getLimitFixedAmountBCCY()));
        // 400 EUR × 25 = 10000 CZK, just as 1000 × 25 gave 25000 above. Both amounts are read from
        // the pledge itself, so the bean must update it in place.
        assertEquals(0, new BigDecimal("10000").compareTo(pledge.getReducedlimitFixedAmountBCCY()));
    }
}
