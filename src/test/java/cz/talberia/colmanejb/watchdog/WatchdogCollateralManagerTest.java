/*
 * Checks the watchdog collateral manager's preactivation on an approved collateral whose asset is
 * a bare financial guarantee, and that the collateral is neither preactivated nor moved out of the
 * approved state.
 */
package cz.talberia.colmanejb.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class WatchdogCollateralManagerTest {

    @Test
    public void approvedCollateralWithoutAnApprovedModelIsNotPreactivated() throws Exception {
        WatchdogCollateralManager bean = ContainerTestSupport.lookup("WatchdogCollateralManager", WatchdogCollateralManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        Collateral collateral = new Collateral();
        collateral.setState("approved");
        // The asset is saved first and set by property name so the collateral refers to a
        // persisted asset; no model is attached to it.
        ContainerTestSupport.with(collateral, "collateralAsset", crud.save(new FinancialGuaranteeAsset(), ContainerTestSupport.systemContext()));
        collateral = crud.save(collateral, ContainerTestSupport.systemContext());

        // Preactivation returns false, and the stored collateral is read again to show that its
        // state was not changed.
        assertFalse(bean.preactivateCollateral(collateral, ContainerTestSupport.systemContext()));
        assertEquals("approved", crud.find(Collateral.class, collateral.getId()).getState());
    }
}
