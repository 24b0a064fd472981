/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.statemachine;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.statemachine.StateMachine;
import hu.appello.webdp.model.statemachine.StateMachineTransition;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.EJBHelper;

/** Runs a whole transition (start and finish) on an entity. */
public final class TransitionExecutionHelper {

    private TransitionExecutionHelper() {
    }

    /** Runs transition {@code transition} of the entity's state machine as user {@code userId}. */
    public static BusinessEntityHolder<?> executeTransition(BusinessEntityHolder<?> entity, String transition, Long userId, boolean composite) {
        StateMachineManager manager = EJBHelper.getInstance().getEjb(StateMachineManager.class);
        StateMachine machine = manager.getStateMachine(entity, null);
        StateMachineTransition t = machine.getTransition(transition);
        if (t == null) {
            throw new BaseException("No transition " + transition + " in state machine " + machine.getId());
        }
        TransitionExecutionContext context = new TransitionExecutionContextImpl(userId);
        StateMachineTransitionInstance instance = manager.startTransition(entity, machine.getStatMachineEntityId(), t.getId(), context, composite);
        return manager.finishTransition(instance, context).getEntity();
    }
}
