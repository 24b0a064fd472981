package cz.talberia.colmanapi.permission;

import cz.talberia.colmanapi.util.SystemPropertyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Field permission lists of business entities. An entity may have a white list (only those fields
 * are freely visible) and a black list (those fields are not), kept as system properties of the
 * group "Permission" named "WhiteFieldList.&lt;descriptor id&gt;" and "BlackFieldList.&lt;descriptor id&gt;".
 */
public final class PermissionUtil {

    private PermissionUtil() {
    }

    /** The white ({@code TRUE}) or black list of the entity's fields; empty when none is set. */
    public static List<String> getPermissionFieldList(Boolean white, Object businessEntityDescriptorId) {
        String name = (Boolean.TRUE.equals(white) ? "WhiteFieldList." : "BlackFieldList.") + businessEntityDescriptorId;
        return new ArrayList<String>(SystemPropertyUtils.getSystemPropertyValues("Permission", name));
    }

    /**
     * With a white list a field is visible when it is on it; else it is visible unless it is on
     * the black list.
     */
    public static boolean isVisible(String fieldName, List<String> whiteList, List<String> blackList) {
        if (whiteList != null && !whiteList.isEmpty()) {
            return whiteList.contains(fieldName);
        }
        return blackList == null || !blackList.contains(fieldName);
    }
}
