/*
 * Runs the default state machine's "create" transition on a new movable item as the system user
 * and checks the stored row is in the CREATED state with its value kept. The system context is put
 * on the thread before each test and cleared after it so it does not carry into other tests on the
 * same thread.
 */
package cz.talberia.colmanejb.assetitem;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/** The movable item's save business method, run by the default state machine's "create" transition. */
public class MovableAssetItemBusinessMethodsTest {

    /** Saving asset items writes their history, which reads the caller's context as the request thread carries it. */
    @Before
    public void setContext() {
        MethodExecutionContextTreadLocal.set(ContainerTestSupport.systemContext());
    }

    @After
    public void clearContext() {
        MethodExecutionContextTreadLocal.set(null);
    }

    @Test
    public void createdItemIsStoredInTheCreatedState() throws Exception {
        MovableAssetItem item = new MovableAssetItem();
        item.setValue(new BigDecimal("4200"));
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);

        StateMachineTransitionInstance create = stateMachines.startTransition(item, "wdp/DefaultStateMachine", "create", tctx, false);
        // finishTransition returns the saved item, whose id is used to reload the stored row.
        MovableAssetItem created = (MovableAssetItem) stateMachines.finishTransition(create, tctx).getEntity();

        MovableAssetItem stored = ContainerTestSupport.crud().find(MovableAssetItem.class, created.getId());
        assertEquals("CREATED", stored.getState());
        // compareTo ignores scale, so a stored 4200.00 also matches.
        assertEquals(0, new BigDecimal("4200").compareTo(stored.getValue()));
    }
}
