/*
 * Static helper that reads a property of the fixed module through the SystemPropertyManager EJB
 * and turns its comma-separated value into an ordered set.
 */
package cz.talberia.colmanapi.util;

import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.appello.webdp.util.EJBHelper;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the module's ("cscollateral") system properties.
 */
public final class SystemPropertyUtils {

    private static final String MODULE = "cscollateral";

    private SystemPropertyUtils() {
    }

    /**
     * The comma-separated values of a system property, trimmed, blanks dropped; empty when the
     * property is missing or empty.
     */
    public static Set<String> getSystemPropertyValues(String group, String name) {
        // The manager is fetched anew through EJBHelper's singleton on each call; the class keeps
        // no state.
        SystemPropertyManager systemPropertyManager = EJBHelper.getInstance().getEjb(SystemPropertyManager.class);
        String value;
        try {
            value = systemPropertyManager.getPropertyValueAsString(MODULE, group, name);
        } catch (SystemPropertyNotFoundException e) {
            // Only the not-found exception is caught; any other failure from the manager
            // propagates to the caller.
            value = null;
        }
        // LinkedHashSet keeps the order of first appearance and drops repeats, so " a, ,b,a" gives
        // [a, b].
        Set<String> result = new LinkedHashSet<String>();
        if (value != null) {
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    // The part is trimmed before it is stored, so " a" and "a" count as the same
                    // value.
                    result.add(part.trim());
                }
            }
        }
        return result;
    }
}
