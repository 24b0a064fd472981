package cz.talberia.colmanejb.collateral;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;

/** CollateralManager.calculateEligibility with the seeded calculateEligibilityRule. */
public class CalculateEligibilityTest {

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

    /** A collateral of an asset whose type settings give (or deny) the general eligibility. */
    private static Collateral collateral(boolean givenEligibility, String state) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        CollateralAsset asset = new CollateralAsset();
        asset.setCurrency("CZK");
        CollateralSubtypeSettings settings = new CollateralSubtypeSettings();
        settings.setGivenEligibility(givenEligibility);
        asset.setCollateralTypeSettings(crud.save(settings, ContainerTestSupport.systemContext()));
        Collateral collateral = new Collateral();
        collateral.setState(state);
        collateral.setCollateralAsset(crud.save(asset, ContainerTestSupport.systemContext()));
        return crud.save(collateral, ContainerTestSupport.systemContext());
    }

    private static Boolean eligibility(Collateral collateral) throws Exception {
        ContainerTestSupport.lookup("CollateralManagerBean", CollateralManager.class).calculateEligibility(collateral, false);
        return collateral.getCollateralEligibility();
    }

    @Test
    public void aCollateralIsEligibleOnlyWhenEveryMainFlagHoldsAndATerminatedOneIsLeftAlone() throws Exception {
        assertEquals(Boolean.TRUE, eligibility(collateral(true, "approved")));
        assertEquals(Boolean.FALSE, eligibility(collateral(false, "approved")));
        assertEquals(null, eligibility(collateral(true, "terminated")));
    }
}
