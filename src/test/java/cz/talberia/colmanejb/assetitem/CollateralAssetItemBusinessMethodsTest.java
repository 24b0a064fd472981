/*
 * Creates a lot item on a saved functional unit by starting and finishing the default state
 * machine's "create" transition as the system user, then reloads the stored item to check that
 * saving copied its technical key into its real-estate id. The after-hook clears the thread
 * context the save leaves behind.
 */
package cz.talberia.colmanejb.assetitem;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/** The asset item's save business method, run by the default state machine's "create" transition. */
public class CollateralAssetItemBusinessMethodsTest {

    @After
    public void clearContext() {
        // the save method publishes its context on the thread
        MethodExecutionContextTreadLocal.set(null);
    }

    /**
     * The unit is saved first so the lot refers to a stored asset; the unsaved lot itself is
     * handed to the transition.
     */
    private static LotREAI create(String unitAssetId, String technicalKey) throws Exception {
        FunctionalUnit unit = new FunctionalUnit();
        unit.setAssetId(unitAssetId);
        LotREAI lot = new LotREAI();
        lot.setTechnicalKey(technicalKey);
        lot.setAsset(ContainerTestSupport.crud().save(unit, ContainerTestSupport.systemContext()));
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);
        // The transition runs in two calls, start then finish; finishTransition's entity is the
        // saved lot, whose id is used to reload it.
        StateMachineTransitionInstance create = stateMachines.startTransition(lot, "wdp/DefaultStateMachine", "create", tctx, false);
        return (LotREAI) stateMachines.finishTransition(create, tctx).getEntity();
    }

    @Test
    public void savedRealEstateItemTakesItsTechnicalKeyAsItsRealEstateId() throws Exception {
        LotREAI saved = create("FU-T5-TK-1", "RE-T5-TK");

        // Read back by id so the check sees the stored column, not the in-memory entity.
        assertEquals("RE-T5-TK", ContainerTestSupport.crud().find(LotREAI.class, saved.getId()).getRealEstateID());
    }
}
