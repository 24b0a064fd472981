/*
 * Exercises two calculations of the CollateralAssetBatchBaseValue bean: the base value a security
 * asset gets on activation, and the depreciated evaluation value after a number of years. The
 * first test stores assets and items and reloads each asset as a CollateralAsset before the call.
 * The second test passes plain numbers.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class CollateralAssetBatchBaseValueTest {

    @Test
    public void securityAssetBaseValueOnActivationIsTheSumOfItsItemValues() throws Exception {
        CollateralAssetBatchBaseValue bean = ContainerTestSupport.lookup("CollateralAssetBatchBaseValue", CollateralAssetBatchBaseValue.class);
        CrudManager crud = ContainerTestSupport.crud();
        SecurityAsset asset = new SecurityAsset();
        asset.setBaseValue(new BigDecimal("1"));
        asset = crud.save(asset, ContainerTestSupport.systemContext());
        // The null value shows that an item without a value is skipped: 100.50 + 200 = 300.50,
        // which replaces the stored 1.
        for (String value : new String[] {"100.50", "200", null}) {
            SecurityAssetItem item = new SecurityAssetItem();
            item.setValue(value == null ? null : new BigDecimal(value));
            item.setAsset(asset);
            crud.save(item, ContainerTestSupport.systemContext());
        }
        // With no items the asset keeps its own base value of 7 rather than dropping to zero.
        SecurityAsset empty = new SecurityAsset();
        empty.setBaseValue(new BigDecimal("7"));
        empty = crud.save(empty, ContainerTestSupport.systemContext());

        CollateralAsset calculated = bean.calculateBaseValueForActivation(crud.find(CollateralAsset.class, asset.getId()));

        assertEquals(0, new BigDecimal("300.50").compareTo(calculated.getBaseValue()));
        assertEquals(0, new BigDecimal("7").compareTo(bean.calculateBaseValueForActivation(crud.find(CollateralAsset.class, empty.getId())).getBaseValue()));
    }

    @Test
    public void depreciatedValueLosesTheAnnualRateEachYearButNeverGoesBelowZero() throws Exception {
        CollateralAssetBatchBaseValue bean = ContainerTestSupport.lookup("CollateralAssetBatchBaseValue", CollateralAssetBatchBaseValue.class);
        BigDecimal rate = new BigDecimal("0.1");

        // The depreciation is straight-line: three years at 10 % take 3 × 5000 off 50000, leaving
        // 35000. The equals check also fixes the four-decimal scale.
        assertEquals(new BigDecimal("35000.0000"), bean.getEvaluationBaseValue(new BigDecimal("50000"), rate, 3));
        // Twelve years would take 60000 off 50000, so the result is held at zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(bean.getEvaluationBaseValue(new BigDecimal("50000"), rate, 12)));
        assertEquals(new BigDecimal("50000"), bean.getEvaluationBaseValue(new BigDecimal("50000"), rate, 0));
    }
}
