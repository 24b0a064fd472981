/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.util;

import java.util.Arrays;
import java.util.Collection;

/** String helpers. */
public final class StringUtils {

    public static final String EMPTY = "";

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Null-safe equality; two nulls are equal. */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(String a, String b) {
        return isEqual(a, b);
    }

    /** {@code s}, or {@code replacement} when {@code s} is null or empty. */
    public static String ifEmpty(String s, String replacement) {
        return isEmpty(s) ? replacement : s;
    }

    public static String firstLetterUpper(String s) {
        if (isEmpty(s)) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** The first {@code len} characters of {@code s}. */
    public static String left(String s, int len) {
        if (s == null) {
            return null;
        }
        if (len < 0) {
            return EMPTY;
        }
        return s.length() <= len ? s : s.substring(0, len);
    }

    /** True when {@code s} is a non-empty string of digits. */
    public static boolean isNumber(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String join(Collection<?> items, String separator) {
        return collectionToDelimitedString(items, separator);
    }

    public static String join(Object[] items, String separator) {
        return items == null ? null : collectionToDelimitedString(Arrays.asList(items), separator);
    }

    public static String collectionToDelimitedString(Collection<?> items, String separator) {
        if (items == null) {
            return EMPTY;
        }
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    public static String collectionToCommaDelimitedString(Collection<?> items) {
        return collectionToDelimitedString(items, ",");
    }
}
