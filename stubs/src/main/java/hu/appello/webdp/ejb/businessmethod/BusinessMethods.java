/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.businessmethod;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import hu.appello.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.ScannerUtils;

/**
 * Finds business methods: the {@link BusinessMethodDescriptor} methods of the
 * {@link BusinessMethodContainer} classes whose business entity class is the entity's class or one
 * of its supertypes (the most specific container first). Where no container has them, the save and
 * delete methods ({@value #SAVE_METHOD}, {@value #DELETE_METHOD}) are the built-in
 * {@link BaseSaveMethod} and {@link BaseDeleteMethod}.
 */
public final class BusinessMethods {

    public static final String SAVE_METHOD = "saveBusinessEntityMethod";

    public static final String DELETE_METHOD = "deleteBusinessEntityMethod";

    private static volatile List<Class<?>> containers;

    private BusinessMethods() {
    }

    private static List<Class<?>> containers() {
        List<Class<?>> c = containers;
        if (c == null) {
            c = ScannerUtils.getClassesWithAnnotation(BusinessMethodContainer.class, BusinessMethods.class.getClassLoader());
            containers = c;
        }
        return c;
    }

    /** The business method {@code methodKey} of {@code entityClass}, or null when no container has it. */
    @SuppressWarnings("unchecked")
    public static <R, E> WebdpBusinessMethod<R, E> find(Class<?> entityClass, String methodKey) {
        for (Class<?> type = entityClass; type != null; type = type.getSuperclass()) {
            for (Class<?> container : containers()) {
                if (!container.getAnnotation(BusinessMethodContainer.class).businessEntityClass().equals(type)) {
                    continue;
                }
                for (Method m : container.getDeclaredMethods()) {
                    BusinessMethodDescriptor d = m.getAnnotation(BusinessMethodDescriptor.class);
                    if (d != null && d.methodKey().equals(methodKey) && m.getParameterCount() == 0) {
                        try {
                            Constructor<?> ctor = container.getDeclaredConstructor();
                            ctor.setAccessible(true);
                            m.setAccessible(true);
                            return (WebdpBusinessMethod<R, E>) m.invoke(ctor.newInstance());
                        } catch (InvocationTargetException e) {
                            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new BaseException(e.getCause());
                        } catch (ReflectiveOperationException e) {
                            throw new BaseException(e);
                        }
                    }
                }
            }
        }
        if (SAVE_METHOD.equals(methodKey)) {
            return (WebdpBusinessMethod<R, E>) new BaseSaveMethod<Object, Object>(methodKey) {
                private static final long serialVersionUID = 1L;
            };
        }
        if (DELETE_METHOD.equals(methodKey)) {
            return (WebdpBusinessMethod<R, E>) new BaseDeleteMethod<Object>(methodKey) {
                private static final long serialVersionUID = 1L;
            };
        }
        return null;
    }
}
