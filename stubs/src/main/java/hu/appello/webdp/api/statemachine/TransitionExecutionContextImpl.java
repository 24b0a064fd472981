/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.statemachine;

/** The transition context the module creates for its own transitions. */
public class TransitionExecutionContextImpl extends TransitionExecutionContext {

    private static final long serialVersionUID = 1L;

    public TransitionExecutionContextImpl() {
    }

    public TransitionExecutionContextImpl(Long userId) {
        super(userId);
    }
}
