/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.util;

import hu.appello.webdp.util.ejb.OpenEjbEjbHelper;

/**
 * Looks enterprise beans up by their business interface in the running container. The helper in
 * use is the class named by the setting {@code ejb_helper_class} (default: the module's
 * {@code cz.talberia.colmanejb.LocalOpenEjbEjbHelper}), else {@link OpenEjbEjbHelper}.
 */
public abstract class EJBHelper {

    public static final String HELPER_CLASS_PROPERTY = "ejb_helper_class";

    private static final String DEFAULT_HELPER_CLASS = "cz.talberia.colmanejb.LocalOpenEjbEjbHelper";

    private static volatile EJBHelper instance;

    public static EJBHelper getInstance() {
        EJBHelper helper = instance;
        if (helper == null) {
            synchronized (EJBHelper.class) {
                helper = instance;
                if (helper == null) {
                    String className = ApplicationProperties.getProperty(HELPER_CLASS_PROPERTY, DEFAULT_HELPER_CLASS);
                    try {
                        helper = (EJBHelper) Class.forName(className, true, EJBHelper.class.getClassLoader())
                                .getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException | LinkageError e) {
                        helper = new OpenEjbEjbHelper();
                    }
                    instance = helper;
                }
            }
        }
        return helper;
    }

    /** The bean whose business interface (or no-interface view) is {@code clazz}. */
    public <E> E getEjb(Class<E> clazz) {
        return getEjb(clazz, null);
    }

    public abstract <E> E getEjb(Class<E> clazz, String wsdl);
}
