/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.statemachine;

import javax.ejb.Local;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.statemachine.config.Function;

/** Runs the functions of transitions. */
@Local
public interface FunctionExecutor {

    /**
     * Runs the business method the function names on the transition's entity, in a method
     * execution context of the transition; returns what the method returned.
     */
    Object executeFunction(Function function, StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context);
}
