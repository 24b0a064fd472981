/*
 * Checks how the rollback manager backs up a saved functional unit into an ELNNV. The same unit is
 * backed up twice into one ELNNV, and the test expects a single copy. That copy has no id of its
 * own, points back to the original through its transient id, and keeps the asset id and state. Its
 * valid-valuation flag is turned to false.
 */
package cz.talberia.colmanejb.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colmanapi.documents.ELNNVRollbackManager;
import cz.talberia.colmanejb.ContainerTestSupport;

public class ELNNVRollbackManagerBeanTest {

    @Test
    public void aFunctionalUnitIsBackedUpOncePerElnnvAsAnUnsavedCopy() throws Exception {
        ELNNVRollbackManager bean = ContainerTestSupport.lookup("ELNNVRollbackManagerBean", ELNNVRollbackManager.class);
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId("T4-FU-77");
        unit.setState("activated");
        unit.setValidValuation(true);
        // Saving first gives the unit an id, which the backup copy must carry as its transient id.
        unit = ContainerTestSupport.crud().save(unit, ContainerTestSupport.systemContext());
        ELNNV elnnv = new ELNNV();

        bean.backup(elnnv, unit);
        // The second call with the same ELNNV and unit checks that a repeated backup adds no
        // second copy.
        bean.backup(elnnv, unit);

        assertEquals(1, elnnv.getBackupFunctionalUnits().size());
        FunctionalUnit copy = elnnv.getBackupFunctionalUnits().iterator().next();
        assertNull(copy.getId());
        assertEquals(unit.getId(), copy.getTransientId());
        assertEquals("T4-FU-77", copy.getAssetId());
        assertEquals("activated", copy.getState());
        assertEquals(Boolean.FALSE, copy.getValidValuation());
    }
}
