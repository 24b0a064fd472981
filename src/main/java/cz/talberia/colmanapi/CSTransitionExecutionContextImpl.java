package cz.talberia.colmanapi;

import hu.appello.webdp.api.statemachine.TransitionExecutionContext;

/**
 * Transition execution context of this module: the user plus whether the transition runs in the
 * end-of-day batch (EOD mode).
 */
public class CSTransitionExecutionContextImpl extends TransitionExecutionContext {

    private static final long serialVersionUID = 1L;

    private final boolean eodMode;

    public CSTransitionExecutionContextImpl(Long userId) {
        this(userId, false);
    }

    public CSTransitionExecutionContextImpl(Long userId, boolean eodMode) {
        super(userId);
        this.eodMode = eodMode;
    }

    public boolean isEodMode() {
        return eodMode;
    }
}
