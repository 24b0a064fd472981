/*
 * Looks into the Hibernate session factory behind the container's entity manager to check how
 * history is wired. sessionFactory unwraps it from the CRUD manager's entity manager factory. One
 * test opens two sessions and compares their interceptors, and the other reads the Envers audit
 * strategy from the factory's service registry.
 */
package cz.talberia.colmanejb.jpa;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.envers.boot.internal.EnversService;
import org.junit.Test;

import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.history.CSAuditStrategy;

/** The persistence unit joins the history/query-rewriting interceptor and the audit strategy. */
public class QueryRewritingHistoryInterceptorTest {

    private static SessionFactoryImplementor sessionFactory() throws Exception {
        return ContainerTestSupport.crud().getEntityManager().getEntityManagerFactory().unwrap(SessionFactoryImplementor.class);
    }

    @Test
    public void eachSessionGetsItsOwnHistoryInterceptor() throws Exception {
        // try-with-resources closes both sessions even when an assertion fails.
        try (SessionImplementor first = (SessionImplementor) sessionFactory().openSession();
                SessionImplementor second = (SessionImplementor) sessionFactory().openSession()) {
            // Only the first session's interceptor type is checked, and the second is compared
            // against it by identity below.
            assertTrue(first.getInterceptor() instanceof QueryRewritingHistoryInterceptor);
            // pending histories are per session: a shared interceptor would carry them across transactions
            assertNotSame(first.getInterceptor(), second.getInterceptor());
        }
    }

    @Test
    public void enversWritesThroughTheModuleAuditStrategy() throws Exception {
        // The strategy is read from the running service registry, so the check covers what Envers
        // actually uses.
        assertTrue(sessionFactory().getServiceRegistry().getService(EnversService.class).getAuditStrategy() instanceof CSAuditStrategy);
    }
}
