package cz.talberia.colmanapi.thread;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

/**
 * Holds the {@link MethodExecutionContext} of the call the current thread is working on, so code
 * that is not handed the context (rule functions, business methods, helpers) can read it.
 */
public final class MethodExecutionContextTreadLocal {

    private static final ThreadLocal<MethodExecutionContext> CONTEXT = new ThreadLocal<MethodExecutionContext>();

    private MethodExecutionContextTreadLocal() {
    }

    /** The current thread's context, or null when none was set. */
    public static MethodExecutionContext get() {
        return CONTEXT.get();
    }

    /** Sets the current thread's context; null clears it. */
    public static void set(MethodExecutionContext context) {
        if (context == null) {
            CONTEXT.remove();
        } else {
            CONTEXT.set(context);
        }
    }
}
