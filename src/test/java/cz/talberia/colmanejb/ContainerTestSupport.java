package cz.talberia.colmanejb;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.core.ColmanContainer;
import cz.talberia.colmanejb.login.CSCollateralLoginHandler;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.CodeBase;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.UniversalLanguage;
import hu.appello.webdp.model.user.User;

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

    /** The container's CRUD bean: each call runs in its own transaction, so what it saves is committed. */
    public static CrudManager crud() throws NamingException {
        return lookup("CrudManagerBean", CrudManager.class);
    }

    /** The execution context of the system user, as batches and services run. */
    public static MethodExecutionContext systemContext() {
        return new MethodExecutionContext(User.SYSTEM_USER);
    }

    /** Runs each test with the system user's context on the thread, as batches and services run, and puts back what was there. */
    public static TestRule actingAsSystem() {
        return threadContext(null);
    }

    /** Runs each test after the sign-in of the user on the test's thread, as the UI's calls run, and puts back what was there. */
    public static TestRule signedIn(String login) {
        return threadContext(login);
    }

    private static TestRule threadContext(String login) {
        return new ExternalResource() {
            private MethodExecutionContext previous;

            @Override
            protected void before() throws Exception {
                previous = MethodExecutionContextTreadLocal.get();
                context();
                if (login == null) {
                    MethodExecutionContextTreadLocal.set(systemContext());
                } else {
                    new CSCollateralLoginHandler().authenticate(login, "heslo", null);
                }
            }

            @Override
            protected void after() {
                MethodExecutionContextTreadLocal.set(previous);
            }
        };
    }

    /** Saves a code of a code list (the list too, when it is not there yet), as the code list rows are kept. */
    public static CodeElement codeElement(String module, String codeBaseCode, String code, String description, String czText)
            throws NamingException {
        CrudManager crud = crud();
        String codeBaseId = module + "/" + codeBaseCode;
        CodeBase codeBase = crud.find(CodeBase.class, codeBaseId);
        if (codeBase == null) {
            codeBase = new CodeBase();
            codeBase.setId(codeBaseId);
            codeBase.setModuleName(module);
            codeBase.setReferenceName(codeBaseCode);
            codeBase = crud.save(codeBase, systemContext());
        }
        String univId = codeBaseId + "-" + code;
        if (czText != null) {
            UniversalLanguage univ = new UniversalLanguage();
            univ.setId(univId);
            univ.setModuleName(module);
            univ.setReferenceName(univId);
            univ.setCz(czText);
            crud.save(univ, systemContext());
        }
        CodeElement element = new CodeElement();
        element.setId(codeBaseId + "/" + code);
        element.setModuleName(module);
        element.setReferenceName(code);
        element.setDescription(description);
        element.setDisplayNameUniv(univId);
        element.setCodeBase(codeBase);
        return crud.save(element, systemContext());
    }

    /** The first exception of the type in the chain: the container wraps what a bean throws that is no application exception. */
    public static <T extends Throwable> T causeOf(Throwable thrown, Class<T> type) {
        for (Throwable t = thrown; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return type.cast(t);
            }
        }
        throw new AssertionError("no " + type.getName() + " in the chain of " + thrown, thrown);
    }

    /**
     * A SOAP client of an inbound endpoint as the container publishes it over HTTP on 127.0.0.1, signed in as
     * the ESB's technical user of the sign-in stand-in (users.properties).
     */
    public static <T> T soapPort(Class<?> beanClass, Class<T> endpointInterface) throws java.net.MalformedURLException {
        ColmanContainer.get();
        String address = "http://127.0.0.1:" + System.getProperty("colman.wsPort", "4204") + "/colman-ejb/" + beanClass.getSimpleName();
        String namespace = "http://" + String.join(".", reversed(beanClass.getPackage().getName().split("\\."))) + "/";
        Service service = Service.create(new java.net.URL(address + "?wsdl"), new QName(namespace, beanClass.getSimpleName() + "Service"));
        T port = service.getPort(endpointInterface);
        ((BindingProvider) port).getRequestContext().put(BindingProvider.USERNAME_PROPERTY, "esb");
        ((BindingProvider) port).getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, "esb");
        return port;
    }

    private static java.util.List<String> reversed(String[] parts) {
        java.util.List<String> list = new java.util.ArrayList<>(java.util.Arrays.asList(parts));
        java.util.Collections.reverse(list);
        return list;
    }

    /** Sets a field of an entity as JPA does, for entities whose class has no setter for it. */
    public static <E> E with(E entity, String field, Object value) {
        try {
            declared(entity, field).set(entity, value);
            return entity;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a field of an entity as JPA does, for entities whose class has no getter for it. */
    public static Object field(Object entity, String field) {
        try {
            return declared(entity, field).get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static java.lang.reflect.Field declared(Object entity, String field) {
        for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new IllegalArgumentException("no field " + field + " in " + entity.getClass());
    }
}
