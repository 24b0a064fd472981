/*
 * Checks calculateInitialValues on two in-memory collaterals that differ only in state. Each has
 * an EUR asset and an actual result with acceptable value 100 (2500 in base currency) and nominal
 * value 120 (3000 in base currency). The activated one must take these over as its initial values
 * and currency, and the approved one must be left without them.
 */
package cz.talberia.colmanejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colmanapi.CollateralManager;

public class CollateralInitialValuesTest {

    /**
     * Each field gets its own number, so an assertion shows which source field was copied; for
     * example, 2500 can only come from acceptableValueBCCY.
     */
    private static Collateral collateral(String state) {
        CollateralAsset asset = new CollateralAsset();
        asset.setCurrency("EUR");
        asset.setBaseValue(new BigDecimal("1000"));
        CollateralAllocationResult result = new CollateralAllocationResult();
        result.setAcceptableValue(new BigDecimal("100"));
        result.setAcceptableValueBCCY(new BigDecimal("2500"));
        result.setNominalValue(new BigDecimal("120"));
        result.setNominalValueBCCY(new BigDecimal("3000"));
        Collateral collateral = new Collateral();
        collateral.setState(state);
        collateral.setCollateralAsset(asset);
        collateral.setActualResult(result);
        return collateral;
    }

    @Test
    public void anActivatedCollateralKeepsItsAcceptableValueInBothCurrenciesAndAnotherStateKeepsNone() throws Exception {
        CollateralManager bean = ContainerTestSupport.lookup("CollateralManagerBean", CollateralManager.class);
        // The state is set from the enum's text, not from its name.
        Collateral activated = collateral(Collateral.States.ACTIVATED.getText());
        Collateral approved = collateral(Collateral.States.APPROVED.getText());

        bean.calculateInitialValues(activated);
        bean.calculateInitialValues(approved);

        assertEquals(new BigDecimal("100"), activated.getInitialAcceptableValue());
        assertEquals(new BigDecimal("2500"), activated.getInitialAcceptableValueBCCY());
        // Only the base-currency nominal value is asserted here; the nominal value of 120 in the
        // asset currency is not checked.
        assertEquals(new BigDecimal("3000"), activated.getInitialNominalValueBCCY());
        assertEquals("EUR", activated.getInitialCurrency());
        // For the approved collateral only the base-currency acceptable value is checked to be
        // null.
        assertNull(approved.getInitialAcceptableValueBCCY());
    }
}
