package cz.talberia.colmanejb;

import javax.naming.Context;
import javax.naming.NamingException;

import cz.talberia.colmanejb.core.ColmanContainer;

/** Shared test helper: one embedded container for the whole test run, beans looked up from it. */
public final class ContainerTestSupport {

    private ContainerTestSupport() {
    }

    public static Context context() {
        return ColmanContainer.get().getContext();
    }

    @SuppressWarnings("unchecked")
    public static <T> T lookup(String beanName, Class<T> view) throws NamingException {
        return (T) context().lookup("java:global/colman/colman-ejb/" + beanName + "!" + view.getName());
    }
}
