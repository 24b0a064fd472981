/*
 * Builds unsaved guarantee assets holding collaterals in given states and checks when
 * isAssetModeling counts the asset as still modeled.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colmanejb.ContainerTestSupport;

public class CollateralAssetBatchHelperTest {

    /**
     * With no states, the asset gets an empty collateral set.
     */
    private static GuaranteeAsset assetWithCollateralsIn(String... states) {
        GuaranteeAsset asset = new GuaranteeAsset();
        Set<Collateral> collaterals = new HashSet<>();
        for (String state : states) {
            Collateral collateral = new Collateral();
            collateral.setState(state);
            collaterals.add(collateral);
        }
        asset.setCollaterals(collaterals);
        return asset;
    }

    @Test
    public void assetIsOnlyModeledWhileNoneOfItsCollateralsIsLive() throws Exception {
        CollateralAssetBatchHelper bean = ContainerTestSupport.lookup("CollateralAssetBatchHelper", CollateralAssetBatchHelper.class);
        // Modeled and approved collaterals leave the asset modeled.
        assertTrue(bean.isAssetModeling(assetWithCollateralsIn("modeled", "approved")));
        // One activated collateral ends modeling, even beside a modeled one.
        assertFalse(bean.isAssetModeling(assetWithCollateralsIn("modeled", "activated")));
        // An asset without collaterals is not counted as modeled.
        assertFalse(bean.isAssetModeling(assetWithCollateralsIn()));
    }
}
