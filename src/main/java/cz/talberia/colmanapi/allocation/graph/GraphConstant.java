package cz.talberia.colmanapi.allocation.graph;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.user.User;

/**
 * Constants of the allocation graph code.
 */
public final class GraphConstant {

    /** Execution context of work the system does on its own, as the system user. */
    public static final MethodExecutionContext SYSTEM_CONTEXT = new MethodExecutionContext(User.SYSTEM_USER);

    private GraphConstant() {
    }
}
