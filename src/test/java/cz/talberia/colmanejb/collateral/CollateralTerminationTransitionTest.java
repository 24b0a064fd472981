/*
 * Moves an "activated" collateral through "activated-to-terminated" and checks the resulting state
 * in two places: on the entity the transition returns and on a fresh database read. It also checks
 * the stored last transition name. terminated is public and static, so other tests can reuse it.
 */
package cz.talberia.colmanejb.collateral;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colmanejb.ContainerTestSupport;

import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.user.User;

/** The collateral's "activated-to-terminated" transition, run on the collateral as the screen sends it. */
public class CollateralTerminationTransitionTest {

    @Test
    public void activatedCollateralIsStoredTerminated() throws Exception {
        CrudManager crud = ContainerTestSupport.crud();
        // Reuses the helper from CollateralBusinessMethodsTest to store an activated collateral on
        // a financial guarantee.
        Collateral collateral = CollateralBusinessMethodsTest.onAFinancialGuarantee("activated");

        StateMachineTransitionInstance termination = terminated(collateral);

        assertEquals("terminated", termination.getEntity().getState());
        Collateral stored = crud.find(Collateral.class, collateral.getId());
        assertEquals("terminated", stored.getState());
        // The stored lastTransition holds the name of the transition that was just run.
        assertEquals("activated-to-terminated", stored.getLastTransition());
    }

    /** The stored collateral, as the screen sends it for termination, through its "activated-to-terminated" transition. */
    public static StateMachineTransitionInstance terminated(Collateral collateral) throws Exception {
        Collateral input = ContainerTestSupport.crud().find(Collateral.class, collateral.getId());
        // enableTermination is true here, unlike the plain save, where both flags are false.
        input.setEnableTermination(true);
        input.setEnableTransition(false);
        StateMachineManager stateMachines = ContainerTestSupport.lookup("StateMachineManagerBean", StateMachineManager.class);
        TransitionExecutionContext tctx = new TransitionExecutionContext(User.SYSTEM_USER);
        StateMachineTransitionInstance termination = stateMachines.startTransition(input, "cscollateral/CollateralStateMachine",
                "activated-to-terminated", tctx, false);
        // Returns the finished instance, whose entity the caller reads for the new state.
        return stateMachines.finishTransition(termination, tctx);
    }
}
