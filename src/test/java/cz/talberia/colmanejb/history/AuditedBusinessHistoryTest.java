package cz.talberia.colmanejb.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.history.CollateralHistory;
import cz.talberia.colmanejb.ContainerTestSupport;

/**
 * The history interceptor writes the business history that an entity's @AuditedBusinessHistory names, and ties
 * each record to the entity's Envers revisions.
 */
public class AuditedBusinessHistoryTest {

    @Test
    public void savingAndChangingACollateralWritesItsHistoryAlongItsRevisions() throws Exception {
        Collateral collateral = ContainerTestSupport.crud().save(
                ContainerTestSupport.with(new Collateral(), "description", "K2 zástava A"), ContainerTestSupport.systemContext());
        ContainerTestSupport.crud().save(ContainerTestSupport.with(collateral, "description", "K2 zástava B"),
                ContainerTestSupport.systemContext(), true, false);

        List<CollateralHistory> rows = ContainerTestSupport.crud().runJPQLQuery(
                "select h from CollateralHistory h where h.entity.id = ? order by h.id", CollateralHistory.class, collateral.getId());
        assertEquals(2, rows.size());
        assertEquals("cscollateral/entityCreateOperationForHistory", rows.get(0).getTransition());
        assertEquals("cscollateral/entityModifiedOperationForHistory", rows.get(1).getTransition());
        assertNotNull(rows.get(0).getCurrentRevision());
        // the change points back at the revision that created the collateral
        assertEquals(rows.get(0).getCurrentRevision(), rows.get(1).getPreviousRevision());
    }
}
