/*
 * Checks that CollateralAssetHistoryManager writes an item's history under the item's asset and
 * names the item in the row. An asset and an item on it are saved, and then history is requested
 * once for the item and once for null. Exactly one row under the asset with a target other than
 * the asset itself is expected.
 */
package cz.talberia.colmanejb.history;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.CollateralAssetHistoryItem.TransitionsForHistory;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.history.CollateralAssetHistory;
import cz.talberia.colmanapi.history.CollateralAssetHistoryManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

public class CollaterealAssetHistoryManagerBeanTest {

    @Test
    public void itemHistoryIsKeptUnderItsAssetAndNamesTheItem() throws Exception {
        CollateralAssetHistoryManager bean = ContainerTestSupport.lookup("CollaterealAssetHistoryManagerBean", CollateralAssetHistoryManager.class);
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext()); // as the entry points that save items do
        CollateralAsset asset = ContainerTestSupport.crud().save(new CollateralAsset(), ContainerTestSupport.systemContext());
        CollateralAssetItem item = new CollateralAssetItem();
        item.setAsset(asset);
        item.setDescription("T6 byt 12");
        item = ContainerTestSupport.crud().save(item, ContainerTestSupport.systemContext());

        bean.createCollateralAssetHistory(item, TransitionsForHistory.MODIFY, "vymazán", ContainerTestSupport.systemContext());
        // A null item must add no row that the query below counts.
        bean.createCollateralAssetHistory(null, TransitionsForHistory.MODIFY, "nic", ContainerTestSupport.systemContext());

        // targetId <> asset id leaves out rows aimed at the asset itself, so only rows aimed at
        // something else count.
        List<CollateralAssetHistory> rows = ContainerTestSupport.crud().runJPQLQuery(
                "select h from CollateralAssetHistory h where h.entity.id = ?1 and h.targetId <> ?1", CollateralAssetHistory.class, asset.getId());
        assertEquals(1, rows.size());
        // Trace: the item's description "T6 byt 12", then ": ", then the note.
        assertEquals("T6 byt 12: vymazán", rows.get(0).getTargetDescription());
        // The row's target is the item, even though its entity is the asset.
        assertEquals(item.getId(), rows.get(0).getTargetId());
    }
}
