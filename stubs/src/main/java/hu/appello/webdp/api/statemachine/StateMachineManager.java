/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.statemachine;

import javax.ejb.Local;
import java.util.List;

import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.WebdpRule;
import hu.appello.webdp.model.statemachine.StateMachine;
import hu.appello.webdp.model.statemachine.StateMachineTransition;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;

/** Runs the state machines of entities: start a transition, then finish it. */
@Local
public interface StateMachineManager {

    /** The state machine of the entity's descriptor, else the default state machine. */
    StateMachine getStateMachine(BusinessEntityHolder<?> entity, WebdpRule.RuleFiringContext context);

    StateMachine getStateMachine(BusinessEntityDescriptor descriptor, WebdpRule.RuleFiringContext context);

    /**
     * Starts transition {@code transitionId} of machine {@code stateMachineEntityId} on the entity:
     * the entity must be in the transition's from-state. Remembers the stored entity as it was.
     */
    StateMachineTransitionInstance startTransition(BusinessEntityHolder<?> entity, String stateMachineEntityId, String transitionId,
            TransitionExecutionContext context, boolean composite);

    /**
     * Finishes a started transition: the entity moves to the transition's to-state, the transition's
     * functions run in order, and the entity is saved (by its save function, else here).
     */
    StateMachineTransitionInstance finishTransition(StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context);

    StateMachineTransition getTransitionDefinition(StateMachineTransitionInstance transitionInstance);

    /** The ids of the transitions that leave the stored entity's state. */
    List<String> getEnabledTransitionIds(String businessEntityDescriptorId, Long entityId, WebdpRule.RuleFiringContext context);
}
