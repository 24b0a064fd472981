package cz.talberia.esbstub;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.List;

/**
 * Part of the ESB stand-in (stubs/): copies a record into the like-named class of another contract
 * (same property names; nested contract objects and lists are copied the same way, enums by value),
 * so one record can answer several contracts that carry the same data.
 */
final class EsbCopy {

    private EsbCopy() {
    }

    static <T> T copy(Object source, Class<T> type) {
        if (source == null) {
            return null;
        }
        try {
            T target = type.getDeclaredConstructor().newInstance();
            for (Method getter : source.getClass().getMethods()) {
                String name = getter.getName();
                if (getter.getParameterCount() != 0 || getter.getDeclaringClass() == Object.class) {
                    continue;
                }
                String prop = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : null;
                if (prop == null || prop.isEmpty()) {
                    continue;
                }
                Object value = getter.invoke(source);
                if (value == null) {
                    continue;
                }
                if (value instanceof List) {
                    Method targetGetter = find(type, "get" + prop, 0);
                    if (targetGetter == null || !List.class.isAssignableFrom(targetGetter.getReturnType())) {
                        continue;
                    }
                    Class<?> element = (Class<?>) ((ParameterizedType) targetGetter.getGenericReturnType()).getActualTypeArguments()[0];
                    @SuppressWarnings("unchecked")
                    List<Object> out = (List<Object>) targetGetter.invoke(target);
                    for (Object item : (List<?>) value) {
                        out.add(convert(item, element));
                    }
                    continue;
                }
                Method setter = find(type, "set" + prop, 1);
                if (setter != null) {
                    setter.invoke(target, convert(value, setter.getParameterTypes()[0]));
                }
            }
            return target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot copy " + source.getClass().getName() + " to " + type.getName(), e);
        }
    }

    private static Object convert(Object value, Class<?> type) throws ReflectiveOperationException {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (value instanceof Enum && type == String.class) {
            return value.getClass().getMethod("value").invoke(value);
        }
        if (type.isEnum()) {
            Object v = value instanceof Enum ? value.getClass().getMethod("value").invoke(value) : value.toString();
            return type.getMethod("fromValue", String.class).invoke(null, v);
        }
        if (type == String.class) {
            return value.toString();
        }
        return copy(value, type);
    }

    private static Method find(Class<?> type, String name, int params) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == params) {
                return m;
            }
        }
        return null;
    }
}
