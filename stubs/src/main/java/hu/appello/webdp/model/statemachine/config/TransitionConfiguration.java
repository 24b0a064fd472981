/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.statemachine.config;

import java.io.Serializable;
import java.util.List;

/** What a transition runs: its post functions, in order. */
public class TransitionConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Function> postFunctions;

    public TransitionConfiguration(List<Function> postFunctions) {
        this.postFunctions = postFunctions;
    }

    public List<Function> getPostFunctions() {
        return postFunctions;
    }
}
