/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.core;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContext;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.filter.OrderBy;
import hu.appello.webdp.util.EJBHelper;

/**
 * Base of the session beans: the {@link CrudManager} operations at hand, on the container's
 * entity manager of the persistence unit {@code webdp-ejb}. {@link #find} and {@link #findAll} take
 * entity classes ({@code AuditedEntity}s), as the module's manager interfaces declare them.
 */
public abstract class AbstractManager {

    @PersistenceContext(unitName = "webdp-ejb")
    private EntityManager webdpEntityManager;

    private transient CrudManager crudManager;

    protected CrudManager getCrudManager() {
        if (crudManager == null) {
            crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
        }
        return crudManager;
    }

    public EntityManager getEntityManager() {
        return webdpEntityManager != null ? CrudManagerBean.numbering(webdpEntityManager, EntityManager.class) : getCrudManager().getEntityManager();
    }

    public EntityManagerFactory getEntityManagerFactory() {
        return getEntityManager().getEntityManagerFactory();
    }

    public <ID extends Serializable, E extends AuditedEntity<?>> E find(Class<E> clazz, ID id) {
        return getCrudManager().find(clazz, id);
    }

    public <E extends AuditedEntity<?>> List<E> findAll(Class<E> clazz) {
        return getCrudManager().findAll(clazz);
    }

    public boolean contains(Object entity) {
        return getCrudManager().contains(entity);
    }

    public <E extends AuditedEntity<?>> E save(E entity, MethodExecutionContext executionContext) {
        return getCrudManager().save(entity, executionContext);
    }

    public <E extends AuditedEntity<?>> E save(E entity, MethodExecutionContext executionContext, boolean flush, boolean refresh) {
        return getCrudManager().save(entity, executionContext, flush, refresh);
    }

    public <E> List<E> save(Collection<E> entities, MethodExecutionContext executionContext) {
        return getCrudManager().save(entities, executionContext);
    }

    public <E> List<E> saveBatch(Collection<E> entities, MethodExecutionContext executionContext) {
        return getCrudManager().saveBatch(entities, executionContext);
    }

    public <E> List<E> saveBatch(Collection<E> entities, MethodExecutionContext executionContext, boolean flush) {
        return getCrudManager().saveBatch(entities, executionContext, flush);
    }

    public <E extends AuditedEntity<?>> void delete(E entity, MethodExecutionContext executionContext) {
        getCrudManager().delete(entity, executionContext);
    }

    public <E extends AuditedEntity<?>> void delete(Collection<E> entities, MethodExecutionContext executionContext) {
        getCrudManager().delete(entities, executionContext);
    }

    public <E extends AuditedEntity<?>> void delete(E entity, MethodExecutionContext executionContext, boolean flush, boolean clear) {
        getCrudManager().delete(entity, executionContext, flush, clear);
    }

    public <E extends AuditedEntity<?>> void deleteBatch(Collection<E> entities, MethodExecutionContext executionContext) {
        getCrudManager().deleteBatch(entities, executionContext);
    }

    public <E extends AuditedEntity<?>> void deleteBatch(Collection<E> entities, MethodExecutionContext executionContext, boolean flush) {
        getCrudManager().deleteBatch(entities, executionContext, flush);
    }

    public <E> E merge(E entity) {
        return getCrudManager().merge(entity);
    }

    public void refresh(Object entity) {
        getCrudManager().refresh(entity);
    }

    public void flush() {
        getCrudManager().flush();
    }

    public void clear() {
        getCrudManager().clear();
    }

    public int executeUpdate(String jpql, Object... params) {
        return getCrudManager().executeUpdate(jpql, params);
    }

    public int executeNativeSql(String sql) {
        return getCrudManager().executeNativeSql(sql);
    }

    public <E> List<E> runJPQLQuery(String jpql, Class<E> clazz, Object... params) {
        return getCrudManager().runJPQLQuery(jpql, clazz, params);
    }

    public <E> List<E> runJPQLQuery(String jpql, Class<E> clazz, Map<String, Object> params) {
        return getCrudManager().runJPQLQuery(jpql, clazz, params);
    }

    public <E> List<E> runJPQLQuery(String jpql, Class<E> clazz, Map<String, Object> params, int firstResult, int maxResults) {
        return getCrudManager().runJPQLQuery(jpql, clazz, params, firstResult, maxResults);
    }

    public <E extends AuditedEntity<?>> List<E> runJPQLQuery(String jpql, int firstResult, int numberOfResults, Class<E> clazz, Object... params) {
        return getCrudManager().runJPQLQuery(jpql, firstResult, numberOfResults, clazz, params);
    }

    public <T> List<T> runJPQLQuery(String jpql, Object... params) {
        return getCrudManager().runJPQLQuery(jpql, params);
    }

    public <T> List<T> runJPQLQuery(String jpql, Map<String, Object> params) {
        return getCrudManager().runJPQLQuery(jpql, params);
    }

    public <E> E runJPQLQueryWithSingleResult(String jpql, Class<E> clazz, Object... params) {
        return getCrudManager().runJPQLQueryWithSingleResult(jpql, clazz, params);
    }

    public <T> T runJPQLQueryWithSingleResult(String jpql, Object... params) {
        return getCrudManager().runJPQLQueryWithSingleResult(jpql, params);
    }

    public <T> List<T> runSQLQuery(String sql, Object... params) {
        return getCrudManager().runSQLQuery(sql, params);
    }

    public <E> List<E> findByExpression(Class<?> clazz, Expression filter, List<OrderBy> orderBy, Map<String, Object> params, List<Join> joins, Integer firstResult, Integer maxResults, boolean distinct) {
        return getCrudManager().findByExpression(clazz, filter, orderBy, params, joins, firstResult, maxResults, distinct);
    }
}
