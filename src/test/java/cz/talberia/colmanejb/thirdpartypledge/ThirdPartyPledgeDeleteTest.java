/*
 * Creates two pledges on one financial guarantee asset through the default state machine's create
 * transition, then deletes the first through the delete transition. JPQL queries filtered by the
 * asset id then check that one pledge remains. The first pledger found for the asset must belong
 * to the second pledge. The system context is bound to the thread before any transition runs.
 */
package cz.talberia.colmanejb.thirdpartypledge;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.partner.ThirdPartyPledger;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/** The pledge's delete business method, run by the default state machine's "delete" transition. */
public class ThirdPartyPledgeDeleteTest {

    /**
     * Runs the named transition as the system user and returns the entity the finished transition
     * hands back; create and delete both go through it.
     */
    private static Object transition(AuditedEntity<?> entity, String name) throws Exception {
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);
        StateMachineTransitionInstance instance = stateMachines.startTransition(entity, "wdp/DefaultStateMachine", name, tctx, false);
        return stateMachines.finishTransition(instance, tctx).getEntity();
    }

    @Test
    public void deletedPledgeTakesItsPledgerAndLeavesTheOtherPledge() throws Exception {
        // Binds the system context to the thread before any transition runs.
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
        CrudManager crud = ContainerTestSupport.crud();
        FinancialGuaranteeAsset asset = new FinancialGuaranteeAsset();
        asset.setCurrency("CZK");
        asset.setCollateralTypeSettings(crud.save(new CollateralSubtypeSettings(), ContainerTestSupport.systemContext()));
        // The asset is saved once and shared by both pledges, so the final queries can filter by
        // its id.
        asset = crud.save(asset, ContainerTestSupport.systemContext());
        List<ThirdPartyPledge> pledges = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ThirdPartyPledge pledge = new ThirdPartyPledge();
            pledge.setCollateralAsset(asset);
            ThirdPartyPledger pledger = new ThirdPartyPledger();
            pledger.setThirdPartyPledge(pledge);
            pledge.setThirdPartyPledger(pledger);
            // Each pledge and pledger pair is linked both ways and stored by the create
            // transition; the returned pledges carry their ids.
            pledges.add((ThirdPartyPledge) transition(pledge, "create"));
        }

        // Deletes the pledge reloaded from the database rather than the instance create returned.
        transition(crud.find(ThirdPartyPledge.class, pledges.get(0).getId()), "delete");

        // Only one pledge is left on the shared asset.
        assertEquals(1, crud.runJPQLQuery("select p from ThirdPartyPledge p where p.collateralAsset.id = ?1", asset.getId()).size());
        // The first pledger found for the asset belongs to the second pledge, so the delete did
        // not take the other pledge's pledger.
        assertEquals(pledges.get(1).getId(), crud.runJPQLQuery(
                "select p.thirdPartyPledge.id from ThirdPartyPledger p where p.thirdPartyPledge.collateralAsset.id = ?1", asset.getId()).get(0));
    }
}
