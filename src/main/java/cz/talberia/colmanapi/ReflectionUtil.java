package cz.talberia.colmanapi;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

/**
 * Reflection helpers.
 */
public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * Adds the declared fields of {@code clazz} and of its superclasses to {@code fields}, walking
     * up until {@code stopClass} (whose fields are not added) or the top of the hierarchy.
     */
    public static List<Field> getAllFields(List<Field> fields, Class<?> clazz, Class<?> stopClass) {
        return getAllFields(fields, clazz, stopClass, null);
    }

    /**
     * As {@link #getAllFields(List, Class, Class)}, keeping only the fields whose names are in
     * {@code fieldNames}; a null collection keeps all.
     */
    public static List<Field> getAllFields(List<Field> fields, Class<?> clazz, Class<?> stopClass, Collection<String> fieldNames) {
        for (Class<?> c = clazz; c != null && !c.equals(stopClass); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (fieldNames == null || fieldNames.contains(field.getName())) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** Throws {@code e} itself when it is unchecked, else wrapped in a RuntimeException. */
    public static void rethrowRuntimeException(Throwable e) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        throw new RuntimeException(e);
    }
}
