/*
 * Builds a bean's JNDI name. An @EJB annotation on the class supplies the name directly; otherwise
 * the name is the prefix, the module, "/", the simple name plus "Bean!", and then the fully
 * qualified class name.
 */
package cz.talberia.colmanejb;

import hu.appello.webdp.util.ejb.OpenEjbEjbHelper;

import javax.ejb.EJB;

public class LocalOpenEjbEjbHelper extends OpenEjbEjbHelper {

    @Override
    protected <E> String createJndiName(Class<E> clazz, String wsdl) {
        final String jndiName;
        if (clazz.isAnnotationPresent(EJB.class)) {
            jndiName = clazz.getAnnotation(EJB.class).name();
        } else {
            final String module = getEjbModule(clazz, wsdl);
            // A module whose name contains webdp, rate or report gets a fixed version suffix
            // appended.
            jndiName = getJndiPrefix() + (module.contains("webdp") || module.contains("rate") || module.contains("report") ? module + "-5.6.14" : module)
                    + "/" + clazz.getSimpleName() + "Bean!" + clazz.getName();
        }
        return jndiName;
    }
}
