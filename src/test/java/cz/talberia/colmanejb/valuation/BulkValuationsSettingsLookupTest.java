/*
 * Saves one settings record with max haircut 0.65 and two functional units that use it. Then it
 * checks the asset-id map and the max-haircut map. The settings id held in a unit's pair is the
 * key that finds the haircut in the second map.
 */
package cz.talberia.colmanejb.valuation;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colmanapi.valuation.BulkValuationsUpdateManager;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.Pair;

/** The look-ups of a bulk valuation upload: unit and settings ids by asset id, max haircuts by settings id. */
public class BulkValuationsSettingsLookupTest {

    @Test
    public void unitsAndMaxHaircutsAreFoundByTheirSettingsId() throws Exception {
        BulkValuationsUpdateManager bean = ContainerTestSupport.lookup("BulkValuationsUpdateManagerBean", BulkValuationsUpdateManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setMaxHaircut(new BigDecimal("0.65"));
        settings = crud.save(settings, ContainerTestSupport.systemContext());
        FunctionalUnit first = new FunctionalUnit();
        first.setAssetId("BVL-FU-1");
        first.setCollateralTypeSettings(settings);
        first = crud.save(first, ContainerTestSupport.systemContext());
        FunctionalUnit second = new FunctionalUnit();
        second.setAssetId("BVL-FU-2");
        second.setCollateralTypeSettings(settings);
        crud.save(second, ContainerTestSupport.systemContext());

        // Keyed by asset id; each pair holds the unit's id and its settings id.
        Map<String, Pair<Long, String>> units = bean.loadFUIDandCollSettingsIDs();
        Map<String, BigDecimal> maxHaircuts = bean.getCollSettingsMaxHairCuts();

        assertEquals(first.getId(), units.get("BVL-FU-1").getFirst());
        // Both units share the settings record, so either entry carries its id.
        assertEquals(settings.getId(), units.get("BVL-FU-2").getSecond());
        // Chains the two maps: the unit's settings id finds the haircut, and compareTo ignores
        // scale.
        assertEquals(0, new BigDecimal("0.65").compareTo(maxHaircuts.get(units.get("BVL-FU-1").getSecond())));
    }
}
