/*
 * Runs calculateEligibility on collaterals built in the database with their asset and type
 * settings, then reads collateralEligibility from the same object. Three cases are covered. In the
 * first, the settings' givenEligibility decides the result and a "terminated" collateral stays
 * null. In the second, a movable collateral sets every other flag and only the repayment vehicle
 * code varies. In the third, the asset has no type settings. Each helper saves the settings, then
 * the asset, then the collateral, so every reference points at a stored entity.
 */
package cz.talberia.colmanejb.collateral;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralMovable;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

/** CollateralManager.calculateEligibility with the seeded calculateEligibilityRule. */
public class CalculateEligibilityTest {

    /**
     * Each test runs signed in through ContainerTestSupport.signedIn.
     */
    @Rule
    public final TestRule context = ContainerTestSupport.signedIn("JNovak");

    /** A collateral of an asset whose type settings give (or deny) the general eligibility. */
    private static Collateral collateral(boolean givenEligibility, String state) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        CollateralAsset asset = new CollateralAsset();
        asset.setCurrency("CZK");
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setGivenEligibility(givenEligibility);
        // The saved settings, not the local instance, are put on the asset.
        asset.setCollateralTypeSettings(crud.save(settings, ContainerTestSupport.systemContext()));
        Collateral collateral = new Collateral();
        // The state is passed in, because "terminated" is expected to leave eligibility unset.
        collateral.setState(state);
        collateral.setCollateralAsset(crud.save(asset, ContainerTestSupport.systemContext()));
        return crud.save(collateral, ContainerTestSupport.systemContext());
    }

    /** A movable collateral that meets every other condition, of type settings that ask for a repayment vehicle. */
    private static Collateral movable(String repaymentVehicle) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        MovableAsset asset = new MovableAsset();
        asset.setCurrency("CZK");
        // A valid valuation and a valid insurance are set, so that only the repayment vehicle
        // decides the result.
        asset.setValidValuation(true);
        asset.setValidInsurance(true);
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setGivenEligibility(true);
        // These settings ask for a repayment vehicle, which makes the collateral's own code decide
        // the outcome.
        settings.setRepaymentVehicle(true);
        asset.setCollateralTypeSettings(crud.save(settings, ContainerTestSupport.systemContext()));
        CollateralMovable collateral = new CollateralMovable();
        collateral.setState("approved");
        collateral.setElgbDocType("SDOC");
        collateral.setEffectivenessDate(new Date(0));
        collateral.setFirstElRank(true);
        collateral.setElgbIndependOnRepayLoan(true);
        collateral.setElgbFUMaterDepend(true);
        // With "NU" the result is TRUE; with null it is FALSE.
        collateral.setRepaymentVehicle(repaymentVehicle);
        collateral.setCollateralAsset(crud.save(asset, ContainerTestSupport.systemContext()));
        return crud.save(collateral, ContainerTestSupport.systemContext());
    }

    private static Boolean eligibility(Collateral collateral) throws Exception {
        // The result is read from the instance passed in, not from a reload, so
        // calculateEligibility must set it on that object.
        ContainerTestSupport.lookup("CollateralManagerBean", CollateralManager.class).calculateEligibility(collateral, false);
        return collateral.getCollateralEligibility();
    }

    @Test
    public void aCollateralIsEligibleOnlyWhenEveryMainFlagHoldsAndATerminatedOneIsLeftAlone() throws Exception {
        assertEquals(Boolean.TRUE, eligibility(collateral(true, "approved")));
        assertEquals(Boolean.FALSE, eligibility(collateral(false, "approved")));
        // A terminated collateral keeps null, not FALSE, so its eligibility was never written.
        assertEquals(null, eligibility(collateral(true, "terminated")));
    }

    @Test
    public void typeSettingsAskingForARepaymentVehicleMakeOnlyACollateralWithTheCodeNUEligible() throws Exception {
        assertEquals(Boolean.TRUE, eligibility(movable("NU")));
        assertEquals(Boolean.FALSE, eligibility(movable(null)));
    }

    @Test
    public void aCollateralOfAnAssetWithoutTypeSettingsIsNotEligible() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        Collateral collateral = new Collateral();
        collateral.setState("approved");
        // The asset is saved without type settings and without a currency, and the result is
        // expected to be FALSE rather than an error.
        collateral.setCollateralAsset(crud.save(new CollateralAsset(), ContainerTestSupport.systemContext()));
        assertEquals(Boolean.FALSE, eligibility(crud.save(collateral, ContainerTestSupport.systemContext())));
    }
}
