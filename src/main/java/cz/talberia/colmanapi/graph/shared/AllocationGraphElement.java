package cz.talberia.colmanapi.graph.shared;

import java.io.Serializable;

/**
 * A node or edge of an allocation graph as it is drawn: its id and how a modeling changed it.
 */
public abstract class AllocationGraphElement implements Serializable {

    private static final long serialVersionUID = 1L;

    /** How a modeling changed an element; null for an element the modeling left as it is. */
    public enum State {
        NEW("new", "created"),
        ADDED("added", "selectedLoan"),
        MODIFIED("modified"),
        DELETED("deleted", "removed"),
        TERMINATED("terminated");

        private final String[] keys;

        State(String... keys) {
            this.keys = keys;
        }

        /** The state of a change item's change type, or null for a type with no state. */
        public static State byKey(String key) {
            for (State state : values()) {
                for (String k : state.keys) {
                    if (k.equals(key)) {
                        return state;
                    }
                }
            }
            return null;
        }
    }

    public String id;
    public State state;

    protected AllocationGraphElement(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public State getState() {
        return state;
    }
}
