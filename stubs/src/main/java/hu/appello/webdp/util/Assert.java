/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.util;

/** Argument checks that throw {@link IllegalArgumentException}. */
public final class Assert {

    private Assert() {
    }

    public static void notNull(Object o) {
        notNull(o, "[Assertion failed] - the argument is required; it must not be null");
    }

    public static void notNull(Object o, String message) {
        if (o == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void isTrue(boolean condition) {
        isTrue(condition, "[Assertion failed] - the expression must be true");
    }

    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
