package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.validation.ValidationResult;

/** The quick edit of an asset's values, checked by the seeded assetFieldValidationsOnQuickEdit rule. */
public class AssetQuickEditValidationTest {

    private MethodExecutionContext previous;

    @Before
    public void signIn() throws Exception {
        previous = MethodExecutionContextTreadLocal.get();
        ContainerTestSupport.context();
        new CSCollateralLoginHandler().authenticate("JNovak", "heslo", null);
    }

    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(previous);
    }

    private static List<String> invalidFields(String baseValue, String haircut, boolean floating) throws Exception {
        CollateralAsset asset = new CollateralAsset();
        asset.setCurrency("CZK");
        asset.setBaseValue(baseValue == null ? null : new BigDecimal(baseValue));
        asset.setGivenHaircut(haircut == null ? null : new BigDecimal(haircut));
        asset.setFloatingAsset(floating);
        asset = ContainerTestSupport.crud().save(asset, ContainerTestSupport.systemContext());
        List<ValidationResult> results = ContainerTestSupport.lookup("CollateralAssetManagerBean", CollateralAssetManager.class)
                .assetFieldValidationsOnQuickEdit(asset, ContainerTestSupport.systemContext(), "cs");
        return results.stream().map(ValidationResult::getFieldNameUniv).collect(Collectors.toList());
    }

    @Test
    public void emptyValuesTheAssetNeedsAreReported() throws Exception {
        assertTrue(invalidFields("1000", "0.2", false).isEmpty());
        assertEquals(java.util.Arrays.asList("givenHaircut"), invalidFields("1000", null, false));
        assertEquals(java.util.Arrays.asList("ceilingType", "limitPercentage"), invalidFields(null, "0.2", true));
    }
}
