/*
 * Checks that a functional unit, once given its defaults and saved, gets a
 * CollateralFunctionalUnit collateral in state "modeled" from createCollateralByAsset. The test
 * puts the system context on the thread-local first. It gives the unit stored empty subtype
 * settings and lets DefaultValueManagerBean fill in the defaults. It then saves the unit and asks
 * the asset manager for its collateral.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralFunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colmanapi.DefaultValueManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

/** A new asset takes its default values, and its collateral is created of the kind the asset's default names. */
public class NewAssetCollateralDefaultsTest {

    @Test
    public void functionalUnitGetsAFunctionalUnitCollateral() throws Exception {
        // The context is set on this thread before any bean call, and this test does not clear it
        // afterwards.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId("P18-DEF-FU");
        unit.setCurrency("CZK");
        // The settings are saved first, so the unit refers to a stored entity when it is saved.
        unit.setCollateralTypeSettings(ContainerTestSupport.crud().save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        ContainerTestSupport.lookup("DefaultValueManagerBean", DefaultValueManager.class).setDefaultValues(unit);
        // Reassigned to the stored unit, which is what the collateral is created from.
        unit = ContainerTestSupport.crud().save(unit, ContainerTestSupport.systemContext());

        Collateral collateral = ContainerTestSupport.lookup("CollateralAssetManagerBean", CollateralAssetManager.class)
                .createCollateralByAsset(unit, null);

        // The collateral descriptor id comes from the defaults set above, not from anything set by
        // the test.
        assertEquals("cscollateral/CollateralFunctionalUnit", unit.getCollateralDescriptorId());
        assertEquals(CollateralFunctionalUnit.class, collateral.getClass());
        assertEquals("modeled", collateral.getState());
    }
}
