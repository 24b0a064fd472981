/*
 * Lets Hibernate's JTA support work with the embedded OpenEJB container's transaction manager,
 * which it fetches from OpenEJB's SystemInstance component registry.
 */
package cz.talberia.colmanejb.core;

import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.apache.openejb.core.CoreUserTransaction;
import org.apache.openejb.loader.SystemInstance;
import org.hibernate.engine.transaction.jta.platform.internal.AbstractJtaPlatform;

/** Hands Hibernate the transaction manager of the embedded OpenEJB container. */
public class OpenEjbJtaPlatform extends AbstractJtaPlatform {

    private static final long serialVersionUID = 1L;

    @Override
    protected TransactionManager locateTransactionManager() {
        return SystemInstance.get().getComponent(TransactionManager.class);
    }

    @Override
    protected UserTransaction locateUserTransaction() {
        // Builds a new CoreUserTransaction over the looked-up manager on each call, so both views
        // share the one container transaction manager.
        return new CoreUserTransaction(locateTransactionManager());
    }
}
