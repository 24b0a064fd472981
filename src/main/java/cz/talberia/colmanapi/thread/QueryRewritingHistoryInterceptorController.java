package cz.talberia.colmanapi.thread;

/**
 * Switches the history interceptor off for the current thread, for work whose records must not
 * get history rows (sequence reads, migration records). Calls nest: each disable needs its enable.
 */
public final class QueryRewritingHistoryInterceptorController {

    private static final ThreadLocal<Integer> DISABLED = new ThreadLocal<Integer>();

    private QueryRewritingHistoryInterceptorController() {
    }

    public static void disable() {
        Integer depth = DISABLED.get();
        DISABLED.set(depth == null ? 1 : depth + 1);
    }

    public static void enable() {
        Integer depth = DISABLED.get();
        if (depth == null || depth <= 1) {
            DISABLED.remove();
        } else {
            DISABLED.set(depth - 1);
        }
    }

    /** True while the current thread has history switched off. */
    public static boolean disabled() {
        return DISABLED.get() != null;
    }
}
