/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.statemachine;

import java.io.Serializable;
import java.util.List;

/** A state machine: its transitions between the states of an entity. */
public interface StateMachine extends Serializable {

    String getId();

    /** The id of the state machine entity (row). */
    String getStatMachineEntityId();

    /** The transition of that reference name (or id), or null. */
    StateMachineTransition getTransition(String transition);

    /** The transition that creates the entity (from no state). */
    StateMachineTransition getInitialTransition();

    List<StateMachineTransition> getTransitions();
}
