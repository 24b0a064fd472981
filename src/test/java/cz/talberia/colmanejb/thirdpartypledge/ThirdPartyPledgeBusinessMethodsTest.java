/*
 * Runs the default state machine's create transition on a new pledge as a user logged in through
 * CSCollateralLoginHandler. The pledge and its pledger point at each other before the transition.
 * The test checks that both are stored and that each stored side references the other. The
 * thread-local method context is bound to the same user before the transition and cleared after
 * each test.
 */
package cz.talberia.colmanejb.thirdpartypledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.partner.ThirdPartyPledger;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/** The pledge's save business method, run by the default state machine's "create" transition. */
public class ThirdPartyPledgeBusinessMethodsTest {

    /**
     * Clears the thread-local context so later work on the same thread does not run as this user.
     */
    @After
    public void signOut() {
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void newPledgeIsSavedWithItsNewPledgerLinkedBothWays() throws Exception {
        ContainerTestSupport.context();
        // The returned user's id drives both the transition context and the thread-local method
        // context.
        User user = new CSCollateralLoginHandler().authenticate("jnovak", "heslo", null);
        CrudManager crud = ContainerTestSupport.crud();
        ThirdPartyPledge pledge = new ThirdPartyPledge();
        FinancialGuaranteeAsset asset = new FinancialGuaranteeAsset();
        asset.setCurrency("CZK");
        // Only the settings and the asset are saved up front; the pledge and pledger stay unsaved
        // for the transition to store.
        asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        pledge.setCollateralAsset(crud.save(asset, ContainerTestSupport.systemContext()));
        ThirdPartyPledger pledger = new ThirdPartyPledger();
        // Both directions of the link are set before the transition, because each side is checked
        // after reloading.
        pledger.setThirdPartyPledge(pledge);
        pledge.setThirdPartyPledger(pledger);
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(user.getId());
        // The host binds the call's context to the thread (the asset refresh describes the asset in the user's language).
        MethodExecutionContextTreadLocal.set(new MethodExecutionContext(user.getId()));

        // finishTransition completes the transition started here and hands back the stored entity,
        // which then carries its id.
        StateMachineTransitionInstance create = stateMachines.startTransition(pledge, "wdp/DefaultStateMachine", "create", tctx, false);
        ThirdPartyPledge created = (ThirdPartyPledge) stateMachines.finishTransition(create, tctx).getEntity();

        assertNotNull(created.getId());
        // Reloads the pledge through crud.find, so the pledger comes from the database and not
        // from the in-memory graph.
        ThirdPartyPledger storedPledger = crud.find(ThirdPartyPledge.class, created.getId()).getThirdPartyPledger();
        assertNotNull(storedPledger);
        // Reloads the pledger by its own id and checks that its back reference leads to the
        // created pledge.
        assertEquals(created.getId(), crud.find(ThirdPartyPledger.class, storedPledger.getId()).getThirdPartyPledge().getId());
    }
}
