/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.statemachine;

import java.io.Serializable;

/** A state of a state machine; its id is the state value entities carry. */
public class StateNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    public StateNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
