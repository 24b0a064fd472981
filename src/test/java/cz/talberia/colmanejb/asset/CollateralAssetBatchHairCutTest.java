package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.util.Pair;

public class CollateralAssetBatchHairCutTest {

    private static CollateralAsset asset(Boolean countrySpecific, String jurisdiction) {
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setMaxHaircut(new BigDecimal("0.8"));
        settings.setCountrySpecificVRAvailable(countrySpecific);
        settings.setCountrySpecificValuationRates("SK:60%;DE:0%");
        CollateralAsset asset = new FinancialGuaranteeAsset();
        asset.setCollateralTypeSettings(settings);
        Collateral collateral = new Collateral();
        collateral.setCountryOfJurisdiction(jurisdiction);
        collateral.setCreateTime(new Date());
        asset.getCollaterals().add(collateral);
        return asset;
    }

    @Test
    public void maxHaircutFollowsTheCountryOfTheYoungestCollateralWhereRatesAreCountrySpecific() throws Exception {
        CollateralAssetBatchHairCut bean = ContainerTestSupport.lookup("CollateralAssetBatchHairCut", CollateralAssetBatchHairCut.class);

        Pair<BigDecimal, Boolean> plain = bean.getTempMaxHaircut(asset(false, "SK"));
        assertEquals(0, new BigDecimal("0.8").compareTo(plain.getFirst()));
        assertEquals(false, plain.getSecond());
        // the bank's own country (system property cmsCountry = CZ) keeps the settings' value
        assertEquals(0, new BigDecimal("0.8").compareTo(bean.getTempMaxHaircut(asset(true, "CZ")).getFirst()));
        Pair<BigDecimal, Boolean> slovak = bean.getTempMaxHaircut(asset(true, "SK"));
        assertEquals(0, new BigDecimal("0.6").compareTo(slovak.getFirst()));
        assertEquals(true, slovak.getSecond());
        assertEquals(0, BigDecimal.ZERO.compareTo(bean.getTempMaxHaircut(asset(true, "AT")).getFirst()));
        CollateralAsset overridden = asset(true, "SK");
        overridden.setFlagOverrideMaxHaircut(true);
        assertEquals(0, BigDecimal.ONE.compareTo(bean.getTempMaxHaircut(overridden).getFirst()));
    }
}
