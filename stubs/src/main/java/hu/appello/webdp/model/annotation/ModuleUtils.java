/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.annotation;

/** Module helpers. */
public final class ModuleUtils {

    private ModuleUtils() {
    }

    /** {@code <module>/<simple class name>} of an entity class, the module from its {@link WebdpModule}. */
    public static String getModulAndEntityUrlForEntity(Class<?> clazz) {
        Class<?> c = clazz;
        while (c != null && c.getName().contains("$HibernateProxy$")) {
            c = c.getSuperclass();
        }
        WebdpModule module = c.getAnnotation(WebdpModule.class);
        return (module == null ? "" : module.value() + "/") + c.getSimpleName();
    }
}
