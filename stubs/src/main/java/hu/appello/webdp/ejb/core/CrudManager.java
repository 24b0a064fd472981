/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.core;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.filter.OrderBy;

/**
 * Generic JPA work on the container's persistence unit {@code webdp-ejb}. JPQL and SQL take their
 * values as positional parameters: plain {@code ?} placeholders are bound in order.
 */
@Local
public interface CrudManager {

    EntityManager getEntityManager();

    EntityManagerFactory getEntityManagerFactory();

    <ID extends Serializable, E> E find(Class<E> clazz, ID id);

    /** Every row of the entity class. */
    <E> List<E> findAll(Class<E> clazz);

    /** True when the entity is managed by the current persistence context. */
    boolean contains(Object entity);

    /** Persists a new entity or merges a detached one; returns the managed instance. */
    <E extends AuditedEntity<?>> E save(E entity, MethodExecutionContext executionContext);

    /** As {@link #save(AuditedEntity, MethodExecutionContext)}, flushing and refreshing when asked. */
    <E extends AuditedEntity<?>> E save(E entity, MethodExecutionContext executionContext, boolean flush, boolean refresh);

    /** Saves each entity of the collection; returns the managed instances. */
    <E> List<E> save(Collection<E> entities, MethodExecutionContext executionContext);

    <E> List<E> saveBatch(Collection<E> entities, MethodExecutionContext executionContext);

    <E> List<E> saveBatch(Collection<E> entities, MethodExecutionContext executionContext, boolean flush);

    <E extends AuditedEntity<?>> void delete(E entity, MethodExecutionContext executionContext);

    <E extends AuditedEntity<?>> void delete(Collection<E> entities, MethodExecutionContext executionContext);

    /** As {@link #delete(AuditedEntity, MethodExecutionContext)}, flushing and clearing the persistence context when asked. */
    <E extends AuditedEntity<?>> void delete(E entity, MethodExecutionContext executionContext, boolean flush, boolean clear);

    <E extends AuditedEntity<?>> void deleteBatch(Collection<E> entities, MethodExecutionContext executionContext);

    <E extends AuditedEntity<?>> void deleteBatch(Collection<E> entities, MethodExecutionContext executionContext, boolean flush);

    <E> E merge(E entity);

    void refresh(Object entity);

    void flush();

    void clear();

    /** Runs a JPQL update or delete; returns the number of rows. */
    int executeUpdate(String jpql, Object... params);

    /** Runs a native SQL statement. */
    int executeNativeSql(String sql);

    <E> List<E> runJPQLQuery(String jpql, Class<E> clazz, Object... params);

    <E> List<E> runJPQLQuery(String jpql, Class<E> clazz, Map<String, Object> params);

    <E> List<E> runJPQLQuery(String jpql, Class<E> clazz, Map<String, Object> params, int firstResult, int maxResults);

    /** The rows {@code firstResult ..} of the query, at most {@code numberOfResults} of them. */
    <E extends AuditedEntity<?>> List<E> runJPQLQuery(String jpql, int firstResult, int numberOfResults, Class<E> clazz, Object... params);

    <T> List<T> runJPQLQuery(String jpql, Object... params);

    <T> List<T> runJPQLQuery(String jpql, Map<String, Object> params);

    /** The single result of the query, or null when it has none. */
    <E> E runJPQLQueryWithSingleResult(String jpql, Class<E> clazz, Object... params);

    /** The first row of the query with named parameters, or null. */
    <E> E runJPQLQueryWithSingleResult(String jpql, Class<E> clazz, Map<String, Object> params);

    <T> T runJPQLQueryWithSingleResult(String jpql, Object... params);

    /** Native SQL query: rows as {@code Object[]}, or the values of a one-column query. */
    <T> List<T> runSQLQuery(String sql, Object... params);

    /**
     * The entities of {@code clazz} matching {@code filter} (named parameters from {@code params}),
     * with the {@code joins} fetched, ordered by {@code orderBy}, from {@code firstResult},
     * at most {@code maxResults}.
     */
    <E> List<E> findByExpression(Class<?> clazz, Expression filter, List<OrderBy> orderBy, Map<String, Object> params,
            List<Join> joins, Integer firstResult, Integer maxResults, boolean distinct);
}
