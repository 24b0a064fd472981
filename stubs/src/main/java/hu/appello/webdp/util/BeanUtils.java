/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

/** Bean helpers over JavaBeans properties (getter/setter pairs). */
public final class BeanUtils {

    private BeanUtils() {
    }

    /** A new instance through the no-argument constructor. */
    public static <T> T instantiate(Class<T> clazz) {
        try {
            Constructor<T> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new BaseException("Cannot instantiate " + clazz.getName(), e);
        }
    }

    /**
     * Copies every property readable on {@code source} and writable on {@code target} with an
     * assignable type, except the {@code ignoreProperties}. The target comes first, as the callers pass it.
     */
    public static void copyProperties(Object target, Object source, String... ignoreProperties)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Set<String> ignored = new HashSet<>(Arrays.asList(ignoreProperties == null ? new String[0] : ignoreProperties));
        // a lazy proxy's getters are those of the entity's base class: read the loaded entity
        source = source instanceof HibernateProxy ? Hibernate.unproxy(source) : source;
        Map<String, PropertyDescriptor> sourceProps = properties(realClass(source));
        for (PropertyDescriptor tp : properties(target.getClass()).values()) {
            Method setter = tp.getWriteMethod();
            if (setter == null || ignored.contains(tp.getName())) {
                continue;
            }
            PropertyDescriptor sp = sourceProps.get(tp.getName());
            if (sp == null || sp.getReadMethod() == null) {
                continue;
            }
            Class<?> targetType = setter.getParameterTypes()[0];
            Class<?> sourceType = sp.getReadMethod().getReturnType();
            if (!wrap(targetType).isAssignableFrom(wrap(sourceType))) {
                continue;
            }
            Method getter = sp.getReadMethod();
            getter.setAccessible(true);
            Object value = getter.invoke(source);
            if (value == null && targetType.isPrimitive()) {
                continue;
            }
            setter.setAccessible(true);
            setter.invoke(target, value);
        }
    }

    /** A shallow copy of the bean (of its real class, not a proxy), without the {@code ignoreProperties}. */
    @SuppressWarnings("unchecked")
    public static <T> T cloneBean(T bean, String... ignoreProperties) {
        if (bean == null) {
            return null;
        }
        T clone = (T) instantiate(realClass(bean));
        try {
            copyProperties(clone, bean, ignoreProperties);
        } catch (ReflectiveOperationException e) {
            throw new BaseException("Cannot clone " + bean.getClass().getName(), e);
        }
        return clone;
    }

    /** A deep copy of a serializable bean (serialized and read back). */
    @SuppressWarnings("unchecked")
    public static <T> T deepCloneBean(T bean) {
        if (bean == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(bean);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
                }
            }) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new BaseException("Cannot clone " + bean.getClass().getName(), e);
        }
    }

    private static Class<?> realClass(Object bean) {
        if (bean instanceof HibernateProxy) {
            return Hibernate.getClass(bean);
        }
        return bean.getClass();
    }

    private static Map<String, PropertyDescriptor> properties(Class<?> clazz) {
        try {
            Map<String, PropertyDescriptor> result = new HashMap<>();
            for (PropertyDescriptor pd : Introspector.getBeanInfo(clazz).getPropertyDescriptors()) {
                result.put(pd.getName(), pd);
            }
            return result;
        } catch (IntrospectionException e) {
            throw new BaseException("Cannot read properties of " + clazz.getName(), e);
        }
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == double.class) {
            return Double.class;
        }
        if (c == float.class) {
            return Float.class;
        }
        if (c == short.class) {
            return Short.class;
        }
        if (c == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
