package cz.talberia.colmanejb.thirdpartypledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.partner.ThirdPartyPledger;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/** The pledge's save business method, run by the default state machine's "create" transition. */
public class ThirdPartyPledgeBusinessMethodsTest {

    @Test
    public void newPledgeIsSavedWithItsNewPledgerLinkedBothWays() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        ThirdPartyPledge pledge = new ThirdPartyPledge();
        FinancialGuaranteeAsset asset = new FinancialGuaranteeAsset();
        asset.setCurrency("CZK");
        asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        pledge.setCollateralAsset(crud.save(asset, ContainerTestSupport.systemContext()));
        ThirdPartyPledger pledger = new ThirdPartyPledger();
        pledger.setThirdPartyPledge(pledge);
        pledge.setThirdPartyPledger(pledger);
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);

        StateMachineTransitionInstance create = stateMachines.startTransition(pledge, "wdp/DefaultStateMachine", "create", tctx, false);
        ThirdPartyPledge created = (ThirdPartyPledge) stateMachines.finishTransition(create, tctx).getEntity();

        assertNotNull(created.getId());
        ThirdPartyPledger storedPledger = crud.find(ThirdPartyPledge.class, created.getId()).getThirdPartyPledger();
        assertNotNull(storedPledger);
        assertEquals(created.getId(), crud.find(ThirdPartyPledger.class, storedPledger.getId()).getThirdPartyPledge().getId());
    }
}
