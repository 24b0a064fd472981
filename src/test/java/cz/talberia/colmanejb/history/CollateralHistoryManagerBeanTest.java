/*
 * Checks that CollateralHistoryManager.createCollateralHistory writes one history row for a saved
 * collateral. The row carries the transition key of a modification and a target description built
 * from the collateral's description and the given note.
 */
package cz.talberia.colmanejb.history;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.CollateralAssetHistoryItem.TransitionsForHistory;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.history.CollateralHistory;
import cz.talberia.colmanapi.history.CollateralHistoryManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class CollateralHistoryManagerBeanTest {

    @Test
    public void historyRowNamesTheCollateralAndTheChange() throws Exception {
        CollateralHistoryManager bean = ContainerTestSupport.lookup("CollateralHistoryManagerBean", CollateralHistoryManager.class);
        Collateral collateral = new Collateral();
        ContainerTestSupport.with(collateral, "description", "T1 pledge of flat A");
        collateral = ContainerTestSupport.crud().save(collateral, ContainerTestSupport.systemContext());

        bean.createCollateralHistory(collateral, TransitionsForHistory.MODIFY, "moved", ContainerTestSupport.systemContext());

        // Rows are filtered by target id, transition key and a description ending in the note, so
        // rows of other transitions are not counted.
        List<CollateralHistory> rows = ContainerTestSupport.crud().runJPQLQuery(
                "select h from CollateralHistory h where h.targetId = ?1 and h.transition = ?2 and h.targetDescription like ?3",
                CollateralHistory.class, collateral.getId(), "cscollateral/entityModifiedOperationForHistory", "%moved");
        assertEquals(1, rows.size());
        // Trace: the description "T1 pledge of flat A", then ": ", then the note "moved".
        assertEquals("T1 pledge of flat A: moved", rows.get(0).getTargetDescription());
    }
}
