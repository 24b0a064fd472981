/*
 * Checks, against the running container, that the asset manager bean's calculateApprovalState
 * derives an asset's approval state from the states of the collaterals attached to it. The asset
 * helper stores a financial guarantee asset with its own state and then one collateral per listed
 * state. The test passes each stored asset to the bean and compares the state it returns.
 */
package cz.talberia.colmanejb.asset;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class CollateralAssetManagerBeanTest {

    private static CollateralAsset asset(String ownState, String... collateralStates) throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        FinancialGuaranteeAsset asset = new FinancialGuaranteeAsset();
        asset.setApprovalState(ownState);
        // The stored instance replaces the local one so that every collateral saved below links to
        // the persisted asset.
        asset = crud.save(asset, ContainerTestSupport.systemContext());
        for (String state : collateralStates) {
            Collateral collateral = new Collateral();
            collateral.setApprovalState(state);
            // Links each collateral to the stored asset through its collateralAsset property
            // before the collateral itself is saved.
            ContainerTestSupport.with(collateral, "collateralAsset", asset);
            crud.save(collateral, ContainerTestSupport.systemContext());
        }
        return asset;
    }

    @Test
    public void assetApprovalStateFollowsTheMostAdvancedStateOfItsCollaterals() throws Exception {
        CollateralAssetManager bean = ContainerTestSupport.lookup("CollateralAssetManagerBean", CollateralAssetManager.class);

        assertEquals("approved", bean.calculateApprovalState(asset("new", "new", "proposed", "approved")));
        assertEquals("legal", bean.calculateApprovalState(asset("new", "approved", "legal", "legalTerminated")));
        // The asset's own "approved" does not count: with collaterals "new" and "legalTerminated"
        // the expected result is "new", so a terminated collateral does not outrank a new one.
        assertEquals("new", bean.calculateApprovalState(asset("approved", "new", "legalTerminated")));
        // When every collateral is "legalTerminated", that state is the expected result.
        assertEquals("legalTerminated", bean.calculateApprovalState(asset("new", "legalTerminated", "legalTerminated")));
        // With no collaterals at all, the asset is expected to keep its own state "proposed".
        assertEquals("proposed", bean.calculateApprovalState(asset("proposed")));
    }
}
