/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.systemproperty;

import java.util.Date;

import hu.appello.webdp.model.SystemPropertyEntity;

/** Reads system property values as typed values. */
public final class SystemPropertyManagerUtil {

    private SystemPropertyManagerUtil() {
    }

    public static Integer getSystemPropertyValueAsInteger(SystemPropertyEntity property) {
        String v = property == null ? null : property.getValue();
        return v == null || v.trim().isEmpty() ? null : Integer.valueOf(v.trim());
    }

    /** {@code true}, {@code 1}, {@code y}, {@code yes} and {@code a} (any case) are true. */
    public static Boolean getSystemPropertyValueAsBoolean(SystemPropertyEntity property) {
        String v = property == null ? null : property.getValue();
        if (v == null || v.trim().isEmpty()) {
            return null;
        }
        String s = v.trim().toLowerCase();
        return s.equals("true") || s.equals("1") || s.equals("y") || s.equals("yes") || s.equals("a");
    }

    public static Date getSystemPropertyValueAsDate(String value) {
        return DateResolutionUtil.toDate(value);
    }
}
