/*
 * Saves a CZK collateral asset with a chosen base value, haircut and floating flag, runs
 * assetFieldValidationsOnQuickEdit on it with the cs language, and compares the field names of the
 * results. Each call of the helper checks a freshly stored asset.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.model.validation.ValidationResult;

/** The quick edit of an asset's values, checked by the seeded assetFieldValidationsOnQuickEdit rule. */
public class AssetQuickEditValidationTest {

    @Rule
    public final TestRule context = ContainerTestSupport.signedIn("JNovak");

    private static List<String> invalidFields(String baseValue, String haircut, boolean floating) throws Exception {
        CollateralAsset asset = new CollateralAsset();
        asset.setCurrency("CZK");
        // A null argument leaves the field empty, which is the case the validation reports.
        asset.setBaseValue(baseValue == null ? null : new BigDecimal(baseValue));
        asset.setGivenHaircut(haircut == null ? null : new BigDecimal(haircut));
        asset.setFloatingAsset(floating);
        asset = ContainerTestSupport.crud().save(asset, ContainerTestSupport.systemContext());
        List<ValidationResult> results = ContainerTestSupport.lookup("CollateralAssetManagerBean", CollateralAssetManager.class)
                .assetFieldValidationsOnQuickEdit(asset, ContainerTestSupport.systemContext(), "cs");
        // Only the field names are kept, in the bean's order, so the list equality below also
        // fixes that order.
        return results.stream().map(ValidationResult::getFieldNameUniv).collect(Collectors.toList());
    }

    @Test
    public void emptyValuesTheAssetNeedsAreReported() throws Exception {
        assertTrue(invalidFields("1000", "0.2", false).isEmpty());
        assertEquals(java.util.Arrays.asList("givenHaircut"), invalidFields("1000", null, false));
        // Here the empty base value is not reported, only the two floating-asset fields.
        assertEquals(java.util.Arrays.asList("ceilingType", "limitPercentage"), invalidFields(null, "0.2", true));
    }
}
