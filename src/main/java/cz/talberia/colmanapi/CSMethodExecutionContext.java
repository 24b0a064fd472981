package cz.talberia.colmanapi;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

/**
 * Method execution context of this module: the user plus whether the call runs in the end-of-day
 * batch (EOD mode) and whether that batch runs with the bank's other systems offline.
 */
public class CSMethodExecutionContext extends MethodExecutionContext {

    private static final long serialVersionUID = 1L;

    private final boolean eodMode;
    private boolean offlineMode;

    public CSMethodExecutionContext(Long userId, boolean eodMode) {
        super(userId);
        this.eodMode = eodMode;
    }

    public CSMethodExecutionContext(Long userId, boolean eodMode, boolean offlineMode) {
        this(userId, eodMode);
        this.offlineMode = offlineMode;
    }

    public boolean isEodMode() {
        return eodMode;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }
}
