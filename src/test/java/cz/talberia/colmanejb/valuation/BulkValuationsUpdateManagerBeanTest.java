/*
 * Saves two functional units that share a settings record with a collateral code. It checks that
 * the bulk count and the CSV rows of BulkValuationsUpdateManager honour a caller-supplied WHERE
 * clause with ? placeholders and a matching parameter array.
 */
package cz.talberia.colmanejb.valuation;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colmanapi.valuation.BulkValuationsUpdateManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class BulkValuationsUpdateManagerBeanTest {

    @Test
    public void bulkExportCountsAndListsTheSelectedUnitsWithTheirSettingsCode() throws Exception {
        BulkValuationsUpdateManager bean = ContainerTestSupport.lookup("BulkValuationsUpdateManagerBean", BulkValuationsUpdateManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        ContainerTestSupport.with(settings, "collateralCode", "BULK-RE");
        settings = crud.save(settings, ContainerTestSupport.systemContext());
        for (String assetId : new String[] {"BULK-FU-1", "BULK-FU-2"}) {
            FunctionalUnit unit = new FunctionalUnit();
            unit.setAssetId(assetId);
            unit.setBaseValue(new BigDecimal("2500000"));
            unit.setCollateralTypeSettings(settings);
            crud.save(unit, ContainerTestSupport.systemContext());
        }
        // The clause refers to the alias fu, and its placeholders are bound in order from the
        // parameter array.
        String where = " WHERE fu.assetId like ?";

        // The LIKE pattern matches both units by their shared prefix.
        assertEquals(2, bean.countBulkEvaluationContent(where, new Object[] {"BULK-FU-%"}));
        // Each row holds the settings code, the asset id and the base value, in that order.
        List<Object[]> rows = bean.getBulkEvaluationCSVContent(" WHERE fu.assetId = ?", new Object[] {"BULK-FU-2"});
        assertEquals(1, rows.size());
        assertEquals("BULK-RE", rows.get(0)[0]);
        assertEquals("BULK-FU-2", rows.get(0)[1]);
        // compareTo ignores the scale the stored value comes back with.
        assertEquals(0, new BigDecimal("2500000").compareTo((BigDecimal) rows.get(0)[2]));
    }
}
