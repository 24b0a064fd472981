/*
 * Builds two collaterals on one financial guarantee asset, each with a collateral provider in
 * state identified. It then terminates and afterwards reactivates the partner roles of the first
 * collateral only. After each bean call the providers are read again with find, to check the
 * stored state and last transition of the first provider and that the second one is not moved.
 */
package cz.talberia.colmanejb.partnerrole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colmanapi.partnerrole.PartnerRoleManager;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.ejb.core.CrudManager;

public class PartnerRoleManagerBeanTest {

    /**
     * Saves a provider in state identified for the given collateral. The collateral is placed
     * through ContainerTestSupport.with by field name, not by a setter, and the saved instance is
     * returned so its id is known.
     */
    private static CollateralProvider provider(Collateral collateral) throws Exception {
        CollateralProvider provider = new CollateralProvider();
        ContainerTestSupport.with(provider, "collateral", collateral);
        provider.setState("identified");
        return ContainerTestSupport.crud().save(provider, ContainerTestSupport.systemContext());
    }

    @Test
    public void collateralProvidersAreTerminatedAndReactivatedAsCreatedWithTheirTransitions() throws Exception {
        PartnerRoleManager bean = ContainerTestSupport.lookup("PartnerRoleManagerBean", PartnerRoleManager.class);
        CrudManager crud = ContainerTestSupport.crud();
        // Both collaterals share this one asset.
        FinancialGuaranteeAsset asset = crud.save(new FinancialGuaranteeAsset(), ContainerTestSupport.systemContext());
        Collateral[] collaterals = new Collateral[2];
        for (int i = 0; i < 2; i++) {
            collaterals[i] = new Collateral();
            ContainerTestSupport.with(collaterals[i], "collateralAsset", asset);
            // Replaced by the saved instance, so that getId works below.
            collaterals[i] = crud.save(collaterals[i], ContainerTestSupport.systemContext());
        }
        CollateralProvider provider = provider(collaterals[0]);
        CollateralProvider other = provider(collaterals[1]);

        // The collateral is found again by id rather than passing the instance saved earlier.
        bean.terminatePartnerRoles(crud.find(Collateral.class, collaterals[0].getId()), ContainerTestSupport.systemContext());

        CollateralProvider terminated = crud.find(CollateralProvider.class, provider.getId());
        assertEquals("terminated", terminated.getState());
        // The transition name joins the old and the new state: identified to terminated.
        assertEquals("identified-to-terminated", terminated.getLastTransition());
        // Only the first collateral was passed, so the provider of the second keeps identified.
        assertEquals("identified", crud.find(CollateralProvider.class, other.getId()).getState());

        bean.reActivatePartnerRoles(crud.find(Collateral.class, collaterals[0].getId()), ContainerTestSupport.systemContext());

        CollateralProvider reactivated = crud.find(CollateralProvider.class, provider.getId());
        // Reactivation leads to created, not back to the earlier identified.
        assertEquals("created", reactivated.getState());
        assertEquals("terminated-to-created", reactivated.getLastTransition());
        // The other provider must not have been moved to created by the reactivation.
        assertNotEquals("created", crud.find(CollateralProvider.class, other.getId()).getState());
    }
}
