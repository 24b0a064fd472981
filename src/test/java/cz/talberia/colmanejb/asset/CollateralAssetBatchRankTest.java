/*
 * Saves five collaterals of one asset from a table of state, effectiveness date and seal date, and
 * calls refreshRank on the reloaded asset. It then compares each collateral's rank with the value
 * expected for its ID.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class CollateralAssetBatchRankTest {

    @Test
    public void activePledgesRankByEffectivenessSharingEqualDatesThenInactiveOnesBySealDate() throws Exception {
        CollateralAssetBatchRank bean = ContainerTestSupport.lookup("CollateralAssetBatchRank", CollateralAssetBatchRank.class);
        CrudManager crud = ContainerTestSupport.crud();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        CollateralAsset asset = crud.save(new FinancialGuaranteeAsset(), ContainerTestSupport.systemContext());
        // state, effectiveness date, seal date -> expected rank
        String[][] rows = {{"activated", "2021-03-01", null, "2"}, {"activated", "2020-01-01", null, "1"},
                {"activated", "2020-01-01", null, "1"}, {"modeled", null, "2019-05-01", "3"}, {"modeled", null, null, null}};
        // Ranks are keyed by saved ID because the asset's collaterals come back as a set with no
        // row order. The two activated rows with the earlier effectiveness date share rank 1, and
        // the later one gets 2. The modeled row with a seal date follows with 3, and the row with
        // neither date stays unranked.
        Map<Long, String> expected = new HashMap<>();
        for (String[] row : rows) {
            Collateral collateral = new Collateral();
            collateral.setState(row[0]);
            collateral.setEffectivenessDate(row[1] == null ? null : day.parse(row[1]));
            collateral.setSealDate(row[2] == null ? null : day.parse(row[2]));
            ContainerTestSupport.with(collateral, "collateralAsset", asset);
            expected.put(crud.save(collateral, ContainerTestSupport.systemContext()).getId(), row[3]);
        }

        CollateralAsset ranked = bean.refreshRank(crud.find(CollateralAsset.class, asset.getId()));

        assertEquals(5, ranked.getCollaterals().size());
        for (Collateral collateral : ranked.getCollaterals()) {
            String rank = expected.get(collateral.getId());
            // A null expected rank means the collateral must have no rank.
            if (rank == null) {
                assertNull(collateral.getRank());
            } else {
                // BigDecimal equals compares scale too, so the rank must come back with no
                // decimals.
                assertEquals(new BigDecimal(rank), collateral.getRank());
            }
        }
    }
}
