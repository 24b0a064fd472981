package cz.talberia.colmanejb.core;

import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.NamingException;

import org.apache.openejb.BeanContext;
import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.server.cxf.transport.util.CxfUtil;
import org.apache.openejb.server.httpd.FilterListener;
import org.apache.openejb.server.httpd.HttpListenerRegistry;
import org.apache.openejb.spi.ContainerSystem;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import cz.talberia.colmanapi.cache.ColmanCacheInitializer;

import hu.appello.webdp.util.ApplicationProperties;

/**
 * Boots the module in embedded OpenEJB: the HSQLDB datasource in Oracle syntax, the JTA
 * persistence unit over it and every bean in the build, after the ESB stand-in and the mail server.
 * {@link #main} starts it and runs until stopped.
 */
public final class ColmanContainer {

    private static EJBContainer container;

    private static GreenMail mailServer;

    private ColmanContainer() {
    }

    public static synchronized EJBContainer get() {
        if (container == null) {
            cz.talberia.esbstub.EsbStandIn.start();
            startMailServer();
            System.setProperty("tomee.jpa.cdi", "false");
            Properties p = new Properties();
            p.put(EJBContainer.APP_NAME, "colman");
            p.put("colmanDS", "new://Resource?type=DataSource");
            p.put("colmanDS.JdbcDriver", "cz.talberia.dbstub.PlsqlBlockDriver");
            p.put("colmanDS.JdbcUrl", System.getProperty("colman.jdbcUrl", "jdbc:colman:hsqldb:mem:colman;sql.syntax_ora=true;hsqldb.tx=mvcc"));
            p.put("colmanDS.UserName", "sa");
            p.put("colmanDS.Password", "");
            p.put("colmanDS.JtaManaged", "true");
            p.put("openejb.deployments.classpath.include", ".*colman.*|.*classes.*");
            p.put("openejb.deployments.classpath.filter.descriptors", "true");
            // Stateless beans are pooled without a hard limit, as an application server's pool grows: a save
            // nests further CRUD bean calls for each history record it writes.
            p.put("Default Stateless Container", "new://Container?type=STATELESS");
            p.put("Default Stateless Container.StrictPooling", "false");
            // Inbound SOAP endpoints (the @WebService beans) over HTTP on 127.0.0.1 through OpenEJB's
            // CXF support, at http://127.0.0.1:<colman.wsPort>/<module>/<bean>. BASIC sign-in against
            // users.properties/groups.properties: the plain stand-in of the service sign-in.
            p.put("openejb.embedded.remotable", "true");
            p.put("httpejbd.bind", "127.0.0.1");
            p.put("httpejbd.port", System.getProperty("colman.wsPort", "4204"));
            p.put("ejbd.disabled", "true");
            p.put("ejbds.disabled", "true");
            p.put("admin.disabled", "true");
            p.put("cxf.authMethod", "BASIC");
            p.put("cxf.realmName", "PropertiesLogin");
            container = EJBContainer.createEJBContainer(p);
            // The endpoints answer a fault as one SOAP fault, and refuse a call with wrong or no sign-in with 401.
            CxfUtil.getBus().getOutInterceptors().add(new FaultOnlyAnswerInterceptor());
            SystemInstance.get().getComponent(HttpListenerRegistry.class).addHttpFilter(
                    new FilterListener(new BasicSignInRefusal(p.getProperty("cxf.realmName")), "colman-ejb"), "/colman-ejb/.*");
            // As the WebDP host does once the module is deployed: fill the module's caches.
            try {
                ((ColmanCacheInitializer) container.getContext().lookup("java:global/colman/colman-ejb/ColmanCacheInitializerBean!"
                        + ColmanCacheInitializer.class.getName())).init();
            } catch (NamingException e) {
                throw new IllegalStateException(e);
            }
        }
        return container;
    }

    /**
     * Starts GreenMail as the SMTP server of the e-mail notifications at {@code smtp_server_host} and
     * {@code smtp_server_port} when that host is this machine; it keeps the mails it receives.
     */
    private static void startMailServer() {
        String host = ApplicationProperties.getProperty("smtp_server_host");
        if ("127.0.0.1".equals(host) || "localhost".equals(host)) {
            int port = Integer.parseInt(ApplicationProperties.getProperty("smtp_server_port"));
            mailServer = new GreenMail(new ServerSetup(port, host, ServerSetup.PROTOCOL_SMTP));
            mailServer.start();
        }
    }

    /** The mail server the start runs, with the mails it received; null when the settings name another host. */
    public static GreenMail mailServer() {
        return mailServer;
    }

    /** The deployed beans: ejb name and bean class. */
    public static Map<String, String> deployedBeans() {
        Map<String, String> beans = new java.util.TreeMap<>();
        for (BeanContext bean : SystemInstance.get().getComponent(ContainerSystem.class).deployments()) {
            if (bean.getComponentType().isSession()) {
                beans.put(bean.getEjbName(), bean.getBeanClass().getName());
            }
        }
        return beans;
    }

    public static void main(String[] args) throws InterruptedException {
        get();
        Map<String, String> beans = deployedBeans();
        System.out.println("Deployed " + beans.size() + " beans:");
        for (String name : new TreeSet<>(beans.keySet())) {
            System.out.println("  " + name + " (" + beans.get(name) + ")");
        }
        System.out.println("Colman EJB module is running; stop with Ctrl+C.");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> container.close()));
        Thread.currentThread().join();
    }
}
