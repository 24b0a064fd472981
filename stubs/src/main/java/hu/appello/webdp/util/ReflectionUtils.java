/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.util;

import java.lang.reflect.Method;

/** Calls getters and setters by field name. */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    public static Object invokeGetterByFieldName(String fieldName, Object target) {
        String suffix = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
        Method m = findMethod(target.getClass(), "get" + suffix);
        if (m == null) {
            m = findMethod(target.getClass(), "is" + suffix);
        }
        if (m == null) {
            throw new BaseException("No getter for " + fieldName + " on " + target.getClass().getName());
        }
        try {
            m.setAccessible(true);
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new BaseException(e);
        }
    }

    /** Calls {@code set<FieldName>} whose parameter type is {@code valueClass} or one of its supertypes. */
    public static void invokeSetterByFieldNameWithParentValueClass(String fieldName, Object target, Class<?> valueClass, Object value) {
        String name = "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 1
                        && (valueClass == null || m.getParameterTypes()[0].isAssignableFrom(valueClass))) {
                    try {
                        m.setAccessible(true);
                        m.invoke(target, value);
                        return;
                    } catch (ReflectiveOperationException e) {
                        throw new BaseException(e);
                    }
                }
            }
        }
        throw new BaseException("No setter for " + fieldName + " on " + target.getClass().getName());
    }

    static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        return null;
    }
}
