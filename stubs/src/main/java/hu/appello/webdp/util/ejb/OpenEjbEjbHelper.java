/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.util.ejb;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.openejb.BeanContext;
import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.spi.ContainerSystem;

import hu.appello.webdp.util.EJBHelper;

/**
 * {@link EJBHelper} for OpenEJB: builds the global JNDI name
 * {@code <prefix><module>/<Bean>!<interface>} and looks it up in the running container. Where that
 * name is not bound (a bean not named after its interface, a no-interface view), the deployed bean
 * that offers the interface is looked up under its own name.
 */
public class OpenEjbEjbHelper extends EJBHelper {

    private static final Logger LOG = Logger.getLogger(OpenEjbEjbHelper.class.getName());

    /** Application and module of this build, as the container binds them. */
    public static final String APP_NAME = "colman";

    public static final String MODULE_NAME = "colman-ejb";

    @Override
    public <E> E getEjb(Class<E> clazz, String wsdl) {
        String jndiName = createJndiName(clazz, wsdl);
        try {
            return clazz.cast(lookup(jndiName));
        } catch (NamingException e) {
            String other = findDeployedName(clazz);
            if (other != null && !other.equals(jndiName)) {
                try {
                    return clazz.cast(lookup(other));
                } catch (NamingException e2) {
                    LOG.log(Level.FINE, "Lookup of " + other + " failed", e2);
                }
            }
            throw new IllegalStateException("No bean bound for " + clazz.getName() + " (" + jndiName + ")", e);
        }
    }

    protected Object lookup(String jndiName) throws NamingException {
        try {
            return new InitialContext().lookup(jndiName);
        } catch (NamingException | RuntimeException e) {
            Properties p = new Properties();
            p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
            return new InitialContext(p).lookup(jndiName);
        }
    }

    /** The global name of the deployed session bean that offers {@code clazz}, or null. */
    protected String findDeployedName(Class<?> clazz) {
        ContainerSystem cs = SystemInstance.get().getComponent(ContainerSystem.class);
        if (cs == null) {
            return null;
        }
        for (BeanContext bean : cs.deployments()) {
            if (!bean.getComponentType().isSession()) {
                continue;
            }
            boolean offers = bean.getBeanClass().equals(clazz)
                    || (bean.getBusinessLocalInterfaces() != null && bean.getBusinessLocalInterfaces().contains(clazz))
                    || (bean.getBusinessRemoteInterfaces() != null && bean.getBusinessRemoteInterfaces().contains(clazz));
            if (offers) {
                return getJndiPrefix() + getEjbModule(clazz, null) + "/" + bean.getEjbName() + "!" + clazz.getName();
            }
        }
        return null;
    }

    /** {@code java:global/<application>/}. */
    protected String getJndiPrefix() {
        return "java:global/" + APP_NAME + "/";
    }

    /** The EJB module holding the bean; every bean of this build is in one module. */
    protected <E> String getEjbModule(Class<E> clazz, String wsdl) {
        return MODULE_NAME;
    }

    protected <E> String createJndiName(Class<E> clazz, String wsdl) {
        String simpleName = clazz.getSimpleName();
        String beanName = clazz.isInterface() ? simpleName + "Bean" : simpleName;
        return getJndiPrefix() + getEjbModule(clazz, wsdl) + "/" + beanName + "!" + clazz.getName();
    }
}
