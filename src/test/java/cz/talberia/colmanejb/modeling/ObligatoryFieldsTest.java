/*
 * Looks up ModelValidation in the container and feeds additionalMandatoryFields unsaved
 * collaterals and an unsaved asset. Each call returns a ValidationResult, and the test counts its
 * errors for each combination of currency, floating flag and missing haircut.
 */
package cz.talberia.colmanejb.modeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colmanapi.modeling.ModelValidation;
import cz.talberia.colmanapi.modeling.validation.ValidationResult;
import cz.talberia.colmanejb.ContainerTestSupport;

/** ModelValidation.additionalMandatoryFields with the seeded collateralFieldsObligatoryRule and assetFieldsObligatoryRule. */
public class ObligatoryFieldsTest {

    /**
     * The rule supplies the system context around each test, in place of the explicit set and
     * clear used by the other tests.
     */
    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    /**
     * Builds an unsaved collateral with the descriptor id the obligatory rules are keyed on; only
     * currency and the floating flag vary.
     */
    private static Collateral collateral(String currency, boolean floating) {
        Collateral collateral = new Collateral();
        collateral.setBusinessEntityDescriptorId("cscollateral/Collateral");
        collateral.setCurrency(currency);
        collateral.setFloatingCollateral(floating);
        return collateral;
    }

    @Test
    public void aFixedCollateralNeedsItsCurrencyAndAnAssetItsValueHaircutAndCurrency() throws Exception {
        ModelValidation bean = ContainerTestSupport.lookup("ModelValidationBean", ModelValidation.class);

        // A fixed collateral with no currency gives one error, one with CZK gives none, and a
        // floating one with no currency also gives none.
        assertEquals(1, bean.additionalMandatoryFields(collateral(null, false)).getErrors().size());
        assertTrue(bean.additionalMandatoryFields(collateral("CZK", false)).getErrors().isEmpty());
        assertTrue(bean.additionalMandatoryFields(collateral(null, true)).getErrors().isEmpty());
        // The asset has a currency and a base value of 1000 but no haircut, so the single expected
        // error is the missing haircut.
        CollateralAsset asset = new CollateralAsset();
        asset.setBusinessEntityDescriptorId("cscollateral/CollateralAsset");
        asset.setCurrency("CZK");
        asset.setBaseValue(new BigDecimal("1000"));
        ValidationResult missingHaircut = bean.additionalMandatoryFields(asset);
        assertEquals(1, missingHaircut.getErrors().size());
    }
}
