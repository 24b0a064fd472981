/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.util;

/** Reflection helpers shared by the WebDP modules. */
public final class CommonCodebaseReflectionUtils {

    private CommonCodebaseReflectionUtils() {
    }

    /** Calls {@code set<FieldName>} taking {@code fieldType} (or a supertype of it) on {@code target}. */
    public static void invokeSetterByFieldName(String fieldName, Object target, Class<?> fieldType, Object value) {
        ReflectionUtils.invokeSetterByFieldNameWithParentValueClass(fieldName, target, fieldType, value);
    }
}
