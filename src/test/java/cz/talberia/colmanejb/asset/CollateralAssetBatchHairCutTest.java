/*
 * Checks two parts of the CollateralAssetBatchHairCut bean: the maximum haircut getTempMaxHaircut
 * returns, and the notes calculateActualHairCut produces when a rating reduction already sits
 * beside another one. The first test works on unsaved assets built by the asset helper. The second
 * stores a partner with a rating, an issuer, settings, an asset, an activated collateral and two
 * reductions. It then runs the calculation in a transaction rolled back in finally, so whatever
 * the calculation writes is discarded.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.util.Date;

import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.partner.FinancialGuaranteeIssuer;
import cz.talberia.colman.model.partner.FscsClientRating;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.valuation.Reduction;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.Pair;

public class CollateralAssetBatchHairCutTest {

    @Rule
    public final TestRule context = ContainerTestSupport.actingAsSystem();

    /**
     * Builds an unsaved financial guarantee asset whose settings cap the haircut at 0.8 and list
     * rates for SK (60 %) and DE (0 %), with one collateral in the given jurisdiction.
     * countrySpecific switches those rates on.
     */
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
        // getCollaterals is added to without being set first, so a new asset must already hold a
        // collection.
        asset.getCollaterals().add(collateral);
        return asset;
    }

    @Test
    public void maxHaircutFollowsTheCountryOfTheYoungestCollateralWhereRatesAreCountrySpecific() throws Exception {
        CollateralAssetBatchHairCut bean = ContainerTestSupport.lookup("CollateralAssetBatchHairCut", CollateralAssetBatchHairCut.class);

        // With the country rates off, the settings' 0.8 comes back and the second part is false.
        Pair<BigDecimal, Boolean> plain = bean.getTempMaxHaircut(asset(false, "SK"));
        assertEquals(0, new BigDecimal("0.8").compareTo(plain.getFirst()));
        assertEquals(false, plain.getSecond());
        // the bank's own country (system property cmsCountry = CZ) keeps the settings' value
        assertEquals(0, new BigDecimal("0.8").compareTo(bean.getTempMaxHaircut(asset(true, "CZ")).getFirst()));
        // The listed 60 % for SK becomes 0.6, and the second part turns true.
        Pair<BigDecimal, Boolean> slovak = bean.getTempMaxHaircut(asset(true, "SK"));
        assertEquals(0, new BigDecimal("0.6").compareTo(slovak.getFirst()));
        assertEquals(true, slovak.getSecond());
        // AT has no entry, so the maximum drops to zero rather than falling back to 0.8.
        assertEquals(0, BigDecimal.ZERO.compareTo(bean.getTempMaxHaircut(asset(true, "AT")).getFirst()));
        CollateralAsset overridden = asset(true, "SK");
        // The override flag lifts the maximum to 1, whatever the country rates say.
        overridden.setFlagOverrideMaxHaircut(true);
        assertEquals(0, BigDecimal.ONE.compareTo(bean.getTempMaxHaircut(overridden).getFirst()));
    }

    /**
     * Stores one reduction row with the given reason and percentage on the asset.
     */
    private static void reduction(CrudManager crud, CollateralAsset asset, String reason, String percentage) {
        Reduction reduction = new Reduction();
        reduction.setCollateralAsset(asset);
        reduction.setReason(reason);
        reduction.setPercentage(new BigDecimal(percentage));
        crud.save(reduction, ContainerTestSupport.systemContext());
    }

    @Test
    public void anUnchangedRatingLeavesTheBratReductionAloneBesideAnotherReduction() throws Exception {
        CollateralAssetBatchHairCut bean = ContainerTestSupport.lookup("CollateralAssetBatchHairCut", CollateralAssetBatchHairCut.class);
        CrudManager crud = ContainerTestSupport.crud();
        Organization partner = new Organization();
        partner.setUnifiedName("Issuer B");
        partner = crud.save(partner, ContainerTestSupport.systemContext());
        FscsClientRating rating = new FscsClientRating();
        rating.setClientRating("B");
        rating.setRatingDate(new Date());
        rating.setPartner(partner);
        crud.save(rating, ContainerTestSupport.systemContext());
        FinancialGuaranteeIssuer issuer = new FinancialGuaranteeIssuer();
        issuer.setPartner(partner);
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setMaxHaircut(new BigDecimal("0.8"));
        settings.setNotFixedValuation(true);
        settings.setApplyRatingHaircutCut("RATING");
        FinancialGuaranteeAsset asset = new FinancialGuaranteeAsset();
        asset.setCollateralTypeSettings(crud.save(settings, ContainerTestSupport.systemContext()));
        asset.setIssuers(crud.save(issuer, ContainerTestSupport.systemContext()));
        // the stored percentage is the sum of the asset's reductions: the rating's 20 % and another 10 %
        asset.setReductionPercentage(new BigDecimal("0.3"));
        asset = crud.save(asset, ContainerTestSupport.systemContext());
        Collateral collateral = new Collateral();
        collateral.setState("activated");
        crud.save(ContainerTestSupport.with(collateral, "collateralAsset", asset), ContainerTestSupport.systemContext());
        // The BRAT row of 0.2 is the rating's reduction, and the MANUAL row is the other reduction
        // the test name speaks of.
        reduction(crud, asset, "BRAT", "0.2");
        reduction(crud, asset, "MANUAL", "0.1");

        // The container's transaction manager lets the test open the transaction the calculation
        // runs in and discard it afterwards.
        TransactionManager tx = SystemInstance.get().getComponent(TransactionManager.class);
        tx.begin();
        try {
            CollateralAssetBatchHairCut.HaircutCalculationResult result = bean.calculateActualHairCut(crud.find(CollateralAsset.class, asset.getId()), true);
            // The notes double as the failure message, so a failing run shows the notes produced.
            assertFalse(result.notes, result.notes.contains("automaticHaircutNote14"));
        } finally {
            tx.rollback();
        }
    }
}
